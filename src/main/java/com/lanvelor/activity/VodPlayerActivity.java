/*
 * Shows the shared PlayerManager's player fullscreen, with a status line, a current/next song
 * label and a remote-control menu. onCreate inflates the views and attaches a listener to the
 * PlayerManager singleton. That listener toggles a loading overlay from the playback state, shows
 * the download rate from channel info and rewrites the song label when the playlist changes.
 * onCreate then applies the same label and loading rules once to the state already present.
 * dispatchKeyEvent moves focus through the menu while controlPanel is visible and opens it on
 * DPAD_CENTER otherwise, and onClick forwards menu actions to PlayerManager and updates the
 * matching icons.
 */
package com.lanvelor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.playback.PlayerManager;

import com.lanvelor.R;
import com.lanvelor.model.ForceTVChannelInfo;
import com.lanvelor.model.SongBean;
import com.lanvelor.view.LoadingView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

/**
 * A fullscreen activity to play audio or video streams.
 */
public class VodPlayerActivity extends BaseActivity implements PlaybackPreparer,
    PlayerControlView.VisibilityListener, View.OnClickListener {
  /**
   * What code of the delayed message scheduled by startTimeReport and removed in onDestroy.
   */
  private static final int MSG_TIME_REPORT = 1001;
  /**
   * Created in the constructor with the no-argument Handler constructor, so it binds to the Looper
   * of the thread that builds the activity.
   */
  public Handler timeReportHandler;
  private PlayerView playerView;
  private TextView statusText;
  private TextView nextSongText;
  private LinearLayout controlPanel;
  private LinearLayout menuButton1;
  private LinearLayout menuButton2;
  private LinearLayout menuButton3;
  private LinearLayout menuButton4;
  private LinearLayout menuButton5;
  private LinearLayout menuButton6;
  private LinearLayout menuButton7;
  private ImageView accompanimentIcon;
  private ImageView voiceIcon;
  private TextView accompanimentLabel;
  private LoadingView loadingView;
  private RelativeLayout loadingContainer;

  /**
   * Static, so every instance of this activity installs and compares against the same
   * CookieManager object.
   */
  private static final CookieManager cookieManager = new CookieManager();

  static {
    // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent them.
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  public VodPlayerActivity() {
    // handleMessage only logs MSG_TIME_REPORT and does not schedule another, so each
    // startTimeReport call yields at most one log line.
    timeReportHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case MSG_TIME_REPORT:
            Log.e("1111","MSG_TIME_REPORT: ");
            break;
          default:
            break;
        }
      }
    };
  }
  /**
   * Clears statusText and queues a single MSG_TIME_REPORT; it reads statusText, so it must run
   * after initViews.
   */
  private void startTimeReport() {
    statusText.setText("");
    // 60 * 1000 * 5 = 300000 ms, which is five minutes.
    int SYNC_TIME = 60 * 1000 * 5;
    timeReportHandler.sendEmptyMessageDelayed(MSG_TIME_REPORT, SYNC_TIME);
  }
  /**
   * Looks up the views and wires the listeners; findViewById reads the layout set in onCreate, so
   * this must follow setContentView.
   */
  private void initViews(){
    controlPanel = findViewById(R.id.control_panel);
    loadingContainer = findViewById(R.id.loading_container);
    // The overlay starts hidden; setLoadingVisible and the state check at the end of onCreate are
    // what show it.
    loadingContainer.setVisibility(View.GONE);
    loadingView = findViewById(R.id.loading_view);
    statusText = findViewById(R.id.status_text);
    nextSongText = findViewById(R.id.next_song_text);
    menuButton1 = findViewById(R.id.menu_item_1);
    menuButton1.setOnClickListener(this);
    menuButton2 = findViewById(R.id.menu_item_2);
    menuButton2.setOnClickListener(this);
    menuButton3 = findViewById(R.id.menu_item_3);
    menuButton3.setOnClickListener(this);
    menuButton4 = findViewById(R.id.menu_item_4);
    menuButton4.setOnClickListener(this);
    menuButton5 = findViewById(R.id.menu_item_5);
    menuButton5.setOnClickListener(this);
    menuButton6 = findViewById(R.id.menu_item_6);
    menuButton6.setOnClickListener(this);
    // menuButton7 is not registered with this click listener; dispatchKeyEvent uses it only in
    // focus checks.
    menuButton7 = findViewById(R.id.menu_item_7);
    accompanimentIcon = findViewById(R.id.icon_accompaniment);
    accompanimentLabel = findViewById(R.id.label_accompaniment);
    voiceIcon = findViewById(R.id.icon_voice);
    // Installs the shared manager as the process-wide default CookieHandler; the identity check
    // skips the call when it is already the default.
    if (CookieHandler.getDefault() != cookieManager) {
      CookieHandler.setDefault(cookieManager);
    }
    playerView = findViewById(R.id.player_view);
    playerView.setControllerVisibilityListener(this);
    playerView.requestFocus();
    // 10 * 60 * 1000 = 600000 ms, so the controller stays up for ten minutes after it is shown.
    playerView.setControllerShowTimeoutMs(10*60*1000);
  }
  /**
   * Keeps the container visibility and the LoadingView in step: show is called with empty text
   * when visible, hide when not.
   */
  private void setLoadingVisible(boolean visible) {
    if(visible) {
      loadingContainer.setVisibility(View.VISIBLE);
      loadingView.show("");
    } else {
      loadingContainer.setVisibility(View.GONE);
      loadingView.hide();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_player);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    initViews();
    // startTimeReport writes to statusText, so it has to come after initViews.
    startTimeReport();
    // The listener reads the PlayerManager singleton from its callbacks, so the song label
    // reflects the manager's state rather than the callback arguments.
    PlayerManager.getInstance().attachView(playerView, new PlayerManager.PlayerListener(){

      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // BUFFERING and IDLE show the overlay and READY hides it; any other state, such as ENDED,
        // leaves it as it was.
        switch (playbackState) {
          case Player.STATE_BUFFERING:
          case Player.STATE_IDLE:
            setLoadingVisible(true);
            break;
          case Player.STATE_READY:
            setLoadingVisible(false);
            break;
        }
      }

      @Override
      public void onPlayerError(ExoPlaybackException e) {

      }

      @Override
      public void onChannelInfo(ExoPlayer player, ForceTVChannelInfo channelInfo) {
        // A null or empty rate is treated as "0", so the text reads 0 followed by the unit string.
        String download_flowkbps = channelInfo.getDownload_flowkbps();
        if(TextUtils.isEmpty(download_flowkbps)) {
          download_flowkbps="0";
        }
        // Divides the kbps figure by 8 to get kilobytes per second; for example, "800" gives 100
        // followed by the unit_kb string.
        statusText.setText(((int)(Long.parseLong(download_flowkbps)/8))+getString(R.string.unit_kb));
      }

      @Override
      public void onPlaylistChanged(SongBean current, List<SongBean> playlist) {
        if(PlayerManager.getInstance().getCurrentSong()!=null) {
          // With more than one playlist entry, the entry at index 1 is shown as next; for playlist
          // [A, B, C] with current A the label reads 当前：A and 下一首：B.
          if (PlayerManager.getInstance().getPlaylist().size() > 1) {
            nextSongText.setVisibility(View.VISIBLE);
            nextSongText.setText("当前：" + PlayerManager.getInstance().getCurrentSong().getName() + "     下一首："
                + PlayerManager.getInstance().getPlaylist().get(1).getName());
          } else if (PlayerManager.getInstance().getPlaylist().size() == 0) {
            nextSongText.setVisibility(View.GONE);
          } else {
            // Exactly one entry: the label shows the current name followed by a fixed text for the
            // next slot instead of another song's name.
            nextSongText.setVisibility(View.VISIBLE);
            nextSongText.setText("当前：" + PlayerManager.getInstance().getCurrentSong().getName() + "     下首：未点歌");
          }
        } else {
          nextSongText.setVisibility(View.GONE);
          // When the manager has no current song, the label is hidden and the activity closes
          // itself.
          finish();
        }
      }
    });
    // This is the same label logic as onPlaylistChanged, run once for the state present at creation.
    // Here a null current song only hides the label and does not finish.
    if(PlayerManager.getInstance().getCurrentSong()!=null) {
      if (PlayerManager.getInstance().getPlaylist().size() > 1) {
        nextSongText.setVisibility(View.VISIBLE);
        nextSongText.setText("当前：" + PlayerManager.getInstance().getCurrentSong().getName() + "     下一首："
            + PlayerManager.getInstance().getPlaylist().get(1).getName());
      } else if (PlayerManager.getInstance().getPlaylist().size() == 0) {
        nextSongText.setVisibility(View.GONE);
      } else {
        nextSongText.setVisibility(View.VISIBLE);
        nextSongText.setText("当前：" + PlayerManager.getInstance().getCurrentSong().getName() + "     下首：未点歌");
      }
    } else {
      nextSongText.setVisibility(View.GONE);
    }
    // initViews hid the overlay, so this shows it when the player is already idle or buffering at
    // creation.
    if(PlayerManager.getInstance().getPlaybackState()==Player.STATE_IDLE||PlayerManager.getInstance().getPlaybackState()==Player.STATE_BUFFERING){
      setLoadingVisible(true);
    }
  }




  @Override
  protected void onDestroy() {
    // Removes a pending MSG_TIME_REPORT so the queued message no longer references the handler,
    // and through it this activity, after destruction.
    if (timeReportHandler != null) {
      timeReportHandler.removeMessages(MSG_TIME_REPORT);
    }
    super.onDestroy();
  }


  @Override
  public void preparePlayback() {
  }

  @Override
  public void onVisibilityChange(int visibility) {

  }

  /**
   * Only ACTION_DOWN events are examined; key-up events and keys not matched below go to super.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if(event.getAction()==KeyEvent.ACTION_DOWN) {
      // With the panel open, RIGHT moves focus one button right from 1 up to 6 and LEFT moves one
      // left from 7 down to 1; for example, focus on 3 plus RIGHT gives 4. Both return true even
      // when no button moved, so these keys never leave the row.
      if (controlPanel.getVisibility() == View.VISIBLE) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
          if (menuButton1.hasFocus()) {
            menuButton2.requestFocus();
          } else if (menuButton2.hasFocus()) {
            menuButton3.requestFocus();
          } else if (menuButton3.hasFocus()) {
            menuButton4.requestFocus();
          } else if (menuButton4.hasFocus()) {
            menuButton5.requestFocus();
          } else if (menuButton5.hasFocus()) {
            menuButton6.requestFocus();
          }
          return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
          if (menuButton2.hasFocus()) {
            menuButton1.requestFocus();
          } else if (menuButton3.hasFocus()) {
            menuButton2.requestFocus();
          } else if (menuButton4.hasFocus()) {
            menuButton3.requestFocus();
          } else if (menuButton5.hasFocus()) {
            menuButton4.requestFocus();
          } else if (menuButton6.hasFocus()) {
            menuButton5.requestFocus();
          } else if (menuButton7.hasFocus()) {
            menuButton6.requestFocus();
          }
          return true;
        } else if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
          // BACK with the panel open only closes the panel and the controller; the activity keeps
          // running.
          controlPanel.setVisibility(View.GONE);
          playerView.hideController();
          return true;
        }
      } else {
        // With the panel hidden, BACK closes the activity, and CENTER opens both the controller
        // and the panel with focus on the first button.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
          finish();
          return true;
        } else if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER){
          playerView.showController();
          controlPanel.setVisibility(View.VISIBLE);
          menuButton1.requestFocus();
          return true;
        }
      }
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Dispatches on the clicked view's id; only menu_item_1 to menu_item_6 are registered with this
   * listener.
   */
  @Override
  public void onClick(View v) {
    if(v.getId()==R.id.menu_item_1||v.getId()==R.id.menu_item_2){
      // These items have no click action
    } else if(v.getId()==R.id.menu_item_3){
      // Without an accompaniment track it returns before any change, so the icon and label stay as
      // they were.
      if(!PlayerManager.getInstance().hasAccompanimentTrack()){
        return;
      }
      // Flips the accompaniment state through PlayerManager, then sets the icon and label to match
      // the new state.
      if(PlayerManager.getInstance().isAccompanimentOn()){
        PlayerManager.getInstance().disableAccompaniment();
        accompanimentIcon.setImageResource(R.drawable.ic_accompaniment_off);
        accompanimentLabel.setText("伴唱");
      } else {
        PlayerManager.getInstance().enableAccompaniment();
        accompanimentIcon.setImageResource(R.drawable.ic_accompaniment_on);
        accompanimentLabel.setText("原唱");
      }
    } else if(v.getId()==R.id.menu_item_4){
      PlayerManager.getInstance().playNext();
    } else if(v.getId()==R.id.menu_item_5){
      // Pause state is read from PlayerManager, and voiceIcon is set to on after resuming and off
      // after pausing.
      if(PlayerManager.getInstance().isPaused()){
        PlayerManager.getInstance().resume();
        voiceIcon.setImageResource(R.drawable.ic_voice_on);
      } else {
        PlayerManager.getInstance().pause();
        voiceIcon.setImageResource(R.drawable.ic_voice_off);
      }
    } else if(v.getId()==R.id.menu_item_6){
      PlayerManager.getInstance().replay();
    }
  }
}
