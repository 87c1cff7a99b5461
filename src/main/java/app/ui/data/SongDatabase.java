/*
 * Singleton wrapper over FinalDb for per-song rows. Every public method is synchronized and does
 * find, change, then save or update, so two calls from this process cannot interleave on one row.
 * findRow looks up a row by songId. newRow copies only the song fields, so the counters start from
 * their defaults. Removing the favourite mark deletes a row that was never sung.
 */
package app.ui.data;

import com.lanvelor.model.SongDbBean;

import net.tsz.afinal.FinalDb;

import java.util.List;

import app.playback.DbManager;

/**
 * The box's own song store in DbManager's database: one SongDbBean row per song (songId), with how
 * often it was sung (singCount), when it was last sung (time) and whether it is a favourite
 * (collectState 1). A row is made by the first history entry or favourite of its song; a song
 * neither sung nor favourite has no row. DbManager.init must have run first.
 */
public class SongDatabase {

    private static final int COLLECTED = 1;
    private static final int NOT_COLLECTED = 0;

    private static SongDatabase instance;

    private SongDatabase() {
    }

    public static synchronized SongDatabase getInstance() {
        if (instance == null) {
            instance = new SongDatabase();
        }
        return instance;
    }

    private FinalDb db() {
        return DbManager.getInstance().getDatabase();
    }

    /**
     * Records one more singing of song: singCount goes up by 1 and time becomes now.
     */
    public synchronized void insertSongHistory(SongDbBean song) {
        // Looks up by songId, not by row id, so repeat calls reach the same row. For example, two
        // calls for one song leave singCount at 2.
        SongDbBean row = findRow(song.getSongId());
        boolean isNew = row == null;
        if (isNew) {
            row = newRow(song);
        }
        row.setSingCount(row.getSingCount() + 1);
        row.setTime(System.currentTimeMillis());
        // save inserts the new row; update rewrites the existing one by its id.
        if (isNew) {
            db().save(row);
        } else {
            db().update(row);
        }
    }

    /**
     * Every row, the most recently sung first (songs never sung, only marked favourite, last).
     */
    public synchronized List<SongDbBean> getAllSongs() {
        // Column names are quoted in the ORDER BY. Rows with equal times are ordered newest row id
        // first.
        return db().findAll(SongDbBean.class, "\"time\" DESC, \"id\" DESC");
    }

    public synchronized boolean isFavorite(SongDbBean song) {
        SongDbBean row = findRow(song.getSongId());
        return row != null && row.getCollectState() == COLLECTED;
    }

    public synchronized void addFavorite(SongDbBean song) {
        SongDbBean row = findRow(song.getSongId());
        if (row == null) {
            row = newRow(song);
            row.setCollectState(COLLECTED);
            db().save(row);
        } else if (row.getCollectState() != COLLECTED) {
            row.setCollectState(COLLECTED);
            db().update(row);
        }
    }

    /**
     * Clears the favourite mark; a row left with no singing history goes away.
     */
    public synchronized void removeFavorite(SongDbBean song) {
        SongDbBean row = findRow(song.getSongId());
        if (row == null) {
            return;
        }
        // A row with no singing exists only for its favourite mark, so it is deleted rather than
        // kept empty.
        if (row.getSingCount() == 0) {
            db().deleteById(SongDbBean.class, row.getId());
        } else if (row.getCollectState() != NOT_COLLECTED) {
            row.setCollectState(NOT_COLLECTED);
            db().update(row);
        }
    }

    private SongDbBean findRow(int songId) {
        // When several rows share a songId, the oldest one (lowest id) is used.
        List<SongDbBean> rows = db().findAllByWhere(SongDbBean.class, "\"songId\" = ?",
                new String[]{String.valueOf(songId)}, "\"id\" ASC");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * A new row holding only the song fields of song: not sung, not favourite.
     */
    private SongDbBean newRow(SongDbBean song) {
        SongDbBean row = new SongDbBean();
        // Copies only the song data, so the argument's counters, time and favourite mark are not
        // carried over.
        row.setSongBean(song.getSongBean());
        return row;
    }
}
