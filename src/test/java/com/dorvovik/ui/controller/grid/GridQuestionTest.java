/*
 * Robolectric tests of grid questions. The grid's buttons are found as CompoundButtons in screen
 * order, clicked by index and read back as a string with one "x" or "-" per cell. The first test
 * drives the "Quick poll" grid through validation to the answer packet the server receives. The
 * second test replaces s3_grid with a single-choice grid whose rows are taken from q_multi's
 * answer and shown in seeded random order. It then checks validation, going back, and the
 * selections that are kept.
 */
package com.dorvovik.ui.controller.grid;

import static com.dorvovik.survey.AnswerScreensTest.*;
import static org.junit.Assert.*;

import android.widget.CompoundButton;

import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ContentObject;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class GridQuestionTest {
	private AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Clicks the given cells in order, then reads every button again so the result also shows what
	 * the grid did to other cells. Called with no arguments, it only reports the state. Cells run
	 * row by row: with three columns, 0-2 are the first row and 3-5 the second.
	 */
	private String click(int... cells) {
		List<CompoundButton> buttons = views(app, CompoundButton.class);
		for (int i : cells) {
			buttons.get(i).performClick();
		}
		StringBuilder sb = new StringBuilder();
		for (CompoundButton b : views(app, CompoundButton.class)) {
			sb.append(b.isChecked() ? "x" : "-");
		}
		return sb.toString();
	}

	/**
	 * Joins every received packet whose "packet" field is "answer". After a single send this is
	 * one JSON object, which the test then parses.
	 */
	private String answers() {
		StringBuilder sb = new StringBuilder();
		for (JSONObject p : app.server.received()) {
			if ("answer".equals(p.optString("packet"))) {
				sb.append(p);
			}
		}
		return sb.toString();
	}

	@Test
	public void quickPollSendsTheGrid() throws Exception {
		app.start();
		app.click("Quick poll");
		// rows "To work", "To shops"; columns Bus, Bike, "Not at all" (exclusive)
		app.click("Send");
		assertEquals("Please select at least one answer for every row", ShadowToast.getTextOfLatestToast());
		assertEquals("xx----", click(0, 1));
		// Cell 2 is the first row's exclusive "Not at all", so it clears Bus and Bike in that row.
		assertEquals("--x---", click(2));
		assertEquals("x-----", click(0));
		assertEquals("x----x", click(5));
		// Clicking cell 5 a second time unchecks it, and cell 4 then checks Bike in the second
		// row.
		assertEquals("x---x-", click(5, 4));
		assertEquals("", answers());
		app.click("Send");
		AppHarness.waitFor(() -> answers().length() > 0);
		JSONObject ap = new JSONObject(answers());
		assertEquals(37, ap.getInt("type"));
		assertEquals("grid_q", ap.getString("id"));
		// Each row is sent as its own answer, "grid_q.r<row>", with the column id as text,
		// followed by a "type" answer of "grid".
		assertEquals("[{\"packet\":\"answer\",\"type\":12,\"section\":\"2\",\"id\":\"grid_q.r1\",\"text\":\"c1\"},"
				+ "{\"packet\":\"answer\",\"type\":12,\"section\":\"2\",\"id\":\"grid_q.r2\",\"text\":\"c2\"},"
				+ "{\"packet\":\"answer\",\"type\":12,\"section\":\"2\",\"id\":\"type\",\"text\":\"grid\"}]", ap.getJSONArray("packets").toString());
	}

	@Test
	public void singleChoiceGridWithIncludedRowsInRandomOrder() throws Exception {
		startS3(app);
		AppHarness.section().addReplaceObject(ContentObject.create(BinaryXmlElement.parse(
				"<grid id=\"s3_grid\" title=\"Pick\" multi=\"0\" randomize=\"1\">"
				+ "<property name=\"include-rows-from\" value=\"q_multi\"/><property name=\"random-seed\" value=\"7\"/>"
				+ "<row id=\"1\" label=\"RowA\"/><row id=\"2\" label=\"RowB\"/><row id=\"3\" label=\"RowC\"/><row id=\"4\" label=\"RowD\"/>"
				+ "<column id=\"y\" label=\"Yes\"/><column id=\"n\" label=\"No\"/>"
				+ "<command id=\"next_cmd\" label=\"Next\" target=\"__saveanswer;__gotonext\"/></grid>")));
		macro("__setans(q_multi,[1,3,4])");
		macro("__goto(q_grid)");
		on(app, "Pick", null);
		// Keeps only the row labels, which sit between the "No" column header and the Next
		// command.
		String rows = app.screenText().replaceAll(".*No \\| (.*) \\| Next.*", "$1");
		assertNotEquals("RowA | RowC | RowD", rows);
		// Only rows 1, 3 and 4, the values answered in q_multi, are shown; with seed 7 they come
		// in an order other than the source order.
		assertEquals("[RowA, RowC, RowD]", new java.util.TreeSet<String>(java.util.Arrays.asList(rows.split(" \\| "))).toString());
		assertEquals("x-----", click(0));
		// In a single-choice grid a row holds one answer: picking No clears Yes, and clicking the
		// checked cell again leaves it checked.
		assertEquals("-x----", click(1, 1));
		app.click("Next");
		// Only one of the three rows is answered, so Next is refused with this toast.
		assertEquals("Please select an answer for every row", ShadowToast.getTextOfLatestToast());
		assertEquals("-xx--x", click(2, 5));
		app.click("Next");
		on(app, "Thank you", null);
		macro("__gotoprevious");
		on(app, "Pick", null);
		assertEquals(rows, app.screenText().replaceAll(".*No \\| (.*) \\| Next.*", "$1"));
		// Back on the grid, the earlier row order and all three answers are shown again.
		assertEquals("-xx--x", click());
	}
}
