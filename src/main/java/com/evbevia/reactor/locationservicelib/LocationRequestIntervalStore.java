/*
 * Keeps the location request bands in memory and mirrors every change to a JSON file in the
 * LumiCompass folder. The singleton loads the file once, on the first getInstance(); adding a band
 * or clearing all of them rewrites the file through a temporary file, and readers get a snapshot
 * copy. All list access is synchronized on the store.
 */
package com.evbevia.reactor.locationservicelib;

import android.util.Log;

import com.drabevan.lc.LumiCompassLibPlugin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The distance bands set by __set_location_request_interval, in insertion order (the first match
 * wins), kept in location_request_intervals.json.
 */
public class LocationRequestIntervalStore {
	private static final String TAG = "LocationRequestIntervalStore";
	private static final String FILE_NAME = "location_request_intervals.json";
	private static final String FILE_NAME_TEMP = "location_request_intervals.tmp";

	private static LocationRequestIntervalStore instance;

	private final List<LocationRequestInterval> intervals = new ArrayList<LocationRequestInterval>();

	/**
	 * A missing file leaves the list empty; on a read or parse error the bands read before it stay
	 * and the rest are skipped.
	 */
	private LocationRequestIntervalStore() {
		File file = new File(LumiCompassLibPlugin.createLCFolder(), FILE_NAME);
		if (!file.isFile())
			return;
		try {
			// Reads the whole file into one buffer sized by its length.
			byte[] data = new byte[(int) file.length()];
			DataInputStream input_stream = new DataInputStream(new FileInputStream(file));
			try {
				input_stream.readFully(data);
			} finally {
				input_stream.close();
			}
			JSONArray array = new JSONArray(new String(data, "UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				intervals.add(new LocationRequestInterval(o.getInt("start"), o.getInt("end"), o.getInt("request_interval")));
			}
		} catch (Exception e) {
			Log.w(TAG, "Could not read location request intervals.", e);
		}
	}

	public static synchronized LocationRequestIntervalStore getInstance() {
		if (instance == null)
			instance = new LocationRequestIntervalStore();
		return instance;
	}

	/**
	 * Appended at the end, so an overlapping band added earlier still wins.
	 */
	public synchronized void addLocationRequestInterval(int start, int end, int request_interval) {
		intervals.add(new LocationRequestInterval(start, end, request_interval));
		save();
	}

	public synchronized void removeAllIntervals() {
		intervals.clear();
		save();
	}

	/** A copy: GeoFenceManager iterates it on its timer thread. */
	public synchronized List<LocationRequestInterval> getLocationRequestIntervals() {
		return new ArrayList<LocationRequestInterval>(intervals);
	}

	/**
	 * request_interval is written in seconds, the unit the constructor is given back. Writing a
	 * temp file and renaming it over the real one replaces the JSON file in one step rather than
	 * rewriting it in place.
	 */
	private void save() {
		try {
			JSONArray array = new JSONArray();
			for (LocationRequestInterval interval : intervals) {
				JSONObject o = new JSONObject();
				o.put("start", interval.getIntervalStart());
				o.put("end", interval.getIntervalEnd());
				o.put("request_interval", interval.getRequestIntervalSeconds());
				array.put(o);
			}
			File dir = LumiCompassLibPlugin.createLCFolder();
			File temp_file = new File(dir, FILE_NAME_TEMP);
			FileOutputStream output_stream = new FileOutputStream(temp_file);
			try {
				output_stream.write(array.toString().getBytes("UTF-8"));
			} finally {
				output_stream.close();
			}
			// If the rename fails, the previous file stays and the new bands live only in memory
			// until a later save succeeds.
			if (!temp_file.renameTo(new File(dir, FILE_NAME)))
				Log.e(TAG, "Could not rename temp file.");
		} catch (Exception e) {
			Log.w(TAG, "Could not save location request intervals.", e);
		}
	}
}
