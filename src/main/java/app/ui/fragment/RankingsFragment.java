/*
 * Shows a grid of ranking kinds above a song list for the chosen ranking. onCreateView sets the
 * activity's type to 5, builds both adapters and the song list, then calls loadKinds. The
 * loadKinds response fills the grid, puts the first kind in the title and loads that kind's
 * playlist; picking a kind later resets page to 1 and loads its playlist the same way.
 * loadPlaylist fetches up to 200 songs into the shared songs list, focuses the first row when it
 * replaced the list, and advances page. A song click queues the song, and a long click opens a
 * dialog to toggle the favorite or insert the song next.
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

import androidx.recyclerview.widget.GridLayoutManager;

import com.lanvelor.R;
import com.lanvelor.activity.HomeActivity;
import com.lanvelor.adapter.PaihangKindAdapter;
import com.lanvelor.adapter.SongAdapter;
import com.lanvelor.dialog.ChoiceDialog;
import com.lanvelor.model.GeMingModel;
import com.lanvelor.model.PaihangBean;
import com.lanvelor.model.SongBean;
import com.lanvelor.model.SongDbBean;
import com.lanvelor.view.TvRecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import app.ui.data.SongDatabase;
import app.api.ApiCallback;
import app.playback.ApiClient;
import app.playback.PlayerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RankingsFragment extends BaseFragment {
    private ListView listView;
    /**
     * Holds the ranking kinds from getRankings; clicking one reloads the song list below it.
     */
    private TvRecyclerView kindRecyclerView;
    private TextView titleText;
    /**
     * Shared with songAdapter through setSongs. It is cleared for page 1 and appended to for later
     * pages.
     */
    private List<SongBean> songs;
    private ProgressBar progressBar;
    private PaihangKindAdapter kindAdapter;
    private SongAdapter songAdapter;
    /**
     * The page the next request asks for. Each response replaces or extends the list by the page
     * it asked for. Every caller resets it to 1 first, so each playlist load replaces the previous
     * one.
     */
    private int page = 1;
    private FrameLayout backButton;

    @Override
    protected void loadData() {
    }

    @Override
    public String getTitle() {
        return getString(R.string.str_ranking);
    }

    private void loadKinds() {

        HashMap<String, String> params = new HashMap<>();
        ApiClient.fetchData("ktv/api/getRankings", params, new ApiCallback<List<PaihangBean>>() {
            @Override
            public void onSuccess(List<PaihangBean> data) {
                // The first kind becomes the starting selection: its name goes into the title and
                // its playlist is the one loaded.
                titleText.setText("主页/排行榜 · " + data.get(0).getName());
                kindAdapter.setNewData(data);
                // Resetting page here makes the first playlist response replace any songs already
                // shown.
                page = 1;
                loadPlaylist(data.get(0).getPlaylistId());
            }

            @Override
            public void onError(String message) {

            }
        });


    }

    private void loadPlaylist(String id) {

        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        // The playlist id and page number are sent as text, and the page size is fixed at 200.
        params.put("playlistId", id + "");
        // For example, with page at 1 the request sends pageNo 1. The response then clears and
        // refills songs, and page becomes 2.
        final int requestedPage = page;
        params.put("pageNo", requestedPage + "");
        params.put("pageSize", "200");

        ApiClient.fetchData("ktv/api/getPlaylist", params, new ApiCallback<GeMingModel>() {
            @Override
            public void onSuccess(GeMingModel data) {
                progressBar.setVisibility(View.GONE);
                if (requestedPage == 1) {
                    songs.clear();
                }

                songs.addAll(data.getItems());
                songAdapter.setSongs(songs);
                if (requestedPage == 1) {
                    // Posted to the UI thread's queue, so focus and selection are applied on a
                    // later pass, after the list has taken the new data.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.requestFocus();
                            listView.setSelection(0);
                        }
                    });
                }
                page = requestedPage + 1;
            }

            @Override
            public void onError(String message) {
                // A failed request only hides the spinner. page stays unchanged, so the same page
                // would be asked for again.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void requestListFocus() {
        // Falls back to the back button whenever there is no visible list with rows to focus.
        if (listView != null && listView.getVisibility() == View.VISIBLE && songAdapter.getCount() > 0) {
            listView.requestFocus();
            listView.setSelection(0);
        } else {
            backButton.requestFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeActivity.currentType = 5;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_paihang, null);
        listView = rootView.findViewById(R.id.listView);
        titleText = rootView.findViewById(R.id.text_count);
        progressBar = rootView.findViewById(R.id.progressbar);
        kindRecyclerView = rootView.findViewById(R.id.recycleView);
        backButton = rootView.findViewById(R.id.layout_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).navigateBack();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Queues the tapped song at that adapter position.
                PlayerManager.getInstance().addSong(songAdapter.getItem(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                SongDbBean songDbBean = new SongDbBean();
                songDbBean.setSongBean(songAdapter.getItem(position));
                // The dialog opens with the favorite state read at this moment, and onCancel reads
                // it again before toggling.
                ChoiceDialog dialog = new ChoiceDialog(getContext(), songDbBean.getName(), SongDatabase.getInstance().isFavorite(songDbBean));
                dialog.setListener(new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onCancel() {
                        if (SongDatabase.getInstance().isFavorite(songDbBean)) {
                            SongDatabase.getInstance().removeFavorite(songDbBean);
                            Toast.makeText(getContext(), getString(R.string.str_removed), Toast.LENGTH_SHORT).show();
                        } else {
                            SongDatabase.getInstance().addFavorite(songDbBean);
                            Toast.makeText(getContext(), getString(R.string.str_added), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onOk() {
                        PlayerManager.getInstance().insertNext(songAdapter.getItem(position));
                    }

                    @Override
                    public void onExtra() {

                    }
                });
                dialog.show();
                // Returns true to consume the long press, so no item click follows.
                return true;
            }
        });

        // Created before loadKinds runs, because its callback leads to loadPlaylist, which writes
        // to songs and songAdapter.
        songs = new ArrayList<>();
        songAdapter = new SongAdapter(getContext(), null);

        kindAdapter = new PaihangKindAdapter();
        kindAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Resets paging so the chosen kind's songs replace the current list instead of
                // being appended.
                page = 1;
                titleText.setText(getString(R.string.str_ranking) + " · " + kindAdapter.getItem(position).getName());
                loadPlaylist(kindAdapter.getItem(position).getPlaylistId());
            }
        });

        // Lays out the kinds in four columns and reports horizontal scrolling as off, so the grid
        // scrolls only vertically.
        kindRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });

        kindRecyclerView.setAdapter(kindAdapter);
        listView.setAdapter(songAdapter);
        loadKinds();
        return rootView;
    }
}
