/*
 * Drives the location features end to end under Robolectric, through AppHarness and the server it
 * starts, covering these behaviours: fences loaded from the s5 survey's resource, notifications
 * shown on entry, survey answers that carry the fence, settings and macros that switch tracking,
 * stores that follow the survey list, provider loss, fence expiry and the timer rules of
 * TimerManager. Each test first clears the location singletons through LocationTestState.reset.
 * Most tests then start the app and log in, because fences exist only after the list and its
 * resource are loaded. Positions arrive as simulated GPS fixes through LocationTestState.moveTo.
 * Results are read from the shadow NotificationManager and from the packets the server recorded.
 */
package com.evbevia.reactor.locationservicelib;

import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
	/**
	 * A fresh harness for each test; timersDecideWhenAFenceFires never calls start, which is why
	 * tearDown checks for a server before stopping.
	 */
	private AppHarness app = new AppHarness();

	@Before
	public void setUp() throws Exception {
		// Runs before any app.start so the singletons point at this test's application and begin
		// empty.
		LocationTestState.reset();
	}

	@After
	public void tearDown() {
		if (app.server != null) {
			app.stop();
		}
	}

	/**
	 * The fence as LocationStore keeps it, the first entry of s5's locations array; tests poll its
	 * name and its diary_triggered flag to know what the store has taken in.
	 */
	private static JSONObject marketFence() {
		return LocationStore.getInstance().getSurvey("s5").optJSONArray("locations").optJSONObject(0);
	}

	@Test
	public void enteringAFenceShowsTheSurveysNotificationOnceAndTheDiaryIsRearmed() throws Exception {
		app.start();
		LocationTestState.logIn(app, "Allow");
		// Waiting on the fence name makes sure the fence resource is stored before any fix is
		// simulated.
		AppHarness.waitFor(() -> "Market square".equals(marketFence().optString("name")));
		// Before any fix only the survey without a location trigger is listed; the fence's survey
		// shows up only after the fence is entered.
		assertTrue(app.screenText(), app.screenText().contains("Weekly check") && !app.screenText().contains("Market visit"));
		assertTrue(GeoFenceManager.getInstance().isTracking());

		// Entry is handled from the location update, not inside this call, so the notification has
		// to be polled for.
		LocationTestState.moveTo(60.1675, 24.9526);
		AppHarness.waitFor(() -> LocationTestState.notifications().size() == 1);
		Notification first = LocationTestState.notifications().get(0);
		assertEquals("You are at the market square. Answer a short survey?", Shadows.shadowOf(first).getContentText());
		// Six seconds later, with pending work run, the first notification is still the same
		// object, so staying inside does not post it again.
		Thread.sleep(6000);
		AppHarness.idle();
		assertSame(first, LocationTestState.notifications().get(0));

		// Answering the listed survey takes a yes, a typed number and finish.
		AppHarness.waitFor(() -> app.screenText().contains("Market visit"));
		app.click("Market visit");
		app.click("Yes");
		app.click("Next");
		// Every EditText on the screen gets 12; the field is found by class, not by id.
		type(app.activity.getWindow().getDecorView(), "12");
		app.click("Next");
		app.click("Finish");
		AppHarness.waitFor(() -> app.server.received().toString().contains("survey-entry"));
		String entry = app.server.received().toString();
		// Recorded packets hold their decoded payload as a string field, and JSONObject.toString
		// escapes its quotes, hence the backslashes; the entry must carry the fence name and the
		// latitude of the fix that triggered it.
		assertTrue(entry, entry.contains("\\\"id\\\":\\\"GeoFenceName\\\",\\\"text\\\":\\\"Market square\\\""));
		assertTrue(entry, entry.contains("\\\"id\\\":\\\"TriggerLocationLatitude\\\",\\\"text\\\":\\\"60.1675\\\""));
		assertFalse(LocationStore.getInstance().isVisited("s5"));

		// the completed diary fires again once the user has left and come back
		LocationTestState.moveTo(60.2, 24.9);
		// Waiting for the flag to clear makes sure the exit was handled before the re-entry fix is
		// sent.
		AppHarness.waitFor(() -> !marketFence().optBoolean("diary_triggered"));
		LocationTestState.moveTo(60.1675, 24.9526);
		// A different object in the first slot shows that the fence posted again.
		AppHarness.waitFor(() -> LocationTestState.notifications().get(0) != first);
	}

	@Test
	public void settingsAndMacrosSwitchTrackingAndTheStoresFollowTheList() throws Exception {
		app.start();
		// Not now declines the prompt, so tracking starts only once the setting macro turns
		// location-based surveys on.
		LocationTestState.logIn(app, "Not now");
		app.invoke("__set_survey_setting(location-based-surveys,1)");
		GeoFenceManager gfm = GeoFenceManager.getInstance();
		// With the setting on, tracking follows the GPS acceptance flag both ways.
		assertTrue(gfm.isTracking());
		app.invoke("__set_gps_accepted(0)");
		assertFalse(gfm.isTracking());
		app.invoke("__set_gps_accepted(1)");
		assertTrue(gfm.isTracking());

		LocationTestState.moveTo(60.1675, 24.9526);
		AppHarness.waitFor(() -> LocationTestState.notifications().size() == 1);
		app.invoke("__set_survey_setting(location-based-surveys,0)");
		// Clicking Stop confirms the switch-off, which ends tracking, clears the shown
		// notification and leaves the settings cache state false.
		app.click("Stop");
		assertFalse(gfm.isTracking());
		assertTrue(LocationTestState.notifications().isEmpty());
		assertFalse(GeoSettingsCache.getInstance().getGeoSettingsCacheState());

		app.invoke("__set_location_request_interval(0,500,30)");
		app.invoke("__set_location_request_interval(500,1000)");
		// After both calls the store holds one interval of 30000, the first call's 30 taken as
		// seconds; the second call, with no third argument, adds no entry.
		assertEquals(1, LocationRequestIntervalStore.getInstance().getLocationRequestIntervals().size());
		assertEquals(30000, LocationRequestIntervalStore.getInstance().getLocationRequestIntervals().get(0).getRequestInterval());
		app.invoke("__remove_request_intervals");
		assertTrue(LocationRequestIntervalStore.getInstance().getLocationRequestIntervals().isEmpty());

		// logging out empties the stores, the list refills them after the next login
		app.invoke("__remove_location_triggers");
		assertNull(LocationStore.getInstance().getSurvey("s5"));
		// Tracking is restarted by macro and the list is opened again, whose reload brings s5
		// back.
		app.invoke("__location_start_tracking");
		app.invoke("__back");
		app.click("Surveys");
		AppHarness.waitFor(() -> LocationStore.getInstance().getSurvey("s5") != null);
		// Loading s5 also adds one tracking period to TrackedLocationsStore.
		assertEquals(1, TrackedLocationsStore.getInstance().getTrackingPeriods(false).size());

		// a list without the geo survey drops it and its tracking period
		app.server.send("survey-list", "{\"surveys\":[]}".getBytes("UTF-8"));
		AppHarness.waitFor(() -> LocationStore.getInstance().getSurvey("s5") == null);
		assertTrue(TrackedLocationsStore.getInstance().getTrackingPeriods(false).isEmpty());
	}

	@Test
	public void gpsOffWithNoOtherProviderWaitsForGpsToComeBack() throws Exception {
		app.start();
		LocationTestState.logIn(app, "Allow");
		AppHarness.waitFor(() -> "Market square".equals(marketFence().optString("name")));
		// The shadow lets the test switch providers on and off without a device.
		ShadowLocationManager lm = Shadows.shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With all three providers off there is nothing to listen to; idle runs the queued
		// provider-change work.
		AppHarness.idle();
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS coming back alone is enough for the next fix to be taken and the fence to fire.
		AppHarness.idle();
		LocationTestState.moveTo(60.1675, 24.9526);
		AppHarness.waitFor(() -> LocationTestState.notifications().size() == 1);
	}

	@Test
	public void theLastFenceRunningOutStopsTheLocationUpdates() throws Exception {
		app.start();
		LocationTestState.logIn(app, "Allow");
		AppHarness.waitFor(() -> "Market square".equals(marketFence().optString("name")));
		// far from the fences and with no tracking period, each check asks for updates every 4 s
		TrackedLocationsStore.getInstance().deleteTrackingPeriod("s5");
		TrackedLocationsStore.getInstance().getTrackingPeriods(true);
		app.invoke("__set_location_request_interval(0,100000,4)");
		LocationTestState.moveTo(60.2, 24.9);
		GeoFenceManager gfm = GeoFenceManager.getInstance();
		// Tracking is stopped and rebuilt around one hand-made fence, with its intervals set
		// before startTracking, so that only this fence decides when the updates end.
		gfm.stopTracking();
		GeoFence fence = new GeoFence(60.1675, 24.9526, 150, "s5");
		fence.setStopPublish(new Date(System.currentTimeMillis() + 2000));
		gfm.setGeofences(new ArrayList<GeoFence>(Arrays.asList(fence)));
		gfm.updateLocationRequestIntervals();
		assertTrue(gfm.startTracking());
		// the fence runs out before the check at 6 s: tracking stops and nothing asks for updates again
		AppHarness.waitFor(() -> !gfm.isTracking());
		// The extra half second and idle let any late update request run; an empty listener list
		// then shows that none was registered again.
		Thread.sleep(500);
		AppHarness.idle();
		LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(Shadows.shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/**
	 * Pushes a resource packet for the s5 fence id with the given last_modified and base64 data,
	 * then the stored survey list, because the tests wait for the fences to be taken with a list.
	 */
	private void sendGeoFences(String json, long last_modified) throws Exception {
		JSONObject r = new JSONObject().put("id", "__ls(s5,geo1)").put("last_modified", last_modified);
		app.server.send("resource", r.put("data", Base64.getEncoder().encodeToString(json.getBytes("UTF-8"))).toString().getBytes("UTF-8"));
		app.server.send("survey-list", Files.readAllBytes(new File("stubs/data/surveys/list.json").toPath()));
	}

	@Test
	public void aGeoFenceResourceThatIsNoListKeepsTheFencesAndIsLoadedAgainLater() throws Exception {
		app.start();
		LocationTestState.logIn(app, "Allow");
		AppHarness.waitFor(() -> "Market square".equals(marketFence().optString("name")));
		// The time the store recorded for the loaded fences; both pushes below are dated after it.
		long loaded = LocationStore.getInstance().getSurvey("s5").getLong("geofences_modified");
		Thread.sleep(10);
		// Dated one day (86400000 ms) after the last load, so this broken file is the newest one
		// sent.
		sendGeoFences("{\"not\":\"a list\"}", loaded + 86400000L);
		// a good file, older than the failed one but newer than the last load, is taken with the next list
		String fences = new String(Files.readAllBytes(new File("stubs/data/resources/__ls_s5_geo1_").toPath()), "UTF-8");
		sendGeoFences(fences.replace("Market square", "Market hall"), loaded + 1);
		AppHarness.waitFor(() -> "Market hall".equals(marketFence().optString("name")));
		// Two fences are stored once the good file is taken.
		assertEquals(2, LocationStore.getInstance().getGeoFences().size());
	}

	/**
	 * A fence at the test coordinates with radius 150; seconds become ms (300 gives 300000), and
	 * the message names the survey so shown can find its notification.
	 */
	private static GeoFence fence(String survey_id, String timer_type, int seconds, String event) {
		GeoFence f = new GeoFence(60.1675, 24.9526, 150, survey_id);
		f.setTimerType(timer_type);
		f.setTimerTime(seconds * 1000L);
		f.setTriggerEvent(event);
		f.setTriggerMessage("fence of " + survey_id);
		return f;
	}

	/**
	 * Matches on content text only, so other notifications on the shade do not matter.
	 */
	private static boolean shown(String survey_id) {
		for (Notification n : LocationTestState.notifications()) {
			if (("fence of " + survey_id).equals(Shadows.shadowOf(n).getContentText())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void timersDecideWhenAFenceFires() throws Exception {
		TimerManager tm = TimerManager.getInstance();
		// Runs without app.start; stopTimers drops timers left on the singleton from earlier use.
		tm.stopTimers();
		Location here = new Location("gps");
		// dwell: fires only once the user has stayed longer than the timer; leaving starts over
		GeoFence dwell = fence("51", "dwell", 300, "entry");
		// The first inside-call only records the entry time and returns false.
		assertFalse(tm.whenInsideGeoFence(dwell, here));
		assertTrue(dwell.getEntryTime() > 0);
		tm.onExitGeoFence(dwell, here);
		assertEquals(0, dwell.getEntryTime());
		// Entry is set 301 s back, one second past the 300 s dwell timer.
		dwell.setEntryTime(System.currentTimeMillis() - 301000);
		assertTrue(tm.whenInsideGeoFence(dwell, here));
		// regular: the survey fires when the timer runs out, after entering or after leaving
		GeoFence on_entry = fence("52", "regular", 60, "entry");
		GeoFence on_exit = fence("53", "regular", 120, "exit");
		GeoFence at_exit = fence("54", "", 0, "exit");
		assertFalse(tm.whenInsideGeoFence(on_entry, here));
		// A second inside-call still returns false, because the regular timer fires later rather
		// than at once.
		assertFalse(tm.whenInsideGeoFence(on_entry, here));
		assertFalse(tm.whenInsideGeoFence(on_exit, here));
		// at_exit has no timer type and zero time, so leaving shows its notification at once.
		assertFalse(tm.whenInsideGeoFence(at_exit, here));
		tm.onExitGeoFence(on_exit, here);
		tm.onExitGeoFence(at_exit, here);
		assertTrue(shown("54"));
		assertFalse(shown("52") || shown("53"));
		// 61 s on the main looper runs the 60 s entry timer but not the 120 s timer that started
		// at exit.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertTrue(shown("52"));
		assertFalse(shown("53"));
		// Another 60 s makes 121 s, past the exit timer.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertTrue(shown("53"));
		// Exactly 52, 53 and 54 posted; the dwell fence's true result posted nothing itself.
		assertEquals(3, LocationTestState.notifications().size());
	}

	/**
	 * Walks the view tree depth first and sets the text of every EditText, nested ones included;
	 * other leaf views are left alone.
	 */
	private static void type(View v, String text) {
		if (v instanceof EditText) {
			((EditText) v).setText(text);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				type(((ViewGroup) v).getChildAt(i), text);
			}
		}
	}
}
