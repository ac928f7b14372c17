/*
 * Builds and posts a system notification from the extras LocalNotificationManager put on the
 * alarm's intent, opening the app's launch activity when tapped.
 */
package com.drabevan.lc.reminders;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvovik.Re4ctorApplication;

/**
 * Shows a scheduled reminder. A reminder without always_show is not shown while the app's
 * screen has the focus.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	/**
	 * Must stay equal to the action LocalNotificationManager sets on its PendingIntents.
	 */
	public static final String ACTION = "com.drabevan.lc.reminders.SHOW_REMINDER";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!intent.getBooleanExtra("always_show", false) && isAppInForeground()) return;
		// The alarm's request code; it serves as both the notification id and the content intent's
		// request code, so each reminder gets its own entry and tap target.
		int id = intent.getIntExtra("id", 0);
		String title = intent.getStringExtra("title");
		// A missing or empty title falls back to the app's label.
		if(title == null || title.length() == 0) title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Missing extras default to sound on and vibration off; setAutoCancel removes the
		// notification once it is tapped.
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(title)
				.setContentText(intent.getStringExtra("text"))
				.setAutoCancel(true)
				.setCategory(intent.getStringExtra("type"))
				.setDefaults((intent.getBooleanExtra("play_sound", true) ? Notification.DEFAULT_SOUND : 0) | (intent.getBooleanExtra("vibrate", false) ? Notification.DEFAULT_VIBRATE : 0));
		if(launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			builder.setContentIntent(PendingIntent.getActivity(context, id, launch, 0));
		}
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("reminder", id, builder.build());
	}

	private static boolean isAppInForeground() {
		Activity activity = Re4ctorApplication.currentApp.getController().getRootActivity();
		// Foreground means the root activity exists, is not finishing and has window focus, so a
		// screen covered by another window counts as background.
		return activity != null && !activity.isFinishing() && activity.hasWindowFocus();
	}
}
