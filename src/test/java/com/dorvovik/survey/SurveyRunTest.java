/*
 * Runs surveys end to end through the UI of the app harness. It covers the daily diary through its
 * precondition, menu, loop over chosen meals and end, the deferred next of the question-kinds
 * survey, a timeout pause, and goto macros. startSurvey registers a plugin that records every hook
 * name, then starts the app. clicks waits for each label before clicking it.
 */
package com.dorvovik.survey;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.drabevan.lc.LumiCompassLibPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class SurveyRunTest {
	AppHarness app = new AppHarness();
	List<String> hooks = new ArrayList<String>();

	@After
	public void tearDown() {
		app.stop();
	}

	/** Starts the app and the survey from the survey list; records the hooks thrown. */
	void startSurvey(String name) throws Exception {
		// Registered before the app starts, so hooks thrown during startup are recorded too.
		Re4ctorApplication.currentApp.registerPlugin(new Re4ctorPlugin() {
			public void handleHook(String hook, Map<String, Object> data) {
				hooks.add(hook);
			}
		});
		app.start();
		clicks("Surveys|" + name);
	}

	/** Clicks the labels in turn, each once it shows; "=text" types into the screen's field. */
	void clicks(String labels) {
		for (final String label : labels.split("\\|")) {
			if (label.startsWith("=")) {
				type(app.activity.getWindow().getDecorView(), label.substring(1));
			} else {
				// Pads the screen text with " | " on both sides so a label only matches a whole
				// item, not part of a longer label.
				AppHarness.waitFor(() -> (" | " + app.screenText() + " | ").contains(" | " + label + " | "));
				app.click(label);
			}
		}
	}

	/**
	 * Sets the text into the first EditText found depth first and returns true at once, so the
	 * search stops there.
	 */
	static boolean type(View v, String text) {
		if (v instanceof EditText) {
			((EditText) v).setText(text);
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (type(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	void assertScreen(String start) {
		assertTrue(app.screenText(), app.screenText().startsWith(start));
	}

	static SurveyInstance current() {
		return LumiCompassLibPlugin.getSurveyHandler().getCurrentSurveyInstance();
	}

	@Test
	public void surveyRunsFromTheListThroughLoopsAndMenusToItsEnd() throws Exception {
		startSurvey("Daily diary");
		assertScreen("q_mood. How are you today?");
		clicks("Bad|Next");
		assertScreen("q_why. Sorry to hear");
		clicks("Back|Good|Next");
		assertScreen("m_day. Your day"); // q_why skipped by its precondition
		clicks("Meals|Breakfast|Dinner|Next");
		// Only the chosen meals, 1 and 3, get a rating screen.
		assertScreen("q_meal_rate. How good was meal 1?");
		clicks("Good|Next");
		assertScreen("q_meal_rate. How good was meal 3?");
		clicks("Bad|Next|Back to the day");
		assertScreen("m_day. Your day"); // postcondition goto
		clicks("Sleep|Back");
		assertScreen("m_day. Your day"); // __gotopreviousmenu
		clicks("Finish");
		assertScreen("q_end. Thank you");
		SurveyInstance si = current();
		clicks("Save and send");
		assertScreen("Main");
		assertTrue(hooks.contains("compassSurveyFinished"));
		assertEquals(SurveyHandler.ENTRY_TYPE_COMPLETE, si.getEntryType());
		assertFalse(si.surveyRunning);
		// Waits until the entry has reached the stub server.
		AppHarness.waitFor(() -> app.server.received().toString().contains("survey-entry"));
		String entry = "";
		for (JSONObject p : app.server.received()) {
			// Joins the text of every survey-entry packet received.
			entry += "survey-entry".equals(p.optString("type")) ? p.getString("text") : "";
		}
		// Each loop pass stores its answer under its own f_meals_<n> name: "Good" as 1, "Bad" as
		// 2.
		assertTrue(entry, entry.contains("\"f_meals_1_q_meal_rate\",\"number\":1"));
		assertTrue(entry, entry.contains("\"f_meals_3_q_meal_rate\",\"number\":2"));
		// The skipped q_why is left out of the entry.
		assertFalse(entry, entry.contains("q_why"));
		assertTrue(entry, entry.contains("\"text\":\"complete\""));
	}

	@Test
	public void oldPostconditionsAndAltNextTargetsDecideAfterTheQuizDelay() throws Exception {
		startSurvey("All question kinds");
		clicks("Tea|Next");
		assertScreen("q_choice."); // the quiz delay defers next
		AppHarness.waitFor(() -> app.screenText().startsWith("q_multi."));
		assertTrue(app.screenText(), app.screenText().contains("More tea")); // postcondition1-target set drinks_tea
		clicks("Back|Nothing|Next");
		AppHarness.waitFor(() -> !app.screenText().startsWith("q_choice."));
		assertScreen("q_grid."); // alt4-next-target, not the item after it
		assertEquals("q_grid", current().getActiveQuestion().itemId);
		// The stack entry just below q_grid is q_choice, so the items between them were never
		// pushed.
		assertEquals("q_choice", current().questionStack.get(current().getActiveQuestionStackIndex() - 1).itemId);
	}

	@Test
	public void timeoutPausesTheSurveyOnceAndItResumes() throws Exception {
		startSurvey("Daily diary");
		current().surveyStartTime -= 31 * 60000; // started 31 minutes ago; the timeout is 30
		clicks("Good|Next");
		assertScreen("Main");
		assertEquals(SurveyHandler.ENTRY_TYPE_PAUSED, current().getEntryType());
		// One saved file shows the timeout paused the survey once.
		assertEquals(1, SurveyFileStore.listSurveyFiles("obj_s1").length);
		// After resuming, the same answer moves on to the day menu without pausing again.
		clicks("Surveys|Daily diary|Good|Next");
		assertScreen("m_day. Your day");
	}

	@Test
	public void gotopreviousmenuFromAPreconditionStepsBackToTheMenu() throws Exception {
		startSurvey("Daily diary");
		clicks("Good|Next|Meals|Breakfast|Dinner|Next|Good|Next");
		assertScreen("q_meal_rate. How good was meal 3?");
		app.invoke("__gotopreviousmenu(1)"); // back over the shown item, then item by item
		assertScreen("m_day. Your day");
	}

	@Test
	public void gotoFindsItemsByObjectAndInLoopsAndGotonextPastTheLastEnds() throws Exception {
		startSurvey("Daily diary");
		clicks("Good|Next");
		// An unknown target leaves the current screen showing.
		app.invoke("__goto(nothing_here)");
		assertScreen("m_day. Your day");
		// Choosing meals 2 and 3 makes goto into the loop land on its first pass, meal 2.
		AppHarness.section().invokeTarget("__setans(q_meals,[2,3])", AppHarness.section().getCurrentUI());
		app.invoke("__goto(q_meal_rate)");
		assertScreen("q_meal_rate. How good was meal 2?");
		app.invoke("__goto(s1_end)");
		assertScreen("q_end. Thank you");
		// Moving past the last item ends the survey as complete and throws the finish hook.
		app.invoke("__gotonext");
		assertScreen("Main");
		assertTrue(hooks.contains("compassSurveyFinished"));
		assertEquals(SurveyHandler.ENTRY_TYPE_COMPLETE, current().getEntryType());
	}
}
