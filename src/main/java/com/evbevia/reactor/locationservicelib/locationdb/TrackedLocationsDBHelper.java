/*
 * Creates and versions the SQLite database of tracked locations: one table whose rows hold a batch
 * number and a location as JSON text.
 */
package com.evbevia.reactor.locationservicelib.locationdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackedLocationsDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tracked_locations.db";
    /**
     * Raising this makes onUpgrade run when the database is next opened.
     */
    private static final int DATABASE_VERSION = 1;

    public TrackedLocationsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the rowid alias: TrackedLocationsDataSource reads a row back by insert()'s result.
        db.execSQL("CREATE TABLE tracked_locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "batch_id INTEGER NOT NULL, tracked_location_json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
        // A version change drops the table and recreates it, discarding every stored location.
        db.execSQL("DROP TABLE IF EXISTS tracked_locations");
        onCreate(db);
    }
}
