/*
 * Runs a song search screen driven by a remote. The full song list is read off the UI thread into
 * the songs field. Each change to the search box text either reloads that list or filters it, by
 * initials or by full name, depending on the current mode. Three tabs switch the mode between a
 * tapped A–Z letter grid, the system keyboard with a chooser of installed input methods, and a
 * panel of language buttons whose choice is saved to preferences. onCreateView must run before
 * everything else, since it finds the views and builds the song adapter the other methods use.
 */
package app.ui.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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

import app.ui.data.SongDatabase;
import app.callback.KeyInterceptListener;
import app.playback.PlayerManager;
import app.playback.PrefStore;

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
 * 搜索视频
 */
public class SearchFragment3 extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {
    private FrameLayout backLayout;
    private TvRecyclerView letterRecycler;
    private LinearLayout inputMethodContainer;
    /**
     * Holds the 26 letters A–Z shown in the letter grid; tapping a cell appends that letter to the
     * search box.
     */
    private SearchVodAdapter letterAdapter;
    /**
     * Backs listView. Filters replace its contents with new lists, while the songs field keeps the
     * full list so later filters start from every song.
     */
    private SongDbAdapter songAdapter;
    private EditText searchInput;
    private List<String> letters;
    private RadioButton letterTab;
    private RadioButton keyboardTab;
    private RadioButton remoteTab;
    private ImageView clearIcon;
    private ImageView backspaceIcon;
    /**
     * Read by the text watcher and by loadSongs to pick the filter: mode 0 matches initials, and
     * modes 1 and 2 match the full name or plain name.
     */
    private int mode; // 0-首字母  1-键盘   2-遥控器
    /**
     * Shown instead of the letter grid in remote mode (2) and hidden in the other two modes.
     */
    private ScrollView languagePanel;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * The thirteen buttons F through R all go to one onClick case, which stores the button's tag
     * as the recognition language.
     */
    private RadioButton languageButtonF;
    private RadioButton languageButtonG;
    private RadioButton languageButtonH;
    private RadioButton languageButtonI;
    private RadioButton languageButtonJ;
    private RadioButton languageButtonK;
    private RadioButton languageButtonL;
    private RadioButton languageButtonM;
    private RadioButton languageButtonN;
    private RadioButton languageButtonO;
    private RadioButton languageButtonP;
    private RadioButton languageButtonQ;
    private RadioButton languageButtonR;
    /**
     * Read only by restoreLanguage, which checks the child whose tag equals the saved language.
     */
    private RadioGroup languageGroup;

    /**
     * 加载数据
     */
    private void loadSongs() {
        // The spinner shows on every call and is hidden in the main-thread callback once the read
        // has finished.
        progressBar.setVisibility(View.VISIBLE);
        // Songs are read off the main thread, and the list is updated through the main looper so
        // that only the UI thread touches the songs field, the adapter and views. The result is
        // kept in the songs field and is the base list for both filters; text typed meanwhile
        // filters it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, so the database read does not block the UI; the
                // result reaches the UI only through the posted runnable below.
                final List<SongDbBean> allSongs = SongDatabase.getInstance().getAllSongs();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        songs = allSongs;
                        progressBar.setVisibility(View.GONE);
                        // The box is read again when the load returns, so text typed during the
                        // load is applied to the fresh list. For example, "AB" in mode 0 filters
                        // by initials, while "" or "A" shows every song.
                        if (searchInput.getText().toString().trim().length() > 1) {
                            if (mode == 0) {
                                filterByCapital(searchInput.getText().toString().trim());
                            } else {
                                filterByFullName(searchInput.getText().toString().trim());
                            }
                        } else {
                            songAdapter.setSongs(songs);
                        }
                        if (songs != null && songs.size() > 0) {
                            // Posted so that focus and the first-row selection apply after the
                            // list has taken the adapter's new data. It is skipped when nothing
                            // was loaded.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.requestFocus();
                                    listView.setSelection(0);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds one selectable row per input method returned by the system, except for three packages
     * listed below. The row that matches the current default input method is marked on.
     */
    private void initInputMethods() {
        //获取当前系统可用的输入法对象的集合
        InputMethodInfo methodInfo;
        List<InputMethodInfo> inputMethodInfoList;
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodInfoList = inputMethodManager.getInputMethodList();
        // The secure-setting value is compared with each method's id to decide which row starts
        // marked as selected.
        String defaultInputMethod = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        // Only logs each package name and changes nothing.
        for (InputMethodInfo im : inputMethodInfoList) {
            Log.e("1111", "----initInputMethod: " + im.getPackageName());
        }
        for (int i = 0; i < inputMethodInfoList.size(); i++) {
            methodInfo = inputMethodInfoList.get(i);
            //排除Google预装的服务
            if (!methodInfo.getPackageName().equals("com.google.android.googlequicksearchbox")
                    && !methodInfo.getPackageName().equals("com.google.android.tv.remote.service")
                    && !methodInfo.getPackageName().equals("com.google.android.authservices")) {
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.input_method_item, inputMethodContainer, false);
                TextView name = itemView.findViewById(R.id.name);
                ImageView image = itemView.findViewById(R.id.image);
                ImageView selected = itemView.findViewById(R.id.selected);
                if (methodInfo.getId().equals(defaultInputMethod)) {
                    selected.setImageResource(R.drawable.radio_on);
                } else {
                    selected.setImageResource(R.drawable.radio_off);
                }
                // The tag carries the input method id, which the click handler reads to build the
                // settings command.
                itemView.setTag(methodInfo.getId());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every row is marked off first, so at most one row ends up marked on
                        // after a click.
                        int childCount = inputMethodContainer.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View inputMethod = inputMethodContainer.getChildAt(i);
                            ImageView selected = inputMethod.findViewById(R.id.selected);
                            selected.setImageResource(R.drawable.radio_off);
                        }
                        try {
                            // exec only starts the command through su and does not wait for it.
                            // The clicked row is marked on once the process has started, not once
                            // the setting has actually changed.
                            Runtime.getRuntime().exec("su root " +
                                    "settings put secure default_input_method " + itemView.getTag());
                        } catch (IOException ex) {
                            // If the command cannot be started, the failure is logged and the
                            // indicators are left all "off".
                            logger.error("default_input_method: " + ex);
                            return;
                        }
                        ImageView selected = itemView.findViewById(R.id.selected);
                        selected.setImageResource(R.drawable.radio_on);

                        // 输入法选择完成后，使搜索框得到焦点并显示软键盘
                        searchInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 100 ms after the click, then moves focus to the search box
                                // and asks for the soft keyboard.
                                searchInput.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 100);
                    }
                });
                PackageManager pm = getContext().getPackageManager();
                // If the package cannot be found, the row keeps the layout's default label and
                // icon.
                try {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(methodInfo.getPackageName(), 0);
                    name.setText(applicationInfo.loadLabel(pm));
                    image.setImageDrawable(applicationInfo.loadIcon(pm));
                } catch (PackageManager.NameNotFoundException e) {
                }
                // Left from any row goes to the keyboard tab. The check below sees zero children
                // only before the first row is added, so only that row sends Up to the search box.
                itemView.setNextFocusLeftId(R.id.tab_keyboard);
                if (inputMethodContainer.getChildCount() == 0) {
                    itemView.setNextFocusUpId(R.id.search_input);
                }

                inputMethodContainer.addView(itemView);
            }
        }
    }

    /**
     * Must run after onCreateView has found listView and inputMethodContainer, because the key
     * interceptor and the focus handler use them.
     */
    private void initViews() {
        letterRecycler = rootView.findViewById(R.id.letter_recycler);
        searchInput = rootView.findViewById(R.id.search_input);
        letterTab = rootView.findViewById(R.id.tab_letter);
        letterTab.setOnFocusChangeListener(this);
        keyboardTab = rootView.findViewById(R.id.tab_keyboard);
        keyboardTab.setOnFocusChangeListener(this);
        remoteTab = rootView.findViewById(R.id.tab_remote);
        remoteTab.setOnFocusChangeListener(this);
        backspaceIcon = rootView.findViewById(R.id.backspace_icon);
        backspaceIcon.setOnClickListener(this);
        clearIcon = rootView.findViewById(R.id.clear_icon);
        clearIcon.setOnClickListener(this);
        languagePanel = rootView.findViewById(R.id.result_scroll);
        backLayout = rootView.findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        languageButtonF = rootView.findViewById(R.id.language_btn_f);
        languageButtonF.setOnClickListener(this);
        languageButtonG = rootView.findViewById(R.id.language_btn_g);
        languageButtonG.setOnClickListener(this);
        languageButtonH = rootView.findViewById(R.id.language_btn_h);
        languageButtonH.setOnClickListener(this);
        languageButtonI = rootView.findViewById(R.id.language_btn_i);
        languageButtonI.setOnClickListener(this);
        languageButtonJ = rootView.findViewById(R.id.language_btn_j);
        languageButtonJ.setOnClickListener(this);
        languageButtonK = rootView.findViewById(R.id.language_btn_k);
        languageButtonK.setOnClickListener(this);
        languageButtonL = rootView.findViewById(R.id.language_btn_l);
        languageButtonL.setOnClickListener(this);
        languageButtonM = rootView.findViewById(R.id.language_btn_m);
        languageButtonM.setOnClickListener(this);
        languageButtonN = rootView.findViewById(R.id.language_btn_n);
        languageButtonN.setOnClickListener(this);
        languageButtonO = rootView.findViewById(R.id.language_btn_o);
        languageButtonO.setOnClickListener(this);
        languageButtonP = rootView.findViewById(R.id.language_btn_p);
        languageButtonP.setOnClickListener(this);
        languageButtonQ = rootView.findViewById(R.id.language_btn_q);
        languageButtonQ.setOnClickListener(this);
        languageButtonR = rootView.findViewById(R.id.language_btn_r);
        languageButtonR.setOnClickListener(this);

        // 字母条适配器
        letterAdapter = new SearchVodAdapter();
        letterAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Position maps to a letter by offset from 65, so position 0 appends 'A' and
                // position 25 appends 'Z'. This matches the order of the letters list built below.
                // The setText call fires the text watcher.
                searchInput.setText(searchInput.getText().toString() + (char) (65 + position));
            }
        });
        // Handles D-pad keys on key-down only. Right at the last column jumps to the first result
        // when the list is shown and non-empty. Left at the first column returns to the letter
        // tab. Returning true consumes the key; false lets the grid move normally.
        letterRecycler.setOnInterceptListener(new KeyInterceptListener() {
            @Override
            public boolean onIntercept(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (listView.getVisibility() == View.VISIBLE && listView.getCount() > 0) {
                            if (letterRecycler.isAtLastColumn()) {
                                listView.requestFocus();
                                listView.setSelection(0);
                                return true;
                            }
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (letterRecycler.isAtFirstColumn()) {
                            letterTab.requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // With 7 columns, the 26 letters fill three full rows and a fourth row of 5.
        letterRecycler.setLayoutManager(new GridLayoutManager(getContext(), 7));
        letterRecycler.setAdapter(letterAdapter);
        letters = new ArrayList<>();
        // Codes 65 to 90 inclusive give the 26 capitals A to Z in order, so list position and
        // letter code differ by exactly 65.
        for (int i = 65; i <= 90; i++) {
            letters.add(String.valueOf((char) i));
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
                // Only text longer than one trimmed character filters. For example, "A" reloads
                // the full list, while "AB" filters. Every setText (backspace, clear, language
                // change, showSearchText) passes through here.
                if (searchInput.getText().toString().trim().length() > 1) {
                    if (mode == 0) {
                        filterByCapital(searchInput.getText().toString().trim());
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
     * Checks the language button that matches the saved speech-recognition language. If no
     * button's tag matches, none is checked.
     */
    private void restoreLanguage() {
        PrefStore prefStore = new PrefStore(getContext());
        // Defaults to "zh-CN" when nothing is saved, and a stored "zh" is treated as "zh-CN" so it
        // can match a button tag.
        String language = prefStore.getString("speech_recognition_language", "zh-CN");
        if (language.equals("zh")) {
            language = "zh-CN";
        }
        for (int i = 0; i < languageGroup.getChildCount(); i++) {
            // The tag is compared with equals on the string, so a child whose tag is null or not a
            // String never matches. The first match wins.
            if (language.equals(languageGroup.getChildAt(i).getTag())) {
                ((RadioButton) languageGroup.getChildAt(i)).setChecked(true);
                break;
            }
        }
    }

    /**
     * Keeps each song whose initials string contains the query. contains is case-sensitive, so
     * capitals from the letter grid match initials only when these are stored in capitals. For
     * example, query "AB" keeps a song whose initials contain "AB".
     */
    private void filterByCapital(String query) {
        List<SongDbBean> filteredSongs = new ArrayList<>();
        // Iterates the songs field, which is an empty list until the first load returns, so a
        // filter run before that yields no rows.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getNameCap().contains(query)) {
                filteredSongs.add(songs.get(i));
            }
        }
        songAdapter.setSongs(filteredSongs);
    }

    private void filterByFullName(String query) {
        List<SongDbBean> filteredSongs = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            // A song is kept when either the full-name field or the display name contains the
            // query, so the user can type either form.
            if (songs.get(i).getNameFull().contains(query) || songs.get(i).getName().contains(query)) {
                filteredSongs.add(songs.get(i));
            }
        }
        songAdapter.setSongs(filteredSongs);
    }

    @Override
    public String getTitle() {
        return getString(R.string.search_vod);
    }

    @Override
    public void requestListFocus() {
        // Guarded because listView is assigned only in onCreateView.
        if (listView != null) {
            listView.requestFocus();
            listView.setSelection(0);
        }
    }

    @Override
    public void showSearchText(String query) {
        // Puts the screen into remote mode before setting the text. Because mode is already 2 when
        // setText fires the watcher, the query goes to filterByFullName, and a query of one
        // trimmed character or less reloads the full list.
        remoteTab.requestFocus();
        searchInput.setHint(getString(R.string.pinyin_pick_song_please));
        searchInput.setEnabled(false);
        letterRecycler.setVisibility(View.GONE);
        languagePanel.setVisibility(View.VISIBLE);
        mode = 2;
        searchInput.setText(query);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //退出搜索
            case R.id.back_layout:
                ((HomeActivity) getActivity()).navigateBack();
                break;
            case R.id.backspace_icon:
                // Removes only the last character, so "ABC" becomes "AB" and is filtered again,
                // while "AB" becomes "A" and reloads the full list. An empty box is left
                // untouched.
                StringBuilder sb = new StringBuilder(searchInput.getText().toString());
                if (!TextUtils.isEmpty(sb)) {
                    sb.deleteCharAt(sb.length() - 1);
                    searchInput.setText(sb);
                }
                break;
            case R.id.clear_icon:
                // Clearing fires the watcher with empty text, which calls loadSongs and shows
                // every song.
                searchInput.setText("");
                break;
            case R.id.tab_letter:
                // Letter mode disables the box, so text enters only through the letter grid.
                searchInput.setHint(getString(R.string.pinyin_first_capital_please));
                searchInput.setEnabled(false);
                letterRecycler.setVisibility(View.VISIBLE);
                languagePanel.setVisibility(View.GONE);
                mode = 0;
                break;
            case R.id.tab_keyboard:
                searchInput.setHint(getString(R.string.pinyin_pick_song_please));
                // Keyboard mode enables the box, moves the cursor to the end and asks for the soft
                // keyboard, then sets mode 1 so typed text is matched against names.
                searchInput.setEnabled(true);
                searchInput.requestFocus();
                searchInput.setSelection(searchInput.getText().length());
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                mode = 1;
                break;
            case R.id.tab_remote:
                searchInput.setHint(getString(R.string.pinyin_pick_song_please));
                searchInput.setEnabled(false);
                letterRecycler.setVisibility(View.GONE);
                languagePanel.setVisibility(View.VISIBLE);
                mode = 2;
                break;
            case R.id.language_btn_f:
            case R.id.language_btn_g:
            case R.id.language_btn_h:
            case R.id.language_btn_i:
            case R.id.language_btn_j:
            case R.id.language_btn_k:
            case R.id.language_btn_l:
            case R.id.language_btn_m:
            case R.id.language_btn_n:
            case R.id.language_btn_o:
            case R.id.language_btn_p:
            case R.id.language_btn_q:
            case R.id.language_btn_r:
                // Changing the language clears the search, which reloads the full list, and then
                // saves the button's tag under the key that restoreLanguage reads.
                searchInput.setText("");
                PrefStore prefStore = new PrefStore(getContext());
                prefStore.putString("speech_recognition_language", v.getTag().toString());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeActivity.currentType = 9;
        // Views are found here, before initViews, because the listeners that initViews installs
        // rely on listView, inputMethodContainer and progressBar.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.pinyin, null);
        listView = rootView.findViewById(R.id.listView);
        inputMethodContainer = rootView.findViewById(R.id.input_method);
        progressBar = rootView.findViewById(R.id.pb_container);
        languageGroup = rootView.findViewById(R.id.group_language);
        // A tap adds the song at that adapter position to the player's queue.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SongDbBean songDbBean = songAdapter.getItem(position);
                PlayerManager.getInstance().addSong(songDbBean.getSongBean());
            }
        });
        // A long press opens a choice dialog whose favourite label reflects the state at the
        // moment the dialog opens. Returning true stops the press from also counting as a click.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        SongDbBean songDbBean = songAdapter.getItem(position);
                        ChoiceDialog dialog = new ChoiceDialog(getContext(), songDbBean.getName(), SongDatabase.getInstance().isFavorite(songDbBean));
                        dialog.setListener(new ChoiceDialog.ChoiceListener() {
                            // Reads the item at the captured position again when OK is pressed and
                            // queues it to play next.
                            @Override
                            public void onOk() {
                                // 优先播放当前歌曲
                                PlayerManager.getInstance().insertNext(songAdapter.getItem(position).getSongBean());
                            }

                            // Checks the favourite state again when the button is pressed, then
                            // adds or removes the song and shows the matching toast.
                            @Override
                            public void onCancel() {
                                // 收藏当前歌曲
                                if (!SongDatabase.getInstance().isFavorite(songDbBean)) {
                                    SongDatabase.getInstance().addFavorite(songDbBean);
                                    Toast.makeText(getContext(), getString(R.string.favorite_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    SongDatabase.getInstance().removeFavorite(songDbBean);
                                    Toast.makeText(getContext(), getString(R.string.favorite_cancel), Toast.LENGTH_SHORT).show();
                                }
                            }

                            // The third dialog choice does nothing here.
                            @Override
                            public void onExtra() {

                            }
                        });
                        dialog.show();
                return true;
            }
        });
        // Starts with no data. The first loadSongs call fills it, and the filters replace its
        // contents afterwards.
        songAdapter = new SongDbAdapter(getContext(), null, false);
        listView.setAdapter(songAdapter);

        // The order matters: initViews creates searchInput, which restoreLanguage does not need
        // but initInputMethods and loadSongs both read. languageGroup was found above for
        // restoreLanguage.
        initViews();
        restoreLanguage();
        initInputMethods();
        loadSongs();
        return rootView;
    }

    /**
     * Switches mode as focus moves over the three tabs. The branch is picked by the view id alone,
     * and hasFocus is not read.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.tab_letter) {
            letterTab.setChecked(true);
            searchInput.setHint(getString(R.string.pinyin_first_capital_please));
            searchInput.setEnabled(false);
            inputMethodContainer.setVisibility(View.GONE);
            letterRecycler.setVisibility(View.VISIBLE);
            languagePanel.setVisibility(View.GONE);
            mode = 0;
        } else if (v.getId() == R.id.tab_keyboard) {
            keyboardTab.setChecked(true);
            searchInput.setHint(getString(R.string.pinyin_pick_song_please));
            // Unlike the other two tabs, keyboard focus shows the input method chooser and enables
            // the box, but it does not request focus or show the soft keyboard; the onClick case
            // does that.
            inputMethodContainer.setVisibility(View.VISIBLE);
            letterRecycler.setVisibility(View.GONE);
            languagePanel.setVisibility(View.GONE);
            searchInput.setEnabled(true);
            searchInput.setSelection(searchInput.getText().length());
            mode = 1;
        } else if (v.getId() == R.id.tab_remote) {
            remoteTab.setChecked(true);
            searchInput.setHint(getString(R.string.pinyin_pick_song_please));
            searchInput.setEnabled(false);
            inputMethodContainer.setVisibility(View.GONE);
            letterRecycler.setVisibility(View.GONE);
            languagePanel.setVisibility(View.VISIBLE);
            mode = 2;
        }
    }

    /**
     * Set on the UI thread when a load is back and read there by the filters. It stays empty until
     * the first load finishes.
     */
    List<SongDbBean> songs = new ArrayList<>();
}
