package com.evbevia.reactor.locationservicelib;

import android.util.Log;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.evbevia.reactor.locationservicelib.locationdb.TrackedLocationsDataSource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.net.BinaryPacket;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TrackedLocationsStore is the class that handles storing
 * tracked locations in batches.
 *
 * The locations are kept in a database and the batch information
 * in a JSON file until the batches are sent to the server.
 */
public class TrackedLocationsStore {

	private static final String TAG = "TrackedLocationsStore";
	
	protected static final String TRACKED_LOCATIONS_STORE_LATITUDE = "location-latitude";
	protected static final String TRACKED_LOCATIONS_STORE_LONGITUDE = "location-longitude";	
	protected static final String TRACKED_LOCATIONS_STORE_PROVIDER = "location-provider";
	protected static final String TRACKED_LOCATIONS_STORE_SPEED = "location-speed";
	protected static final String TRACKED_LOCATIONS_STORE_ACCURACY = "location-accuracy";	
	protected static final String TRACKED_LOCATIONS_STORE_TIME = "location-time";
	protected static final String TRACKED_LOCATIONS_STORE_LOCATIONS = "tracked_locations";
	protected static final String TRACKED_LOCATIONS_STORE_BATCHES = "batches";
	protected static final String TRACKED_LOCATIONS_STORE_BATCH_ID = "batch_id";	
	protected static final String TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID = "current_batch_id";
	protected static final String TRACKED_LOCATIONS_STORE_STORED_AMOUNT = "stored_amount";	
	protected static final String TRACKED_LOCATIONS_STORE_BATCH_CREATE_TIMESTAMP = "create_timestamp";
	protected static final String TRACKED_LOCATIONS_STORE_LAST_ADD_TIME = "last_location_add_timestamp";
	protected static final String TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP = "delivery_timestamp";
	protected static final String TRACKED_LOCATIONS_STORE_MODIFIED = "modified";
	protected static final String TRACKED_LOCATIONS_STORE_SAVED = "saved";
	protected static final String TRACKED_LOCATIONS_STORE_LOCATION_BINARY_TYPE = "locationservice-location";
	protected static final String TRACKED_LOCATIONS_STORE_BATCH_BINARY_TYPE = "locationservice-locations-batch";
	protected static final String TRACKED_LOCATIONS_STORE_FILE_NAME = "locations.json";
	protected static final String TRACKED_LOCATIONS_STORE_FILE_NAME_TEMP = "locations.tmp";
	
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIODS = "tracking_periods";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_START = "start";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_END = "end";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_INTERVAL = "interval";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_ID = "survey_id";
	
	// TODO: Figure out if the survey ids are needed in the tracked locations at all!
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_IDS = "tracking-period-survey-ids"; 
	
	
	private static final int MAX_BATCH_SIZE = 1000;
	
	private TrackedLocationsDataSource dataSource;	
	
	private static final long LOCATION_ADD_TIME_LIMIT = 1 * 60 * 1000; // 1 minute
	
	/**
	 * Guards trackedLocationsList and tracking_periods, which are used both from callers and from
	 * the timer thread.
	 */
	private static final Object OBJECT_LOCK = new Object();
	
	/**
	 * The JSONObject that stores the tracked locations before they are sent to the server.
	 */
	private JSONObject trackedLocationsList;
	
	public static TrackedLocationsStore getInstance()
	{
		return TrackedLocationsStoreHolder.INSTANCE;
	}	

	private static class TrackedLocationsStoreHolder
	{
		/**
		 * The holder class makes the JVM build the single instance on the first getInstance call.
		 * That first call loads the file, opens the database and starts the send timer.
		 */
		public static final TrackedLocationsStore INSTANCE = new TrackedLocationsStore();
	}
	
	private TrackedLocationsStore()
	{
		try
		{			
			// When the file is missing, unreadable or not valid JSON, the exception is caught
			// inside and the list stays null, so a fresh list is built below.
			loadLocationList();
			
			if (trackedLocationsList == null)
			{
				trackedLocationsList = new JSONObject();
				
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, 0); // Create the first batch
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_BATCHES, new JSONObject());
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, 0);
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS, new JSONArray());
				
				// Create first batch and place to list
				JSONObject first_batch = createNewBatch(0);
				
				trackedLocationsList.getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES).put("0", first_batch);
				
				saveLocationList();
				
			}
			else
			{
				checkLocationList();
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}			
		
		// This must follow the load, because the periods are parsed from the loaded JSON.
		tracking_periods = this.getTrackingPeriods();		
		
		// The database is opened before the timer is scheduled, because sendBatches queries it.
		dataSource = new TrackedLocationsDataSource(Re4ctorApplication.currentApp.getApplicationContext());
		dataSource.open();
		ClientLog.details(TAG, "Amount of tracked locations in the database: " + dataSource.getTrackedLocationsCount());
		
		sendTimer = new Timer();
		// The task first runs after 5000 ms and then every 60000 ms on the timer's own thread.
		// This is one reason all access to the list goes through OBJECT_LOCK.
		sendTimer.schedule(new TimerTask(){

			@Override
			public void run()
			{
				Log.d(TAG, "Trying to send batches that remain in the store.");
				sendBatches();
			}
		}, 5000, 60000);
	}
	
	/**
	 * Called from the TrackedLocationsStore constructor when a stored
	 * list has been loaded.
	 * This method only checks that the JSON object has the proper fields
	 * and that an object has been properly initialized for the batches.
	 */
	private void checkLocationList()
	{
		try
		{
			// optInt returns 0 for a missing key too. Writing 0 guarantees the key exists, because
			// addTrackedLocation and removeBatch read it with getInt, which throws on a missing
			// key.
			if (trackedLocationsList.optInt(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID) == 0)
			{
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, 0);
			}
			
			if (trackedLocationsList.optJSONObject(TRACKED_LOCATIONS_STORE_BATCHES) == null)
			{
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_BATCHES, new JSONObject());
			}
			
			// Same as above for the stored amount, which is read with getInt.
			if (trackedLocationsList.optInt(TRACKED_LOCATIONS_STORE_STORED_AMOUNT) == 0)
			{
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, 0);
			}
			
			if (trackedLocationsList.optJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS) == null)
			{
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS, new JSONArray());
			}
			
			saveLocationList();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}	
	
	/**
	 * Get file that contains the JSON with the stored tracked locations.
	 * @return The File object
	 */
	private File getLocationStoreFile()
	{
		File dir = LumiCompassLibPlugin.createLCFolder();
		return new File(dir, TRACKED_LOCATIONS_STORE_FILE_NAME);		
	}
	
	/**
	 * Get the temporary file that is written before it replaces the store file.
	 * @return The File object
	 */
	private File getLocationStoreTempFile()
	{
		File dir = LumiCompassLibPlugin.createLCFolder();
		return new File(dir, TRACKED_LOCATIONS_STORE_FILE_NAME_TEMP);		
	}
	
	/**
	 * Save list only if the list has not been saved recently.
	 */
	private void saveLocationListCheckingModified()
	{
		try
		{
			synchronized (OBJECT_LOCK)
			{
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_MODIFIED, System.currentTimeMillis());
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// The list is written only when more than 5000 ms have passed since the last save. For
		// example, modified 12000 and saved 6000 gives a save; saved 8000 gives none. Until a
		// later save, changes live only in memory.
		if (trackedLocationsList.optLong(TRACKED_LOCATIONS_STORE_MODIFIED) - trackedLocationsList.optLong(TRACKED_LOCATIONS_STORE_SAVED) > 5000)
		{
			saveLocationList();
		}
	}
	
	/**
	 * Save the tracked locations list to the store file.
	 */
	public void saveLocationList()		
	{
		saveTrackedLocationsFileUsingTempFile();
	}
	
	public void saveTrackedLocationsFileUsingTempFile()
	{
		DataOutputStream dos = null;
				
		synchronized (OBJECT_LOCK) {
			try
			{
				File temp_file = getLocationStoreTempFile();
				File store_file = getLocationStoreFile();				
				
				// This is set before serializing, so the file carries its own save time and the
				// throttle still works after a reload.
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_SAVED, System.currentTimeMillis());

				dos = new DataOutputStream(new FileOutputStream(temp_file));
				byte data[] = trackedLocationsList.toString().getBytes("UTF-8");
				dos.write(data);
				
				// DataOutputStream over FileOutputStream has no buffer of its own, so the length
				// already reflects the write before close. The store file is only touched by the
				// rename, and never with an empty file.
				if (temp_file.length() > 0)
				{
					if (!temp_file.renameTo(store_file))
					{
						Log.e(TAG, "Could not rename temp file.");
					}
				}
				else
				{
					Log.e(TAG, "Temp file length is 0. Not saving file.");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (dos != null)
				{
					try
					{
						dos.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}	
	
	/**
	 * Load the tracked locations json
	 */
	private synchronized void loadLocationList()
	{				
		InputStream iis = null;
		try
		{
			File file = getLocationStoreFile();
			
			// The buffer is sized from the file length. A short read is rejected below, and an
			// empty file fails to parse; both exceptions are caught, leaving the list unchanged.
			byte[] buffer = new byte[(int) file.length()];
			
			ClientLog.details(TAG, "Store size: " + file.length() + " bytes.");

			synchronized (OBJECT_LOCK) {				
				iis = new FileInputStream(file);
				int progress = 0;
				int rcount = iis.read(buffer, 0, buffer.length);
				while (rcount != -1 && progress < buffer.length)
				{
					progress += rcount;
					rcount = iis.read(buffer, progress, buffer.length - progress);
				}
				if (progress != file.length())
				{
					throw new Exception("Could not read file.");
				}

				String json_string = new String(buffer, "UTF-8");

				trackedLocationsList = new JSONObject(json_string);
			}
			
			Log.d(TAG, "Tracked location list loaded " + trackedLocationsList.toString());				
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (iis != null)
			{
				try
				{
					iis.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}			
	}
	
	private Timer sendTimer;
	private int storedLocationsLimit = 20000;
	private List<TrackingPeriod> tracking_periods;
	
	/**
	 * Adds a tracked location to the store.
	 * The location is added only if the current time is within
	 * some tracking period.
	 * 
	 * @param location_json The location and additional data as a json object
	 */
	public void addTrackedLocation(JSONObject location_json)
	{
		try
		{
			// The period check runs outside the lock and also writes the survey ids into
			// location_json.
			if (!checkIfWithinTrackingPeriods(location_json))
			{
				Log.d(TAG, "Not within tracking periods, skipping location update.");
				return;
			}			
			
			synchronized (OBJECT_LOCK) {
				
				// get current batch
				int current_batch_id = trackedLocationsList.getInt(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID);
				JSONObject batches = trackedLocationsList.getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES);
				JSONObject current_batch = batches.getJSONObject(Integer.toString(current_batch_id));
				
				int amount = trackedLocationsList.getInt(TRACKED_LOCATIONS_STORE_STORED_AMOUNT);
				
				// Update the last location add time
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_LAST_ADD_TIME, System.currentTimeMillis());
				
				// Remove a batch if there are too many stored locations.
				if (amount > storedLocationsLimit)
				{
					int batch_length = removeOldestBatch(batches);
					amount -= batch_length;
					trackedLocationsList.put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, amount - batch_length);					
				}
				
				addLocationJsonToBatch(location_json, current_batch_id, batches, current_batch, amount);				
			}
			
			// Save the list of locations
			saveLocationListCheckingModified();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Check if the location that is provided should be saved or not.
	 * 
	 * All tracking periods are iterated and if the current time is 
	 * between their time limits the location is stored.
	 * 
	 * The survey IDs of the tracking periods within which the location
	 * is found are added into the JSON location object.
	 * 
	 * @param location_json The location JSON object that can be modified.
	 * @return true if the location is within some tracking period.
	 * @throws JSONException
	 */
	public boolean checkIfWithinTrackingPeriods(JSONObject location_json) throws JSONException
	{
		boolean within_tracking_periods = false;
		
		// Any survey ids already in the object are replaced by a fresh empty array on every call.
		location_json.put(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_IDS, new JSONArray());
		
		synchronized (OBJECT_LOCK) {
			for (TrackingPeriod tracking_period : tracking_periods)
			{
				// Only hour and minute of the current time are set on Date(0), with seconds and
				// milliseconds left at zero. The date part is fixed, so the periods are compared as
				// times of day at minute precision.
				Calendar right_now = Calendar.getInstance();
				Date now = new Date(0);
				now.setHours(right_now.get(Calendar.HOUR_OF_DAY));
				now.setMinutes(right_now.get(Calendar.MINUTE));
			
				// Both comparisons are strict, so a time equal to a period's start or end counts as
				// outside it. With no periods at all, every location is rejected.
				if (now.after(tracking_period.getStart()) && now.before(tracking_period.getEnd()))
				{
					within_tracking_periods = true;				
					// Overlapping periods each add their survey id, so one location can carry several.
					location_json.getJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_IDS).put(tracking_period.getSurveyId());
				}
			}
		}
		
		return within_tracking_periods;
	}
	
	private void addLocationJsonToBatch(JSONObject location_json, int current_batch_id, JSONObject batches, JSONObject current_batch, int amount) throws JSONException {
		
		// insert location to batch and update amount and current batch number if needed
		trackedLocationsList.put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, amount + 1);
		// A new batch is started when the current one already holds MAX_BATCH_SIZE (1000) rows, or
		// has a delivery timestamp. A delivered batch never gets more locations appended.
		if (dataSource.getTrackedLocationsCount(Integer.toString(current_batch_id)) < MAX_BATCH_SIZE && current_batch.optLong(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP) == 0) {
		
			dataSource.createTrackedLocation(location_json.toString(), current_batch_id);				
			
		} else {
			
			// create a new batch
			int next_batch_id = current_batch_id + 1;
			JSONObject next_batch = createNewBatch(next_batch_id);
			
			dataSource.createTrackedLocation(location_json.toString(), next_batch_id);
			
			batches.put(Integer.toString(next_batch_id), next_batch);
			trackedLocationsList.put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, next_batch_id);
		}
	}	
	
	/**
	 * Remove the oldest batch from the JSON
	 * tracked locations list object.
	 * 
	 * @param batches The JSONObject that contains the batches.
	 * @return The amount of locations removed with the batch.
	 */
	public int removeOldestBatch(JSONObject batches)
	{
		String oldest_batch_id = null;
		long oldest_timestamp = Long.MAX_VALUE;
		int batch_length = 0;
		
		try
		{
			
			Iterator<?> keys = batches.keys();
			while (keys.hasNext())
			{
				String batch_id = (String) keys.next();

				long timestamp = batches.getJSONObject(batch_id).getLong(TRACKED_LOCATIONS_STORE_BATCH_CREATE_TIMESTAMP);
				if (timestamp < oldest_timestamp)
				{
					oldest_timestamp = timestamp;
					oldest_batch_id = batch_id;
				}
			}
			
			if (oldest_batch_id != null)
			{
				batches.remove(oldest_batch_id);
				batch_length = dataSource.deleteAllTrackedLocations(oldest_batch_id);				
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return batch_length;
	}	
	
	/**
	 * Try to send batches that have not been sent yet to the server
	 */
	public void sendUnsentTrackedLocationBatches()
	{
		try
		{	
			synchronized (OBJECT_LOCK) {
				JSONObject batches = trackedLocationsList.getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES);
				Log.d(TAG, "sendUnsentTrackedLocationBatches");
				
				Iterator<?> keys = batches.keys();
				while (keys.hasNext())
				{
					String batch_id = (String) keys.next();
					Log.d(TAG, "Batch with id: " + batch_id);
					JSONObject tracked_locations_batch = batches.getJSONObject(batch_id);
					
					// Only batches never delivered and still holding rows in the database are sent
					// here. Delivered ones are left to sendBatches.
					if (tracked_locations_batch.optLong(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP) == 0 && dataSource.getTrackedLocationsCount(batch_id) > 0) {
						sendLocationBatch(batch_id, tracked_locations_batch);
					}
				}
			}
			
			saveLocationList();
			
		} catch (JSONException e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Create a new batch JSON object
	 * @param batch_id The id of the new batch.
	 * @return The JSONObject that contains a new batch JSON
	 */
	private JSONObject createNewBatch(int batch_id)
	{
		JSONObject new_batch = new JSONObject();
		try
		{
			new_batch.put(TRACKED_LOCATIONS_STORE_LOCATIONS, new JSONArray());
			new_batch.put(TRACKED_LOCATIONS_STORE_BATCH_CREATE_TIMESTAMP, System.currentTimeMillis());
			new_batch.put(TRACKED_LOCATIONS_STORE_BATCH_ID, batch_id);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return new_batch;
	}	
	
	/**
	 * Send a location batch
	 * @param batch_id The id of the batch that is to be sent
	 * @param tracked_locations_batch The batch JSONObject
	 */
	private void sendLocationBatch(String batch_id, JSONObject tracked_locations_batch) {		
		// When there is no connection, nothing is marked, so the batch is tried again on the next
		// call.
		if (Re4ctorApplication.currentApp.getController() != null
				&& Re4ctorApplication.currentApp.getController().isConnected())
		{
			// Here need to add all locations that are linked to this batch
			// to the batch object
			addTrackedLocationsToBatchFromDB(batch_id, tracked_locations_batch);					
			
			BinaryPacket location_packet = new BinaryPacket(
					TRACKED_LOCATIONS_STORE_BATCH_BINARY_TYPE,
					tracked_locations_batch.toString().getBytes());
			
			Re4ctorApplication.currentApp.getController().sendPacket(
					location_packet);

			try
			{
				// The delivery time is recorded when the packet is handed to sendPacket.
				tracked_locations_batch.put(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP, System.currentTimeMillis());
				// The locations were copied in from the database only to build the packet.
				// Clearing them keeps the saved JSON file free of location data; the database
				// stays the only copy.
				tracked_locations_batch.put(TRACKED_LOCATIONS_STORE_LOCATIONS, new JSONArray());
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			Log.d(TAG, "Tracked locations batch sent.");				
		}
		else
		{
			Log.d(TAG, "Not connected. Could not send tracked locations batch.");
		}
	}		
	
	private void addTrackedLocationsToBatchFromDB(String batch_id, JSONObject tracked_locations_batch)
	{
		JSONArray tracked_locations = dataSource.getAllTrackedLocations(batch_id);
		try
		{
			tracked_locations_batch.put(TRACKED_LOCATIONS_STORE_LOCATIONS, tracked_locations);
		} catch (JSONException e)
		{
			Log.w(TAG, "Could not insert tracked locations to batch.");
			e.printStackTrace();
		}
	}


	/**
	 * @return the storedLocationsLimit
	 */
	public int getStoredLocationsLimit()
	{
		return storedLocationsLimit;
	}

	/**
	 * @param storedLocationsLimit the storedLocationsLimit to set
	 */
	public void setStoredLocationsLimit(int storedLocationsLimit)
	{
		this.storedLocationsLimit = storedLocationsLimit;
	}

	/**
	 * @return the trackedLocationsList
	 */
	public JSONObject getTrackedLocationsList()
	{
		return trackedLocationsList;
	}
	
	/**
	 * Delete the saved tracked locations file.
	 * Remove the tracked locations from the JSON object & add a new batch.	 
	 */
	public void deleteStoreFile()
	{
		synchronized (OBJECT_LOCK) {
			// delete store file
			LumiCompassLibPlugin.removeData(TRACKED_LOCATIONS_STORE_FILE_NAME);
			
			// Rows of all batches are deleted along with the file, and the tracking periods are
			// cleared too.
			dataSource.deleteAllTrackedLocations();
			
			// Clear json array listing
			trackedLocationsList = new JSONObject();
			
			try
			{
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, 0);
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_BATCHES, new JSONObject());
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, 0);
				
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS, new JSONArray());
				
				JSONObject first_batch = createNewBatch(0);
				trackedLocationsList.getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES).put("0", first_batch);				
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			tracking_periods = new ArrayList<TrackingPeriod>();
		}
		
		// Save the list of locations
		saveLocationList();
	}
	
	/**
	 * Remove the tracked locations with the given id from the JSON object.
	 * @param batch_id The id used to identify the batch to remove.
	 */
	public void removeBatch(int batch_id)
	{
		synchronized (OBJECT_LOCK) {
			
			try
			{
				JSONObject batches = trackedLocationsList.getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES);
				
				// The current batch is replaced before removal so that addTrackedLocation, which
				// looks the current batch up with getJSONObject, always finds it.
				if (batch_id == trackedLocationsList.getInt(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID))
				{
					// create a new batch
					int next_batch_id = batch_id + 1;
					JSONObject next_batch = createNewBatch(next_batch_id);
					batches.put(Integer.toString(next_batch_id), next_batch);
					trackedLocationsList.put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, next_batch_id);
				}
				
				String batch_id_string = Integer.toString(batch_id);
				
				batches.remove(batch_id_string);
				
				int amount = trackedLocationsList.getInt(TRACKED_LOCATIONS_STORE_STORED_AMOUNT);
				// The stored amount is reduced by the rows actually deleted from the database, not
				// by a count kept in the JSON.
				int batch_length = dataSource.deleteAllTrackedLocations(batch_id_string);				
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, amount - batch_length);
				
				Log.d(TAG, "Batch with id: " + batch_id + " removed.");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		saveLocationList();
	}
	
	/**
	 * Try to send location batches
	 */
	private void sendBatches() {		
		try
		{
			synchronized (OBJECT_LOCK) {
				JSONObject batches = trackedLocationsList.getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES);
				Log.d(TAG, "sendBatches");
				
				Iterator<?> keys = batches.keys();
				while (keys.hasNext())
				{
					String batch_id = (String) keys.next();
					Log.d(TAG, "Batch with id: " + batch_id);
					JSONObject tracked_locations_batch = batches.getJSONObject(batch_id);

					long delivery_timestamp = tracked_locations_batch.optLong(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP);
					long time_delta = System.currentTimeMillis() - delivery_timestamp;
					
					// Skip batches sent within the last minute and empty batches
					if (tracked_locations_batch.optLong(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP) != 0 && time_delta <= 1 * 60 * 1000
							|| dataSource.getTrackedLocationsCount(batch_id) <= 0)
					{
						Log.d(TAG, "Not sending batch with id: " + batch_id);
						continue;
					}
					
					sendLocationBatch(batch_id, tracked_locations_batch);
				}
			}
			
			// Save the list of locations
			saveLocationList();
			
		} catch (JSONException e)
		{
			e.printStackTrace();
		}		
	}
	
	private List<TrackingPeriod> getTrackingPeriods()
	{
		List<TrackingPeriod> tracking_periods_list = new ArrayList<TrackingPeriod>();
		
		try
		{
			synchronized (OBJECT_LOCK) {
				JSONArray tracking_periods_array = trackedLocationsList.getJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				for (int j = 0; j < tracking_periods_array.length(); j++)
				{
					JSONObject period = tracking_periods_array.getJSONObject(j);
					TrackingPeriod tracking_period = getTrackingPeriodFromJSON(period);
					tracking_periods_list.add(tracking_period);
				}
				
				tracking_periods = tracking_periods_list;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return tracking_periods_list;		
	}

	/**
	 * @return the trackingPeriods
	 */
	public List<TrackingPeriod> getTrackingPeriods(boolean from_json)
	{
		if (from_json)
		{
			return this.getTrackingPeriods();
		}
		else
		{
			// Returns the cached list itself, not a copy.
			return tracking_periods;
		}		
	}	
	
	public void addTrackingPeriod(JSONObject period_json)
	{
		try
		{
			synchronized (OBJECT_LOCK) {
				JSONArray tracking_periods_array = trackedLocationsList.getJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				
				tracking_periods_array.put(period_json);
				
				TrackingPeriod tracking_period = getTrackingPeriodFromJSON(period_json);
				tracking_periods.add(tracking_period);				
			}
			
			saveLocationListCheckingModified();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private TrackingPeriod getTrackingPeriodFromJSON(JSONObject period_json) throws JSONException
	{
		// The interval is given in seconds and converted to milliseconds, so 30 becomes 30000.
		// Zero or a missing value becomes Long.MAX_VALUE. Start, end and survey_id are required;
		// getString throws without them.
		long interval = period_json.optLong(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_INTERVAL) * 1000;
		
		if (interval == 0)
		{
			interval = Long.MAX_VALUE;
		}
		
		return new TrackingPeriod(period_json.getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_START)
				, period_json.getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_END)				
				, interval
				, period_json.getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_ID));
	}

	public void cleanTrackingPeriods(List<String> survey_ids)
	{
		try
		{
			synchronized (OBJECT_LOCK) {
				JSONArray tracking_periods_array = trackedLocationsList.getJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				
				// deleteTrackingPeriod puts a new array under the key while this loop keeps the
				// old array reference, so the indices stay valid during the loop. Each deletion
				// saves the file.
				for (int j = 0; j < tracking_periods_array.length(); j++)
				{
					String survey_id = tracking_periods_array.getJSONObject(j).getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_ID);
					
					if (!survey_ids.contains(survey_id))
					{
						deleteTrackingPeriod(survey_id);
					}
				}
				
				// The cached list is rebuilt once after all deletions, since deleteTrackingPeriod
				// does not update it.
				this.getTrackingPeriods();
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void deleteTrackingPeriod(String id)
	{		
		try
		{
			synchronized (OBJECT_LOCK) {
				JSONArray tracking_periods_array = trackedLocationsList.getJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				
				JSONArray new_tracking_periods_array = new JSONArray();				
				for (int j = 0; j < tracking_periods_array.length(); j++)
				{
					JSONObject period = tracking_periods_array.getJSONObject(j);
					
					String survey_id = period.getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_ID);
					
					if (!survey_id.equals(id))
					{
						new_tracking_periods_array.put(period);
					}
				}
				
				trackedLocationsList.remove(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				// The cached tracking_periods list is not changed here. It stays as before until
				// getTrackingPeriods is called again.
				trackedLocationsList.put(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS, new_tracking_periods_array);				
			}
			
			saveLocationList();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public TrackedLocationsDataSource getDataSource()
	{
		return dataSource;
	}
	
}
