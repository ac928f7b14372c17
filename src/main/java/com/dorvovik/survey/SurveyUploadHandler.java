/*
 * Uploads saved survey entries over the reactor connection and tracks which of them have been
 * acknowledged. uploadSavedSurveys builds one packet per loadable entry, records its key in
 * pending, may schedule a timeout, then sends. receiptArrived deletes the acknowledged entry and
 * removes its key; when pending empties, it fires the all-receipts target. pending and timeoutTask
 * are changed only under the object's lock. The timer and receipt paths call their targets after
 * leaving that lock.
 */
package com.dorvovik.survey;

import com.dorvovik.AnswerStorage;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.BinaryPacket;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Sends the saved entries of a survey object (or of all, without an id) as "survey-entry"
 * packets, each with the media answer files it names, deletes each entry when its
 * "survey-receipt" comes, and invokes the all-receipts, fail or timeout target.
 */
public class SurveyUploadHandler {
	private ReactorSection section;
	/**
	 * When non-null, this overrides the section's onAllReceiptsReceived; the timeout clears it.
	 */
	private String allReceiptsTarget;
	// "<survey object id>/<entry name>" of the entries sent and not yet receipted
	private HashSet<String> pending = new HashSet<String>();
	private TimerTask timeoutTask;

	public synchronized void uploadSavedSurveys(String survey_obj_id, ReactorSection section, String all_receipts_target, String fail_target, String timeout, final String timeout_target) {
		ReactorController rc = section.getReactorController();
		// Without a connection nothing is read or sent, and the state of any earlier upload is
		// left untouched.
		if (!rc.isConnected()) {
			invoke(section, fail_target);
			return;
		}
		this.section = section;
		allReceiptsTarget = all_receipts_target;
		// Starting over drops the keys and timer of any earlier upload, so that upload's late
		// receipts no longer count toward this one.
		pending.clear();
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
		List<String> obj_ids = new ArrayList<String>();
		// A null or empty id means every survey object folder, with each folder name used as the
		// object id.
		if (survey_obj_id == null || survey_obj_id.length() == 0) {
			File[] folders = SurveyFileStore.listSurveyObjectFolders();
			for (int i = 0; i < folders.length; i++) {
				obj_ids.add(folders[i].getName());
			}
		} else {
			obj_ids.add(survey_obj_id);
		}
		List<BinaryPacket> packets = new ArrayList<BinaryPacket>();
		for (String obj_id : obj_ids) {
			File[] files = SurveyFileStore.listSurveyFiles(obj_id);
			for (int i = 0; i < files.length; i++) {
				try {
					AnswerPacket ap = SurveyFileStore.loadEntry(files[i]);
					// An entry that fails to load gets no key, so it is neither sent nor waited
					// for.
					if (ap == null) {
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("survey_obj_id", obj_id);
					json.put("entry", files[i].getName());
					json.put("answers", ap.toJSON());
					json.put("media", getMedia(ap));
					packets.add(new BinaryPacket("survey-entry", json.toString().getBytes("UTF-8")));
					pending.add(obj_id + "/" + files[i].getName());
				} catch (Exception e) {
					Console.println("Could not send entry " + files[i], e);
				}
			}
		}
		if (pending.isEmpty()) {
			allReceived();
			return;
		}
		// A null, blank, non-numeric, zero or negative timeout schedules no timer, so the upload
		// waits for receipts with no time limit.
		int seconds = 0;
		try {
			seconds = Integer.parseInt(timeout.trim());
		} catch (Exception e) {
		}
		if (seconds > 0) {
			timeoutTask = new TimerTask() {
				public void run() {
					ReactorSection s;
					synchronized (SurveyUploadHandler.this) {
						// A task that a later upload replaced, or one firing after all receipts
						// have come, does nothing.
						if (timeoutTask != this || pending.isEmpty()) {
							return;
						}
						Console.println("Survey upload timed out, " + pending.size() + " receipts missing");
						timeoutTask = null;
						allReceiptsTarget = null;
						pending.clear();
						s = SurveyUploadHandler.this.section;
					}
					invoke(s, timeout_target);
				}
			};
			// Converted to milliseconds as a long: 30 gives 30000. 3000000 seconds gives
			// 3000000000, which would overflow an int.
			rc.getTimer().schedule(timeoutTask, seconds * 1000L);
		}
		for (BinaryPacket p : packets) {
			rc.sendPacket(p);
		}
	}

	/** The content of the media answer files that the entry names, base64 by file name. */
	private static JSONObject getMedia(AnswerPacket ap) {
		JSONObject media = new JSONObject();
		for (File f : SurveyFileStore.getMediaFiles(ap, new ArrayList<File>())) {
			try {
				media.put(f.getName(), Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
			} catch (Exception e) {
				Console.println("Could not read media answer " + f, e);
			}
		}
		return media;
	}

	/** A "survey-receipt" {"survey_obj_id","entry"}: the entry is deleted and its media released. */
	public void receiptArrived(JSONObject json) {
		String obj_id = json.optString("survey_obj_id");
		String entry = json.optString("entry");
		File[] files = SurveyFileStore.listSurveyFiles(obj_id);
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().equals(entry)) {
				AnswerPacket ap = SurveyFileStore.loadEntry(files[i]);
				// Media are released only when the entry loaded and its delete succeeded; a failed
				// delete keeps both the entry and its media.
				if (SurveyFileStore.deleteEntry(files[i]) && ap != null) {
					AnswerStorage storage = new AnswerStorage();
					SurveyFileStore.retainMedia(storage, ap, false);
					storage.removeNonRetainedAnswers();
				}
			}
		}
		synchronized (this) {
			// Returns when the key was not pending (a repeated receipt or one from an earlier
			// upload) or when other keys remain. Only the receipt that empties pending goes on.
			if (!pending.remove(obj_id + "/" + entry) || !pending.isEmpty()) {
				return;
			}
			if (timeoutTask != null) {
				timeoutTask.cancel();
				timeoutTask = null;
			}
		}
		allReceived();
	}

	private void allReceived() {
		// Falls back to the section's own onAllReceiptsReceived when no target was given, or after
		// the timeout cleared it.
		String target = allReceiptsTarget != null ? allReceiptsTarget : section.onAllReceiptsReceived;
		invoke(section, target);
	}

	private static void invoke(ReactorSection section, String target) {
		if (section != null && target != null && target.length() > 0) {
			section.invokeTarget(target);
		}
	}
}
