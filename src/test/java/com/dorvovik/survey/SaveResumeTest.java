/*
 * Tests saving, pausing, resuming and ending the daily diary (obj_s1) and the one-time survey with
 * every question kind (s3). The static helpers open, startDiary, finishDiary and entryTypes drive
 * the UI and read saved entry files. setUp starts a fresh harness and takes the survey handler of
 * that run, and tearDown stops it.
 */
package com.dorvovik.survey;

import static org.junit.Assert.*;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.drabevan.lc.LumiCompassLibPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class SaveResumeTest {
	private AppHarness app = new AppHarness();
	private SurveyHandler handler;

	@Before
	public void setUp() throws Exception {
		app.start();
		handler = LumiCompassLibPlugin.getSurveyHandler();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** From the entry menu: "Surveys", then the survey's name. */
	static void open(AppHarness app, String name) {
		// Goes to the main menu first so opening works from whatever screen is showing.
		app.invoke("main_menu");
		app.click("Surveys");
		// Waits for the name because the list may still be filling.
		AppHarness.waitFor(() -> app.screenText().contains(name));
		app.click(name);
	}

	/** Answers the diary's first question with "So-so" (2), which leads to its menu. */
	static void startDiary(AppHarness app) {
		open(app, "Daily diary");
		assertTrue(app.screenText(), app.screenText().startsWith("q_mood."));
		app.click("So-so");
		app.click("Next");
	}

	/** Notes a meal, which the day menu needs before it lets the diary finish, and finishes. */
	static void finishDiary(AppHarness app) {
		// Each label must be on screen after the previous click, so the order is the diary's path
		// through its menu.
		for (String label : new String[] { "Meals", "Breakfast", "Next", "Good", "Next", "Back to the day", "Finish" }) {
			app.click(label);
		}
	}

	/** The entry types of the saved entries, oldest first. */
	static List<String> entryTypes(String survey_obj_id) {
		File[] files = SurveyFileStore.listSurveyFiles(survey_obj_id);
		Arrays.sort(files);
		List<String> types = new ArrayList<String>();
		for (File f : files) {
			// An entry's type is read from its "entry_type" answer.
			types.add(SurveyFileStore.loadEntry(f).getAnswerPacketWithObjectId("entry_type").getValueString());
		}
		return types;
	}

	@Test
	public void pausedSurveyResumesAtItsCheckpointAndIsSavedComplete() {
		final List<String> saved = new ArrayList<String>();
		Re4ctorApplication.currentApp.registerPlugin(new Re4ctorPlugin() {
			public void handleHook(String name, Map<String, Object> data) {
				// Records the survey object id of each save that throws the hook.
				if (name.equals("compassSurveySaved")) saved.add((String) data.get("survey_obj_id"));
			}
		});
		startDiary(app);
		// Pausing saves a paused entry and returns to the main menu.
		app.invoke("__userpause");
		assertTrue(app.screenText(), app.screenText().startsWith("Main"));
		assertEquals(Arrays.asList("paused"), entryTypes("obj_s1"));
		open(app, "Daily diary");
		// The resumed survey opens at the day menu, past the question answered before the pause.
		assertTrue(app.screenText(), app.screenText().startsWith("m_day. Your day"));
		app.click("Finish");
		app.invoke("__endsurvey(complete)");
		app.invoke("__savesurvey(obj_s1)");
		// same start time: the complete entry replaces the paused one
		assertEquals(Arrays.asList("complete"), entryTypes("obj_s1"));
		File entry = SurveyFileStore.listSurveyFiles("obj_s1")[0];
		// The answer given before the pause is kept in the complete entry.
		assertEquals("2", SurveyFileStore.loadEntry(entry).getAnswerPacketWithObjectId("q_mood").getValueString());
		assertFalse(SurveyHandler.isSurveyPaused("s1"));
		assertEquals(1, handler.getRespondentState().getSurveyCompleteCount("s1"));
		// The list holds one id, so only one of the two saves threw compassSurveySaved.
		assertEquals(Arrays.asList("obj_s1"), saved);
	}

	@Test
	public void stopsAndEndsSaveTheirEntryTypeAndStartAfresh() {
		// Each case lists targets separated by ";" and the entry type the last saved entry must
		// have.
		String[][] cases = { { "__userstop", "incomplete" }, { "__errorstop", "error" },
				{ "__endsurvey(screenout);__savesurvey", "screened_out" }, { "__endsurvey(quotafull);__savesurvey", "quota_full" } };
		for (String[] c : cases) {
			startDiary(app);
			for (String target : c[0].split(";")) {
				app.invoke(target);
			}
			assertTrue(c[0], app.screenText().startsWith("Main"));
			assertFalse(c[0], SurveyHandler.isSurveyPaused("s1"));
			List<String> types = entryTypes("obj_s1");
			// Only the newest entry is checked, as each case adds one more.
			assertEquals(c[0], c[1], types.get(types.size() - 1));
		}
		// None of these endings counts as a completed survey.
		assertEquals(0, handler.getRespondentState().getSurveyCompleteCount("s1"));

		startDiary(app);
		// Resetting a running, unpaused survey restarts it at its first question with its answers
		// cleared.
		app.invoke("__resetsurvey");
		assertTrue(app.screenText(), app.screenText().startsWith("q_mood."));
		assertNull(handler.getCurrentSurveyInstance().getAnswer("q_mood"));
		app.click("So-so");
		app.click("Next");
		app.invoke("__userpause");
		app.invoke("__resetsurvey"); // a paused survey is not reset
		assertTrue(SurveyHandler.isSurveyPaused("s1"));

		// With no saved entries for obj_s2, the second target, the grid question, is shown; with
		// entries for obj_s1 the first target, "About", is shown.
		app.invoke("__hassavedentries(about_txt,grid_q,obj_s2)");
		assertTrue(app.screenText(), app.screenText().startsWith("How do you travel?"));
		app.invoke("__hassavedentries(about_txt,grid_q,obj_s1)");
		assertTrue(app.screenText(), app.screenText().startsWith("About"));
	}

	@Test
	public void completedOneTimeSurveyAndSessionStateOutliveARestart() throws Exception {
		open(app, "All question kinds");
		app.invoke("__endsurvey(complete)");
		app.invoke("__savesurvey(obj_s3)");
		open(app, "All question kinds");
		// The completed one-time survey is not opened again, so the app stays on the main menu.
		assertTrue(app.screenText(), app.screenText().startsWith("Main"));
		handler.setSessionState(new JSONObject().put("respondent", "r1"));
		handler.saveSessionState();

		// A new handler reads the stored state, as it would after a restart.
		SurveyHandler restarted = new SurveyHandler();
		assertTrue(restarted.isSurveyCompleted("s3"));
		assertFalse(restarted.isSurveyCompleted("s1"));
		assertEquals("r1", restarted.getSessionState().getString("respondent"));
	}
}
