/*
 * Robolectric tests of survey reminders scheduled through AlarmManager. Reminders are read back
 * from Robolectric's shadow alarm manager: only alarms whose PendingIntent carries
 * LocalNotificationReceiver.ACTION are kept, they are sorted, and each is told apart by its
 * "title" extra. Some tests use the survey list the app loads at start; others build survey r1 in
 * code and call activateReminders directly. Trigger times are then checked against hours, dates,
 * conditions, the last entry time and stop_publish. Alarms are also fired to see which
 * notifications show while the app has focus.
 */
package com.drabevan.lc.reminders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorSection;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.survey.CompassSurveyObject;
import com.drabevan.lc.LumiCompassLibPlugin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowViewRootImpl;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	private AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	/** The scheduled reminders, in time order. */
	private static List<ScheduledAlarm> reminders() {
		// The shadow holds every alarm set through this service, so alarms of other kinds are
		// filtered out by their action.
		AlarmManager am = (AlarmManager) Re4ctorApplication.currentApp.getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> list = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			// An alarm without a PendingIntent has no saved intent to read, so the null check
			// comes first.
			if (a.operation != null && LocalNotificationReceiver.ACTION.equals(intent(a).getAction())) {
				list.add(a);
			}
		}
		// A null comparator uses ScheduledAlarm's own ordering.
		list.sort(null);
		return list;
	}

	private static Intent intent(ScheduledAlarm a) {
		return shadowOf(a.operation).getSavedIntent();
	}

	private static String times(String title) {
		// Day of month and time only; "d" has no leading zero, which is why the tests strip the
		// zero from their expected days.
		SimpleDateFormat f = new SimpleDateFormat("d HH:mm", Locale.US);
		StringBuilder sb = new StringBuilder();
		for (ScheduledAlarm a : reminders()) {
			if (title.equals(intent(a).getStringExtra("title"))) {
				// Joins matching trigger times with commas in the sorted order, e.g. "5 10:00,5
				// 11:00".
				sb.append(sb.length() > 0 ? "," : "").append(f.format(a.getTriggerAtMs()));
			}
		}
		return sb.toString();
	}

	@Test
	public void remindersOfTheSurveysAreScheduledRescheduledOnSaveAndShown() throws Exception {
		app.start();
		app.click("Surveys");
		// Waits for 21 reminders: the first 20 are the daily 9:00 ones of "Weekly check", the last
		// one is at a fixed date.
		AppHarness.waitFor(() -> app.screenText().contains("Weekly check") && reminders().size() == 21);
		List<ScheduledAlarm> alarms = reminders();
		Calendar c = Calendar.getInstance();
		for (ScheduledAlarm a : alarms.subList(0, 20)) {
			c.setTimeInMillis(a.getTriggerAtMs());
			assertTrue(a.getTriggerAtMs() > System.currentTimeMillis());
			assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
			assertEquals("Weekly check", intent(a).getStringExtra("title"));
		}
		// The first daily reminder is due within the next 24 hours.
		assertTrue(alarms.get(0).getTriggerAtMs() < System.currentTimeMillis() + 86400000L);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2030-12-24 12:00:00").getTime(), alarms.get(20).getTriggerAtMs());
		// This request code is kept to show later that the new alarms are not the old ones.
		int first_code = shadowOf(alarms.get(0).operation).getRequestCode();

		app.click("Weekly check");
		app.click("Good");
		app.click("Next");
		app.click("Finish");
		// Saved: scheduled anew, the earlier ones cancelled.
		alarms = reminders();
		assertEquals(21, alarms.size());
		// The new first alarm's request code lies past the 21 used before, so new PendingIntents
		// were made.
		assertTrue(shadowOf(alarms.get(0).operation).getRequestCode() > first_code + 20);

		// The app has the focus: only a reminder with always_show shows.
		((ShadowViewRootImpl) Shadow.extract(app.activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
		AppHarness.idle();
		assertTrue(app.activity.hasWindowFocus());
		// Both alarms fire, but only the one at the fixed date gives a notification.
		alarms.get(0).operation.send();
		alarms.get(20).operation.send();
		AppHarness.idle();
		NotificationManager nm = (NotificationManager) Re4ctorApplication.currentApp.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Last week", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The weekly check closes soon.", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void remindersOfASurveyThatLeavesTheListAreCancelled() throws Exception {
		app.start();
		app.click("Surveys");
		AppHarness.waitFor(() -> reminders().size() == 21);
		// Drops s6 from a copy of the stub survey list and sends that as the new list. Both s6's
		// reminders and its "Weekly check" entry should go.
		JSONObject list = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/surveys/list.json")), "UTF-8"));
		// Walks backwards so that removing an entry does not shift the ones still to be checked.
		for (int i = list.getJSONArray("surveys").length() - 1; i >= 0; i--) {
			if ("s6".equals(list.getJSONArray("surveys").getJSONObject(i).getString("id"))) {
				list.getJSONArray("surveys").remove(i);
			}
		}
		app.server.send("survey-list", list.toString().getBytes("UTF-8"));
		AppHarness.waitFor(() -> reminders().isEmpty() && !app.screenText().contains("Weekly check"));
	}

	/**
	 * The date the given number of days from today, as yyyy-MM-dd; a negative count goes back.
	 */
	private static String day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	private static void activate(String reminders) {
		// The default puts stop_publish at midnight three days from today.
		activate(reminders, 3);
	}

	private static void activate(String reminders, int stop_publish_days) {
		ReactorSection section = AppHarness.section();
		// Builds survey r1 with the reminder XML inlined. start_publish is in the past and
		// stop_publish is midnight of the given day.
		CompassSurveyObject cso = new CompassSurveyObject(BinaryXmlElement.parse("<survey id=\"obj_r1\" survey_id=\"r1\" start_publish=\"2026-01-01 00:00:00\" stop_publish=\""
				+ day(stop_publish_days) + " 00:00:00\"><items/><reminders>" + reminders + "</reminders></survey>"));
		section.addReplaceObject(cso);
		// Replaces any earlier r1 first, so each activation works on the survey just built.
		LumiCompassReminderManager.activateReminders(cso, section, LumiCompassLibPlugin.getSurveyHandler());
	}

	@Test
	public void intervalsKeepToHoursDatesConditionsLastEntryAndStopPublish() throws Exception {
		app.start();
		String d1 = day(1), d2 = day(2);
		// The "cond" reminder shows only when its time is later than tomorrow's noon, so
		// tomorrow's 08:00 is skipped and the next day's is kept.
		long noon = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(d1 + " 12:00").getTime();
		// Records a completed r1 entry 90 minutes ago; only "last" takes it into account.
		long last_entry = System.currentTimeMillis() - 90 * 60000;
		LumiCompassLibPlugin.getSurveyHandler().getRespondentState().addSurveyCompleted(last_entry, "r1");
		activate("<reminder title=\"hours\" text=\"t\" start_date=\"" + d1 + "\"><interval from_hour=\"10:00\" to_hour=\"12:00\" frequency=\"3600\" ignore_last_entry_time=\"1\"/></reminder>"
				+ "<reminder title=\"end\" text=\"t\" start_date=\"" + d1 + "\" end_date=\"" + d1 + "\"><interval from_hour=\"14:00\" to_hour=\"15:00\" frequency=\"3600\" ignore_last_entry_time=\"1\"/></reminder>"
				+ "<reminder title=\"cond\" text=\"t\" start_date=\"" + d1 + "\"><interval from_hour=\"08:00\" to_hour=\"08:30\" frequency=\"86400\" ignore_last_entry_time=\"1\" if=\"reminderms() &gt; " + noon + "\" then=\"show\" else=\"skip\"/></reminder>"
				+ "<reminder title=\"off\" text=\"t\" if=\"1 == 2\" then=\"show\"><interval frequency=\"3600\" ignore_last_entry_time=\"1\"/></reminder>"
				+ "<reminder title=\"last\" text=\"t\"><interval frequency=\"3600\" ignore_last_entry_time=\"0\"/></reminder>");
		String n1 = d1.substring(8).replaceFirst("^0", ""), n2 = d2.substring(8).replaceFirst("^0", "");
		// Every hour from 10:00 to 12:00 inclusive, on tomorrow and the day after; stop_publish at
		// midnight of day 3 ends the series.
		assertEquals(n1 + " 10:00," + n1 + " 11:00," + n1 + " 12:00," + n2 + " 10:00," + n2 + " 11:00," + n2 + " 12:00", times("hours"));
		// end_date limits "end" to tomorrow, so it gets only 14:00 and 15:00.
		assertEquals(n1 + " 14:00," + n1 + " 15:00", times("end"));
		assertEquals(n2 + " 08:00", times("cond"));
		// The condition is false and no else is given, so nothing is scheduled.
		assertEquals("", times("off"));
		// On the hourly grid of the last entry: the first time after now.
		assertEquals(last_entry + 2 * 3600000, firstOf("last"));
	}

	@Test
	public void aMonthlyIntervalIsScheduledAMonthApart() throws Exception {
		app.start();
		// 2592000 s is 30 days; stop_publish 70 days out leaves days 1, 31 and 61.
		activate("<reminder title=\"month\" text=\"t\" start_date=\"" + day(1) + "\"><interval frequency=\"2592000\" ignore_last_entry_time=\"1\"/></reminder>", 70);
		long first = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day(1)).getTime();
		List<ScheduledAlarm> alarms = reminders();
		assertEquals(3, alarms.size());
		for (int i = 0; i < 3; i++) {
			// Midnight of tomorrow plus 30 days of milliseconds for each step.
			assertEquals(first + i * 2592000000L, alarms.get(i).getTriggerAtMs());
		}
	}

	private static long firstOf(String title) {
		for (ScheduledAlarm a : reminders()) {
			if (title.equals(intent(a).getStringExtra("title"))) {
				return a.getTriggerAtMs();
			}
		}
		// -1 when no reminder carries the title.
		return -1;
	}

	@Test
	public void singularRemindersOnlyInTheFutureBeforeStopPublishAndByCondition() throws Exception {
		app.start();
		activate("<reminder title=\"s\" text=\"t\"><singular date=\"" + day(1) + " 12:00:00\"/><singular date=\"" + day(-1) + " 12:00:00\"/>"
				+ "<singular date=\"" + day(4) + " 12:00:00\"/><singular date=\"soon\"/>"
				+ "<singular date=\"" + day(2) + " 12:00:00\" if=\"1 == 2\" else=\"skiptoday\"/><singular date=\"" + day(0) + " 23:59:59\" if=\"1 == 2\" else=\"skiptoday\"/>"
				+ "<singular date=\"" + day(2) + " 13:00:00\" if=\"1 == 1\" then=\"skip\"/></reminder>");
		String n1 = day(1).substring(8).replaceFirst("^0", ""), n2 = day(2).substring(8).replaceFirst("^0", "");
		// Kept: tomorrow's noon, and day 2's noon despite its skiptoday. Dropped: yesterday, day 4
		// past stop_publish, the "soon" entry, today's 23:59:59 by skiptoday, and day 2's 13:00 by
		// skip.
		assertEquals(n1 + " 12:00," + n2 + " 12:00", times("s"));
		// Activated again without reminders: the earlier ones are cancelled.
		activate("");
		assertEquals(0, reminders().size());
	}
}
