/*
 * Drives HomeActivity under Robolectric against the shared TestServer. Each test opens a menu
 * entry and waits for rows or cells filled by real requests. It then moves selection or focus to
 * trigger paging, switches kinds, or cuts the network by rewriting ApiClient's urls. The server's
 * request log shows which catalogue calls went out, as exact path-and-query strings. The main
 * looper is advanced by hand, so delayed work such as the search wait runs only when a test idles
 * it.
 */
package app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvelor.R;
import com.lanvelor.TestServer;
import com.lanvelor.activity.HomeActivity;
import com.lanvelor.model.SongBean;

import app.playback.ApiClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

/**
 * The catalogue pages, opened from HomeActivity and filled from the server stand-in
 * through ApiClient; then their paging triggers, page-1 replace versus append (also with two
 * choices in flight), a failed load, the search's wait and the singer page's count. On the home screen's 960x540dp TV layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class CatalogueTest {

    /**
     * Touching TestServer.SERVER initialises the shared server before the first activity sends a
     * request.
     */
    @BeforeClass
    public static void startServer() {
        TestServer.SERVER.address();
    }

    /**
     * Runs the main-looper tasks that are due now. Delayed tasks wait for idleFor, which is how
     * the search tests control the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** HomeActivity with the menu entry or tab of the given id clicked. */
    private static HomeActivity open(int id) {
        // setup() takes the activity through create, start, resume and visible; idling before the
        // click lets posted start-up work finish first.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        click(home.findViewById(id));
        return home;
    }

    private static void click(View view) {
        // The idle after the click lets work posted by the click handler run before the test
        // looks.
        view.performClick();
        idle();
    }

    /** The texts of view textId in the drawn rows or cells of a list or grid. */
    private static List<String> names(ViewGroup list, int textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are read, so rows scrolled out of view are missed; every
            // child must hold a TextView with textId.
            names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return names;
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Waits until the list has the given number of rows, then lets it draw them. */
    private static void rows(ListView list, int count) {
        // Polls getCount until the answer has reached the adapter; the idle then draws the new
        // rows so names can read them.
        TestServer.waitFor(count + " rows", 10000, () -> list.getCount() == count);
        idle();
    }

    /** Waits until the stand-in has received the catalogue call `call` after its first `from` calls. */
    private static void requested(int from, String call) {
        // The call string must match a log entry exactly, query order included.
        TestServer.waitFor(call, 10000, () -> calls(from).contains(call));
    }

    private static List<String> calls(int from) {
        List<String> log = TestServer.SERVER.requestLog();
        // A view of the live log from index from onward; from must not exceed its size.
        return log.subList(from, log.size());
    }

    /**
     * Waits until the stand-in has had the two calls made after its first `from` calls and lets
     * their answers arrive (half a second); then the list holds the rows of one answer, not both.
     */
    private static void oneAnswerShown(int from, IntSupplier rows, int one, int other) throws InterruptedException {
        // Waits for exactly two new calls, one per choice.
        TestServer.waitFor("both calls", 10000, () -> calls(from).size() == 2);
        // Twenty-five rounds of idle plus a 20 ms sleep give about 500 ms for both answers to
        // land.
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
        // Example: answers of 29 and 7 rows pass at 29 or 7 but fail at 36, which is both
        // appended; the message shows the count found.
        assertTrue(String.valueOf(rows.getAsInt()), rows.getAsInt() == one || rows.getAsInt() == other);
    }

    /** Runs the action with every catalogue base URL of ApiClient on a port nothing listens on. */
    private static void offline(Runnable action) throws Exception {
        Field urls = ApiClient.class.getDeclaredField("urls");
        urls.setAccessible(true);
        Object written = urls.get(null);
        String server = System.clearProperty("ktv.server");
        // Nothing listens on any of the three ports, so every fallback fails and the page takes
        // its error path; such requests never reach the server's log.
        urls.set(null, new String[]{"http://127.0.0.1:1/", "http://127.0.0.1:2/", "http://127.0.0.1:3/"});
        try {
            action.run();
        } finally {
            // Restoring in finally keeps later steps and tests online even if the action throws.
            System.setProperty("ktv.server", server);
            urls.set(null, written);
        }
    }

    /**
     * True while the view with that id, a page's spinner here, is visible.
     */
    private static boolean loading(HomeActivity home, int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void songsByLanguage() throws Exception {
        // menu_hot opens the song list with the first language already loaded as 29 rows.
        HomeActivity home = open(R.id.menu_hot);
        ListView songs = home.findViewById(R.id.recyView);
        rows(songs, 29);
        assertEquals("月光情", names(songs, R.id.song_name).get(0));

        ((RecyclerView) home.findViewById(R.id.kindList)).getChildAt(1).requestFocus();
        // Focusing the second language replaces the list rather than extending it: 12 rows, not
        // 41.
        rows(songs, 12);
        assertEquals("海港夜色", names(songs, R.id.song_name).get(0));

        // two languages picked before either answer: the list holds one of them, not both
        int from = TestServer.SERVER.requestLog().size();
        ((RecyclerView) home.findViewById(R.id.kindList)).getChildAt(0).requestFocus();
        ((RecyclerView) home.findViewById(R.id.kindList)).getChildAt(2).requestFocus();
        // Both focus changes run without idling, so both requests are out before either answer is
        // handled.
        oneAnswerShown(from, songs::getCount, 29, 7);
    }

    @Test
    public void singersAndASingersSongs() {
        HomeActivity home = open(R.id.menu_styles);
        RecyclerView grid = home.findViewById(R.id.recyView);
        // Two children means both singers of the first area are laid out.
        TestServer.waitFor("singers", 10000, () -> grid.getChildCount() == 2);
        assertEquals(Arrays.asList("林小雨", "高云飞"), names(grid, R.id.name));
        // A non-null drawable shows the avatar view was given an image.
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.avatar)).getDrawable());

        click(grid.getChildAt(0));
        ListView songs = home.findViewById(R.id.listView);
        rows(songs, 20);
        assertEquals("月光情", names(songs, R.id.song_name).get(0));
        // The count reads position 1 of 22 songs, while only the first 20 are loaded.
        assertEquals("歌星/林小雨(1/22)", text(home, R.id.text_count));
    }

    @Test
    public void newSongs() {
        HomeActivity home = open(R.id.menu_latest2);
        ListView songs = home.findViewById(R.id.listView);
        // The latest-songs page loads its 10 rows on open without any further input.
        rows(songs, 10);
        assertEquals("最初的梦", names(songs, R.id.song_name).get(0));
    }

    @Test
    public void rankingsShowTheFirstKindThenTheClickedOne() throws Exception {
        HomeActivity home = open(R.id.menu_latest);
        ListView songs = home.findViewById(R.id.listView);
        rows(songs, 25);
        // Opening the rankings shows the first kind's 25 rows, with a longer title than after a
        // click.
        assertEquals("主页/排行榜 · 热歌榜", text(home, R.id.text_count));

        click(((RecyclerView) home.findViewById(R.id.recycleView)).getChildAt(2));
        rows(songs, 12);
        // After a click, the title names the clicked kind.
        assertEquals("排行榜 · 粤语榜", text(home, R.id.text_count));
        assertEquals("海港夜色", names(songs, R.id.song_name).get(0));

        // two kinds clicked before either answer: the list holds one of them, not both
        int from = TestServer.SERVER.requestLog().size();
        ((RecyclerView) home.findViewById(R.id.recycleView)).getChildAt(1).performClick();
        ((RecyclerView) home.findViewById(R.id.recycleView)).getChildAt(2).performClick();
        // Both kinds are clicked without idling in between, so their requests overlap; 10 or 12
        // rows pass, while 22 fails.
        oneAnswerShown(from, songs::getCount, 10, 12);
    }

    @Test
    public void ktvCategoryOpensItsPlaylist() throws Exception {
        // a failed load ends the spinner
        offline(() -> {
            HomeActivity failed = open(R.id.menu_movie);
            // With no reachable server the load fails, and the wait passes only once the spinner
            // is no longer visible.
            TestServer.waitFor("the failed load", 10000, () -> !loading(failed, R.id.pb));
        });

        // A fresh activity, opened after offline restored the urls, loads the three categories.
        HomeActivity home = open(R.id.menu_movie);
        RecyclerView grid = home.findViewById(R.id.recyView);
        TestServer.waitFor("categories", 10000, () -> grid.getChildCount() == 3);
        assertEquals(Arrays.asList("经典老歌", "情歌对唱", "英文金曲"), names(grid, R.id.fenlei_name));

        click(grid.getChildAt(0));
        ListView songs = home.findViewById(R.id.classListView);
        rows(songs, 20);
        // The playlist title joins its prefix with the clicked category's name.
        assertEquals("分类歌单/经典老歌", text(home, R.id.tv_title));
        assertEquals("心中的光", names(songs, R.id.song_name).get(0));
    }

    @Test
    public void onlineSearchByLettersAndBySearchText() {
        HomeActivity home = open(R.id.tab_i);
        RecyclerView letters = home.findViewById(R.id.tv_vod_list);
        ListView songs = home.findViewById(R.id.lv_songs_list);
        // Advances the clock 100 ms, which the page needs before its first search shows 48 rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rows(songs, 48);
        // The child index is taken as the letter minus 'A', so S is child 18 and R is child 17.
        click(letters.getChildAt('S' - 'A'));
        click(letters.getChildAt('R' - 'A'));
        // Two seconds pass the search wait after the last letter, so the SR search is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rows(songs, 1);
        assertEquals(Arrays.asList("Summer Rain"), names(songs, R.id.song_name));
        // The same search also fills the singer list with one matching singer.
        assertEquals(Arrays.asList("Sam Rivers"), names(home.findViewById(R.id.rv_geshou_list), R.id.name));

        // Back on the menu, a search text opens the page with it.
        click(home.findViewById(R.id.fl_back));
        home.searchInCurrentFragment("林小雨");
        // The 2-second advance runs the waited search; 22 song rows and one singer follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rows(home.findViewById(R.id.lv_songs_list), 22);
        RecyclerView singers = home.findViewById(R.id.rv_geshou_list);
        assertEquals(Arrays.asList("林小雨"), names(singers, R.id.name));
        // Clicking the found singer opens the same singer page as the singer grid, with the same
        // count text.
        click(singers.getChildAt(0));
        rows(home.findViewById(R.id.listView), 20);
        assertEquals("歌星/林小雨(1/22)", text(home, R.id.text_count));
    }

    @Test
    public void songSearchLoadsTheNextPageFourRowsBeforeTheEnd() throws Exception {
        HomeActivity home = open(R.id.menu_hot);
        ListView songs = home.findViewById(R.id.recyView);
        rows(songs, 29);
        int from = TestServer.SERVER.requestLog().size();

        // Selection 24 is five rows from the end of 29 and asks for nothing, so the spinner stays
        // gone.
        songs.setSelection(24);
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.pb).getVisibility());
        // Selection 25 is four rows from the end and requests page 2 of this language.
        songs.setSelection(25);
        idle();
        requested(from, "keywordSearch?keyword=&keywordType=2&langName=国语&pageNo=2&pageSize=100&searchType=2");
        TestServer.waitFor("page 2", 10000, () -> home.findViewById(R.id.pb).getVisibility() == View.GONE);
        // Page 2 brings no rows here, so the count stays 29 and later selections keep hitting the
        // same trigger.
        assertEquals(29, songs.getCount());

        // a page that fails ends the spinner, so the next selection asks for it again
        offline(() -> {
            // The failing request for page 3 goes to unreachable ports and never enters the log.
            songs.setSelection(26);
            TestServer.waitFor("the failed page", 10000, () -> !loading(home, R.id.pb));
        });
        songs.setSelection(27);
        idle();
        // The page 3 call found here can therefore only come from selection 27, which shows the
        // failure did not advance the page number.
        requested(from, "keywordSearch?keyword=&keywordType=2&langName=国语&pageNo=3&pageSize=100&searchType=2");
    }

    @Test
    public void singerGridPagesOnFocusAndAnotherAreaReplacesIt() throws Exception {
        int from = TestServer.SERVER.requestLog().size();
        HomeActivity home = open(R.id.menu_styles);
        RecyclerView grid = home.findViewById(R.id.recyView);
        // The first singer takes focus once page 1 is in, which is already within 7 of the end.
        requested(from, "keywordSearch?areaName=内地&keyword=&keywordType=2&pageNo=2&pageSize=60&searchType=1");
        TestServer.waitFor("page 2", 10000, () -> home.findViewById(R.id.pb).getVisibility() == View.GONE);
        // Page 2 added no singers, so the adapter still holds the two from page 1.
        assertEquals(2, grid.getAdapter().getItemCount());

        // a page that fails ends the spinner, so the next focus asks for it again
        offline(() -> {
            // Focusing the second singer asks for page 3, which fails while offline.
            grid.getChildAt(1).requestFocus();
            TestServer.waitFor("the failed page", 10000, () -> !loading(home, R.id.pb));
        });
        grid.getChildAt(0).requestFocus();
        // This call is found in the log only because of the online retry, since the offline
        // attempt never reached the server.
        requested(from, "keywordSearch?areaName=内地&keyword=&keywordType=2&pageNo=3&pageSize=60&searchType=1");
        TestServer.waitFor("page 3", 10000, () -> !loading(home, R.id.pb));

        RecyclerView areas = home.findViewById(R.id.kindList);
        areas.getChildAt(1).requestFocus();
        // Focusing another area replaces the grid with that area's two singers.
        TestServer.waitFor("港台", 10000, () -> names(grid, R.id.name).equals(Arrays.asList("陈嘉欣", "黄志明")));

        // two areas picked before either answer: the grid holds one of them, not both
        int before = TestServer.SERVER.requestLog().size();
        areas.getChildAt(0).requestFocus();
        areas.getChildAt(2).requestFocus();
        // Both areas answer with two singers, so this check can only rule out an appended grid of
        // 4.
        oneAnswerShown(before, grid.getAdapter()::getItemCount, 2, 2);
    }

    @Test
    public void singerSongsCountPositionAndNextPage() {
        HomeActivity home = open(R.id.menu_styles);
        RecyclerView grid = home.findViewById(R.id.recyView);
        TestServer.waitFor("singers", 10000, () -> grid.getChildCount() == 2);
        click(grid.getChildAt(0));
        ListView songs = home.findViewById(R.id.listView);
        rows(songs, 20);

        // Position 15 shows as 16 of 22; it is five rows from the end of the 20 loaded, so it
        // requests nothing.
        songs.setSelection(15);
        idle();
        assertEquals("歌星/林小雨(16/22)", text(home, R.id.text_count));
        assertEquals(View.GONE, home.findViewById(R.id.progressbar).getVisibility());
        // Selection 16, four from the end, loads the last 2 songs and appends them: row 21 is new
        // and row 1 is unchanged.
        songs.setSelection(16);
        idle();
        rows(songs, 22);
        assertEquals("雪落无声", ((SongBean) songs.getItemAtPosition(20)).getName());
        assertEquals("月光情", ((SongBean) songs.getItemAtPosition(0)).getName());

        // With focus off the list, the count shows the total alone.
        home.findViewById(R.id.layout_back).requestFocus();
        assertEquals("歌星/林小雨(22)", text(home, R.id.text_count));
    }

    @Test
    public void playlistAppendsItsNextPage() {
        HomeActivity home = open(R.id.menu_movie);
        RecyclerView grid = home.findViewById(R.id.recyView);
        TestServer.waitFor("categories", 10000, () -> grid.getChildCount() == 3);
        click(grid.getChildAt(0));
        ListView songs = home.findViewById(R.id.classListView);
        rows(songs, 20);

        // Same trigger as the singer songs: 15 loads nothing, and 16 appends 3 more rows to the
        // 20.
        songs.setSelection(15);
        idle();
        // (HomeActivity has a progress_bar of its own: the volume bar)
        assertEquals(View.GONE, home.findViewById(R.id.fragment_container).findViewById(R.id.progress_bar).getVisibility());
        songs.setSelection(16);
        idle();
        rows(songs, 23);
        assertEquals("心中的光", ((SongBean) songs.getItemAtPosition(0)).getName());
    }

    @Test
    public void searchRunsTwoSecondsAfterTheLastEdit() {
        HomeActivity home = open(R.id.tab_i);
        RecyclerView letters = home.findViewById(R.id.tv_vod_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Waits for the first search to end, so its request is not counted after from.
        TestServer.waitFor("first search", 10000, () -> home.findViewById(R.id.loading_container).getVisibility() == View.GONE);
        int from = TestServer.SERVER.requestLog().size();

        click(letters.getChildAt('G' - 'A'));
        click(letters.getChildAt('Y' - 'A'));
        // One second after Y the wait has not run yet; typing F restarts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(letters.getChildAt('F' - 'A'));
        // 1999 ms after F nothing has run, and the title has no text yet; one more millisecond
        // completes the two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals("搜索/", text(home, R.id.title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("搜索/GYF", text(home, R.id.title));
        requested(from, "allPlaylistSearch?keyword=GYF&keywordType=1&pageNo=1&pageSize=100");
        // Exactly one call shows that the GY text was never searched on its own.
        assertEquals(1, calls(from).size());
    }
}
