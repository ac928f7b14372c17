/*
 * Handles the "$list_surveys" target. While connected, it asks the server for the list, shows a
 * loading state with a timeout, requests each listed survey that is new, changed or missing from
 * the section, and adds every arriving survey package to the section. Once all requested surveys
 * and the resources they wait for are in, it throws "compassSurveysUpdated". listLoaded then ends
 * the loading state and either opens the list menu or rebuilds it if it is on screen. The survey
 * maps, pending ids and loading fields are accessed under synchronized(this), since the timeout
 * task also reaches them.
 */
package com.dorvovik.survey;

import android.os.Handler;
import android.os.Looper;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the survey list and the surveys from the server on the "$list_surveys" target, and
 * shows the list as the menu "$list_surveys_menu" whose items start the downloaded surveys.
 */
public class SurveyListController extends Re4ctorPlugin {
	public static final String TARGET_LIST_SURVEYS = "$list_surveys";
	public static final String LIST_MENU_ID = "$list_surveys_menu";
	public static final String LIST_ITEM_ID_PREFIX = "$list_surveys_template_";
	/**
	 * After 30 s without a list the loading state ends and the list opens with the surveys already
	 * downloaded.
	 */
	private static final long LIST_TIMEOUT_MS = 30000;

	private ReactorController reactorController;
	/**
	 * Starts as {"surveys": []}, so readers can always ask for the array.
	 */
	private JSONObject surveyList = emptyList();
	// survey id -> downloaded survey object, and the last_modified it was requested with
	private LinkedHashMap<String, CompassSurveyObject> surveys = new LinkedHashMap<String, CompassSurveyObject>();
	private HashMap<String, String> surveyModified = new HashMap<String, String>();
	/**
	 * Ids requested but not yet arrived; empty means every requested survey is in.
	 */
	private List<String> pendingSurveys = new ArrayList<String>();
	/**
	 * Set when all surveys are in but resources are still loading; a later resource packet with
	 * nothing left waiting finishes the update.
	 */
	private boolean updatePending = false;
	/**
	 * Token of the current load, compared by identity, so the timer of an earlier request cannot
	 * end a newer one.
	 */
	private volatile Object loadingDialog = null;
	private UserInterface loadingUI = null;
	/**
	 * Whether listLoaded opens the menu or only refreshes it.
	 */
	private boolean showWhenLoaded = false;

	private static JSONObject emptyList() {
		JSONObject json = new JSONObject();
		try {
			// Any exception is ignored, leaving the object without the key.
			json.put("surveys", new JSONArray());
		} catch (Exception e) {
		}
		return json;
	}

	@Override
	public void initPlugin(Re4ctorApplication app) {
		reactorController = app.getController();
		reactorController.registerSectionListener(this);
	}

	public JSONObject getSurveyList() {
		return surveyList;
	}

	public Object getLoadingSurveylistDialog() {
		return loadingDialog;
	}

	public synchronized List<CompassSurveyObject> getAllSurveyReminders() {
		List<CompassSurveyObject> list = new ArrayList<CompassSurveyObject>();
		for (CompassSurveyObject cso : surveys.values()) {
			SurveyReminder[] reminders = cso.getSurveyReminders();
			// Only surveys with at least one reminder are returned.
			if (reminders != null && reminders.length > 0) {
				list.add(cso);
			}
		}
		return list;
	}

	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface source, String target) {
		if (!TARGET_LIST_SURVEYS.equals(target)) {
			return false;
		}
		// Offline, the list opens at once with the surveys already downloaded.
		if (!reactorController.isConnected()) {
			showSurveyList(section);
			return true;
		}
		synchronized (this) {
			showWhenLoaded = true;
			// A fresh token for every request.
			final Object dialog = new Object();
			loadingDialog = dialog;
			loadingUI = section.getCurrentUI();
			reactorController.getTimer().schedule(new TimerTask() {
				public void run() {
					if (loadingDialog == dialog) {
						Console.println("Survey list did not arrive in time");
						// Uses whichever section is current when the timeout fires.
						listLoaded(reactorController.getCurrentSection());
					}
				}
			}, LIST_TIMEOUT_MS);
		}
		reactorController.uiController.setLoading(true, loadingUI);
		reactorController.sendPacket(new BinaryPacket("get-survey-list", new byte[0]));
		return true;
	}

	@Override
	public void handleHook(String hookName, Map<String, Object> data) {
		if (!hookName.equals("binaryPacketArrived")) {
			return;
		}
		BinaryPacket packet = (BinaryPacket) data.get("packet");
		try {
			if ("survey-list".equals(packet.getBinaryType())) {
				surveyListArrived(new JSONObject(packet.getDataString()));
			} else if ("survey".equals(packet.getBinaryType())) {
				surveyArrived(packet.getDataString());
			} else if ("resource".equals(packet.getBinaryType()) && updatePending && reactorController.getResources().getWaitingResourceCount() == 0) {
				updatePending = false;
				surveysUpdated(reactorController.getCurrentSection());
			}
		} catch (Exception e) {
			// Any failure, e.g. invalid JSON, is logged and the packet dropped.
			Console.println("Could not handle " + packet.getBinaryType(), e);
		}
	}

	private void surveyListArrived(JSONObject list) throws Exception {
		ReactorSection section = reactorController.getCurrentSection();
		List<String> requests = new ArrayList<String>();
		List<CompassSurveyObject> kept = new ArrayList<CompassSurveyObject>();
		synchronized (this) {
			surveyList = list;
			JSONArray array = list.getJSONArray("surveys");
			List<String> ids = new ArrayList<String>();
			// Cleared so only this list's requests count as pending.
			pendingSurveys.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject survey = array.getJSONObject(i);
				String id = survey.optString("id");
				String modified = survey.optString("last_modified");
				ids.add(id);
				CompassSurveyObject cso = surveys.get(id);
				// Downloaded before, unchanged and still in the section: no request.
				if (cso == null || !modified.equals(surveyModified.get(id)) || section == null || section.getObject(cso.getObjectId()) == null) {
					surveyModified.put(id, modified);
					pendingSurveys.add(id);
					requests.add(id);
				} else {
					kept.add(cso);
				}
			}
			// A survey that left the list leaves the section too, so that its reminders end.
			for (CompassSurveyObject cso : surveys.values()) {
				if (!ids.contains(cso.getSurveyId()) && section != null) {
					section.removeObject(cso.getObjectId());
				}
			}
			// Entries of surveys no longer listed leave both maps.
			surveys.keySet().retainAll(ids);
			surveyModified.keySet().retainAll(ids);
		}
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("survey_list", list);
		reactorController.getHookManager().throwHook("compassSurveyListArrived", hook_data);
		// Surveys kept from an earlier download are handed over again, so that stores emptied
		// since (the location stores on logout) take them back.
		for (CompassSurveyObject cso : kept) {
			hook_data = new HashMap<String, Object>();
			hook_data.put("compass_survey_object", cso);
			hook_data.put("survey_list", list);
			reactorController.getHookManager().throwHook("compassSurveyDownloaded", hook_data);
		}
		// Requests go out after the lock is released and the hooks are thrown.
		for (String id : requests) {
			reactorController.sendPacket(new BinaryPacket("get-survey", id.getBytes("UTF-8")));
		}
		// Nothing to download: the update is finished at once.
		if (requests.isEmpty()) {
			surveysUpdated(section);
		} else {
			// The list shows at once; each survey joins it as it arrives.
			listLoaded(section);
		}
	}

	private void surveyArrived(String xml) {
		ReactorSection section = reactorController.getCurrentSection();
		BinaryXmlElement root = BinaryXmlElement.parse(xml);
		// A package is a single <survey> element or a container whose children are all added.
		BinaryXmlElement[] elements = root.getName().equals("survey") ? new BinaryXmlElement[] { root } : root.getSubElements();
		CompassSurveyObject cso = null;
		for (BinaryXmlElement e : elements) {
			ContentObject co = ContentObject.create(e);
			if (co != null) {
				// Every object the package creates is added or replaced, not only the survey.
				section.addReplaceObject(co);
				if (co instanceof CompassSurveyObject) {
					cso = (CompassSurveyObject) co;
				}
			}
		}
		// A package without a survey leaves the pending list unchanged.
		if (cso == null) {
			Console.println("Survey package without a survey");
			return;
		}
		boolean all_in;
		synchronized (this) {
			surveys.put(cso.getSurveyId(), cso);
			pendingSurveys.remove(cso.getSurveyId());
			all_in = pendingSurveys.isEmpty();
		}
		try {
			// A failed resource check is only logged; the survey still counts as arrived.
			LumiCompassLibPlugin.getSurveyHandler().checkSurveyResources(cso, section);
		} catch (Exception e) {
			Console.println("Could not check the resources of survey " + cso.getSurveyId(), e);
		}
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("compass_survey_object", cso);
		hook_data.put("survey_list", surveyList);
		reactorController.getHookManager().throwHook("compassSurveyDownloaded", hook_data);
		// All in and resources waiting: wait for them; all in: finished; otherwise refresh so the
		// new survey shows in the list.
		if (all_in && reactorController.getResources().getWaitingResourceCount() > 0) {
			// The surveys count as updated once the resources they preload are in.
			updatePending = true;
			revalidateSurveyListUI();
		} else if (all_in) {
			surveysUpdated(section);
		} else {
			revalidateSurveyListUI();
		}
	}

	private void surveysUpdated(ReactorSection section) {
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("survey_list", surveyList);
		reactorController.getHookManager().throwHook("compassSurveysUpdated", hook_data);
		listLoaded(section);
	}

	private void listLoaded(ReactorSection section) {
		boolean show;
		UserInterface ui;
		synchronized (this) {
			// Read and reset under the lock, so when both the timeout and the arrival reach here,
			// the later call finds showWhenLoaded false and only refreshes.
			show = showWhenLoaded;
			ui = loadingUI;
			showWhenLoaded = false;
			loadingDialog = null;
			loadingUI = null;
		}
		reactorController.uiController.setLoading(false, ui);
		if (show) {
			showSurveyList(section);
		} else {
			revalidateSurveyListUI();
		}
	}

	/**
	 * Puts the menu "$list_surveys_menu" into the section, with one item per downloaded survey
	 * that no plug-in skips, and returns it.
	 */
	public DisplayableObject createSurveyListMenu(ReactorSection section) {
		BinaryXmlElement menu = BinaryXmlElement.parse("<menu/>");
		menu.setAttribute("id", LIST_MENU_ID);
		// Style "survey-list-title-txt" of "menu", with "Surveys" as default.
		menu.setAttribute("title", section.getStyleString("survey-list-title-txt", "menu", "Surveys"));
		try {
			JSONArray array = surveyList.getJSONArray("surveys");
			for (int i = 0; i < array.length(); i++) {
				JSONObject survey = array.getJSONObject(i);
				CompassSurveyObject cso;
				synchronized (this) {
					cso = surveys.get(survey.optString("id"));
				}
				// Listed surveys not yet downloaded are left out.
				if (cso == null) {
					continue;
				}
				HashMap<String, Object> hook_data = new HashMap<String, Object>();
				hook_data.put("survey", survey);
				reactorController.getHookManager().throwHook("compassSkipMenuItemForSurvey", hook_data);
				// A handler hides a survey by setting should_skip to Boolean.TRUE.
				if (Boolean.TRUE.equals(hook_data.get("should_skip"))) {
					continue;
				}
				// The menu <item> and the <menuitem> object share this id; the item's target is
				// the survey object, so choosing it starts the survey.
				String item_id = LIST_ITEM_ID_PREFIX + survey.optString("id");
				BinaryXmlElement item = BinaryXmlElement.parse("<item/>");
				item.setAttribute("id", item_id);
				item.setAttribute("target", cso.getObjectId());
				menu.addSubElement(item);
				BinaryXmlElement menu_item = BinaryXmlElement.parse("<menuitem/>");
				menu_item.setAttribute("id", item_id);
				// The list's name is preferred, the survey's own name is the fallback.
				menu_item.setAttribute("label", survey.optString("name", cso.getSurveyName()));
				menu_item.setAttribute("text", "");
				section.addReplaceObject(ContentObject.create(menu_item));
			}
		} catch (Exception e) {
			// Even after a failure the menu is created with the items built so far.
			Console.println("Could not build the survey list", e);
		}
		DisplayableObject menu_obj = (DisplayableObject) ContentObject.create(menu);
		section.addReplaceObject(menu_obj);
		return menu_obj;
	}

	private void showSurveyList(ReactorSection section) {
		// Without a section nothing is shown.
		if (section != null) {
			createSurveyListMenu(section);
			section.invokeTarget(LIST_MENU_ID);
		}
	}

	/** Rebuilds the list screen when it is the current screen. */
	public void revalidateSurveyListUI() {
		final ReactorSection section = reactorController.getCurrentSection();
		if (section == null) {
			return;
		}
		final UserInterface ui = section.getCurrentUI();
		// Only when the current UI is a view controller showing the list menu object.
		if (ui instanceof Re4ctorViewController && ui.getObject() != null && LIST_MENU_ID.equals(ui.getObject().objectId)) {
			// Posted, never run at once: this is also called while a menu view is being built.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Re4ctorViewController vc = (Re4ctorViewController) ui;
					vc.init(section, createSurveyListMenu(section));
					vc.revalidate();
				}
			});
		}
	}
}
