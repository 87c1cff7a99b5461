/*
 * Exercises the SongDatabase singleton through its public calls, one song id per row, checking
 * counts, times and the favourite flag. A third test writes a version-1 global.db by hand and lets
 * DbManager.init upgrade it. The row checks rely on the store being empty when each test starts.
 */
package app.ui.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvelor.TestServer;
import com.lanvelor.model.SongBean;
import com.lanvelor.model.SongDbBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.playback.DbManager;

/** The rules of the box's song store: history counting, the favourite toggle and the upgrade of an older database. */
@RunWith(RobolectricTestRunner.class)
public class SongDatabaseTest {

    private final SongDatabase db = SongDatabase.getInstance();

    @BeforeClass
    public static void startServer() {
        TestServer.SERVER.address();
    }

    @Test
    public void eachSingingRaisesTheCountInTheSongsOneRow() {
        // Singing A twice raises its count to 2 on the same row instead of adding a row, so three
        // inserts leave two rows.
        db.insertSongHistory(song(1, "A"));
        db.insertSongHistory(song(2, "B"));
        db.insertSongHistory(song(1, "A"));

        List<SongDbBean> rows = db.getAllSongs();
        assertEquals(2, rows.size());
        // The order of getAllSongs is not assumed; each row is picked by its song id.
        SongDbBean a = rows.get(0).getSongId() == 1 ? rows.get(0) : rows.get(1);
        SongDbBean b = rows.get(0).getSongId() == 2 ? rows.get(0) : rows.get(1);
        assertEquals("A", a.getName());
        assertEquals(2, a.getSingCount());
        assertEquals(1, b.getSingCount());
        // A was sung last, so its time is at least B's; B's positive time shows that insertion
        // sets it.
        assertTrue(a.getTime() >= b.getTime() && b.getTime() > 0);
        assertFalse(db.isFavorite(a));
    }

    @Test
    public void aFavouriteTurnsOnAndOffAndASungSongKeepsItsCount() {
        SongDbBean a = song(1, "A");
        db.addFavorite(a);
        assertTrue(db.isFavorite(a));
        // Favouriting a song that was never sung creates its row with count 0, and removing the
        // favourite deletes that row.
        assertEquals(0, db.getAllSongs().get(0).getSingCount());
        db.removeFavorite(a);
        assertFalse(db.isFavorite(a));
        assertTrue(db.getAllSongs().isEmpty());

        SongDbBean b = song(2, "B");
        db.insertSongHistory(b);
        db.addFavorite(b);
        assertTrue(db.isFavorite(b));
        db.removeFavorite(b);
        assertFalse(db.isFavorite(b));
        List<SongDbBean> rows = db.getAllSongs();
        assertEquals(1, rows.size());
        // A sung song keeps its row and its count of 1 after the favourite is removed.
        assertEquals(1, rows.get(0).getSingCount());
    }

    @Test
    public void aVersionOneDatabaseGainsTheColumnsOfVersionsTwoAndThree() {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("global.db");
        // Deleting first makes the hand-made tables the whole database the upgrade sees.
        app.deleteDatabase("global.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table DramaHistory (id integer primary key)");
        old.execSQL("create table DramaFavorite (id integer primary key)");
        // Version 1, with only an id column, makes DbManager run its upgrade path from that
        // version.
        old.setVersion(1);
        old.close();

        DbManager.getInstance().init(app);
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = upgraded.rawQuery("select * from DramaFavorite", null)) {
            // The added columns must follow id in exactly this order.
            assertEquals(List.of("id", "dolby", "mtrack", "msub", "resolution", "favtype"), List.of(c.getColumnNames()));
        } finally {
            upgraded.close();
        }
    }

    /**
     * Builds a row around a SongBean with only its id and name set.
     */
    private static SongDbBean song(int id, String name) {
        SongBean song = new SongBean();
        song.setId(id);
        song.setName(name);
        SongDbBean row = new SongDbBean();
        row.setSongBean(song);
        return row;
    }
}
