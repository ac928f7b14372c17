package com.evbevia.reactor.locationservicelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages geo-fences and tracks geo-fence triggers.
 */
public class GeoFenceManager {

	private static final String TAG = "GeoFenceManager";
	
	private static final Object OBJECT_LOCK = new Object();
	
	/**
	 * Time units in milliseconds.
	 */
	private static final long SECONDS = 1000;
	private static final long MINUTES = 60000;
	/**
	 * Milliseconds currently requested from the provider.
	 */
	private long currentRequestInterval;
	/**
	 * Wall-clock milliseconds when the interval was last set or reviewed.
	 */
	private long requestIntervalSetTime;
	private String usingProvider;
	private boolean isTracking;
	
	private LocationManager locationManager;
	private Timer geofenceTimer;
	private GeoFenceTimerTask checkGeoFencesTask = null;
	private ProviderEnabledCheckTask providerEnabledCheckTask = null;
	private Location currentBestLocation;
	private List<GeoFence> geofences;
	private Context applicationContext;
	private TimerManager timerManager;
	private List<LocationRequestInterval> intervals;
	
	private static class GeoFenceManagerHolder {
		/**
		 * Built on the first getInstance call. Class initialisation makes this happen once.
		 */
		public static  final GeoFenceManager INSTANCE = new GeoFenceManager();
	}
	
	/**
	 * Singleton 
	 * @return Instance of the GeoFenceManager class.
	 */
	public static GeoFenceManager getInstance() {
		return GeoFenceManagerHolder.INSTANCE;
	}
	
	private GeoFenceManager() {
		
		geofences = new ArrayList<GeoFence>();
		// Re4ctorApplication.currentApp must be set before the first getInstance call.
		applicationContext = Re4ctorApplication.currentApp.getApplicationContext();
		timerManager = TimerManager.getInstance();
		intervals = new ArrayList<LocationRequestInterval>();
		
	}
	
	@SuppressLint("HandlerLeak")
	private Handler locationRequestHandler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			try {
				// Every sender stores the interval under this key. Removing updates first keeps a
				// single registration for the listener.
				long request_interval = msg.getData().getLong("request_interval");
				locationManager.removeUpdates(locationListener);
				locationManager.requestLocationUpdates(usingProvider, request_interval, 0, locationListener);
			} catch (Exception e) {
				Log.d(TAG, "Could not request location updates.");
			}
		}
	};
	
	
	@SuppressLint("HandlerLeak")
	private Handler startTrackingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			startTracking();
		}
	};
	
	/**
	 * Send a handler message that requests tracking to start. The reason a handler
	 * is used is to make sure that GPS request updates are made on the main thread.
	 */
	public void startTrackingInHandler() {
		Message msg = startTrackingHandler.obtainMessage();
		startTrackingHandler.sendMessage(msg);
	}
	
	/**
	 * Start tracking location data. This function will only work if GPS use is accepted
	 * and there is at least one geo-fence in the GeoFenceManager. 
	 * @return true if search for location data could be initiated.
	 */
	public boolean startTracking() {
		
		boolean started = false;
		
		// A null status is treated like a refusal and tracking is not started.
		Boolean is_accepted_status = LumiCompassLibPlugin.getDataAsBoolean("gps_accepted");
		
		GeoSettingsCache geo_settings_cache = GeoSettingsCache.getInstance();
		
		if (is_accepted_status != null) {
			
			boolean is_accepted = is_accepted_status.booleanValue();
			
			if (!is_accepted || geofences.size() <= 0 || !geo_settings_cache.getGeoSettingsCacheState()) {
				Log.d(TAG, "GPS is not accepted, tracking not started or there are no geo-fences to track.");
				return started;
			}
		
		} else {
			return started;
		}
		
		boolean started_coarse = true;
		
		if (locationManager == null) {
			locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
		}
		
		// The coarse lookup runs only when the fine lookup found no provider or no last known fix.
		// Both only seed currentBestLocation.
		if (!tryWithFineLocation()) {
			started_coarse = tryWithCoarseLocation();
		}
		
		// Force the use of a fine location provider every time for now.
		long request_interval = determineBestInitialTrackingMethod();
		startGeoFenceTask(request_interval);		
		
		// Only the GPS provider is watched.
		startProviderEnabledCheckTask(LocationManager.GPS_PROVIDER);
		
		started = true;
		
		isTracking = true;
		
		return started;
	}
		
	/**
	 * Stops the location updates from the location manager. Use this when no more geo-fences
	 * are being tracked.
	 */
	public void stopTracking() {
		// Tasks are cancelled and purge drops them from the queue. The Timer itself is kept and
		// reused by getTimer.
		removeUpdates();
		if (checkGeoFencesTask != null) {
			checkGeoFencesTask.cancel();
		}
		
		if (providerEnabledCheckTask != null) {
			providerEnabledCheckTask.cancel();
		}
		
		if (geofenceTimer != null) {
			geofenceTimer.purge();
		}
		
		isTracking = false;
		
		timerManager.stopTimers();
		
		TrackedLocationsStore store = TrackedLocationsStore.getInstance();
		// Tracked locations are saved after all updates and timers have stopped.
		store.saveLocationList();
	}
	
	/**
	 * Try to get a lower-accuracy but power-saving location.
	 * 
	 * @return True if any provider for coarse level accuracy was found.
	 */
	private boolean tryWithCoarseLocation() {
		
		boolean found_provider = false;
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		String coarse_provider = locationManager.getBestProvider(criteria, true);

		Log.d(TAG, "GeoFenceManager: Best coarse accuracy provider: " + coarse_provider);
		if (coarse_provider == null) {
			Log.d(TAG, "GeoFenceManager: No coarce accuracy location provider found!");
		} else {
			Log.d(TAG, "GeoFenceManager: Found " + coarse_provider + " provider.");
			Location coarse_last_known_location = locationManager.getLastKnownLocation(coarse_provider);
			if (coarse_last_known_location == null) {
				Log.d(TAG, "GeoFenceManager: No last known location found with provider: " + coarse_provider);
			} else {
				if (isBetterLocation(coarse_last_known_location)) {
					// Written under the lock because checkGeoFences reads it from the timer
					// thread.
					synchronized(OBJECT_LOCK) {
						currentBestLocation = coarse_last_known_location;
					}
					addTrackedLocation(coarse_last_known_location);
				}
				found_provider = true;
			}
		}
		
		return found_provider;
	}
	
	/**
	 * Try and get a higher-accuracy location from a location provider (e.g. GPS). 
	 * 
	 * @return True if any provider for fine level accuracy was found.
	 */
	
	private boolean tryWithFineLocation() {
		
		boolean found_provider = false;
		
		Criteria fine_criteria = new Criteria();
		fine_criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String fine_provider = locationManager.getBestProvider(fine_criteria, true);
		
		Log.d(TAG, "GeoFenceManager: Best fine accuracy provider: " + fine_provider);
		
		if (fine_provider == null) {
			Log.d(TAG, "GeoFenceManager: No fine accuracy location provider found!");
		} else {
			
			Log.d(TAG, "GeoFenceManager: Found " + fine_provider + " provider.");
			Location fine_last_known_location = locationManager.getLastKnownLocation(fine_provider);
			
			if (fine_last_known_location == null) {
				Log.d(TAG, "GeoFenceManager: No last known location found with provider: " + fine_provider);
			} else {
				if (isBetterLocation(fine_last_known_location)) {
					synchronized(OBJECT_LOCK) {
						currentBestLocation = fine_last_known_location;
					}
					addTrackedLocation(fine_last_known_location);
				}
				
				found_provider = true;
			}
		}
		
		return found_provider;
	}
	
	/**
	 * Requests location updates from a fine location provider regardless of when the
	 * latest location was found.
	 * @return The request interval used, or 0 if no fine location provider was found.
	 */
	private long determineBestInitialTrackingMethod() {
		long time_delta;
		
		long time_now = System.currentTimeMillis();
		
		if (currentBestLocation == null) {
			
		}
		
		if (currentBestLocation != null) {
		    time_delta = time_now - currentBestLocation.getTime();
		} else {
			// Should just be an arbitrary long value.
			time_delta = 100*MINUTES;
		}
		
		float distance_to_closest = checkGeoFences();
		
		long request_interval;
		// NaN gets the same one-minute interval as the NaN branch of getLocationRequestInterval.
		if (Float.isNaN(distance_to_closest)) {
			request_interval = 1*MINUTES;
		} else {
			request_interval = getLocationRequestInterval(distance_to_closest);	
		}
		
		Criteria fine_criteria = new Criteria();
		fine_criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String fine_provider = locationManager.getBestProvider(fine_criteria, true);
		
		Log.d(TAG, "GeoFenceManager: Best fine accuracy provider: " + fine_provider);
		
		if (fine_provider == null) {
			Log.d(TAG, "GeoFenceManager.determineBestTrackingMethod: No fine accuracy location provider found!");
			// 0 tells the caller no fine provider exists. Tracking is still marked as started.
			request_interval = 0;
		} else {
			Log.d(TAG, "GeoFenceManager.determineBestTrackingMethod: Found " + fine_provider + " provider.");
			Log.d(TAG, "GeoFenceManager.determineBestTrackingMethod: Requesting updates with interval: " + request_interval);
			ClientLog.debug(TAG, "determineBestInitialTrackingMethod : request interval: " + request_interval);
			// The set time and interval are recorded here so revalidateRequestInterval waits one
			// full interval before any change.
			requestIntervalSetTime = System.currentTimeMillis();
			currentRequestInterval = request_interval;
			usingProvider = fine_provider;
			ClientLog.debug(TAG, "determineBestInitialTrackingMethod : provider: " + fine_provider);
			locationManager.requestLocationUpdates(fine_provider, request_interval, 0, locationListener);
		}
		return request_interval;
	}

	/**
	 * Determine if request interval needs to be updated.
	 */
	private void revalidateRequestInterval(float distance_to_closest) {
		
		long time_now = System.currentTimeMillis();
		
		long time_delta = time_now - requestIntervalSetTime;
		
		Log.d(TAG, "Time since the last request interval was set: " + time_delta/SECONDS + " seconds.");
		
		Log.d(TAG, "Current request interval: " + currentRequestInterval/SECONDS + " seconds.");
		
		// The interval is only reconsidered once the current one has fully elapsed. With a 20 s
		// interval and a check every 5 s, that is about every fourth check. The set time is reset
		// even when the interval stays the same.
		if (time_delta > currentRequestInterval) {
			// Check if we should change the request interval.
			long request_interval = getLocationRequestInterval(distance_to_closest);
			Log.d(TAG, "Changing request interval to: " + request_interval);
			requestIntervalSetTime = System.currentTimeMillis();
			if (currentRequestInterval != request_interval) {
				currentRequestInterval = request_interval;
				Message msg = locationRequestHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putLong("request_interval", request_interval);
				msg.setData(bundle);
				locationRequestHandler.sendMessage(msg);
			}
		}
	}
	
	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @return True if this is a better location
	  */
	private boolean isBetterLocation(Location location) {
		boolean better = false;
		
		if (currentBestLocation == null) {
		    // A new location is always better than no location
			better = true;
		} else {
			
			Date best_location_date = new Date(currentBestLocation.getTime());
			Log.d(TAG, "Current best location is from: " + best_location_date);
			
			// Check whether the new location fix is newer or older.
		    long timeDelta = location.getTime() - currentBestLocation.getTime();
		    // Two minutes is 120000 ms. A fix more than that newer always wins, and one more than
		    // that older always loses.
		    boolean isSignificantlyNewer = timeDelta > 2 * MINUTES;
		    boolean isSignificantlyOlder = timeDelta < -2 * MINUTES;
		    boolean isNewer = timeDelta > 0;
		    
		    if (isSignificantlyNewer) {
		        better = true;
		    // If the new location is more than two minutes older, it must be worse
		    } else if (isSignificantlyOlder) {
		        better = false;
		    } else {
			    // Check whether the new location fix is more or less accurate    
			    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			    boolean isMoreAccurate = accuracyDelta < 0;
			    boolean isLessAccurate = accuracyDelta > 0;

			    // Check if the old and new location are from the same provider
			    boolean isFromSameProvider = isSameProvider(location.getProvider(),
			            currentBestLocation.getProvider());

			    // Determine if the location is better
			    if (isMoreAccurate) {
			        better = true;
			    } else if (isNewer && !isLessAccurate) {
			        better = true;
			    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			        better = true;
			    }
		    }
		}
		
		
	    return better;
	}
	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers compare as equal.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

	/**
	 * Returns NaN when there are no fences, no fix, or the fix accuracy is worse than 1000 m.
	 * Otherwise it returns the smallest distance in metres to a fence still relevant for tracking.
	 */
	private float checkGeoFences() {
		
		float distance_to_closest;
		
		synchronized (OBJECT_LOCK) {
			
			if (geofences.size() == 0) {
				distance_to_closest = Float.NaN;
			} else if (currentBestLocation == null) {
				distance_to_closest = Float.NaN;
			} else if (currentBestLocation.getAccuracy() > 1000) {
				// Don't store or use insignificant selections.
				distance_to_closest = Float.NaN;
			} else {
				// The Float.MAX_VALUE sentinel is turned into NaN below when every fence was
				// skipped.
				distance_to_closest = Float.MAX_VALUE;
				
				LocationStore location_store = LocationStore.getInstance();
				
				for( GeoFence geo_fence : geofences) {
					
					if (geo_fence.hasTriggered()) {
						continue;
					}
					
					Location geo_fence_location = geo_fence.getAsLocation();
					
					float distance = geo_fence_location.distanceTo(currentBestLocation);
					
					// This test is strict, so a fix exactly on the radius counts as outside.
					if (distance < geo_fence.getRadius()) {						
						if (!geo_fence.isEntered()) {
							location_store.storeEntered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);
							geo_fence.setEntered(true);
							ClientLog.info(TAG, "checkGeoFences setEntered" 
										+ " : entered: " + true 
										+ " survey_id: " + geo_fence.getSurveyId() 
										+ " geo-fence id: " + geo_fence.getGeoFenceId());
						}
						if (timerManager.whenInsideGeoFence(geo_fence, currentBestLocation)) {
							if (!geo_fence.isDiaryTriggered()) {
								// The in-memory flags and the stored state are set before the
								// survey is triggered. After that, the fence is skipped by the
								// hasTriggered check on later passes.
								geo_fence.setTriggered(true);
								geo_fence.setTriggerLocation(currentBestLocation.toString());
								location_store.storeTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);
								location_store.storeTriggerLocation(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), currentBestLocation);
								geo_fence.setDiaryTriggered(true);
								location_store.storeDiaryTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);
								
								boolean is_visited = location_store.isVisited(geo_fence.getSurveyId());
								// When the survey was already visited, no survey is triggered and
								// the fence still counts towards the closest distance.
								if (!is_visited) {
									ClientLog.debug(TAG, "whenInsideGeoFence == true. " + geo_fence.toString());
									location_store.storeTriggerInformation(geo_fence.getSurveyId(), geo_fence.getName(), currentBestLocation);
									LocationServiceLibPlugin.triggerSurvey(geo_fence);
									Log.d(TAG, "Reached a geo-fence. Latitude: " + geo_fence.getLatitude() + " Longitude: " + geo_fence.getLongitude() + " Radius: " + geo_fence.getRadius() + " Survey id: " + geo_fence.getSurveyId());
									// A triggered geo-fence does not count towards the closest distance.
									continue;
								}
							} else {
								continue;
							}
						}
					} else {
						
						if (geo_fence.isEntered()) {
							timerManager.onExitGeoFence(geo_fence, currentBestLocation);
							geo_fence.setEntered(false);
							ClientLog.info(TAG, "checkGeoFences setEntered" 
										+ " : entered: " + false 
										+ " survey_id: " + geo_fence.getSurveyId() 
										+ " geo-fence id: " + geo_fence.getGeoFenceId());
							location_store.storeEntered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), false);
						}
						
						if (geo_fence.isDiaryTriggered()) {
							geo_fence.setDiaryTriggered(false);
							location_store.storeDiaryTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), false);
						}
						
					}
					
					if (distance < distance_to_closest) {
						distance_to_closest = distance;
					}
				}
				
				if (distance_to_closest == Float.MAX_VALUE) {
					distance_to_closest = Float.NaN;
				} else {
					Log.d(TAG, "Distance to closest geo-fence: " + distance_to_closest);
				}
				
			}
		}
		return distance_to_closest;
	}
	
	private void startGeoFenceTask(long check_interval) {
		checkGeoFencesTask = new GeoFenceTimerTask();
		long interval = 5 * SECONDS;
		// The first check runs after 1 s, and checks then repeat every 5 s.
		getTimer().schedule(checkGeoFencesTask, SECONDS, interval);
	}

	/**
	 * Precedence is the shortest tracking period by its natural order, then the first configured
	 * range with start <= distance < end, then the fixed table. Example: 1500 m with no periods or
	 * ranges gives 30 seconds.
	 */
	private long getLocationRequestInterval(float distance_to_closest) {
		
		long interval;
		
		// Check if there are any defined tracking periods.
		TrackedLocationsStore tracked_locations_store = TrackedLocationsStore.getInstance();
		
		List<TrackingPeriod> tracking_periods = tracked_locations_store.getTrackingPeriods(false);
		
		if (tracking_periods.size() > 0) {
		
			TrackingPeriod tracking_period = Collections.min(tracking_periods);
			
			if (tracking_period.getInterval() == 0 || 
					tracking_period.getInterval() == Long.MAX_VALUE) {
				// No usable tracking period interval, fall back to the distance based intervals.
			} else {
				return tracking_period.getInterval();
			}
		}
		
		if (intervals.size() > 0) {
			for (LocationRequestInterval location_interval : intervals) {
				if (distance_to_closest >= location_interval.getIntervalStart() && distance_to_closest < location_interval.getIntervalEnd()) {
					return location_interval.getRequestInterval();
				}
			}
		}
		
		// NaN fails every comparison, so it skips the configured ranges and each distance band
		// here and lands on the one-minute branch. Negative values fall into the first band.
		if (distance_to_closest < 50) {
			interval = 5 * SECONDS;
		} else if (distance_to_closest >= 50 && distance_to_closest < 100) {
			interval = 10 * SECONDS;
		} else if (distance_to_closest >= 100 && distance_to_closest < 1000) {
			interval = 20 * SECONDS;
		} else if (distance_to_closest >= 1000 && distance_to_closest < 2000) {
			interval = 30 * SECONDS;
		} else if (distance_to_closest >= 2000 && distance_to_closest < 5000) {
			interval = 60 * SECONDS;
		} else if (distance_to_closest >= 5000 && distance_to_closest < 10000) {
			interval = 2 * MINUTES;
		} else if (distance_to_closest >= 10000 && distance_to_closest < 20000) {
			interval = 10 * MINUTES;
		} else if (distance_to_closest >= 20000) {
			interval = 30 * MINUTES;
		} else if (Float.isNaN(distance_to_closest)) {
			// NaN meaning there is no usable best location or no geo-fence to measure against.
			interval = 1 * MINUTES;
		} else {
			interval = 10 * MINUTES;
		}
		
		return interval;
	}
	
	/**
	 * Replaces the current set of geo-fences with the given list.
	 * @param geofences Replaces the current set of geo-fences.
	 */
	public void setGeofences(List<GeoFence> geofences) {
		// checkGeoFences iterates under the same lock, so the list is never swapped mid-pass. The
		// given list is kept as is.
		synchronized(OBJECT_LOCK) {
			this.geofences = geofences;
		}
		// Trigger tasks are checked against the new list even when tracking is off.
		timerManager.checkTriggerTasks(geofences);
		if (isTracking) {
			revalidateOnGeofenceUpdate();
		}
	}
	
	/**
	 * Always check if isTracking() returns true before setting the geo-fences. In some cases it
	 * might not.
	 * @return true if tracking is started.
	 */
	public boolean isTracking() {
		return isTracking;
	}
	
	private void revalidateOnGeofenceUpdate() {
		float distance_to_closest = checkGeoFences();	
		long request_interval = getLocationRequestInterval(distance_to_closest);
		// A geo-fence update can only shorten the interval at once. A longer interval waits for
		// the periodic revalidation in the check task.
		if (request_interval < currentRequestInterval) {
			Log.d(TAG, "Changing request interval to: " + request_interval);
			requestIntervalSetTime = System.currentTimeMillis();
			currentRequestInterval = request_interval;
			Message msg = locationRequestHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putLong("request_interval", request_interval);
			msg.setData(bundle);
			locationRequestHandler.sendMessage(msg);
		}
	}
	
	private class GeoFenceTimerTask extends TimerTask {
		private float closest_distance;
		@Override
		public void run() {
			
			// Only fences inside their publish dates are kept. When none remain, tracking stops
			// and the run ends there, so no new request interval is posted.
			List<GeoFence> valid_geo_fences = new ArrayList<GeoFence>();
			
			// Under the lock, so a list set by setGeofences meanwhile is not replaced by the
			// filtered old one.
			synchronized (OBJECT_LOCK) {
				for( GeoFence geo_fence : geofences) {
					boolean includeFence = LocationServiceLibPlugin.checkStartAndStopPublishDates(geo_fence);
					if (includeFence) {
						valid_geo_fences.add(geo_fence);
					} 
				}
				
				geofences = valid_geo_fences;
			}
			
			if (geofences.size() == 0) {
				stopTracking();
				return;
			}
			
			closest_distance = checkGeoFences();	
		
			revalidateRequestInterval(closest_distance);
	
		}
	}	
	
	/**
	 * Listener for location updates from the location service.
	 */
	private LocationListener locationListener = new LocationListener() {

		private boolean gps_disabled = false;
		
	    @Override
	    public void onLocationChanged(Location location) {
			// Called when a new location is found by the requested provider.
	    	Log.d(TAG, "New " + location.getProvider() + " update. Latitude: " + location.getLatitude() + " Longitude: " + location.getLongitude());
	    	// A GPS fix clears the flag so a later disable switches providers again.
	    	if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
	    		gps_disabled = false;
	    	}
	    	if (isBetterLocation(location)) {
				synchronized (OBJECT_LOCK) {
					currentBestLocation = location;
				}
				addTrackedLocation(location);		
			}
	    }

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    	if (status == LocationProvider.OUT_OF_SERVICE || extras.getInt("satellites") == 0) {
	    		ClientLog.debug(TAG, "onStatusChanged: provider: " + provider + " status: " + status + " satellites: " + extras.getInt("satellites"));
	    	}
	    }

	    @Override
	    public void onProviderEnabled(String provider) {
	    	
	    	// When GPS comes back, updates return to GPS with the current interval.
	    	if (provider.equals(LocationManager.GPS_PROVIDER)) {
	    		gps_disabled = false;
	    		locationManager.removeUpdates(this);
				locationManager.requestLocationUpdates(provider, currentRequestInterval, 0, this);
	    		//resetting provider to gps
	    		usingProvider = provider;
				Log.d(TAG, "GeoFenceManager: GPS provider enabled.");
	    	}
	    }
	    
		/**
		 * Handles the disabling of the GPS provider by switching to the best enabled provider.
		 */
	    @Override
	    public void onProviderDisabled(String provider) {
	    	
	    	ClientLog.info(TAG, "onProviderDisabled : Provider: " + provider);
	    	
	    	// The flag ignores repeated disable callbacks until a GPS fix or enable clears it.
	    	if (provider.equals(LocationManager.GPS_PROVIDER) && !gps_disabled) {
	    		gps_disabled = true;
	    		
	    		Criteria criteria = new Criteria();
	    		criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    		String new_best_provider = locationManager.getBestProvider(criteria, true);
	    		
	    		// With no other provider enabled, the updates stay with GPS until it comes back.
	    		if (new_best_provider != null) {
	    			locationManager.removeUpdates(this);
	    			locationManager.requestLocationUpdates(new_best_provider, currentRequestInterval, 0, this);
	    			usingProvider = new_best_provider;
	    		}
	    		Log.d(TAG, "GeoFenceManager: GPS provder disabled. Using provider: " + new_best_provider);
	    	} 
	    }
	};
	
	/**
	 * Check if the location providers are enabled. Especially the gps.
	 * @param provider
	 */
	private void startProviderEnabledCheckTask(String provider) {
		providerEnabledCheckTask = new ProviderEnabledCheckTask(provider);
		// The first check runs after one minute, then one runs every minute.
		long delay = 1*MINUTES;
		long interval = 1*MINUTES;
		getTimer().schedule(providerEnabledCheckTask, delay, interval);
	}
	
	private class ProviderEnabledCheckTask extends TimerTask {
		private String provider;
		public ProviderEnabledCheckTask(String provider) {
			this.provider = provider;
		}
		@Override
		public void run() {
			// If GPS is enabled while another provider is in use, updates are re-requested through
			// the handler. usingProvider is set first, because the handler reads it.
			if (locationManager.isProviderEnabled(provider)) {
				if (usingProvider != null && !usingProvider.equals(provider)) {
					usingProvider = provider;
					Message msg = locationRequestHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putLong("request_interval", currentRequestInterval);
					msg.setData(bundle);
					locationRequestHandler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Created lazily. Both tasks share this one Timer and so run one after another on its thread.
	 */
	private Timer getTimer() {
		if (geofenceTimer == null) {
			geofenceTimer = new Timer();
		}
		return geofenceTimer;
	}
	
	private void removeUpdates() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
	
	/**
	 * A long toast, useful for debugging.
	 * @param text
	 */
	public void showToast(final CharSequence text) {
		// The toast is dropped unless the app is running and has a root activity.
		if (Re4ctorApplication.currentApp != null) {
			if (Re4ctorApplication.currentApp.isRe4ctorRunning()) {
				final ReactorController reactor_controller = Re4ctorApplication.currentApp.getController();
				if (reactor_controller.getRootActivity() != null) {
		    		reactor_controller.runOnUiThread(new Runnable() { 
		    			@Override
		    			public void run() {
		    				Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show();
		    			}
		    		});
		    	}
			}
		}
	}
	
	/**
	 * Replaces the distance ranges used by later interval calculations.
	 */
	public void updateLocationRequestIntervals() {
		LocationRequestIntervalStore store = LocationRequestIntervalStore.getInstance();
		intervals = store.getLocationRequestIntervals();
	}

	private void addTrackedLocation(Location location) {
		JSONObject location_json = new JSONObject();
		try {
			location_json.put("location-latitude", location.getLatitude());
			location_json.put("location-longitude", location.getLongitude());
			location_json.put("location-accuracy", location.getAccuracy());
			location_json.put("location-speed", location.getSpeed());
			location_json.put("location-time", location.getTime());
			location_json.put("location-provider", location.getProvider());
			TrackedLocationsStore tracked_locations_store = TrackedLocationsStore.getInstance();
			tracked_locations_store.addTrackedLocation(location_json);
		} catch (JSONException e) {
			Log.d(TAG, "Could not create location json.");
			e.printStackTrace();
		}
	}
	
}
