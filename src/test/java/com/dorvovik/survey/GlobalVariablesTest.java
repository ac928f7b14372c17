/*
 * Checks global variables shared between surveys. The first test runs the daily diary and then the
 * follow-up twice through the UI: the follow-up reads the diary's mood, counts its own runs, and
 * writes back into the diary's variables. The second test builds minimal surveys from inline XML
 * and drives the GlobalVariables plugin directly. setglobal and clearglobal conditions take effect
 * in the respondent state only once compassSurveyFinished is handled for that instance, and each
 * survey's external entries decide who may read or write its variables and under which prefix.
 */
package com.dorvovik.survey;

import static org.junit.Assert.*;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.net.AnswerPacket;
import com.drabevan.lc.LumiCompassLibPlugin;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class GlobalVariablesTest {

	private static JSONObject stored(String survey_id) throws Exception {
		JSONObject gv = LumiCompassLibPlugin.getSurveyHandler().getRespondentState().getRespondentStateJSON().getJSONObject("global_variables");
		// Returns one survey's stored variables from the respondent state, or an empty object when
		// that survey has none yet, so callers never get null.
		return gv.optJSONObject(survey_id) == null ? new JSONObject() : gv.getJSONObject(survey_id);
	}

	private static String storedValue(String survey_id, String name) throws Exception {
		JSONObject var = stored(survey_id).optJSONObject(name);
		// Each variable is stored as an object whose "value" holds its text.
		return var == null ? null : var.getString("value");
	}

	@Test
	public void diaryMoodReachesTheFollowUpAndTheFollowUpWritesBack() throws Exception {
		AppHarness app = new AppHarness().start();
		try {
			SaveResumeTest.startDiary(app);
			SaveResumeTest.finishDiary(app);
			app.click("Save and send");
			// Two runs, so the second run sees the count stored by the first and no longer has the
			// placeholder.
			for (int run = 1; run <= 2; run++) {
				SaveResumeTest.open(app, "Follow-up");
				// q_first is skipped: isglobalset(s1.last_mood)
				assertTrue(app.screenText(), app.screenText().startsWith("q_better. Last time your mood was 2."));
				// the placeholder of the survey's global variable list, only while the variable is missing
				AnswerPacket placeholder = LumiCompassLibPlugin.getSurveyHandler().getCurrentSurveyInstance().getAnswer("GLOBAL:s2:followups");
				assertEquals(run == 1, placeholder != null);
				app.click("Better");
				app.click("Next");
				assertTrue(app.screenText(), app.screenText().contains("Follow-ups so far: " + run + "."));
				assertEquals(run == 1 ? null : "1", storedValue("s2", "followups")); // applied only when finished
				app.click("Finish");
				assertEquals(String.valueOf(run), storedValue("s2", "followups"));
			}
			// "s1." is s2's prefix for s1, and s1 lets s2 write
			assertEquals("1", storedValue("s1", "followup_mood"));
		} finally {
			app.stop();
		}
	}

	private static SurveyInstance start(String survey_id, String global_variables) {
		// A minimal survey with one question "q", followed by the given globalvariables block.
		CompassSurveyObject so = new CompassSurveyObject(BinaryXmlElement.parse("<survey id=\"obj_" + survey_id + "\" survey_id=\"" + survey_id
				+ "\"><items><question id=\"q\"/></items>" + global_variables + "</survey>"));
		SurveyInstance si = new SurveyInstance(so, LumiCompassLibPlugin.getSurveyHandler());
		si.startSurvey();
		return si;
	}

	private static void finish(GlobalVariables gv, SurveyInstance si) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("survey_instance", si);
		// Calls the plugin's hook handler as a survey finish does; this is the point where pending
		// changes are written.
		gv.handleHook("compassSurveyFinished", data);
	}

	@Test
	public void permissionsAndPrefixesBetweenSurveys() throws Exception {
		GlobalVariables gv = (GlobalVariables) Re4ctorApplication.currentApp.getController().getRegisteredPlugin(GlobalVariables.class);
		// a lets b read and write its variables, others neither
		SurveyInstance a = start("a", "<globalvariables allow_external_read=\"0\"><external survey=\"b\" allow_read=\"1\" allow_write=\"1\"/></globalvariables>");
		// setglobal answers "continue", and the value is not stored until finish.
		assertEquals("continue", gv.compassRunConditionAction("setglobal(x,1)", a, false));
		// "__permissions" is reserved: the stored permissions keep allow_external_read at 0 from
		// the XML, not the "1" set here.
		gv.setGlobalVar("__permissions", "1", a, false);
		assertNull(storedValue("a", "x"));
		finish(gv, a);
		assertEquals("1", storedValue("a", "x"));
		assertEquals(0, stored("a").getJSONObject("__permissions").getInt("allow_external_read"));

		SurveyInstance b = start("b", "<globalvariables><external survey=\"a\" prefix=\"a\"/></globalvariables>");
		SurveyInstance c = start("c", "<globalvariables><external survey=\"a\" prefix=\"a.\"/></globalvariables>");
		// b, with prefix "a", reads a's x as "a.x", while c, with prefix "a.", gets null.
		assertEquals("1", gv.getGlobalVar("a.x", b));
		assertNull(gv.getGlobalVar("a.x", c));
		// a allows b to write, so b's y lands in a. a lists no entry for c, so c's write is
		// refused.
		gv.compassRunConditionAction("setglobal(a.y,2)", b, false);
		gv.compassRunConditionAction("setglobal(a.y,3)", c, false);
		gv.compassRunConditionAction("setglobal(a.__permissions,1)", b, false); // reserved in a as well
		gv.compassRunConditionAction("setglobal(z,4)", b, false);
		finish(gv, b);
		finish(gv, c);
		assertEquals("2", storedValue("a", "y"));
		assertEquals("3", storedValue("c", "a.y")); // refused: kept under its own name in c
		assertEquals(0, stored("a").getJSONObject("__permissions").getInt("allow_external_read"));
		// A new b instance reading "a.z" gets null, since setglobal(z,4) went to b's own
		// variables.
		assertNull(gv.getGlobalVar("a.z", start("b", "<globalvariables><external survey=\"a\" prefix=\"a\"/></globalvariables>"))); // not b's own z

		// An instance with no globalvariables block can still clear its own variable at finish.
		SurveyInstance a2 = start("a", "");
		assertEquals("continue", gv.compassRunConditionAction("clearglobal(x)", a2, false));
		finish(gv, a2);
		assertFalse(stored("a").has("x"));
	}
}
