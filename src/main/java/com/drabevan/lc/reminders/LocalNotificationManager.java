/*
 * Turns reminders into exact wake-up alarms that broadcast to LocalNotificationReceiver, one per
 * reminder, each under its own request code. The code counter and a JSON record of every alarm
 * live in SharedPreferences, so cancelLocalNotifications can later rebuild a matching
 * PendingIntent from a stored code alone. Both public methods are synchronized on the singleton,
 * so one method's read and write of the record cannot interleave with the other's.
 */
package com.drabevan.lc.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules reminders as alarms to LocalNotificationReceiver and keeps a record of them in
 * SharedPreferences ({code, survey_id, section_id} per alarm), so that they can be cancelled
 * later, also after a restart.
 */
public class LocalNotificationManager {
	private static final String PREFS = "lc_local_notifications";
	private static LocalNotificationManager instance;

	public static synchronized LocalNotificationManager getInstance() {
		if(instance == null) instance = new LocalNotificationManager();
		return instance;
	}

	private Context getContext() {
		return Re4ctorApplication.currentApp.getApplicationContext();
	}

	private SharedPreferences getPrefs() {
		return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * A missing entry reads as "[]", and text that does not parse as a JSON array also gives an
	 * empty array.
	 */
	private JSONArray getScheduled() {
		try {
			return new JSONArray(getPrefs().getString("scheduled", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/**
	 * Component and action are the same for every alarm and extras play no part in PendingIntent
	 * matching, so the request code alone tells alarms apart and cancelling can pass null extras.
	 */
	private static PendingIntent getPendingIntent(Context ctx, int code, Intent extras) {
		Intent intent = new Intent(ctx, LocalNotificationReceiver.class);
		intent.setAction(LocalNotificationReceiver.ACTION);
		if(extras != null) intent.putExtras(extras);
		return PendingIntent.getBroadcast(ctx, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** One alarm per notification. */
	public synchronized void schedule(List<LocalNotification> notifications) {
		Context ctx = getContext();
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences prefs = getPrefs();
		JSONArray scheduled = getScheduled();
		// Codes continue from the last call, starting at 1: with next_code 5 and three reminders
		// the alarms get 5, 6 and 7, and 8 is stored.
		int code = prefs.getInt("next_code", 1);
		try {
			for(LocalNotification n : notifications) {
				Intent extras = new Intent();
				extras.putExtra("id", code);
				extras.putExtra("title", n.getAlertTitle());
				extras.putExtra("text", n.getAlertBody());
				extras.putExtra("type", n.getNotificationType());
				extras.putExtra("play_sound", n.isPlaySound());
				extras.putExtra("vibrate", n.isVibrate());
				extras.putExtra("always_show", n.isAlwaysShow());
				am.setExact(AlarmManager.RTC_WAKEUP, n.getFireDate().getTimeInMillis(), getPendingIntent(ctx, code, extras));
				scheduled.put(new JSONObject().put("code", code).put("survey_id", n.getSurveyId()).put("section_id", n.getSectionId()));
				code++;
			}
		} catch (JSONException e) {
			Console.println("Could not record reminder", e);
		}
		// Saved once after the loop, also when a JSONException ended it; commit() writes
		// synchronously.
		prefs.edit().putInt("next_code", code).putString("scheduled", scheduled.toString()).commit();
	}

	/** Cancels the section's reminders of survey_id, or of all its surveys when survey_id is null. */
	public synchronized void cancelLocalNotifications(String survey_id, String section_id) {
		Context ctx = getContext();
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		JSONArray scheduled = getScheduled(), kept = new JSONArray();
		for(int i = 0; i < scheduled.length(); i++) {
			JSONObject o = scheduled.optJSONObject(i);
			// JSONObject.put drops a key whose value is null, so a reminder with a null section id
			// has no section_id and the "null" fallback lets a null section_id find it. A record
			// without survey_id matches only when survey_id is null.
			boolean match = String.valueOf(section_id).equals(o.optString("section_id", "null"))
					&& (survey_id == null || survey_id.equals(o.optString("survey_id", null)));
			if(match) {
				PendingIntent pi = getPendingIntent(ctx, o.optInt("code"), null);
				am.cancel(pi);
				pi.cancel();
			} else {
				kept.put(o);
			}
		}
		// Only non-matching records are written back.
		getPrefs().edit().putString("scheduled", kept.toString()).commit();
	}
}
