/*
 * Keeps answer media files (image, video, audio) on device storage, plus a reference count per
 * file path in a JSON file, so that files still in use survive cleanup. retainAnswer and
 * releaseAnswer change a path's count in the cached JSON object and write it back at once.
 * removeNonRetainedAnswers then deletes every prefixed file whose count is zero or missing. All
 * paths go through Re4ctorApplication.currentApp, which must be set before any method here runs.
 */
package com.dorvovik;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerStorage {
	public static final String PREFIX_IMAGE = "image";
	public static final String PREFIX_VIDEO = "video";
	public static final String PREFIX_AUDIO = "audio";

	/**
	 * Cached copy of the retain file. It stays null until the first read or use, and also stays
	 * null when the file exists but cannot be parsed; in that case saving and cleanup both do
	 * nothing.
	 */
	private JSONObject retainInfo = null;

	private File[] getAnswersForAllModes() {
		List<File> all_files = new ArrayList<File>();
		File mode_private = getAnswerFolder();
		Collections.addAll(all_files, mode_private.listFiles());
		File mode_readable = getVideoAnswerFolder();
		// Images go to the private answers folder and videos to the app files folder. When both
		// resolve to the same path, the folder is listed once so no file is visited twice.
		if (!mode_private.toString().equals(mode_readable.toString())) {
			Collections.addAll(all_files, mode_readable.listFiles());
		}
		return all_files.toArray(new File[0]);
	}

	public File getVideoAnswerFolder() {
		return Re4ctorApplication.currentApp
				.getFileStreamPath("");
	}

	public File getAnswerFolder() {
		File folder;
		try {
			folder = Re4ctorApplication.currentApp.getDir("answers", Context.MODE_PRIVATE);
			if (!folder.exists()) {
				folder.mkdirs();
			}
		} catch (Exception e) {
			// Fallback folder
			folder = new File("answers"); // Should not get here
		}
		return folder;
	}

	public File getNewVideoAnswerFile(String obj_id) {
		File file = null;
		String answer_path = PREFIX_VIDEO + obj_id + "_"
				+ System.currentTimeMillis() + ".3gp";
		try {
			// Opening and closing the stream creates an empty file in the app files folder, so the
			// returned path already exists.
			Re4ctorApplication.currentApp.openFileOutput(answer_path,
					Context.MODE_PRIVATE).close();
			file = Re4ctorApplication.currentApp
					.getFileStreamPath(answer_path);
		} catch (IOException e) {
			file = new File("answers"); // Should not get here
		}
		return file;
	}

	public File getNewImageAnswerFile(String obj_id) {
		String answer_path = PREFIX_IMAGE + obj_id + "_"
				+ System.currentTimeMillis() + ".jpg";
		return new File(getAnswerFolder(), answer_path);
	}

	public File getRetainInfoFile() {
		return new File(getAnswerFolder(), "retaininfo.json");
	}

	public JSONObject getRetainInfo() {
		if (retainInfo != null) {
			return retainInfo;
		}
		File retain_info_file = getRetainInfoFile();
		if (retain_info_file.exists()) {
			retainInfo = loadRetainInfo();
			if (retainInfo == null) {
				return new JSONObject(); // unreadable: neither saved over nor taken as nothing retained
			}
		}
		if (retainInfo == null) {
			retainInfo = new JSONObject();
		}
		return retainInfo;
	}

	public void saveRetainInfo() {
		if (retainInfo == null) {
			return;
		}
		File f = getRetainInfoFile();
		try {
			OutputStreamWriter out = new OutputStreamWriter(
					new BufferedOutputStream(new FileOutputStream(f)), "UTF-8");
			try {
				out.write(retainInfo.toString());
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Console.println("Could not save retain info", e);
		}
	}

	public JSONObject loadRetainInfo() {
		JSONObject new_retain_info = null;
		File f = getRetainInfoFile();
		try {
			InputStreamReader in = new InputStreamReader(
					new BufferedInputStream(new FileInputStream(f)), "UTF-8");
			// Reads in chunks of 50000 chars until -1 is returned, so a file of any length is read
			// whole.
			char[] buffer = new char[50000];
			int read_chars;
			StringBuffer sb = new StringBuffer();
			try {
				read_chars = in.read(buffer);
				while (read_chars != -1) {
					sb.append(buffer, 0, read_chars);
					read_chars = in.read(buffer);
				}
			} finally {
				in.close();
			}
			String json_string = sb.toString();
			// Any read or parse failure lands in the catch and leaves the result null, which
			// getRetainInfo treats as an unreadable file.
			new_retain_info = new JSONObject(json_string);
		} catch (Exception e) {
			Console.println("Could not load retain info "
					+ f.getAbsolutePath());
		}
		return new_retain_info;
	}

	public void retainAnswer(String absolute_path) {
		// Counts are keyed by absolute path; for example, two retains store 2, and a release then
		// leaves 1.
		int retain_count = getRetainInfo().optInt(absolute_path, 0);
		retain_count++;
		try {
			getRetainInfo().put(absolute_path, retain_count);
		} catch (JSONException e) {
			// Ignore
		}
		saveRetainInfo();
	}

	public void releaseAnswer(String absolute_path) {
		int retain_count = getRetainInfo().optInt(absolute_path, 0);
		retain_count--;
		// When the count reaches zero or below, which includes a release of a path never retained,
		// the key is removed rather than stored as 0 or a negative number.
		if (retain_count <= 0) {
			getRetainInfo().remove(absolute_path);
		} else {
			try {
				getRetainInfo().put(absolute_path, retain_count);
			} catch (JSONException e) {
				// Ignore
			}
		}
		saveRetainInfo();
	}

	public void removeNonRetainedAnswers() {
		JSONObject retain_info = getRetainInfo();
		// Checks the field, not the local: an unreadable retain file leaves the field null, so no
		// answer is deleted.
		if (retainInfo == null) {
			return;
		}

		File[] files = getAnswersForAllModes();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				String path = files[i].getAbsolutePath();
				// The file name prefix decides whether a file is an answer; retaininfo.json
				// matches none of the prefixes and is kept.
				String file_name = path.substring(path.lastIndexOf("/") + 1);
				if ((file_name.startsWith(PREFIX_IMAGE))
						|| (file_name.startsWith(PREFIX_VIDEO))
						|| (file_name.startsWith(PREFIX_AUDIO))) {
					// The lookup key is the absolute path, so it must equal the string passed to
					// retainAnswer for the file to be kept.
					int retain_count = retain_info.optInt(path, 0);
					if (retain_count <= 0) {
						files[i].delete();
					}
				}
			}
		}
	}

}
