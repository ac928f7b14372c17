/*
 * Plain data holder for one reminder: title and body text, a category type, sound, vibration and
 * always-show flags, the Calendar time to fire, and the survey and section it belongs to.
 * LocalNotificationManager copies the display fields into an alarm's extras and records only the
 * survey and section ids, which cancelLocalNotifications later matches on.
 */
package com.drabevan.lc.reminders;

import java.util.Calendar;

/** One reminder to show at fireDate for a survey of a section. */
public class LocalNotification {
	private String alertBody, alertTitle, notificationType, surveyId, sectionId;
	private boolean playSound, vibrate, alwaysShow;
	/**
	 * Must be set before the reminder is scheduled, because LocalNotificationManager calls
	 * getTimeInMillis() on it.
	 */
	private Calendar fireDate;

	public String getAlertBody() { return alertBody; }
	public void setAlertBody(String s) { alertBody = s; }
	public String getAlertTitle() { return alertTitle; }
	public void setAlertTitle(String s) { alertTitle = s; }
	public String getNotificationType() { return notificationType; }
	public void setNotificationType(String s) { notificationType = s; }
	public boolean isPlaySound() { return playSound; }
	public void setPlaySound(boolean b) { playSound = b; }
	public boolean isVibrate() { return vibrate; }
	public void setVibrate(boolean b) { vibrate = b; }
	public boolean isAlwaysShow() { return alwaysShow; }
	public void setAlwaysShow(boolean b) { alwaysShow = b; }
	public Calendar getFireDate() { return fireDate; }
	public void setFireDate(Calendar c) { fireDate = c; }
	public String getSurveyId() { return surveyId; }
	public void setSurveyId(String s) { surveyId = s; }
	public String getSectionId() { return sectionId; }
	public void setSectionId(String s) { sectionId = s; }
}
