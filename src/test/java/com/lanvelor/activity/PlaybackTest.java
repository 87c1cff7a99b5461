/*
 * Exercises PlayerManager's queue and player through HomeActivity and VodPlayerActivity under
 * Robolectric, with media served by KtvServer. home() builds the activity and pauses the player's
 * playback looper, so ExoPlayer loads nothing until a test calls playback.unPause(). Main-looper
 * time is moved with idleFor and playUntil. PlayerManager is a singleton, so freshPlayer uses
 * reflection to reset its player, song and queue around every test. Tests queue songs by clicking
 * menu_hot rows, then check the queue, the player's media URI, home's labels and SongDatabase's
 * sung list.
 */
package com.lanvelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.forcetech.android.ForceTV;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lanvelor.R;
import com.lanvelor.TestServer;
import com.lanvelor.model.ForceTVChannelInfo;
import com.lanvelor.model.SongBean;
import com.lanvelor.model.SongDbBean;

import app.playback.PlayerManager;
import app.ui.data.SongDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Queueing and playback through HomeActivity's lists and controls and VodPlayerActivity. The
 * player's thread is held (paused looper) so that a 1 s song cannot end mid-test; tests let it go
 * where the song must load or end.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * One instance is shared by every test in the JVM, hence the resets around each test.
     */
    private static final PlayerManager PM = PlayerManager.getInstance();

    /**
     * Shadow of the playback looper from the latest home(); it is null when a test never built
     * one. letGo unpauses it before the player is released.
     */
    private ShadowLooper playback;

    @BeforeClass
    public static void startServer() {
        TestServer.SERVER.address();
    }

    /**
     * PlayerManager outlives a test: before and after each, its player is released and its queue and
     * song emptied, as in a new process, so no test plays into another.
     */
    @Before
    public void freshPlayer() throws Exception {
        // Reaches PlayerManager's private fields by name; renaming either field breaks the reset.
        for (String name : new String[]{"player", "currentSong"}) {
            Field field = PlayerManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // instanceof is false for null, so an unset field is simply set to null again.
            if (field.get(PM) instanceof ExoPlayer) {
                ((ExoPlayer) field.get(PM)).release();
            }
            field.set(PM, null);
        }
        PM.getPlaylist().clear();
    }

    @After
    public void letGo() throws Exception {
        if (playback != null) {
            playback.unPause();
        }
        freshPlayer();
    }

    private HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Pausing this looper stops ExoPlayer's own thread, so no song loads or ends until a test
        // lets it go.
        playback = shadowOf(player(home).getPlaybackLooper());
        playback.pause();
        return home;
    }

    /** Opens the songs-by-language page (menu_hot) and clicks rows (row i is song i + 1). */
    private static void click(HomeActivity home, int... rows) {
        // Reopens the page on every call, then waits for its list.
        tap(home, R.id.menu_hot);
        // The list must exist and hold more than four rows, because tests click rows up to 4.
        TestServer.waitFor("songs", 10000, () -> home.findViewById(R.id.recyView) != null
                && ((ListView) home.findViewById(R.id.recyView)).getCount() > 4);
        ListView list = home.findViewById(R.id.recyView);
        for (int row : rows) {
            // getChildAt gives null for a row that is not laid out, and that null is passed on as
            // the clicked view.
            list.performItemClick(list.getChildAt(row), row, row);
            // Runs what the click posted, without moving the clock.
            idleFor(0);
        }
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the clock run in small steps (the player follows it) until the condition holds. */
    private static void playUntil(String what, BooleanSupplier condition) {
        // Each poll moves the main clock 50 ms on top of waitFor's own idle; the 20 s limit counts
        // real time.
        TestServer.waitFor(what, 20000, () -> {
            idleFor(50);
            return condition.getAsBoolean();
        });
    }

    private static ExoPlayer player(Activity activity) {
        return (ExoPlayer) ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private static String uri(ExoPlayer player) {
        // Empty when nothing is loaded, so callers can compare without a null check.
        return player.getCurrentMediaItem() == null ? "" : player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    /** Whether the player reads channel ch5 from ForceTV on this machine. */
    private static boolean playsChannel5(ExoPlayer player) {
        return uri(player).matches("http://127\\.0\\.0\\.1:\\d+/p2p/ch5");
    }

    private static String media(String path) {
        return "http://" + TestServer.SERVER.address() + path;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int number(Activity activity, int id) {
        // Keeps only the digits: "100KB/s" gives 100 and "42%" gives 42. A label with no digits
        // throws NumberFormatException.
        return Integer.parseInt(text(activity, id).replaceAll("\\D", ""));
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void key(Activity activity, int action, int code) {
        activity.dispatchKeyEvent(new KeyEvent(action, code));
        idleFor(0);
    }

    private static List<String> queue() {
        List<String> names = new ArrayList<>();
        // Names in queue order, with the playing head first.
        PM.getPlaylist().forEach(song -> names.add(song.getName()));
        return names;
    }

    @Test
    public void clickedSongQueuesPlaysAndShowsOnHome() {
        HomeActivity home = home();
        // Rows 0 and 1 are songs 1 and 2: the first becomes head and starts, the second waits
        // behind it.
        click(home, 0, 1);

        assertEquals(List.of("月光情", "春风里"), queue());
        assertEquals(media("/media/1.mkv"), uri(player(home)));
        assertTrue(player(home).getPlayWhenReady());
        // The info line pairs the playing song with the next one in the queue.
        assertEquals("歌名：月光情     下一首：春风里", text(home, R.id.flash_song_info));
        // The count includes the playing head.
        assertEquals("2", text(home, R.id.flash_play_count));
        assertEquals(home.getString(2131558590), ShadowToast.getTextOfLatestToast());

        // Only once the playback thread runs does the player request the file, so the server can
        // record its headers.
        playback.unPause();
        playUntil("media request", () -> TestServer.SERVER.mediaHeaders("/media/1.mkv") != null);
        // The media request carries exactly one pkg header value.
        assertEquals(List.of("com.miku.klok"), TestServer.SERVER.mediaHeaders("/media/1.mkv").get("pkg"));
    }

    @Test
    public void queueRules() {
        HomeActivity home = home();
        ExoPlayer player = player(home);
        SongBean a = song(1, "A"), b = song(2, "B"), x = song(3, "X");
        // The first song added becomes current and is loaded into the player at once.
        PM.addSong(a);
        PM.addSong(b);
        assertSame(a, PM.getCurrentSong());
        assertEquals(a.getFilepath(), uri(player));
        // Queue trace: insertNext gives [a, x, b], pinNext(b) gives [a, b, x], and removeSong(x)
        // gives [a, b].
        PM.insertNext(x);
        assertEquals(List.of(a, x, b), PM.getPlaylist());
        PM.pinNext(b);
        assertEquals(List.of(a, b, x), PM.getPlaylist());
        PM.removeSong(x);
        assertEquals(List.of(a, b), PM.getPlaylist());
        // the playing head stays first: pinning it changes nothing, and a song queued twice loses
        // its later entry
        PM.pinNext(a);
        assertEquals(List.of(a, b), PM.getPlaylist());
        // After the second a is added, the queue is briefly [a, b, a]. Pinning and removing a must
        // leave [a, b] with the playing head untouched.
        PM.addSong(a);
        PM.pinNext(a);
        PM.removeSong(a);
        assertEquals(List.of(a, b), PM.getPlaylist());

        // playNext drops the head and plays b, and the finished A becomes entry 0 of the sung
        // list.
        PM.playNext();
        assertEquals(List.of(b), PM.getPlaylist());
        assertSame(b, PM.getCurrentSong());
        assertEquals(b.getFilepath(), uri(player));
        assertEquals("A", SongDatabase.getInstance().getAllSongs().get(0).getName());
        // a queue of one is never shrunk or reordered by remove and pin
        PM.removeSong(b);
        PM.pinNext(b);
        assertEquals(List.of(b), PM.getPlaylist());

        // With nothing left, the current song is null, the labels clear, the player view hides and
        // the player goes idle.
        PM.playNext();
        assertTrue(PM.getPlaylist().isEmpty());
        assertNull(PM.getCurrentSong());
        assertEquals("", text(home, R.id.flash_song_info));
        assertEquals("0", text(home, R.id.flash_play_count));
        assertFalse(visible(home, R.id.player_view));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        // insert next on an empty queue makes the song the head and plays it
        PM.insertNext(x);
        assertSame(x, PM.getCurrentSong());
        assertEquals(x.getFilepath(), uri(player));
        assertTrue(visible(home, R.id.player_view));

        // a stream-only song (no file path) shows on home as any other
        SongBean stream = song(5, "S");
        // Only p2purl is set, yet the info line is formatted as for any other song.
        stream.setFilepath(null);
        stream.setP2purl(media("/media/5.mkv"));
        PM.addSong(stream);
        // Playing S with nothing after it, so the next-song part shows the empty-queue text.
        PM.playNext();
        assertEquals("歌名：S     下一首：请继续点歌", text(home, R.id.flash_song_info));
    }

    /**
     * Makes a song whose file path is /media/<id>.mkv on the server; for example, song(2, "B")
     * points at /media/2.mkv.
     */
    private static SongBean song(int id, String name) {
        SongBean song = new SongBean();
        song.setId(id);
        song.setName(name);
        song.setFilepath(media("/media/" + id + ".mkv"));
        return song;
    }

    @Test
    public void p2pSongPlaysThroughForceTvWithItsBufferingOverlay() throws Exception {
        HomeActivity home = home();
        // Row 4 is song 5, which plays as ForceTV channel ch5 instead of a server file.
        click(home, 4);
        ExoPlayer player = player(home);
        TestServer.waitFor("ForceTV stream", 10000, () -> playsChannel5(player));
        // The buffering overlay is shown as soon as the stream is set.
        assertTrue(visible(home, R.id.buffer_layout));

        // channel info 500 ms after buffering starts, then each second: the percentage creeps up;
        // no byte moved yet, so the rate shown is the overlay's own figure for 0
        idleFor(500);
        TestServer.waitFor("channel info", 10000, () -> !text(home, R.id.buffer_percent).isEmpty());
        int first = number(home, R.id.buffer_percent);
        assertTrue(first >= 1 && first <= 4);
        int kbps = number(home, R.id.buffer_traffic);
        assertTrue(kbps >= 80 && kbps < 180);

        // the channel's stream moves (read here from the URL the player got): the next channel info
        // shows ForceTV's rate of the last second, in KB/s
        idleFor(500);
        // Reading the whole stream moves bytes through ForceTV, so its next reported rate is above
        // 0.
        try (InputStream in = new URL(uri(player)).openStream()) {
            in.readAllBytes();
        }
        idleFor(500);
        TestServer.waitFor("next channel info", 10000, () -> number(home, R.id.buffer_percent) > first);
        // ForceTV's rate is in kbit/s and the label shows it divided by 8, so a rate of 800 reads
        // 100.
        long rate = Long.parseLong(new ForceTV().getChannelInfo("ch5").getDownload_flowkbps());
        assertTrue(rate > 0);
        assertEquals(rate / 8, number(home, R.id.buffer_traffic));

        // paused, so that it stays ready once loaded: the overlay goes
        tap(home, R.id.tab_k);
        playback.unPause();
        // Reaching ready hides the overlay and empties the percentage.
        playUntil("ready", () -> player.getPlaybackState() == Player.STATE_READY);
        assertFalse(visible(home, R.id.buffer_layout));
        assertEquals("", text(home, R.id.buffer_percent));
    }

    @Test
    public void orderedListPinsNextTogglesFavouriteAndDeletes() {
        HomeActivity home = home();
        // The queue is 月光情, 春风里, 远方的路, because row i is song i + 1.
        click(home, 0, 1, 2);
        // tab_n opens the ordered list, which mirrors the queue.
        tap(home, R.id.tab_n);
        idleFor(0);
        ListView list = home.findViewById(R.id.lv_songs_list);
        assertEquals(3, list.getCount());

        // submit on row 2 pins 远方的路 to play next, moving it to index 1.
        longPress(list, 2, R.id.submit);
        assertEquals(List.of("月光情", "远方的路", "春风里"), queue());
        assertEquals("远方的路", ((SongBean) list.getItemAtPosition(1)).getName());

        // cancel on row 1 stores that song as a favourite.
        longPress(list, 1, R.id.cancel);
        SongDbBean song = new SongDbBean();
        song.setSongBean(PM.getPlaylist().get(1));
        assertTrue(SongDatabase.getInstance().isFavorite(song));
        assertEquals(home.getString(R.string.collect_added), ShadowToast.getTextOfLatestToast());

        // submit2 on row 2 removes 春风里 from both the queue and the list.
        longPress(list, 2, R.id.submit2);
        assertEquals(List.of("月光情", "远方的路"), queue());
        assertEquals(2, list.getCount());
    }

    private static void longPress(ListView list, int row, int button) {
        // The row's view comes from getChildAt and is null when that row is not laid out.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button is pressed in the dialog the long press opened; afterwards the dialog must be
        // closed.
        dialog.findViewById(button).performClick();
        idleFor(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void controlsPauseReplayNextAndTheSongsEnd() {
        HomeActivity home = home();
        click(home, 0, 1);
        ExoPlayer player = player(home);

        // tab_k toggles playWhenReady both ways.
        tap(home, R.id.tab_k);
        assertFalse(player.getPlayWhenReady());
        tap(home, R.id.tab_k);
        assertTrue(player.getPlayWhenReady());
        player.seekTo(500);
        // tab_j replays from the start, so the earlier seek to 500 ms is undone.
        tap(home, R.id.tab_j);
        assertEquals(0, player.getCurrentPosition());

        // no accompaniment track known yet (the song has not loaded): nothing changes
        String status = text(home, R.id.flash_status);
        tap(home, R.id.tab_m);
        assertEquals(status, text(home, R.id.flash_status));
        assertFalse(PM.isAccompanimentOn());

        // loaded (paused, so it stays), the song's two audio groups switch; accomp "1": the
        // original is group 1, the accompaniment group 0
        tap(home, R.id.tab_k);
        playback.unPause();
        // Waits until the song is loaded and plays group 1, which is the original for accomp "1".
        playUntil("original", () -> player.getPlaybackState() == Player.STATE_READY && audioGroup(player) == 1);
        tap(home, R.id.tab_m);
        // The status label changes at once, while the track switch lands only after the player
        // applies it.
        assertEquals(home.getString(R.string.banchang), text(home, R.id.flash_status));
        playUntil("accompaniment", () -> audioGroup(player) == 0);
        tap(home, R.id.tab_m);
        assertEquals(home.getString(R.string.yuanchang), text(home, R.id.flash_status));
        playUntil("original again", () -> audioGroup(player) == 1);

        // tab_l moves on: the queue drops 月光情, song 2 loads, and 月光情 becomes the latest sung song.
        tap(home, R.id.tab_l);
        idleFor(0);
        assertEquals(List.of("春风里"), queue());
        assertEquals(media("/media/2.mkv"), uri(player));
        assertEquals("歌名：春风里     下一首：请继续点歌", text(home, R.id.flash_song_info));
        assertEquals("月光情", SongDatabase.getInstance().getAllSongs().get(0).getName());

        // accomp "2" mirrors the groups
        playUntil("original of accomp 2", () -> player.getPlaybackState() == Player.STATE_READY && audioGroup(player) == 0);
        tap(home, R.id.tab_m);
        playUntil("accompaniment of accomp 2", () -> audioGroup(player) == 1);
        tap(home, R.id.tab_m);
        playUntil("original of accomp 2 again", () -> audioGroup(player) == 0);

        // resumed, the 1 s song plays to its end: the queue moves on (empty now) and the song is recorded
        tap(home, R.id.tab_k);
        // The clock advances 50 ms per poll until the 1 s song ends and the queue empties.
        playUntil("end of song", () -> PM.getPlaylist().isEmpty());
        assertEquals("", text(home, R.id.flash_song_info));
        assertEquals("0", text(home, R.id.flash_play_count));
        assertEquals("春风里", SongDatabase.getInstance().getAllSongs().get(0).getName());
    }

    /** Index, among the player's track groups, of the audio group it plays; -1 when none. */
    private static int audioGroup(ExoPlayer player) {
        // Returns the group index of the first non-null selection, or -1 when none exists. indexOf
        // also returns -1 if that group is missing.
        for (int i = 0; i < player.getCurrentTrackSelections().length; i++) {
            if (player.getCurrentTrackSelections().get(i) != null) {
                return player.getCurrentTrackGroups().indexOf(player.getCurrentTrackSelections().get(i).getTrackGroup());
            }
        }
        return -1;
    }

    @Test
    public void volumeStepsClampMuteRestoresAndThePanelHides() {
        int music = AudioManager.STREAM_MUSIC;
        AudioManager audio = (AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(music);
        // Volume starts one step below max, so the first step up reaches max and the second is
        // clamped there.
        audio.setStreamVolume(music, max - 1, 0);
        HomeActivity home = home();
        SeekBar bar = home.findViewById(R.id.progress_bar);

        assertFalse(visible(home, R.id.voice_panel));
        tap(home, R.id.voice_up);
        assertTrue(visible(home, R.id.voice_panel));
        idleFor(1000);
        tap(home, R.id.voice_up);
        assertEquals(max, audio.getStreamVolume(music));
        // Progress is the volume as a percentage of max, so max reads 100.
        assertEquals(100, bar.getProgress());
        // the panel hides 2.5 s after the last press: the second press restarted the wait
        idleFor(2000);
        assertTrue(visible(home, R.id.voice_panel));
        idleFor(500);
        assertFalse(visible(home, R.id.voice_panel));

        // Mute sets the volume to 0, and a second mute restores the level from before.
        tap(home, R.id.voice_mute);
        assertEquals(0, audio.getStreamVolume(music));
        tap(home, R.id.voice_mute);
        assertEquals(max, audio.getStreamVolume(music));

        // a step while muted ends the mute, from the level before it
        tap(home, R.id.voice_mute);
        // A step down while muted counts from max and gives max - 1. With a max of 15, for
        // example, progress is (int) (100 * 14 / 15) = 93.
        tap(home, R.id.voice_down);
        assertEquals(max - 1, audio.getStreamVolume(music));
        assertEquals((int) (100f * (max - 1) / max), bar.getProgress());

        // max + 1 steps down from max - 1 reach 0 and stay there, so the bottom is clamped too.
        for (int i = 0; i <= max; i++) {
            tap(home, R.id.voice_down);
        }
        assertEquals(0, audio.getStreamVolume(music));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void fullScreenOnClickOkShowsTheBarBackHidesItThenLeaves() {
        HomeActivity home = home();
        // OK outside full screen shows no control bar.
        key(home, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(visible(home, R.id.full_screen_controller_layout));

        // Tapping the player enters full screen; a width of -1 is MATCH_PARENT.
        tap(home, R.id.player_container);
        assertTrue(visible(home, R.id.full_screen_song_info));
        assertEquals(-1, home.findViewById(R.id.player_container).getLayoutParams().width);
        key(home, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(visible(home, R.id.full_screen_controller_layout));
        // The bar hides by itself within 6 s of looper time.
        idleFor(6000);
        assertFalse(visible(home, R.id.full_screen_controller_layout));

        key(home, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // The first BACK hides only the bar; the second leaves full screen, and the width goes
        // back to the x408 dimension.
        key(home, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertFalse(visible(home, R.id.full_screen_controller_layout));
        assertTrue(visible(home, R.id.full_screen_song_info));
        key(home, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertFalse(visible(home, R.id.full_screen_song_info));
        assertEquals((int) home.getResources().getDimension(R.dimen.x408), home.findViewById(R.id.player_container).getLayoutParams().width);

        // the bar's ordered-list button leaves full screen and opens the list
        tap(home, R.id.player_container);
        // full_screen_cut leaves full screen and opens the ordered list.
        tap(home, R.id.full_screen_cut);
        idleFor(0);
        assertFalse(visible(home, R.id.full_screen_song_info));
        assertNotNull(home.findViewById(R.id.lv_songs_list));
    }

    @Test
    public void fifteenSecondsIdleGoFullScreenOnlyWhilePlaying() {
        HomeActivity home = home();
        // The key press starts the idle wait; with nothing playing, 15 s pass and full screen does
        // not begin.
        key(home, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        idleFor(15000);
        assertFalse(visible(home, R.id.full_screen_song_info));

        click(home, 0);
        // While a song plays, 14 s after the key is not enough and 15 s is.
        key(home, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        idleFor(14000);
        assertFalse(visible(home, R.id.full_screen_song_info));
        idleFor(1000);
        assertTrue(visible(home, R.id.full_screen_song_info));
    }

    @Test
    public void bufferPercentageRules() throws Exception {
        HomeActivity home = home();
        // The private playerListener is fed channel infos directly, with no stream behind them.
        Field field = PlayerManager.class.getDeclaredField("playerListener");
        field.setAccessible(true);
        PlayerManager.PlayerListener listener = (PlayerManager.PlayerListener) field.get(PM);
        TextView percent = home.findViewById(R.id.buffer_percent);

        // nothing buffered ahead: up by 1-4 at rate 0, else by 5-12, capped at 100; 100 starts over
        int p = buffer(listener, percent, "", "0", 0);
        assertTrue(p >= 1 && p <= 4);
        int kbps = number(home, R.id.buffer_traffic);
        assertTrue(kbps >= 80 && kbps < 180);
        // From 98% at rate 800, a rise of 5-12 is capped at 100, and the traffic label shows 800 /
        // 8 = 100KB/s.
        assertEquals(100, buffer(listener, percent, "98%", "800", 0));
        assertEquals("100KB/s", text(home, R.id.buffer_traffic));
        p = buffer(listener, percent, "100%", "0", 0);
        assertTrue(p >= 1 && p <= 4);

        // buffered ahead: its share of 5 s, never below the shown value (+10-14, above 80 +0-4)
        assertEquals(50, buffer(listener, percent, "", "0", 2500));
        // With 60% shown, 50 would fall below it, so the shown value rises by 10-14 to 70-74.
        p = buffer(listener, percent, "60%", "0", 2500);
        assertTrue(p >= 70 && p <= 74);
        // Above 80 the rise is only 0-4, so 90% becomes 90-94.
        p = buffer(listener, percent, "90%", "0", 2500);
        assertTrue(p >= 90 && p <= 94);
        // With 6000 ms ahead, a shown 50% stays at 50.
        assertEquals(50, buffer(listener, percent, "50%", "0", 6000));
    }

    /** One channel info while the label shows shown and seekMs are buffered ahead: the label after. */
    private static int buffer(PlayerManager.PlayerListener listener, TextView percent, String shown, String rate, long seekMs) {
        percent.setText(shown);
        ForceTVChannelInfo info = new ForceTVChannelInfo();
        info.setDownload_flowkbps(rate);
        // Builds a proxy player on which getContentBufferedPosition answers 1000 + seekMs and
        // every other call answers 1000L. If the listener reads the position as 1000, seekMs is
        // the time buffered ahead.
        listener.onChannelInfo((ExoPlayer) Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(), new Class<?>[]{ExoPlayer.class},
                (proxy, method, args) -> method.getName().equals("getContentBufferedPosition") ? 1000 + seekMs : 1000L), info);
        // Reads the label back as a number, without its % sign.
        return Integer.parseInt(percent.getText().toString().replace("%", ""));
    }

    @Test
    public void vodPlayerShowsQueueLoadingAndSpeedAndItsPanelActs() {
        HomeActivity home = home();
        // Queues song 5 (ForceTV channel ch5), then song 1, which waits behind it.
        click(home, 4, 0);
        TestServer.waitFor("ForceTV stream", 10000, () -> playsChannel5(player(home)));

        Intent intent = new Intent(home, VodPlayerActivity.class);
        // VodPlayerActivity must be declared for the intent to resolve.
        assertNotNull(home.getPackageManager().resolveActivity(intent, 0));
        VodPlayerActivity vod = Robolectric.buildActivity(VodPlayerActivity.class, intent).setup().get();
        ExoPlayer player = player(vod);
        assertEquals("当前：花开时节     下一首：月光情", text(vod, R.id.next_song_text));
        assertTrue(visible(vod, R.id.loading_container));
        idleFor(500);
        // With no bytes moved yet, the speed label reads 0 followed by the unit string.
        TestServer.waitFor("speed", 10000, () -> text(vod, R.id.status_text).equals("0" + vod.getString(R.string.unit_kb)));

        // OK opens the control panel.
        key(vod, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(visible(vod, R.id.control_panel));
        String label = text(vod, R.id.label_accompaniment);
        // Before loading, menu_item_3 leaves the accompaniment label as it was.
        tap(vod, R.id.menu_item_3);
        assertEquals(label, text(vod, R.id.label_accompaniment));
        player.seekTo(500);
        // menu_item_6 replays from 0.
        tap(vod, R.id.menu_item_6);
        assertEquals(0, player.getCurrentPosition());
        // menu_item_4 skips to song 1, which now has nothing after it.
        tap(vod, R.id.menu_item_4);
        idleFor(0);
        assertEquals("当前：月光情     下首：未点歌", text(vod, R.id.next_song_text));
        assertEquals(media("/media/1.mkv"), uri(player));

        // paused, the song loads and stays ready: the overlay goes; resumed, it ends and the page closes
        tap(vod, R.id.menu_item_5);
        assertFalse(player.getPlayWhenReady());
        playback.unPause();
        playUntil("ready", () -> player.getPlaybackState() == Player.STATE_READY);
        assertFalse(visible(vod, R.id.loading_container));
        // Once loaded, menu_item_3 switches the accompaniment on and back, and the label flips
        // each time.
        tap(vod, R.id.menu_item_3);
        assertEquals("原唱", text(vod, R.id.label_accompaniment));
        assertTrue(PM.isAccompanimentOn());
        tap(vod, R.id.menu_item_3);
        assertEquals("伴唱", text(vod, R.id.label_accompaniment));
        tap(vod, R.id.menu_item_5);
        assertTrue(player.getPlayWhenReady());
        // Resumed, the last song plays to its end and the activity finishes itself.
        playUntil("end of song", vod::isFinishing);
    }
}
