/*
 * Shows one remote playlist a page at a time and lets the user queue its songs. onCreateView wires
 * the list and buttons, reads playlistId and the category name from the arguments and starts
 * loadPage for page 1. Each successful response appends to songs, pushes the whole list to
 * songAdapter and moves pageNo on to the next page. Moving the selection near the end of the list
 * asks for that next page, and loadingBar's visibility doubles as the flag that a request is
 * pending. A tap adds a song to the player queue; a long press opens a dialog to play it next or
 * toggle it as a favorite.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.playback.ApiClient;
import app.playback.PlayerManager;

import app.ui.data.SongDatabase;
import app.api.ApiCallback;

import com.lanvelor.R;
import com.lanvelor.activity.HomeActivity;
import com.lanvelor.adapter.GeMingKindAdapter;
import com.lanvelor.adapter.SongAdapter;
import com.lanvelor.dialog.ChoiceDialog;
import com.lanvelor.model.GeMingModel;
import com.lanvelor.model.LangBean;
import com.lanvelor.model.SongBean;
import com.lanvelor.model.SongDbBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaylistFragment extends BaseFragment {
    private TextView titleView;
    private ProgressBar loadingBar;
    private ListView playlistView;
    private GeMingKindAdapter kindAdapter;
    private SongAdapter songAdapter;
    private FrameLayout backButton;
    private String playlistId, categoryName;
    private List<SongBean> songs;
    /**
     * Page the next loadPage call requests. It starts at 1, is reset to 1 before a fresh load and
     * only advances after a successful response, so a failed page is asked for again on the next
     * trigger.
     */
    private int pageNo = 1;

    @Override
    public String getTitle() {
        // Until arguments are read the title is whatever the layout sets; afterwards it is the
        // see_qk string, a slash and the category name.
        return titleView.getText().toString();
    }

    @Override
    public void requestListFocus() {
        // Focus goes to the list only when it exists, is shown and has at least one row; otherwise
        // the back button takes focus.
        if (playlistView != null && playlistView.getVisibility() == View.VISIBLE && songAdapter.getCount() > 0){
            playlistView.requestFocus();
            playlistView.setSelection(0);
        } else {
            backButton.requestFocus();
        }
    }

    @Override
    public void showSearchText(String query) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeActivity.currentType = 13;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_eleven, null);
        playlistView = rootView.findViewById(R.id.classListView);
        titleView = rootView.findViewById(R.id.tv_title);
        loadingBar = rootView.findViewById(R.id.progress_bar);
        rootView.findViewById(R.id.btn_liebiao_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).showFragmentNine();
            }
        });
        rootView.findViewById(R.id.btn_geshou_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).showFragmentEight();
            }
        });
        backButton = rootView.findViewById(R.id.btn_voice_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).navigateBack();
            }
        });
        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap passes the row's SongBean straight to the player queue.
                PlayerManager.getInstance().addSong(songAdapter.getItem(position));
            }
        });
        playlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row holds a plain SongBean, so it is wrapped in a SongDbBean to ask
                // SongDatabase about favorite status and to pass to add or remove.
                SongDbBean bean = new SongDbBean();
                bean.setSongBean(songAdapter.getItem(position));
                ChoiceDialog dialog = new ChoiceDialog(getContext(),
                        bean.getName(),
                        SongDatabase.getInstance().isFavorite(bean));
                dialog.setListener(new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onOk() {
                        // position is read again when OK is pressed, so the song at that row at
                        // that moment is the one inserted to play next.
                        PlayerManager.getInstance().insertNext(songAdapter.getItem(position));
                    }

                    @Override
                    public void onCancel() {
                        // Favorite status is checked again here rather than reusing the value the
                        // dialog opened with, so the toggle follows the database as it is now.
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
                // Returning true consumes the long press, so the item click does not also queue
                // the song.
                return true;
            }
        });
        playlistView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Load the next page when the selection nears the end of the list
                if (loadingBar.getVisibility() != View.VISIBLE){
                    // Fires within the last four rows: with 20 songs, count - 5 is 15, so
                    // positions 16 to 19 load the next page. The visibility check above keeps a
                    // second request from starting while one is pending.
                    if (position > songAdapter.getCount() - 5) {
                        loadPage();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Bundle arguments = getArguments();
        // Without arguments nothing is requested, the title is not set and the list stays empty.
        if (arguments != null) {
            playlistId = arguments.getString("playlistId");
            categoryName = arguments.getString("fenleiName");
            titleView.setText(getString(R.string.see_qk) + "/" + categoryName);
            // Resetting to 1 makes the first response replace the list rather than append to it.
            pageNo = 1;
            loadPage();
        }
        // initAdapters creates songs and songAdapter, which the response to the request above
        // writes into.
        initAdapters();
        return rootView;
    }

    private void initAdapters() {
        kindAdapter = new GeMingKindAdapter(new GeMingKindAdapter.OnLangSelectedListener() {
            @Override
            public void onItemSelected(boolean selected, int position, LangBean langBean) {
                // A kind selection restarts at page 1, so the next success clears songs before
                // adding the new items.
                pageNo = 1;
                loadPage();
            }
        });
        kindAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

            }
        });
        songs = new ArrayList<>();
        // Starts with no data; loadPage's success callback fills it through setSongs.
        songAdapter = new SongAdapter(getContext(), null);
        playlistView.setAdapter(songAdapter);
    }

    private void loadPage(){
        // Showing the bar marks a request as pending; onItemSelected starts no other until a
        // callback hides it.
        loadingBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        // Every value is sent as a string, and each request asks for one page of 20 songs, pages
        // numbered from 1.
        params.put("playlistId", "" + playlistId);
        params.put("pageNo", "" + pageNo);
        params.put("pageSize", "20");
        ApiClient.fetchData("ktv/api/getPlaylist", params, new ApiCallback<GeMingModel>() {
            @Override
            public void onSuccess(GeMingModel data) {
                loadingBar.setVisibility(View.GONE);
                // Page 1 replaces the list and later pages are appended, so after pages 1 and 2
                // songs holds up to 40 entries.
                if (pageNo == 1){
                    songs.clear();
                }
                songs.addAll(data.getItems());
                // The whole accumulated list is handed over each time, not just the new page.
                songAdapter.setSongs(songs);
                if (pageNo == 1) {
                    // Focus is posted so it runs after the list has taken the new rows; only page
                    // 1 moves it, so later pages do not pull the selection back to the top.
                    playlistView.post(new Runnable() {
                        @Override
                        public void run() {
                            playlistView.requestFocus();
                            playlistView.setSelection(0);
                        }
                    });
                }
                // Advanced only after a success: once page 1 has loaded, pageNo is 2 for the next
                // call.
                pageNo++;
            }

            @Override
            public void onError(String errorMessage) {
                // pageNo is left unchanged, so the next trigger asks for the same page again.
                loadingBar.setVisibility(View.GONE);
            }
        });
    }
}
