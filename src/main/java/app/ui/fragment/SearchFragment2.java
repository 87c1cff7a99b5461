/*
 * Runs a song search screen where the user builds a keyword in one of three modes, tracked in
 * searchMode: a letter grid (0), typing through a system input method chosen from a list (1), or a
 * speech panel (2). Every change to searchInput that leaves more than one non-space character
 * restarts a two-second timer. When the timer fires, search() sends the keyword, type, page and
 * page size to the server and fills the song ListView and the horizontal singer list. Tabs switch
 * mode both on click and on focus change, and key listeners move D-pad focus between the grid,
 * songs, singers and tabs. onCreateView binds every view and must finish before setupViews runs,
 * because setupViews uses those fields.
 */
package app.ui.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiCallback;
import app.callback.KeyInterceptListener;
import app.ui.data.SongDatabase;
import app.playback.ApiClient;
import app.playback.PlayerManager;
import app.playback.PrefStore;

import com.lanvelor.R;
import com.lanvelor.activity.HomeActivity;
import com.lanvelor.adapter.GeXingAdapter2;
import com.lanvelor.adapter.SearchVodAdapter;
import com.lanvelor.adapter.SongAdapter;
import com.lanvelor.dialog.ChoiceDialog;
import com.lanvelor.model.AllSearchModel;
import com.lanvelor.model.SongBean;
import com.lanvelor.model.SongDbBean;
import com.lanvelor.view.TvRecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment itself is the click listener for the back, delete, clear and language buttons, and
 * the focus listener for the three mode tabs.
 */
public class SearchFragment2 extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {
    private RecyclerView singerList;
    private EditText searchInput;
    private RadioButton keyboardTab;
    private RadioButton speechTab;
    private ImageView deleteButton;
    private ImageView clearButton;
    private TextView titleView;
    private ListView songList;
    private TvRecyclerView letterGrid;
    private ScrollView speechPanel;
    private SearchVodAdapter letterAdapter;
    private GeXingAdapter2 singerAdapter;
    private List<String> letters;
    /**
     * 0 is letter grid, 1 is typed input, 2 is speech; it starts at 0 until a tab gains focus or
     * the fragment opens with arguments. Only mode 0 sends keyword type "1" to the server; both
     * other modes send "2".
     */
    private int searchMode;
    /**
     * Holds the results shown in songList: replaced when a response arrives for page 1, appended
     * to otherwise.
     */
    private List<SongBean> songs;

    private SongAdapter songAdapter;
    private ProgressBar loadingIndicator;
    private FrameLayout homeButton;
    private RadioButton languageOption14;
    private RadioButton languageOption15;
    private RadioButton languageOption7;
    private RadioButton languageOption12;
    private RadioButton languageOption5;
    private RadioButton languageOption8;
    private RadioButton languageOption13;
    private RadioButton languageOption11;
    private RadioButton languageOption9;
    private RadioButton languageOption10;
    private RadioButton languageOption6;
    private RadioButton languageOption4;
    private RadioButton languageOption3;
    private RadioGroup languageGroup;
    private RadioButton inputTab;
    private LinearLayout inputMethodContainer;
    /**
     * Reads the trimmed text when it runs, not when it was scheduled, so the latest text is
     * searched. Setting pageNo to 1 first makes the response replace the song list instead of
     * extending it.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            pageNo = 1;
            if (searchMode == 0) {
                search(searchInput.getText().toString().trim(), "1");
            } else {
                search(searchInput.getText().toString().trim(), "2");
            }
        }
    };

    // 输入停止2秒后再搜索
    private void scheduleSearch() {
        // Removing the pending run before posting restarts the two-second wait on every change.
        // For example, letters typed 500 ms apart as "AB", then "ABC", give one search, two
        // seconds after the "C".
        searchInput.removeCallbacks(searchRunnable);
        searchInput.postDelayed(searchRunnable, 2000);
    }


    /**
     * 初始化视图和事件监听器
     */
    private void setupViews() {
        // Seven columns put the 26 letters in four rows of 7, 7, 7 and 5; the key interceptor
        // below relies on the grid's first and last column.
        letterGrid.setLayoutManager(new GridLayoutManager(getContext(), 7));
        singerList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        letterAdapter = new SearchVodAdapter();
        letterAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The position is turned into a letter by adding the character code of 'A' (65):
                // position 0 gives "A" and position 3 gives "D", which matches the order of the
                // letters list built below. Appending changes the text, so the watcher schedules a
                // search from the second letter on.
                searchInput.setText(searchInput.getText().toString() + String.valueOf((char) (position + 65)));
            }
        });

        // Right from the last column jumps to the first song, but only while the song list is
        // visible and has items. Left from the first column returns to the keyboard tab. Returning
        // false in every other case leaves the default focus search in charge.
        letterGrid.setOnInterceptListener(new KeyInterceptListener() {
            @Override
            public boolean onIntercept(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (songList.getVisibility() == View.VISIBLE && songAdapter.getCount() > 0) {
                            if (letterGrid.isAtLastColumn()) {
                                songList.requestFocus();
                                songList.setSelection(0);
                                return true;
                            }
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (letterGrid.isAtFirstColumn()) {
                            keyboardTab.requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // Opens the singer screen through the host activity with the clicked singer's id and name;
        // the cast needs the host to be a HomeActivity.
        singerAdapter = new GeXingAdapter2();
        singerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                ((HomeActivity) getActivity()).showSingerFragment(singerAdapter.getItem(position).getSingerId(),
                        singerAdapter.getItem(position).getName());
            }
        });
        letterGrid.setAdapter(letterAdapter);

        singerList.setAdapter(singerAdapter);

        // Fills the grid with the 26 letters 'A' to 'Z' in order, so an item's position equals its
        // letter's offset from 'A'.
        letters = new ArrayList<String>();
        for (int i = 'A'; i <= 'Z'; i++) {
            letters.add(String.valueOf((char) i));
        }
        letterAdapter.setNewData(letters);


        // Up on the first song moves focus into the singer row. It prefers the view at the singer
        // adapter's selected position and falls back to position 0 when that view is not laid out,
        // since findViewByPosition returns null then. The key is consumed even when neither view
        // exists, so focus stays on the list.
        songList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        if (songList.getSelectedItemPosition() == 0) {
                            if (singerList.getLayoutManager().findViewByPosition(singerAdapter.getSelectedPosition()) != null) {
                                singerList.getLayoutManager().findViewByPosition(singerAdapter.getSelectedPosition()).requestFocus();
                            } else {
                                if (singerList.getLayoutManager().findViewByPosition(0) != null) {
                                    singerList.getLayoutManager().findViewByPosition(0).requestFocus();
                                }
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // The click position indexes songAdapter directly, because this list has no header views.
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 点歌
                PlayerManager.getInstance().addSong(songAdapter.getItem(position));
            }
        });
        // isCollected is read once, only to set the dialog's initial state. onCancel checks the
        // database again, so the toggle follows the current state. Returning true consumes the
        // long press, so the normal click that adds the song does not also fire.
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Wraps the clicked song in a SongDbBean, because the favorites database works
                // with that type.
                SongDbBean songDbBean = new SongDbBean();
                songDbBean.setSongBean(songAdapter.getItem(position));
                boolean isCollected = SongDatabase.getInstance().isFavorite(songDbBean);

                ChoiceDialog choiceDialog = new ChoiceDialog(getContext(), songDbBean.getName(), isCollected);
                choiceDialog.setListener(new ChoiceDialog.ChoiceListener() {

                    @Override
                    public void onOk() {
                        // 插队
                        PlayerManager.getInstance().insertNext(songAdapter.getItem(position));
                    }

                    @Override
                    public void onCancel() {
                        if (SongDatabase.getInstance().isFavorite(songDbBean)) {
                            SongDatabase.getInstance().removeFavorite(songDbBean);
                            Toast.makeText(getContext(), getString(R.string.collect_removed), Toast.LENGTH_SHORT).show();
                        } else {
                            SongDatabase.getInstance().addFavorite(songDbBean);
                            Toast.makeText(getContext(), getString(R.string.collect_added), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onExtra() {

                    }

                });
                choiceDialog.show();
                return true;
            }
        });

        // The listeners above read songAdapter only when events arrive, which is after the adapter
        // is created below. It starts with null data and is filled by search().
        songs = new ArrayList<>();

        songAdapter = new SongAdapter(getContext(), null);

        songList.setAdapter(songAdapter);

        // With arguments, the screen starts in speech mode and the "content" text is put into the
        // field, so the watcher searches it if it has more than one character. Without arguments,
        // an empty-keyword search of type "2" runs 100 ms later, and only if nothing has been
        // typed by then.
        if (getArguments() != null) {
            String content = getArguments().getString("content");
            speechTab.requestFocus();
            searchInput.setHint(getString(R.string.search_input_hint));
            searchInput.setEnabled(false);
            letterGrid.setVisibility(View.GONE);
            speechPanel.setVisibility(View.VISIBLE);
            searchMode = 2;
            searchInput.setText(content);
        } else {
            pageNo = 1;
            searchInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchInput.getText().toString().trim().length() == 0) {
                        search("", "2");
                    }
                }
            }, 100);
        }

        // Both calls below read views bound in onCreateView, so they must stay after it.
        selectSpeechLanguage();

        loadInputMethods();
    }

    /**
     * Builds one clickable row per installed input method, except three skipped package names. The
     * row of the current system default gets a check mark. Clicking a row makes that input method
     * the default and then opens the soft keyboard on the search field.
     */
    private void loadInputMethods() {
        // 获取输入法管理器
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // 获取所有已安装的输入法
        List<InputMethodInfo> inputMethods = imm.getInputMethodList();

        // 获取当前默认输入法
        String defaultInputMethod = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

        // 打印所有输入法包名
        for (InputMethodInfo method : inputMethods) {
            Log.e("1111", "----initInputMethod: " + method.getPackageName());
        }
        // Skipped packages get no row and are not counted in the container's child count, which
        // the first-row focus rule below uses.
        for (InputMethodInfo method : inputMethods) {
            if (method.getPackageName().equals("com.google.android.googlequicksearchbox")) {
                continue;
            }
            if (method.getPackageName().equals("com.google.android.tv.remote.service")) {
                continue;
            }
            if (method.getPackageName().equals("com.google.android.authservices")) {
                continue;
            }
            // Inflated with the container as parent so its layout params apply, but not attached;
            // addView at the end of the loop attaches it.
            final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_ime, inputMethodContainer, false);
            TextView imeName = itemView.findViewById(R.id.ime_name);
            ImageView imeIcon = itemView.findViewById(R.id.ime_icon);
            ImageView checkIcon = itemView.findViewById(R.id.iv_check);
            // Settings.Secure.DEFAULT_INPUT_METHOD stores the default input method's id, so it is
            // compared with getId() and not with the package name.
            if (method.getId().equals(defaultInputMethod)) {
                checkIcon.setImageResource(R.drawable.check_on);
            } else {
                checkIcon.setImageResource(R.drawable.check_off);
            }
            // The tag carries the input method id into the click handler, which passes it to the
            // settings command.
            itemView.setTag(method.getId());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the check on every row first, so at most the clicked row ends up
                    // checked.
                    int count = inputMethodContainer.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View childView = inputMethodContainer.getChildAt(i);
                        ImageView imageView = childView.findViewById(R.id.iv_check);
                        imageView.setImageResource(R.drawable.check_off);
                    }
                    // 通过 root 权限切换系统默认输入法
                    try {
                        // The setting is written through su. If the command cannot be started, the
                        // failure is logged and no row is checked. The clicked row is marked
                        // checked without waiting for the command to finish.
                        Runtime.getRuntime().exec("su root " + "settings put secure default_input_method " + itemView.getTag());
                    } catch (IOException e) {
                        logger.error("default_input_method: " + e);
                        return;
                    }
                    ImageView imageView = itemView.findViewById(R.id.iv_check);
                    imageView.setImageResource(R.drawable.check_on);
                    // The keyboard request runs 100 ms after the click rather than within it, and
                    // it first moves focus back to the search field.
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
            // Name and icon come from the application that owns the input method. If that package
            // cannot be found, the row keeps the text and image from its layout.
            PackageManager packageManager = getContext().getPackageManager();
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(method.getPackageName(), 0);
                imeName.setText(applicationInfo.loadLabel(packageManager));
                imeIcon.setImageDrawable(applicationInfo.loadIcon(packageManager));
            } catch (PackageManager.NameNotFoundException e) {

            }
            // Left from any row goes back to the input tab. Only the first added row gets an up
            // link to the search field.
            itemView.setNextFocusLeftId(R.id.rg_gesture_input);
            if (inputMethodContainer.getChildCount() == 0) {
                itemView.setNextFocusUpId(R.id.et_search_input);
            }
            inputMethodContainer.addView(itemView);
        }
    }

    /**
     * Checks the language radio button whose tag equals the saved speech language, which is
     * "zh-CN" when nothing is saved. A stored "zh" is treated as "zh-CN". If no tag matches, no
     * button changes.
     */
    private void selectSpeechLanguage() {
        PrefStore prefStore = new PrefStore(getContext());
        String language = prefStore.getString("speech_recognition_language", "zh-CN");
        if (language.equals("zh")) {
            language = "zh-CN";
        }
        for (int i = 0; i < languageGroup.getChildCount(); i++) {
            Object tag = languageGroup.getChildAt(i).getTag();
            if (language.equals(tag)) {
                ((RadioButton) languageGroup.getChildAt(i)).setChecked(true);
                break;
            }
        }
    }

    /**
     * Returns when the fragment is not attached, because getString below needs an attached
     * context.
     */
    private void search(String keyword, String keywordType) {
        if (!isAdded()) {
            return;
        }
        logger.debug("keywordType=" + keywordType);
        // The title shows the keyword after a slash; the initial empty search gives a title ending
        // in "/".
        titleView.setText(getString(R.string.search_title) + "/" + keyword);
        loadingIndicator.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("keywordType", keywordType);
        params.put("pageNo", "" + this.pageNo);
        // Asks for up to 100 songs per page.
        params.put("pageSize", "100");
        ApiClient.fetchData("ktv/api/allPlaylistSearch", params, new ApiCallback<AllSearchModel>() {
            @Override
            public void onError(String errorMessage) {
                // On error only the spinner is hidden, and the previous results stay on screen.
                loadingIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(AllSearchModel responseData) {
                loadingIndicator.setVisibility(View.GONE);
                if (pageNo == 1) {
                    songs.clear();
                }
                // Songs are merged into the shared list and the whole list is handed to the
                // adapter again.
                songs.addAll(responseData.getSongs().getItems());
                songAdapter.setSongs(songs);

                // The singer row is shown only when singers were returned. In speech mode, focus
                // moves to the first song only in this branch, after layout via post.
                if (responseData.getSingers().getItems().size() > 0) {
                    singerAdapter.setNewData(responseData.getSingers().getItems());
                    singerList.setVisibility(View.VISIBLE);
                    if (searchMode == 2) {
                        songList.post(new Runnable() {
                            @Override
                            public void run() {
                                songList.requestFocus();
                                songList.setSelection(0);
                            }
                        });
                    }
                } else {
                    singerList.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    public String getTitle() {
        return getString(R.string.search_title);
    }

    /**
     * Focus goes to the first song if there are songs, otherwise to the first singer, otherwise to
     * the back button. A singer view that is not laid out leaves focus where it is.
     */
    @Override
    public void requestListFocus() {
        if (songList != null && songList.getVisibility() == View.VISIBLE && songAdapter.getCount() > 0) {
            songList.requestFocus();
            songList.setSelection(0);
        } else if (singerList != null && singerList.getVisibility() == View.VISIBLE && singerAdapter.getItemCount() > 0) {
            View child = singerList.getLayoutManager().findViewByPosition(0);
            if (child != null) {
                child.requestFocus();
            }
        } else {
            homeButton.requestFocus();
        }
    }

    /**
     * Does the same as opening with arguments: it switches to speech mode and sets the text, which
     * triggers the debounced search when the text has more than one character.
     */
    @Override
    public void showSearchText(String s) {
        speechTab.requestFocus();
        searchInput.setHint(getString(R.string.search_input_hint));
        searchInput.setEnabled(false);
        letterGrid.setVisibility(View.GONE);
        speechPanel.setVisibility(View.VISIBLE);
        searchMode = 2;
        searchInput.setText(s);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every language button clears the field, which starts no search because empty text is
        // below the watcher's threshold. It then saves the button's tag as the speech language, so
        // each language button needs a non-null tag.
        if (id == R.id.rg_language_4 ||
                id == R.id.rg_language_5 ||
                id == R.id.rg_language_10 ||
                id == R.id.rg_language_7 ||
                id == R.id.rg_language_8 ||
                id == R.id.rg_language_6 ||
                id == R.id.rg_language_9 ||
                id == R.id.rg_language_3 ||
                id == R.id.rg_language_12 ||
                id == R.id.rg_language_11 ||
                id == R.id.rg_language_13 ||
                id == R.id.rg_language_14 ||
                id == R.id.rg_language_15) {
            searchInput.setText("");
            PrefStore prefStore = new PrefStore(getContext());
            prefStore.putString("speech_recognition_language", v.getTag().toString());
        } else if (id == R.id.rg_keyboard_input) {
            // The tab branches here use setSelected, whereas onFocusChange uses setChecked and
            // also toggles the input method list.
            keyboardTab.setSelected(true);

            searchInput.setHint(getString(R.string.search_letter_hint));
            searchInput.setEnabled(false);
            letterGrid.setVisibility(View.VISIBLE);
            speechPanel.setVisibility(View.GONE);
            searchMode = 0;
        } else if (id == R.id.rg_gesture_input) {
            inputTab.setSelected(true);
            searchInput.setHint(getString(R.string.search_input_hint));
            searchInput.setEnabled(true);
            searchInput.requestFocus();
            searchInput.setSelection(searchInput.getText().length());
            // 显示键盘
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            searchMode = 1;
        } else if (id == R.id.rg_speech_input) {
            speechTab.setSelected(true);
            searchInput.setHint(getString(R.string.search_input_hint));
            searchInput.setEnabled(false);

            letterGrid.setVisibility(View.GONE);
            speechPanel.setVisibility(View.VISIBLE);
            searchMode = 2;
        } else if (id == R.id.iv_clear) {
            searchInput.setText("");
        } else if (id == R.id.iv_delete) {
            // Removes the last character; empty text is left as it is. For example, "ABC" becomes
            // "AB" and schedules a search, while "AB" becomes "A" and does not.
            StringBuilder input = new StringBuilder(searchInput.getText().toString());
            if (!TextUtils.isEmpty(input)) {
                input.deleteCharAt(input.length() - 1);
                searchInput.setText(input);
            }
        } else if (id == R.id.fl_back) {
            ((HomeActivity) getActivity()).navigateBack();
        }
    }

    /**
     * Page number sent with each request. The debounce runnable sets it to 1, and the no-argument
     * start sets it to 1 before its initial search.
     */
    private int pageNo = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeActivity.currentType = 10;
        // Inflated without a parent, so the layout root's own layout params are not applied
        // against the container.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_search2, null);

        letterGrid = rootView.findViewById(R.id.tv_vod_list);

        singerList = rootView.findViewById(R.id.rv_geshou_list);
        searchInput = rootView.findViewById(R.id.et_search_input);
        keyboardTab = rootView.findViewById(R.id.rg_keyboard_input);
        inputTab = rootView.findViewById(R.id.rg_gesture_input);
        speechTab = rootView.findViewById(R.id.rg_speech_input);
        deleteButton = rootView.findViewById(R.id.iv_delete);
        clearButton = rootView.findViewById(R.id.iv_clear);
        speechPanel = rootView.findViewById(R.id.ll_speech_input);
        songList = rootView.findViewById(R.id.lv_songs_list);

        titleView = rootView.findViewById(R.id.title);
        loadingIndicator = rootView.findViewById(R.id.loading_container);
        homeButton = rootView.findViewById(R.id.fl_back);
        inputMethodContainer = rootView.findViewById(R.id.input_method_container);
        homeButton.setOnClickListener(this);

        languageGroup = rootView.findViewById(R.id.rg_language_group);

        // onClick matches on ids only. A new language button must be registered here and added to
        // onClick's id list.
        languageOption14 = rootView.findViewById(R.id.rg_language_14);
        languageOption14.setOnClickListener(this);
        languageOption15 = rootView.findViewById(R.id.rg_language_15);
        languageOption15.setOnClickListener(this);
        languageOption7 = rootView.findViewById(R.id.rg_language_7);
        languageOption7.setOnClickListener(this);
        languageOption12 = rootView.findViewById(R.id.rg_language_12);
        languageOption12.setOnClickListener(this);
        languageOption5 = rootView.findViewById(R.id.rg_language_5);
        languageOption5.setOnClickListener(this);
        languageOption8 = rootView.findViewById(R.id.rg_language_8);
        languageOption8.setOnClickListener(this);
        languageOption13 = rootView.findViewById(R.id.rg_language_13);
        languageOption13.setOnClickListener(this);
        languageOption11 = rootView.findViewById(R.id.rg_language_11);
        languageOption11.setOnClickListener(this);
        languageOption9 = rootView.findViewById(R.id.rg_language_9);
        languageOption9.setOnClickListener(this);
        languageOption10 = rootView.findViewById(R.id.rg_language_10);
        languageOption10.setOnClickListener(this);
        languageOption6 = rootView.findViewById(R.id.rg_language_6);
        languageOption6.setOnClickListener(this);
        languageOption4 = rootView.findViewById(R.id.rg_language_4);
        languageOption4.setOnClickListener(this);
        languageOption3 = rootView.findViewById(R.id.rg_language_3);
        languageOption3.setOnClickListener(this);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                logger.debug("输入框数据有变化");
                if (searchInput.getText().toString().trim().length() > 1) {
                    scheduleSearch();
                }
            }
        });

        deleteButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        // Focus, not only clicks, switches the input mode, so moving the D-pad across the tabs
        // changes the visible panel.
        keyboardTab.setOnFocusChangeListener(this);
        inputTab.setOnFocusChangeListener(this);
        speechTab.setOnFocusChangeListener(this);

        // Runs last, because it uses every field bound above.
        setupViews();

        return rootView;
    }

    /**
     * hasFocus is not checked, so a tab that loses focus also applies its own mode. Only the
     * typed-input tab shows the input method list and enables the field; the other two hide the
     * list and disable the field.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.rg_keyboard_input) {
            keyboardTab.setChecked(true);
            searchInput.setHint(getString(R.string.search_letter_hint));
            searchInput.setEnabled(false);
            inputMethodContainer.setVisibility(View.GONE);
            letterGrid.setVisibility(View.VISIBLE);
            speechPanel.setVisibility(View.GONE);
            searchMode = 0;
        } else if (v.getId() == R.id.rg_gesture_input) {
            inputTab.setChecked(true);
            searchInput.setHint(getString(R.string.search_input_hint));

            inputMethodContainer.setVisibility(View.VISIBLE);
            letterGrid.setVisibility(View.GONE);
            speechPanel.setVisibility(View.GONE);

            searchInput.setEnabled(true);
            searchInput.setSelection(searchInput.getText().length());
            searchMode = 1;
        } else if (v.getId() == R.id.rg_speech_input) {
            speechTab.setChecked(true);
            searchInput.setHint(getString(R.string.search_input_hint));
            searchInput.setEnabled(false);
            inputMethodContainer.setVisibility(View.GONE);
            letterGrid.setVisibility(View.GONE);
            speechPanel.setVisibility(View.VISIBLE);
            searchMode = 2;
        }
    }

}
