package com.dorvovik;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent properties of the application, e.g. "server-address" (host:port) that points the
 * controller at another server.
 */
public class StorageManager {
	public static final String PROPERTY_SERVER_ADDRESS = "server-address";
	private SharedPreferences preferences;

	public StorageManager(Context context) {
		preferences = context.getSharedPreferences("re4ctor", Context.MODE_PRIVATE);
	}

	public String getPersistentProperty(String key, String default_value) {
		return preferences.getString(key, default_value);
	}

	public void setPersistentProperty(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
