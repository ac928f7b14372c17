package com.drabevan.compass.dbcache;

/**
 * An lsdb database file that exists but cannot be opened or used.
 */
public class DBException extends Exception {
	private static final long serialVersionUID = 1L;

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}
}
