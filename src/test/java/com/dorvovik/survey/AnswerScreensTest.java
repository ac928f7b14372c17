/*
 * Drives the survey with every question kind (s3) through the app harness. The first test enters
 * answers screen by screen, then moves back with macros to check that each screen shows its stored
 * answer again. The second test sets, appends and resets answers through macros and the handler
 * before their screens are shown. The static helpers views, on, startS3 and macro drive the shared
 * harness, and each test's harness is stopped in tearDown.
 */
package com.dorvovik.survey;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.dorvovik.net.AnswerPacket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class AnswerScreensTest {
	private AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	/** The views of this class on screen, in screen order. */
	public static <T extends View> List<T> views(AppHarness app, Class<T> c) {
		// Walks the window's view tree depth first, so the list follows tree order.
		List<T> out = new ArrayList<T>();
		collect(app.activity.getWindow().getDecorView(), c, out);
		return out;
	}

	private static <T extends View> void collect(View v, Class<T> c, List<T> out) {
		// A matching view is not searched further, so views nested inside a match are not
		// collected.
		if (c.isInstance(v)) {
			out.add(c.cast(v));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), c, out);
			}
		}
	}

	/** Waits for the screen of the text, then clicks the label (null: no click). */
	public static void on(AppHarness app, String text, String label) {
		// Blocks until the screen text contains the given text, so the click never lands on the
		// previous screen.
		AppHarness.waitFor(() -> app.screenText().contains(text));
		if (label != null) {
			app.click(label);
		}
	}

	public static void startS3(AppHarness app) throws Exception {
		app.start();
		app.click("Surveys");
		on(app, "All question kinds", "All question kinds");
		on(app, "morning", null);
	}

	/** Invokes a macro as a command of the current screen does. */
	public static void macro(String target) {
		// Runs the target against the current UI of the current section, then idles so the screen
		// change it causes has finished before any assertion.
		AppHarness.section().invokeTarget(target, AppHarness.section().getCurrentUI());
		AppHarness.idle();
	}

	private String checked() {
		StringBuilder sb = new StringBuilder();
		for (CompoundButton b : views(app, CompoundButton.class)) {
			// One character per compound button: "x" when checked, "-" when not.
			sb.append(b.isChecked() ? "x" : "-");
		}
		return sb.toString();
	}

	private String typed() {
		StringBuilder sb = new StringBuilder();
		for (EditText e : views(app, EditText.class)) {
			// Each field's text is followed by "|", so empty fields still show as "||".
			sb.append(e.getText()).append("|");
		}
		return sb.toString();
	}

	private void type(String... texts) {
		List<EditText> fields = views(app, EditText.class);
		for (int i = 0; i < texts.length; i++) {
			// Fills fields in screen order from the first; fields past the given texts are left
			// untouched.
			fields.get(i).setText(texts[i]);
		}
	}

	@Test
	public void answersAreSavedAndShownAgain() throws Exception {
		startS3(app);
		app.click("Tea");
		app.click("Next");
		on(app, "What else", "Milk");
		app.click("Next");
		on(app, "About you", null);
		type("Ann", "x", "2026-05-01");
		app.click("Next");
		// "x" in the number field is rejected with a toast, and the screen stays so the next type
		// call can correct it.
		assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
		type("Ann", "42", "2026-05-01");
		app.click("Next");
		on(app, "In a few words", null);
		app.click("Next");
		// Both fields left empty on the multiple-text screen are refused with their own toast.
		assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());
		type("Sun", "Rain");
		app.click("Next");
		on(app, "record", null);
		macro("__goto(q_grid)");
		on(app, "Which do you drink", null);
		List<CompoundButton> cells = views(app, CompoundButton.class);
		// Cells 0 and 4 of the six grid buttons give the pattern "x---x-" checked later.
		cells.get(0).performClick();
		cells.get(4).performClick();
		app.click("Next");
		on(app, "Thank you", null);
		// a survey's answers belong to its answer section, sub-answers too
		AnswerPacket form = com.drabevan.lc.LumiCompassLibPlugin.getSurveyHandler().getSurveyInstance("obj_s3").getAnswer("q_form");
		assertEquals("s3", form.answerSection);
		assertEquals("s3", form.ansPackets[0].answerSection);
		// back through the screens: each shows its answer again
		macro("__gotoprevious");
		on(app, "Which do you drink", null);
		assertEquals("x---x-", checked());
		macro("__goto(q_mtext)");
		on(app, "In a few words", null);
		assertEquals("Sun|Rain|", typed());
		macro("__goto(q_form)");
		on(app, "About you", null);
		// The date comes back with a time of "00:00" appended.
		assertEquals("Ann|42|2026-05-01 00:00|", typed());
		macro("__goto(q_multi)");
		on(app, "What else", null);
		// Only the first two states are asserted; the full state string is the failure message.
		assertTrue(checked(), checked().startsWith("x-"));
		macro("__goto(q_choice)");
		on(app, "morning", null);
		assertEquals("x---", checked());
	}

	@Test
	public void answerMacrosSetAppendAndReset() throws Exception {
		startS3(app);
		SurveyHandler handler = ((com.drabevan.lc.LumiCompassLibPlugin) AppHarness.controller().getRegisteredPlugin(com.drabevan.lc.LumiCompassLibPlugin.class)).getSurveyHandler();
		SurveyInstance si = handler.getSurveyInstance("obj_s3");
		// "x" is not a valid choice, so the answer stays null, and the unknown question on the
		// next line changes nothing.
		macro("__setans(q_choice,x)");
		macro("__setans(q_none,1)"); // no such question
		assertNull(si.getAnswer("q_choice"));
		macro("__setans(q_multi,[1,2])");
		macro("__setans(q_form,2026-05-01,date)");
		// The JSON sets only the second subfield, which shows later as "|Rain|" with the first
		// field empty.
		handler.setAnswer("q_mtext", "s3", "[{\"questionid\":\"s3_mtext.a2\",\"value\":\"Rain\"}]", "multiple_text", si);
		// An item that is not a number makes the whole answer invalid, so none is stored.
		handler.setAnswer("q_x", "s3", "[1,x]", "multichoice", si);
		assertNull(si.getAnswer("q_x"));
		app.click("Tea");
		app.click("Next");
		on(app, "What else", null);
		// The answer [1,2] set before the screen showed checks the first two boxes.
		assertEquals("xx", checked().substring(0, 2));
		macro("__appendans(q_multi,[3])");
		// The appended item goes before the existing ones: "3,1,2".
		assertEquals("3,1,2", si.getAnswer("q_multi").getValueString());
		macro("__resetans(q_multi)");
		assertNull(si.getAnswer("q_multi"));
		macro("__goto(q_form)");
		on(app, "About you", null);
		// Only the date field holds a value, as set by the macro, and the two text fields are
		// empty.
		assertEquals("||2026-05-01 00:00|", typed());
		macro("__goto(q_mtext)");
		on(app, "In a few words", null);
		assertEquals("|Rain|", typed());
	}
}
