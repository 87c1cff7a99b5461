/*
 * Keeps one FinalDb handle for the "global.db" file, created by init from a Context and handed out
 * by getDatabase. The upgrade listener adds columns to the DramaHistory and DramaFavorite tables
 * when an older schema is opened. init must run before getDatabase, which otherwise returns null.
 */
package app.playback;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.FinalDb;

public class DbManager {

    private Context context;
    private static DbManager instance;
    private FinalDb database = null;

    private AppLog logger = AppLog.getInstance();

    private DbManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DbManager getInstance() {
        if (instance == null) {
            instance = new DbManager();
        }

        return instance;
    }

    public FinalDb getDatabase() {
        return database;
    }


    /**
     * Each call replaces the handle with a new FinalDb for the same file.
     */
    public void init(Context context) {
        this.context = context;
        // 3 is the schema version; files stored at version 1 or 2 go through the listener below.
        database = FinalDb.create(context, "global.db", false, 3, upgradeListener);
    }

    private FinalDb.DbUpdateListener upgradeListener = new FinalDb.DbUpdateListener() {
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.info("oldVersion=" + oldVersion + ", newVersion=" + newVersion);
            // From version 1, both Drama tables gain four integer columns, then (falling through,
            // as from version 2) DramaFavorite gains favtype. Other old versions change nothing.
            switch (oldVersion) {
                case 1:
                    db.execSQL("alter table DramaHistory add column dolby integer");
                    db.execSQL("alter table DramaHistory add column mtrack integer");
                    db.execSQL("alter table DramaHistory add column msub integer");
                    db.execSQL("alter table DramaHistory add column resolution integer");
                    db.execSQL("alter table DramaFavorite add column dolby integer");
                    db.execSQL("alter table DramaFavorite add column mtrack integer");
                    db.execSQL("alter table DramaFavorite add column msub integer");
                    db.execSQL("alter table DramaFavorite add column resolution integer");

                case 2:
                    db.execSQL("alter table DramaFavorite add column favtype text");
                    // SQLite rejects adding a column that already exists, so each ALTER must run
                    // only for the versions that lack that column.
                    break;

                default:
                    break;
            }
        }
    };
}
