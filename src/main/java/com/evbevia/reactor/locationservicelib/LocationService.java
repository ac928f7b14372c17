/*
 * Runs as an Android service that drives geofence tracking through the GeoFenceManager singleton.
 * On creation it loads the stored geofences and starts tracking, but only if the user is logged
 * in. It also schedules a wakeup alarm that starts this service again every 30 seconds. Bound
 * clients get the instance through LocationBinder and call the public methods to replace fences,
 * start or stop tracking, or refresh request intervals. On destroy, tracking stops and the tracked
 * location list is saved.
 */
package com.evbevia.reactor.locationservicelib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.Console;

import java.util.ArrayList;
import java.util.List;

public class LocationService extends Service {
    private static final String TAG = "LocationService";
    private GeoFenceManager geoFenceManager = GeoFenceManager.getInstance();
	private final IBinder binder = new LocationBinder();
		
	@Override
    public void onCreate() {
        Console.println("LocationService, onCreate.");
        Log.d(TAG,"LocationService, onCreate.");
        ClientLog.details(TAG, "onCreate");
        
        initGeoFencing();
        
		
        // restart this service every 30 seconds
        Intent nIntent = new Intent(this, LocationService.class);  
		// Request code 0 and the same explicit intent give the same PendingIntent each time, so
		// the cancel below removes any earlier alarm before a new one is set.
		PendingIntent pi = PendingIntent.getService(this,0, nIntent,0);  
		AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);  
		am.cancel(pi);  
		// RTC_WAKEUP fires from now, every 30000 ms, even while the device sleeps. Each firing
		// calls startService; if the system has killed the service, this recreates it and runs
		// onCreate again.
		am.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(), 30000, pi);  
       
            
    }
	
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) { 
      // START_STICKY asks the system to recreate the service after it is killed for memory.
      return START_STICKY;
    }
  
    @Override
    public void onDestroy() {
        Console.println("LocationService.onDestroy.");
        Log.d(TAG, "LocationService.onDestroy.");
        ClientLog.details(TAG, "onDestroy");
        
        if (geoFenceManager != null) {
        	geoFenceManager.stopTracking();
        }
        
		TrackedLocationsStore tls = TrackedLocationsStore.getInstance();
		// Persists the tracked locations so they survive the service being destroyed.
		tls.saveLocationList(); 
    }
	
    @Override
    public IBinder onBind(Intent intent) {
        Console.println("LocationService.onBind.");  
        Log.d(TAG, "LocationService.onBind");
        return binder;
    }
    
    /**
     * Client Service is rebinding 
     */
    @Override
    public void onRebind(Intent intent) {
    	Console.println("LocationService.onReBind");
    	Log.d(TAG, "LocationService.onReBind");
    }
    
   
    
    /**
     * Starts geofence tracking when the user is logged in
     */
    private void initGeoFencing() {
    	LocationStore ls = LocationStore.getInstance();
    	// When no user is logged in, tracking is left as it was and no fences are loaded.
    	if (ls.isUserLoggedIn()) {
    		// Stopping first lets the fresh fence list and intervals take effect on a clean start.
    		geoFenceManager.stopTracking();
    		addGeoFences();
    		geoFenceManager.updateLocationRequestIntervals();
    		geoFenceManager.startTracking();
    	}
    }
	
	public void addGeofences(List<GeoFence> geofences) { 
		if (geoFenceManager != null) {
			geoFenceManager.setGeofences(geofences); 
		}
	}
	
	public void addGeoFences() {
		LocationStore ls = LocationStore.getInstance();
    	List<GeoFence> geo_fences = ls.getGeoFences();
    	
    	// A null list from the store becomes an empty list, so the manager's fences are cleared
    	// rather than left stale.
    	if (geo_fences == null) {
    		geo_fences = new ArrayList<GeoFence>();
    	}
    	if (geoFenceManager != null) {
    		geoFenceManager.setGeofences(geo_fences);
    	}
	}
	
    public void startTracking() {
    	if (geoFenceManager != null) {
    		geoFenceManager.updateLocationRequestIntervals();
    		// Unlike initGeoFencing, this path starts tracking through the manager's handler
    		// variant.
    		geoFenceManager.startTrackingInHandler();
    		ClientLog.details(TAG, "startTracking"); 
    	}  	
    }
    
    public void stopTracking() {
    	if (geoFenceManager != null) {
    		geoFenceManager.stopTracking();
    		ClientLog.details(TAG, "stopTracking");
    	}
    }
    
    public boolean isTracking() {
    	return geoFenceManager != null ? geoFenceManager.isTracking() : false;
    }
    
    public void delegateLocationRequestIntervalsUpdate() {
    	if (geoFenceManager != null) {
    		geoFenceManager.updateLocationRequestIntervals();
    	}
    }
    
    
    
	 public class LocationBinder extends Binder {
	        /**
	         * Package-private, so only classes in this package can reach the service instance
	         * through the binder.
	         */
	        LocationService getService() {
	            // Return this instance of LocationService so clients can call public methods
	            return LocationService.this;
	        }
	 }  

    
   
}
