package com.drabevan.lc.reminders;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ContentObject;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.DateTimeHandler;
import com.dorvovik.survey.ErrorReporter;
import com.dorvovik.survey.ExpressionResolver;
import com.dorvovik.survey.SurveyExpressionEvaluator;
import com.dorvovik.survey.SurveyHandler;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.survey.SurveyReminder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LumiCompassReminderManager {
	/**
	 * The count applies to each interval separately, so a reminder with several intervals can
	 * schedule more than this in total.
	 */
	private static int REMINDER_LIMIT = 20; // Maximum number of reminders scheduled in advance per interval
	/**
	 * Each reminder's XML element is cloned before the setters run, so resolved titles, texts,
	 * dates and hours are written to copies. A start or end date that resolves to null becomes "".
	 */
	private static SurveyReminder [] getCompiledReminders(CompassSurveyObject cso, ReactorSection section, SurveyExpressionEvaluator evaluator) {
		SurveyReminder[] survey_reminders_original = cso.getSurveyReminders();
		SurveyReminder [] survey_reminders = new SurveyReminder[survey_reminders_original.length];
		
		for(int i = 0; i < survey_reminders.length; i++) {
			SurveyReminder survey_reminder_original = survey_reminders_original[i];
			SurveyReminder survey_reminder = new SurveyReminder((BinaryXmlElement)survey_reminder_original.getBinaryXmlElement().clone());
			survey_reminders[i] = survey_reminder;
			
			
			CharSequence title = section.getCompiledText(survey_reminder.getTitle());
			CharSequence text = section.getCompiledText(survey_reminder.getText());
			
			SurveyExpressionEvaluator.OperandValue start_date_op = evaluator.resolveFunction(survey_reminder.getStartDate(), true, null);
			CharSequence start_date;
			if(start_date_op == null) start_date = null;
			else start_date = start_date_op.getValueStr();
			
			SurveyExpressionEvaluator.OperandValue end_date_op = evaluator.resolveFunction(survey_reminder.getEndDate(), true, null);
			CharSequence end_date;
			if(end_date_op == null) end_date = null;
			else end_date = end_date_op.getValueStr();
			
			survey_reminder.setCompassSurveyId(cso.getSurveyId());
			survey_reminder.setSurveyObjectId(cso.getObjectId());
			survey_reminder.setTitle(title == null ? "" : title.toString());
			survey_reminder.setText(text == null ? "" : text.toString());
			survey_reminder.setStartDate(start_date == null ? "" : start_date.toString());
			survey_reminder.setEndDate(end_date == null ? "" : end_date.toString());

			SurveyReminder.ReminderInterval [] reminder_intervals = survey_reminder.getReminderIntervals();
			for(int j = 0; j < reminder_intervals.length; j++) {
				CharSequence from_hour = evaluator.resolveFunction(reminder_intervals[j].getFromHour(), true, null).getValueStr();
				CharSequence to_hour = evaluator.resolveFunction(reminder_intervals[j].getToHour(), true, null).getValueStr();
				CharSequence frequency = evaluator.resolveFunction(reminder_intervals[j].getFrequency(), true, null).getValueStr();
				survey_reminder.getReminderIntervals()[j].setFromHour(from_hour == null ? "" : from_hour.toString());
				survey_reminder.getReminderIntervals()[j].setToHour(to_hour == null ? "" : to_hour.toString());
				survey_reminder.getReminderIntervals()[j].setFrequency(frequency == null ? "" : frequency.toString());					
			}
			
			SurveyReminder.SingularReminder [] singular_reminders = survey_reminder.getSingularReminders();
			for(int j = 0; j < singular_reminders.length; j++) {
				CharSequence date = evaluator.resolveFunction(singular_reminders[j].getDate(), true, null).getValueStr();
				survey_reminder.getSingularReminders()[j].setDate(date == null ? "" : date.toString());
			}

			
		}
		return survey_reminders;
	}
	
	/**
	 * Returns the calendar date of {@code date} with the time of day of {@code time}, in the calendars' time zone. Both
	 * calendars passed in are overwritten.
	 */
	private static Date combineDateAndTime(Date date, Date time, Calendar calendarA, Calendar calendarB) {
		calendarA.setTime(date);
		calendarB.setTime(time);
		
	    calendarA.set(Calendar.HOUR_OF_DAY, calendarB.get(Calendar.HOUR_OF_DAY));
	    calendarA.set(Calendar.MINUTE, calendarB.get(Calendar.MINUTE));
	    calendarA.set(Calendar.SECOND, calendarB.get(Calendar.SECOND));
	    calendarA.set(Calendar.MILLISECOND, calendarB.get(Calendar.MILLISECOND));
	    
	    return calendarA.getTime();
	}

	/*
		If there is a latest entry for the survey, it is taken as the starting point,
		otherwise the reference time at_cal + frequency is used.
		
		The frequency attribute is given in seconds.
	 */
	private static List<Calendar> getNextReminderDates(SurveyReminder reminder, SurveyReminder.ReminderInterval interval, Calendar at_cal, CompassSurveyObject survey_object, SurveyHandler survey_handler, ReactorSection section, SurveyExpressionEvaluator expression_evaluator) {
        Date stop_publish = survey_object.getStopPublish();
		long frequency;
        Calendar start_cal = Calendar.getInstance();
        Calendar end_cal = Calendar.getInstance();
        DateTimeHandler dth = (DateTimeHandler)section.getReactorController().getRegisteredPlugin(DateTimeHandler.class);
        Date parsed_start_date = dth.dateFromDateString(reminder.getStartDate());
        Date parsed_end_date =  dth.dateFromDateString(reminder.getEndDate());
         
		try {
			// The frequency is given in seconds and converted to milliseconds here, so "3600"
			// becomes 3,600,000. A zero or non-numeric frequency yields an empty list, so the
			// interval schedules nothing.
			frequency = Integer.valueOf(interval.getFrequency()) * 1000L;
			if(frequency == 0) return new LinkedList<Calendar>();
		} catch (NumberFormatException e) {
			return new LinkedList<Calendar>();
		}
		
		Calendar next_reminder_cal = Calendar.getInstance();
		next_reminder_cal.setTime(at_cal.getTime());
		
		/*
		Look up the latest entry for this survey
		*/
		Calendar last_entry_cal = survey_handler.getRespondentState().getLatestEntryDate(survey_object.getSurveyId());

		
		/*
		Parse the from and to hours. 
		*/
		Date from_hour_date = dth.dateFromDateString(interval.getFromHour());
		Date	to_hour_date = dth.dateFromDateString(interval.getToHour());
		
		
		/*
		When the last entry time is ignored, start from midnight of the reference day.
		*/
		boolean ignore_last_entry_time = section.getReactorController().getReactorConfig().reminderIgnoreLastEntryTimeDefault;
		
		// The interval's own ignore_last_entry_time attribute overrides the configured default.
		if(interval.getBinaryXmlElement().getBooleanAttribute("ignore_last_entry_time", ignore_last_entry_time)) {	
			next_reminder_cal.set(Calendar.HOUR_OF_DAY, 0);
			next_reminder_cal.set(Calendar.MINUTE, 0);
			next_reminder_cal.set(Calendar.SECOND, 0);
			next_reminder_cal.set(Calendar.MILLISECOND, 0);		
		} else 
		/*
		If there is no last entry, use the reference time + frequency
		*/
		if(last_entry_cal == null)
			next_reminder_cal.setTimeInMillis(at_cal.getTimeInMillis() + frequency);
		else {
			/*
			 calculate the next repeat date: the first multiple of the frequency after the last entry that is not before now
			*/
			long next_reminder = last_entry_cal.getTimeInMillis() + frequency;
			// Example: last entry 08:00, frequency 1 h, now 10:30. next_reminder is 09:00 and
			// 5,400,000 ms have passed since it; the count rounds up from 1 to 2, giving
			// 08:00 + 2 h = 10:00. Times still before at_cal are pushed forward inside the loop below.
			long ms_since_next_reminder = System.currentTimeMillis() - next_reminder;
			if(ms_since_next_reminder > 0) {
				long interval_count_to_now = ms_since_next_reminder / frequency;
				if (ms_since_next_reminder % frequency != 0) interval_count_to_now++;
				next_reminder_cal.setTimeInMillis(last_entry_cal.getTimeInMillis() + frequency * interval_count_to_now);
			} else {
				next_reminder_cal.setTimeInMillis(next_reminder);
			}			
		}
		
        /*
          If we are before the rules start date, move the date
        */
        if(parsed_start_date != null)
        {
          // The start date only ever moves the first reminder later, never earlier.
          start_cal.setTime(parsed_start_date);
          if(next_reminder_cal.before(start_cal)) {
              next_reminder_cal.setTime(start_cal.getTime());
          }
        }
        
        /*
         Get if/then/else
        */
        String if_attribute = interval.getIf();
        String then_attribute = interval.getThen();
        String else_attribute = interval.getElse();

    	Calendar from_cal = Calendar.getInstance(); 
    	Calendar to_cal = Calendar.getInstance();
        
    	Calendar cala = (Calendar) from_cal.clone(); 
    	Calendar calb = (Calendar) from_cal.clone();
        
    	List<Calendar> reminder_dates =  new LinkedList<Calendar>();
  	
        int loop_counter = 0; // safe guard against an endless loop
        int i = 0;
        // i counts dates actually added. Passes that add nothing give back their increment, so up
        // to REMINDER_LIMIT dates are collected. loop_counter bounds the total number of passes
        // regardless.
        while(i < REMINDER_LIMIT) {
        	loop_counter++;
        	if(loop_counter > 2000) {
        		ErrorReporter.reportSurveyLogicProblem("Safe guard for interval reminders triggered at reminder time "+next_reminder_cal.getTime()+", could not schedule all reminders for survey "+survey_object.getSurveyId()+", consider lowering frequency or modifying interval if statement.");
        		break;
        	}
        	i++;
        /*
          If we reached the end date, we stop here
        */
        if(parsed_end_date != null)
        {
          end_cal.setTime(parsed_end_date);
          // The end date is treated as inclusive. Reminders are kept until one day past the parsed
          // end date.
          end_cal.add(Calendar.DATE, 1);
          if(next_reminder_cal.after(end_cal)) {
              break;
          }
        }
        
        /*
        If we passed the 'stop_publish' date, break
        */
		if(stop_publish != null && next_reminder_cal.getTime().after(stop_publish))
			break;
        
        /*
        Keep the reminder time within the from/to hours
        */
        if(from_hour_date != null && to_hour_date != null)
        {
            // cala and calb are scratch calendars reused on every pass. combineDateAndTime
            // overwrites both of them.
            from_cal.setTime(combineDateAndTime(next_reminder_cal.getTime(), from_hour_date, cala, calb));
            to_cal.setTime(combineDateAndTime(next_reminder_cal.getTime(), to_hour_date, cala, calb));
          
        	// This is an overnight window, e.g. from 22:00 to 06:00. A time between 06:00 and
        	// 22:00 is moved to 22:00 on the same day; times outside that gap are left as they
        	// are.
        	if(from_cal.after(to_cal))
        	{
        		
	        	if(next_reminder_cal.after(to_cal) && next_reminder_cal.before(from_cal))
	        	{
	        		next_reminder_cal.setTime(from_cal.getTime());
	        	}
        	}
        	else
        	{
				// If this will cause us to go over the scope of the hours
				// move to the from hour of the next day
	        	if(to_cal.before(next_reminder_cal))
				{
					next_reminder_cal.setTime(from_cal.getTime());
					next_reminder_cal.add(Calendar.DATE, 1);
				}          	
				
				if(next_reminder_cal.before(from_cal))
				{
				  next_reminder_cal.setTime(from_cal.getTime());
				}
        	}
        	// A time moved to the next day's hours must still lie within the end date and stop_publish.
        	if((parsed_end_date != null && next_reminder_cal.after(end_cal)) || (stop_publish != null && next_reminder_cal.getTime().after(stop_publish))) break;
        }

       /*
		Skip reminder times that lie before the reference time.
       */
        if(next_reminder_cal.before(at_cal)) {
        	// A time before the reference time is skipped by one frequency step. The count
        	// restarts, so only dates at or after at_cal are counted.
        	next_reminder_cal.setTimeInMillis(next_reminder_cal.getTimeInMillis() + frequency);
        	
        	i = 0;
        	continue;
        }
        
       /*
       	Evaluate if this reminder should be shown
       	If it MUST not be shown, we calculate a new next_reminder_cal
       	And restart the loop.
       */
       boolean evaluated_if = evaluateIfExpression(if_attribute, then_attribute, else_attribute, next_reminder_cal, survey_object, survey_handler,expression_evaluator);
       if(evaluated_if == false) {
        	next_reminder_cal.setTimeInMillis(next_reminder_cal.getTimeInMillis() + frequency); 
        	// Undoes this pass's increment because nothing was added. Math.max keeps i from going
        	// below zero.
        	i = Math.max(0, i - 1);
		    continue;
       }
       
       
        /*
        	Add this repeat time to the list of dates
        */
	    System.out.println("Adding date "+next_reminder_cal.getTime());
       
       // A copy is added because next_reminder_cal keeps being mutated on later passes.
       Calendar reminder_date = Calendar.getInstance();
       reminder_date.setTime(next_reminder_cal.getTime());
       reminder_dates.add(reminder_date);
       
          /*
          Calculate the next repeat time by adding the frequency to the last time.
          */
        	next_reminder_cal.setTimeInMillis(next_reminder_cal.getTimeInMillis() + frequency);
        
        }

		return reminder_dates;
	}	
	
    /*
     * Set the settings on the local notification object based on the reminder values
     * */
	private static void setLocalNotificationSettings(LocalNotification notif, SurveyReminder survey_reminder, SurveyReminder.SubReminder sub_reminder)
	{
        notif.setAlertBody(survey_reminder.getText());
        notif.setAlertTitle(survey_reminder.getTitle());
        notif.setNotificationType(survey_reminder.getType());
        notif.setPlaySound(survey_reminder.isPlaySound());
        notif.setVibrate(survey_reminder.isVibrate());
        notif.setAlwaysShow(sub_reminder.getAlwaysShow());
	}
	
	/*
	Cancel the scheduled reminders of the given survey, or of all
	surveys when survey_id is null.
	*/
	public static void deactivateReminders(String survey_id, ReactorSection section) {
		LocalNotificationManager nm = LocalNotificationManager.getInstance();
		nm.cancelLocalNotifications(survey_id, section.getId());
	}

	
	/*
	Activate reminders for a specific survey.
	*/
	public static void activateReminders(CompassSurveyObject survey, ReactorSection section, SurveyHandler survey_handler) {
		LocalNotificationBatch batch = new LocalNotificationBatch();
		Date stop_publish = survey.getStopPublish(); 
		String survey_id = survey.getSurveyId();
        Calendar cal =  Calendar.getInstance();

		// The survey is exposed to the handler while expressions are resolved, and reset to null
		// once the batch is scheduled.
		survey_handler.currentSurveyObject = survey;
		
		/*
		Deactivate all previous reminders
		*/
		deactivateReminders(survey_id, section);
		
		/*
		Compile survey reminder 
		*/
		SurveyInstance si = new SurveyInstance(survey,survey_handler);
		si.reactorSection = section;
		SurveyExpressionEvaluator expression_evaluator = new SurveyExpressionEvaluator(si);
		DateTimeHandler cdt = (DateTimeHandler)section.getReactorController().getRegisteredPlugin(DateTimeHandler.class);
  		
		SurveyReminder [] survey_reminders = getCompiledReminders(survey, section, expression_evaluator);
		
		/*
		Add new activated reminders
		*/
		for(SurveyReminder reminder : survey_reminders) {

			// get evaluatable if, then, else expression
			String reminder_if_attribute = reminder.getIf();
			String reminder_then_attribute = reminder.getThen();
			String reminder_else_attribute = reminder.getElse();
			
			// The reminder-level condition is evaluated once, at the current time. If it is false,
			// none of this reminder's interval or singular notifications are scheduled.
			boolean evaluated_if = evaluateIfExpression(reminder_if_attribute, reminder_then_attribute, reminder_else_attribute, Calendar.getInstance(), survey, survey_handler,expression_evaluator);
			if(evaluated_if == false) continue;
			
			/*
			interval / repeated reminders
			*/
			for(SurveyReminder.ReminderInterval interval : reminder.getReminderIntervals()) {
				// The same reference time cal is used for every interval of every reminder in this
				// call.
				for(Calendar reminder_date : getNextReminderDates(reminder, interval, cal, survey, survey_handler, section, expression_evaluator)) {
					LocalNotification notif = new LocalNotification();
					setLocalNotificationSettings(notif, reminder, interval);	
					notif.setFireDate(reminder_date);
			        notif.setSurveyId(survey_id);
			        notif.setSectionId(section.getId());
			        Console.println("Scheduled interval reminder "+notif.getAlertBody()+ " at "+notif.getFireDate().getTime().toString()+"!");
			        batch.add(notif);
				}
			}
			/*
			singular reminders
			*/
			for(SurveyReminder.SingularReminder singular : reminder.getSingularReminders()) {
				Date date = null;
				// A null or empty date string leaves date null, so it is reported as unparsable
				// below.
				if(singular.getDate() != null && !singular.getDate().equals("")) {
				  date = cdt.dateFromDateString(singular.getDate());
				}
				
				if(date == null) {
					ErrorReporter.reportSurveyLogicProblem("Could not parse reminder date string: "+singular.getDate() + " in survey "+survey.getSurveyId());
				} else if(date != null) {
					  Calendar fire_cal = Calendar.getInstance();
					  fire_cal.setTime(date);
					  Calendar now_cal = Calendar.getInstance();
					  // exclude every date BEFORE now or AFTER stop_publish
					  if(!fire_cal.before(now_cal) && !(stop_publish != null && fire_cal.getTime().after(stop_publish))) {
						  // get evaluatable if, then, else expression
						  String if_attribute = singular.getIf();
						  String then_attribute = singular.getThen();
						  String else_attribute = singular.getElse();
						  
						  boolean evaluated = evaluateIfExpression(if_attribute, then_attribute, else_attribute, fire_cal, survey, survey_handler,expression_evaluator);
					 
						  if(evaluated) {
							  LocalNotification notif = new LocalNotification();
							  setLocalNotificationSettings(notif, reminder, singular);
							  notif.setFireDate(fire_cal);
							  notif.setSurveyId(survey_id);
							  notif.setSectionId(section.getId());
							  Console.println("Scheduled singular reminder "+notif.getAlertBody()+ " at "+notif.getFireDate().getTime().toString()+"!");
							  batch.add(notif);
						  }
					  }
				}
			}
		}
		
		// All notifications collected for this survey are scheduled together only after every
		// reminder has been processed.
		batch.schedule();
		survey_handler.currentSurveyObject = null;
	}
	
	public static void activateReminders(String survey_id, ReactorSection section, SurveyHandler survey_handler) {
		
		
		// A null id reschedules everything. All notifications of the section are cancelled, then
		// each survey object and each survey from the plugin's reminder list is activated. A
		// survey found in both lists ends up with a single schedule, because each activation
		// cancels that survey's notifications first.
		if(survey_id == null) {
			deactivateReminders(null, section);
			List<ContentObject> objs = section.getObjects(ContentObject.TYPE_COMPASS_SURVEY);
			for(ContentObject co : objs) {
				if(co instanceof CompassSurveyObject) {
					activateReminders((CompassSurveyObject)co, section, survey_handler);
				}
			}
			
			LumiCompassLibPlugin compass_plugin = (LumiCompassLibPlugin)section.getReactorController().getRegisteredPlugin(LumiCompassLibPlugin.class);
			List<CompassSurveyObject> survey_reminders = compass_plugin.getSurveyListController().getAllSurveyReminders();
			for(CompassSurveyObject cso : survey_reminders) {
				activateReminders(cso, section, survey_handler);
			}
		} else {
			CompassSurveyObject survey = (CompassSurveyObject)section.getObject(survey_id);
			if(survey != null) activateReminders(survey, section, survey_handler);
		}
	}
		
	/**
	 * 
	 * Evaluates the if statement with an if defined, if it evaluates false, we move to the else, if it evaluates true, we do the then measure
	 * 
	 * @return true if show
	 */
	private static boolean evaluateIfExpression(String if_attribute, String then_attribute, String else_attribute, Calendar current_reminder_cal,  CompassSurveyObject cso, SurveyHandler survey_handler, SurveyExpressionEvaluator expression_evaluator) {
		// With no if, the reminder is shown. If the condition is true and has no then, it is
		// shown. If it is false and has no else, it is hidden.
		boolean result = true;
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The candidate time is passed to the expression under "reminder_time", where
		// resolveFunction reads it for "reminderms".
		data.put("reminder_time", current_reminder_cal);
		
		if(if_attribute != null) {
			ExpressionResolver resolver = new ExpressionResolver(expression_evaluator); 
			boolean evaluated_if = resolver.evaluateExpression(if_attribute, data);
			if(evaluated_if) {
				if(then_attribute != null) {
					result = resolveThenElseFunction(then_attribute, current_reminder_cal);
				}							
			} else {
				if(else_attribute != null) {
					result = resolveThenElseFunction(else_attribute, current_reminder_cal);
				} else {
					result = false;
				}
			}
		}
		
		return result;
	}
	
	
	/**
	*
	* Handles "show", "skip" and "skiptoday" (skip if the reminder date is today)
	*
	*/
	private static boolean resolveThenElseFunction(String attribute, Calendar current_reminder_cal) {
		boolean result = true;
		
		/*
		Handle default functions: show, skiptoday, skip
		*/
		if(!attribute.equals("show")) {
			// Any value other than "skip" or "skiptoday" counts as show.
			if(attribute.equals("skiptoday")) {
				
				// Today's date is combined with the reminder's time of day. The two compare equal
				// only when the reminder falls on today's date, and in that case it is skipped.
				Calendar current_cal = Calendar.getInstance();
				current_cal.set(Calendar.HOUR_OF_DAY, current_reminder_cal.get(Calendar.HOUR_OF_DAY));
				current_cal.set(Calendar.MINUTE, current_reminder_cal.get(Calendar.MINUTE));
				current_cal.set(Calendar.SECOND, current_reminder_cal.get(Calendar.SECOND));
				current_cal.set(Calendar.MILLISECOND, current_reminder_cal.get(Calendar.MILLISECOND));
				
				if(current_cal.compareTo(current_reminder_cal) == 0) {
				  result = false;
				}
			} else
			if(attribute.equals("skip")) {
				result = false;
			}
		} 
		
		return result;
	}

	
	/**
	 * Handles the "reminderms" function by putting the reminder time, as epoch milliseconds in a
	 * string, into "value". Without in_data or reminder_time, data is left unchanged. Exceptions
	 * are printed and swallowed.
	 */
	public static void resolveFunction(Map<String, Object> data)
	{
		try {
			if((SurveyExpressionEvaluator.isFunction((String)data.get("function"), "reminderms")))
			{ 
				Map<String, Object> additional_data = (Map<String, Object>)data.get("in_data");
				if(additional_data != null) {
					Calendar reminder_cal = (Calendar) (additional_data.get("reminder_time"));
					if(reminder_cal != null) {
						SurveyInstance si = (SurveyInstance)data.get("survey_instance");
						String reminderms = String.valueOf(reminder_cal.getTimeInMillis());
						
						SurveyExpressionEvaluator.OperandValue ov = si.expressionEvaluator.new OperandValue(reminderms);
					 
						data.put("value", ov);
					}
				} 
			}
		}
        catch(Exception e)
        {
        	e.printStackTrace();
        }		
	}	
}
