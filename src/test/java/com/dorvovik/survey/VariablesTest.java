/*
 * Robolectric tests of survey variables and text substitution in the "Daily diary" survey. They
 * cover menu states, __setvar, __setallmenustates, and the $name and $function forms that
 * getCompiledText resolves. SurveyRunTest is reused as a helper to start the app and the survey,
 * click through screens and stop everything after each test. Targets are invoked against the
 * current UI, and a variable is read by compiling "$" followed by its name.
 */
package com.dorvovik.survey;

import static org.junit.Assert.*;

import com.dorvovik.ReactorSection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class VariablesTest {
	private SurveyRunTest run = new SurveyRunTest(); // its app, survey start and clicks

	@After
	public void tearDown() {
		run.tearDown();
	}

	/** Invokes the target as the screen on show would. */
	private static void invoke(String target) {
		// The current UI is passed as context. AppHarness.idle() follows so that the value is read
		// only after the target's work has run.
		AppHarness.section().invokeTarget(target, AppHarness.section().getCurrentUI());
		AppHarness.idle();
	}

	private static String value(String name) {
		// A name with no value comes back unchanged with its "$", as the check of c after its
		// question was answered shows.
		return AppHarness.section().getCompiledText("$" + name).toString();
	}

	@Test
	public void menuStatesShowInTheDiaryMenuAndDecideItsFinish() throws Exception {
		run.startSurvey("Daily diary");
		run.clicks("So-so|Next");
		String menu = run.app.screenText();
		assertTrue(menu, menu.contains("What did you eat? (open) | Sleep | How did you sleep? (open)"));
		run.clicks("Finish");
		// Finish is refused here, so the menu stays on screen.
		run.assertScreen("m_day. Your day"); // nothing done yet: no finish
		invoke("__setmenustate(m_day,2,done)");
		run.clicks("Sleep|Back");
		assertTrue(run.app.screenText(), run.app.screenText().contains("How did you sleep? (done)"));
		// A menu variable reads as menu id, item number and state; here item 2 was set to done.
		assertEquals("m_day.2.done", value("m_day"));
		run.clicks("Finish");
		run.assertScreen("q_end. Thank you | Your mood today: 2.");
		assertEquals("0", value("low_mood"));
	}

	@Test
	public void setvarResolvesItsValueAndTextsResolveNamesAndFunctions() throws Exception {
		run.startSurvey("Daily diary");
		invoke("__setvar(c,1,1)");
		assertEquals("1", value("c"));
		run.clicks("So-so|Next");
		assertEquals("$c", value("c")); // cleared when its question was answered
		invoke("__setvar(n,$q_mood + 1)");
		invoke("__setvar(w,abc)");
		invoke("__setvar(t,'mood $q_mood')");
		assertEquals("3", value("n"));
		assertEquals("abc", value("w"));
		// The quotes stay in the value, while $q_mood inside them is replaced by the answer.
		assertEquals("'mood 2'", value("t"));
		ReactorSection section = AppHarness.section();
		// Expected: $q_mood is 2, item 2 of m_day is "open", an unknown name stays as text,
		// selected gives 1, answered gives 0 for a question not yet answered, and an item number
		// the menu lacks gives an empty state.
		assertEquals("2. open $nope 1 0 []", section.getCompiledText("$q_mood. $m_day.2 $nope $selected(q_mood,2) $answered(q_why) [$getmenustate(m_day,9)]"));
	}

	@Test
	public void allMenuStatesFollowTheMenuByObjectIdAndUnknownMenusAreLeft() throws Exception {
		run.startSurvey("Daily diary");
		run.clicks("Good|Next");
		invoke("__setallmenustates(s1_menu,done)");
		invoke("__setallmenustates(no_menu,done)");
		assertEquals("done", value("getmenustate(m_day,1)"));
		// Both menus were set to done, yet the state names item 3: only the menu found by object
		// id was changed.
		assertEquals("m_day.3.done", value("m_day"));
		run.clicks("Finish"); // the last state set is the finish item's done state
		run.assertScreen("q_end. Thank you");
	}
}
