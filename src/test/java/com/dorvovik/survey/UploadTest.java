/*
 * Robolectric tests check that saved survey entries go to the harness server as "survey-entry"
 * messages, and that each entry is deleted from SurveyFileStore only once a receipt for it comes
 * back. Each test starts a fresh AppHarness and stops it afterwards. Entries are made either by
 * going through the diary screens or by writing them straight into the store with saveEntry. The
 * upload macros are then invoked, and the test checks the server's received messages, the store's
 * folders and the screen the app lands on.
 */
package com.dorvovik.survey;

import static org.junit.Assert.*;

import com.dorvovik.SurveyFileStore;
import com.dorvovik.net.AnswerPacket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private AppHarness app = new AppHarness();

	@Before
	public void setUp() throws Exception {
		app.start();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Collects the payload of each received "survey-entry" message. The entry travels as a JSON
	 * string in the "text" field, so it is parsed a second time.
	 */
	private List<JSONObject> sentEntries() throws Exception {
		List<JSONObject> entries = new ArrayList<JSONObject>();
		for (JSONObject p : app.server.received()) {
			if ("survey-entry".equals(p.optString("type"))) entries.add(new JSONObject(p.getString("text")));
		}
		return entries;
	}

	/**
	 * Stores a minimal entry whose answers hold only entry_type "complete", filed under the given
	 * survey object id with the given start time.
	 */
	private static void saveEntry(String survey_obj_id, long start_time) {
		SurveyFileStore.saveSurvey(new AnswerPacket("s", "s", new AnswerPacket[] { new AnswerPacket("meta", "entry_type", "complete") }), start_time, survey_obj_id);
	}

	@Test
	public void savedDiaryIsSentAndRemovedOnItsReceipt() throws Exception {
		SaveResumeTest.startDiary(app);
		SaveResumeTest.finishDiary(app);
		app.click("Save and send");
		// The folder list empties only when the entry has been removed, so this wait also covers
		// the receipt arriving.
		AppHarness.waitFor(() -> SurveyFileStore.listSurveyObjectFolders().length == 0);
		List<JSONObject> sent = sentEntries();
		assertEquals(1, sent.size());
		assertEquals("obj_s1", sent.get(0).getString("survey_obj_id"));
		AnswerPacket answers = AnswerPacket.fromJSON(sent.get(0).getJSONObject("answers"));
		assertEquals("2", answers.getAnswerPacketWithObjectId("q_mood").getValueString());
		assertEquals("complete", answers.getAnswerPacketWithObjectId("entry_type").getValueString());
	}

	@Test
	public void allReceiptsTimeoutAndFailTargets() throws Exception {
		saveEntry("obj_s1", 1000);
		saveEntry("obj_s2", 2000);
		// without a survey id every saved entry goes; the section's target follows the last receipt
		app.invoke("__setuploadsavedsurveytarget(about_txt)");
		app.invoke("__uploadsavedsurvey");
		AppHarness.waitFor(() -> app.screenText().startsWith("About"));
		assertEquals(0, SurveyFileStore.listSurveyObjectFolders().length);
		assertEquals(2, sentEntries().size());

		saveEntry("obj_s1", 3000);
		// Receipts are withheld from here on, so the next upload sends the entry but never hears
		// back for it.
		app.server.setGiveReceipts(false);
		app.invoke("__uploadsavedsurvey(obj_s1,about_txt,1,grid_q,geo_enable_txt)");
		AppHarness.waitFor(() -> app.screenText().startsWith("How do you travel?"));
		assertEquals(3, sentEntries().size());
		// With no receipt, the sent entry keeps its file.
		assertEquals(1, SurveyFileStore.listSurveyFiles("obj_s1").length);

		app.server.stop();
		AppHarness.waitFor(() -> !AppHarness.controller().isConnected());
		// Disconnected: the test expects the screen to be on "Geo surveys" straight after the
		// invoke, with no waiting, and the file still kept.
		app.invoke("__uploadsavedsurvey(obj_s1,about_txt,1,grid_q,geo_enable_txt)");
		assertTrue(app.screenText(), app.screenText().startsWith("Geo surveys"));
		assertEquals(1, SurveyFileStore.listSurveyFiles("obj_s1").length);
	}
}
