/*
 * Sets up the survey machinery and handles targets, text variables and hooks for it. initPlugin
 * creates the survey handler and list controller, kept in static fields so other code reaches them
 * through the getters, and registers the related plug-ins. invokeTarget handles survey objects and
 * the two settings macros itself and passes any other target to the survey handler. Small data
 * items are UTF-8 files named by key in the lc folder, and setData and getData are synchronized on
 * the class so their reads and writes do not interleave. handleHook reacts to survey updates,
 * saves and arriving packets, logging any exception instead of passing it on.
 */
package com.drabevan.lc;

import com.drabevan.lc.reminders.LumiCompassReminderManager;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.ContentObject;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.DateTimeHandler;
import com.dorvovik.survey.GlobalVariables;
import com.dorvovik.survey.SurveyHandler;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.survey.SurveyListController;
import com.dorvovik.ui.UserInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The LC plug-in: owns the survey handler, the survey list controller and the LC data folder,
 * where the stores keep their files and small data items are kept one file per key.
 */
public class LumiCompassLibPlugin extends Re4ctorPlugin {
	/**
	 * Name of the folder under the app's files directory that holds the data files.
	 */
	public static final String LC_FOLDER_NAME = "lc";
	public static final String DATA_GPS_ACCEPTED = "gps_accepted";
	public static final String TARGET_MACRO_SET_GPS_ACCEPTED = "set_gps_accepted";
	public static final String TARGET_MACRO_SET_SURVEY_SETTING = "set_survey_setting";

	private static SurveyHandler surveyHandler;
	private static SurveyListController surveyListController;
	private ReactorController reactorController;

	public static File createLCFolder() {
		File dir = new File(Re4ctorApplication.currentApp.getFilesDir(), LC_FOLDER_NAME);
		if (!dir.exists()) {
			// Created on demand, so each data call works even before anything else made the
			// folder.
			dir.mkdirs();
		}
		return dir;
	}

	public static void removeData(String name) {
		// A missing file is not an error; nothing is reported.
		new File(createLCFolder(), name).delete();
	}

	public static synchronized void setData(String name, String value) {
		try {
			// The key is the file name, so each write replaces that key's whole file.
			FileOutputStream out = new FileOutputStream(new File(createLCFolder(), name));
			out.write(value.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			// Failures are only logged; the caller cannot tell whether the value was stored.
			Console.println("Could not store data " + name, e);
		}
	}

	public static synchronized String getData(String name) {
		File f = new File(createLCFolder(), name);
		// An unset key gives null, so callers can tell it apart from a stored value.
		if (!f.isFile()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(f.toPath()), "UTF-8");
		} catch (Exception e) {
			Console.println("Could not read data " + name, e);
			return null;
		}
	}

	/** "1" or "true" is TRUE, anything else FALSE; null when the item is not set. */
	public static Boolean getDataAsBoolean(String key) {
		String value = getData(key);
		if (value == null) {
			return null;
		}
		value = value.trim();
		// Example: " TRUE" trims to "TRUE" and gives TRUE; "yes" and "0" give FALSE.
		return Boolean.valueOf(value.equals("1") || value.equalsIgnoreCase("true"));
	}

	public static SurveyHandler getSurveyHandler() {
		return surveyHandler;
	}

	public static SurveyListController getSurveyListController() {
		return surveyListController;
	}

	@Override
	public void initPlugin(Re4ctorApplication app) {
		reactorController = app.getController();
		// The fields are static, so a second init replaces the handler and list controller for
		// every caller.
		surveyHandler = new SurveyHandler();
		surveyListController = new SurveyListController();
		reactorController.registerSectionListener(this);
		// GlobalVariables shares the handler created above.
		app.registerPlugin(new GlobalVariables(reactorController, surveyHandler));
		app.registerPlugin(new DateTimeHandler());
		app.registerPlugin(surveyListController);
	}

	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface source, String target) {
		// The target is first looked up as an object id; a survey object starts that survey.
		ContentObject co = section.getObject(target);
		if (co instanceof CompassSurveyObject) {
			surveyHandler.invokeSurvey((CompassSurveyObject) co, section);
			return true;
		} else if (Script.isMacro(target, TARGET_MACRO_SET_GPS_ACCEPTED)) {
			// Example: set_gps_accepted("1") stores "1"; any other argument stores "0".
			setData(DATA_GPS_ACCEPTED, "1".equals(Script.unquoteString(Script.getFirstParameter(target))) ? "1" : "0");
			// The hook carries an empty map; listeners only learn that the setting changed.
			reactorController.getHookManager().throwHook("compassGpsSettingChanged", new HashMap<String, Object>());
			return true;
		} else if (Script.isMacro(target, TARGET_MACRO_SET_SURVEY_SETTING)) {
			String name = Script.unquoteString(Script.getFirstParameter(target));
			String value = Script.unquoteString(Script.getSecondParameter(target));
			// A malformed call is still reported as handled, so it never reaches the survey
			// handler.
			if (name == null || name.length() == 0 || value == null) {
				Console.println("Bad survey setting: " + target);
				return true;
			}
			// The setting is kept both as an lc data file and as a persistent property of the
			// storage manager.
			setData(name, value);
			Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(name, value);
			HashMap<String, Object> hook_data = new HashMap<String, Object>();
			hook_data.put("setting_name", name);
			hook_data.put("setting_value", value);
			reactorController.getHookManager().throwHook("compassSurveysSettingChanged", hook_data);
			return true;
		}
		// The survey handler's result tells the caller whether the target was handled.
		return surveyHandler.invokeTarget(section, source, target);
	}

	@Override
	public String getTextVariable(String var, ReactorSection section) {
		// Without any survey there is nothing to resolve against.
		if (surveyHandler.getCurrentSurveyInstance() == null && surveyHandler.currentSurveyObject == null) {
			return null;
		}
		return surveyHandler.getTextVariable(var, section);
	}

	@Override
	public void handleHook(String hookName, Map<String, Object> data) {
		try {
			if (hookName.equals("compassResolveFunction")) {
				LumiCompassReminderManager.resolveFunction(data);
			} else if (hookName.equals("compassSurveysUpdated")) {
				ReactorSection section = reactorController.getCurrentSection();
				// Reminders are only activated while a section is current.
				if (section != null) {
					LumiCompassReminderManager.activateReminders((String) null, section, surveyHandler);
				}
			} else if (hookName.equals("compassSurveySaved")) {
				SurveyInstance si = (SurveyInstance) data.get("survey_instance");
				// Falls back to the current section when the instance has none.
				ReactorSection section = si.reactorSection != null ? si.reactorSection : reactorController.getCurrentSection();
				ContentObject co = section.getObject((String) data.get("survey_obj_id"));
				// When the saved object id does not name a survey object in the section, the
				// instance's own survey object is used.
				CompassSurveyObject cso = co instanceof CompassSurveyObject ? (CompassSurveyObject) co : si.getSurveyObject();
				LumiCompassReminderManager.activateReminders(cso, section, surveyHandler);
			} else if (hookName.equals("binaryPacketArrived")) {
				BinaryPacket packet = (BinaryPacket) data.get("packet");
				// The packet body is parsed as JSON; receipts go to the upload handler, quotas to
				// the survey handler.
				if ("survey-receipt".equals(packet.getBinaryType())) {
					surveyHandler.getSurveyUploadHandler().receiptArrived(new JSONObject(packet.getDataString()));
				} else if ("survey-quota".equals(packet.getBinaryType())) {
					surveyHandler.addQuota(new JSONObject(packet.getDataString()));
				}
			}
		} catch (Exception e) {
			// Any exception, such as a bad JSON body or a missing map entry, is logged so the hook
			// call never throws.
			Console.println("LumiCompassLibPlugin could not handle hook " + hookName, e);
		}
	}
}
