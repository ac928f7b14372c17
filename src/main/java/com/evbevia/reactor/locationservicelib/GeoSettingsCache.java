/*
 * Keeps the geofencing on/off state in a JSON object that lives in memory and is mirrored to a
 * JSON file in the LC folder. The single instance is built lazily. Its constructor loads the file,
 * and if nothing usable is found it starts a default object with the state "0", sets the
 * "location-based-surveys" persistent property to "0" and writes the file at once. Every change is
 * written back by serializing the whole object to a temp file and renaming it over the cache file.
 * Reads and writes of the file are serialized on a private lock.
 */
package com.evbevia.reactor.locationservicelib;

import android.util.Log;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.dorvovik.Re4ctorApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoSettingsCache {
	
	/**
	 * Guards the file read and write so a load and a save never overlap.
	 */
	final private Object OBJECT_LOCK = new Object();
	final private static String TAG = "GeoSettingsCahce";
	protected static final String GEOSETTING_CACHE_FILE_NAME = "geosetting_cache.json";
	protected static final String GEOSETTING_CACHE_FILE_NAME_TEMP = "geosetting_cache.tmp";
    /**
     * Key for the save timestamp in milliseconds. It is refreshed on every save, so the stored
     * JSON always holds one more key than the state.
     */
    protected static final String GEOSETTING_CACHE_UPDATED_AT = "updated-at";
    public static final String LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED = "geo_menu_item_geofencing_state";
    public static final String LOCATION_SERVICE_SURVEY_LIST_MENU_ITEM_ID = "geo_menu_item_object_id";
    public static final String LOCATION_SERVICE_GEO_MENU_ITEM_TEXT = "geo-menu-item-txt";
    public static final String LOCATION_SERVICE_GEO_ACTIVATED_IMAGE = "geo-activated-img";
    public static final String LOCATION_SERVICE_GEO_ACTIVATED_TEXT = "geo-activated-txt";
    public static final String LOCATION_SERVICE_GEO_DEACTIVATED_IMAGE = "geo-deactivated-img";
    public static final String LOCATION_SERVICE_GEO_DEACTIVATED_TEXT = "geo-deactivated-txt";
	/**
	 * Stays null after a load only when the file was missing or could not be read or parsed; the
	 * constructor then replaces it with the default object.
	 */
	private JSONObject geoSettingsCache;
    
     
	private GeoSettingsCache() { 
		try { 
			loadGeoSettingsCache();
			// A null field here means no usable file, so defaults are created and persisted, and
			// the next run loads them instead.
			if (geoSettingsCache == null) {
				geoSettingsCache = new JSONObject();
				geoSettingsCache.put(LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED, "0");
				
				//default value for location based surveys, off
				Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("location-based-surveys", "0");
				
				saveGeoSettingsCache();
			}
		} catch (JSONException e) {
			e.printStackTrace();
	    } 
	}
	
	/**
	 * The holder idiom defers construction, including the file read and a possible first save, to
	 * the first call of this method.
	 */
	public static GeoSettingsCache getInstance() {
		  return GeoSettingsCacheHolder.INSTANCE;
	}
	
	private static class GeoSettingsCacheHolder { 
		public static final GeoSettingsCache INSTANCE = new GeoSettingsCache();
	}
	
	/**
	 * set value for geofencing state and save the cache
	 * @param val "1" for enabled, "0" for disabled
	 */
    public void setGeoSettingsCacheState(String val) {
    	if (geoSettingsCache != null) {
    		try { 
				// Any string is accepted; only "1" reads back as enabled.
				geoSettingsCache.put(LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED, val);
				saveGeoSettingsCache();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * get boolean value for geofencing state
     * @return true if the stored state is "1"
     */
    public boolean getGeoSettingsCacheState() {
    	boolean state = false;
    	try { 
    		// A missing key makes get throw JSONException, which is caught, so the method returns
    		// false.
    		if (geoSettingsCache.get(LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED) != null
    				&& geoSettingsCache.get(LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED).equals("1")) {
    			state = true;	
    		}
		 } catch (JSONException e) {
			e.printStackTrace();
		}
		return state;
    }
    
    /**
     * Geo settings cache file in the LC folder
     * @return File geosetting_cache.json
     */
    private File getGeoSettingsCacheFile() {
		File lc_f = LumiCompassLibPlugin.createLCFolder();
		return new File(lc_f, GEOSETTING_CACHE_FILE_NAME);  
	}
    
    /**
	 * Temp file for writing the geo settings cache. This is done for making sure that json always is valid. 
	 * @return File geosetting_cache.tmp in the LC folder
	 */
	private static File getGeoSettingCacheTempFile() {
		File lc_f = LumiCompassLibPlugin.createLCFolder();
		return new File(lc_f, GEOSETTING_CACHE_FILE_NAME_TEMP);  
	}
	
	
	/**
	 * Read the geo settings cache from its file
	 */
	private void loadGeoSettingsCache() {
		InputStream inputStream = null;
		File f = getGeoSettingsCacheFile();
		// The buffer is sized from the file length taken before the lock is held. A missing file
		// has length 0, and opening it then throws, which is caught.
		byte[] buffer = new byte[(int) f.length()];
		synchronized(OBJECT_LOCK) {
		try { 
			
			inputStream = new FileInputStream(f); 
			
			int totalBytesRead = 0;
			int bytesRead = inputStream.read(buffer, 0, buffer.length);
			// Loops because one read may return fewer bytes than asked; it stops at end of stream
			// or once the buffer is full.
			while (bytesRead != -1 && totalBytesRead < buffer.length)  {
				totalBytesRead += bytesRead;
				bytesRead = inputStream.read (buffer, totalBytesRead, buffer.length - totalBytesRead);
			}
			// Rejects a file that changed size between sizing the buffer and reading it, which
			// leaves the field unchanged.
			if (totalBytesRead != f.length()) {
				throw new Exception("Could not read file.");
			}
			String json_string = new String( buffer, "UTF-8" );
			geoSettingsCache = new JSONObject(json_string);
							
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Write the geo settings cache to its file via the temp file
	 */
	private void saveGeoSettingsCache() { 
		synchronized(OBJECT_LOCK) {
			DataOutputStream output_stream = null;
			try { 
				File geosetting_temp_f = getGeoSettingCacheTempFile();
				File geosetting_cache_f = getGeoSettingsCacheFile();
	
				// The timestamp is added to the in-memory object as well, not just to the written
				// bytes.
				geoSettingsCache.put(GEOSETTING_CACHE_UPDATED_AT, System.currentTimeMillis());
				
				output_stream = new DataOutputStream(new FileOutputStream(geosetting_temp_f));
				byte [] bytes = geoSettingsCache.toString().getBytes("UTF-8");
				output_stream.write(bytes);
				
				// A rename is attempted only when the temp file has content, so a write that
				// produced no bytes never replaces the existing cache file.
				if (geosetting_temp_f.length() > 0) { 
					boolean rename_ok = geosetting_temp_f.renameTo(geosetting_cache_f);
					if (!rename_ok) {
						Log.e(TAG, "Could not rename temp file."); 
					}
				} else {
					Log.e(TAG, "Temp file length is 0. Not saving file.");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally { 
				if (output_stream != null) { 
					try {
						output_stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
