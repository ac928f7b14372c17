package com.evbevia.reactor.locationservicelib;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dorvovik.Re4ctorApplication;
import com.evbevia.reactor.locationservicelib.locationdb.TrackedLocationsDataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The location singletons outlive the application of one test under Robolectric: this points
 * them at the current application and empties them, as on a fresh install.
 */
class LocationTestState {
	static void reset() throws Exception {
		Context context = Re4ctorApplication.currentApp.getApplicationContext();
		GeoFenceManager gfm = GeoFenceManager.getInstance();
		gfm.stopTracking();
		set(gfm, "applicationContext", context);
		set(gfm, "locationManager", null);
		set(gfm, "currentBestLocation", null);
		TrackedLocationsStore tls = TrackedLocationsStore.getInstance();
		TrackedLocationsDataSource data_source = new TrackedLocationsDataSource(context);
		data_source.open();
		set(tls, "dataSource", data_source);
		tls.deleteStoreFile();
		LocationStore.getInstance().removeAllLocations();
		GeoSettingsCache.getInstance().setGeoSettingsCacheState("0");
		LocationRequestIntervalStore.getInstance().removeAllIntervals();
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	private static long fixTime;

	/** A fix a minute after the last one: the requests ask for one a minute at most. */
	/** The user accepts GPS, logs in, opens the survey list and answers the geo-survey prompt. */
	static void logIn(run.AppHarness app, String answer) {
		app.invoke("__set_gps_accepted(1)");
		app.invoke("__location_start_tracking");
		app.click("Surveys");
		run.AppHarness.waitFor(() -> app.screenText().contains("Allow surveys at places you visit?"));
		app.click(answer);
	}

	static void moveTo(double latitude, double longitude) {
		fixTime = Math.max(System.currentTimeMillis(), fixTime + 60000);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(10);
		l.setTime(fixTime);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) Re4ctorApplication.currentApp.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).simulateLocation(l);
	}

	static List<android.app.Notification> notifications() {
		NotificationManager nm = (NotificationManager) Re4ctorApplication.currentApp.getSystemService(Context.NOTIFICATION_SERVICE);
		return Shadows.shadowOf(nm).getAllNotifications();
	}
}
