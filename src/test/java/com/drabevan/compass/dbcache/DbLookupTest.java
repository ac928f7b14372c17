/*
 * Robolectric tests of database lookups in the "Shop visit" survey. A lookup is sent to the
 * harness server as a "msg" whose text starts with "__dblookup(", and the server is told in
 * advance whether to answer it. The tests follow the screens that preconditions choose from the
 * result, the ProgressBar shown while waiting and the cache that spares a second request. They
 * also cover the value used on timeout, replies that arrive too late, and offline lookups in the
 * survey's lsdb. Lookup functions are also resolved directly with the current survey instance's
 * expression evaluator.
 */
package com.drabevan.compass.dbcache;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.SurveyExpressionEvaluator;
import com.drabevan.lc.LumiCompassLibPlugin;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class DbLookupTest {
	private AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Sets whether the server answers lookups before any lookup can be sent, then opens the survey
	 * and waits for its first question, "Shop code".
	 */
	private void startShopVisit(boolean answer_lookups) throws Exception {
		app.start();
		app.server.setAnswerLookups(answer_lookups);
		app.click("Surveys");
		AppHarness.waitFor(() -> app.screenText().contains("Shop visit"));
		app.click("Shop visit");
		AppHarness.waitFor(() -> app.screenText().contains("Shop code"));
	}

	private void answer(String text) {
		// Types into the first EditText found in the window's view tree, then moves on.
		find(app.activity.getWindow().getDecorView(), EditText.class).setText(text);
		app.click("Next");
	}

	/**
	 * Depth-first search: returns the view itself if it matches, otherwise the first match among
	 * its children in order, or null. A view that is not a ViewGroup and does not match ends that
	 * branch.
	 */
	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T e = find(((ViewGroup) v).getChildAt(i), c);
			if (e != null) return e;
		}
		return null;
	}

	private boolean loadingShown() {
		View v = find(app.activity.getWindow().getDecorView(), ProgressBar.class);
		// A progress bar that exists but is not visible counts as not loading.
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/**
	 * Counts only lookup requests, whatever their arguments.
	 */
	private int lookupsSent() {
		int n = 0;
		for (JSONObject p : app.server.received())
			if ("msg".equals(p.optString("type")) && p.optString("text").startsWith("__dblookup(")) n++;
		return n;
	}

	private String resolve(String function) {
		SurveyExpressionEvaluator ev = LumiCompassLibPlugin.getSurveyHandler().getCurrentSurveyInstance().getExpressionEvaluator();
		return ev.resolveFunctionString(function, true);
	}

	@Test
	public void onlineLookupBranchesOnTheServersAnswerAndIsCached() throws Exception {
		startShopVisit(true);
		answer("42");
		AppHarness.waitFor(() -> app.screenText().contains("The server has shop 42 in Turku."));
		assertFalse(loadingShown());
		app.click("Next");
		// q_unknown's precondition asks the same lookup: answered from the cache, so it is skipped
		assertTrue(app.screenText(), app.screenText().contains("Shop 42 is in Turku (2026-01-01 00:00:00)."));
		// Both q_known and q_unknown depend on the lookup, yet only one request went out.
		assertEquals(1, lookupsSent());
		// The request wraps the lookup key __dblookup(42,city,shops) together with the object id
		// s4.
		assertTrue(app.server.received().toString().contains("__dblookup(__dblookup(42,city,shops),s4)"));
		app.click("Next");
		assertTrue(app.screenText(), app.screenText().contains("Thank you"));
	}

	@Test
	public void silentServerGivesTheTimeoutValueAndLateRepliesAreDropped() throws Exception {
		startShopVisit(false);
		answer("42");
		assertTrue(loadingShown());
		assertTrue(app.screenText(), app.screenText().contains("Shop code"));
		// online_timeout is 5 s; the timeout is handled on the main thread: the survey stays until its looper runs
		Thread.sleep(6500);
		assertEquals("s4_code", AppHarness.section().getCurrentUI().getObject().objectId);
		// "timeout" counts as not found: the survey goes on to q_unknown
		AppHarness.waitFor(() -> app.screenText().contains("New shop"));
		assertFalse(loadingShown());
		// The timeout counts as not found, so the lookup resolves to 0.
		assertEquals("0", resolve("$dblookup($q_code,city,shops)"));
		// A reply for the same key, sent after the timeout.
		app.server.send("invoke", "__setlookupanswer(__dblookup(42,city,shops),Turku)".getBytes(StandardCharsets.UTF_8));
		Thread.sleep(300);
		AppHarness.idle();
		// The screen stays put and the lookup still does not exist, so the late reply was dropped.
		assertTrue(app.screenText(), app.screenText().contains("New shop"));
		assertEquals("0", resolve("$dblookupexists($q_code,city,shops)"));
	}

	@Test
	public void aLookupThatSkipsTheLastQuestionEndsTheSurvey() throws Exception {
		startShopVisit(true);
		app.invoke("__userpause");
		AppHarness.section().addReplaceObject(new CompassSurveyObject(BinaryXmlElement.parse("<survey id=\"obj_t4\" survey_id=\"t4\" end_target=\"main_menu\"><items>"
				+ "<question id=\"q_code\" object=\"s4_code\"/><question id=\"q_known\" object=\"s4_known\">"
				+ "<precondition if=\"dblookupexists($q_code,city,shops)\" then=\"\" else=\"skip\"/></question></items></survey>")));
		app.invoke("obj_t4");
		answer("99");
		// Shop 99 is unknown, so q_known is skipped. With no question left, the survey ends at its
		// end_target and is marked complete.
		AppHarness.waitFor(() -> app.screenText().contains("What this app is"));
		assertEquals("complete", LumiCompassLibPlugin.getSurveyHandler().getCurrentSurveyInstance().getEntryType());
	}

	@Test
	public void offlineLookupReadsTheSurveysLsdb() throws Exception {
		startShopVisit(true);
		answer("7");
		// the server does not know shop 7 (online_notfound_value "none"), the phone's lsdb does
		AppHarness.waitFor(() -> app.screenText().contains("New shop"));
		// Shop 7 is not found online, so the online lookup gives 0 even though the offline one
		// finds it.
		assertEquals("0", resolve("$dblookup($q_code,city,shops)"));
		answer("North Market");
		assertTrue(app.screenText(), app.screenText().contains("Shop 7 is in Oulu"));
		assertEquals("North Market", resolve("$offlinedblookup(7,name,shops)"));
		// An unknown key, or a column the row lacks, gives an empty string.
		assertEquals("", resolve("$offlinedblookup(99,city,shops)"));
		assertEquals("0", resolve("$offlinedblookupexists(99,city,shops)"));
		assertEquals("", resolve("$offlinedblookup(7,phone,shops)"));
		// With an empty table argument, the exists check still finds key 7.
		assertEquals("1", resolve("$offlinedblookupexists(7,city,)"));
	}
}
