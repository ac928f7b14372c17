package com.drabevan.compass.dbcache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorvovik.Console;
import com.dorvovik.ResourceFileStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Read-only access to a downloaded lsdb (SQLite) resource. The table is the database name; rows
 * are found by the index column. After destroyDb the file is reopened on the next lookup.
 */
public class AndroidSqliteDBHelper {
	private final String dbName, indexColumn, compassResid;
	private final File dbFile;
	private SQLiteDatabase database;

	public AndroidSqliteDBHelper(String db_name, String index_column, String compass_resid) throws FileNotFoundException, DBException {
		dbName = db_name;
		indexColumn = index_column;
		compassResid = compass_resid;
		dbFile = ResourceFileStore.getResourceFile(compass_resid);
		if (!dbFile.isFile())
			throw new FileNotFoundException("No lsdb file for " + compass_resid);
		if (db_name == null || index_column == null)
			throw new DBException("No table or index column for " + compass_resid, null);
		openDb();
	}

	private synchronized SQLiteDatabase openDb() throws DBException {
		if (database == null || !database.isOpen()) {
			try {
				database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} catch (SQLiteException e) {
				throw new DBException("Could not open " + dbFile, e);
			}
		}
		return database;
	}

	public boolean checkIfSame(String compass_resid, String db_name, String index_column) {
		return compassResid.equals(compass_resid) && dbName.equals(db_name) && indexColumn.equals(index_column);
	}

	/**
	 * Column column of the first row whose index column equals value; null when there is no such
	 * row or column.
	 */
	public synchronized String getStringFromDBOnIndexColumnFor(String value, String column) {
		if (value == null || column == null)
			return null;
		Cursor cursor = null;
		try {
			// Names cannot be parameters. "SELECT *" plus getColumnIndex also guards against SQLite
			// reading an unknown double-quoted name as a string literal.
			cursor = openDb().rawQuery("SELECT * FROM " + quote(dbName) + " WHERE " + quote(indexColumn) + " = ? LIMIT 1", new String[] { value });
			int index = cursor.getColumnIndex(column);
			if (index >= 0 && cursor.getColumnIndex(indexColumn) >= 0 && cursor.moveToFirst())
				return cursor.getString(index);
		} catch (SQLiteException | DBException e) {
			Console.println("lsdb lookup failed in " + dbName, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public synchronized void destroyDb() {
		if (database != null)
			database.close();
		database = null;
	}
}
