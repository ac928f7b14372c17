/*
 * Decides, per geofence, whether a survey fires on entry or exit, right away or after a timer. The
 * location code calls whenInsideGeoFence while the device is inside a fence and onExitGeoFence
 * when it leaves. Fences without timers answer or trigger at once. Dwell timers count time spent
 * inside from a stored entry time. Regular timers schedule a delayed task on a Handler. Trigger
 * state, entry times and timer start times go into LocationStore, so checkTriggerTasks can rebuild
 * pending timers after a restart. The task list and handler are singleton state shared by
 * scheduling, cancelling and the tasks themselves.
 */
package com.evbevia.reactor.locationservicelib;

import android.location.Location;
import android.os.Handler;

import com.evbevia.reactor.clientloglib.ClientLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

public class TimerManager {
	
	private static final String TAG = "TimerManager";
	
	public static final String TIMER_TYPE_REGULAR = "regular";  
	public static final String TIMER_TYPE_DWELL = "dwell";
	
	/**
	 * Tasks posted and not yet run; a task removes itself when it runs, and stopTimers empties the
	 * list.
	 */
	private List<SurveyTriggerTimerTask> scheduledSurveyTimerTriggers;
	private Handler triggerHandler;
	
	private TimerManager() {
		scheduledSurveyTimerTriggers = new ArrayList<SurveyTriggerTimerTask>();
		// A no-argument Handler binds to the Looper of the thread that first calls getInstance,
		// and every task runs on that thread.
		triggerHandler = new Handler();
	}
	
	public static TimerManager getInstance() {
		return TimerManagerHolder.INSTANCE;
    }
	
	private static class TimerManagerHolder { 
        public static final TimerManager INSTANCE = new TimerManager();
    }
	
	/**
	 * Geofences with timers are handled by the timer handling.
	 * @param geo_fence
	 * @param current_best_location
	 * @return false for exit geofences without timers, true for other geofences without timers,
	 * otherwise the result of the timer handling
	 */
	public boolean whenInsideGeoFence(GeoFence geo_fence, Location current_best_location) {
		String trigger_event = geo_fence.getTriggerEvent();
		// An exit fence without timers never fires while inside; onExitGeoFence handles it.
		if (!geo_fence.hasTimers() && trigger_event.equals("exit")) {
			return false;
		} else if (!geo_fence.hasTimers()) {
			return true;
		} else {
			// Timed fences return true only when a dwell timer has run out; regular timers fire
			// later from their own task.
			return handleTimersWhenInsideGeoFence(geo_fence, current_best_location);
		}
	}
	
	public void onExitGeoFence(GeoFence geo_fence, Location current_best_location) {
		LocationStore location_store = LocationStore.getInstance();
		
		String trigger_event = geo_fence.getTriggerEvent();
		// The three checks are independent: an untimed exit fires the survey at once, a
		// dwell-entry fence has its entry time reset, and a regular-exit fence starts its delayed
		// timer.
		if (!geo_fence.hasTimers() && trigger_event.equals("exit")) {
			geo_fence.setTriggered(true);
			geo_fence.setTriggerLocation(current_best_location.toString());
			location_store.storeTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);
			storeTriggerLocationInfo(geo_fence, current_best_location, location_store);
			triggerSurvey(geo_fence, location_store);
		}
		
		if (geo_fence.getTimerType().equals(TimerManager.TIMER_TYPE_DWELL) 
				&& trigger_event.equals("entry")) {
			// cleanup because dwell and entry trigger event
			geo_fence.setEntryTime(0L);
			// Leaving resets the dwell clock, so a later entry starts counting from zero.
			location_store.setEntryTime(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), 0);
		}
		
		if (geo_fence.getTimerType().equals(TimerManager.TIMER_TYPE_REGULAR) && trigger_event.equals("exit")) {
			geo_fence.setTriggered(true);
			storeTriggerLocationInfo(geo_fence, current_best_location, location_store);
			location_store.storeTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);
				
			scheduleTriggerTask(geo_fence);
		}
		
	}
	
	/**
	 * Handle timers
	 * @param geo_fence 
	 * @param current_best_location
	 * @return true for triggering survey, false for not triggering survey
	 */
	public boolean handleTimersWhenInsideGeoFence(GeoFence geo_fence, Location current_best_location) {
		String trigger_event = geo_fence.getTriggerEvent();
		LocationStore location_store = LocationStore.getInstance();
		
		String timer_type = geo_fence.getTimerType();
		
		long timer_time = geo_fence.getTimerTime();
		
		// Dwell and entry: the first call inside records the entry time, and later calls measure
		// time since that entry.
		if (timer_type.equals(TimerManager.TIMER_TYPE_DWELL) && trigger_event.equals("entry")) { 
			
			if (geo_fence.getEntryTime() == 0) { 
				long entry_time = System.currentTimeMillis();
				geo_fence.setEntryTime(entry_time);
				location_store.setEntryTime(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), entry_time);
			}
						
			long time_delta = System.currentTimeMillis() - geo_fence.getEntryTime();
			
			// Strictly longer than the timer. With a timer of 600000 ms and entry at time T, a
			// call at T+660000 gives a delta of 660000, so the survey triggers and the entry clock
			// resets for the next visit.
			if (time_delta > timer_time) {
				geo_fence.setEntryTime(0);
				location_store.setEntryTime(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), 0);
				
				// Clearing the entered flag makes the fence count as a fresh entry on the next
				// pass.
				geo_fence.setEntered(false);	
				
				// dwell time has passed, just return triggered true
				return true; 
			}
			
		} else if (timer_type.equals(TimerManager.TIMER_TYPE_REGULAR) && trigger_event.equals("entry")) { 
			
			// The diary flag stops a second timer from being scheduled on repeated calls while
			// inside.
			if (geo_fence.isDiaryTriggered()) {
				// daily timer has started. do nothing
				return false;
			} else {
				
				geo_fence.setTriggered(true);
				geo_fence.setTriggerLocation(current_best_location.toString());
				location_store.storeTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);
				storeTriggerLocationInfo(geo_fence, current_best_location, location_store);
								
				// is sure that triggered
				// start timer
				geo_fence.setDiaryTriggered(true);
				location_store.storeDiaryTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);
				
				// Returns false after scheduling because the task fires the survey later.
				scheduleTriggerTask(geo_fence);
			}
			
		} else if (timer_type.equals(TimerManager.TIMER_TYPE_REGULAR) && trigger_event.equals("exit")) { 
			return false;
		}
		
		// Also reached while a dwell timer is still running and for any other combination of timer
		// type and event.
		return false;
	}
	
	/**
	 * The trigger location is always stored; the event information only for surveys not yet
	 * visited.
	 */
	private void storeTriggerLocationInfo(GeoFence geo_fence, Location current_best_location, LocationStore location_store) {
		// store location when trigger is happening
		location_store.storeTriggerLocation(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), current_best_location);
		// trigger information is only stored for surveys that are not visited
		boolean is_visited = location_store.isVisited(geo_fence.getSurveyId());
		if (!is_visited) {
			// store trigger event location
			location_store.storeTriggerInformation(geo_fence.getSurveyId(), geo_fence.getName(), current_best_location);
		}
	}
	
	/**
	 * Start runnable task, timer basically
	 * @param geo_fence
	 */
	private void scheduleTriggerTask(GeoFence geo_fence) {
		LocationStore location_store = LocationStore.getInstance();
		
		SurveyTriggerTimerTask trigger_task = new SurveyTriggerTimerTask(geo_fence);
		// Tracking the task lets stopTimers cancel it, and a non-empty list makes
		// checkTriggerTasks skip rescheduling.
		scheduledSurveyTimerTriggers.add(trigger_task);
		
		triggerHandler.postDelayed(trigger_task, geo_fence.getTimerTime());
		long timer_start_time = System.currentTimeMillis();
		Date schedule_time = new Date(geo_fence.getTimerTime() + timer_start_time);
		
		ClientLog.info(TAG, "Survey id: "+geo_fence.getSurveyId()+". Timer scheduled at: "+schedule_time.toString());
		
		// The start time is stored so that checkTriggerTasks can compute the remaining delay after
		// a restart.
		geo_fence.setTimerStart(timer_start_time);
		location_store.storeTimerStart(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), timer_start_time);	
	}
	
	public void stopTimers() {
		for (SurveyTriggerTimerTask task : scheduledSurveyTimerTriggers) {
			task.cancel();
			// The handler callback has to be removed as well, because the task was posted as a
			// Runnable, not scheduled on a Timer.
			triggerHandler.removeCallbacks(task);
		}
		scheduledSurveyTimerTriggers.clear();
	}
	
	/**
	 * Restart timers
	 * @param geofences
	 */
	public void checkTriggerTasks(List<GeoFence> geofences) {
		// Runs only when no task is held in memory, so the live timers are never doubled.
		if (scheduledSurveyTimerTriggers.size() != 0) return;
		for (GeoFence geo_fence : geofences) {
			long timer_start_time = geo_fence.getTimerStart();
			
			// A non-zero start means a timer was scheduled and had not run, since a run clears it
			// to 0.
			if (timer_start_time != 0){
				geo_fence.setTriggered(true);
				LocationStore location_store = LocationStore.getInstance();
				location_store.storeTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);
				
				long timer_time = geo_fence.getTimerTime();
				SurveyTriggerTimerTask trigger_task = new SurveyTriggerTimerTask(geo_fence);
				scheduledSurveyTimerTriggers.add(trigger_task);
				
				Date schedule_time = new Date(timer_start_time + timer_time);
				if (timer_start_time + timer_time < System.currentTimeMillis()) {
					// this means that timer should have been completed
					triggerHandler.post(trigger_task);
					ClientLog.debug(TAG, "Survey id: "+geo_fence.getSurveyId()+". Reschedule of timer. Trigger immediately!");
				} else {
					// Remaining time is the timer length minus the time already passed. With a
					// 3600000 ms timer started 1000000 ms ago, the delay is 2600000 ms, logged as
					// 2600 seconds.
					long delay = timer_time - (System.currentTimeMillis() - timer_start_time);
					triggerHandler.postDelayed(trigger_task, delay);
					ClientLog.debug(TAG, "Survey id: "+geo_fence.getSurveyId()+". Reschedule of timer at: "+schedule_time.toString() + " Delay: "+delay/1000+" seconds.");
				} 
			} 
			
		}
	}
	
	/**
	 * Survey triggering, unless the survey is visited
	 * @param geo_fence
	 * @param location_store
	 */
	private void triggerSurvey(GeoFence geo_fence, LocationStore location_store) {
		boolean is_visited = location_store.isVisited(geo_fence.getSurveyId());
		ClientLog.info(TAG, "triggerSurvey: \n"+geo_fence.toString());
		// A survey that was already visited is logged but not triggered.
		if (!is_visited) { 
			LocationServiceLibPlugin.triggerSurvey(geo_fence);
		}
	}
	
	/**
	 * Clears the stored timer start and triggers the survey when the timer runs out
	 */
	private class SurveyTriggerTimerTask extends TimerTask {
		private GeoFence geoFence; 
		
		public SurveyTriggerTimerTask(GeoFence geo_fence) { 
			this.geoFence = geo_fence;
		}
		
		@Override
		public void run() {
			// Runs on the handler thread, so removal does not race the add and clear calls made on
			// that same thread.
			scheduledSurveyTimerTriggers.remove(this);
			LocationStore location_store = LocationStore.getInstance();
			// Clearing the start time in the store and the fence keeps checkTriggerTasks from
			// rescheduling a timer that has already fired.
			location_store.storeTimerStart(geoFence.getSurveyId(), geoFence.getGeoFenceId(), 0L);
			geoFence.setTimerStart(0L);
			
			triggerSurvey(geoFence, location_store);
		}
	}

}
