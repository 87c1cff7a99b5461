/*
 * Shows the new-songs ranking and lets the user queue songs or mark them as favorites.
 * onCreateView sets the activity's type to 4, wires the settings, play and back buttons and the
 * list listeners, then calls loadNewSongs before initAdapter creates the list and adapter. The
 * request callback fills the shared songs list and passes it to the adapter, and on the first page
 * it moves focus to the top row. A click queues the song through PlayerManager. A long click opens
 * a ChoiceDialog: cancel toggles the favorite and OK inserts the song next.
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
import android.widget.Toast;

import com.lanvelor.R;
import com.lanvelor.activity.HomeActivity;
import com.lanvelor.adapter.SongAdapter;
import com.lanvelor.dialog.ChoiceDialog;
import com.lanvelor.model.GeMingModel;
import com.lanvelor.model.SongBean;
import com.lanvelor.model.SongDbBean;

import app.ui.data.SongDatabase;
import app.api.ApiCallback;
import app.playback.ApiClient;
import app.playback.PlayerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewSongsFragment extends BaseFragment {
    private ListView listView;
    private SongAdapter adapter;
    private List<SongBean> songs;
    private ProgressBar progressBar;
    /**
     * Counts successful responses, not pages sent. It starts at 1 and is reset to 1 in
     * onCreateView; while it is 1, the next response replaces the list and takes focus.
     */
    private int page = 1;
    private FrameLayout backButton;

    /**
     * Creates the list and adapter that the loadNewSongs callback writes into. The adapter starts
     * with null data until setSongs fills it.
     */
    private void initAdapter() {
        songs = new ArrayList<>();
        adapter = new SongAdapter(getContext(), null);
        listView.setAdapter(adapter);
    }

    private void loadNewSongs() {
        progressBar.setVisibility(View.VISIBLE);
        // The map stays empty, so the request carries no page number. The page field only decides
        // how the response is merged into the list.
        HashMap<String, String> params = new HashMap<>();

        ApiClient.fetchData("ktv/api/newSongsRankings", params, new ApiCallback<GeMingModel>() {
            @Override
            public void onSuccess(GeMingModel data) {
                progressBar.setVisibility(View.GONE);
                // On page 1 the list is cleared first, so a repeated first load replaces the list
                // instead of duplicating it. Later responses are appended.
                if (page == 1) {
                    songs.clear();
                }

                songs.addAll(data.getItems());
                adapter.setSongs(songs);
                // Focus moves to the list even when the response is empty. requestListFocus is
                // the method that falls back to the back button.
                if (page == 1) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.requestFocus();
                            listView.setSelection(0);
                        }
                    });
                }
                // For example, after the first response page goes from 1 to 2, so any later
                // response would be appended.
                page++;
            }

            @Override
            public void onError(String message) {
                // A failure only hides the spinner; page and the list are left as they were.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void loadData() {
    }

    @Override
    public String getTitle() {
        return getString(R.string.str_new_songs);
    }

    @Override
    public void requestListFocus() {
        // The first row gets focus only when the list exists, is visible and holds at least one
        // item. Otherwise the back button takes focus so the screen still has a focused control.
        if (listView != null && listView.getVisibility() == View.VISIBLE && adapter.getCount() > 0) {
            listView.requestFocus();
            listView.setSelection(0);
        } else {
            backButton.requestFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeActivity.currentType = 4;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_latest_songs, null);
        listView = rootView.findViewById(R.id.listView);
        progressBar = rootView.findViewById(R.id.progressbar);
        rootView.findViewById(R.id.song_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).showFragmentNine();
            }
        });
        rootView.findViewById(R.id.menu_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).showFragmentEight();
            }
        });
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
                // A plain click queues the song at that adapter position with addSong. The
                // long-click dialog uses insertNext instead.
                PlayerManager.getInstance().addSong(adapter.getItem(position));
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                SongDbBean songDbBean = new SongDbBean();
                songDbBean.setSongBean(adapter.getItem(position));
                // The dialog is told whether the song was a favorite at the moment it opened.
                ChoiceDialog dialog = new ChoiceDialog(getContext(), songDbBean.getName(), SongDatabase.getInstance().isFavorite(songDbBean));
                dialog.setListener(new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onCancel() {
                        // Reads the favorite state again when the button is pressed, so the toggle
                        // follows the database, not the flag the dialog opened with.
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
                        PlayerManager.getInstance().insertNext(adapter.getItem(position));
                    }

                    @Override
                    public void onExtra() {

                    }
                });
                dialog.show();
                // Returning true consumes the long press, so the list does not also fire its item
                // click.
                return true;
            }
        });
        // The callback reads songs and adapter, which initAdapter creates only after loadNewSongs
        // returns. This order therefore depends on the response arriving after onCreateView has
        // finished.
        page = 1;
        loadNewSongs();
        initAdapter();
        return rootView;
    }
}
