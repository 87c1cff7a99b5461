/*
 * Shows the player's current playlist and keeps it in step through a PlaylistListener, which is
 * set in onCreateView and cleared in onDestroyView. Long-pressing a song whose id is not 0 opens a
 * dialog to pin it next, toggle it as a favorite or remove it from the playlist. Header entries
 * open two other screens or go back through the host activity.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.data.SongDatabase;
import app.playback.PlayerManager;

import com.lanvelor.R;
import com.lanvelor.activity.HomeActivity;
import com.lanvelor.adapter.SongHeaderAdapter;
import com.lanvelor.dialog.ChoiceDialog;
import com.lanvelor.model.SongBean;
import com.lanvelor.model.SongDbBean;

import java.util.List;

/**
 * Both loadData and onCreateView fill the list from PlayerManager, so it shows the current
 * playlist whichever runs.
 */
public class SongListFragment extends BaseFragment {

    private ListView songList;
    private SongHeaderAdapter songAdapter;

    @Override
    protected void loadData() {
        refreshSongs();
    }

    @Override
    public void requestListFocus() {
        if (songList != null) {
            songList.requestFocus();
            songList.setSelection(0);
        }
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void showSearchText(String s) {

    }

    /**
     * Needs songAdapter, so it can only be called after onCreateView has created it.
     */
    protected void refreshSongs() {
        songAdapter.setSongs(PlayerManager.getInstance().getPlaylist());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is read from the activity before this fragment sets currentType, and it is
        // shown as that title, a slash and the song list label.
        String title = ((HomeActivity) getActivity()).getCurrentFragmentTitle();
        HomeActivity.currentType = 11;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragmen_song_list, null);
        TextView titleTextView = rootView.findViewById(R.id.title);
        titleTextView.setText(title + "/" + getString(R.string.song_list_title));

        songList = rootView.findViewById(R.id.lv_songs_list);

        songAdapter = new SongHeaderAdapter(getContext(), null);

        songList.setAdapter(songAdapter);


        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // An item with id 0 consumes the long press without opening a dialog.
                if (songAdapter.getItem(position).getId() == 0) {
                    return true;
                }
                SongDbBean songDbBean = new SongDbBean();
                songDbBean.setSongBean(songAdapter.getItem(position));
                boolean isCollected = SongDatabase.getInstance().isFavorite(songDbBean);

                // The last argument is false only for the first row and true for every other row.
                ChoiceDialog choiceDialog = new ChoiceDialog(getContext(), songDbBean.getName(), isCollected, position != 0);
                choiceDialog.setListener(new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onOk() {
                        PlayerManager.getInstance().pinNext(songAdapter.getItem(position));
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
                        PlayerManager.getInstance().removeSong(songAdapter.getItem(position));
                    }
                });
                choiceDialog.show();
                return true;
            }
        });

        rootView.findViewById(R.id.fragment_nine_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).showFragmentNine();
            }
        });

        rootView.findViewById(R.id.fragment_eight_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).showFragmentEight();
            }
        });

        rootView.findViewById(R.id.fl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).navigateBack();
            }
        });

        // Ignores the callback's arguments and reads the playlist again from PlayerManager.
        PlayerManager.getInstance().setPlaylistListener(new PlayerManager.PlaylistListener() {
            @Override
            public void onPlaylistChanged(SongBean currentSong, List<SongBean> playlist) {
                // 更新播放列表
                songAdapter.setSongs(PlayerManager.getInstance().getPlaylist());
            }
        });


        refreshSongs();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player outlives this view: it stops updating it until onCreateView sets a listener
        // again.
        PlayerManager.getInstance().setPlaylistListener(null);
    }
}
