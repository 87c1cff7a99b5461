/*
 * Searches the songs stored in SongDatabase and queues the one picked. onCreateView builds the
 * views and creates songAdapter, then runs bindViews, restoreLanguage, populateInputMethods and
 * loadSongs in that order. All input ends up as text in searchInput. Its watcher either filters
 * the loaded songs into songAdapter or, when the text is blank, reloads them, and searchMode picks
 * which filter runs. The three mode buttons switch panels and searchMode through focus changes,
 * and showSearchText sets the text from outside while switching to mode 2. The input method panel
 * lists installed keyboards and changes the system default through a root shell.
 */
package app.ui.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;

import app.playback.PlayerManager;
import app.playback.PrefStore;

import app.ui.data.SongDatabase;
import app.callback.KeyInterceptListener;

import com.lanvelor.R;
import com.lanvelor.activity.HomeActivity;
import com.lanvelor.adapter.SearchVodAdapter;
import com.lanvelor.adapter.SongDbAdapter;
import com.lanvelor.dialog.ChoiceDialog;
import com.lanvelor.model.SongDbBean;
import com.lanvelor.view.TvRecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Search screen with three input modes kept in searchMode: 0 filters by the A–Z letter grid, 1
 * uses the system input method, and 2 shows the voice panel (languagePanel). Every search filters
 * the in-memory list loaded by loadSongs.
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * 0 matches getNameCap; any other value matches getNameFull or getName. Set by onFocusChange,
     * onClick and showSearchText.
     */
    private int searchMode;
    /**
     * Disabled in modes 0 and 2, so in those modes only code changes its text: letter taps,
     * backspace, clear and showSearchText.
     */
    private EditText searchInput;
    private RadioButton radioModeInput, radioModeSong, radioModeRemote;
    private ImageView clearButton, backspaceButton;
    private ScrollView languagePanel;
    /**
     * Holds the 26 letters A to Z in 7 columns; its key interceptor hands D-pad focus to the song
     * list or the letter mode button at its edge columns.
     */
    private TvRecyclerView letterGrid;
    private SearchVodAdapter letterAdapter;
    private List<String> letters;

    private ListView songListView;
    /**
     * Filled with one row per input method by populateInputMethods; onFocusChange shows it only
     * for mode 1 and hides it for the other two.
     */
    private LinearLayout inputMethodContainer;
    /**
     * Assigned on the UI thread when a load is back, and read there by the filters; empty until the
     * first load. The filters never modify it, so each search starts from the full set.
     */
    List<SongDbBean> songs = new ArrayList<>();
    /**
     * Created in onCreateView with no data; both filters and loadSongs replace its contents
     * through setSongs.
     */
    private SongDbAdapter songAdapter;

    /**
     * Its child buttons carry language codes as tags, which restoreLanguage matches and onClick
     * stores.
     */
    private RadioGroup langGroup;
    private ProgressBar loadingBar;
    private RadioButton radioLang1, radioLang2, radioLang3, radioLang4, radioLang5, radioLang6, radioLang7, radioLang8, radioLang9, radioLang10, radioLang11, radioLang12, radioLang13;

    private FrameLayout backButton;

    /**
     * Reads all songs off the main thread, then posts the result back so that songs and the
     * adapter are only touched on the UI thread. Text typed meanwhile filters the result. A null
     * or empty result still reaches the adapter but moves no focus. This runs whenever the search
     * text becomes blank, so clearing the text reloads from the database.
     */
    private void loadSongs(){
        loadingBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<SongDbBean> allSongs = SongDatabase.getInstance().getAllSongs();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        songs = allSongs;
                        loadingBar.setVisibility(View.GONE);
                        if (searchInput.getText().toString().trim().length() > 0) {
                            // searchMode is also read when the result arrives, so a mode switched
                            // during the load decides which filter runs.
                            if (searchMode == 0) {
                                filterByName(searchInput.getText().toString().trim());
                            } else {
                                filterByFullName(searchInput.getText().toString().trim());
                            }
                        } else {
                            songAdapter.setSongs(songs);
                        }
                        if (songs != null && songs.size() > 0){
                            // Posting lets the list take the new rows before focus and selection
                            // move to the first one.
                            songListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    songListView.requestFocus();
                                    songListView.setSelection(0);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Adds one row to inputMethodContainer for each installed input method, except the three packages
     * skipped below. The row whose id equals the secure default_input_method setting is marked
     * checked.
     */
    private void populateInputMethods() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodInfoList = inputMethodManager.getInputMethodList();
        // Id of the current system input method; if the setting is unset this is null and no row
        // gets checked.
        String defaultInputMethod = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // Logs each package name, including the three that are skipped below.
        for (InputMethodInfo inputMethodInfo : inputMethodInfoList) {
            Log.e("1111", "----initInputMethod: " + inputMethodInfo.getPackageName());
        }
        for (InputMethodInfo inputMethodInfo : inputMethodInfoList) {
            if (inputMethodInfo.getPackageName().equals("com.google.android.googlequicksearchbox")){
                continue;
            }
            if (inputMethodInfo.getPackageName().equals("com.google.android.tv.remote.service")){
                continue;
            }
            if (inputMethodInfo.getPackageName().equals("com.google.android.authservices")){
                continue;
            }
            // Inflated against the container for its layout params but not attached; addView at
            // the end of the loop attaches it.
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_input_method, inputMethodContainer, false);
            TextView inputMethodNameTextView = itemView.findViewById(R.id.tv_name);
            ImageView checkView = itemView.findViewById(R.id.iv_gou);
            ImageView iconView = itemView.findViewById(R.id.iv_icon);
            if (inputMethodInfo.getId().equals(defaultInputMethod)){
                checkView.setImageResource(R.drawable.radio_checked);
            } else {
                checkView.setImageResource(R.drawable.radio_unchecked);
            }

            // The tag keeps the input method id for the click handler, which builds the shell
            // command from it.
            itemView.setTag(inputMethodInfo.getId());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every row is unchecked first, so after a successful switch at most one row
                    // shows as checked.
                    int childCount = inputMethodContainer.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        ((ImageView)inputMethodContainer.getChildAt(i).findViewById(R.id.iv_gou)).setImageResource(R.drawable.radio_unchecked);
                    }
                    // Switch the system default input method through a root shell
                    try {
                        // exec returns once the process has started; the row is checked without
                        // waiting for the command to finish or reading its output.
                        Runtime.getRuntime().exec("su root settings put secure default_input_method " + itemView.getTag());
                    } catch (IOException e) {
                        // If the command cannot be started, the failure is logged and no row is
                        // checked.
                        logger.error("default_input_method: " + e);
                        return;
                    }
                    ((ImageView)itemView.findViewById(R.id.iv_gou)).setImageResource(R.drawable.radio_checked);
                    // After 100 ms focus returns to searchInput and the soft keyboard is requested
                    // for it.
                    searchInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            searchInput.requestFocus();
                            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 100);
                }
            });
            // If the package lookup fails, the row keeps the name and icon from its layout but is
            // still added and still clickable.
            PackageManager packageManager = getContext().getPackageManager();
            try {
                // 根据输入法包名获取应用程序信息
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(inputMethodInfo.getPackageName(), 0);
                // 获取应用程序名称
                CharSequence applicationName = applicationInfo.loadLabel(packageManager);
                inputMethodNameTextView.setText(applicationName);
                // 获取应用程序图标
                Drawable applicationIcon = applicationInfo.loadIcon(packageManager);
                iconView.setImageDrawable(applicationIcon);
            } catch (PackageManager.NameNotFoundException e) {
                // 如果找不到对应包名的应用程序信息，可能不存在该输入法或包名有误
            }
            // Left from any row goes back to the keyboard mode button.
            itemView.setNextFocusLeftId(R.id.radioModeInput);
            // Only the first row actually added gets an up link to the search field, since skipped
            // packages add no child.
            if(inputMethodContainer.getChildCount() == 0){
                itemView.setNextFocusUpId(R.id.search);
            }
            inputMethodContainer.addView(itemView);
        }
    }

    /**
     * Looks up the mode, edit, language and letter views and wires them. The language buttons,
     * backspace, clear and back all route to onClick, while the three mode buttons get only the
     * focus listener here.
     */
    private void bindViews() {
        letterGrid = rootView.findViewById(R.id.result_grid);
        searchInput = rootView.findViewById(R.id.search);
        radioModeSong = rootView.findViewById(R.id.radioModeSong);
        radioModeSong.setOnFocusChangeListener(this);
        radioModeInput = rootView.findViewById(R.id.radioModeInput);
        radioModeInput.setOnFocusChangeListener(this);
        radioModeRemote = rootView.findViewById(R.id.radioModeRemote);
        radioModeRemote.setOnFocusChangeListener(this);
        backspaceButton = rootView.findViewById(R.id.iv_delete);
        backspaceButton.setOnClickListener(this);
        clearButton = rootView.findViewById(R.id.iv_del_conver);
        clearButton.setOnClickListener(this);
        languagePanel = rootView.findViewById(R.id.svKeyboard);
        backButton = rootView.findViewById(R.id.btn_voice_back);
        backButton.setOnClickListener(this);
        langGroup = rootView.findViewById(R.id.radioGroupLanguage);
        radioLang1 = rootView.findViewById(R.id.lan1);
        radioLang1.setOnClickListener(this);
        radioLang2 = rootView.findViewById(R.id.lan2);
        radioLang2.setOnClickListener(this);
        radioLang3 = rootView.findViewById(R.id.lan3);
        radioLang3.setOnClickListener(this);
        radioLang4 = rootView.findViewById(R.id.lan4);
        radioLang4.setOnClickListener(this);
        radioLang5 = rootView.findViewById(R.id.lan5);
        radioLang5.setOnClickListener(this);
        radioLang6 = rootView.findViewById(R.id.lan6);
        radioLang6.setOnClickListener(this);
        radioLang7 = rootView.findViewById(R.id.lan7);
        radioLang7.setOnClickListener(this);
        radioLang8 = rootView.findViewById(R.id.lan8);
        radioLang8.setOnClickListener(this);
        radioLang9 = rootView.findViewById(R.id.lan9);
        radioLang9.setOnClickListener(this);
        radioLang10 = rootView.findViewById(R.id.lan10);
        radioLang10.setOnClickListener(this);
        radioLang11 = rootView.findViewById(R.id.lan11);
        radioLang11.setOnClickListener(this);
        radioLang12 = rootView.findViewById(R.id.lan12);
        radioLang12.setOnClickListener(this);
        radioLang13 = rootView.findViewById(R.id.lan13);
        radioLang13.setOnClickListener(this);
        letterAdapter = new SearchVodAdapter();
        letterAdapter.setOnItemClickListener(new OnItemClickListener() {
            // position maps straight to a letter: 0 is A and 25 is Z. With AB typed, tapping
            // position 2 gives ABC, and the watcher then filters with it.
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Append the letter A-Z for the clicked grid cell
                searchInput.setText(searchInput.getText().toString() + (char)(65 + position));
            }
        });
        letterGrid.setOnInterceptListener(new KeyInterceptListener() {
            @Override
            public boolean onIntercept(KeyEvent event) {
                // Only key-down presses at an edge column are redirected; every other event
                // returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT){
                        // Right from the last column jumps to the first song only when the list is
                        // shown and has rows; otherwise the key is not intercepted.
                        if (songListView.getVisibility() == View.VISIBLE){
                            if (songListView.getCount() > 0){
                                if (letterGrid.isAtLastColumn()){
                                    songListView.requestFocus();
                                    songListView.setSelection(0);
                                    return true;
                                }
                            }
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Left from the first column goes to the letter mode button.
                        if (letterGrid.isAtFirstColumn()){
                            radioModeSong.requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // Seven columns put the 26 letters into four rows, the last holding five.
        letterGrid.setLayoutManager(new GridLayoutManager(getContext(), 7));
        letterGrid.setAdapter(letterAdapter);
        letters = new ArrayList<>();
        // Codes 65 to 90 inclusive give the 26 strings A through Z, the same offset the click
        // handler adds to position.
        for (int i = 65; i <= 90; i++) {
            letters.add(String.valueOf((char)i));
        }
        letterAdapter.setNewData(letters);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every setText call in this class lands here, including letter taps, backspace,
                // clear and showSearchText. Text that is empty or only whitespace reloads the full list
                // instead of filtering.
                if (searchInput.getText().toString().trim().length() > 0){
                    if (searchMode == 0) {
                        filterByName(searchInput.getText().toString().trim());
                    } else {
                        filterByFullName(searchInput.getText().toString().trim());
                    }
                } else {
                    loadSongs();
                }
            }
        });
    }

    /**
     * Checks the language button whose tag equals the stored speech language, defaulting to zh-CN;
     * a stored zh is mapped to zh-CN so it finds that tag. The first match is checked and the loop
     * stops; with no match the group is left as the layout set it.
     */
    private void restoreLanguage() {
        PrefStore prefStore = new PrefStore(getContext());
        String language = prefStore.getString("speech_recognition_language", "zh-CN");
        if (language.equals("zh")){
            language = "zh-CN";
        }
        for (int i = 0; i < langGroup.getChildCount(); i++) {
            if (language.equals(langGroup.getChildAt(i).getTag())){
                ((RadioButton)langGroup.getChildAt(i)).setChecked(true);
                break;
            }
        }
    }

    /**
     * Used in mode 0: keeps songs whose getNameCap contains the text anywhere, case-sensitively,
     * and letter taps only add capitals. For AB a song is kept if its getNameCap contains AB. The
     * matches go to the adapter as a new list.
     */
    private void filterByName(String name){
        List<SongDbBean> newSongs = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getNameCap().contains(name)){
                newSongs.add(songs.get(i));
            }
        }
        songAdapter.setSongs(newSongs);
    }

    /**
     * Used in modes 1 and 2: a song is kept if either getNameFull or getName contains the text.
     * contains is case-sensitive, so love does not match Love.
     */
    private void filterByFullName(String name){
        List<SongDbBean> newSongs = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getNameFull().contains(name) || songs.get(i).getName().contains(name)){
                newSongs.add(songs.get(i));
            }
        }
        songAdapter.setSongs(newSongs);
    }

    @Override
    public String getTitle() {
        return getString(R.string.app_name_4);
    }

    @Override
    public void requestListFocus() {
        // The null check covers calls before onCreateView; no row count is checked, so focus moves
        // to the list even when it is empty.
        if (songListView != null){
            songListView.requestFocus();
            songListView.setSelection(0);
        }
    }

    @Override
    public void showSearchText(String query) {
        // Requesting focus on the voice button also runs onFocusChange, which hides the input
        // method panel.
        radioModeRemote.requestFocus();
        searchInput.setHint(getString(R.string.please_input_with_voice));
        searchInput.setEnabled(false);
        letterGrid.setVisibility(View.GONE);
        languagePanel.setVisibility(View.VISIBLE);
        // searchMode is set before setText so that the watcher fired by setText filters with
        // filterByFullName; a blank query reloads the whole list instead.
        searchMode = 2;
        searchInput.setText(query);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Unlike the focus path for this button, a click also focuses the edit field, puts the
            // cursor at the end and asks for the soft keyboard.
            case R.id.radioModeInput:
                searchInput.setHint(getString(R.string.please_input_with_voice));
                searchInput.setEnabled(true);
                searchInput.requestFocus();
                searchInput.setSelection(searchInput.getText().length());
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                searchMode = 1;
                break;
            // These mode cases leave inputMethodContainer as it is; onFocusChange is what shows or
            // hides it.
            case R.id.radioModeSong:
                searchInput.setHint(getString(R.string.please_input_with_keyboard));
                searchInput.setEnabled(false);
                letterGrid.setVisibility(View.VISIBLE);
                languagePanel.setVisibility(View.GONE);
                searchMode = 0;
                break;
            case R.id.radioModeRemote:
                searchInput.setHint(getString(R.string.please_input_with_voice));
                searchInput.setEnabled(false);
                letterGrid.setVisibility(View.GONE);
                languagePanel.setVisibility(View.VISIBLE);
                searchMode = 2;
                break;
            case R.id.iv_delete:
                // Drops the last character: ABC becomes AB and is filtered again, while A becomes
                // blank and reloads the full list. Empty text is left alone, so no reload runs.
                StringBuilder searchText = new StringBuilder(searchInput.getText().toString());
                if (!TextUtils.isEmpty(searchText)) {
                    searchText = searchText.deleteCharAt(searchText.length() - 1);
                    searchInput.setText(searchText);
                }
                break;
            case R.id.iv_del_conver:
                // Blank text makes the watcher reload the full list from the database.
                searchInput.setText("");
                break;
            case R.id.lan1:
            case R.id.lan2:
            case R.id.lan3:
            case R.id.lan4:
            case R.id.lan5:
            case R.id.lan6:
            case R.id.lan7:
            case R.id.lan8:
            case R.id.lan9:
            case R.id.lan10:
            case R.id.lan11:
            case R.id.lan12:
            case R.id.lan13:
                // Choosing a language clears the search, which reloads the full list, and saves
                // the button's tag under speech_recognition_language for restoreLanguage to read.
                searchInput.setText("");
                PrefStore prefStore = new PrefStore(getContext());
                prefStore.putString("speech_recognition_language", v.getTag().toString());
                break;
            case R.id.btn_voice_back:
                ((HomeActivity)getActivity()).navigateBack();
                break;
        }
    }

    /**
     * Order matters here. songAdapter must exist before bindViews, whose watcher filters into it,
     * and before loadSongs. restoreLanguage needs langGroup, and populateInputMethods needs
     * inputMethodContainer and searchInput, all of which bindViews or the lines above look up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeActivity.currentType = 8;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_five, null);
        songListView = rootView.findViewById(R.id.classListView);
        inputMethodContainer = rootView.findViewById(R.id.ll_history_container);
        loadingBar = rootView.findViewById(R.id.progress_bar);
        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter rows are SongDbBeans, so the SongBean inside is what goes to the player
                // queue.
                PlayerManager.getInstance().addSong(songAdapter.getItem(position).getSongBean());
            }
        });
        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is already a SongDbBean, so it is used for the favorite lookup and
                // toggle as it is.
                SongDbBean bean = songAdapter.getItem(position);
                ChoiceDialog dialog = new ChoiceDialog(getContext(),
                        bean.getName(),
                        SongDatabase.getInstance().isFavorite(bean));
                dialog.setListener(new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onOk() {
                        // position is resolved again when OK is pressed, against whatever list the
                        // adapter holds at that moment.
                        PlayerManager.getInstance().insertNext(songAdapter.getItem(position).getSongBean());
                    }

                    @Override
                    public void onCancel() {
                        // Favorite status is read again here, so the toggle follows the database
                        // rather than the state the dialog opened with.
                        if (SongDatabase.getInstance().isFavorite(bean)){
                            SongDatabase.getInstance().removeFavorite(bean);
                            Toast.makeText(getContext(), getString(R.string.cancel_happy_sing_ok), Toast.LENGTH_SHORT).show();
                        } else {
                            SongDatabase.getInstance().addFavorite(bean);
                            Toast.makeText(getContext(), getString(R.string.add_happy_sing_ok), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onExtra() {

                    }
                });
                dialog.show();
                // Consumes the long press so the tap handler does not also queue the song.
                return true;
            }
        });
        songAdapter = new SongDbAdapter(getContext(), null, true);
        songListView.setAdapter(songAdapter);
        bindViews();
        restoreLanguage();
        populateInputMethods();
        loadSongs();
        return rootView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // hasFocus is not read, so a branch runs when one of the three buttons gains focus and
        // again when it loses it.
        if (v.getId() == R.id.radioModeSong){
            radioModeSong.setChecked(true);
            searchInput.setHint(getString(R.string.please_input_with_keyboard));
            searchInput.setEnabled(false);
            // Letter mode hides the input method list and shows the grid; the edit field stays
            // disabled, so only the grid and the buttons change its text.
            inputMethodContainer.setVisibility(View.GONE);
            letterGrid.setVisibility(View.VISIBLE);
            languagePanel.setVisibility(View.GONE);
            searchMode = 0;
        } else if (v.getId() == R.id.radioModeInput) {
            radioModeInput.setChecked(true);
            searchInput.setHint(getString(R.string.please_input_with_voice));
            // Keyboard mode shows the installed input methods instead of the grid and enables
            // typing with the cursor at the end; searchMode 1 makes the watcher use
            // filterByFullName.
            inputMethodContainer.setVisibility(View.VISIBLE);
            letterGrid.setVisibility(View.GONE);
            languagePanel.setVisibility(View.GONE);
            searchInput.setEnabled(true);
            searchInput.setSelection(searchInput.getText().length());
            searchMode = 1;
        } else if (v.getId() == R.id.radioModeRemote){
            radioModeRemote.setChecked(true);
            searchInput.setHint(getString(R.string.please_input_with_voice));
            // Voice mode shows languagePanel and disables typing, so text then arrives only
            // through showSearchText or the buttons.
            searchInput.setEnabled(false);
            inputMethodContainer.setVisibility(View.GONE);
            letterGrid.setVisibility(View.GONE);
            languagePanel.setVisibility(View.VISIBLE);
            searchMode = 2;
        }
    }
}
