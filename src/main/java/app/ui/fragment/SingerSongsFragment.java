/*
 * Lists one singer's songs, loading 20 at a time as the selection nears the end of the list.
 * onCreateView sets the activity's type to 12, wires the buttons and list listeners, reads
 * singerId and singerName from the arguments, and starts the first load before initAdapter creates
 * the list and adapter. Each loadSongs response records the total, updates the count text,
 * replaces or extends the songs and advances page. The selection listener shows the selected
 * position out of the total and loads more songs near the end. The focus listener switches the
 * count text between the total alone and the position out of the total.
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

public class SingerSongsFragment extends BaseFragment {
    private ListView listView;
    private TextView countText;
    private SongAdapter adapter;
    private List<SongBean> songs;
    private ProgressBar progressBar;
    /**
     * The page sent as pageNo. It starts at 1, is reset to 1 before the first load, and rises only
     * after a successful response.
     */
    private int page = 1;
    private String singerId;
    private String singerName;
    private FrameLayout backButton;
    /**
     * The item total from the last response, used only in the count text.
     */
    private int totalCount;

    private void initAdapter() {
        songs = new ArrayList<>();
        adapter = new SongAdapter(getContext(), null);
        listView.setAdapter(adapter);
    }

    private void loadSongs() {
        // The visible spinner also marks a request in flight, and the selection listener checks it
        // before loading more.
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        logger.info("singerId=" + singerId);
        params.put("singerId", "" + singerId);
        params.put("pageNo", page + "");
        // Each request asks for 20 songs from the page given in pageNo.
        params.put("pageSize", "20");

        ApiClient.fetchData("ktv/api/singerSongSearch", params, new ApiCallback<GeMingModel>() {
            @Override
            public void onSuccess(GeMingModel data) {
                progressBar.setVisibility(View.GONE);
                if (page == 1) {
                    songs.clear();
                }
                // The total comes from the response, not from how many songs have been loaded so
                // far.
                totalCount = data.getItemCount();
                // Shows the str_songs text, a slash, the singer name and the total in parentheses.
                // For example, a total of 57 ends in (57).
                countText.setText(getString(R.string.str_songs) + "/" + singerName + "(" + data.getItemCount() + ")");


                songs.addAll(data.getItems());
                adapter.setSongs(songs);
                // Focus moves to the first row only when the first page brought songs. An empty
                // result leaves focus where it was.
                if (page == 1 && songs.size() > 0) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.requestFocus();
                            listView.setSelection(0);
                        }
                    });
                }
                // After a success, page points at the next page to fetch: 1 becomes 2, so the next
                // load sends pageNo 2.
                page++;
            }

            @Override
            public void onError(String message) {
                // On error, page is not advanced, so the next trigger asks for the same page
                // again.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void loadData() {
    }

    @Override
    public String getTitle() {
        return getString(R.string.str_sing);
    }

    @Override
    public void requestListFocus() {
        // Falls back to the back button whenever there is no visible list with rows to focus.
        if (listView != null && listView.getVisibility() == View.VISIBLE && adapter.getCount() > 0) {
            listView.requestFocus();
            listView.setSelection(0);
        } else {
            backButton.requestFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeActivity.currentType = 12;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_singer_songs, null);
        listView = rootView.findViewById(R.id.listView);
        countText = rootView.findViewById(R.id.text_count);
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
                // Queues the tapped song at that adapter position.
                PlayerManager.getInstance().addSong(adapter.getItem(position));
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                SongDbBean songDbBean = new SongDbBean();
                songDbBean.setSongBean(adapter.getItem(position));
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
                        PlayerManager.getInstance().insertNext(adapter.getItem(position));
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
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the position counting from 1, out of the total. For example, selecting
                // index 4 of 57 shows (5/57).
                countText.setText(getString(R.string.str_songs) + "/" + singerName + "(" + (position + 1) + "/" + totalCount + ")");
                // Load the next page once the selection nears the end of the list
                if (progressBar.getVisibility() != View.VISIBLE && position > adapter.getCount() - 5) {
                    // Runs when the position is past the item count minus 5 and no load is
                    // running. With 20 rows loaded the threshold is 15, so selecting positions 16
                    // to 19 requests page 2. While the spinner is visible, further selections
                    // start no second request.
                    loadSongs();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // When focus leaves the list, the position is dropped and only the total is
                    // shown. When focus returns, the selected position is shown again.
                    countText.setText(getString(R.string.str_songs) + "/" + singerName + "(" + totalCount + ")");
                } else {
                    countText.setText(getString(R.string.str_songs) + "/" + singerName + "(" + (listView.getSelectedItemPosition() + 1) + "/" + totalCount + ")");
                }
            }
        });

        Bundle bundle = getArguments();
        // Without arguments no singer is set and nothing is requested, so the list stays empty.
        if (bundle != null) {
            singerId = bundle.getString("singerId");
            singerName = bundle.getString("singerName");
            countText.setText(getString(R.string.str_songs) + "/" + singerName);
            // Page is reset so the first response replaces the list. The callback needs
            // initAdapter below to have run by the time the response arrives.
            page = 1;
            loadSongs();
        }
        initAdapter();
        return rootView;
    }
}
