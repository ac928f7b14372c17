/*
 * Checks start-up before and after connecting. Before app.start, the application is a
 * TNSLSApplication, each of the seven listed classes is registered as a plugin, and
 * LocationService has been started and bound once. After start, the controller is connected and
 * shows section 2. It has also sent a get-section request carrying the lumi_survey domain and
 * builds an options menu whose first item is Pause survey.
 */
package com.evbevia.tnsls;

import static org.junit.Assert.*;

import android.content.Intent;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.survey.DateTimeHandler;
import com.dorvovik.survey.GlobalVariables;
import com.dorvovik.survey.SurveyListController;
import com.drabevan.compass.dbcache.LSDBCachePlugin;
import com.drabevan.lc.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLogLibPlugin;
import com.evbevia.reactor.locationservicelib.LocationService;
import com.evbevia.reactor.locationservicelib.LocationServiceLibPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void startShowsTheEntryMenuOfTheServer() throws Exception {
		// Robolectric creates the application before the test body, so these checks run before any
		// connection.
		assertTrue(Re4ctorApplication.currentApp instanceof TNSLSApplication);
		ReactorController rc = Re4ctorApplication.currentApp.getController();
		for (Class<?> c : new Class<?>[] { LumiCompassLibPlugin.class, LocationServiceLibPlugin.class, LSDBCachePlugin.class,
				ClientLogLibPlugin.class, GlobalVariables.class, DateTimeHandler.class, SurveyListController.class }) {
			assertNotNull(c.getSimpleName(), rc.getRegisteredPlugin(c));
		}
		// The first service start the application made must be LocationService, with exactly one
		// bound connection.
		Intent started = Shadows.shadowOf(Re4ctorApplication.currentApp).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		assertEquals(1, Shadows.shadowOf(Re4ctorApplication.currentApp).getBoundServiceConnections().size());
		app.start();
		assertTrue(rc.isConnected());
		assertEquals("2", rc.getCurrentSection().getId());
		assertTrue(app.screenText(), app.screenText().length() > 0);
		assertTrue(app.server.received().toString().contains("get-section"));
		// The escaped quotes come from the decoded packet text inside each recorded packet's
		// string form.
		assertTrue(app.server.received().toString().contains("\\\"domain\\\":\\\"lumi_survey\\\""));
		// A fake menu lets onCreateOptionsMenu run without a window; it must return true for the
		// menu to show.
		RoboMenu menu = new RoboMenu();
		assertTrue(app.activity.onCreateOptionsMenu(menu));
		assertEquals("Pause survey", menu.getItem(0).getTitle().toString());
	}
}
