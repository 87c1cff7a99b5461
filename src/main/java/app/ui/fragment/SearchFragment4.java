/*
 * Song search screen driven by a remote's D-pad. On view creation it starts a background scan of
 * every mounted storage volume for media files, and main-thread posts feed the results into songs
 * and the list adapter. Three focusable mode buttons switch the input area between an A–Z letter
 * grid, the keyboard with a chooser of installed input methods, and a panel of speech language
 * buttons whose tag is saved as the recognition language. Text of two or more trimmed characters
 * filters songs by name, and clicking a result hands the song to PlayerManager.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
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

import androidx.recyclerview.widget.GridLayoutManager;

import app.playback.PlayerManager;
import app.playback.PrefStore;
import app.callback.KeyInterceptListener;

import com.lanvelor.R;
import com.lanvelor.activity.HomeActivity;
import com.lanvelor.adapter.SearchVodAdapter;
import com.lanvelor.adapter.SongListAdapter;
import com.lanvelor.model.SongBean;
import com.lanvelor.view.TvRecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class SearchFragment4 extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {
    private ListView resultList;
    private TvRecyclerView letterGrid;
    private SongListAdapter songAdapter;
    private SearchVodAdapter letterAdapter;
    /**
     * The 26 strings "A" to "Z" shown in the grid; grid position p maps back to the character p +
     * 65 in the click handler.
     */
    private List<String> letters;
    private FrameLayout backContainer;
    private EditText searchInput;
    private RadioButton defaultLanguageButton, languageOption1, languageOption2, languageOption3, languageOption4,
            languageOption5, languageOption6, languageOption7, languageOption8, languageOption9, languageOption10,
            languageOption11, languageOption12;
    private ScrollView languagePanel;
    private RadioGroup languageGroup;
    private ImageView deleteBtn, clearBtn;
    private ProgressBar loadingBar;
    private RadioButton rbAlphabet;
    private RadioButton rbKeyboard;
    private RadioButton rbLanguage;
    private LinearLayout inputContainer;
    /**
     * Every file found by all scans so far, appended only in main-thread posts and never cleared
     * here; filterSongs narrows a copy of it.
     */
    private List<SongBean> songs;

    /**
     * Walks dir depth-first on the caller's thread, recursing into subdirectories before posting
     * this directory's own matches, so a child's files reach songs before its parent's. A
     * directory whose listFiles returns null is skipped without a post.
     */
    private void scanDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            // Collected on the scan thread; songs itself is only touched on the UI thread.
            final List<SongBean> found = new ArrayList<>();
            for (File file : files) {
                if (file.isDirectory()) {
                    scanDirectory(file);
                } else {
                    // A substring match on the whole path, in all-lower or all-upper case only:
                    // "a.mp3" and "x.MKV" match, "a.Mp3" does not, and a folder named "clips.mp4"
                    // makes every file beneath it match.
                    if (file.getPath().contains(".mp4") || file.getPath().contains(".MP4")
                            || file.getPath().contains(".mp3") || file.getPath().contains(".MP3")
                            || file.getPath().contains(".wav") || file.getPath().contains(".WAV")
                            || file.getPath().contains(".flac") || file.getPath().contains(".FLAC")
                            || file.getPath().contains(".aac") || file.getPath().contains(".AAC")
                            || file.getPath().contains(".ogg") || file.getPath().contains(".OGG")
                            || file.getPath().contains(".avi") || file.getPath().contains(".AVI")
                            || file.getPath().contains(".mkv") || file.getPath().contains(".MKV")
                            ) {
                        SongBean song = new SongBean();
                        song.setName(file.getName());
                        song.setFilepath(file.getPath());
                        found.add(song);
                    }
                }
            }
            // This runs on the scan thread, so the update is posted to the UI thread, once per
            // directory visited. The adapter gets the whole list so far, or its match of a filter
            // typed during the scan.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    songs.addAll(found);
                    // Uses the same two-character threshold as the text watcher, so one character
                    // or none shows the unfiltered list.
                    if (searchInput.getText().toString().trim().length() > 1) {
                        filterSongs(searchInput.getText().toString().trim());
                    } else {
                        songAdapter.setSongs(songs);
                    }
                }
            });
        }
    }

    /**
     * Builds one row in inputContainer for each installed input method, except the three package
     * names tested below, and marks the row whose id equals the secure default_input_method
     * setting.
     */
    private void loadInputMethods() {
        List<InputMethodInfo> inputMethods = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).getInputMethodList();
        String defaultInputMethod = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        for (InputMethodInfo m : inputMethods) {
            Log.e("1111", "----initInputMethod: " + m.getPackageName());
        }
        for (InputMethodInfo m : inputMethods) {
            if (m.getPackageName().equals("com.google.android.googlequicksearchbox") || m.getPackageName().equals("com.google.android.tv.remote.service") || m.getPackageName().equals("com.google.android.authservices")) {

            } else {

                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_inputmethod_search, inputContainer, false);

                TextView name = view.findViewById(R.id.input_name);
                ImageView icon = view.findViewById(R.id.input_icon);
                ImageView select = view.findViewById(R.id.input_select_image);

                if (m.getId().equals(defaultInputMethod)) {
                    select.setImageResource(R.drawable.selected);
                } else {
                    select.setImageResource(R.drawable.select);
                }

                // The input method id kept as the tag is what the click handler writes into the
                // setting.
                view.setTag(m.getId());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the mark on every row first, so that at most one row shows as
                        // selected after a switch.
                        for (int i = 0; i < inputContainer.getChildCount(); i++) {
                            ((ImageView) inputContainer.getChildAt(i).findViewById(R.id.input_select_image)).setImageResource(R.drawable.select);
                        }
                        try {
                            // The id is appended to a command run through su as root; exec returns
                            // once the process starts without waiting for it, so marking the row
                            // below does not depend on the command's result.
                            Runtime.getRuntime().exec("su root settings put secure default_input_method " + view.getTag());
                        } catch (IOException e) {
                            // If exec cannot start the command, the failure is logged and no row
                            // stays marked.
                            logger.error("default_input_method: " + e);
                            return;
                        }
                        ((ImageView) view.findViewById(R.id.input_select_image)).setImageResource(R.drawable.selected);

                        // Focus and the soft keyboard are requested 100 ms later through
                        // searchInput's message queue, not inside the click itself.
                        searchInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                searchInput.requestFocus();

                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 100);

                    }
                });


                PackageManager pm = getContext().getPackageManager();

                // If the package cannot be found, the row keeps the text and image it was inflated
                // with.
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(m.getPackageName(), 0);

                    // 获取名称
                    name.setText(appInfo.loadLabel(pm));

                    // 获取图标
                    icon.setImageDrawable(appInfo.loadIcon(pm));
                } catch (PackageManager.NameNotFoundException e) {
                    // 包未安装
                }

                // Left from any row returns to the keyboard mode button; only the first row added,
                // while the child count is still 0, gets up-focus to the search box.
                view.setNextFocusLeftId(R.id.rb_keyboard_mode);
                if (inputContainer.getChildCount() == 0) {
                    view.setNextFocusUpId(R.id.editTextText2);
                }
                inputContainer.addView(view);

            }
        }
    }

    /**
     * Sets up the 7-column A–Z grid, its D-pad edge handling and the text watcher that drives
     * filtering; it needs searchInput, resultList and rbAlphabet already bound.
     */
    private void setupSearch() {
        letterGrid.setLayoutManager(new GridLayoutManager(getContext(), 7));
        letterAdapter = new SearchVodAdapter();
        letterAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Appends the letter for the clicked cell: position 0 gives "A" and position 2
                // gives "C", so "AB" becomes "ABC". The setText then fires the text watcher.
                searchInput.setText(searchInput.getText().toString() + String.valueOf((char) (position + 65)));

            }
        });
        letterGrid.setOnInterceptListener(new KeyInterceptListener() {
            //返回true表示拦截本次事件，不自动分发给子view
            //返回false表示不拦截本次事件
            @Override
            public boolean onIntercept(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {

                        // 当前处于最后一列或最后一个itemView
                        if (resultList.getVisibility() == View.VISIBLE && resultList.getCount() > 0) {
                            if (letterGrid.isAtLastColumn()) {
                                resultList.requestFocus();
                                resultList.setSelection(0);
                                return true; //事件被拦截了，不再往下走了。
                            }
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // 当前处于第一列
                        if (letterGrid.isAtFirstColumn()) {
                            // Left from the first column leaves the grid for the letter-mode
                            // button.
                            rbAlphabet.requestFocus();
                            return true; //事件被拦截了，不再往下走了。
                        }

                    }
                }
                return false;
            }
        });

        letterGrid.setAdapter(letterAdapter);
        letters = new ArrayList<>();
        // Codes 65 through 90 inclusive give 26 entries, which with 7 columns fill three rows and
        // five cells of a fourth.
        for (int i = 65; i <= 90; i++) {
            letters.add(String.valueOf((char) i));
        }

        letterAdapter.setNewData(letters);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filtering starts at two trimmed characters; shorter text, including an empty box
                // after clear, does not call setSongs here, so the list keeps what it last showed.
                if (searchInput.getText().toString().trim().length() > 1) {
                    filterSongs(searchInput.getText().toString().trim());
                }
            }
        });

    }

    /**
     * Checks the language button whose tag equals the saved recognition language, defaulting to
     * "zh-CN" and reading a bare "zh" as "zh-CN". If no child's tag matches, this method checks no
     * button.
     */
    private void restoreLanguage(){
        PrefStore dataStore = new PrefStore(getContext());
        String language = dataStore.getString("speech_recognition_language", "zh-CN");
        if(language.equals("zh")){
            language = "zh-CN";
        }

        for (int i = 0; i < languageGroup.getChildCount(); i++) {

            if (language.equals(languageGroup.getChildAt(i).getTag())) {
                ((RadioButton) languageGroup.getChildAt(i)).setChecked(true);
                break;
            }

        }

    }

    /**
     * Rebuilds the adapter's list from songs and keeps names that contain key, ignoring case: key
     * "ab" keeps "ABBA.mp3" and "Cab.wav". songs is left unchanged, so each call starts from the
     * full set.
     */
    private void filterSongs(String key) {
        List<SongBean> targets = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getName().contains(key) || songs.get(i).getName().toLowerCase().contains(key.toLowerCase())) {
                {
                    targets.add(songs.get(i));
                }
            }
        }
        songAdapter.setSongs(targets);
    }

    @Override
    public String getTitle() {
        return getString(R.string.str_search_song);
    }

    @Override
    protected void loadData() {
        // BaseFragment calls this once the view exists and the hint is visible; it starts another
        // scan that appends to songs alongside the one started from onCreateView.
        loadSongs();
    }

    @Override
    public void requestListFocus() {
        // The null check covers calls made before onCreateView has bound the list.
        if (resultList != null) {
            resultList.requestFocus();
            resultList.setSelection(0);
        }
    }

    /**
     * Shows the given text in language mode with typing disabled; setText fires the watcher, so
     * text of two or more characters filters the list at once.
     */
    @Override
    public void showSearchText(String text) {
        rbLanguage.requestFocus();
        searchInput.setHint(getString(R.string.search4));
        searchInput.setEnabled(false);

        letterGrid.setVisibility(View.GONE);
        languagePanel.setVisibility(View.VISIBLE);
        searchInput.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Clicks on the mode buttons, the delete and clear icons, the language buttons and the
        // back container all arrive here, told apart by view id.
        switch (v.getId()) {
            case R.id.rb_keyboard_mode:
                searchInput.setHint(getString(R.string.search4));
                searchInput.setEnabled(true);
                searchInput.requestFocus();

                searchInput.setSelection(searchInput.getText().length());

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);

                break;

            case R.id.rb_letter_mode:
                searchInput.setHint(getString(R.string.search3));
                searchInput.setEnabled(false);

                letterGrid.setVisibility(View.VISIBLE);
                languagePanel.setVisibility(View.GONE);
                break;
            case R.id.rb_language_mode:
                searchInput.setHint(getString(R.string.search4));
                searchInput.setEnabled(false);

                letterGrid.setVisibility(View.GONE);
                languagePanel.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_delete:
                // Removes only the last character, so "ABC" becomes "AB"; on empty text nothing
                // changes.
                StringBuilder finalText = new StringBuilder(searchInput.getText().toString());
                if (!TextUtils.isEmpty(finalText)) {
                    finalText.deleteCharAt(finalText.length() - 1);

                    searchInput.setText(finalText);
                }
                break;
            case R.id.iv_clear:
                searchInput.setText("");
                break;
            case R.id.rb_default:
                searchInput.setText("");
                // Saves this button's tag under the key that restoreLanguage reads on the next
                // view creation.
                new PrefStore(getContext()).putString("speech_recognition_language", v.getTag().toString());
                break;
            case R.id.rb_ja_jp:
            case R.id.rb_fa_ir:
            case R.id.rb_el_gr:
            case R.id.rb_ar_ae:
            case R.id.rb_hi_in:
            case R.id.rb_hu_hu:
            case R.id.rb_tr_tr:
            case R.id.rb_fi_fi:
            case R.id.rb_en_us:
            case R.id.rb_sw_ke:
            case R.id.rb_it_it:
            case R.id.rb_ko_kr:
                // 切换语言
                searchInput.setText("");
                new PrefStore(getContext()).putString("speech_recognition_language", v.getTag().toString());
                break;
            case R.id.btn_back:
                ((HomeActivity) getActivity()).navigateBack();
                break;

        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeActivity.currentType = 7;

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_search4, null);
        loadingBar = rootView.findViewById(R.id.progress_loading);

        resultList = rootView.findViewById(R.id.result_list);
        letterGrid = rootView.findViewById(R.id.letter_grid);

        searchInput = rootView.findViewById(R.id.editTextText2);
        defaultLanguageButton = rootView.findViewById(R.id.rb_default);
        languagePanel = rootView.findViewById(R.id.sv_languages);
        deleteBtn = rootView.findViewById(R.id.iv_delete);
        clearBtn = rootView.findViewById(R.id.iv_clear);
        rbAlphabet = rootView.findViewById(R.id.rb_letter_mode);
        rbKeyboard = rootView.findViewById(R.id.rb_keyboard_mode);
        rbLanguage = rootView.findViewById(R.id.rb_language_mode);
        backContainer = rootView.findViewById(R.id.btn_back);
        inputContainer = rootView.findViewById(R.id.input_container);

        backContainer.setOnClickListener(this);
        languageGroup = rootView.findViewById(R.id.rg_languages);
        defaultLanguageButton.setOnClickListener(this);
        languageOption1 = rootView.findViewById(R.id.rb_ja_jp);
        languageOption1.setOnClickListener(this);
        languageOption2 = rootView.findViewById(R.id.rb_hi_in);
        languageOption2.setOnClickListener(this);
        languageOption3 = rootView.findViewById(R.id.rb_fa_ir);
        languageOption3.setOnClickListener(this);
        languageOption4 = rootView.findViewById(R.id.rb_hu_hu);
        languageOption4.setOnClickListener(this);
        languageOption5 = rootView.findViewById(R.id.rb_tr_tr);
        languageOption5.setOnClickListener(this);
        languageOption6 = rootView.findViewById(R.id.rb_el_gr);
        languageOption6.setOnClickListener(this);
        languageOption7 = rootView.findViewById(R.id.rb_fi_fi);
        languageOption7.setOnClickListener(this);
        languageOption8 = rootView.findViewById(R.id.rb_ar_ae);
        languageOption8.setOnClickListener(this);
        languageOption9 = rootView.findViewById(R.id.rb_en_us);
        languageOption9.setOnClickListener(this);
        languageOption10 = rootView.findViewById(R.id.rb_sw_ke);
        languageOption10.setOnClickListener(this);
        languageOption11 = rootView.findViewById(R.id.rb_ko_kr);
        languageOption11.setOnClickListener(this);
        languageOption12 = rootView.findViewById(R.id.rb_it_it);
        languageOption12.setOnClickListener(this);


        deleteBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        // These three buttons switch mode on focus rather than on click, so moving the D-pad
        // across them is enough.
        rbAlphabet.setOnFocusChangeListener(this);
        rbKeyboard.setOnFocusChangeListener(this);
        rbLanguage.setOnFocusChangeListener(this);


        // songs must exist before loadSongs, because the scan's main-thread posts append to it.
        songs = new ArrayList<>();
        // The adapter starts with no data, and the scan posts supply it through setSongs.
        songAdapter = new SongListAdapter(getContext(), null);
        resultList.setAdapter(songAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the adapter's item, which is the filtered entry at that position while a
                // filter is active.
                PlayerManager.getInstance().addSong(songAdapter.getItem(position));
            }
        });
        // The scan thread starts before setupSearch and the bindings below. Its posts can run on
        // the main thread only after onCreateView returns, and by then the watcher and the grid
        // are set.
        loadSongs();
        setupSearch();

        restoreLanguage();

        loadInputMethods();
        return rootView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {


        // hasFocus is not checked, so this runs for the button losing focus as well as the one
        // gaining it; each branch shows the panel for v's mode and hides the other two.
        if (v.getId() == R.id.rb_letter_mode) {
            rbAlphabet.setChecked(true);
            searchInput.setHint(getString(R.string.search3));
            searchInput.setEnabled(false);
            inputContainer.setVisibility(View.GONE);
            letterGrid.setVisibility(View.VISIBLE);
            languagePanel.setVisibility(View.GONE);
        } else if (v.getId() == R.id.rb_keyboard_mode) {
            rbKeyboard.setChecked(true);
            searchInput.setHint(getString(R.string.search4));

            inputContainer.setVisibility(View.VISIBLE);
            letterGrid.setVisibility(View.GONE);
            languagePanel.setVisibility(View.GONE);

            searchInput.setEnabled(true);

            searchInput.setSelection(searchInput.getText().length());

        } else if (v.getId() == R.id.rb_language_mode) {
            rbLanguage.setChecked(true);
            searchInput.setHint(getString(R.string.search4));
            searchInput.setEnabled(false);

            inputContainer.setVisibility(View.GONE);
            letterGrid.setVisibility(View.GONE);
            languagePanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the progress bar and disables the list, then scans on a new thread; the finally post
     * undoes both whether the scan finishes or throws.
     */
    protected void loadSongs() {
        loadingBar.setVisibility(View.VISIBLE);
        resultList.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {

                StorageManager storageManager = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);

                Method getVolumePathsMethod = null;
                try {
                    // getVolumePaths and getVolumeState are looked up by reflection on
                    // StorageManager; if a lookup or call throws, the catch skips every volume not
                    // yet scanned.
                    getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
                    String[] paths = (String[]) getVolumePathsMethod.invoke(storageManager);

                    for (int i = 0; i < paths.length; i++) {
                        Method getVolumeStateMethod = storageManager.getClass().getMethod(
                                "getVolumeState", String.class);
                        String state = (String) getVolumeStateMethod.invoke(storageManager, paths[i]);

                        // Only volumes that report Environment.MEDIA_MOUNTED are scanned.
                        if (state.equals(Environment.MEDIA_MOUNTED)) {
                            scanDirectory(new File(paths[i]));
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Posted from the scan thread after all of its scanDirectory posts, so the
                    // main looper runs it after them and getCount sees every result.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.GONE);
                            resultList.setEnabled(true);
                            // Focus moves to the first result only when something was found.
                            if (songAdapter.getCount() > 0) {
                                resultList.requestFocus();
                                resultList.setSelection(0);
                            }
                        }
                    });
                }


            }
        }).start();
    }


}
