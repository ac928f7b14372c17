/*
 * Checks the link items of the main menu. "Info" opens inside the app in a WebView whose Back
 * returns to the main menu. "Web site" starts an ACTION_VIEW intent with its URL instead.
 * findWebView searches the window's view tree depth first for the web view.
 */
package com.dorvovik.survey;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class GoToLinkTest {
	private AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void linkOpensInTheAppWithItsBackTargetOrInTheBrowser() throws Exception {
		app.start();
		app.click("Info");
		assertTrue(app.screenText(), app.screenText().startsWith("Info | Back"));
		WebView web = findWebView(app.activity.getWindow().getDecorView());
		// The Robolectric shadow records the last URL the web view loaded.
		assertEquals("http://127.0.0.1/info", Shadows.shadowOf(web).getLastLoadedUrl());
		app.click("Back");
		assertTrue(app.screenText(), app.screenText().startsWith("Main"));
		// The link's back target is the main menu object itself.
		assertEquals("main_menu", AppHarness.section().getCurrentUI().getObject().objectId);

		app.click("Web site");
		// The external link shows up as the next activity the application started.
		Intent intent = Shadows.shadowOf(app.activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/ext", intent.getDataString());
	}

	private static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		// The loop condition fails at once for a view that is not a group, and the first match in
		// child order is returned.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView web = findWebView(((ViewGroup) v).getChildAt(i));
			if (web != null) {
				return web;
			}
		}
		return null;
	}
}
