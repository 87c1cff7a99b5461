/*
 * Browses songs by language, with a horizontal row of languages above a ListView of songs. Songs
 * load 100 per page from "ktv/api/keywordSearch" with searchType 2. onCreateView rebuilds the view
 * on every call and wires the tab buttons and the song list listeners. It then runs initLists,
 * which sets up the adapters and calls loadLanguages to search the first language, and picking
 * another language resets paging. Moving the selection near the end of the list loads the next
 * page. A click hands the song to PlayerManager, and a long press opens a ChoiceDialog that plays
 * the song next or toggles it as a favorite in SongDatabase.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.api.ApiCallback;
import app.callback.KeyInterceptListener;
import app.ui.data.SongDatabase;
import app.playback.ApiClient;
import app.playback.PlayerManager;
import com.lanvelor.R;
import com.lanvelor.activity.HomeActivity;
import com.lanvelor.adapter.GeMingKindAdapter;
import com.lanvelor.adapter.SongAdapter;
import com.lanvelor.dialog.ChoiceDialog;
import com.lanvelor.model.GeMingModel;
import com.lanvelor.model.LangBean;
import com.lanvelor.model.SongBean;
import com.lanvelor.model.SongDbBean;
import com.lanvelor.view.TvRecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SongSearchFragment extends BaseFragment {

    private TvRecyclerView kindList;
    private ListView songList;
    private FrameLayout backButton;
    private ProgressBar progressBar;
    /**
     * Reset to true in onCreateView. While it is true, the arrival of the first page moves focus
     * into songList and selects row 0.
     */
    private boolean firstLoad = true;

    /**
     * The next page to request. It becomes 1 when a language is chosen and requestedPage + 1 after
     * each success.
     */
    private int pageNo = 1;

    private GeMingKindAdapter langAdapter;
    private SongAdapter songAdapter;
    /**
     * Holds every page loaded for the current language and is passed to songAdapter.setSongs after
     * each response.
     */
    private List<SongBean> songs;

    private void initLists() {
        kindList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        kindList.setOnInterceptListener(new KeyInterceptListener() {
            @Override
            public boolean onIntercept(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // D-pad down enters the song list at row 0 when the list is visible, and
                    // consumes the key.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (songList.getVisibility() == View.VISIBLE) {
                            songList.requestFocus();
                            songList.setSelection(0);
                            langAdapter.notifyDataSetChanged();
                            return true;
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        langAdapter.notifyDataSetChanged();
                        ((HomeActivity) getActivity()).focusNavFirst();
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // D-pad left on the first language moves focus to the player container. On
                        // any other language the key is not consumed and the list handles it.
                        if (langAdapter.getSelectedPosition() == 0) {
                            langAdapter.notifyDataSetChanged();
                            ((HomeActivity) getActivity()).focusPlayerContainer();
                            return true;
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (langAdapter.getSelectedPosition() == 0) {
                            langAdapter.notifyDataSetChanged();
                        }
                    }

                }
                return false;
            }
        });
        langAdapter = new GeMingKindAdapter(new GeMingKindAdapter.OnLangSelectedListener() {
            @Override
            public void onItemSelected(boolean hasFocus, int position, LangBean item) {
                // Choosing a language restarts paging from page 1, and the callback then clears
                // the previous language's songs.
                pageNo = 1;
                searchSongs("", item.getName(), 2);
            }
        });
        langAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

            }
        });
        kindList.setAdapter(langAdapter);
        songs = new ArrayList<>();
        // Starts with no songs; searchSongs fills it later through setSongs.
        songAdapter = new SongAdapter(getContext(), null);
        songList.setAdapter(songAdapter);
        loadLanguages();
    }

    private void loadLanguages() {
        ApiClient.fetchData("ktv/api/getSongLangs", new HashMap<String, String>(), new ApiCallback<List<LangBean>>() {
            @Override
            public void onSuccess(List<LangBean> result) {
                langAdapter.setNewData(result);
                pageNo = 1;
                // As soon as the language list is shown, the first language's songs are requested
                // from page 1.
                searchSongs("", result.get(0).getName(), 2);
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    private void searchSongs(String keyword, String lang, int keywordType) {

        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("searchType", "2");
        // Every call shown passes keywordType 2 and an empty keyword, so results are filtered by
        // langName alone.
        params.put("keywordType", keywordType + "");
        params.put("keyword", keyword);
        params.put("langName", lang);
        // Responses go by the page they asked for, not by pageNo, which another language may have
        // reset.
        final int requestedPage = pageNo;
        params.put("pageNo", requestedPage + "");
        params.put("pageSize", "100");
        ApiClient.fetchData("ktv/api/keywordSearch", params, new ApiCallback<GeMingModel>() {
            @Override
            public void onSuccess(GeMingModel model) {
                progressBar.setVisibility(View.GONE);
                // Page 1 replaces the current songs; any later page is appended.
                if (requestedPage == 1) {
                    songs.clear();
                }
                songs.addAll(model.getItems());
                songAdapter.setSongs(songs);
                if (requestedPage == 1 && firstLoad) {
                    // Posted so it runs after the list has taken the new data. It runs only for
                    // the first page of this view's first load.
                    songList.post(new Runnable() {
                        @Override
                        public void run() {
                            songList.requestFocus();
                            songList.setSelection(0);
                        }
                    });
                }
                firstLoad = false;
                // Advances from the page this response asked for. A reply for page 1 sets the next
                // request to page 2, even if pageNo was reset in the meantime.
                pageNo = requestedPage + 1;
            }

            @Override
            public void onError(String msg) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public String getTitle() {

        return getString(R.string.main_tab_song);
    }

    @Override
    public void showSearchText(String query) {

    }

    @Override
    public void requestListFocus() {
        // Focus goes to the first song, then the first language if it is laid out, then
        // backButton.
        if (songList != null && songList.getVisibility() == View.VISIBLE && songAdapter.getCount() > 0) {
            songList.requestFocus();
            songList.setSelection(0);
        } else if (kindList != null && kindList.getVisibility() == View.VISIBLE && langAdapter.getItemCount() > 0) {
            View item = kindList.getLayoutManager().findViewByPosition(0);
            if (item != null) {
                item.requestFocus();
            }
        } else {
            backButton.requestFocus();
        }
    }

    @Override
    protected void onHidden() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeActivity.currentType = 2;
        // Reset because the view is rebuilt here, so each new view pulls focus into the songs once
        // its first page arrives.
        firstLoad=true;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.gemingsong_layout, null);

        kindList = rootView.findViewById(R.id.kindList);
        songList = rootView.findViewById(R.id.recyView);
        progressBar = rootView.findViewById(R.id.pb);
        rootView.findViewById(R.id.tab_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).showFragmentNine();
            }
        });
        rootView.findViewById(R.id.tab_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).showFragmentEight();
            }
        });
        backButton = rootView.findViewById(R.id.btn_tab);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).navigateBack();
            }
        });

        songList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        // D-pad up on row 0 moves focus to the language cell that is currently
                        // selected and consumes the key. On other rows the ListView moves the
                        // selection as usual.
                        if (songList.getSelectedItemPosition() == 0) {
                            kindList.getLayoutManager()
                                    .findViewByPosition(langAdapter.getSelectedPosition()).requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click hands the clicked song to PlayerManager.addSong.
                PlayerManager.getInstance().addSong(songAdapter.getItem(position));
            }
        });

        songList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // load the next page when the selection nears the end of the list
                if (progressBar.getVisibility() != View.VISIBLE) {
                    // Fires when the selection is in the last four rows. With 100 songs loaded,
                    // positions 96 to 99 request the next page for the selected language.
                    if (position > songAdapter.getCount() - 5) {
                        searchSongs("", langAdapter.getItem(langAdapter.getSelectedPosition()).getName(), 2);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Wraps the song in a SongDbBean for the favorites lookup. The isFavorite value
                // read here only sets the dialog's initial state.
                final SongDbBean songDbBean = new SongDbBean();
                songDbBean.setSongBean(songAdapter.getItem(position));
                boolean isFavorite = SongDatabase.getInstance().isFavorite(songDbBean);
                ChoiceDialog dialog = new ChoiceDialog(getContext(), songDbBean.getName(), isFavorite);
                dialog.setListener(new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onOk() {
                        // OK calls PlayerManager.insertNext with the long-pressed song.
                        PlayerManager.getInstance().insertNext(songAdapter.getItem(position));
                    }

                    @Override
                    public void onCancel() {
                        // Checks the database again when the button is pressed, rather than using
                        // the value captured when the dialog opened, so the toggle matches the
                        // stored state at that moment.
                        if (SongDatabase.getInstance().isFavorite(songDbBean)) {
                            SongDatabase.getInstance().removeFavorite(songDbBean);
                            Toast.makeText(getContext(), getString(R.string.remove_favorite_success), Toast.LENGTH_SHORT).show();
                        } else {
                            SongDatabase.getInstance().addFavorite(songDbBean);
                            Toast.makeText(getContext(), getString(R.string.add_favorite_success), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onExtra() {

                    }
                });
                dialog.show();
                // Returning true consumes the long press, so the item click that adds the song
                // does not also fire.
                return true;
            }
        });

        initLists();
        return rootView;
    }
}
