package com.dorvovik;

import com.dorvovik.net.AnswerPacket;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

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
			FileOutputStream out = new FileOutputStream(new File(dir, start_time + ".json"));
			out.write(ap.toJSON().toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Console.println("Could not save survey entry of " + survey_object_id, e);
		}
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
