/*
 * Runs surveys by routing target macros (goto, next, previous, save, pause, stop, set answer, menu
 * state and more) to the active SurveyInstance and showing each question's UI in a ReactorSection.
 * invokeSurvey either resumes or creates an instance and stores it in an ordered map, and
 * invokeTarget later finds "the" instance by taking the last entry of that map. Moving forward
 * goes through gotoNext, which checks survey timeouts, legacy post conditions and post conditions
 * before asking the instance for the next question that has an object in the section. Each
 * displayed question goes through invokeSurveyItem, which checkpoints and pre-fills earlier
 * answers. A static delayed-next task can block every other invokeTarget call until it has run.
 */
package com.dorvovik.survey;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.ResourceFileStore;
import com.dorvovik.Script;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.PlatformRequest;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.ChoiceInputViewController;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.MultipleTextViewController;
import com.dorvovik.ui.controller.VideoPlayerController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the per-survey instances, the respondent state, the quotas and a session state JSON
 * persisted to a file; all survey macros arrive through invokeTarget.
 */
public class SurveyHandler {
	/**
	 * Macro names matched by invokeTarget through Script.isMacro; parameters are read from the
	 * same id string with the Script parameter getters.
	 */
	public static final String TARGET_MACRO_GOTO = "goto";
	public static final String TARGET_MACRO_GOTO_NEXT = "gotonext";
	public static final String TARGET_MACRO_GOTO_PREVIOUS = "gotoprevious";
	public static final String TARGET_MACRO_GOTO_PREVIOUS_MENU = "gotopreviousmenu";
	public static final String TARGET_MACRO_SAVE_SURVEY = "savesurvey";
	public static final String TARGET_MACRO_HAS_SAVED_ENTRIES = "hassavedentries";
	public static final String TARGET_MACRO_CLEAR_SAVED_SURVEY = "clearsavedsurvey";
	public static final String TARGET_MACRO_RESET_SURVEY = "resetsurvey";
	public static final String TARGET_MACRO_SET_VARIABLE = "setvar";
	public static final String TARGET_MACRO_SAVE_ANSWER = "saveanswer";
	public static final String TARGET_MACRO_SET_QUESTION_ANSWER = "setans";
	public static final String TARGET_MACRO_APPEND_QUESTION_ANSWER = "appendans";
	public static final String TARGET_MACRO_RESET_QUESTION_ANSWER = "resetans";
	public static final String TARGET_MACRO_END_SURVEY = "endsurvey";
	public static final String TARGET_MACRO_UPLOAD_SURVEY = "uploadsurvey";
	public static final String TARGET_MACRO_UPLOAD_SAVED_SURVEY = "uploadsavedsurvey";
	public static final String TARGET_MACRO_SET_UPLOAD_SAVED_SURVEY_TARGET = "setuploadsavedsurveytarget";

	/**
	 * Property key constant with the same naming style as the other PROPERTY_ names.
	 */
	public static final String PROPERTY_ADDITIONAL_ANSWERS = "additional-answers";

	/**
	 * Entry types stored on a SurveyInstance; complete entries are also recorded in the respondent
	 * state when the survey is saved.
	 */
	public static final String ENTRY_TYPE_PAUSED = "paused";
	public static final String ENTRY_TYPE_INCOMPLETE = "incomplete";
	public static final String ENTRY_TYPE_COMPLETE = "complete";
	public static final String ENTRY_TYPE_SCREENED_OUT = "screened_out";
	public static final String ENTRY_TYPE_QUOTA_FULL = "quota_full";
	public static final String ENTRY_TYPE_ERROR = "error";
	public static final String ENTRY_TYPE_TEST = "test";

	/**
	 * First parameter values of the endsurvey macro; each selects the entry type that is set
	 * before the survey ends.
	 */
	public static final String PARAMETER_SCREEN_OUT = "screenout";
	public static final String PARAMETER_QUOTA_FULL = "quotafull";
	public static final String PARAMETER_COMPLETE = "complete";

	public static final String TARGET_MACRO_USER_PAUSE = "userpause";
	public static final String TARGET_MACRO_USER_STOP = "userstop";
	public static final String TARGET_MACRO_GOTO_LINK = "gotolink";
	public static final String TARGET_MACRO_GET_MENUSTATE = "getmenustate";
	public static final String TARGET_MACRO_SET_MENUSTATE = "setmenustate";
	public static final String TARGET_MACRO_SET_ALL_MENUSTATES = "setallmenustates";
	public static final String TARGET_MACRO_CHECK_MENU_DONE_TEXT = "checkmenudonetexts";
	public static final String TARGET_MACRO_ERROR_STOP = "errorstop";

	/**
	 * Properties naming targets invoked after a user pause or user stop; they are looked up on the
	 * survey object first, then on its XML element.
	 */
	public static final String PROPERTY_PAUSE_TARGET = "paused-target";
	public static final String PROPERTY_STOPPED_TARGET = "stopped-target";
	
	public static final String PROPERTY_SURVEY_ERROR_TARGET = "survey-error-target";
	
	/**
	 * Values passed to SurveyInstance.setState by the errorstop, userpause and userstop macros.
	 */
	public static final String ATTRIBUTE_SURVEY_ERROR = "error";
	public static final String ATTRIBUTE_SURVEY_PAUSED = "paused";
	public static final String ATTRIBUTE_SURVEY_STOPPED = "stopped";

	public static final String SESSION_STATE_FILE_NAME = "session_state.json";

	/**
	 * Instances keyed by survey object id; insertion order matters because the last key is taken
	 * as the current survey, so invokeSurvey removes before putting to move a key to the end.
	 */
	private LinkedHashMap<String, SurveyInstance> surveyInstances = new LinkedHashMap<String, SurveyInstance>();
	/**
	 * Respondent state holding completion counts, latest entry types and timeout flags; it is
	 * saved to disk after each change made here.
	 */
	private RespondentState respondentState = null;
	/**
	 * Quota JSON per survey id, filled by addQuota and handed to the survey object when it is
	 * invoked.
	 */
	protected HashMap<String, JSONObject> surveyQuotas = new HashMap<String, JSONObject>();
	/**
	 * Session JSON kept in memory and written only when saveSessionState is called; loaded once by
	 * the constructor.
	 */
	private JSONObject sessionState = new JSONObject();

	/**
	 * Survey object used by getTextVariable to build a temporary instance when no instance is
	 * registered.
	 */
	public CompassSurveyObject currentSurveyObject = null;

	private SurveyUploadHandler surveyUploadHandler = new SurveyUploadHandler();

	/**
	 * Creates the respondent state and reads any stored session state, so a new handler starts
	 * with the last saved session or an empty object.
	 */
	public SurveyHandler() {
		respondentState = new RespondentState();
		loadSessionState();
	}

	public void setSessionState(JSONObject session_state) {
		sessionState = session_state;
	}

	public JSONObject getSessionState() {
		return sessionState;
	}

	/**
	 * The session file sits in the folder returned by LumiCompassLibPlugin.createLCFolder under a
	 * fixed name, so every handler reads and writes the same file.
	 */
	public File getSessionStateFile() {
		return new File(LumiCompassLibPlugin.createLCFolder(), SESSION_STATE_FILE_NAME);
	}

	/**
	 * Serialises the session JSON as UTF-8 and overwrites the whole file; any error is logged and
	 * the in-memory state stays as it was.
	 */
	public void saveSessionState() {
		try {
			byte[] data = sessionState.toString().getBytes("UTF-8");
			FileOutputStream out = new FileOutputStream(getSessionStateFile());
			out.write(data);
			out.close();
		} catch (Exception e) {
			Console.println("Could not save session state", e);
		}
	}

	/**
	 * Reads the session file in chunks of up to 50000 bytes into a growing buffer, so files larger
	 * than one chunk are read whole; a missing file or invalid JSON leaves an empty object.
	 */
	public void loadSessionState() {
		try {
			byte[] buffer = new byte[50000];
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			FileInputStream in = new FileInputStream(getSessionStateFile());
			int rcount = in.read(buffer);
			while (rcount != -1) {
				bout.write(buffer, 0, rcount);
				rcount = in.read(buffer);
			}
			in.close();
			sessionState = new JSONObject(new String(bout.toByteArray(), "UTF-8"));
		} catch (Exception e) {
			//No session state or it's incorrect
			sessionState = new JSONObject();
		}
	}

	/**
	 * Starts or resumes a survey; a one-time survey that already has a completed entry only
	 * invokes its "survey-completed-pending-upload-target" property and shows no questions.
	 */
	public void invokeSurvey(CompassSurveyObject so, ReactorSection section) {
		if (so.isOneTimeSurvey() && isSurveyCompleted(so.getSurveyId())) {
			// Quota, GPS and before-survey targets are applied first, then the survey is resumed
			// or started.
			section.invokeTarget(so.xmlElement.getPropertyValue("survey-completed-pending-upload-target"));
		} else {
			so.setQuota(surveyQuotas.get(so.getSurveyId()));
			//Start GPS-logging
			if (so.isStartGPS()) {
				String start_target = so.xmlElement.getPropertyValue("start-gps-target");
				if (start_target != null) {
					section.invokeTarget(start_target);
				}
			}
			String before_survey_target = so.xmlElement.getPropertyValue("before-survey-target");
			if (before_survey_target != null && before_survey_target.length() > 0) {
				section.invokeTarget(before_survey_target);
			}
			// A resumed instance keeps its own entry type and active question; only a fresh
			// instance is set to paused, clears its timeout flags and throws the started hook.
			SurveyInstance survey_instance = SurveyInstance.resume(so, section, this);
			SurveyInstance.QuestionInstance qi;
			if (survey_instance == null) {
				survey_instance = new SurveyInstance(so, section, this);
				survey_instance.setEntryType(ENTRY_TYPE_PAUSED);
				// Removing first moves the key to the end of the ordered map even when the same
				// survey object was used before, which makes this instance the one
				// getCurrentSurveyInstance and getSurveyInstance(UserInterface) return.
				surveyInstances.remove(so.getObjectId());
				surveyInstances.put(so.getObjectId(), survey_instance);
				respondentState.clearSurveyTimeout(survey_instance);
				qi = survey_instance.startSurvey();
				// Hook data gives listeners the survey list from the registered
				// SurveyListController, the new instance and the survey id.
				HashMap<String, Object> hook_data = new HashMap<String, Object>();
				hook_data.put("survey_list", getSurveyListJSONObject(section));
				hook_data.put("survey_instance", survey_instance);
				hook_data.put("survey_id", so.getSurveyId());
				
				section.getReactorController().getHookManager().throwHook("compassSurveyStarted", hook_data);
				
				// create missing global variable placeholders
				try {
					// Global variables listed by the survey object are created with their default
					// value only when no value exists yet for this instance, so values already set
					// survive; items with a null or empty name are skipped.
					BinaryXmlElement[] gvs = new BinaryXmlElement[0];
					BinaryXmlElement gvl = so.getGlobalVariableListXml();
					GlobalVariables global_vars = (GlobalVariables) section.getReactorController().getRegisteredPlugin(GlobalVariables.class);
					if(gvl != null) gvs =  gvl.getSubElements("item");
					for(BinaryXmlElement gv : gvs){
						String name = gv.getAttribute("name");
						String value = gv.getAttribute("value");
						if(name!=null && !name.equals("") && global_vars.getGlobalVar(name, survey_instance)==null){
							global_vars.setGlobalVar(name, value, survey_instance,false,true);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			} else {
				surveyInstances.remove(so.getObjectId());
				surveyInstances.put(so.getObjectId(), survey_instance);
				qi = survey_instance.getActiveQuestion();
			}
			// A resumed survey shows its active question with the "next" transition as well; a
			// survey with no question only logs.
			if (qi != null) {
				invokeSurveyItem(survey_instance, qi, "next");
			} else {
				Console.println("Cannot invoke survey, no questions found");
			}
		}
	}

	/**
	 * Delegates to the SurveyListController plugin registered on the section's controller.
	 */
	public JSONObject getSurveyListJSONObject(ReactorSection section) {
		SurveyListController slc = (SurveyListController) section.getReactorController().getRegisteredPlugin(SurveyListController.class);
		return slc.getSurveyList();
	}

	/**
	 * Returns the instance whose key is last in insertion order, that is the survey most recently
	 * started or resumed, or null when the map is empty.
	 */
	public SurveyInstance getCurrentSurveyInstance() {
		SurveyInstance instance;
		if(surveyInstances.size() == 0) {
			instance = null;
		} else {
			String [] keys = surveyInstances.keySet().toArray(new String[0]);
			instance = surveyInstances.get(keys[keys.length-1]);
		}
		return instance;
	}

	/**
	 * Direct lookup by survey object id, used when a macro names the survey explicitly.
	 */
	public SurveyInstance getSurveyInstance(String survey_obj_id) {
		return surveyInstances.get(survey_obj_id);
	}

	/**
	 * The source argument is not consulted: like getCurrentSurveyInstance it returns the most
	 * recently inserted instance, or null when none exists, so every macro handler acts on that
	 * survey.
	 */
	public SurveyInstance getSurveyInstance(UserInterface source) {
		SurveyInstance instance;
		if(surveyInstances.size() == 0) {
			instance = null;
		} else {
			String [] keys = surveyInstances.keySet().toArray(new String[0]);
			instance = surveyInstances.get(keys[keys.length-1]);
		}
		return instance;
	}

	public SurveyUploadHandler getSurveyUploadHandler() {
		return surveyUploadHandler;
	}

	/**
	 * Shared by all handlers because it is static; while it is non-null, invokeTarget refuses
	 * calls from any other thread.
	 */
	public static GotoNextTask currentGotoNextTask = null;
	
	/**
	 * Timer task that performs a delayed gotoNext for a quiz choice; scheduleGotoNext creates it
	 * and disables selection on the choice UI until it has run.
	 */
	public class GotoNextTask extends TimerTask implements Runnable {

		/**
		 * Thread running the task, set only while gotoNext executes so nested invokeTarget calls
		 * from that thread pass the guard.
		 */
		Thread gotoNextTaskThread = null;
		final String targetId;
		final UserInterface sourceUI;
		ReactorSection reactorSection;

		public GotoNextTask(String id, UserInterface source, ReactorSection section) {
			targetId = id;
			sourceUI = source;
			reactorSection = section;
		}

		@Override
		public void run() {
			try {
				// Records the running thread so that invokeTarget lets nested calls made during
				// gotoNext through. The selection, the thread and currentGotoNextTask are cleared
				// afterwards even when gotoNext throws, and the exception is logged.
				gotoNextTaskThread = Thread.currentThread();
				gotoNext(sourceUI, reactorSection);
			} catch (Exception e) {
				Console.println("Could not go on after the quiz delay", e);
			}
			if(sourceUI instanceof ChoiceInputViewController) {
				((ChoiceInputViewController)sourceUI).setSelectionEnabled(true);
			}
			gotoNextTaskThread = null;
			currentGotoNextTask = null;
		}
	}


	/**
	 * Dispatches a target id to the matching macro; returns true when a macro handled it (even
	 * when it only logged an error) and false when the id is no macro of this class or the guard
	 * below refuses it.
	 */
	public boolean invokeTarget(ReactorSection section, UserInterface source, String id) {
		// Before the delayed task starts its thread field is null, so every caller is refused;
		// during the run only the task's own thread gets through. Taps made during a quiz delay
		// are therefore dropped.
		if (currentGotoNextTask != null) {
			if (currentGotoNextTask.gotoNextTaskThread != Thread.currentThread()) {
				return false;
			}
		}
		if (isMacro(id, TARGET_MACRO_GOTO_NEXT)) {
			// A choice UI with a positive quiz delay defers the move; the delay value is handed to
			// java.util.Timer, which counts milliseconds.
			if(source instanceof ChoiceInputViewController && ((ChoiceInputViewController)source).getQuizNextDelay() > 0) {
				scheduleGotoNext(id, source, ((ChoiceInputViewController)source).getQuizNextDelay(), section);
			} else {
				gotoNext(source, section);
			}
			return true;
		} else if(isMacro(id, TARGET_MACRO_GOTO_PREVIOUS)) {
			// A first parameter of "1" marks a precondition, which steps back one extra item.
			boolean is_precondition = "1".equals(Script.getFirstParameter(id));
			gotoPrevious(source, section, is_precondition);
			return true;
		} else if(isMacro(id, TARGET_MACRO_GOTO_PREVIOUS_MENU)) {
			boolean is_precondition = "1".equals(Script.getFirstParameter(id));
			gotoPreviousMenuFromSource(source, section, is_precondition);
			return true;
		} else if(isMacro(id, TARGET_MACRO_GOTO)) {
			// The item reference may hold functions, so it is resolved by the instance's
			// expression evaluator before the jump; without an instance the raw parameter is used.
			SurveyInstance survey_instance = getSurveyInstance(source);
			if(survey_instance != null) {
				String resolved_value = survey_instance.expressionEvaluator.resolveFunctionString(Script.getFirstParameter(id), false);
				gotoItem(resolved_value, source, section);
			} else {
				gotoItem(Script.getFirstParameter(id), source, section);
			}
			return true;
		}else if(isMacro(id, TARGET_MACRO_END_SURVEY)) {
			// Only the three known parameters change the entry type and drop the checkpoint; any
			// other value ends the survey with its entry type as it was.
			SurveyInstance survey_instance = getSurveyInstance(source);
			if(survey_instance != null) {
				if(PARAMETER_SCREEN_OUT.equals(Script.getFirstParameter(id))) {
					survey_instance.invalidateCheckpoint();
					survey_instance.setEntryType(ENTRY_TYPE_SCREENED_OUT);
				} else if(PARAMETER_QUOTA_FULL.equals(Script.getFirstParameter(id))) {
					survey_instance.invalidateCheckpoint();
					survey_instance.setEntryType(ENTRY_TYPE_QUOTA_FULL);
				} else if(PARAMETER_COMPLETE.equals(Script.getFirstParameter(id))) {
					survey_instance.invalidateCheckpoint();
					survey_instance.setEntryType(ENTRY_TYPE_COMPLETE);
				}
				// Running is cleared before the finished hook so listeners see a stopped survey;
				// the end target is invoked last.
				survey_instance.surveyRunning = false;
				surveyFinished(section, survey_instance);
				section.invokeTarget(survey_instance.surveyObject.getEndTarget());
			}
			return true;
		} else if(isMacro(id, TARGET_MACRO_SAVE_ANSWER)) {
			// Validate current value to see what is to be saved
			if(source instanceof InputViewController && !((InputViewController)source).validateAnswer(true)) {
				return true;
			}
			// The answer replaces the active question's main answer and the survey status is
			// dumped.
			SurveyInstance survey_instance = getSurveyInstance(source);
			if(survey_instance == null) {
				Console.println("Could not answer, survey object not found for "+(source == null ? "null" : source.getObject().objectId));
			} else {
				if(source instanceof InputViewController) {
					AnswerPacket ap;
					if(source instanceof ChoiceInputViewController) {
						// A choice packet with answer number -1 means nothing is selected, so
						// nothing is stored.
						ap = ((ChoiceInputViewController)source).getAnswerPacket(survey_instance.surveyObject.getAnswerSectionId());
						if (ap.answerNumber == -1) {
							return true;
						}
					} else if(source instanceof FormViewController) {
						ap = ((FormViewController)source).getAnswerPacket();
						// For forms, the third parameter can name a sub-object whose packet is
						// stored instead of the whole form; if no such sub-packet exists the whole
						// form packet is kept.
						String redirect_id = Script.getParameter(id, 2);
						AnswerPacket sub_ap = ap.getAnswerPacketWithObjectId(redirect_id);
						if(sub_ap != null) {
							ap = sub_ap;
						}
					} else {
						ap = ((InputViewController)source).getAnswerPacket();
					}
					survey_instance.setActiveQuestionMainAnswer(ap);
					survey_instance.dumpSurveyStatus();
				} else if(source instanceof VideoPlayerController && ((VideoPlayerController)source).hasVideoInputView()) {
					VideoPlayerController vc = (VideoPlayerController)source;
					if(!vc.validateAnswer(true))
						return true;
					AnswerPacket ap = vc.getAnswerPacketWithVideoInfo(survey_instance.getActiveQuestion().mainAnswerId);
					survey_instance.setActiveQuestionMainAnswer(ap);
					survey_instance.dumpSurveyStatus();
				} else {
					Console.w("Survey answering is not implemented for object type "+source.getClass().getName());
				}
			}
			return true;
		} else if(isMacro(id, TARGET_MACRO_SAVE_SURVEY)) {
			SurveyInstance survey_instance = getSurveyInstance(source);
			String survey_obj_id  = Script.getFirstParameter(id);
			// An explicit survey object id overrides the instance found from the UI. Without
			// one, the entry is saved under the instance's own object id.
			if(survey_obj_id != null && survey_obj_id.length() > 0) {
				survey_instance = getSurveyInstance(survey_obj_id);
			} else if(survey_instance != null) {
				survey_obj_id = survey_instance.getSurveyObject().getObjectId();
			}
			// A template id that names no registered instance falls back to the current instance,
			// saved under that instance's own object id.
			if(survey_instance == null && "$list_surveys_template".equals(survey_obj_id)) {
				survey_instance = getSurveyInstance(source);
				if(survey_instance != null) {
					survey_obj_id = survey_instance.getSurveyObject().getObjectId();
				}
			}
			if(survey_instance != null) {
				// The whole survey packet is written with the start time as the entry key; only a
				// complete entry also updates the respondent completion count and latest entry
				// type.
				AnswerPacket ap = survey_instance.getSurveyAnswerPacket();
				SurveyFileStore.saveSurvey(ap, survey_instance.surveyStartTime, survey_obj_id);
				// save information to local file with complete timestamps
				if(survey_instance.getEntryType().equals(ENTRY_TYPE_COMPLETE)) {
					String survey_id = survey_instance.surveyObject.getSurveyId();
					respondentState.addSurveyCompleted(survey_instance.surveyStartTime, survey_id);
					respondentState.setLatestEntryType(survey_id, survey_instance.getEntryType());
					respondentState.saveRespondentState();
				}
				
				HashMap<String, Object> hook_data = new HashMap<String, Object>();
				hook_data.put("survey_obj_id", survey_obj_id);
				hook_data.put("survey_instance", survey_instance);
				
				section.getReactorController().getHookManager().throwHook("compassSurveySaved", hook_data);				
			} else {
				Console.println("Could not save answers, survey instance not found: "+survey_obj_id);
			}
			return true;
		} else if(isMacro(id, TARGET_MACRO_HAS_SAVED_ENTRIES)) {
			// Parameters are (target if entries exist, target if none, survey object id); without
			// an id any survey object folder counts as a saved entry.
			String survey_obj_id = Script.getThirdParameter(id);
			File[] files;
			if(survey_obj_id  == null) {
				files = SurveyFileStore.listSurveyObjectFolders();
			} else {
				files = SurveyFileStore.listSurveyFiles(survey_obj_id);
			}
			if(files != null && files.length > 0) {
				if(Script.getFirstParameter(id) != null) {
					section.invokeTarget(Script.getFirstParameter(id), source);
				}
			} else {
				if(Script.getSecondParameter(id) != null) {
					section.invokeTarget(Script.getSecondParameter(id), source);
				}
			}
			return true;
		} 
		else if(isMacro(id, TARGET_MACRO_SET_UPLOAD_SAVED_SURVEY_TARGET)){
			// Stores the first parameter on the section as the target run once all receipts
			// arrive.
			String all_receipts_target = Script.getFirstParameter(id);
			Script.getSecondParameter(id);
			
			section.onAllReceiptsReceived = all_receipts_target;
			return true;
		}
		
		else if(isMacro(id, TARGET_MACRO_UPLOAD_SAVED_SURVEY)) {	
			
			// Parameters are read as (object id, all-receipts target, timeout, timeout target,
			// fail target) and passed to the upload handler in a different order, with the fail
			// target before the timeout.
			String survey_obj_id  = Script.getParameter(id, 0);
			String all_receipts_target = Script.getParameter(id, 1);
			String timeout = Script.getParameter(id, 2);
			String timeout_target = Script.getParameter(id, 3);
			String fail_target = Script.getParameter(id, 4);
			
			surveyUploadHandler.uploadSavedSurveys(survey_obj_id, section, all_receipts_target, fail_target, timeout, timeout_target);
			return true;
		} 
		else if(isMacro(id, TARGET_MACRO_RESET_SURVEY)) {
			// A survey whose state is "paused" is not reset.
			SurveyInstance survey_instance  = getSurveyInstance(source);
			if(survey_instance != null && !survey_instance.getState().equals(ENTRY_TYPE_PAUSED)) {
				survey_instance.resetSurvey(section);
			}
			return true;
		} else if(isMacro(id, TARGET_MACRO_SET_VARIABLE)) {
			// Parameters are (name, value, clear flag); a quoted value containing '$' is compiled
			// as section text, any other value goes through the expression resolver, and a null
			// result keeps the raw value. A clear flag of "1" is passed as true.
			SurveyInstance survey_instance = getSurveyInstance(source);
			if(survey_instance != null) {
				String name = Script.getFirstParameter(id);
				String value = Script.getSecondParameter(id);
				String clear_on_answer = Script.getThirdParameter(id);
				String resolved_value;
				if (Script.isQuoted(value) && value.indexOf('$') != -1) {
					resolved_value = section.getCompiledText(value).toString();
				} else {
					resolved_value = survey_instance.expressionEvaluator.expressionResolver.resolveValue(value);
				}
				if(resolved_value == null) {
					resolved_value = value;
				}
				survey_instance.setVariable(name, resolved_value, clear_on_answer != null && clear_on_answer.equals("1"));
				return true;
			} else {
				// When no instance exists this branch logs and falls out of the chain, so the
				// method returns false.
				Console.println("Could not set variable, survey instance not found for "+source.getObject().objectId);
			}
		} else if(isMacro(id, TARGET_MACRO_SET_MENUSTATE)) {
			// The menu state macros delegate to the three WithTarget methods; the value read by
			// getmenustate is not used here.
			setMenuStateWithTarget(id, source, section);
			return true;
		} else if(isMacro(id, TARGET_MACRO_GET_MENUSTATE)) {
			getMenuStateWithTarget(id, source, section);
			return true;
		} else if(isMacro(id, TARGET_MACRO_SET_ALL_MENUSTATES)) {
			setAllMenuStatesWithTarget(id, source, section);
			return true;
		} else if(isMacro(id, TARGET_MACRO_SET_QUESTION_ANSWER)) {
			// Parameters are (question reference, answer, type); an empty type counts as none, in
			// which case the type is inferred from the target object's class.
			SurveyInstance survey_instance = getSurveyInstance(source);
			if(survey_instance != null && source != null) {
				String qref = Script.getFirstParameter(id);
				String answer = Script.getSecondParameter(id);
				if(answer.indexOf('$') != -1) {
					answer = section.getCompiledText(answer).toString();
				}
				String type = Script.getThirdParameter(id);
				if(type != null && type.length() == 0) {
					type = null;
				}

				// By default the answer goes to the active question; a reference switches both the
				// object used for type detection and the answer id to that question.
				SurveyInstance.QuestionInstance qi = survey_instance.getActiveQuestion();
				ContentObject cobj = source.getObject();
				String ap_questionid = qi.itemId;
				if(qref != null) {
					String qid = survey_instance.resolveItemReference(qref);
					CompassSurveyItem si = survey_instance.surveyObject.surveyItemsRoot.findQuestion(qid);
					if (si == null) {
						Console.println("ERROR, could not find question in the survey object");
						return true;
					}
					cobj = survey_instance.reactorSection.getObject(survey_instance.getInvokeTarget(si));
					// Inside a looping folder the answer id gets the prefix of the folder's last
					// loop state; without a loop state the active question's id stays.
					if(si.parentFolder.isLoopingFolder(survey_instance)) {
						LoopState state = survey_instance.getLastLoopState(si.parentFolder.itemId);
						if(state != null) {
							ap_questionid = state.getPrefixedAnswerId(si.itemId);
						}
					} else {
						ap_questionid = si.itemId;
					}
				}
				String sectionId = survey_instance.surveyObject.getAnswerSectionId();
				DateInput di = survey_instance.getDateInputForContentObject(cobj);
				TextInput ti = survey_instance.getTextInputForContentObject(cobj);

				AnswerPacket ap = null;
				// Since && binds before ||, an explicit type always wins over the object class,
				// and the first branch that matches is used; for example an explicit "date" always
				// takes the DateInput parsing branch.
				if (type == null && cobj instanceof ChoiceInput || "choice".equals(type)) {
					try {
						int num_answer = Integer.parseInt(answer, 10);
						ap = new AnswerPacket(AnswerPacket.TYPE_CHOICE, sectionId, ap_questionid, num_answer);
					} catch (NumberFormatException e) {
						Console.println("Could not set answer - could not parse integer answer.");
					}
				} else if(type == null && cobj instanceof MultiChoiceInput || "multichoice".equals(type)) {
					int i, start = 0;
					try {
						// One pair of enclosing brackets or parentheses is stripped, so "[1,3]"
						// becomes "1,3" and yields ids {1,3}, both selected; a part such as " 3"
						// with a space fails parsing and nothing is stored.
						int end = answer.length();
						if((answer.charAt(0) == '[' && answer.charAt(answer.length()-1) == ']') || 
								(answer.charAt(0) == '(' && answer.charAt(answer.length()-1) == ')')) {
							start++;
							end--;
						}
						String to_split = answer.substring(start, end);
						String[] answers = to_split.split(",");
						int[] num_answers = new int[answers.length];
						boolean[] selects = new boolean[num_answers.length];
						for(i=0;i<num_answers.length;i++) {
							num_answers[i] = Integer.parseInt(answers[i], 10);
							selects[i] = true;
						}
						ap = new AnswerPacket(sectionId, ap_questionid, num_answers, selects);
					} catch (NumberFormatException e) {
						Console.println("Could not set answer - could not parse integer answer.");
					}
				} else if(type == null && cobj instanceof TextInput && ((TextInput)cobj).getObjectType() == ContentObject.TYPE_NUMERIC_INPUT || "numeric".equals(type)) {
					try {
						int num_answer = Integer.parseInt(answer, 10);
						ap = new AnswerPacket(AnswerPacket.TYPE_NUMERIC, sectionId, ap_questionid, num_answer);
					} catch (NumberFormatException e) {
						Console.println("Could not set answer - could not parse integer answer.");
					}
				} else if((type == null && cobj instanceof Form && ti != null && ti.getObjectType() == ContentObject.TYPE_NUMERIC_INPUT) || (("numeric".equals(type) && ti != null))) {
					try {
						int num_answer = Integer.parseInt(answer, 10);
						ap = new AnswerPacket(AnswerPacket.TYPE_NUMERIC, sectionId, ap_questionid, num_answer);
					} catch (NumberFormatException e) {
						Console.println("Could not set answer - could not parse integer answer.");
					}
				} else if(type == null && cobj instanceof DateInput || "date".equals(type)) {
					ap = new AnswerPacket(sectionId, ap_questionid, DateInput.stringToDate(answer));
				} else if((type == null && cobj instanceof Form && di != null) || ("date".equals(type) && di != null)) {
					// Dates inside forms are parsed by the registered DateTimeHandler, while a
					// DateInput object uses DateInput.stringToDate.
					ReactorController rc = survey_instance.reactorSection.getReactorController();
					DateTimeHandler dth = (DateTimeHandler)rc.getRegisteredPlugin(DateTimeHandler.class);
					Date date = dth.getTimeStamp(answer);
					ap = new AnswerPacket(sectionId, ap_questionid, date);
				} else if(type == null && cobj instanceof TextInput && ((TextInput)cobj).getObjectType() == ContentObject.TYPE_TEXT_INPUT || "text".equals(type)) {
					ap = new AnswerPacket(sectionId, ap_questionid, answer);
				} else if((type == null && cobj instanceof Form && ti != null && ti.getObjectType() == ContentObject.TYPE_TEXT_INPUT)  || ("text".equals(type) && ti != null)) {
					ap = new AnswerPacket(sectionId, ap_questionid, answer);
				}
				if(ap != null) {
					// The packet is stored as a sub-answer of the active question and a checkpoint
					// is written at once.
					survey_instance.setActiveQuestionSubAnswer(ap);
					survey_instance.checkpoint();
					return true;
				} else {
					Console.println("Could not set answer - could not find the correct question type.");
				}
			} else {
				Console.println("Could not set answer, survey instance not found for object");
			}
			return true;
		} else if(isMacro(id, TARGET_MACRO_APPEND_QUESTION_ANSWER)) {
			
			// Same parameters and target resolution as setans, but only multichoice answers can be
			// appended.
			SurveyInstance survey_instance = getSurveyInstance(source);
			if(survey_instance != null && source != null) {
				String qref = Script.getFirstParameter(id);
				String answer = Script.getSecondParameter(id);
				if(answer.indexOf('$') != -1) {
					answer = section.getCompiledText(answer).toString();
				}
				String type = Script.getThirdParameter(id);
				if(type != null && type.length() == 0) {
					type = null;
				}

				SurveyInstance.QuestionInstance qi = survey_instance.getActiveQuestion();
				ContentObject cobj = source.getObject();
				String ap_questionid = qi.itemId;
				if(qref != null) {
					String qid = survey_instance.resolveItemReference(qref);
					CompassSurveyItem si = survey_instance.surveyObject.surveyItemsRoot.findQuestion(qid);
					if (si == null) {
						Console.println("ERROR, could not find question in the survey object");
						return true;
					}
					cobj = survey_instance.reactorSection.getObject(survey_instance.getInvokeTarget(si));
					if(si.parentFolder.isLoopingFolder(survey_instance)) {
						LoopState state = survey_instance.getLastLoopState(si.parentFolder.itemId);
						if(state != null) {
							ap_questionid = state.getPrefixedAnswerId(si.itemId);
						}
					} else {
						ap_questionid = si.itemId;
					}
				}
				String sectionId = survey_instance.surveyObject.getAnswerSectionId();

				AnswerPacket ap = null;
				if(type == null && cobj instanceof MultiChoiceInput || "multichoice".equals(type)) {
					int i, start = 0;
					try {
						int end = answer.length();
						if((answer.charAt(0) == '[' && answer.charAt(answer.length()-1) == ']') || 
								(answer.charAt(0) == '(' && answer.charAt(answer.length()-1) == ')')) {
							start++;
							end--;
						}
						// New ids come first, then old ids not in the new list keep their old
						// select flags. Example: old {1:on, 5:off} and "[2,1]" give ids [2,1,5]
						// with flags [on, on, off].
						Vector<Integer> vector_answer_ids = new Vector<Integer>();
						Vector<Boolean> vector_answer_selects = new Vector<Boolean>();

						String to_split = answer.substring(start, end);
						String[] answers = to_split.split(",");
						for(i=0;i<answers.length;i++) {
							// parse new answers to vector
							vector_answer_ids.add(Integer.parseInt(answers[i], 10));
							vector_answer_selects.add(true);
						}

						AnswerPacket old_ap = survey_instance.getAnswer(ap_questionid);
						// An earlier answer of any other type is ignored and the result holds only
						// the new ids.
						if(old_ap != null && old_ap.getType() == AnswerPacket.TYPE_MULTICHOICE) {
							// parse old answers to vector
							int[] old_answer_ids = old_ap.answerIds;
							boolean[] old_answer_selects = old_ap.answerSelects;
							for(i=0;i<old_answer_ids.length;i++) {
								if(!vector_answer_ids.contains(old_answer_ids[i])) {
									vector_answer_ids.add(old_answer_ids[i]);
									vector_answer_selects.add(old_answer_selects[i]);
								}
							}
						}
						int[] new_answer_ids = new int[vector_answer_ids.size()];
						boolean[] new_answer_selects = new boolean[vector_answer_selects.size()];
						for(i=0; i<new_answer_ids.length; i++) {
							new_answer_ids[i] = vector_answer_ids.get(i).intValue();
							new_answer_selects[i] = vector_answer_selects.get(i).booleanValue();
						}
						ap = new AnswerPacket(sectionId, ap_questionid, new_answer_ids, new_answer_selects);

					} catch (NumberFormatException e) {
						Console.println("Could append answer - could not parse integer answer.");
					}
				}
				
				if(ap != null) {
					survey_instance.setActiveQuestionSubAnswer(ap);
					survey_instance.checkpoint();
					return true;
				} else {
					Console.println("Could not append answer - could not find the correct question type.");
				}
			} else {
				Console.println("Could not append answer, survey instance not found for object");
			}
			return true;
		} else if(isMacro(id, TARGET_MACRO_RESET_QUESTION_ANSWER)) {
			// Resolves the answer id like setans and stores a packet carrying the RESET_ANSWER
			// marker, which handleDeprecatedPostConditions treats as no answer; without an
			// instance or source the method returns false.
			SurveyInstance survey_instance = getSurveyInstance(source);
			if(survey_instance != null && source != null) {
				String qref = Script.getFirstParameter(id);
			
				SurveyInstance.QuestionInstance qi = survey_instance.getActiveQuestion();
				source.getObject();
				String ap_questionid = qi.itemId;
				if(qref != null) {
					String qid = survey_instance.resolveItemReference(qref);
					CompassSurveyItem si = survey_instance.surveyObject.surveyItemsRoot.findQuestion(qid);
					if (si == null) {
						Console.println("ERROR, could not find question in the survey object");
						return true;
					}
					survey_instance.reactorSection.getObject(survey_instance.getInvokeTarget(si));
					if(si.parentFolder.isLoopingFolder(survey_instance)) {
						LoopState state = survey_instance.getLastLoopState(si.parentFolder.itemId);
						if(state != null) {
							ap_questionid = state.getPrefixedAnswerId(si.itemId);
						}
					} else {
						ap_questionid = si.itemId;
					}
				}
				String sectionId = survey_instance.surveyObject.getAnswerSectionId();

				AnswerPacket ap = new AnswerPacket(sectionId, ap_questionid, SurveyInstance.RESET_ANSWER);
				survey_instance.setActiveQuestionSubAnswer(ap);
				survey_instance.checkpoint();
				return true;
			}
		}
			 else if(isMacro(id, TARGET_MACRO_USER_PAUSE)) {
			// Pause looks up the instance from the section's current UI rather than the source.
			SurveyInstance si = getSurveyInstance(section.getCurrentUI());
			if(si != null) {
				// Unlike stop and error, pause leaves the checkpoint in place, so isSurveyPaused
				// can still find the survey; the entry is saved as paused and the packet is
				// printed.
				si.setState(ATTRIBUTE_SURVEY_PAUSED);
				si.setEntryType(ENTRY_TYPE_PAUSED);
				AnswerPacket ap = si.getSurveyAnswerPacket();
				si.surveyRunning = false;
				SurveyFileStore.saveSurvey(ap, si.surveyStartTime, si.surveyObject.objectId);
				ap.printRecursive();
				String pause_target = si.surveyObject.getProperty(PROPERTY_PAUSE_TARGET);
				if (pause_target == null)
					pause_target = si.surveyObject.xmlElement.getPropertyValue(PROPERTY_PAUSE_TARGET);
				if (pause_target != null) {
					section.invokeTarget(pause_target, section.getCurrentUI());
				} else {
					Console.println("No pause target specified - should enter some default behaviour here");
				}
				onSurveyPause(section, si);
			} else {
				Console.println("Error: can't pause survey. No survey instance found");
			}

			return true;
		} else if(isMacro(id, TARGET_MACRO_USER_STOP)) {
			// Stop marks the entry incomplete, drops the checkpoint and saves, then invokes the
			// stopped target (or the end target), closes the source UI and throws the quit hook.
			SurveyInstance si = getSurveyInstance(source);
			if(si != null) {
				si.setState(ATTRIBUTE_SURVEY_STOPPED);
				si.setEntryType(ENTRY_TYPE_INCOMPLETE);
				AnswerPacket ap = si.getSurveyAnswerPacket();
				si.surveyRunning = false;
				si.invalidateCheckpoint();
				SurveyFileStore.saveSurvey(ap, si.surveyStartTime, si.surveyObject.objectId);
				String stopped_target = si.surveyObject.getProperty(PROPERTY_STOPPED_TARGET);
				if(stopped_target == null)
					stopped_target = si.surveyObject.xmlElement.getPropertyValue(PROPERTY_STOPPED_TARGET);
				if(stopped_target != null) {
					section.invokeTarget(stopped_target, section.getCurrentUI());
				} else {
					section.invokeTarget(si.surveyObject.getEndTarget());
				}
				if(source != null) {
					section.closeUI(source);
				}
				onSurveyQuit(section, si);
			}
			return true;
		} else if(isMacro(id, TARGET_MACRO_ERROR_STOP)) {
			// Same sequence as userstop with the error state and error target, but no quit hook is
			// thrown.
			SurveyInstance si = getSurveyInstance(source);
			if(si != null) {
				si.setState(ATTRIBUTE_SURVEY_ERROR);
				si.setEntryType(ENTRY_TYPE_ERROR);
				AnswerPacket ap = si.getSurveyAnswerPacket();
				si.surveyRunning = false;
				si.invalidateCheckpoint();
				SurveyFileStore.saveSurvey(ap, si.surveyStartTime, si.surveyObject.objectId);

				String error_target = si.surveyObject.getProperty(PROPERTY_SURVEY_ERROR_TARGET);
				if(error_target == null) error_target = si.surveyObject.xmlElement.getPropertyValue(PROPERTY_SURVEY_ERROR_TARGET);
							
				if(error_target != null) {
					section.invokeTarget(error_target, section.getCurrentUI());
				} else {
					section.invokeTarget(si.surveyObject.getEndTarget());
				}
				if(source != null) {
					section.closeUI(source);
				}
			}
			return true;
		} else if(isMacro(id, TARGET_MACRO_GOTO_LINK)) {
			// Parameters are (link, open-in-app flag, title, back target); the link is compiled as
			// section text and one pair of surrounding quotes is removed.
			String link = Script.getFirstParameter(id);
			String open_in_app = Script.getSecondParameter(id);
			String title = Script.getThirdParameter(id);
			String back_cmd_target = Script.getParameter(id, 3);
			if(open_in_app == null)
				open_in_app = "0";
			String compiled_link = section.getCompiledText(link).toString();
			if (Script.isQuoted(compiled_link)) {
				compiled_link = compiled_link.substring(1, compiled_link.length()-1);
			}
			// Flag "1" clones the in-app web template text box, sets title and URL, points its
			// "back_cmd" command at the given target and replaces any earlier object with the
			// fixed id before invoking it.
			if(open_in_app.equals("1")) {
				ContentObject co = section.getObject("$ls_gotolink_web_template").cloneObject();
				if( co instanceof TextBox) {
					TextBox new_tb = ((TextBox)co);
					if (title != null)
						new_tb.setTitle(title);
					if (back_cmd_target != null && !back_cmd_target.equals("")) {
						String[] cmds = new_tb.commandIds;
						for (int i = 0; i < cmds.length; i++) {
							if ("back_cmd".equals(cmds[i])) {
								new_tb.commandTargets[i] = back_cmd_target;
							}
						}
						
					}
					new_tb.setObjectId("gotolink_tb");
					new_tb.setProperty("content-web-url", compiled_link);
					section.addReplaceObject(new_tb);
					section.invokeTarget(new_tb.objectId);
				}
			} else {
				// Otherwise a platform request template is cloned with the URL and invoked; if the
				// template is not of the expected type nothing happens.
				ContentObject co = section.getObject("$ls_gotolink_url_req_template").cloneObject();
				if( co instanceof PlatformRequest) {
					((PlatformRequest)co).requestUrl = compiled_link;
					section.addReplaceObject(co);
					section.invokeTarget(co.objectId);
				}
			}
			return true;
		} else if(isMacro(id, TARGET_MACRO_CHECK_MENU_DONE_TEXT)) {
			// Finds the last menu on the question stack and reads that menu's answer, whose value
			// has the form menuId.itemId.stateId, with state "1" when the item has none.
			SurveyInstance si = getSurveyInstance(section.getCurrentUI());
			Menu menu = si.findPreviousMenuOnQuestionstack();
			String menuid = menu.getPropertyString("ls-menu-id", "");
			AnswerPacket ap = si.getAnswer(menuid);
			String menu_diary_done_header = "", menu_diary_done_txt = "";
			if(ap != null) {				
				String menu_answer = ap.inputAnswer;
				TargetedMenuItem[] menuitemarr = menu.menuItems;
				for (int i=0; i < menuitemarr.length; i++) {
					TargetedMenuItem tmitem = menuitemarr[i];
					MenuItem mitem = (MenuItem)section.getObject(tmitem.itemId);
					if (mitem != null) {
						String menuitemid = mitem.getProperty("ls-item-id");
						String state = mitem.getProperty("ls-state-id");
						if (state == null || state.equalsIgnoreCase(""))
							state = "1";
						String currentid = menuid + "." + menuitemid + "." + state;
						// The matching item's upload texts are taken; a missing property becomes
						// null and is then filled from the menu's own properties.
						if (currentid.equals(menu_answer)) {
							menu_diary_done_header = mitem.getPropertyString("ls-upload-header-txt", null);
							menu_diary_done_txt = mitem.getPropertyString("ls-upload-msg-txt", null);
							break;
						}
					}
				}
			}
			if (menu_diary_done_header == null)
				menu_diary_done_header = menu.getPropertyString("ls-upload-header-txt", null);
			if (menu_diary_done_txt == null)
				menu_diary_done_txt = menu.getPropertyString("ls-upload-msg-txt", null);
			
			// The target runs unless both texts are empty strings; with no matching item both stay
			// "" and nothing is invoked. Example: header "" and text "Done" invokes it. This
			// branch then falls through to return false.
			if(menu_diary_done_header == null || menu_diary_done_txt == null || (!menu_diary_done_header.equalsIgnoreCase("") || !menu_diary_done_txt.equalsIgnoreCase("")))
				section.invokeTarget(Script.getFirstParameter(id));
		}
		return false;
	}
	
	private boolean isMacro(String id, String macro_name) {
		return Script.isMacro(id, macro_name);
	}

	/**
	 * Moves forward only when the source is no input view or its answer validates; legacy post
	 * conditions and post conditions run before the next question is chosen.
	 */
	public void gotoNext(UserInterface source, ReactorSection section) {
		SurveyInstance survey_instance = getSurveyInstance(source);
		if(survey_instance==null) {
			Console.println("Survey instance not found");
		} else {
			// Kept to detect whether a legacy target has already moved the survey and to decide
			// below whether the source UI is closed.
			SurveyInstance.QuestionInstance prev_question = survey_instance.getCurrentlyShowingQuestion(); 
			if(!(source instanceof InputViewController) || (((InputViewController)source).validateAnswer(false))) {
				SurveyInstance.QuestionInstance qi = null;
				// An expired timeout replaces the normal move for this step: its target is invoked
				// and no next question is chosen here.
				BinaryXmlElement timeout = getTimeoutToTrigger(survey_instance);
				if (timeout == null) {
					handleDeprecatedPostConditions(source, survey_instance, section);
					// A target of those that moved or ended the survey (an alt<N>-next-target goto) ends the step.
					if(survey_instance.getCurrentlyShowingQuestion() != prev_question || !survey_instance.surveyRunning) return;
					// A null result from post condition evaluation stops the step without showing
					// anything.
					if(survey_instance.evaluatePostConditions() == null) {
						return;
					}
					// skip items whose target object does not exist in the section
					while (true) {
						qi = survey_instance.gotoNext();
						if (qi != null) {
							CompassSurveyItem item = qi.getSurveyItem();
							String target = survey_instance.getInvokeTarget(item);
							ContentObject obj = survey_instance.getSection().getObject(target);
							if (obj != null) {
								break;
							}
						}
						else {
							break;
						}
					}
				} else {
					triggerTimeout(timeout, survey_instance, survey_instance.reactorSection, source);
				}
				// With no next question, a finished survey ends: the finished hook and target run
				// first, and only afterwards is the checkpoint dropped and the entry type set to
				// complete.
				if(qi != null) {
					invokeSurveyItem(survey_instance, qi, "next");
				} else {
					if(survey_instance.surveyFinished) {
						Console.println("Reached end of survey, invoking end target");
						survey_instance.surveyRunning = false;
						surveyFinished(section, survey_instance);
						survey_instance.invalidateCheckpoint();
						survey_instance.setEntryType(ENTRY_TYPE_COMPLETE);
						section.invokeTarget(survey_instance.surveyObject.getEndTarget());
					} else {
						Console.println("No new question invoked but survey not finished, hopefully a post condition has jumped to another question.");
					}
				}
				// TODO We should KNOW about the active UI somehow. No need to guess it
				UserInterface current = section.getCurrentUI();
				// The source is closed only when another UI is now current and a question had been
				// showing.
				if(source != null && source != current && prev_question != null) {
					section.closeUI(source);
				}
			}
		}
	}

	/**
	 * Prefixes the target with two underscores unless it already has them, so "gotonext" becomes
	 * "__gotonext", and routes it back through invokeTarget.
	 */
	private void triggerTimeout(BinaryXmlElement timeout,
			SurveyInstance survey_instance, ReactorSection section, UserInterface source) {
		String target = timeout.getAttribute("target", "");
		if(!target.startsWith("__")) target = "__"+target;
		invokeTarget(section, source, target);	
	}

	/**
	 * Returns the expired timeout with the largest time that has not fired before for this
	 * instance; every newly expired timeout is flagged and the respondent state saved, so each
	 * fires at most once even if not chosen.
	 */
	private BinaryXmlElement getTimeoutToTrigger(SurveyInstance survey_instance) {
		BinaryXmlElement[] timeouts = survey_instance.surveyObject.surveyItemsRoot.xmlElement.getSubElements("timeout");

		BinaryXmlElement timeout_to_trigger = null;	

		if (timeouts.length > 0) {
			Date now = new Date();
			// ensure that a timeout is not checked twice in a same call to this method
			// and is not triggered again after a restart.
			List<Integer> old_times = new ArrayList<Integer>();
			// Timeouts with a blank time are skipped, and a time already seen is skipped as well,
			// so the first element listed for each time wins.
			for (BinaryXmlElement timeout : timeouts) {
				if (timeout.getAttribute("time") == null || timeout.getAttribute("time").trim().equals(""))
					continue;
				int time = Integer.parseInt(timeout.getAttribute("time"));
				if (old_times.contains(time))
					continue;
				String target = timeout.getAttribute("target");
				// A negative time or an empty target disables the timeout.
				if (time > -1 && target.length() > 0) {					
					// The time attribute is in minutes, so time=30 gives start + 1,800,000 ms.
					Date timeout_time = new Date(survey_instance.surveyStartTime + 60000L * time);
					// The flag key combines time and target, for example "30:gotonext".
					String timeout_id = String.valueOf(time)+":"+target;
					if (now.after(timeout_time) && !respondentState.getTimeoutFlag(survey_instance, timeout_id)) {
						respondentState.setTimeoutFlag(survey_instance, timeout_id, true);
						respondentState.saveRespondentState();
						if (timeout_to_trigger == null || timeout.getIntAttribute("time", -1) > timeout_to_trigger.getIntAttribute("time", -1)) {
							timeout_to_trigger = timeout;
						}
					}
				}
				old_times.add(time);
			}
		}

		return timeout_to_trigger;
	}

	/**
	 * Lists the raw time attributes of the survey's timeout elements in order, skipping blank ones
	 * and keeping duplicates.
	 */
	public List<String> getTimeouts(SurveyInstance survey_instance) {
		BinaryXmlElement[] timeouts = survey_instance.surveyObject.surveyItemsRoot.xmlElement.getSubElements("timeout");
		List<String> timeouts_list = new ArrayList<String>();
		if (timeouts.length > 0) {
			for (BinaryXmlElement timeout : timeouts) {
				if (timeout.getAttribute("time") == null || timeout.getAttribute("time").trim().equals(""))
					continue;
				timeouts_list.add(timeout.getAttribute("time"));
			}
		}	
		return timeouts_list;
	}

	/**
	 * Throws the finished hook with the instance, then invokes a target named
	 * "compassSurveyFinished" in the section.
	 */
	public void surveyFinished(ReactorSection section, SurveyInstance si) {
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("survey_instance", si);
		section.getReactorController().getHookManager().throwHook("compassSurveyFinished", hook_data);
		section.invokeTarget("compassSurveyFinished");
	}

	public void onSurveyPause(ReactorSection section, SurveyInstance si) {
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("survey_instance", si);
		section.getReactorController().getHookManager().throwHook("compassSurveyPause", hook_data);
	}

	public void onSurveyQuit(ReactorSection section, SurveyInstance si) {
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("survey_instance", si);
		section.getReactorController().getHookManager().throwHook("compassSurveyQuit", hook_data);
	}

	/**
	 * Runs legacy post conditions from the source object's properties and then any
	 * alt<N>-next-target for the main answer; the targets go through invokeInternal.
	 */
	private void handleDeprecatedPostConditions(UserInterface source, SurveyInstance survey_instance, ReactorSection section) {
		// check deprecated postconditions
		if (source != null) {
			ContentObject sobj = source.getObject();
			if (sobj != null) {
				for (String propname : sobj.getPropertyNames()) {
					// Each property "postcondition…" other than the "-target" ones and
					// "postcondition_quiznext" is evaluated, and a true result invokes the
					// property of the same name plus "-target"; several may fire in one step.
					if (propname.startsWith("postcondition") && !propname.endsWith("-target") && !propname.equals("postcondition_quiznext")) {
						String postcondition = sobj.getProperty(propname);
						if (ExpressionEvaluator.evaluateAndOrExpression(postcondition, survey_instance)) {
							String posttarget = sobj.getProperty(propname + "-target");
							if (posttarget != null && posttarget.length() != 0) {
								section.invokeInternal(posttarget, source);
							}
						}
					}
				}
			}
		}

		// check old next targets
		AnswerPacket answer = survey_instance.getActiveQuestion().getMainAnswer();
		// A reset marker counts as no answer, so no alt target fires.
		if(SurveyInstance.isResetAnswerPacket(answer)) answer = null;
		if (answer != null && source != null) {
			if (answer.getType() == AnswerPacket.TYPE_CHOICE) {
				// next target
				String p = "alt"+answer.answerNumber+"-next-target";
				String pv = source.getObject().getProperty(p);
				Console.println("alt next target: "+p+"="+pv+" "+source.getObject());
				if(pv != null) {
					section.invokeInternal(pv, source);
				}
			} else if(answer.getType() == AnswerPacket.TYPE_MULTICHOICE) {
				// For multichoice packets, only the first selected alternative that has a next target
				// is invoked.
				for(int i=0;i<answer.answerIds.length;i++) {
					if(answer.answerSelects[i]) {
						String p = "alt"+answer.answerIds[i]+"-next-target";
						String pv = source.getObject().getProperty(p);
						if (pv != null) {
							section.invokeInternal(pv, source);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Steps back until a menu question is reached, recursing one item at a time, then truncates
	 * the question stack at the active index and shows the menu with the "previous" transition.
	 */
	public void gotoPreviousMenuFromSource(UserInterface source,ReactorSection section, boolean is_precondition) {
		SurveyInstance survey_instance = getSurveyInstance(source);
		if(survey_instance==null) {
			Console.println("Survey instance not found");
		} else {
			SurveyInstance.QuestionInstance prev_question = survey_instance.getCurrentlyShowingQuestion(); 
			SurveyInstance.QuestionInstance qi = survey_instance.gotoPrevious();
			// With the precondition flag, the survey steps back one extra item. Only this level
			// applies it: the recursive call steps back one item at a time.
			if (is_precondition && qi != null) {
				qi = survey_instance.gotoPrevious();
			}
			// When the start is passed while searching, the survey stops and the close target
			// runs; unlike gotoPrevious no quit hook is thrown.
			if(qi != null) {
				// keep stepping back until a menu is reached
				String target = survey_instance.getInvokeTarget(qi.getSurveyItem());
				ContentObject co = survey_instance.reactorSection.getObject(target);
				if(!(co instanceof Menu)){
					gotoPreviousMenuFromSource(source, section, false);
					return;
				}
			}
			survey_instance.truncateQuestionStack(survey_instance.getActiveQuestionStackIndex());
			if(qi != null) {
				invokeSurveyItem(survey_instance, qi, "previous");
			} else {
				survey_instance.surveyRunning = false;
				survey_instance.invalidateCheckpoint();
				String close_survey_on_previous = survey_instance.surveyObject.xmlElement.getPropertyValue("close-survey-on-previous-target");
				if(close_survey_on_previous != null) {
					section.invokeTarget(close_survey_on_previous);
				}
			}
			// Each level of the recursion closes the source if a question had been showing.
			if(source != null && prev_question != null) {
				section.closeUI(source);
			}
		}
	}

	/**
	 * Steps back one item, or two for a precondition, and shows it; stepping back before the first
	 * question stops the survey, drops the checkpoint, invokes the close target if set and throws
	 * the quit hook.
	 */
	public void gotoPrevious(UserInterface source,ReactorSection section, boolean is_precondition) {
		SurveyInstance survey_instance = getSurveyInstance(source);
		if(survey_instance==null) {
			Console.println("Survey instance not found");
		} else {
			SurveyInstance.QuestionInstance prev_question = survey_instance.getCurrentlyShowingQuestion(); 
			SurveyInstance.QuestionInstance qi = survey_instance.gotoPrevious();
			if (is_precondition && qi != null) {
				qi = survey_instance.gotoPrevious();
			}
			if(qi != null) {
				invokeSurveyItem(survey_instance, qi, "previous");
			} else {
				survey_instance.surveyRunning = false;
				survey_instance.invalidateCheckpoint();
				String close_survey_on_previous = survey_instance.surveyObject.xmlElement.getPropertyValue("close-survey-on-previous-target");
				if(close_survey_on_previous != null) {
					section.invokeTarget(close_survey_on_previous);
				}
				// Call the hook on Survey Quit
				onSurveyQuit(section, survey_instance);
			}
			if(source != null && prev_question != null) {
				section.closeUI(source);
			}
		}
	}

	/**
	 * Jumps to the item found by reference; if no question results nothing new is shown, yet the
	 * source UI is still closed when a question had been showing.
	 */
	public void gotoItem(String item_ref, UserInterface source, ReactorSection section) {
		SurveyInstance survey_instance = getSurveyInstance(source);
		if(survey_instance == null) {
			Console.println("Survey instance not found, cannot gotoItem "+item_ref);
		} else {
			SurveyInstance.QuestionInstance prev_question = survey_instance.getCurrentlyShowingQuestion(); 
			SurveyInstance.QuestionInstance qi = survey_instance.gotoItem(survey_instance.getItemByReference(item_ref));
			if(qi != null) {
				invokeSurveyItem(survey_instance, qi, "next");
			}
			if(source != null && prev_question != null) {
				section.closeUI(source);
			}
		}
	}

	/**
	 * Shows one question: records it as currently showing and checkpoints before the UI is
	 * created, then displays it with the given transition; targets that are not displayable are
	 * invoked as plain targets.
	 */
	public void invokeSurveyItem(SurveyInstance survey, SurveyInstance.QuestionInstance qi, String transition_action) {
		CompassSurveyItem item = qi.getSurveyItem();
		if (item == null) {
			Console.println("Cannot invoke survey item: CompassSurveyItem not found");
		} else {
			ReactorSection section = survey.getSection();
			survey.setCurrentlyShowingQuestion(qi);
			survey.checkpoint();

			String target = survey.getInvokeTarget(item);
			ContentObject new_obj = section.getObject(target);
			if(new_obj instanceof DisplayableObject) {
				// Grid questions get their includes processed against this instance before the UI
				// is created.
				if(new_obj instanceof GridQuestion) {
					new IncludeProcessor(survey).processGridQuestionIncludes((GridQuestion)new_obj);
				}
				// The title prefix is the item's alias, or its item id when the alias is empty.
				if(item.alias.equals("")) {
					((DisplayableObject)new_obj).titlePrefix = item.itemId;
				} else {
					((DisplayableObject)new_obj).titlePrefix = item.alias;
				}
				UserInterface new_ui = section.createUI((DisplayableObject)new_obj);
				/*
				 * Now that the UserInterface has been created, we should set
				 * the initial answer if the answer has been previously
				 * answered. If the question has been answered, the
				 * AnswerPacket is not null.
				 */
				AnswerPacket previous_answer = survey.getAnswer(qi.mainAnswerId);
				// Alternative visibility is applied before any earlier answer is restored, so the
				// restored value is set on the filtered list.
				if(new_ui instanceof ChoiceInputViewController) {
					((ChoiceInputViewController)new_ui).checkAlternativeVisibility(survey);
				}
				if(new_ui instanceof MultipleTextViewController) {
					((MultipleTextViewController)new_ui).checkAlternativeVisibility(survey);
				}
				if(new_ui instanceof InputViewController && previous_answer != null) {
					((InputViewController)new_ui).setInitialValueFromAnswerPacket(previous_answer);
				} else if(new_ui instanceof VideoPlayerController && previous_answer != null) {
					((VideoPlayerController)new_ui).setInitialValueFromAnswerPacket(previous_answer);
				}
				// The transition inversion flag is cleared after each display so it affects only
				// one transition.
				section.displayUI((DisplayableObject)new_obj, new_ui, true, transition_action);
				section.invertNextTransition = false;
			} else {
				section.invokeTarget(target);
			}
		}
	}

	/**
	 * Resolves a function string for text; returns null for an empty name, and when neither an
	 * instance nor currentSurveyObject exists the resulting exception is caught and null returned.
	 */
	public String getTextVariable(String var, ReactorSection section) {
		String s = null;
		try {
			if(var.length() != 0) {
				SurveyInstance si = getSurveyInstance(section.getCurrentUI());
				if(si == null && currentSurveyObject != null) {
					// The temporary instance is not put into the map, so it is not found by later
					// lookups.
					si = new SurveyInstance(currentSurveyObject, section, this);
				}
				s = si.expressionEvaluator.resolveFunctionString(var, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * For each resource item, a stored copy older than the item's last_modified value is reloaded;
	 * for example store 1000 and attribute 2000 reloads, while equal values do not.
	 */
	public void checkSurveyResources(CompassSurveyObject cso, ReactorSection section) {
		BinaryXmlElement[] rlis = new BinaryXmlElement[0];
		BinaryXmlElement rl = cso.getResourceListXml();
		if(rl != null) rlis =  rl.getSubElements("item");
		
		for(BinaryXmlElement rli : rlis) {
			ResourceFileStore rfs = new ResourceFileStore();
			String res_id = rli.getAttribute("resource_id");
			rfs.openStore(res_id);
			if(rfs.getLastModified() < Long.parseLong(rli.getAttribute("last_modified"))) {
				MidpResource mr = section.getReactorController().loadResource(res_id, "CHECK_MODIFIED_ALWAYS");
				// The reloaded resource's preload reference count is raised once per outdated
				// item.
				mr.incPreloadReferenceCount();
			}
		}
	}
	
	/**
	 * Cancels any pending delayed move before scheduling a new one, so only the latest task runs;
	 * the choice UI stays disabled until the task's run re-enables it.
	 */
	public void scheduleGotoNext(String target_id, UserInterface source_ui, int delay, ReactorSection section) {
		if(currentGotoNextTask != null) {
			currentGotoNextTask.cancel();
		}
		currentGotoNextTask = new GotoNextTask(target_id, source_ui, section);
		section.getReactorController().getTimer().schedule(currentGotoNextTask, delay);
		if(source_ui instanceof ChoiceInputViewController) {
			((ChoiceInputViewController)source_ui).setSelectionEnabled(false);
		}
	}

	/**
	 * Replaces the respondent state from a JSON string; a parse error is printed and the state is
	 * left as it was.
	 */
	public void setRespondentStateJSON(String json_string) {
		try {
			respondentState.setJSON(new JSONObject(json_string));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public RespondentState getRespondentState() {
		return respondentState;
	}

	/**
	 * Stores the quota under its "survey_id", replacing any earlier quota for that id; JSON
	 * without that key is printed and ignored.
	 */
	public void addQuota(JSONObject json) {
		try {
			surveyQuotas.put(json.getString("survey_id"), json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hook listeners may replace "survey_name" in the map, and the value left there is returned.
	 */
	public String getSurveyName(SurveyInstance si) {
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("survey_instance", si);
		hook_data.put("survey_name", si.surveyObject.getSurveyName());
		
		si.reactorSection.getReactorController().getHookManager().throwHook("compassGetSurveyName", hook_data);
		return (String) hook_data.get("survey_name");
	}

	//Checks if the survey has a saved checkpoint
	//ie. is the survey started but not completed yet
	public static boolean isSurveyPaused(String survey_id) {
		return SurveyInstance.listCheckpoints().contains(survey_id);
	}

	/**
	 * True once the respondent state counts at least one complete entry, which the savesurvey
	 * macro records.
	 */
	public boolean isSurveyCompleted(String survey_id) {
		return (respondentState.getSurveyCompleteCount(survey_id) > 0);
	}

	/**
	 * Looks for a folder named like the survey object (case-insensitively) holding any entry whose
	 * timestamp, read from the file name, the respondent state marks complete.
	 */
	public boolean hasSurveyCompletesToUpload(String survey_obj_id, String survey_id) {
		for(File folder: SurveyFileStore.listSurveyObjectFolders()) {
			if(survey_obj_id.equalsIgnoreCase(folder.getName())) {
				//check isComplete
				File[] files = folder.listFiles();
				for(File f:files) {
					if(respondentState.isSurveyEntryComplete(survey_id, SurveyFileStore.getTimestampFromEntryName(f.getName()))) {
						return true;						
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds a sub-answer of an explicit type only, with no inference from objects; unlike the
	 * setans macro no checkpoint is written.
	 */
	public void setAnswer(String ap_questionid, String section_id, String answer, String type, SurveyInstance survey_instance) {
		if(survey_instance != null) {
			AnswerPacket ap = null;
			if("choice".equals(type)) {
				try {
					int num_answer = Integer.parseInt(answer, 10);
					ap = new AnswerPacket(AnswerPacket.TYPE_CHOICE, section_id, ap_questionid, num_answer);
				} catch (NumberFormatException e) {
					Console.println("Could not set answer - could not parse integer answer.");
				}
			} else if("multichoice".equals(type)) {
				try {
					// Multichoice answers come as a JSON array, so "[1,3]" selects ids 1 and 3.
					JSONArray json_array = new JSONArray(answer);
					int[] num_answers = new int[json_array.length()];
					boolean[] selects = new boolean[num_answers.length];
					for(int i=0;i<json_array.length();i++) {
						num_answers[i] = json_array.getInt(i);
						selects[i] = true;
					}
					ap = new AnswerPacket(section_id, ap_questionid, num_answers, selects);
				} catch (NumberFormatException e) {
					Console.println("Could not set answer - could not parse integer answer.");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if("numeric".equals(type)) {
				try {
					int num_answer = Integer.parseInt(answer, 10);
					ap = new AnswerPacket(AnswerPacket.TYPE_NUMERIC, section_id, ap_questionid, num_answer);
				} catch (NumberFormatException e) {
					Console.println("Could not set answer - could not parse integer answer.");
				}
			} else if("date".equals(type)) {
				ReactorController rc = survey_instance.reactorSection.getReactorController();
				DateTimeHandler dth = (DateTimeHandler)rc.getRegisteredPlugin(DateTimeHandler.class);
				// The DateTimeHandler picks a pattern for the string, which is parsed with the
				// default locale; a string that does not match gives a null date.
				String pattern = dth.useWhichPattern(answer, null);
				SimpleDateFormat simp = new SimpleDateFormat(pattern, Locale.getDefault());
				Date date = simp.parse(answer, new ParsePosition(0));
				ap = new AnswerPacket(section_id, ap_questionid, date);
			} else if("text".equals(type)) {
				ap = new AnswerPacket(section_id, ap_questionid, answer);
			} else if("multiple_text".equals(type) || "multiple_numeric".equals(type)) {
				// Expects an array of objects with "value", "questionid" and "sectionid"; entries
				// that are not objects leave a null slot in the packet array.
				try {
					JSONArray json_array = new JSONArray(answer);
					AnswerPacket[] ans_packets = new AnswerPacket[json_array.length()];
					JSONObject json_object;
					String sub_answer, sub_questionid, sub_sectionid;
					for(int i=0;i<json_array.length();i++) {
						json_object = json_array.optJSONObject(i);
						if(json_object != null) {
							sub_answer = json_object.optString("value");
							sub_questionid = json_object.optString("questionid");
							sub_sectionid = json_object.optString("sectionid");
                            ans_packets[i] = new AnswerPacket(sub_sectionid, sub_questionid, sub_answer);
						}
					}
					ap = new AnswerPacket(section_id, ap_questionid, ans_packets);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(ap != null) {
				survey_instance.setActiveQuestionSubAnswer(ap);
			} else {
				Console.println("Could not set answer - could not find the correct question type.");
			}
		} else {
			Console.println("Could not set answer, survey instance not found for object");
		}
	}
	
	/**
	 * Parameters are (menu reference, item id, clear flag); the item id may be a function or
	 * reactor variable and falls back to its raw text; returns "" without an instance.
	 */
	public String getMenuStateWithTarget(String id, UserInterface source, ReactorSection section) {
		SurveyInstance survey_instance = getSurveyInstance(source);
		String s;
		if(survey_instance == null) {
			s = "";
		} else {
			String menuId = Script.getFirstParameter(id);
			String itemId = Script.getSecondParameter(id);
			if(menuId != null) menuId = survey_instance.resolveItemReference(menuId);
			
			String clear_on_answer = Script.getThirdParameter(id);
			String resolved_itemId = survey_instance.expressionEvaluator.resolveFunctionOrReactorVariable(itemId);
			if(resolved_itemId == null) {
				resolved_itemId = itemId;
			}
			s = survey_instance.getMenuStateFromAnswer(menuId, resolved_itemId, clear_on_answer != null && clear_on_answer.equals("1"));
		}
		return s;
	}
	
	/**
	 * Parameters are (menu reference, item, state, clear flag at index 3); quoted values with '$'
	 * are compiled as section text, and unquoted ones go through arithmetic resolution.
	 */
	public void setMenuStateWithTarget(String id, UserInterface source, ReactorSection section) {
		SurveyInstance survey_instance = getSurveyInstance(source);
		if(survey_instance != null) {
			String menuId = Script.getFirstParameter(id);
			String itemId = Script.getSecondParameter(id);
			String stateId = Script.getThirdParameter(id);
			if(menuId != null) menuId = survey_instance.resolveItemReference(menuId);
			
			String clear_on_answer = Script.getParameter(id, 3);
			String resolved_itemId = survey_instance.expressionEvaluator.resolveFunctionOrReactorVariable(itemId);
			String resolved_stateId = survey_instance.expressionEvaluator.resolveFunctionOrReactorVariable(stateId);
			if (Script.isQuoted(resolved_itemId) && resolved_itemId.indexOf("$") != -1) {
				resolved_itemId = section.getCompiledText(resolved_itemId).toString();
			}
			if (!Script.isQuoted(resolved_itemId)) {
				resolved_itemId = survey_instance.expressionEvaluator.expressionResolver.resolveArithmeticExpressions(resolved_itemId);
			}
			
			if (Script.isQuoted(resolved_stateId) && resolved_stateId.indexOf("$") != -1) {
				resolved_stateId = section.getCompiledText(resolved_stateId).toString();
			}
			// For the state, arithmetic resolution depends on whether the raw parameter is quoted,
			// while for the item it depends on the resolved value.
			if (!Script.isQuoted(stateId)) {
				resolved_stateId = survey_instance.expressionEvaluator.expressionResolver.resolveArithmeticExpressions(resolved_stateId);
			}
			// A null result keeps the raw parameter text.
			if(resolved_itemId == null) {
				resolved_itemId = itemId;
			}
			if(resolved_stateId == null) {
				resolved_stateId = stateId;
			}
			survey_instance.setMenuState(menuId, resolved_itemId, resolved_stateId, clear_on_answer != null && clear_on_answer.equals("1"));
		}
	}
	
	/**
	 * Sets every item of the menu to one state, defaulting to "1" when no state is given, with the
	 * same resolution rules as setMenuStateWithTarget.
	 */
	public void setAllMenuStatesWithTarget(String id, UserInterface source, ReactorSection section) {
		SurveyInstance survey_instance = getSurveyInstance(source);
		if(survey_instance != null) {
			String menuId = Script.getFirstParameter(id);
			String stateId = Script.getSecondParameter(id);
			if(menuId != null) menuId = survey_instance.resolveItemReference(menuId);
			if(stateId == null) stateId = "1";
				
			
			String clear_on_answer = Script.getThirdParameter(id);
			String resolved_stateId = survey_instance.expressionEvaluator.resolveFunctionOrReactorVariable(stateId);
			if (Script.isQuoted(resolved_stateId) && resolved_stateId.indexOf("$") != -1) {
				resolved_stateId = section.getCompiledText(resolved_stateId).toString();
			}
			if (!Script.isQuoted(stateId)) {
				resolved_stateId = survey_instance.expressionEvaluator.expressionResolver.resolveArithmeticExpressions(resolved_stateId);
			}
			if(resolved_stateId == null) {
				resolved_stateId = stateId;
			}
			survey_instance.setAllMenuStates(menuId, resolved_stateId, clear_on_answer != null && clear_on_answer.equals("1"));
		}
	}
}
