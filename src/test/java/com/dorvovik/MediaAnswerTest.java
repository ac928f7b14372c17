/*
 * Robolectric tests of how video and image answer files are kept and removed. One test records
 * through a simulated camera, then checks that only the recording named by the saved survey entry
 * survives cleanup, and that uploading the entry sends the file and deletes it. The other checks
 * that start-up removes answer files no longer retained and deletes nothing when the retain record
 * cannot be read.
 */
package com.dorvovik;

import static com.dorvovik.survey.AnswerScreensTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.CompoundButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class MediaAnswerTest {
	private AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		if (app.server != null) {
			app.stop();
		}
	}

	/**
	 * The host's media scanner: Android hands the capture intent's file to it and passes on the
	 * content URI it gives (here the file's path under authority "media").
	 */
	public static class MediaScanner extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority("media").path(arg).build());
			return b;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Records as the camera app would: it writes into EXTRA_OUTPUT and returns RESULT_OK. */
	private File record(String label) throws Exception {
		app.click(label);
		// Takes the capture intent the click started; its EXTRA_OUTPUT names the answer file.
		Intent intent = Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, intent.getAction());
		File f = new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(f);
		// The file's content is the button label, which the upload is later checked against.
		out.write(label.getBytes());
		out.close();
		// RESULT_OK is delivered only after the file is written, as a camera would; idle() lets
		// the app handle the result.
		Shadows.shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
		AppHarness.idle();
		return f;
	}

	@Test
	public void recordedVideoIsKeptUntilItsEntryIsUploaded() throws Exception {
		// Makes MediaScanner answer calls to the "media" authority.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		startS3(app);
		macro("__goto(q_video)");
		on(app, "record", null);
		app.click("Next");
		on(app, "record", null); // without a recording the survey stays on the video
		assertEquals("Please record a video", ShadowToast.getTextOfLatestToast());
		File first = record("Record video");
		File second = record("Record again");
		// Each recording gets a new file, so the first one is no longer used.
		assertNotEquals(first, second);
		app.click("Next");
		on(app, "Which do you drink", null);
		macro("__gotoprevious"); // shown again, the question keeps its recording
		on(app, "Record again", "Next");
		on(app, "Which do you drink", null);
		macro("__savesurvey(obj_s3)"); // Finish saves this entry again
		AppHarness.controller().disconnect();
		AppHarness.waitFor(() -> !AppHarness.controller().isConnected());
		// Clicks the first and fourth choice cells to answer the question.
		List<CompoundButton> cells = views(app, CompoundButton.class);
		cells.get(0).performClick();
		cells.get(3).performClick();
		app.click("Next");
		on(app, "Thank you", "Finish");
		// saved offline: the entry names the second recording only
		on(app, "Quick poll", null);
		File entry = SurveyFileStore.listSurveyFiles("obj_s3")[0];
		assertTrue(new String(java.nio.file.Files.readAllBytes(entry.toPath())).contains(second.getName()));
		// The cleanup deletes the first recording, which no entry names, and keeps the second.
		new AnswerStorage().removeNonRetainedAnswers();
		assertFalse(first.exists());
		assertTrue(second.exists());
		AppHarness.controller().connect();
		AppHarness.waitFor(() -> AppHarness.controller().isConnected());
		app.invoke("__uploadsavedsurvey(obj_s3,main_menu,30,main_menu,main_menu)");
		// Uploading deletes the entry file, and the recording it retained goes with it.
		AppHarness.waitFor(() -> !entry.exists());
		assertFalse(second.exists());
		// the entry's packet carried the recording
		JSONObject sent = null;
		// Keeps the last survey-entry packet; its data field is Base64 of the entry's JSON.
		for (JSONObject p : app.server.received()) {
			if ("survey-entry".equals(p.optString("type"))) {
				sent = new JSONObject(new String(Base64.getDecoder().decode(p.getString("data")), "UTF-8"));
			}
		}
		// The entry's media map is keyed by file name, with Base64 of the file's bytes; record()
		// wrote "Record again" into the second file.
		assertEquals(Base64.getEncoder().encodeToString("Record again".getBytes()), sent.getJSONObject("media").getString(second.getName()));
	}

	@Test
	public void startUpRemovesAnswersThatNoEntryNeeds() throws Exception {
		// kept is retained once; orphan is created, retained and released again, so no entry needs
		// it.
		AnswerStorage storage = new AnswerStorage();
		File kept = storage.getNewVideoAnswerFile("v");
		File orphan = storage.getNewImageAnswerFile("i");
		assertTrue(orphan.createNewFile());
		storage.retainAnswer(kept.getAbsolutePath());
		storage.retainAnswer(orphan.getAbsolutePath());
		storage.releaseAnswer(orphan.getAbsolutePath());
		// Start-up runs the cleanup, and only the released file is deleted.
		Re4ctorApplication.currentApp.initRe4ctor();
		assertTrue(kept.exists());
		assertFalse(orphan.exists());
		// retain info that can't be read deletes nothing and isn't saved over
		java.nio.file.Path info = storage.getRetainInfoFile().toPath();
		byte[] json = java.nio.file.Files.readAllBytes(info);
		// Dropping the last byte leaves the retain info unparsable.
		java.nio.file.Files.write(info, java.util.Arrays.copyOf(json, json.length - 1));
		File other = new AnswerStorage().getNewVideoAnswerFile("w");
		new AnswerStorage().retainAnswer(other.getAbsolutePath());
		// With unreadable retain info the second start-up deletes neither file, and the info still
		// names kept, so retaining other did not overwrite it.
		Re4ctorApplication.currentApp.initRe4ctor();
		assertTrue(kept.exists());
		assertTrue(other.exists());
		assertTrue(new String(java.nio.file.Files.readAllBytes(info)).contains(kept.getName()));
	}
}
