/*
 * Robolectric tests of resource caching. The first checks that a survey's resource file is fetched
 * once, served from the cache afterwards, and fetched again when its file time differs from the
 * server's. The second checks which loaded resources a low-memory call unloads.
 */
package com.dorvovik;

import static org.junit.Assert.*;

import com.dorvovik.survey.CompassSurveyObject;
import com.drabevan.lc.LumiCompassLibPlugin;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class ResourceTest {
	private static final String GEO_FENCES = "__ls(s5,geo1)";
	private AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Counts the get-resource packets the test server has received so far.
	 */
	private int resourceRequests() {
		int count = 0;
		for (JSONObject p : app.server.received()) {
			count += "get-resource".equals(p.optString("type")) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void surveyResourceIsFetchedOnceCachedAndReloadedWhenTheListSaysItChanged() throws Exception {
		app.start();
		app.click("Surveys");
		AppHarness.waitFor(() -> AppHarness.section().getObject("obj_s5") != null && ResourceFileStore.getResourceFile(GEO_FENCES).exists());
		File file = ResourceFileStore.getResourceFile(GEO_FENCES);
		// The downloaded file takes the server's modification time, which the later check compares
		// against.
		assertEquals(1767225600000L, file.lastModified());
		assertEquals(2, resourceRequests());

		// Loading the cached resource sends no new request.
		MidpResource cached = AppHarness.controller().loadResource(GEO_FENCES, null);
		assertTrue(cached.isAvailable());
		assertEquals(2, resourceRequests());

		// Backdating the file makes it differ from the list's time, so the check refetches it and
		// restores the time.
		file.setLastModified(1000L);
		CompassSurveyObject survey = (CompassSurveyObject) AppHarness.section().getObject("obj_s5");
		LumiCompassLibPlugin.getSurveyHandler().checkSurveyResources(survey, AppHarness.section());
		AppHarness.waitFor(() -> resourceRequests() == 3 && file.lastModified() == 1767225600000L);
	}

	@Test
	public void leastUsedResourceIsUnloadedWhenMemoryIsShort() throws Exception {
		MidpResourceList resources = Re4ctorApplication.currentApp.getController().getResources();
		MidpResource used = resources.addResource(new MidpResource("used"));
		MidpResource idle = resources.addResource(new MidpResource("idle"));
		MidpResource preloaded = resources.addResource(new MidpResource("preloaded"));
		for (MidpResource mr : new MidpResource[] { used, idle, preloaded }) {
			mr.loaded(new byte[30000]);
		}
		// The preload reference and the 50 uses protect two of the resources; idle has neither.
		preloaded.incPreloadReferenceCount();
		for (int i = 0; i < 50; i++) {
			used.used();
		}
		// Waits past the minimum loaded time so that none of them is kept for being freshly
		// loaded.
		Thread.sleep(MidpResourceList.UNLOAD_MIN_LOADED_TIME + 100);
		Re4ctorApplication.currentApp.onLowMemory();
		assertFalse(idle.isAvailable());
		assertTrue(used.isAvailable() && preloaded.isAvailable());
		// Unloading also removes idle from the list.
		assertNull(resources.getResource("idle"));
	}
}
