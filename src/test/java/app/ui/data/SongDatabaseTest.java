package app.ui.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvelor.TestServer;
import com.lanvelor.model.SongBean;
import com.lanvelor.model.SongDbBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules of the box's song store: history counting and the favourite toggle. */
@RunWith(RobolectricTestRunner.class)
public class SongDatabaseTest {

    private final SongDatabase db = SongDatabase.getInstance();

    @BeforeClass
    public static void startServer() {
        TestServer.SERVER.address();
    }

    @Test
    public void eachSingingRaisesTheCountInTheSongsOneRow() {
        db.insertSongHistory(song(1, "A"));
        db.insertSongHistory(song(2, "B"));
        db.insertSongHistory(song(1, "A"));

        List<SongDbBean> rows = db.getAllSongs();
        assertEquals(2, rows.size());
        SongDbBean a = rows.get(0).getSongId() == 1 ? rows.get(0) : rows.get(1);
        SongDbBean b = rows.get(0).getSongId() == 2 ? rows.get(0) : rows.get(1);
        assertEquals("A", a.getName());
        assertEquals(2, a.getSingCount());
        assertEquals(1, b.getSingCount());
        assertTrue(a.getTime() >= b.getTime() && b.getTime() > 0);
        assertFalse(db.isFavorite(a));
    }

    @Test
    public void aFavouriteTurnsOnAndOffAndASungSongKeepsItsCount() {
        SongDbBean a = song(1, "A");
        db.addFavorite(a);
        assertTrue(db.isFavorite(a));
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
        assertEquals(1, rows.get(0).getSingCount());
    }

    private static SongDbBean song(int id, String name) {
        SongBean song = new SongBean();
        song.setId(id);
        song.setName(name);
        SongDbBean row = new SongDbBean();
        row.setSongBean(song);
        return row;
    }
}
