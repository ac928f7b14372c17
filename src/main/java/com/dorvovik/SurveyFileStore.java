package com.dorvovik;

import com.dorvovik.net.AnswerPacket;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Saved survey entries: <filesDir>/surveys/<survey object id>/<start time ms>.json, each holding
 * the entry's AnswerPacket as JSON.
 */
public class SurveyFileStore {
	static File getSurveysFolder() {
		return new File(Re4ctorApplication.currentApp.getFilesDir(), "surveys");
	}

	public static void saveSurvey(AnswerPacket ap, long start_time, String survey_object_id) {
		try {
			File dir = new File(getSurveysFolder(), survey_object_id);
			dir.mkdirs();
			File f = new File(dir, start_time + ".json");
			// The entry keeps its media answer files until its upload: an entry saved again
			// releases what its old version retained.
			AnswerStorage storage = new AnswerStorage();
			retainMedia(storage, ap, true);
			retainMedia(storage, f.exists() ? loadEntry(f) : null, false);
			FileOutputStream out = new FileOutputStream(f);
			out.write(ap.toJSON().toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Console.println("Could not save survey entry of " + survey_object_id, e);
		}
	}

	/** Retains or releases the media answers of ap. */
	public static void retainMedia(AnswerStorage storage, AnswerPacket ap, boolean retain) {
		for (File f : getMediaFiles(ap, new ArrayList<File>())) {
			if (retain) storage.retainAnswer(f.getAbsolutePath());
			else storage.releaseAnswer(f.getAbsolutePath());
		}
	}

	/** Adds to files the media answers of ap: they carry the absolute path of their file as text. */
	public static List<File> getMediaFiles(AnswerPacket ap, List<File> files) {
		if (ap == null) return files;
		if (ap.inputAnswer != null && ap.inputAnswer.startsWith("/") && new File(ap.inputAnswer).isFile()) {
			files.add(new File(ap.inputAnswer));
		}
		for (int i = 0; ap.ansPackets != null && i < ap.ansPackets.length; i++) {
			getMediaFiles(ap.ansPackets[i], files);
		}
		return files;
	}

	public static File[] listSurveyObjectFolders() {
		File[] dirs = getSurveysFolder().listFiles(File::isDirectory);
		return dirs == null ? new File[0] : dirs;
	}

	public static File[] listSurveyFiles(String survey_object_id) {
		File[] files = new File(getSurveysFolder(), survey_object_id).listFiles(f -> f.getName().endsWith(".json"));
		return files == null ? new File[0] : files;
	}

	public static Long getTimestampFromEntryName(String name) {
		try {
			return Long.valueOf(name.endsWith(".json") ? name.substring(0, name.length() - 5) : name);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static AnswerPacket loadEntry(File f) {
		try {
			return AnswerPacket.fromJSON(new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")));
		} catch (Exception e) {
			Console.println("Could not read survey entry " + f, e);
			return null;
		}
	}

	/** Deletes the entry, and its survey object folder when that becomes empty. */
	public static boolean deleteEntry(File f) {
		boolean deleted = f.delete();
		File dir = f.getParentFile();
		String[] left = dir == null ? null : dir.list();
		if (left != null && left.length == 0) dir.delete();
		return deleted;
	}
}
