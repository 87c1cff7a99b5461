/*
 * Plays a queue of songs through one ExoPlayer, and the head of playlist is the song playing.
 * playCurrent picks a source for each song: direct URLs go to playUrl, while P2P URLs go to
 * ForceTV on the "ForceTV_Handler" thread, which builds a play URL and posts playUrl back through
 * mainHandler. The player listener mirrors the playback state, polls ForceTV channel info while a
 * P2P stream buffers, reapplies the accompaniment choice when tracks change and advances the queue
 * when a song ends. init must run before any other call, since it creates the player, both
 * handlers and the ForceTV client.
 */
package app.playback;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lanvelor.R;
import com.lanvelor.application.MyApplication;
import com.lanvelor.model.ForceTVChannelInfo;
import com.lanvelor.model.SongBean;
import com.lanvelor.model.SongDbBean;
import com.forcetech.android.ForceTV;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import app.ui.data.SongDatabase;

import java.util.ArrayList;
import java.util.List;

public class PlayerManager {

    private static final PlayerManager INSTANCE = new PlayerManager();

    /**
     * Codes handled by PlayerHandler on the background thread: start a ForceTV channel, stop
     * ForceTV, and poll channel info.
     */
    private static final int MSG_PLAY_FORCE_TV = 10002;
    private static final int MSG_FORCETV_STOP = 10003;
    private static final int MSG_CHANNEL_INFO = 10004;
    /**
     * Only ever removed from mainHandler, in saveSongHistory.
     */
    private static final int MSG_SAVE_HISTORY = 10009;

    /**
     * Created in init with no looper argument, so it posts to the looper of the thread that called
     * init, the same thread that built the player.
     */
    private Handler mainHandler;
    private PlayerHandler handler;
    /**
     * Copied from onPlayerStateChanged; it is 0 until the first callback, which is below every
     * player state.
     */
    private int playbackState;
    private DefaultTrackSelector trackSelector;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private SongBean currentSong;
    /**
     * Index 0 is the song playing; pinNext and removeSong never move or remove it, insertNext uses
     * index 0 only for an empty queue, and only playNext drops it.
     */
    private List<SongBean> playlist = new ArrayList<>();
    private DataSource.Factory dataSourceFactory;
    private PlayerListener playerListener;
    /**
     * Remembered across songs, so onTracksChanged can reapply the choice to newly loaded tracks.
     */
    private boolean accompanimentOn;
    private ForceTV forceTV = null;
    /**
     * URL of the song last started; parseP2pUrl reads it on the handler thread, and the state
     * listener reads it to tell P2P streams apart.
     */
    private String currentUrl;
    private PlaylistListener playlistListener;

    private PlayerManager() {
    }

    private void playUrl(String videoUrl) {
        AppLog.getInstance().error("videoUrl=" + videoUrl);
        // Returns early when renderer 1 has no second track group or the player is idle or ended.
        disableAccompaniment();

        final Uri videoUri = Uri.parse(videoUrl);
        if (playerView != null) {
            // The view may have been hidden by playNext when the queue emptied.
            playerView.setVisibility(View.VISIBLE);
        }
        MediaSource mediaSource = createMediaSource(videoUri, "");
        // The seek supplies the start position, since prepare is told to reset neither position
        // nor state.
        player.seekTo(0L);
        player.prepare(mediaSource, false, false);
    }

    private MediaSource createMediaSource(Uri uri, String extension) {
        // With an empty extension the type comes from the URI alone: a path ending in .m3u8 gives
        // HLS and one ending in .mpd gives DASH, while anything unrecognised falls to the
        // progressive case.
        @C.ContentType int type = Util.inferContentType(uri, extension);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private void refreshChannelInfo() {
        AppLog.getInstance().info("forceTvChannelInfo");
        // Runs on the handler thread as part of the MSG_CHANNEL_INFO poll; element 1 of the parsed
        // URL keys the lookup.
        String[] serverChannel = parseP2pUrl();
        if (serverChannel == null) {
            return;
        }
        AppLog.getInstance().info("serverChannelId[1]=" + serverChannel[1]);
        ForceTVChannelInfo channelInfo = forceTV.getChannelInfo(serverChannel[1]);
        // A missing result becomes an empty info with Download_flowkbps set to "0", so the
        // listener always gets an object.
        if (channelInfo == null) {
            channelInfo = new ForceTVChannelInfo();
            channelInfo.setDownload_flowkbps("0");
        }
        final ForceTVChannelInfo forceTVChannelInfo = channelInfo;

        // Listener calls go to mainHandler's thread, not the handler thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playerListener != null) {
                    playerListener.onChannelInfo(player, forceTVChannelInfo);
                }
            }
        });
    }

    private void playForceTvChannel() {
        AppLog.getInstance().info("forceTvPlay=");
        String[] serverChannel = parseP2pUrl();
        if (serverChannel == null) {
            return;
        }
        AppLog.getInstance().info("serverChannelId=" + serverChannel.length);
        // Built on the handler thread; only the player call is posted back, to the thread the
        // player was created on.
        String umsUrl = forceTV.buildPlayUrl(serverChannel[0], serverChannel[1]);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                playUrl(umsUrl);
            }
        });
    }

    private String[] parseP2pUrl() {
        String p2pUrl = currentUrl;

        AppLog.getInstance().info("----------p2pUrl=" + p2pUrl);
        if (TextUtils.isEmpty(p2pUrl)) {
            return null;
        }
        if (!p2pUrl.contains("p2p://")) {
            return null;
        }

        int startIndex = p2pUrl.indexOf("//") + 2;
        String str = p2pUrl.substring(startIndex);
        String[] array = str.split("/");
        AppLog.getInstance().info("str.length=" + array.length);
        if (array.length != 2) {
            return null;
        }
        AppLog.getInstance().info("str[0]=" + array[0] + ",str[1]=" + array[1]);
        return array;
    }

    public static PlayerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only clears playWhenReady; the loaded media and position stay, and isPaused reads the same
     * flag.
     */
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void resume() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Selects the accompaniment group on renderer 1, the audio renderer. Accomp "2" means group 1,
     * any other value means group 0; disableAccompaniment uses the opposite mapping.
     */
    public void enableAccompaniment() {
        // The track check comes first; when it fails, accompanimentOn keeps its old value.
        if (!hasAccompanimentTrack()) {
            return;
        }
        AppLog.getInstance().info("openAccompany");
        if (trackSelector == null || player == null) {
            return;
        }
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            return;
        }

        // Set only after every guard passes, so onTracksChanged reapplies the on state to later
        // tracks.
        accompanimentOn = true;
        if (currentSong.getAccomp().equals("2")) {
            // The override picks track 0 of the chosen group on renderer 1.
            trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(1,
                    trackSelector.getCurrentMappedTrackInfo().getTrackGroups(1),
                    new DefaultTrackSelector.SelectionOverride(1, 0)));
        } else {
            trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(1,
                    trackSelector.getCurrentMappedTrackInfo().getTrackGroups(1),
                    new DefaultTrackSelector.SelectionOverride(0, 0)));
        }
    }

    public void replay() {
        if (player != null) {
            // Rewinds and resumes only while a source is buffering or ready.
            if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
                player.seekTo(0);
                player.setPlayWhenReady(true);
            }
        }
    }

    public void saveSongHistory() {
        // Songs with id 0 are not recorded; any pending MSG_SAVE_HISTORY is cancelled before the
        // direct insert into SongDatabase.
        if (currentSong != null && currentSong.getId() != 0) {
            mainHandler.removeMessages(MSG_SAVE_HISTORY);

            SongDbBean songHistory = new SongDbBean();
            songHistory.setSongBean(currentSong);
            SongDatabase.getInstance().insertSongHistory(songHistory);
        }
    }

    /**
     * Needs init first, because it binds and starts the existing player; the negative timeout
     * keeps the controller from hiding on a timer, and the skip buttons move 10 seconds each way.
     */
    public void attachView(PlayerView playerView, PlayerListener playbackViewListener) {
        this.playerListener = playbackViewListener;
        this.playerView = playerView;
        playerView.setControllerShowTimeoutMs(-1);
        playerView.setRewindIncrementMs(10000);
        playerView.setFastForwardIncrementMs(10000);
        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
    }

    public void setPlaylistListener(PlaylistListener listener) {
        this.playlistListener = listener;
    }

    /**
     * Trace: [A, B] saves A's history, drops A, makes B current and starts it; [A] leaves an empty
     * queue, clears currentSong and hides the view, and playCurrent then only stops playback. With
     * an already empty queue only the view is hidden, and no listener is notified.
     */
    public void playNext() {
        // 切歌
        saveSongHistory();

        if (playlist.size() > 0) {
            // 当前播放的歌曲，从列表去除
            playlist.remove(0);
            // 列表不为空，播放下一首
            if (playlist.size() > 0) {
                currentSong = playlist.get(0);
            } else {
                // 列表已空，清空当前歌曲并隐藏播放器
                currentSong = null;
                if (playerView != null) {
                    playerView.setVisibility(View.GONE);
                }
            }
            // 播放当前歌曲
            playCurrent();

            if (playerListener != null) {
                playerListener.onPlaylistChanged(currentSong, playlist);
            }
            if (playlistListener != null) {
                playlistListener.onPlaylistChanged(currentSong, playlist);
            }
        } else {
            if (playerView != null) {
                playerView.setVisibility(View.GONE);
            }
        }
    }

    public void playCurrent() {
        // Stopping first also queues MSG_FORCETV_STOP, and the handler thread takes messages in
        // order, so a following MSG_PLAY_FORCE_TV runs after the old ForceTV stop.
        stopPlayback();
        // 如果没有待播放的歌曲，直接返回
        if (currentSong == null) {
            return;
        }

        // 如果p2pUrl不为空
        if (!TextUtils.isEmpty(currentSong.getP2purl())) {
            // A non-empty p2purl takes precedence over filepath.
            currentUrl = currentSong.getP2purl();
            // 如果是一个p2p的url，交给ForceTV处理
            if (currentUrl.contains("p2p")) {
                handler.sendEmptyMessage(MSG_PLAY_FORCE_TV);
            } else {
                playUrl(currentUrl);
            }
        } else {
            // 直接播放filepath
            currentUrl = currentSong.getFilepath();
            playUrl(currentUrl);
        }
    }

    public void stopPlayback() {
        if (player != null) {
            // stop(false) halts playback without resetting the player.
            player.stop(false);
        }
        handler.sendEmptyMessage(MSG_FORCETV_STOP);
        // Drops a queued poll at once; MSG_FORCETV_STOP removes it again on the handler thread.
        handler.removeMessages(MSG_CHANNEL_INFO);
    }

    /**
     * Moves bean to index 1 so it plays next; for example, [A,B,C] with C gives [A,C,B]. The playing
     * head stays where it is, and queues shorter than two are left unchanged; listeners are
     * notified either way.
     */
    public void pinNext(SongBean bean) {
        // The sublist remove takes the first match after the head, so pinning the playing song
        // itself moves nothing.
        if (playlist.size() > 1 && playlist.subList(1, playlist.size()).remove(bean)) {
            playlist.add(1, bean);
        }
        if (playerListener != null) {
            playerListener.onPlaylistChanged(bean, playlist);
        }
        if (playlistListener != null) {
            playlistListener.onPlaylistChanged(bean, playlist);
        }
    }

    public void addSong(SongBean bean) {
        // Appending to an empty queue makes the song current and starts it at once; otherwise it
        // waits behind the others. A toast confirms each add.
        playlist.add(bean);
        ToastUtil.show(R.string.song_ordered);
        if (playlist.size() == 1) {
            currentSong = bean;
            playCurrent();
        }
        if (playerListener != null) {
            playerListener.onPlaylistChanged(bean, playlist);
        }
        if (playlistListener != null) {
            playlistListener.onPlaylistChanged(bean, playlist);
        }
    }

    public void insertNext(SongBean bean) {
        // Index 1 puts the song right behind the playing head, for example [A, C] with B gives [A,
        // B, C]; only an empty queue plays it at once.
        if (playlist.size() == 0) {
            playlist.add(bean);
        } else {
            playlist.add(1, bean);
        }
        if (playlist.size() == 1) {
            currentSong = bean;
            playCurrent();
        }
        if (playerListener != null) {
            playerListener.onPlaylistChanged(bean, playlist);
        }
        if (playlistListener != null) {
            playlistListener.onPlaylistChanged(bean, playlist);
        }
    }

    /**
     * True only when mapped track info exists and renderer 1 (audio) has at least two track groups
     * to switch between.
     */
    public boolean hasAccompanimentTrack() {
        if (trackSelector != null && trackSelector.getCurrentMappedTrackInfo() != null &&
                trackSelector.getCurrentMappedTrackInfo().getTrackGroups(1).length > 1) {
            return true;
        }
        return false;
    }

    public void disableAccompaniment() {
        if (!hasAccompanimentTrack()) {
            return;
        }
        if (trackSelector == null || player == null) {
            return;
        }
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            return;
        }

        accompanimentOn = false;
        // Mirror of enableAccompaniment: accomp "2" selects group 0 here and any other value
        // selects group 1, and accompanimentOn is cleared only once every guard has passed.
        if (currentSong.getAccomp().equals("2")) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(1,
                    trackSelector.getCurrentMappedTrackInfo().getTrackGroups(1),
                    new DefaultTrackSelector.SelectionOverride(0, 0)));
        } else {
            trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(1,
                    trackSelector.getCurrentMappedTrackInfo().getTrackGroups(1),
                    new DefaultTrackSelector.SelectionOverride(1, 0)));
        }

    }

    /**
     * The playing head is never removed here, so a queue of one entry always stays.
     */
    public void removeSong(SongBean bean) {
        // The contains check covers the whole list, but removal is limited to positions after the
        // head and takes the first match; listeners are notified even when nothing was removed.
        if (playlist.size() > 1 && playlist.contains(bean)) {
            playlist.subList(1, playlist.size()).remove(bean);
        }
        if (playerListener != null) {
            playerListener.onPlaylistChanged(bean, playlist);
        }
        if (playlistListener != null) {
            playlistListener.onPlaylistChanged(bean, playlist);
        }
    }

    public SongBean getCurrentSong() {
        return currentSong;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Returns the live list, not a copy, so changes made through it bypass the listeners.
     */
    public List<SongBean> getPlaylist() {
        return playlist;
    }

    public void init() {
        // Guarded by player, so the handlers, the thread and the ForceTV client are created once
        // and later calls do nothing.
        if (player == null) {
            mainHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };

            // A dedicated looper keeps ForceTV play, stop and channel polling off mainHandler's
            // thread.
            HandlerThread handlerThread = new HandlerThread("ForceTV_Handler");
            handlerThread.start();
            handler = new PlayerHandler(handlerThread.getLooper());

            forceTV = new ForceTV();
            forceTV.init();

            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(MyApplication.getInstance(),
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            dataSourceFactory = MyApplication.getInstance().createDataSourceFactory();
            player = new SimpleExoPlayer.Builder(MyApplication.getInstance(), renderersFactory).setTrackSelector(trackSelector).build();
            // Set before any media is prepared, so each source started by playUrl plays as soon as
            // it is ready.
            player.setPlayWhenReady(true);
            player.addListener(new Player.EventListener() {

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                    AppLog.getInstance().error("onTracksChanged");
                    // New media brings new track groups, so the remembered on or off choice is
                    // applied again.
                    if (accompanimentOn) {
                        enableAccompaniment();
                    } else {
                        disableAccompaniment();
                    }
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    PlayerManager.this.playbackState = playbackState;
                    Log.e("111", "onPlayerStateChanged: playWhenReady=" + playWhenReady + "  playbackState=" + playbackState);
                    // P2P buffering starts a channel-info poll after 500 ms, which then repeats
                    // through PlayerHandler until it is removed.
                    if (playbackState == Player.STATE_BUFFERING) {
                        if (currentUrl.contains("p2p")) {
                            handler.sendEmptyMessageDelayed(MSG_CHANNEL_INFO, 500);
                        }
                    } else if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                        handler.removeMessages(MSG_CHANNEL_INFO);
                        // Removed again on the handler thread, after a poll running there now has
                        // re-posted itself.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.removeMessages(MSG_CHANNEL_INFO);
                            }
                        });
                        // An ended song leads straight to the next one; playNext saves history and
                        // runs playCurrent, which stops again.
                        if (playbackState == Player.STATE_ENDED) {
                            stopPlayback();
                            playNext();
                        }
                    }
                    // The listener hears every state after the queue work above has run.
                    if (playerListener != null) {
                        playerListener.onPlayerStateChanged(playWhenReady, playbackState);
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                @Override
                public void onPlayerError(ExoPlaybackException e) {
                    if (playerListener != null) {
                        playerListener.onPlayerError(e);
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                @Override
                public void onSeekProcessed() {
                }
            });
        }
    }

    class PlayerHandler extends Handler {

        PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_PLAY_FORCE_TV:
                    playForceTvChannel();
                    break;

                case MSG_FORCETV_STOP:
                    AppLog.getInstance().info("FORCETV_STOP");
                    // Cancels the poll before ForceTV.stop(), so no lookup follows on this thread.
                    handler.removeMessages(MSG_CHANNEL_INFO);
                    ForceTV.stop();
                    break;

                case MSG_CHANNEL_INFO:
                    refreshChannelInfo();
                    // Re-queued after each poll, which gives a 1000 ms loop that stops only when
                    // MSG_CHANNEL_INFO is removed.
                    handler.sendEmptyMessageDelayed(MSG_CHANNEL_INFO, 1000);
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isAccompanimentOn() {
        return accompanimentOn;
    }

    public boolean isPaused() {
        // True whenever playWhenReady is false, in any state, including before any media is
        // loaded.
        return player != null && !player.getPlayWhenReady();
    }

    public boolean isPlaying() {
        // 0 means no state has been reported yet; only buffering or ready with playWhenReady
        // counts as playing.
        return player != null && player.getPlayWhenReady() && playbackState != 0
                && playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED;
    }

    /**
     * Set by attachView; onPlaylistChanged receives the song the change concerns (added, pinned,
     * removed or now current, and null once the queue empties) together with the live list.
     */
    public interface PlayerListener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException e);

        void onPlaylistChanged(SongBean song, List<SongBean> playlist);

        void onChannelInfo(ExoPlayer player, ForceTVChannelInfo channelInfo);

    }

    /**
     * Receives the same playlist notifications as PlayerListener, without the player events.
     */
    public interface PlaylistListener {

        void onPlaylistChanged(SongBean song, List<SongBean> playlist);

    }
}
