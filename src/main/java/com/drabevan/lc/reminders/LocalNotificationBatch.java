/*
 * Gathers reminders in insertion order and hands the whole list to the LocalNotificationManager
 * singleton in one call, which is skipped when nothing was added.
 */
package com.drabevan.lc.reminders;

import java.util.ArrayList;
import java.util.List;

/** Collects notifications and schedules them together. */
public class LocalNotificationBatch {
	private List<LocalNotification> notifications = new ArrayList<LocalNotification>();

	public void add(LocalNotification n) {
		notifications.add(n);
	}

	public void schedule() {
		if(notifications.size() > 0) LocalNotificationManager.getInstance().schedule(notifications);
	}
}
