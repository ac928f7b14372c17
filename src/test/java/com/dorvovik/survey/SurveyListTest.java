/*
 * Tests the survey list screen: fetching surveys from the stub server, listing and starting them,
 * showing geo surveys once visited, and showing download progress on the geo item while a survey
 * is missing, including while offline. LIST is the expected screen text once all surveys have
 * arrived. tearDown resets the visited flag and the geo settings cache state, since these
 * singletons outlive the harness.
 */
package com.dorvovik.survey;

import static org.junit.Assert.*;

import com.evbevia.reactor.locationservicelib.GeoSettingsCache;
import com.evbevia.reactor.locationservicelib.LocationStore;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class SurveyListTest {
	private static final String LIST = "Surveys | Geo surveys | Not active | Daily diary | Follow-up | All question kinds | Shop visit | Weekly check";
	private AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		LocationStore.getInstance().setVisited("s5", false);
		GeoSettingsCache.getInstance().setGeoSettingsCacheState("0");
		app.stop();
	}

	private void openList() throws Exception {
		app.start();
		app.click("Surveys");
		AppHarness.waitFor(() -> app.screenText().startsWith(LIST));
	}

	@Test
	public void surveysAreFetchedListedAndStartedFromTheList() throws Exception {
		openList();
		String received = app.server.received().toString();
		for (String id : new String[] { "s1", "s2", "s3", "s4", "s5", "s6" }) {
			// Each survey is requested with a get-survey packet whose data is the Base64 encoding
			// of its id.
			assertTrue(id, received.contains("\"type\":\"get-survey\",\"data\":\"" + java.util.Base64.getEncoder().encodeToString(id.getBytes()) + "\""));
		}
		app.click("Follow-up");
		// Starting the follow-up shows its first question and text.
		assertTrue(app.screenText(), app.screenText().startsWith("q_first. Follow-up | Fill in the daily diary first"));
	}

	@Test
	public void geoSurveysShowOnceVisitedAndTheGeoItemShowsItsStateWhenListShowsAgain() throws Exception {
		openList();
		app.click("Geo surveys");
		// s5 is marked visited before the geo permission is allowed. The list then includes
		// "Market visit" and the geo item reads "Active".
		LocationStore.getInstance().setVisited("s5", true);
		app.click("Allow");
		assertTrue(app.screenText(), app.screenText().startsWith("Surveys | Geo surveys | Active | Daily diary | Follow-up | All question kinds | Shop visit | Market visit | Weekly check"));
	}

	@Test
	public void listShowsWhileSurveysDownloadWithTheProgressOnTheGeoItemAndOfflineFromMemory() throws Exception {
		openList();
		// The server lists a new survey that does not arrive: the list stays, the geo item shows the share downloaded.
		JSONObject list = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/surveys/list.json")), "UTF-8"));
		// s7 is listed but the stub server never delivers it.
		list.getJSONArray("surveys").put(new JSONObject("{\"id\":\"s7\",\"name\":\"New\",\"type\":\"survey\",\"last_modified\":1,\"gps-triggered-survey\":false}"));
		app.server.send("survey-list", list.toString().getBytes("UTF-8"));
		// Six of the seven listed surveys are present, about 85.7%, shown as "85%".
		AppHarness.waitFor(() -> app.screenText().startsWith("Surveys | Geo surveys | 85% | Daily diary"));
		// The list comes again over the main menu: the progress goes to the geo item, not to a main menu row.
		app.invoke("main_menu");
		String main = app.screenText();
		app.server.send("survey-list", list.toString().getBytes("UTF-8"));
		// The split gives three pieces once that request appears twice, once for each list
		// received.
		AppHarness.waitFor(() -> app.server.received().toString().split("\"get-survey\",\"data\":\"czc=\"").length == 3);
		app.invoke("main_menu");
		// The progress did not change any row of the main menu.
		assertEquals(main, app.screenText());
		app.server.stop();
		AppHarness.waitFor(() -> !AppHarness.controller().isConnected());
		app.click("Surveys");
		// After the server stops and the controller disconnects, the list still shows from memory
		// with the same progress.
		assertTrue(app.screenText(), app.screenText().startsWith("Surveys | Geo surveys | 85% | Daily diary | Follow-up"));
	}
}
