/*
 * Keeps a JSON document of surveys and their geo-fence locations in memory and mirrors it to a
 * file, loaded once when the single instance is first requested. Most public methods take
 * OBJECT_LOCK, read or change the surveys array, and each changing method then rewrites the whole
 * file through a temporary file and a rename, stamping updated-at on every write. Updates go to
 * the first survey with a matching survey_id and, within it, the first location with a matching
 * integer id. getGeoFences turns stored locations into GeoFence objects filtered by publish dates,
 * and addGeoFencesFromResources replaces a survey's locations from a resource file when that file
 * is newer. Errors are mostly printed and swallowed, leaving the in-memory data as far as it got.
 */
package com.evbevia.reactor.locationservicelib;

import android.location.Location;
import android.util.Log;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.ResourceFileStore;
import com.dorvovik.content.DateInput;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationStore {


    private static final String TAG = "LocationStore";

    protected static final String LOCATION_STORE_FILE_NAME = "compass-locationlist.json";
    /**
     * The store file and its temporary twin are built from the same folder, so the rename in the
     * save stays within one directory.
     */
    protected static final String LOCATION_STORE_FILE_NAME_TEMP = "compass-locationlist.tmp";

    /**
     * JSON keys used in the store: some sit on each entry of the surveys array, others on each
     * entry of a survey's locations array.
     */
    protected static final String LOCATION_STORE_LOCATIONS = "locations";
    protected static final String LOCATION_STORE_LAST_MODIFIED = "last-modified";
    protected static final String LOCATION_STORE_UPDATED_AT = "updated-at";
    protected static final String LOCATION_STORE_LATITUDE = "latitude";
    protected static final String LOCATION_STORE_LONGITUDE = "longitude";
    protected static final String LOCATION_STORE_RADIUS = "radius";
    protected static final String LOCATION_STORE_ID = "id";
    protected static final String LOCATION_STORE_NAME = "name";
    protected static final String LOCATION_STORE_SURVEYS = "surveys";
    protected static final String LOCATION_STORE_SURVEY_ID = "survey_id";
    protected static final String LOCATION_STORE_SURVEY_NAME = "survey_name";
    protected static final String LOCATION_STORE_SURVEY_TYPE = "survey_type";
    protected static final String LOCATION_STORE_GEO_FENCES = "geo_fences";

    protected static final String LOCATION_STORE_TRIGGER_MESSAGE = "trigger_message";
    protected static final String LOCATION_STORE_TIMER_TYPE = "timer_type";
    protected static final String LOCATION_STORE_TIMER_TIME = "timer_time";
    protected static final String LOCATION_STORE_ENTRY_TIME = "entry_time";
    protected static final String LOCATION_STORE_TRIGGER_EVENT = "trigger_event";
    protected static final String LOCATION_STORE_START_PUBLISH = "start_publish";
    protected static final String LOCATION_STORE_STOP_PUBLISH = "stop_publish";
    protected static final String LOCATION_STORE_TIMER_START = "timer_start";
    protected static final String LOCATION_STORE_TRIGGERED = "triggered";
    protected static final String LOCATION_STORE_ENTERED = "entered";
    protected static final String LOCATION_STORE_DIARY_TRIGGERED = "diary_triggered";
    protected static final String LOCATION_STORE_VISITED = "visited";
    protected static final String LOCATION_STORE_ANSWERED = "answered";
    protected static final String LOCATION_STORE_TRIGGER_LOCATION= "trigger_location";

	/**
	 * Top-level flag written by setUserLoggedIn; it is absent until first set.
	 */
	protected static final String LOCATION_STORE_LOGGED_IN= "logged_in";

	// Survey resource geo-fences last modified
	protected static final String LOCATION_STORE_GEO_FENCES_LAST_MODIFIED= "geofences_modified";

	// Survey resource id containing additional geo-fence definition
	protected static final String LOCATION_STORE_GEO_FENCES_RESOURCE_ID ="geo_fences_resource_id";

	// Trigger location information
	protected static final String LOCATION_STORE_TRIGGER_GEO_FENCE_NAME = "trigger_geo_fence_name";
	/**
	 * These coordinates are saved on the survey by storeTriggerInformation, separate from the
	 * per-location trigger_location text.
	 */
	protected static final String LOCATION_STORE_TRIGGER_LOCATION_LATITUDE = "trigger_location_latitude";
	protected static final String LOCATION_STORE_TRIGGER_LOCATION_LONGITUDE = "trigger_location_longitude";
	protected static final String LOCATION_STORE_TRIGGER_LOCATION_ACCURACY = "trigger_location_accuracy";

	
    /**
     * Guards locationList and the file writes. Java monitors are reentrant, so cleanStorage can
     * call deleteSurvey while already holding it.
     */
    private final Object OBJECT_LOCK = new Object();
    
    /**
     * The whole store as one JSON object: a surveys array, a geo_fences object, updated-at, and
     * optional logged_in and on_creates entries. It stays null only if loading failed and the
     * constructor has not yet filled it.
     */
    private JSONObject locationList;

    /**
     * Holder class: the JVM builds INSTANCE the first time getInstance touches it, so the file
     * load happens once, lazily, without explicit locking.
     */
    private static class LocationStoreHolder {
        public static final LocationStore INSTANCE = new LocationStore();
    }

    public static LocationStore getInstance() {
        return LocationStoreHolder.INSTANCE;
    }

    /**
     * Loads the file; if that leaves locationList null (file missing, unreadable or not a JSON
     * object) it starts an empty store with a surveys array and a geo_fences object and writes it
     * at once.
     */
    private LocationStore() {
        try {
            loadLocationList();
            if (locationList == null) {
                locationList = new JSONObject();
                locationList.put(LOCATION_STORE_SURVEYS, new JSONArray());
                locationList.put(LOCATION_STORE_GEO_FENCES, new JSONObject());
                saveLocationList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static File getLocationStoreFile() {
    	File dir = LumiCompassLibPlugin.createLCFolder();
        return new File(dir,LOCATION_STORE_FILE_NAME);
    }    
    private static File getTempLocationStoreFile() {
    	File dir = LumiCompassLibPlugin.createLCFolder();
        return new File(dir,LOCATION_STORE_FILE_NAME_TEMP);
    }
    
    

    /**
     * Serialises the whole store to the temporary file and then renames it onto the store file, so
     * the store file is only replaced after the new text has been written elsewhere first.
     */
    private void saveLocationListUsingTempFile() {

        synchronized (OBJECT_LOCK) {
        	
            DataOutputStream output = null;
            try {
            	
            	
            	File temp_file = getTempLocationStoreFile();
            	File store_file = getLocationStoreFile();

                // Every save stamps the current time in milliseconds; updatedAt reads it back.
                locationList.put(LOCATION_STORE_UPDATED_AT, System.currentTimeMillis());

                output = new DataOutputStream(
						new FileOutputStream( temp_file ) );
                // The JSON text is written as UTF-8 bytes; loadLocationList decodes with the same
                // charset.
                byte[] data = locationList.toString().getBytes( "UTF-8" );
                output.write(data);
                
                // DataOutputStream adds no buffer over FileOutputStream, so the written bytes
                // already count in the file length here. An empty temp file leaves the existing
                // store file untouched.
                if(temp_file.length()>0)
                {
                	// If the rename fails, the new content stays only in the temp file and in
                	// memory, and the store file keeps its older content.
                	boolean rename_ok = temp_file.renameTo( store_file);
                	if(rename_ok==false)
                	{
                		Log.e(TAG,"Could not rename temp file.");
                	}
                }
                else
                {
                	Log.e(TAG,"Temp file length is 0. Not saving file.");
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }    
    
    /**
     * Single entry point for writes; every caller goes through the temp-file path.
     */
    private void saveLocationList() {
    	saveLocationListUsingTempFile();
    }

    /**
     * Reads the whole store file into a buffer sized from its length and parses it as a JSON
     * object. On any failure (no file, short read, bad JSON) locationList is left as it was.
     */
    private void loadLocationList() {

        File file = getLocationStoreFile();
        // length() is 0 for a missing file, giving an empty buffer; the FileInputStream
        // constructor then throws and the catch leaves the data unchanged.
        byte[] buffer = new byte[(int)file.length()];

        ClientLog.details(TAG,"Store size: " + file.length() + " bytes.");

        synchronized (OBJECT_LOCK) {
            InputStream input = null;
            try {
                input = new FileInputStream( file );
                // read may return fewer bytes than asked, so the loop keeps reading at the
                // advancing offset; for a 10-byte file read as 6 then 4 bytes, offset goes 0, 6,
                // 10 and the loop stops.
                int rcount = input.read( buffer, 0, buffer.length );
                int offset = 0;
                while ( rcount != -1 && offset < buffer.length )
                {

                    offset += rcount;
                    rcount = input.read( buffer, offset,
                            buffer.length - offset );

                }
                // A file that shrank after its length was taken leaves offset short and is
                // rejected rather than parsed in part.
                if ( offset != file.length() )
                    throw new Exception( "Could not read file." );
                String json_string = new String( buffer, "UTF-8" );
                // locationList is only replaced once parsing succeeds, so a bad file never
                // overwrites data already in memory.
                locationList = new JSONObject(json_string);
                Log.d(TAG, "Location list loaded " + locationList.toString());

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Appends without checking for an existing entry with the same survey_id; a duplicate is
     * stored twice, lookups and updates then see only the first, and deleteSurvey removes every
     * copy.
     */
    public void addSurvey(JSONObject survey) {
        if (survey != null) {
            try {
                synchronized (OBJECT_LOCK) {
                    JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                    surveys.put(survey);
                }
                // The save runs after the lock is released; saveLocationList takes the lock again
                // itself.
                saveLocationList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear search by survey_id that returns the stored object itself, so changes made to it
     * alter the in-memory store and reach the file with the next save. An entry without survey_id
     * throws, ending the search with null.
     */
    public JSONObject getSurvey(String id) {
        if (id == null) {
            return null;
        }
        try {
            synchronized (OBJECT_LOCK) {
                JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                for (int i = 0; i < surveys.length(); ++i) {
                    JSONObject s = surveys.getJSONObject(i);
                    String survey_id = s.getString(LOCATION_STORE_SURVEY_ID);
                    if (survey_id.equals(id)) {
                        return s;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns -1 when locationList is null or has no surveys array, so callers can tell that apart
     * from an empty list, which gives 0. Unlike the other readers it does not take the lock.
     */
    public int getSurveysAmount() {
        try {
            if (locationList != null) {
                JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                return surveys.length();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Marks only the first survey with a matching id; an unknown id changes nothing, but the file
     * is still rewritten.
     */
    public void setVisited(String id, boolean visited) {

        ClientLog.info(TAG, "setVisited : survey_id: " + id + " visited: " + visited);
        if (id != null) {
            try {
                synchronized (OBJECT_LOCK) {
                    JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                    for (int i = 0; i < surveys.length(); ++i) {
                        JSONObject s = surveys.getJSONObject(i);
                        String survey_id = s.getString(LOCATION_STORE_SURVEY_ID);
                        if (survey_id.equals(id)) {
                            surveys.getJSONObject(i).put(LOCATION_STORE_VISITED, visited);
                            break;
                        }
                    }
                }
                saveLocationList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getBoolean throws when the visited key is absent, so an entry without it reads as false, the
     * same as an unknown id.
     */
    public boolean isVisited(String id) {
        if (id != null) {
            try {
                synchronized (OBJECT_LOCK) {
                    JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                    for (int i = 0; i < surveys.length(); ++i) {
                        JSONObject s = surveys.getJSONObject(i);
                        String survey_id = s.getString(LOCATION_STORE_SURVEY_ID);
                        if (survey_id.equals(id)) {
                            return s.getBoolean(LOCATION_STORE_VISITED);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Rebuilds the surveys array without any entry whose id matches, so every duplicate is dropped
     * at once.
     */
    public void deleteSurvey(String id) {
        if (id == null) {
            return;
        }
        try {
            synchronized (OBJECT_LOCK) {
                JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                JSONArray new_survey_list = new JSONArray();

                for (int i = 0; i < surveys.length(); ++i) {
                    JSONObject s = surveys.getJSONObject(i);
                    String survey_id = s.getString(LOCATION_STORE_SURVEY_ID);
                    if (!survey_id.equals(id)) {
                        new_survey_list.put(s);
                    }
                }
                // The array is swapped rather than edited in place; a caller holding the old array
                // reference, as cleanStorage does, keeps iterating it unchanged.
                locationList.remove(LOCATION_STORE_SURVEYS);
                locationList.put(LOCATION_STORE_SURVEYS, new_survey_list);
            }
            saveLocationList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new survey entry with visited and answered false. It is not added to the store, and
     * it has no locations array, which getGeoFences reads on every survey.
     */
    public JSONObject getSurveyJsonTemplate(String last_modified,String survey_id){
        JSONObject json;
        try {
            json = new JSONObject();
            json.put(LOCATION_STORE_SURVEY_ID,survey_id);
            json.put(LOCATION_STORE_LAST_MODIFIED,last_modified);
            json.put(LOCATION_STORE_VISITED,false);
            json.put(LOCATION_STORE_ANSWERED,false);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Returns the time of the last save, or null if updated-at is missing or not held as a Long,
     * since the cast then throws and is caught.
     */
    public Date updatedAt(){
    	Date date=null;
        try {
            synchronized (OBJECT_LOCK) {
                long time_stamp = (Long) locationList.get(LOCATION_STORE_UPDATED_AT);
                date = new Date(time_stamp);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Builds one GeoFence per stored location across all surveys, keeping those that pass the
     * publish-date check. Locations lacking a required field are skipped, but a survey without a
     * locations array throws here and the whole result becomes null.
     */
    public List<GeoFence> getGeoFences(){
        List<GeoFence> geoFences;
        try {
            geoFences = new ArrayList<GeoFence>();
            synchronized (OBJECT_LOCK) {
                JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                for (int i = 0; i < surveys.length(); ++i) {
                    JSONObject survey = surveys.getJSONObject(i);
                    String survey_id = survey.getString(LOCATION_STORE_SURVEY_ID);

                    JSONArray locations = survey.getJSONArray(LOCATION_STORE_LOCATIONS);

                    for(int j=0;j<locations.length();++j){
                        JSONObject loc = locations.getJSONObject(j);
                        GeoFence geoFence = getGeoFenceFromJson(survey_id, survey, loc);
                        if(geoFence != null) {
                            if(LocationServiceLibPlugin.checkStartAndStopPublishDates(geoFence)) {
                                geoFences.add(geoFence);
                            }
                        }
                    }

                }
            }
            // Nothing above changes the JSON; this save rewrites the file with a new updated-at
            // stamp.
            saveLocationList();
        } catch (Exception e) {
            geoFences= null;
            e.printStackTrace();
        }
        return geoFences;
    }

    /**
     * Deletes the store file through removeData, resets memory to the same empty skeleton the
     * constructor uses, then writes that skeleton, so the file exists again afterwards.
     */
    public void removeAllLocations(){
        synchronized (OBJECT_LOCK) {
        	LumiCompassLibPlugin.removeData(LOCATION_STORE_FILE_NAME);
        	locationList = new JSONObject();
            try {
                locationList.put(LOCATION_STORE_SURVEYS, new JSONArray());
                locationList.put(LOCATION_STORE_GEO_FENCES, new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        saveLocationList();

    }




    /**
     * Fields read with get are required (latitude, longitude, radius and id on the location;
     * start_publish, stop_publish and survey_name on the survey); if any is missing or of the
     * wrong type the method returns null and the location is skipped. Fields read with opt default
     * to an empty string, 0 or false.
     */
    private GeoFence getGeoFenceFromJson(String survey_id,JSONObject survey_json, JSONObject location_json){
        GeoFence geoFence = null;
        try{
            geoFence = new GeoFence(location_json.getDouble(LOCATION_STORE_LATITUDE),location_json.getDouble(LOCATION_STORE_LONGITUDE),location_json.getInt(LOCATION_STORE_RADIUS), survey_id);
            geoFence.setStartPublish(stringToDate( survey_json.getString(LOCATION_STORE_START_PUBLISH)));
            geoFence.setStopPublish(stringToDate(survey_json.getString(LOCATION_STORE_STOP_PUBLISH)));
            geoFence.setSurveyName(survey_json.getString(LOCATION_STORE_SURVEY_NAME));
            geoFence.setName(location_json.optString(LOCATION_STORE_NAME));
            geoFence.setTriggerMessage(location_json.optString(LOCATION_STORE_TRIGGER_MESSAGE));
            geoFence.setTimerType(location_json.optString(LOCATION_STORE_TIMER_TYPE));
            // timer_time is multiplied by 1000 here, so a stored 30 becomes 30000, while
            // entry_time and timer_start pass through exactly as setEntryTime and storeTimerStart
            // stored them.
            geoFence.setTimerTime(location_json.optLong(LOCATION_STORE_TIMER_TIME)*1000);
            geoFence.setEntryTime(location_json.optLong(LOCATION_STORE_ENTRY_TIME));
            geoFence.setTriggerEvent(location_json.optString(LOCATION_STORE_TRIGGER_EVENT));
            geoFence.setTimerStart(location_json.optLong(LOCATION_STORE_TIMER_START));
            geoFence.setTriggered(location_json.optBoolean(LOCATION_STORE_TRIGGERED));
            geoFence.setEntered(location_json.optBoolean(LOCATION_STORE_ENTERED));
            geoFence.setDiaryTriggered(location_json.optBoolean(LOCATION_STORE_DIARY_TRIGGERED));
            geoFence.setTriggerLocation(location_json.optString(LOCATION_STORE_TRIGGER_LOCATION));
            geoFence.setGeoFenceId(location_json.getInt(LOCATION_STORE_ID));
        } catch(Exception e) {
            geoFence = null;
            e.printStackTrace();
        }
        return geoFence;
    }

    /**
     * Null and empty strings map to null without calling DateInput, so a survey with an empty
     * publish date gets a null start or stop.
     */
    public static Date stringToDate(String date_str){
        if(date_str==null || date_str.length()==0){
            return null;
        }
        return DateInput.stringToDate(date_str);
    }

    /**
     * Stores entry_time on one location: the first survey whose id matches, then the first
     * location in it with the given id. A missing survey or location changes nothing, though the
     * file is still saved.
     */
    public void setEntryTime(String id, int geo_fence_id, long entry_time) {
        if (id != null) {
            try {
                synchronized (OBJECT_LOCK) {
                    JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                    for (int i = 0; i < surveys.length(); ++i) {
                        JSONObject survey = surveys.getJSONObject(i);
                        String survey_id = survey.getString(LOCATION_STORE_SURVEY_ID);
                        if (survey_id.equals(id)) {
                            JSONArray locations = survey.getJSONArray(LOCATION_STORE_LOCATIONS);
                            for(int j=0;j<locations.length();++j){
                                JSONObject location = locations.getJSONObject(j);
                                // A location without an integer id throws here, ending the search
                                // and skipping the save.
                                int location_id = location.getInt(LOCATION_STORE_ID);
                                if(location_id==geo_fence_id){
                                    location.put(LOCATION_STORE_ENTRY_TIME, entry_time);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
                saveLocationList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every stored survey whose id is not in survey_ids, with one deleteSurvey call, and
     * so one file save, per removal. survey_ids must not be null; an empty list removes every
     * survey.
     */
    public void cleanStorage(List<String> survey_ids) {
        try {
            synchronized (OBJECT_LOCK) {
                JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                // deleteSurvey swaps in a new array, but this loop keeps the old local reference,
                // so indices stay valid and each original entry is visited once.
                for (int i = 0; i < surveys.length(); ++i) {
                    JSONObject survey = surveys.getJSONObject(i);
                    String survey_id = survey.getString(LOCATION_STORE_SURVEY_ID);
                    if(!survey_ids.contains(survey_id)){
                        deleteSurvey(survey_id);
                    }
                }
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

	/**
	 * Stored at the top level of the store, not per survey, and saved at once.
	 */
	public void setUserLoggedIn(boolean logged_in) {
		try {
			synchronized (OBJECT_LOCK) {
				locationList.put(LOCATION_STORE_LOGGED_IN, logged_in);
				Log.d(TAG, "setUserLoggedIn: " + logged_in);
			}
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the flag was never set, because getBoolean throws for the missing key and
	 * the catch keeps the default.
	 */
	public boolean isUserLoggedIn() {
		boolean logged_in=false;
		try {
			synchronized (OBJECT_LOCK) {
				logged_in = locationList.getBoolean(LOCATION_STORE_LOGGED_IN);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "isUserLoggedIn: " + logged_in);
		return logged_in;
	}

    /**
     * Same lookup as setEntryTime, but without a null check: survey_id must not be null, since
     * equals is called on it.
     */
    public void storeTimerStart(String survey_id, int geo_fence_id, long timer_start_time){
        try {
            synchronized (OBJECT_LOCK) {
                JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                for (int i = 0; i < surveys.length(); ++i) {
                    JSONObject survey = surveys.getJSONObject(i);
                    String id = survey.getString(LOCATION_STORE_SURVEY_ID);
                    if (survey_id.equals(id)) {
                        JSONArray locations = survey.getJSONArray(LOCATION_STORE_LOCATIONS);
                        for (int j = 0; j < locations.length(); ++j) {
                            JSONObject location = locations.getJSONObject(j);
                            int location_id = location.getInt(LOCATION_STORE_ID);
                            if (location_id == geo_fence_id) {
                                location.put(LOCATION_STORE_TIMER_START, timer_start_time);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            saveLocationList();
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Appends the current time as Date.toString text to a top-level on_creates array, creating the
     * array on first use. Each call adds one entry, and only removeAllLocations clears them.
     */
    public void storeOnCreate() {
    	
    	try {
    		
    		
    		
            synchronized (OBJECT_LOCK) 
            {
            	 

                JSONArray on_creates = locationList.optJSONArray("on_creates");
                if(on_creates==null)
                {
                	on_creates = new JSONArray();
                }
                

                Date date = new Date(System.currentTimeMillis());
                on_creates.put(date.toString());
                
                locationList.put("on_creates", on_creates);
            }

        } catch(JSONException e){
            e.printStackTrace();
        }
    	
    	
    	// The save sits outside the try, so the file is rewritten even if building the entry
    	// failed.
    	saveLocationList();
    }
    
    /**
     * Sets the entered flag on one location; getGeoFenceFromJson later reads it with optBoolean,
     * so a flag never set reads as false.
     */
    public void storeEntered(String survey_id, int geo_fence_id, boolean entered){
        try {
            synchronized (OBJECT_LOCK) {
                JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                for (int i = 0; i < surveys.length(); ++i) {
                    JSONObject survey = surveys.getJSONObject(i);
                    String id = survey.getString(LOCATION_STORE_SURVEY_ID);
                    if (survey_id.equals(id)) {
                        JSONArray locations = survey.getJSONArray(LOCATION_STORE_LOCATIONS);
                        for (int j = 0; j < locations.length(); ++j) {
                            JSONObject location = locations.getJSONObject(j);
                            int location_id = location.getInt(LOCATION_STORE_ID);
                            if (location_id == geo_fence_id) {
                                location.put(LOCATION_STORE_ENTERED, entered);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            saveLocationList();
        } catch(JSONException e){
            e.printStackTrace();
        }
    }


	/**
	 * Same survey-then-location lookup as storeEntered, writing the triggered flag instead.
	 */
	public void storeTriggered(String survey_id, int geo_fence_id, boolean triggered) {
		try {

			synchronized (OBJECT_LOCK) {
				JSONArray surveys = locationList
						.getJSONArray(LOCATION_STORE_SURVEYS);
				for (int i = 0; i < surveys.length(); ++i) {
					JSONObject survey = surveys.getJSONObject(i);
					String id = survey.getString(LOCATION_STORE_SURVEY_ID);
					if (survey_id.equals(id)) {
						JSONArray locations = survey
								.getJSONArray(LOCATION_STORE_LOCATIONS);
						for (int j = 0; j < locations.length(); ++j) {
							JSONObject location = locations.getJSONObject(j);
							int location_id = location
									.getInt(LOCATION_STORE_ID);
							if (location_id == geo_fence_id) {
								location.put(LOCATION_STORE_TRIGGERED,
										triggered);
								break;
							}
						}
						break;
					}
				}
			}
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}      
    
	/**
	 * Clears entered on every location of the first matching survey, unlike storeEntered, which
	 * targets one location id.
	 */
	public void resetEntered(String survey_id) {
		try {

			synchronized (OBJECT_LOCK) {
				JSONArray surveys = locationList
						.getJSONArray(LOCATION_STORE_SURVEYS);
				for (int i = 0; i < surveys.length(); ++i) {
					JSONObject survey = surveys.getJSONObject(i);
					String id = survey.getString(LOCATION_STORE_SURVEY_ID);
					if (survey_id.equals(id)) {
						JSONArray locations = survey
								.getJSONArray(LOCATION_STORE_LOCATIONS);
						for (int j = 0; j < locations.length(); ++j) {
							JSONObject location = locations.getJSONObject(j);
							location.put(LOCATION_STORE_ENTERED, false);
						}
						break;
					}
				}
			}
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears triggered on every location of the first matching survey; survey_id must not be null.
	 */
	public void resetTriggered(String survey_id) {
		try {

			synchronized (OBJECT_LOCK) {
				JSONArray surveys = locationList
						.getJSONArray(LOCATION_STORE_SURVEYS);
				for (int i = 0; i < surveys.length(); ++i) {
					JSONObject survey = surveys.getJSONObject(i);
					String id = survey.getString(LOCATION_STORE_SURVEY_ID);
					if (survey_id.equals(id)) {
						JSONArray locations = survey
								.getJSONArray(LOCATION_STORE_LOCATIONS);
						for (int j = 0; j < locations.length(); ++j) {
							JSONObject location = locations.getJSONObject(j);
							location.put(LOCATION_STORE_TRIGGERED, false);
						}
						break;
					}
				}
			}
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}        
	
	

    /**
     * Same lookup as storeEntered, writing the diary_triggered flag that getGeoFenceFromJson reads
     * back.
     */
    public void storeDiaryTriggered(String survey_id, int geo_fence_id, boolean diary_triggered){
        try {
            synchronized (OBJECT_LOCK) {
                JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                for (int i = 0; i < surveys.length(); ++i) {
                    JSONObject survey = surveys.getJSONObject(i);
                    String id = survey.getString(LOCATION_STORE_SURVEY_ID);
                    if (survey_id.equals(id)) {
                        JSONArray locations = survey.getJSONArray(LOCATION_STORE_LOCATIONS);
                        for (int j = 0; j < locations.length(); ++j) {
                            JSONObject location = locations.getJSONObject(j);
                            int location_id = location.getInt(LOCATION_STORE_ID);
                            if (location_id == geo_fence_id) {
                                location.put(LOCATION_STORE_DIARY_TRIGGERED, diary_triggered);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            saveLocationList();
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Logs the location first, with a satellites count from its extras, which Bundle.getInt gives
     * as 0 when the key is absent. A null location is not logged but still goes through the lookup
     * below.
     */
    public void storeTriggerLocation(String survey_id, int geo_fence_id, Location trigger_location){

    	if(trigger_location!=null)
    	{
    		if(trigger_location.getExtras()!=null)
    		{
                ClientLog.info(TAG,"storeTriggerLocation : " +
                        "survey_id: " + survey_id + " " +
                        "geo-fence id: " + geo_fence_id + " " +
                        "trigger_location: " + trigger_location.toString() +
                        " Satellites: " + trigger_location.getExtras().getInt("satellites")
                );
    		}
    		else
    		{
                ClientLog.info(TAG,"storeTriggerLocation : " +
                                "survey_id: " + survey_id + " " +
                                "geo-fence id: " + geo_fence_id + " " +
                                "trigger_location: " + trigger_location.toString() +
                                " Satellites: NULL"
                );    			
    		}	
    		
    		

    	}  
        try {
            synchronized (OBJECT_LOCK) {
                JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
                for (int i = 0; i < surveys.length(); ++i) {
                    JSONObject survey = surveys.getJSONObject(i);
                    String id = survey.getString(LOCATION_STORE_SURVEY_ID);
                    if (survey_id.equals(id)) {
                        JSONArray locations = survey.getJSONArray(LOCATION_STORE_LOCATIONS);
                        for (int j = 0; j < locations.length(); ++j) {
                            JSONObject location = locations.getJSONObject(j);
                            int location_id = location.getInt(LOCATION_STORE_ID);
                            if (location_id == geo_fence_id) {
                                // The location is stored as its toString text, not as separate
                                // fields. A null location removes the stored text.
                                location.put(LOCATION_STORE_TRIGGER_LOCATION, trigger_location != null ? trigger_location.toString() : null);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            saveLocationList();
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

	/**
	 * Replaces each survey's locations with the array from its geo-fence resource file. Unlike the
	 * other methods it passes JSONException to the caller, so a survey without survey_id stops the
	 * loop and skips the save, leaving changes to earlier surveys in memory only.
	 */
	public void addGeoFencesFromResources() throws JSONException {
		synchronized (OBJECT_LOCK){
			JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
			for (int i = 0; i < surveys.length(); ++i) {
				JSONObject survey = surveys.getJSONObject(i);
				String survey_id = survey.getString(LOCATION_STORE_SURVEY_ID);

				String resource_id = survey.optString(LOCATION_STORE_GEO_FENCES_RESOURCE_ID);

				if(resource_id!=null) {
					// The resource name is built from both ids; survey 12 with resource 7 gives
					// __ls(12,7).
					String resource_name = "__ls("+ survey_id +"," + resource_id + ")";
					long file_start = System.currentTimeMillis();
					// File.lastModified returns 0 for a file that does not exist, so such a file
					// never passes the newer-than check below.
					File geo_fences_json_file = ResourceFileStore.getResourceFile(resource_name);
					long file_stop = System.currentTimeMillis();
					Log.d(TAG, "Got geo-fences resource file for survey with id: "  + survey_id + " in " +  (file_stop - file_start) + "ms.");

					long geofences_last_modified = survey.optLong(LOCATION_STORE_GEO_FENCES_LAST_MODIFIED);

					// Geo-fences are reloaded only when the resource file is newer than the stored
					// stamp. A survey with no stamp reads as 0, so any existing file loads. The
					// stamp saved is the load time, not the file's own time. A file that does not
					// load keeps the fences and the stamp, so it is tried again.
					if((geo_fences_json_file.lastModified() - geofences_last_modified) > 0){
						long start = System.currentTimeMillis();
						JSONArray geo_fences = loadGeoFencesJsonFile(geo_fences_json_file);
						if (geo_fences != null) {
							// The whole locations array is replaced, so flags such as entered or
							// triggered stored on the old locations are dropped unless the file
							// carries them.
							survey.put(LOCATION_STORE_LOCATIONS,geo_fences);
							survey.put(LOCATION_STORE_GEO_FENCES_LAST_MODIFIED,System.currentTimeMillis());
						}
						long stop = System.currentTimeMillis();
						Log.d(TAG, "Added geo-fences for survey with id: "  + survey_id + " in " +  (stop - start) + "ms.");
					}
				}
			}
		}
		saveLocationList();
	}

	/**
	 * Reads a file whose top level must be a JSON array, using the same partial-read loop as
	 * loadLocationList. It returns null on a missing file, short read or bad JSON, and the caller
	 * then keeps the old locations.
	 */
	private JSONArray loadGeoFencesJsonFile(File file){
		JSONArray geofences = null;
		byte[] buffer = new byte[(int) file.length()];

		InputStream input = null;
		try
		{
			input = new FileInputStream( file );
			int offset = 0;
			int rcount = input.read( buffer, 0, buffer.length );
			while ( rcount != -1 && offset < buffer.length )
			{
				offset += rcount;
				rcount = input.read( buffer, offset,
						buffer.length - offset );
			}

			if ( offset != file.length() )
				throw new Exception( "Could not read file." );

			String json_string = new String( buffer, "UTF-8" );
			geofences = new JSONArray(json_string);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( input != null ) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return geofences;
	}


	/**
	 * Saves the trigger fence name and coordinates on the survey itself, overwriting any earlier
	 * values. survey_id and trigger_location must not be null; the resulting NullPointerException
	 * is not caught here.
	 */
	public void storeTriggerInformation(String survey_id, String geo_fence_name, Location trigger_location) {
		try {
			synchronized (OBJECT_LOCK) {
				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
				for (int i = 0; i < surveys.length(); ++i) {
					JSONObject survey = surveys.getJSONObject(i);
					String id = survey.getString(LOCATION_STORE_SURVEY_ID);
					if (survey_id.equals(id)) {

						survey.put(LOCATION_STORE_TRIGGER_GEO_FENCE_NAME, geo_fence_name);

						survey.put(LOCATION_STORE_TRIGGER_LOCATION_LATITUDE, trigger_location.getLatitude());
						survey.put(LOCATION_STORE_TRIGGER_LOCATION_LONGITUDE, trigger_location.getLongitude());
						// getAccuracy returns a float, which is stored widened to a double;
						// getTriggerInformation reads it back with optDouble.
						survey.put(LOCATION_STORE_TRIGGER_LOCATION_ACCURACY, trigger_location.getAccuracy());

						break;
					}
				}
			}
			saveLocationList();
		} catch(JSONException e){
			e.printStackTrace();
		}
	}


	/**
	 * Returns a new object, never null; it stays empty when no survey matches.
	 */
	public JSONObject getTriggerInformation(String survey_id) {
		JSONObject trigger_info = new JSONObject();
		try {
			synchronized (OBJECT_LOCK) {
				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
				for (int i = 0; i < surveys.length(); ++i) {
					JSONObject survey = surveys.getJSONObject(i);
					String id = survey.getString(LOCATION_STORE_SURVEY_ID);
					if (survey_id.equals(id)) {
						trigger_info.put(LOCATION_STORE_TRIGGER_GEO_FENCE_NAME,survey.optString(LOCATION_STORE_TRIGGER_GEO_FENCE_NAME));

						// A survey without stored coordinates gives NaN from optDouble;
						// JSONObject.put rejects NaN with a JSONException, so the catch returns
						// the object holding only the fence name.
						trigger_info.put(LOCATION_STORE_TRIGGER_LOCATION_LATITUDE,survey.optDouble(LOCATION_STORE_TRIGGER_LOCATION_LATITUDE));
						trigger_info.put(LOCATION_STORE_TRIGGER_LOCATION_LONGITUDE,survey.optDouble(LOCATION_STORE_TRIGGER_LOCATION_LONGITUDE));
						trigger_info.put(LOCATION_STORE_TRIGGER_LOCATION_ACCURACY,survey.optDouble(LOCATION_STORE_TRIGGER_LOCATION_ACCURACY));

						break;
					}
				}
			}
		} catch(JSONException e){
			e.printStackTrace();
		}
		return trigger_info;
	}



}
