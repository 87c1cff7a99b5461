/*
 * Runs the home screen of a song player: a small video window, a row of playback tabs, a volume
 * panel and a container whose content fragment is swapped by the show methods. Clicks and
 * remote-control keys go through onClick and dispatchKeyEvent, which call the PlayerManager
 * singleton and update the labels of the normal bar and the full-screen bar together. The static
 * currentType decides which fragment field counts as current for back navigation, list focus and
 * search routing. A player listener set up in initPlayer drives the song text, playlist count,
 * spinning music icon and buffering overlay. Delayed uiHandler messages hide the volume panel and
 * controls, or enlarge the video after the keys go idle.
 */
package com.lanvelor.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.playback.PlayerManager;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.SearchFragment4;
import app.ui.fragment.KtvCategoryFragment;
import app.ui.fragment.MenuFragment;
import app.ui.fragment.NewSongsFragment;
import app.ui.fragment.PlaylistFragment;
import app.ui.fragment.SearchFragment;
import app.ui.fragment.RankingsFragment;
import app.ui.fragment.SearchFragment2;
import app.ui.fragment.SearchFragment3;
import app.ui.fragment.SingerFragment;
import app.ui.fragment.SingerSongsFragment;
import app.ui.fragment.SongListFragment;
import app.ui.fragment.SongSearchFragment;

import com.lanvelor.R;
import com.lanvelor.application.MyApplication;
import com.lanvelor.dialog.QrCodeDialog;
import com.lanvelor.model.ForceTVChannelInfo;
import com.lanvelor.model.SongBean;
import com.lanvelor.view.progress.ProgressBarView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;
import java.util.Random;

/**
 * 主页
 */

public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each field holds the most recent instance created for the currentType value with the same
     * number; currentFragment maps the number to its field. A field stays null until its show
     * method has run once.
     */
    private BaseFragment fragmentType1;
    private BaseFragment fragmentType2;
    private BaseFragment fragmentType3;
    private BaseFragment fragmentType4;
    private BaseFragment fragmentType5;
    private BaseFragment fragmentType6;
    private BaseFragment fragmentType7;
    private BaseFragment fragmentType8;
    private BaseFragment fragmentType9;
    private BaseFragment fragmentType10;
    private BaseFragment fragmentType11;
    private BaseFragment fragmentType12;
    private BaseFragment fragmentType13;

    /**
     * The video window. Its size, padding and focusability are switched between the small layout
     * and full screen by showFullscreenPlayer and exitFullscreenPlayer.
     */
    private FrameLayout playerContainer;
    private ImageView volumeDownButton,muteButton,volumeUpButton;
    private LinearLayout volumePanel,bottomMenuLayout,mainMenuLayout;
    private SeekBar progressSeekBar;

    /**
     * The last volume set through the panel, seeded from the music stream in onCreate. Muting
     * leaves it unchanged so that unmuting can restore it.
     */
    private int currentVolume;
    /**
     * 0 when sound is on and 1 when the mute button has set the stream to 0. The volume up and
     * down buttons reset it to 0 because they write a new level.
     */
    private int volumeMuted;

    private AudioManager audioManager = null; // 音频控制
    private RelativeLayout bufferLayout;
    private ProgressBarView bufferProgressView;

    private TextView trafficText;
    private TextView bufferPercentText;
    private LinearLayout searchTab,replayTab,pauseTab,nextTab,accompanimentTab,songListTab;
    private ImageView accompanimentIcon,playButtonSmall;
    private TextView accompanimentText,songCountText,songInfoText;
    private ImageView musicIcon;
    /**
     * Read by navigateBack, dispatchKeyEvent, currentFragment and searchInCurrentFragment, and
     * passed to MenuFragment as cur_index. None of the show methods in this class assign it.
     */
    public static int currentType = 1;

    /**
     * Created in onCreate on the main thread, so its messages run where the views may be touched.
     * The three message codes below are its only cases.
     */
    private Handler uiHandler;
    private int MSG_HIDE_VOLUME = 1000;
    private int MSG_SHOW_FULLSCREEN = 1001;
    private int MSG_HIDE_CONTROLS = 1002;

    private PlayerView playerView;
    /**
     * True while the video fills the screen. It decides whether a container click enlarges the
     * video and how BACK, DPAD_CENTER and DPAD_RIGHT behave.
     */
    private boolean fullscreen = false;
    private LinearLayout playerControlsLayout;
    private ImageView fullAccompanimentIcon,playButtonFullSmall;
    private TextView fullAccompanimentText;
    private LinearLayout fullExitTab,fullSongListTab,fullAccompanimentTab,fullNextTab,fullPauseTab,fullReplayTab,fullVolumeTab;
    private TextView songInfoFullText;


    /**
     * Dispatches by view id. Playback tabs of the normal bar and the full-screen bar share a
     * branch, so both bars act on the same PlayerManager call. Each branch returns at once, so
     * only one action runs per click.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tab_j || v.getId() == R.id.flash_replay_tab){// 重唱
            PlayerManager.getInstance().replay();
            return;
        }
        if(v.getId() == R.id.tab_k || v.getId() == R.id.flash_play_tab){// 暂停/播放
            // Pause and resume are ignored unless the player reports it is playing or paused. Only
            // the small play icons change here.
            if(!PlayerManager.getInstance().isPlaying() && !PlayerManager.getInstance().isPaused())return;
            if(PlayerManager.getInstance().isPaused()){
                PlayerManager.getInstance().resume();
                playButtonSmall.setImageResource(R.mipmap.flash_pause);
                playButtonFullSmall.setImageResource(R.mipmap.flash_pause);
            }else{
                PlayerManager.getInstance().pause();
                playButtonSmall.setImageResource(R.mipmap.flash_play);
                playButtonFullSmall.setImageResource(R.mipmap.flash_play);
            }
            return;
        }
        if(v.getId() == R.id.tab_l || v.getId() == R.id.flash_next_tab){//下一首
            PlayerManager.getInstance().playNext();
            return;
        }
        // Does nothing when the song has no accompaniment track. Otherwise it flips the mode and
        // writes the same icon and label to both bars, so the two bars agree after every toggle.
        if(v.getId() == R.id.tab_m || v.getId() == R.id.flash_yuanchang_tab){//原唱/伴唱
            if(!PlayerManager.getInstance().hasAccompanimentTrack())return;
            if(PlayerManager.getInstance().isAccompanimentOn()){
                PlayerManager.getInstance().disableAccompaniment();
                accompanimentIcon.setImageResource(R.mipmap.play_bar_yuanchangtab_icon);
                accompanimentText.setText(getString(R.string.yuanchang));
                fullAccompanimentIcon.setImageResource(R.mipmap.play_bar_yuanchangtab_icon);
                fullAccompanimentText.setText(getString(R.string.yuanchang));
            }else{
                PlayerManager.getInstance().enableAccompaniment();
                accompanimentIcon.setImageResource(R.mipmap.play_bar_banchangtab_icon);
                accompanimentText.setText(getString(R.string.banchang));
                fullAccompanimentIcon.setImageResource(R.mipmap.play_bar_banchangtab_icon);
                fullAccompanimentText.setText(getString(R.string.banchang));
            }

            return;
        }

        // Lowers the tracked volume by one step, but not below 0, and shows the panel. The bar
        // shows a percentage of the stream maximum: with max 15 and volume 7, one press gives 6
        // and (int)(6/15*100) = 40. The hide message is re-sent each press, so the panel hides 2.5
        // s after the last press.
        if(v.getId() == R.id.voice_down){//声音-
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumePanel.setVisibility(View.VISIBLE);
            muteButton.setImageResource(R.mipmap.volume_up);
            volumeMuted = 0;
            // Puts the ringer back to normal mode before the new level is written. The up button
            // does not do this.
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            currentVolume = currentVolume - 1;
            if(currentVolume < 0)currentVolume = 0;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            // The float multiply keeps the division from truncating to 0. An integer 6/15 would be
            // 0.
            int progress = (int) (1.0f * currentVolume / max * 100);
            progressSeekBar.setProgress(progress);
            uiHandler.removeMessages(MSG_HIDE_VOLUME);
            uiHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME,2500);
            return;
        }

        // Muting writes 0 to the stream but keeps currentVolume. Unmuting writes currentVolume
        // back, so the level from before the mute returns.
        if(v.getId() == R.id.voice_mute){//静音
            if(volumeMuted == 0){
                muteButton.setImageResource(R.mipmap.volume_down);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                volumeMuted = 1;
            }else{
                muteButton.setImageResource(R.mipmap.volume_up);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                volumeMuted = 0;
            }
            return;
        }

        // Mirror of the down button, capped at the stream maximum. It also clears the mute flag,
        // so pressing it while muted makes the sound audible at currentVolume + 1.
        if(v.getId() == R.id.voice_up){//声音+
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumePanel.setVisibility(View.VISIBLE);
            muteButton.setImageResource(R.mipmap.volume_up);
            volumeMuted = 0;
            currentVolume = currentVolume + 1;
            logger.info("-----curVolume="+currentVolume);
            if(currentVolume > max)currentVolume = max;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            int progress = (int) (1.0f * currentVolume / max * 100);
            progressSeekBar.setProgress(progress);
            uiHandler.removeMessages(MSG_HIDE_VOLUME);
            uiHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME,2500);
            return;
        }



        if(v.getId() == R.id.tab_i){//点歌
            // An empty string opens the search page with no arguments, because showSearchFragment
            // only adds a bundle for non-empty content.
            showSearchFragment("");
            return;
        }
        // tab_g is the view also held as mainMenuLayout. The QR dialog decides on dismiss: only a
        // confirmed dialog logs out through the video API and then ends the process.
        if(v.getId() == R.id.tab_g){//退出登录
            QrCodeDialog dialog = new QrCodeDialog(this);
            dialog.setOnDismissListener(dialog1 -> {
                if(dialog.isConfirmed()){
                    MyApplication.getInstance().getVideoApi().logout();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            });
            dialog.show();
            return;
        }
        if(v.getId() == R.id.tab_h){//关于
            startActivity(new Intent(hostActivity,AboutActivity.class));
            return;
        }
        if(v.getId() == R.id.tab_n){//已点列表
            showFragmentEleven();
            return;
        }

        // Leaves full screen first so that the song list shows beside the small video window.
        if(v.getId() == R.id.full_screen_cut){//已点列表
            exitFullscreenPlayer();
            showFragmentEleven();
            return;
        }
        if(v.getId() == R.id.full_screen_down){//退出全屏
            exitFullscreenPlayer();
            return;
        }
    }


    /**
     * Binds all views, registers this activity as the click listener for every tab and volume
     * button, builds the delayed-message handler and reads the starting music volume. Then it sets
     * up the player and shows the menu fragment. initPlayer runs before showFragmentOne, so the
     * listener exists before any fragment can start a song.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        playerContainer = findViewById(R.id.player_container);
        volumeDownButton = findViewById(R.id.voice_down);
        muteButton = findViewById(R.id.voice_mute);
        volumeUpButton = findViewById(R.id.voice_up);
        volumePanel = findViewById(R.id.voice_panel);
        // volumeHideButton is found but gets no listener here.
        ImageView volumeHideButton = findViewById(R.id.voice_hide);
        progressSeekBar = findViewById(R.id.progress_bar);

        mainMenuLayout = findViewById(R.id.tab_g);
        bottomMenuLayout = findViewById(R.id.tab_h);

        bufferLayout = findViewById(R.id.buffer_layout);
        bufferProgressView = findViewById(R.id.buffer_progress);
        trafficText = findViewById(R.id.buffer_traffic);
        bufferPercentText = findViewById(R.id.buffer_percent);
        searchTab = findViewById(R.id.tab_i);
        replayTab = findViewById(R.id.tab_j);
        pauseTab = findViewById(R.id.tab_k);
        nextTab = findViewById(R.id.tab_l);
        accompanimentTab = findViewById(R.id.tab_m);
        songListTab = findViewById(R.id.tab_n);
        accompanimentIcon = findViewById(R.id.flash_pause_iv);
        accompanimentText = findViewById(R.id.flash_status);
        playButtonSmall = findViewById(R.id.flash_status2);
        songCountText = findViewById(R.id.flash_play_count);
        songInfoText = findViewById(R.id.flash_song_info);
        musicIcon = findViewById(R.id.music_icon);

        playerView = findViewById(R.id.player_view);
        playerControlsLayout = findViewById(R.id.full_screen_controller_layout);

        fullAccompanimentIcon = findViewById(R.id.full_screen_play);
        playButtonFullSmall = findViewById(R.id.full_screen_play_small);
        fullAccompanimentText = findViewById(R.id.full_screen_status);

        fullExitTab = findViewById(R.id.full_screen_down);
        fullExitTab.setOnClickListener(this);
        fullSongListTab = findViewById(R.id.full_screen_cut);
        fullSongListTab.setOnClickListener(this);

        fullAccompanimentTab = findViewById(R.id.flash_yuanchang_tab);
        fullAccompanimentTab.setOnClickListener(this);
        fullNextTab = findViewById(R.id.flash_next_tab);
        fullNextTab.setOnClickListener(this);
        fullPauseTab = findViewById(R.id.flash_play_tab);
        fullPauseTab.setOnClickListener(this);
        fullReplayTab = findViewById(R.id.flash_replay_tab);
        fullReplayTab.setOnClickListener(this);
        fullVolumeTab = findViewById(R.id.full_screen_volume);
        songInfoFullText = findViewById(R.id.full_screen_song_info);

        searchTab.setOnClickListener(this);
        replayTab.setOnClickListener(this);
        pauseTab.setOnClickListener(this);
        nextTab.setOnClickListener(this);
        accompanimentTab.setOnClickListener(this);
        songListTab.setOnClickListener(this);

        volumeDownButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        volumeUpButton.setOnClickListener(this);

        mainMenuLayout.setOnClickListener(this);
        bottomMenuLayout.setOnClickListener(this);

        // A click on the small window enlarges it; in full screen the container is not focusable,
        // and the click does nothing.
        playerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!fullscreen){
                    showFullscreenPlayer();
                }
            }
        });

        // MSG_SHOW_FULLSCREEN switches to full screen only if something is playing.
        // MSG_HIDE_CONTROLS hides both the custom control bar and the PlayerView controller.
        // MSG_HIDE_VOLUME hides the volume panel again.
        uiHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == MSG_SHOW_FULLSCREEN){
                    if(PlayerManager.getInstance().isPlaying()){
                        showFullscreenPlayer();
                    }
                }else if(msg.what == MSG_HIDE_CONTROLS){
                    playerControlsLayout.setVisibility(View.GONE);
                    playerView.hideController();
                }else if(msg.what == MSG_HIDE_VOLUME){
                    volumePanel.setVisibility(View.INVISIBLE);
                }
            }
        };

        // The volume buttons work from this cached value, not by reading the stream again on each
        // press.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC);

        initPlayer();

        showFragmentOne();
        searchTab.requestFocus();
    }

    /**
     * Initialises the shared player, stretches video to fill the view, and attaches a listener
     * whose callbacks update this screen's views. The listener methods below are the only link
     * from playback events to the UI.
     */
    private void initPlayer(){
        PlayerManager.getInstance().init();
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        PlayerManager.getInstance().attachView(playerView, new PlayerManager.PlayerListener() {
            // Runs its work through runOnUiThread because the callback may arrive off the main
            // thread. With no current song it only stops the icon animation. Idle, ready and ended
            // hide the buffer overlay and clear its percentage text, so the next onChannelInfo
            // starts counting from 0. Other states, such as buffering, show the overlay only when
            // the song's p2purl contains "p2p".
            @Override
            public void onPlayerStateChanged(boolean playWhenReady,int playbackState) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(bufferLayout == null)return;
                        SongBean song = PlayerManager.getInstance().getCurrentSong();
                        if(song == null){
                            if(musicIcon.getVisibility() == View.VISIBLE){
                                musicIcon.clearAnimation();
                            }
                            return;
                        }
                        if(playbackState == Player.STATE_IDLE || playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED){
                            bufferLayout.setVisibility(View.GONE);
                            bufferPercentText.setText("");
                            bufferProgressView.setProgress(0);
                            // The rotating icon runs only for ".mp3" file paths. Idle and ended
                            // stop it if the icon is visible.
                            if(playbackState == Player.STATE_READY){
                                if(song != null && !TextUtils.isEmpty(song.getFilepath()) && song.getFilepath().contains(".mp3")){
                                    Animation animation = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.rotate);
                                    LinearInterpolator interpolator = new LinearInterpolator();
                                    animation.setInterpolator(interpolator);
                                    musicIcon.startAnimation(animation);//开始动画
                                }
                            }else{
                                if(musicIcon.getVisibility() == View.VISIBLE){
                                    musicIcon.clearAnimation();
                                }
                            }
                        }else{
                            if(!TextUtils.isEmpty(song.getP2purl()) && song.getP2purl().contains("p2p")){
                                bufferLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }

            // Rebuilds the bar text as "song name     next: following name" on both bars and
            // writes the playlist size to the counter. It touches views directly, so it relies on
            // being called on the main thread. If the playlist is empty while a current song
            // exists, only the texts are cleared and the icon keeps its visibility.
            @Override
            public void onPlaylistChanged(SongBean song, List<SongBean> playlist) {
                if(PlayerManager.getInstance().getCurrentSong() == null){
                    songInfoText.setText("");
                    songInfoFullText.setText("");
                    musicIcon.setVisibility(View.VISIBLE);
                }else{
                    // The song at index 1 of the playlist is shown as the next song. With exactly
                    // one entry, the please_fudian text is shown in its place. The icon is visible
                    // only for ".mp3" paths; a song without a file path has none.
                    if(playlist.size()>1){
                        if(!TextUtils.isEmpty(PlayerManager.getInstance().getCurrentSong().getFilepath()) && PlayerManager.getInstance().getCurrentSong().getFilepath().contains(".mp3")){
                            musicIcon.setVisibility(View.VISIBLE);
                        }else{
                            musicIcon.setVisibility(View.GONE);
                        }
                        songInfoText.setText(getString(R.string.geming)+"："+PlayerManager.getInstance().getCurrentSong().getName()+"     "+getString(R.string.next)+"："+playlist.get(1).getName());
                        songInfoFullText.setText(getString(R.string.geming)+"："+PlayerManager.getInstance().getCurrentSong().getName()+"     "+getString(R.string.next)+"："+playlist.get(1).getName());
                    }else if(playlist.size() == 0){
                        songInfoText.setText("");
                        songInfoFullText.setText("");
                    }else{
                        if(!TextUtils.isEmpty(PlayerManager.getInstance().getCurrentSong().getFilepath()) && PlayerManager.getInstance().getCurrentSong().getFilepath().contains(".mp3")){
                            musicIcon.setVisibility(View.VISIBLE);
                        }else{
                            musicIcon.setVisibility(View.GONE);
                        }
                        songInfoText.setText(getString(R.string.geming)+"："+PlayerManager.getInstance().getCurrentSong().getName()+"     "+getString(R.string.next)+"："+getString(R.string.please_fudian));
                        songInfoFullText.setText(getString(R.string.geming)+"："+PlayerManager.getInstance().getCurrentSong().getName()+"     "+getString(R.string.next)+"："+getString(R.string.please_fudian));
                    }
                }
                songCountText.setText(""+playlist.size());
            }

            // Updates the buffering overlay with a percentage and a download rate. The rate field
            // is divided by 8 in integer math, so "800" gives 100 and an empty value gives 0. A
            // non-numeric value makes Long.parseLong throw. The previous percentage is read back
            // from the label itself, so the label text is the only state kept between calls.
            @Override
            public void onChannelInfo(ExoPlayer player,ForceTVChannelInfo channelInfo) {
                String trafficStr = channelInfo.getDownload_flowkbps();
                long traffic = Long.parseLong(TextUtils.isEmpty(trafficStr)?"0":trafficStr)/8;
                int newBufferProgress = 0;
                if(player == null){
                    // Without a player the percentage restarts at a random 1 to 4 and is not added
                    // to the previous value.
                    newBufferProgress = new Random().nextInt(4) +1;
                    logger.info("-----------(player == null)"+bufferPercentText.getText().toString());
                }else{
                    // Milliseconds buffered ahead of the playhead. Zero or less means nothing is
                    // buffered yet.
                    long bufferSeek = player.getContentBufferedPosition() - player.getContentPosition();
                    // Parses the label: "" gives 0, "45%" gives 45, and text without a percent
                    // sign gives 0. A value of 100 or more restarts at 0 so the count can climb
                    // again.
                    int nowBufferProgress = TextUtils.isEmpty(bufferPercentText.getText().toString())?0:(bufferPercentText.getText().toString().contains("%")?Integer.parseInt(bufferPercentText.getText().toString().substring(0,bufferPercentText.getText().toString().length()-1)):0);
                    if(nowBufferProgress >= 100)nowBufferProgress = 0;
                    if(bufferSeek <= 0){
                        // Nothing buffered ahead: the percentage creeps up by 1 to 4 when the rate
                        // is 0, or by 5 to 12 when data is arriving, capped at 100. From "30%"
                        // with traffic, the next value is 35 to 42.
                        if(traffic == 0){
                            newBufferProgress = nowBufferProgress+new Random().nextInt(4) +1;
                            if(newBufferProgress>100)newBufferProgress = 100;
                            logger.info("-----------(traffic==0)"+bufferPercentText.getText().toString());
                        }else{
                            newBufferProgress = nowBufferProgress+new Random().nextInt(8) +5;
                            if(newBufferProgress>100)newBufferProgress = 100;
                            logger.info("-----------(traffic!=0)"+bufferPercentText.getText().toString());
                        }
                        logger.info("-----------(bufferSeek<=0)");
                    }else{//缓存数据大于0
                        // Maps buffered time onto 0 to 100 with 5000 ms as full. 2000 ms ahead
                        // gives 40, and 7000 ms is capped at 100.
                        newBufferProgress = (int) (bufferSeek*100.0f/5000.0f);
                        if(newBufferProgress>100)newBufferProgress = 100;
                        // The shown value never drops. If the computed value is lower, it adds 0
                        // to 4 above 80 or 10 to 14 otherwise. From "30%" with 1000 ms buffered,
                        // 20 is lower, so the result is 40 to 44.
                        if(newBufferProgress<nowBufferProgress){
                            if(nowBufferProgress>80){
                                newBufferProgress = nowBufferProgress+new Random().nextInt(5);
                            }else{
                                newBufferProgress = nowBufferProgress+new Random().nextInt(5)+10;
                            }

                            if(newBufferProgress>100)newBufferProgress = 100;
                            logger.info("-----------(newBufferProgress<=nowBufferProgress)"+bufferPercentText.getText().toString());
                        }else if(newBufferProgress == 100){
                            return;
                        }else{
                            logger.info("-----------(newBufferProgress>nowBufferProgress)"+bufferPercentText.getText().toString());
                        }
                    }

                }
                if(bufferPercentText != null){
                    bufferPercentText.setText(newBufferProgress+"%");
                    bufferProgressView.setProgress(newBufferProgress);

                    // A rate of 0 is shown as a random 80 to 179 instead. The random value is
                    // chosen only for the label, after the percentage steps above have used the
                    // real 0.
                    if(traffic == 0){
                        trafficStr = (new Random().nextInt(100)+80)+"";
                        traffic = Long.parseLong(trafficStr);
                    }

                    trafficText.setText((int)traffic+getString(R.string.kbps));
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }
        });
    }

    /**
     * Enlarges the video to fill its parent with no padding or margins and turns on the
     * PlayerView's own controller. The container is made unfocusable so that D-pad focus does not
     * rest on it while enlarged.
     */
    private void showFullscreenPlayer() {
        fullscreen = true;
        songInfoFullText.setVisibility(View.VISIBLE);
        playerContainer.setPadding(0,0,0,0);
        playerContainer.setFocusable(false);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.topMargin = 0;
        lp.leftMargin = 0;
        playerContainer.setLayoutParams(lp);

        playerView.setUseController(true);
    }

    /**
     * Restores the small window from dimension resources and hides the custom control bar and the
     * PlayerView controller. The container becomes focusable and takes focus again, which the
     * DPAD_RIGHT handling in dispatchKeyEvent depends on to jump into the fragment list.
     */
    private void exitFullscreenPlayer(){
        fullscreen = false;
        songInfoFullText.setVisibility(View.GONE);
        playerControlsLayout.setVisibility(View.GONE);
        playerContainer.setFocusable(true);
        playerContainer.requestFocus();
        playerContainer.setPadding((int) getResources().getDimension(R.dimen.x22),(int) getResources().getDimension(R.dimen.x22),(int) getResources().getDimension(R.dimen.x22),(int) getResources().getDimension(R.dimen.x22));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
        lp.width = (int)getResources().getDimension(R.dimen.x408);
        lp.height = (int)getResources().getDimension(R.dimen.y268);
        lp.topMargin = (int)getResources().getDimension(R.dimen.x116);
        lp.leftMargin = (int)getResources().getDimension(R.dimen.y79);
        playerContainer.setLayoutParams(lp);

        playerView.setUseController(false);
    }

    public void focusPlayerContainer(){
        playerContainer.requestFocus();
    }

    /**
     * Same routing as the BACK key in dispatchKeyEvent, without the full-screen and logout cases.
     * Types 4, 11, 12 and 13 pop the back stack, because their show methods are the ones that add
     * to it. Any other type does nothing.
     */
    public void navigateBack(){
        if(currentType==2 || currentType==3 || currentType==5 || currentType==6 || currentType==7 || currentType==8 || currentType==9 || currentType==10){
            showFragmentOne();
        }else if(currentType==11 || currentType==12 || currentType == 4 || currentType == 13){
            getSupportFragmentManager().popBackStack();
        }
    }


    /**
     * Any key release restarts the 15 s idle timer that enlarges a playing video. It also restarts
     * the 6 s hide timer when the control bar is showing. Releases are then passed on unchanged.
     * The BACK and D-pad handling below only sees events that are not key-ups.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if(keyEvent.getAction() == KeyEvent.ACTION_UP){
            uiHandler.removeMessages(MSG_SHOW_FULLSCREEN);
            uiHandler.sendEmptyMessageDelayed(MSG_SHOW_FULLSCREEN,15000);
            if(playerControlsLayout.getVisibility() == View.VISIBLE){
                uiHandler.removeMessages(MSG_HIDE_CONTROLS);
                uiHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS,6000);
            }
            return super.dispatchKeyEvent(keyEvent);
        }
        // BACK is resolved in order: hide the control bar, then leave full screen, then return to
        // the menu for types 2, 3 and 5 to 10. Types 4, 11, 12 and 13 let the default handling pop
        // the back stack. Any other type, such as 1, opens the logout dialog.
        if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if(playerControlsLayout.getVisibility() == View.VISIBLE){
                uiHandler.removeMessages(MSG_HIDE_CONTROLS);
                playerControlsLayout.setVisibility(View.GONE);
                playerView.hideController();

                return true;
            }
            if(fullscreen){
                exitFullscreenPlayer();
                return true;
            }else if(currentType==2 || currentType==3 || currentType==5 || currentType==6 || currentType==7 || currentType==8 || currentType==9 || currentType==10){
                showFragmentOne();
                return true;
            }else if(currentType==11 || currentType==12 || currentType == 4 || currentType == 13){//fragment change or search result  return
                return super.dispatchKeyEvent(keyEvent);
            }else { //show qrcode to sign out
                QrCodeDialog dialog = new QrCodeDialog(this);
                dialog.setOnDismissListener(dialog1 -> {
                    if(dialog.isConfirmed()){
                        MyApplication.getInstance().getVideoApi().logout();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
                dialog.show();
                return true;
            }

        }

        // In full screen with the bar hidden, the center key shows both control layers and puts
        // focus on the exit tab. It consumes the key so that it does not also press the focused
        // view.
        if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER){
            if(fullscreen && playerControlsLayout.getVisibility() != View.VISIBLE){
                playerControlsLayout.setVisibility(View.VISIBLE);
                playerView.showController();
                fullExitTab.requestFocus();
                uiHandler.removeMessages(MSG_HIDE_CONTROLS);
                uiHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS,6000);
                return true;
            }
        }else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN){
            // Up and down are consumed while any full-screen tab has focus, so focus stays in the
            // control bar.
            if(fullExitTab.hasFocus() || fullSongListTab.hasFocus() || fullAccompanimentTab.hasFocus() || fullNextTab.hasFocus() || fullPauseTab.hasFocus() || fullReplayTab.hasFocus() || fullVolumeTab.hasFocus()){
                return true;
            }
        }else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP){
            if(fullExitTab.hasFocus() || fullSongListTab.hasFocus() || fullAccompanimentTab.hasFocus() || fullNextTab.hasFocus() || fullPauseTab.hasFocus() || fullReplayTab.hasFocus() || fullVolumeTab.hasFocus()){
                return true;
            }
        }else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT){
            // Left stops at fullExitTab and right stops at fullReplayTab, so horizontal focus
            // cannot leave the bar at either end.
            if(fullExitTab.hasFocus()){
                return true;
            }
        }else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT){
            if(fullReplayTab.hasFocus()){
                return true;
            }else if(!fullscreen && playerContainer.hasFocus()){
                currentFragment().requestListFocus();
                return true;
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Returns the field for currentType 1 to 13. It returns null for any other value, or when that
     * field has not been created yet.
     */
    private BaseFragment currentFragment(){
        if(currentType == 1){
            return fragmentType1;
        }else if(currentType == 2){
            return fragmentType2;
        }else if(currentType == 3){
            return fragmentType3;
        }else if(currentType == 6){
            return fragmentType6;
        }else if(currentType == 7){
            return fragmentType7;
        }else if(currentType == 8){
            return fragmentType8;
        }else if(currentType == 9){
            return fragmentType9;
        }else if(currentType == 10){
            return fragmentType10;
        }else if(currentType == 13){
            return fragmentType13;
        }else if(currentType == 12){
            return fragmentType12;
        }else if(currentType == 4){
            return fragmentType4;
        }else if(currentType == 11){
            return fragmentType11;
        }else if(currentType == 5){
            return fragmentType5;
        }
        return null;
    }

    /**
     * Returns an empty string when currentFragment is null, so callers never get null.
     */
    public String getCurrentFragmentTitle(){
        BaseFragment fragment = currentFragment();
        if(fragment != null){
            return fragment.getTitle();
        }
        return "";
    }

    /**
     * 第七个
     */
    public void showFragmentSeven(){
        // Like the other show methods, it makes a new fragment on every call, replaces the
        // container without a back stack entry and hides both menu views. Back from it goes
        // through showFragmentOne.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragmentType7 = new SearchFragment4();
        transaction.replace(R.id.fragment_container, fragmentType7);
        transaction.commit();

        mainMenuLayout.setVisibility(View.GONE);
        bottomMenuLayout.setVisibility(View.GONE);
    }

    /**
     * 第八个
     */
    public void showFragmentEight(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragmentType8 = new SearchFragment();
        transaction.replace(R.id.fragment_container, fragmentType8);
        transaction.commit();

        mainMenuLayout.setVisibility(View.GONE);
        bottomMenuLayout.setVisibility(View.GONE);
    }

    /**
     * 显示歌单
     */
    public void showPlaylistFragment(String playlistId,String fenleiName){
        // Passes the ids as arguments and adds the change to the back stack, so BACK, which lets
        // default handling run for type 13, returns to the page before.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragmentType13 = new PlaylistFragment();
        Bundle bundle = new Bundle();
        bundle.putString("playlistId",playlistId);
        bundle.putString("fenleiName",fenleiName);
        fragmentType13.setArguments(bundle);
        transaction.replace(R.id.fragment_container, fragmentType13);
        transaction.addToBackStack(null);
        transaction.commit();

        mainMenuLayout.setVisibility(View.GONE);
        bottomMenuLayout.setVisibility(View.GONE);
    }

    /**
     * 第六个
     */
    public void showFragmentSix(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragmentType6 = new KtvCategoryFragment();
        transaction.replace(R.id.fragment_container, fragmentType6);
        transaction.commit();

        mainMenuLayout.setVisibility(View.GONE);
        bottomMenuLayout.setVisibility(View.GONE);
    }

    /**
     * 第二个
     */
    public void showFragmentTwo(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragmentType2 = new SongSearchFragment();
        transaction.replace(R.id.fragment_container, fragmentType2);
        transaction.commit();

        mainMenuLayout.setVisibility(View.GONE);
        bottomMenuLayout.setVisibility(View.GONE);
    }

    /**
     * 显示歌手页
     */
    public void showSingerFragment(String singerId,String singerName){
        // Uses the same argument and back stack pattern as showPlaylistFragment, with singerId and
        // singerName, for type 12.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragmentType12 = new SingerSongsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("singerId",singerId);
        bundle.putString("singerName",singerName);
        fragmentType12.setArguments(bundle);
        transaction.replace(R.id.fragment_container, fragmentType12);
        transaction.addToBackStack(null);
        transaction.commit();

        mainMenuLayout.setVisibility(View.GONE);
        bottomMenuLayout.setVisibility(View.GONE);
    }

    /**
     * 第三个
     */
    public void showFragmentThree(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragmentType3 = new SingerFragment();
        transaction.replace(R.id.fragment_container, fragmentType3);
        transaction.commit();

        mainMenuLayout.setVisibility(View.GONE);
        bottomMenuLayout.setVisibility(View.GONE);
    }

    /**
     * 第一个
     */
    public void showFragmentOne(){
        // Passes the current currentType as cur_index to the new MenuFragment. Unlike the other
        // show methods it leaves the menu views as they are; showBottomMenus makes them visible
        // again.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragmentType1 = new MenuFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("cur_index",currentType);
        fragmentType1.setArguments(bundle);
        transaction.replace(R.id.fragment_container, fragmentType1);
        transaction.commit();
    }

    /**
     * 第四个
     */
    public void showFragmentFour(){
        // One of the four show methods that add to the back stack, matching type 4's pop-on-back
        // handling.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragmentType4 = new NewSongsFragment();
        transaction.replace(R.id.fragment_container, fragmentType4);
        transaction.addToBackStack(null);
        transaction.commit();

        mainMenuLayout.setVisibility(View.GONE);
        bottomMenuLayout.setVisibility(View.GONE);
    }

    /**
     * 第五个
     */
    public void showFragmentFive(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragmentType5 = new RankingsFragment();
        transaction.replace(R.id.fragment_container, fragmentType5);
        transaction.commit();

        mainMenuLayout.setVisibility(View.GONE);
        bottomMenuLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the search page used when a search is started from another page. Content is only
     * attached when non-empty, so the fragment gets no arguments for "" or null.
     */
    public void showSearchFragment(String content){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragmentType10 = new SearchFragment2();
        if(!TextUtils.isEmpty(content)){
            Bundle bundle = new Bundle();
            bundle.putString("content",content);
            fragmentType10.setArguments(bundle);
        }
        transaction.replace(R.id.fragment_container, fragmentType10);
        transaction.commit();
        mainMenuLayout.setVisibility(View.GONE);
        bottomMenuLayout.setVisibility(View.GONE);
    }

    /**
     * 第11个，已点列表
     */
    public void showFragmentEleven(){
        // Returns early when the list is already current, so repeated clicks do not stack more
        // copies on the back stack.
        if(currentType == 11)return;
        fragmentType11 = new SongListFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragmentType11);
        transaction.addToBackStack(null);
        transaction.commit();

        mainMenuLayout.setVisibility(View.GONE);
        bottomMenuLayout.setVisibility(View.GONE);
    }

    /**
     * 第九个
     */
    public void showFragmentNine(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragmentType9 = new SearchFragment3();
        transaction.replace(R.id.fragment_container, fragmentType9);
        transaction.commit();

        mainMenuLayout.setVisibility(View.GONE);
        bottomMenuLayout.setVisibility(View.GONE);
    }



    public void showBottomMenus(){
        mainMenuLayout.setVisibility(View.VISIBLE);
        bottomMenuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Types 7 to 10 hand the text to their live fragment, and only if it exists. Types 1, 2, 3, 4,
     * 6, 12 and 13 open a new search page with the text instead. Types 5 and 11 do nothing.
     */
    public void searchInCurrentFragment(String content) {
        if(currentType == 1){
            showSearchFragment(content);
        }else if(currentType == 2){
            showSearchFragment(content);
        }else if(currentType == 3){
            showSearchFragment(content);
        }else if(currentType == 6){
            showSearchFragment(content);
        }else if(currentType == 7){
            if(fragmentType7 != null){
                fragmentType7.showSearchText(content);
            }
        }else if(currentType == 8){
            if(fragmentType8 != null){
                fragmentType8.showSearchText(content);
            }
        }else if(currentType == 9){
            if(fragmentType9 != null){
                fragmentType9.showSearchText(content);
            }
        }else if(currentType == 10){
            if(fragmentType10 != null){
                fragmentType10.showSearchText(content);
            }
        }else if(currentType == 13){
            showSearchFragment(content);
        }else if(currentType == 12){
            showSearchFragment(content);
        }else if(currentType == 4){
            showSearchFragment(content);
        }
    }

    /**
     * Focuses the song list tab (tab_n) of the playback bar.
     */
    public void focusNavFirst() {
        songListTab.requestFocus();
    }
}
