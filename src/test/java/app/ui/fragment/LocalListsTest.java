/*
 * Drives HomeActivity under Robolectric against the KtvServer that TestServer starts, and checks
 * the local list pages. Two pages show what SongDatabase holds: songs sung and favourites. Another
 * page lists media files found on mounted storage volumes, and the database pages also have letter
 * and text filters. Each test builds a fresh activity with home(), opens a page through open(),
 * then waits with TestServer.waitFor for that page's asynchronous load. PlayerManager's queue is
 * shared across tests, so it is emptied before each one.
 */
package app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvelor.R;
import com.lanvelor.TestServer;
import com.lanvelor.activity.HomeActivity;
import com.lanvelor.model.SongBean;
import com.lanvelor.model.SongDbBean;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.playback.PlayerManager;
import app.ui.data.SongDatabase;

/**
 * The two pages of the box's database (menu_play, song_setting), the local media
 * page (menu_selected) and the long-press choice dialog; then the pages' filters.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalListsTest {

    /**
     * Roots for the volumes made by volume(); JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() {
        // Touching SERVER runs TestServer's static initialiser, which starts the server and sets
        // the ktv.server property before any activity is built here.
        TestServer.SERVER.address();
    }

    @Before
    public void emptyQueue() {
        // PlayerManager is a process-wide singleton: start each test with an empty queue.
        PlayerManager.getInstance().getPlaylist().clear();
    }

    @Test
    public void aSongSungIsListedWithItsCountOnTheDatabasePage() {
        HomeActivity home = home();
        // menu_hot opens the catalogue; 2 is the currentType that open() requires that page to
        // set.
        ListView catalogue = open(home, R.id.menu_hot, R.id.recyView, 2);
        TestServer.waitFor("catalogue", 10000, () -> catalogue.getCount() > 0);
        SongBean song = (SongBean) catalogue.getItemAtPosition(0);
        // The click queues the first song, and tab_l skips on, which records it as sung.
        catalogue.performItemClick(null, 0, 0);
        home.findViewById(R.id.tab_l).performClick();

        home.navigateBack();
        ListView rows = open(home, R.id.menu_play, R.id.classListView, 8);
        // Exactly one row means only the skipped song was recorded, and its count label must read
        // 1.
        TestServer.waitFor("history", 10000, () -> rows.getCount() == 1);
        // The row is built straight from the adapter, so its labels can be read without depending
        // on laid-out children.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(song.getName(), text(row.findViewById(R.id.song_name)));
        assertEquals("1", text(row.findViewById(R.id.sing_count)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.favorite_icon).getVisibility());
    }

    @Test
    public void theChoiceDialogPlaysNextAndTogglesAFavouriteSeenOnTheDatabasePage() {
        HomeActivity home = home();
        ListView catalogue = open(home, R.id.menu_hot, R.id.recyView, 2);
        TestServer.waitFor("catalogue", 10000, () -> catalogue.getCount() > 2);
        // Rows 0 and 1 fill the queue, so playing row 2 next must put it at index 1, right after
        // the playing head.
        catalogue.performItemClick(null, 0, 0);
        catalogue.performItemClick(null, 1, 1);
        SongBean song = (SongBean) catalogue.getItemAtPosition(2);
        longPress(catalogue, 2).findViewById(R.id.submit).performClick();
        assertEquals(song, PlayerManager.getInstance().getPlaylist().get(1));

        Dialog dialog = longPress(catalogue, 2);
        // Before the song is a favourite, the dialog's cancel button carries the add label, and
        // pressing it stores the favourite.
        assertEquals("收藏", text(dialog.findViewById(R.id.cancel_text)));
        dialog.findViewById(R.id.cancel).performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

        home.navigateBack();
        // song_setting (currentType 9) lists the favourites, where the song just added must be the
        // only row.
        ListView rows = open(home, R.id.song_setting, R.id.listView, 9);
        TestServer.waitFor("favourite", 10000, () -> rows.getCount() == 1);
        assertEquals(song.getName(), ((SongDbBean) rows.getItemAtPosition(0)).getName());

        // The page's own dialog opens on the first long press and takes the favourite off.
        dialog = longPress(rows, 0);
        assertEquals("取消收藏", text(dialog.findViewById(R.id.cancel_text)));
        dialog.findViewById(R.id.cancel).performClick();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        // clear_icon reloads from the database, so zero rows proves the removal was stored and not
        // only hidden.
        home.findViewById(R.id.clear_icon).performClick();
        TestServer.waitFor("reload", 10000, () -> rows.getCount() == 0);
    }

    @Test
    public void mediaOnAMountedVolumeAreFoundFilteredByNameAndQueued() throws IOException {
        // Both media files count, one in a subfolder with an upper-case extension, while
        // readme.txt does not; the file on the unmounted card must stay unseen.
        File usb = volume("usb", Environment.MEDIA_MOUNTED, "Hello.mp3", "mv/Moon River.MKV", "readme.txt");
        volume("card", Environment.MEDIA_UNMOUNTED, "Other.mp3");
        HomeActivity home = home();
        ListView files = open(home, R.id.menu_selected, R.id.result_list, 7);
        // The test takes the list becoming enabled as the end of the scan.
        TestServer.waitFor("scan", 10000, files::isEnabled);
        assertEquals(2, files.getCount());

        EditText input = home.findViewById(R.id.editTextText2);
        // Both M and moon are matched against names in either case: M keeps both files, moon keeps
        // only Moon River.MKV.
        input.setText("M");
        assertEquals(2, files.getCount());
        input.setText("moon");
        assertEquals(1, files.getCount());
        files.performItemClick(null, 0, 0);
        List<SongBean> queue = PlayerManager.getInstance().getPlaylist();
        // The clicked file is queued last, with its full path under the volume root.
        assertEquals(new File(usb, "mv/Moon River.MKV").getPath(), queue.get(queue.size() - 1).getFilepath());
    }

    @Test
    public void theDatabasePagesFilterByCapitalsOrByNameAndReloadWhenCleared() {
        // Each row holds the id, name, capitals and full spelling; ids 1, 3, 2 are not in name
        // order.
        for (String[] s : new String[][]{{"1", "月光情", "YGQ", "yueguangqing"},
                {"3", "远方的路", "YFDL", "yuanfangdelu"}, {"2", "春风里", "CFL", "chunfengli"}}) {
            SongBean song = new SongBean();
            song.setId(Integer.parseInt(s[0]));
            song.setName(s[1]);
            song.setNameCap(s[2]);
            song.setNameFull(s[3]);
            SongDbBean row = new SongDbBean();
            row.setSongBean(song);
            SongDatabase.getInstance().addFavorite(row);
        }
        HomeActivity home = home();
        // menu_play filters from the first character, song_setting from the second.
        checkFilters(home, open(home, R.id.menu_play, R.id.classListView, 8), R.id.result_grid, R.id.iv_del_conver, R.id.progress_bar, 2);
        home.navigateBack();
        checkFilters(home, open(home, R.id.song_setting, R.id.listView, 9), R.id.letter_recycler, R.id.clear_icon, R.id.pb_container, 3);
    }

    /**
     * Runs the filter checks on one database page. With letter Y, menu_play keeps 2 rows (YGQ,
     * YFDL) and song_setting keeps all 3. Either way, Y then G leaves only YGQ.
     */
    private static void checkFilters(HomeActivity home, ListView rows, int grid, int clear, int bar, int afterY) {
        TestServer.waitFor("rows", 10000, () -> rows.getCount() == 3);
        letter(home, grid, 'Y');
        TestServer.waitFor("Y", 10000, () -> rows.getCount() == afterY);
        letter(home, grid, 'G');
        assertEquals(1, rows.getCount());
        assertEquals("月光情", ((SongDbBean) rows.getItemAtPosition(0)).getName());

        // fang occurs only in the full spelling yuanfangdelu, and 春风 only in the name 春风里, so a
        // search covers both fields.
        home.searchInCurrentFragment("fang");
        assertEquals(1, rows.getCount());
        assertEquals("远方的路", ((SongDbBean) rows.getItemAtPosition(0)).getName());
        home.searchInCurrentFragment("春风");
        assertEquals(1, rows.getCount());
        assertEquals("春风里", ((SongDbBean) rows.getItemAtPosition(0)).getName());

        // Clearing drops the filters and reloads all three rows.
        home.findViewById(clear).performClick();
        TestServer.waitFor("reload", 10000, () -> rows.getCount() == 3);

        // a search text given before the reload is back filters the reloaded songs
        home.findViewById(clear).performClick();
        home.searchInCurrentFragment("fang");
        // Looked up inside fragment_container, because home also holds a volume SeekBar with the
        // id progress_bar.
        View spinner = home.findViewById(R.id.fragment_container).findViewById(bar);
        TestServer.waitFor("reload", 10000, () -> spinner.getVisibility() == View.GONE);
        assertEquals(1, rows.getCount());
        assertEquals("远方的路", ((SongDbBean) rows.getItemAtPosition(0)).getName());
    }

    /**
     * Cell 0 is taken as A, so Y is cell 24. The holder is null, and the call throws, when that
     * cell is not bound.
     */
    private static void letter(HomeActivity home, int grid, char c) {
        RecyclerView letters = home.findViewById(grid);
        letters.findViewHolderForAdapterPosition(c - 'A').itemView.performClick();
    }

    /**
     * Makes a folder holding the given empty files and registers it with the shadow StorageManager
     * as a volume in the given state; returns the root.
     */
    private File volume(String name, String state, String... paths) throws IOException {
        File root = tmp.newFolder(name);
        for (String path : paths) {
            File file = new File(root, path);
            // Creates subfolders such as mv/ before the file.
            file.getParentFile().mkdirs();
            // Fails if a path is given twice, since the file must be new.
            assertTrue(file.createNewFile());
        }
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(name, root, name, UserHandle.getUserHandleForUid(0), state).build());
        return root;
    }

    private static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Held paused, so no song reaches its end (and is recorded as sung) while a test runs.
        PlayerManager.getInstance().pause();
        return home;
    }

    /** Clicks a menu entry and returns the list of the page it opens. */
    private static ListView open(HomeActivity home, int entry, int list, int type) {
        // Idling before the click lets pending work settle. Idling after it lets the page's
        // fragment change commit before currentType and the list are read.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(type, HomeActivity.currentType);
        return home.findViewById(list);
    }

    private static Dialog longPress(ListView list, int position) {
        // Calls the listener directly, which must report the press as handled. The dialog it shows
        // is taken as ShadowDialog's latest.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, position));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
