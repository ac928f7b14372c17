/*
 * Stores client log messages in one SQLite table and reads, filters and deletes them. open() must
 * be called first, because every other method uses the writable database it fetches from the
 * helper, and the nested helper creates the table on first use. Messages come back as
 * ClientLogMessage objects ordered by log_timestamp, filtered by a minimum level that parseLevel
 * reads from a name or a number.
 */
package com.evbevia.reactor.clientloglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ClientLogDataSource {

    private static final String TAG = "ClientLogDataSource";
    private static final String TABLE = "client_log";

    private ClientLogDBHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * This order is the index order the read loop uses: 0 id, 1 level, 2 tag, 3 message, 4
     * log_timestamp.
     */
    private String[] allColumns = { "id", "level", "tag", "message", "log_timestamp" };

    public ClientLogDataSource(Context context) {
        dbHelper = new ClientLogDBHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Ids are millisecond timestamps, the next free number within one millisecond; no unique
     * constraint, and insert() reports failures as -1 instead of throwing.
     */
    public void insertClientLogMessage(ClientLogMessage message) {
        ContentValues values = new ContentValues();
        values.put("id", message.getId());
        values.put("level", message.getLogLevel());
        values.put("tag", message.getLogTag());
        values.put("message", message.getLogMessage());
        values.put("log_timestamp", message.getLogTimestamp());
        if (database.insert(TABLE, null, values) == -1)
            Log.d(TAG, "Could not insert client log message.");
    }

    /**
     * @param log_level Lowest level to return, as a number or a level name; null or unknown
     *                  returns all messages.
     */
    public List<ClientLogMessage> getClientLogMessages(String log_level) {
        List<ClientLogMessage> messages = new ArrayList<ClientLogMessage>();
        Cursor cursor = null;
        try {
            // parseLevel's result is bound as the lower bound; Integer.MIN_VALUE matches every
            // stored level.
            cursor = database.query(TABLE, allColumns, "level >= ?", new String[] { String.valueOf(parseLevel(log_level)) },
                    null, null, "log_timestamp");
            while (cursor.moveToNext()) {
                messages.add(new ClientLogMessage(cursor.getString(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4)));
            }
        } catch (Exception e) {
            Log.d(TAG, "Could not get client log messages.", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    /**
     * Names are tried first, ignoring case and surrounding spaces, and the index is the level:
     * "Info" gives 2, returning info and error messages. Otherwise a number is parsed, so "1"
     * gives debug and up, while "warn" gives Integer.MIN_VALUE.
     */
    private static int parseLevel(String log_level) {
        if (log_level == null)
            return Integer.MIN_VALUE;
        String level = log_level.trim();
        for (int i = 0; i < ClientLog.LEVEL_NAMES.length; i++) {
            if (ClientLog.LEVEL_NAMES[i].equalsIgnoreCase(level))
                return i;
        }
        try {
            return Integer.parseInt(level);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * @param storage_time Age in milliseconds (the unit of log_timestamp) beyond which messages are deleted.
     */
    public void deleteExpiredLogs(long storage_time) {
        // The cutoff is now minus storage_time: with 86400000, a message logged more than a day
        // ago is removed.
        int deleted_rows = database.delete(TABLE, "log_timestamp < ?",
                new String[] { String.valueOf(System.currentTimeMillis() - storage_time) });
        Log.d(TAG, "Deleted expired client log messages: " + deleted_rows);
    }

    public void deleteClientLogMessage(String id) {
        // Removes every row with that id, since ids are not unique.
        database.delete(TABLE, "id = ?", new String[] { id });
    }

    public void deleteAllClientLogMessages() {
        database.delete(TABLE, null, null);
    }

    private static class ClientLogDBHelper extends SQLiteOpenHelper {
        ClientLogDBHelper(Context context) {
            super(context, "client_log.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE client_log (id TEXT, level INTEGER, tag TEXT, message TEXT, log_timestamp INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
            // An upgrade discards all stored messages by recreating the table.
            db.execSQL("DROP TABLE IF EXISTS client_log");
            onCreate(db);
        }
    }
}
