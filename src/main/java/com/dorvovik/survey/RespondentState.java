/*
 * Keeps one JSON object of respondent data in a file, loaded when constructed and written back by
 * saveRespondentState. Helpers read and change nested sections: lists of completed entry start
 * times per survey, latest entry types, and per-survey timeout flags. addSurveyCompleted,
 * setLatestEntryType and setTimeoutFlag change only memory, so a later saveRespondentState call is
 * needed to keep them; setJSON and clearSurveyTimeout save at once.
 */
package com.dorvovik.survey;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.dorvovik.Console;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-respondent state kept in respondent_state.json of the LC folder: completed entries
 * ("completed": {survey_id: [start ms]}), latest entry types, survey timeout flags and what
 * others add (GlobalVariables adds "global_variables").
 */
public class RespondentState {
	private static final String FILE_NAME = "respondent_state.json";
	private JSONObject json;

	public RespondentState() {
		// A missing or unreadable file, or text that is not a JSON object, starts from an empty
		// object.
		try {
			json = new JSONObject(new String(Files.readAllBytes(getFile().toPath()), "UTF-8"));
		} catch (Exception e) {
			json = new JSONObject();
		}
	}

	File getFile() {
		return new File(LumiCompassLibPlugin.createLCFolder(), FILE_NAME);
	}

	/**
	 * Writes the whole object, replacing the file; failures are only logged.
	 */
	public synchronized void saveRespondentState() {
		try {
			FileOutputStream out = new FileOutputStream(getFile());
			out.write(json.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Console.println("Could not save respondent state", e);
		}
	}

	public JSONObject getRespondentStateJSON() {
		return json;
	}

	public void setJSON(JSONObject json) throws JSONException {
		this.json = json;
		saveRespondentState();
	}

	/** The object json[key][id], created when missing. */
	private JSONObject sub(String key, String id) {
		try {
			JSONObject o = json.optJSONObject(key);
			// Creates json[key] and json[key][id] in place, so even reads such as getTimeoutFlag
			// add empty objects.
			if (o == null) json.put(key, o = new JSONObject());
			if (id == null) return o;
			JSONObject s = o.optJSONObject(id);
			if (s == null) o.put(id, s = new JSONObject());
			return s;
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private JSONArray completed(String survey_id) {
		JSONArray a = sub("completed", null).optJSONArray(survey_id);
		// An empty array returned here is not stored, which is why addSurveyCompleted puts the
		// array back under the survey id.
		return a == null ? new JSONArray() : a;
	}

	public void addSurveyCompleted(long start_time, String survey_id) {
		try {
			JSONArray a = completed(survey_id);
			a.put(start_time);
			sub("completed", null).put(survey_id, a);
		} catch (JSONException e) {
			Console.println("Could not add completed survey", e);
		}
	}

	public int getSurveyCompleteCount(String survey_id) {
		return completed(survey_id).length();
	}

	public boolean isSurveyEntryComplete(String survey_id, Long start_time) {
		JSONArray a = completed(survey_id);
		for (int i = 0; start_time != null && i < a.length(); i++) {
			// optLong gives 0 for entries that are not numbers.
			if (a.optLong(i) == start_time) return true;
		}
		return false;
	}

	/** Start time of the latest completed entry, or null. */
	public Calendar getLatestEntryDate(String survey_id) {
		JSONArray a = completed(survey_id);
		long latest = -1;
		// Starting at -1 makes an empty list return null.
		for (int i = 0; i < a.length(); i++) latest = Math.max(latest, a.optLong(i));
		if (latest < 0) return null;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(latest);
		return c;
	}

	public void setLatestEntryType(String survey_id, String state) {
		try {
			sub("latest_entry_type", null).put(survey_id, state);
		} catch (JSONException e) {
			Console.println("Could not set entry type", e);
		}
	}

	public void clearSurveyTimeout(SurveyInstance si) {
		// Drops every timeout flag of this survey, then saves.
		sub("timeouts", null).remove(si.getSurveyObject().getSurveyId());
		saveRespondentState();
	}

	public boolean getTimeoutFlag(SurveyInstance si, String timeout_id) {
		// A flag never set reads as false.
		return sub("timeouts", si.getSurveyObject().getSurveyId()).optBoolean(timeout_id, false);
	}

	public void setTimeoutFlag(SurveyInstance si, String timeout_id, boolean flag) {
		try {
			sub("timeouts", si.getSurveyObject().getSurveyId()).put(timeout_id, flag);
		} catch (JSONException e) {
			Console.println("Could not set timeout flag", e);
		}
	}
}
