/*
 * Checks how TrackedLocationsStore keeps and sends positions. Fixes are stored only while a
 * tracking period covers the local time. They are grouped into numbered batches that go out as
 * locationservice-locations-batch packets. A batch is removed once the server's batch-id reply
 * arrives, and stored fixes are deleted when the location triggers are removed. setUp moves the
 * default time zone so the local clock reads noon and resets the location singletons; tearDown
 * restores the zone.
 */
package com.evbevia.reactor.locationservicelib;

import static org.junit.Assert.*;

import com.evbevia.reactor.locationservicelib.locationdb.TrackedLocationsDataSource;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class TrackedLocationsTest {
	private AppHarness app = new AppHarness();
	/**
	 * Saved so tearDown can undo setUp's zone change, which would otherwise carry into later tests
	 * in the same JVM.
	 */
	private TimeZone timeZone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		// s5 tracks from 08:00 to 20:00: the test runs at noon, local time
		int utc_hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Offset 12 minus the UTC hour puts local time at noon: at 09 UTC the zone becomes GMT+3,
		// at 20 UTC GMT-8; %+d always prints the sign.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utc_hour)));
		LocationTestState.reset();
	}

	@After
	public void tearDown() {
		app.stop();
		TimeZone.setDefault(timeZone);
	}

	/**
	 * Keeps the text of the last batch packet recorded, so the newest batch wins; null when none
	 * was sent, and a text that is not JSON fails the test.
	 */
	private JSONObject lastBatch() {
		String batch = null;
		for (JSONObject p : app.server.received()) {
			if ("locationservice-locations-batch".equals(p.optString("type"))) {
				batch = p.optString("text");
			}
		}
		try {
			return batch == null ? null : new JSONObject(batch);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void locationsAreSentInBatchesOnConnectRemovedWhenConfirmedAndDeletedOnLogout() throws Exception {
		app.start();
		LocationTestState.logIn(app, "Allow");
		TrackedLocationsDataSource db = TrackedLocationsStore.getInstance().getDataSource();

		// With the connection down, fixes can only be stored, not sent.
		AppHarness.controller().disconnect();
		AppHarness.waitFor(() -> !AppHarness.controller().isConnected());
		LocationTestState.moveTo(60.30, 24.80);
		LocationTestState.moveTo(60.31, 24.81);
		// Both offline fixes land in batch "0" and nothing is sent.
		AppHarness.waitFor(() -> db.getTrackedLocationsCount("0") == 2);
		assertNull(lastBatch());

		AppHarness.controller().connect();
		// The count reaching zero shows that the reply for batch 0 made the store drop it.
		AppHarness.waitFor(() -> lastBatch() != null && db.getTrackedLocationsCount() == 0);
		JSONObject batch = lastBatch();
		assertEquals(0, batch.getInt("batch_id"));
		assertEquals(2, batch.getJSONArray("tracked_locations").length());
		// Order is kept, so index 1 is the second fix; each fix lists the surveys whose periods
		// covered it.
		JSONObject location = batch.getJSONArray("tracked_locations").getJSONObject(1);
		assertEquals(60.31, location.getDouble("location-latitude"), 1e-9);
		assertEquals("s5", location.getJSONArray("tracking-period-survey-ids").getString(0));

		// logout sends what is left, then deletes the store
		LocationTestState.moveTo(60.32, 24.82);
		AppHarness.waitFor(() -> db.getTrackedLocationsCount() == 1);
		app.invoke("__remove_location_triggers");
		// Rows are gone as soon as the macro returns, while their batch packet is only awaited
		// below.
		assertEquals(0, db.getTrackedLocationsCount());
		assertFalse(GeoFenceManager.getInstance().isTracking());
		assertNull(LocationStore.getInstance().getSurvey("s5"));
		// The batch after the one already confirmed carries id 1.
		AppHarness.waitFor(() -> lastBatch().optInt("batch_id") == 1);
	}

	private static JSONObject json(String text) throws Exception {
		return new JSONObject(text);
	}

	@Test
	public void onlyLocationsInATrackingPeriodAreKeptAndLaterOnesGoToANewBatch() throws Exception {
		app.start();
		TrackedLocationsStore store = TrackedLocationsStore.getInstance();
		TrackedLocationsDataSource db = store.getDataSource();
		// s7's period, 14:00 to 15:00, misses the noon clock, so a fix covered only by it is
		// dropped.
		store.addTrackingPeriod(json("{\"start\":\"14:00\",\"end\":\"15:00\",\"interval\":\"30\",\"survey_id\":\"s7\"}"));
		store.addTrackedLocation(json("{\"location-latitude\":60.1}"));
		assertEquals(0, db.getTrackedLocationsCount());
		// Adding s5's 08:00 to 20:00 period makes the next fix stored, in batch 0.
		store.addTrackingPeriod(json("{\"start\":\"08:00\",\"end\":\"20:00\",\"interval\":\"60\",\"survey_id\":\"s5\"}"));
		store.addTrackedLocation(json("{\"location-latitude\":60.2}"));
		assertEquals(1, db.getTrackedLocationsCount("0"));

		// sent as on connect; a location that comes before the confirmation starts batch 1
		store.sendUnsentTrackedLocationBatches();
		store.addTrackedLocation(json("{\"location-latitude\":60.3}"));
		assertEquals(1, db.getTrackedLocationsCount("1"));
		// When the reply for 0 arrives, only its row goes; batch 1 stays, and the sent batch held
		// only the one fix.
		AppHarness.waitFor(() -> db.getTrackedLocationsCount("0") == 0);
		assertEquals(1, db.getTrackedLocationsCount());
		assertEquals(1, lastBatch().getJSONArray("tracked_locations").length());
	}
}
