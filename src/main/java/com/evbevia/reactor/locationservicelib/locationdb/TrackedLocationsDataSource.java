/*
 * Stores tracked location JSON strings in the tracked_locations SQLite table, grouped by batch id,
 * and reads them back as JSON objects. open() must be called before any query method, since it
 * sets the database field they all use; close() closes the helper. Rows hold a generated _id, the
 * batch id and the JSON text. cursorToJSONObject rebuilds an object from the text column alone.
 */
package com.evbevia.reactor.locationservicelib.locationdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackedLocationsDataSource {

    private static final String TAG = "TrackedLocationsDataSource";

    private TrackedLocationsDBHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Column order matters: cursorToJSONObject reads index 2, the JSON text.
     */
    private String[] allColumns = {
            "_id",
            "batch_id",
            "tracked_location_json"
    };

    public TrackedLocationsDataSource(Context context) {
        dbHelper = new TrackedLocationsDBHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public JSONObject createTrackedLocation(String tracked_location_json, int batch_id) {

        long start_time = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("batch_id", batch_id);
        values.put("tracked_location_json", tracked_location_json);

        long insertId = 0;
        try {
            // insertOrThrow raises SQLException on failure, which returns null here before any
            // read-back.
            insertId = database.insertOrThrow("tracked_locations", null, values);
        } catch (SQLException e) {
            Log.d(TAG, "Could not insert tracked location.");
            e.printStackTrace();
            return null;
        }

        JSONObject tracked_location_obj = null;

        Cursor cursor = null;

        try {
            // Reads the new row back by its generated id, so the returned object is parsed from
            // what was stored, not from the argument.
            cursor = database.query("tracked_locations",
                    allColumns, "_id = " + insertId, null,
                    null, null, null);
            cursor.moveToFirst();
            // If the stored text does not parse, the returned object is null, though the row stays
            // inserted.
            tracked_location_obj = cursorToJSONObject(cursor);
        } catch (Exception e) {
            Log.d(TAG, "Could not insert tracked location.");
            e.printStackTrace();
        } finally {
            if( cursor != null )
                cursor.close();
        }

        long stop_time = System.currentTimeMillis();
        long time = stop_time - start_time;
        Log.d(TAG, "Inserted tracked location in: " + time + "ms.");

        return tracked_location_obj;
    }

    public void bulkInsert(int batch_id, List<JSONObject> tracked_locations) {
        long start_time = System.currentTimeMillis();
        // All inserts share one transaction, which commits only if the loop finishes; an exception
        // ends it uncommitted. Plain insert returns -1 for a failed row instead of throwing, so
        // one bad row does not stop the rest.
        database.beginTransaction();
        try {
            for( JSONObject tracked_location : tracked_locations ) {

                ContentValues values = new ContentValues();
                values.put("batch_id", batch_id);
                values.put("tracked_location_json", tracked_location.toString());

                database.insert("tracked_locations", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        long stop_time = System.currentTimeMillis();
        long time = stop_time - start_time;
        Log.d(TAG, "Bulk inserted tracked location in: " + time + "ms.");
    }

    public void deleteTrackedLocation(int tracked_location_id) {
        // Removes at most one row, matched by its generated id.
        database.delete("tracked_locations",
                "_id = " + tracked_location_id, null);
    }

    public JSONArray getAllTrackedLocations(String batch_id) {
        long start_time = System.currentTimeMillis();

        JSONArray tracked_locations = new JSONArray();

        Cursor cursor = null;
        try {
            cursor = database.query("tracked_locations",
                    allColumns, "batch_id = ?", new String[] { String.valueOf(batch_id) }, null, null, null);

            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty array is returned. A failure partway returns whatever was
            // collected before it.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                JSONObject tracked_location = cursorToJSONObject(cursor);
                tracked_locations.put(tracked_location);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            Log.d(TAG, "Could not get all tracked locations for batch.");
            e.printStackTrace();
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        long stop_time = System.currentTimeMillis();
        long time = stop_time - start_time;
        Log.d(TAG, "Got all tracked locations in: " + time + "ms.");

        return tracked_locations;
    }

    public int deleteAllTrackedLocations(String batch_id) {
        int deleted_rows = database.delete("tracked_locations",
                "batch_id = ?", new String[] { String.valueOf(batch_id) });
        Log.d(TAG, "Deleted batch with id: " + batch_id + ". Tracked locations deleted: " + deleted_rows);
        return deleted_rows;
    }

    public int getTrackedLocationsCount(String batch_id) {

        // -1 marks a failed query, as distinct from 0 for a batch with no rows.
        int count = -1;

        Cursor cursor = null;
        try {
            cursor = database.query("tracked_locations",
                    allColumns, "batch_id = ?", new String[] { String.valueOf(batch_id) },
                    null, null, null);
            // Counts the rows in the returned cursor rather than using count(*).
            count = cursor.getCount();
        } catch (Exception e) {
            Log.d(TAG, "Could not get tracked locations count for batch.");
            e.printStackTrace();
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Deletes every row whatever its batch; the number deleted is only logged.
     */
    public void deleteAllTrackedLocations() {
        int deleted_rows = database.delete("tracked_locations",
                null, null);
        Log.d(TAG, "Deleted all tracked locations. Tracked locations deleted: " + deleted_rows);
    }

    /**
     * Returns null, and logs a warning, when the text column is not valid JSON.
     */
    private JSONObject cursorToJSONObject(Cursor cursor) {
        JSONObject tracked_location = null;

        try {
            tracked_location = new JSONObject(cursor.getString(2));
        } catch (JSONException e) {
            Log.w(TAG, "Could not convert cursor to json.");
            e.printStackTrace();
        }

        return tracked_location;
    }

    public int getTrackedLocationsCount() {
        String count_query = "select count(*) from tracked_locations";
        Cursor cursor = null;

        int count = -1;

        try {
            // Counts rows across all batches with count(*), leaving -1 if the query fails.
            cursor = database.rawQuery(count_query, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);

        } catch (Exception e) {
            Log.d(TAG, "Could not get tracked locations count.");
            e.printStackTrace();
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return count;
    }
}
