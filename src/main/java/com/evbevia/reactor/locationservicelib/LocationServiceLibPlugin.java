/*
 * Connects the host reactor framework to a bound LocationService so that location-triggered
 * surveys can be tracked, announced and answered. initPlugin registers this object with the
 * controller, starts and binds the service, and reads the cached on/off state for geofencing. The
 * service reference arrives later through the ServiceConnection callback, so every use of it is
 * null-checked. After that, script targets reaching invokeTarget and named hooks reaching
 * handleHook drive the work: survey lists and downloads fill LocationStore and
 * TrackedLocationsStore, menu hooks add and update a geo menu item with a download progress bar,
 * and answer hooks attach trigger location data. The static triggerSurvey posts a notification for
 * a GeoFence and records its id in a shared static list, so that logout or deactivation can cancel
 * every notification it posted.
 */
package com.evbevia.reactor.locationservicelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorEventListener;
import com.dorvovik.ReactorEventObject;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.survey.AnswerList;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.survey.SurveyListController;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.MenuViewController;
import com.dorvovik.ui.controller.MenuViewController.MenuViewItem;
import com.dorvovik.ui.view.MenuItemView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so initPlugin can register this instance with the controller
 * for sections and reactor events; destroyPlugin removes both registrations again.
 */
public class LocationServiceLibPlugin extends Re4ctorPlugin implements SectionListener, ReactorEventListener {
	private static final String TAG = "LocationServiceLibPlugin";

	/**
	 * Static because the static triggerSurvey adds to it without a plugin instance.
	 * cancelSurveyTriggerNotifications swaps in a new empty list instead of clearing this one. Ids
	 * are not de-duplicated, so a survey notified twice appears twice.
	 */
	private static List<Integer> notificationIds = new ArrayList<Integer>();

	Re4ctorApplication reactorApplication;
	
	ReactorController reactorController;
	
	/**
	 * Set only by serviceConnection. It is null until the bind completes and again after a
	 * disconnect, so each caller must check it before use.
	 */
	private LocationService locationService;
	
	/**
	 * Set as soon as bindService is called, without looking at its return value; doUnbindService
	 * relies on it to unbind at most once.
	 */
	private boolean isBound;

	/**
	 * Child element of the survey XML that createSurveyLocationJSON reads; its id attribute is
	 * stored as geo_fences_resource_id.
	 */
	public static final String GEO_FENCES_XML_ELEMENT_NAME = "geofences";
	
	public static final String GEO_FENCES_XML_ATTRIBUTE_ID = "id";

	/**
	 * Binary packet type whose UTF-8 JSON payload carries an integer batch_id; binaryPacketArrived
	 * removes that batch from TrackedLocationsStore.
	 */
	private static final String BINARY_TYPE_BATCH_ID_EXISTS = "locationservice-batch-id-exists";
	/**
	 * Sent as the Location-Service-Lib-Version client info property by setCustomClientProperties.
	 */
	private static final String LOCATION_SERVICE_LIB_VERSION = "1.7.5";

	public static final String TARGET_MACRO_ENABLE_LOG_MESSAGING = "locationservice_enable_log_message";

	/**
	 * Logout target: invokeTarget handles it through removeLocationTriggers.
	 */
	public static final String TARGET_MACRO_REMOVE_LOCATION_TRIGGERS = "remove_location_triggers";

	/**
	 * Takes three integer parameters in order: interval start, interval end and request interval.
	 */
	public static final String TARGET_MACRO_SET_LOCATION_REQUEST_INTERVAL = "set_location_request_interval";

	public static final String TARGET_MACRO_REMOVE_REQUEST_INTERVALS = "remove_request_intervals";

	/**
	 * Login target: marks the user logged in, may start tracking, and arms askforactivation.
	 */
	public static final String TARGET_MACRO_LOCATION_START_TRACKING = "location_start_tracking";

	/**
	 * Survey ids from the most recent compassSurveyListArrived hook. It is null until the first
	 * list arrives, and it is the denominator of the download progress.
	 */
	private ArrayList<String> intendedSurveys;

    /**
     * View of the geo menu item captured in the menuItemViewCreated hook; updateLabel does nothing
     * while it is null.
     */
    private MenuItemView miv;

    /**
     * Menu entry paired with miv; updateLabel copies the percentage text into its menu item.
     */
    private MenuViewController.MenuViewItem mvi;

    private boolean isDownloadingSurveys = false;
    
    /**
     * Local copy of the GeoSettingsCache state. It is re-read from the cache in initPlugin and
     * each time the menu item is built, and set directly by activate, deactivate and logout.
     */
    private boolean geo_menu_item_geofencing_state = false;
    
    private MenuViewController.MenuViewItem geo_menu_item = null;
    
    private GeoSettingsCache geo_settings_cache = null;
    
    /**
     * Object id given to the TargetedMenuItem behind the geo menu entry.
     */
    private String targeted_obj_id = "geo_targeted_menu_item_object_id";

    /**
     * Set by the login target. compassSurveysUpdated uses it to prompt once through geo_enable_txt
     * when geofencing is off; activateGeoFencing clears it so no prompt follows an explicit
     * activation.
     */
    private boolean askforactivation = false;

    @Override
    public void initPlugin(Re4ctorApplication app) {
        Log.d(TAG, "LocationServiceLibPlugin, init.");
        reactorApplication = app;  
        ReactorController rc = app.getController();
        rc.registerSectionListener(this);
        rc.addReactorEventListener(this);
        this.reactorController = rc;
		setCustomClientProperties();
        // The service is started before it is bound, and the bind passes flags 0 rather than
        // BIND_AUTO_CREATE, so it is startService that creates the service; binding only attaches
        // to it.
        initLocationService();
        geo_settings_cache = GeoSettingsCache.getInstance();
        geo_menu_item_geofencing_state = geo_settings_cache.getGeoSettingsCacheState();
    }

    @Override
    public void destroyPlugin() { 
        Log.d(TAG, "LocationServiceLibPlugin, destroy.");
        reactorController.removeSectionListener(this);
        reactorController.removeReactorEventListener(this);
        doUnbindService();
    }

    @Override
    public boolean invokeTarget(ReactorSection section, UserInterface ui, String target) {
    	boolean handled = true;
		if (Script.isMacro(target, "geo_activate"))
		{
    		activateGeoFencing(section);
		}
		else
		if (Script.isMacro(target, "geo_deactivate"))
		{
			deactivateGeoFencing(section);
		}
		else
		if (Script.isMacro(target, TARGET_MACRO_SET_LOCATION_REQUEST_INTERVAL)) {
			// Each parameter is read with Integer.MAX_VALUE as the third argument.
			// checkLocationRequestIntervalParameters then rejects any parameter equal to that
			// value, so the interval is stored only when all three pass.
			int interval_start = Script.getIntParameter(target, 0, Integer.MAX_VALUE);
			int interval_end = Script.getIntParameter(target, 1, Integer.MAX_VALUE);
			int request_interval = Script.getIntParameter(target, 2, Integer.MAX_VALUE);

			if (checkLocationRequestIntervalParameters(interval_start, interval_end, request_interval)) {
				LocationRequestIntervalStore store = LocationRequestIntervalStore.getInstance();
				store.addLocationRequestInterval(interval_start, interval_end, request_interval);
			}
		}
		else
		if (Script.isMacro(target, TARGET_MACRO_REMOVE_REQUEST_INTERVALS)) {
			LocationRequestIntervalStore store = LocationRequestIntervalStore.getInstance();
			store.removeAllIntervals();
		}
		else
		if (Script.isMacro(target, TARGET_MACRO_REMOVE_LOCATION_TRIGGERS)) {
			// ui may be null here, so the log line prints the null instead of dereferencing it.
			Log.d(TAG, "LocationSerivceLibPlugin.invokeTarget(): " + target + " ui = " + (ui != null ? ui.getObject().objectId : ui));
			removeLocationTriggers();
		}
		else
		if (Script.isMacro(target, TARGET_MACRO_LOCATION_START_TRACKING)) {
			// If the service is not bound yet, tracking does not start here; compassSurveysUpdated
			// or the GPS setting hook can start it later.
			ClientLog.details(TAG, "The user is logging in.");
			LocationStore store = LocationStore.getInstance();
			store.setUserLoggedIn(true);
			if (locationService != null && !locationService.isTracking()) {
				Log.d(TAG, "Starting tracking after login.");
				locationService.addGeoFences();
				locationService.startTracking();
			}
			// Arms the one-time activation prompt that compassSurveysUpdated shows when geofencing
			// is off and gps-triggered surveys exist.
			askforactivation = true;
		}
		else {
			handled = false;

		}
		return handled;
	}

	/**
	 * Logout path. Unsent tracked-location batches are handed on before the tracked-location store
	 * file is deleted. Then tracking stops, posted notifications are cancelled, stored locations
	 * are cleared and the user is marked logged out.
	 */
	private void removeLocationTriggers() {
		ClientLog.details(TAG, "The user is logging out.");

		TrackedLocationsStore store = TrackedLocationsStore.getInstance();
		store.sendUnsentTrackedLocationBatches();
		store.deleteStoreFile();

		if (locationService != null) {
			locationService.stopTracking();
		}

		cancelSurveyTriggerNotifications();

		LocationStore location_store = LocationStore.getInstance();
		location_store.removeAllLocations();
		location_store.setUserLoggedIn(false);
        // Clears the cached state and the local copy together, so the next menu build shows
        // geofencing as inactive.
        if (geo_settings_cache != null)
        {
            geo_settings_cache.setGeoSettingsCacheState("0");
        }
		geo_menu_item_geofencing_state = false;

	}

	/**
	 * Cancels every id that triggerSurvey recorded, then replaces the shared list with an empty
	 * one so the same ids are not cancelled again.
	 */
	private void cancelSurveyTriggerNotifications() {
		for (Integer notification_id : notificationIds) {
			NotificationManager notification_manager = (NotificationManager) Re4ctorApplication.currentApp.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notification_manager.cancel(notification_id);
		}
		LocationServiceLibPlugin.notificationIds = new ArrayList<Integer>();
	}

	/**
	 * Checks all three values instead of returning at the first failure, so each invalid parameter
	 * gets its own log line.
	 */
	private boolean checkLocationRequestIntervalParameters(int interval_start, int interval_end, int request_interval) {
		boolean ok = true;

		if (interval_start == Integer.MAX_VALUE) {
			ok = false;
			Log.d(TAG, "Invalid interval start parameter.");
		}

		if (interval_end == Integer.MAX_VALUE) {
			Log.d(TAG, "Invalid interval end parameter.");
			ok = false;
		}

		if (request_interval == Integer.MAX_VALUE) {
			Log.d(TAG, "Invalid request interval parameter.");
			ok = false;
		}

		return ok;
	}
    
    /**
     * Required by ReactorEventListener; events reach this plugin but are ignored.
     */
    public void onReactorEvent(ReactorEventObject event) {
	}
    
    private void initLocationService()
    {

        Intent service_intent = new Intent(reactorApplication, LocationService.class);

        reactorApplication.startService(service_intent);
        doBindService();
    }
    
    private void doBindService()
    {
        reactorApplication.bindService(new Intent(reactorApplication, LocationService.class), serviceConnection, 0);
        isBound = true;
    }
    
    private void doUnbindService()
    {
        if (isBound)
        {
            reactorApplication.unbindService(serviceConnection);
            isBound = false;
        }
    }

	/**
	 * Does nothing outside the geofence's publish window. Inside it, the survey is marked visited,
	 * which makes compassSkipMenuItemForSurvey stop hiding it. Then a notification is posted that
	 * opens the app's launch activity, the device is woken, and the survey list is refreshed.
	 */
	public static void triggerSurvey(GeoFence geo_fence) {
		if (checkStartAndStopPublishDates(geo_fence)) {
			LocationStore location_store = LocationStore.getInstance();
			location_store.setVisited(geo_fence.getSurveyId(), true);

			Context application_context = Re4ctorApplication.currentApp.getApplicationContext();
			Intent launch_intent = application_context.getPackageManager().getLaunchIntentForPackage(application_context.getPackageName());
			// Used from the application context, so NEW_TASK is needed to start an activity.
			// SINGLE_TOP and RESET_TASK_IF_NEEDED bring the existing task forward instead of
			// stacking a new copy of the activity.
			launch_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			CharSequence app_label = application_context.getApplicationInfo().loadLabel(application_context.getPackageManager());
			Notification notification = new Notification(android.R.drawable.ic_menu_info_details, app_label.toString(), System.currentTimeMillis());
			notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
			// Auto-cancel removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(application_context, app_label.toString(), geo_fence.getTriggerMessage(), PendingIntent.getActivity(application_context, 0, launch_intent, 0));

			NotificationManager notification_manager = (NotificationManager) application_context.getSystemService(Context.NOTIFICATION_SERVICE);

			// The notification id is the survey id parsed as an int. For example, survey "42"
			// gives id 42, while a non-numeric id falls back to 0, so such surveys share id 0 and
			// replace each other's notification.
			int notification_id = 0;
			try {
				notification_id = Integer.parseInt(geo_fence.getSurveyId());
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
			LocationServiceLibPlugin.wakeDevice(application_context);
			notification_manager.notify(notification_id, notification);

            // Recorded so that logout or deactivation can cancel the notification later.
            notificationIds.add(notification_id);

			ClientLog.info(TAG, "showSurveyNotification : Survey id: " + geo_fence.getSurveyId());

            revalidateSurveyList();
		}
	}

    /**
     * Refreshes the survey list UI only when the app is running and a SurveyListController is
     * registered; otherwise it does nothing.
     */
    private static void revalidateSurveyList() {
        if (Re4ctorApplication.currentApp != null && Re4ctorApplication.currentApp.isRe4ctorRunning()) {
            SurveyListController survey_list_controller = (SurveyListController)Re4ctorApplication.currentApp.getController().getRegisteredPlugin(SurveyListController.class);
            if (survey_list_controller != null) {
                survey_list_controller.revalidateSurveyListUI();
            }
        }
    }

    /**
     * Turns the screen on with a full wake lock that causes wakeup. A background thread releases
     * it after 15000 ms (15 s), and ON_AFTER_RELEASE keeps the screen on briefly after that.
     */
    private static void wakeDevice(Context application_context) {
    	Log.d(TAG, "wakeDevice");
        // Wake up device fully
        PowerManager pm =(PowerManager) application_context.getSystemService(Context.POWER_SERVICE);

        if (pm != null)
        {
            Console.println("Acquiring wakelock");
            final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "LumiCompassGpsTrigger");
            wl.acquire();
            if (wl != null)
            {
                Thread t = new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            // An interrupted sleep is swallowed, so the lock is still released,
                            // just earlier.
                            Thread.sleep(15000);
                        }
                        catch (Exception e)
                        {
                        }

                        Console.println("Release wakelock");
                        wl.release();
                    }
                };

                t.start();
            }
        }
    }

    /**
     * The cast to LocationService.LocationBinder means the service must return that binder type.
     * The field is filled on connect and nulled on disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocationService.LocationBinder binder = (LocationService.LocationBinder)service;
            locationService = binder.getService();

            Log.d(TAG, "LocationService connected.");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            locationService = null;
        }

    };
    
	/**
	 * Builds a survey's location record from its survey-list entry and its XML. Missing id,
	 * last_modified, type or name makes getString throw, and the catch returns null. Missing
	 * publish dates become empty strings through optString. The result is also null when
	 * getSubElements returns null for surveygpstrigger.
	 */
	private JSONObject createSurveyLocationJSON(CompassSurveyObject compass_survey_object, JSONObject survey) {
    	JSONObject surveyJsonTemplate = null;
    	try {
    		LocationStore ls = LocationStore.getInstance();		
    		String survey_id = survey.getString("id");
    		String last_modified = survey.getString("last_modified");

    		surveyJsonTemplate = ls.getSurveyJsonTemplate(last_modified,survey_id);
    		surveyJsonTemplate.put("survey_type", survey.getString("type"));
    		surveyJsonTemplate.put("start_publish", survey.optString("start_publish"));
    		surveyJsonTemplate.put("stop_publish", survey.optString("stop_publish"));
    		surveyJsonTemplate.put("survey_name", survey.getString("name"));
            
    		BinaryXmlElement xml_elem = compass_survey_object.getSurveyXml();
    		BinaryXmlElement gps_points[] = xml_elem.getSubElements("surveygpstrigger");
            BinaryXmlElement tracking_periods[] = xml_elem.getSubElements("tracking_period");
            
            BinaryXmlElement geo_fences_xml = xml_elem.getSubElement(GEO_FENCES_XML_ELEMENT_NAME);
            
            if (geo_fences_xml != null) {
            	String resource_id = geo_fences_xml.getAttribute(GEO_FENCES_XML_ATTRIBUTE_ID); 	
            	surveyJsonTemplate.put("geo_fences_resource_id", resource_id);
            }      

    		if (gps_points == null)
    		{
    			surveyJsonTemplate = null;
    		}
    		else 
    		{
    			JSONArray points_array = new JSONArray();
    			// Trigger points get negative ids counting down from -1: the first point is -1,
    			// the second -2, the third -3.
    			int index = -1;
    			for (BinaryXmlElement point : gps_points)
    			{
    				JSONObject pt = new JSONObject();
    				pt.put("id",index);
    				pt.put("longitude",point.getAttribute("long"));
    				pt.put("latitude",point.getAttribute("lat"));
    				pt.put("radius",point.getAttribute("radius"));

    				pt.put("timer_type", point.getAttribute("timer_type"));
    				pt.put("timer_time", point.getAttribute("timer_time"));

    				pt.put("trigger_event", point.getAttribute("trigger_event"));

    				points_array.put(pt);
    				index--;
    			}
    			surveyJsonTemplate.put("locations", points_array);
    			
    			TrackedLocationsStore store = TrackedLocationsStore.getInstance();
    			
    			// Each tracking period is tagged with survey_id so that cleanTrackingPeriods and
    			// deleteTrackingPeriod can later remove it by survey.
    			for (BinaryXmlElement period : tracking_periods) {
    				JSONObject period_json = new JSONObject();
    				period_json.put("start", period.getAttribute("start"));
    				period_json.put("end", period.getAttribute("end"));
    				period_json.put("interval", period.getAttribute("interval"));
    				period_json.put("survey_id", survey_id);
    				store.addTrackingPeriod(period_json);
    			}
				
    		}  		
    	}
    	catch(JSONException jsonError )
    	{
    		ClientLog.error(TAG, "ERROR JSONException: " + Log.getStackTraceString(jsonError));
    		jsonError.printStackTrace();
    		surveyJsonTemplate = null;    	
    	}
    	return surveyJsonTemplate;
	}

    @Override
    public void handleHook(String hookName, Map<String, Object> data)
    {
    	// Rebuilds intendedSurveys from the ids in the list. Entries without an id are skipped,
    	// and a JSONException leaves the list filled only up to the failing entry.
    	if (hookName.equals("compassSurveyListArrived")) {
    		JSONObject survey_list = (JSONObject)data.get("survey_list");
    		
    		if (intendedSurveys == null) {
        		intendedSurveys = new ArrayList<String>();       			
    		}
    		else {
    			intendedSurveys.clear();
    		}
    		
    		try {
				JSONArray surveyArray = survey_list.getJSONArray("surveys");    			 			
    			if (surveyArray != null) {
    				 
    				for (int i = 0; i < surveyArray.length(); i++) { 
    					JSONObject survey = surveyArray.getJSONObject(i);
        				if (survey.has("id")) {
        					String survey_id = survey.getString("id");
        					intendedSurveys.add(survey_id);
        				}
    				}
    			}
			} catch (JSONException e) {
				e.printStackTrace();
			}    		
    	}
    	// Finds the item whose object id ends in $list_surveys, takes its style prefixed with
    	// geo_menu_item, and inserts the geo item at that index, just before it. If no match is
    	// found, the style stays empty and the index stays 0, so the geo item goes to the top.
    	if(hookName.equals("compassCreateSurveListMenuItem"))
    	{
    		MenuViewController mc = (MenuViewController)data.get("mvc");
    		List<MenuViewItem> new_items = (List<MenuViewItem>)data.get("menu_view_items");
    		
    		String style = "";
    		String geo_menu_item_style = "geo_menu_item";
    		int item_insert_index = 0;
    		for (int i = 0; i < new_items.size(); ++i) {
    			MenuViewController.MenuViewItem item = new_items.get(i);
    			System.out.println(item.menuItem.objectId);
    			if (item.menuItem.objectId.endsWith("$list_surveys")) {
    				style = item.menuItem.itemStyle;
    				style = geo_menu_item_style + " " + style;
    				item_insert_index = i;
    				break;
    			}
    		}
    		
    		boolean item_disabled = false; 
    		geo_menu_item_geofencing_state = geo_settings_cache.getGeoSettingsCacheState();
    		
    		String target = "";
    		
    		// When geofencing is active, the item is disabled with target __null. Otherwise it
    		// targets geo_enable_txt, the same target compassSurveysUpdated invokes to ask for
    		// activation.
    		if (geo_menu_item_geofencing_state)
    		{
    			item_disabled = true;
    			target = "__null";
    		}
    		else
    		{
    			target = "geo_enable_txt";
    		}
    		
    		String menu_item_id = "geo_menu_item_object_id";
			MenuItem mi = new MenuItem(menu_item_id);
    		// Labels, texts and images come from section style values, with the given defaults
    		// when the section defines none.
    		mi.itemLabel = mc.getSection().getStyleString("geo-menu-item-txt","","Geo surveys");
			mi.itemStyle = style;
    		if (geo_menu_item_geofencing_state)
    		{
    			mi.itemText = mc.getSection().getStyleString("geo-activated-txt", "", "Active");
    		}
    		else
    		{
    			mi.itemText = mc.getSection().getStyleString("geo-deactivated-txt", "", "Not active");
    		}
    		
    		if (item_disabled)
    		{
    			mi.itemImage = mc.getSection().getStyleValue("geo-activated-img","");
        		mi.setProperty("disabled", "true");      			
    		}
    		else
    		{
    			mi.itemImage = mc.getSection().getStyleValue("geo-deactivated-img", ""); 
        		mi.setProperty("disabled", "false");
    		}

    		TargetedMenuItem item = new TargetedMenuItem(targeted_obj_id, target);

			// The item is added only if some survey has gps-triggered-survey set to true and the
			// list controller shows no loading dialog. A JSONException leaves it out.
			boolean gpsSurveysExist = false;

			SurveyListController cslc = (SurveyListController)data.get("compass_survey_list_controller");
			try {
				JSONObject survey_list = cslc.getSurveyList();
				JSONArray surveys = survey_list.getJSONArray("surveys");
				if (surveys != null && cslc.getLoadingSurveylistDialog() == null) {
					for (int i = 0; i < surveys.length(); i++) {
						JSONObject survey = surveys.getJSONObject(i);
						if (survey.has("gps-triggered-survey")) {
							if (survey.getBoolean("gps-triggered-survey")) {
								gpsSurveysExist = true;
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

    		if (gpsSurveysExist) {
                // MenuViewItem is an inner class of MenuViewController, so it is created through
                // the controller instance.
                geo_menu_item = mc.new MenuViewItem(item, mi);
                new_items.add(item_insert_index, geo_menu_item);
            }

    		
    	}
    	// For the geo item only: stores its view and entry for later progress updates. While
    	// intended surveys are still missing, it swaps the last child of the text frame for a
    	// horizontal LinearLayout holding a ProgressBar at child 0 and the old TextView at child
    	// 1, the layout updateLabel reads back.
    	if(hookName.equals("menuItemViewCreated")) {
            MenuViewItem menu_view_item = (MenuViewItem)data.get("menu_view_item");
            if (menu_view_item.menuItem.objectId.equals("geo_menu_item_object_id")) {
                mvi = menu_view_item;
                MenuItemView item_view = (MenuItemView)data.get("item_view");
                
                miv = item_view;
                if (showProgressBarForSurveyListMenuItemWithId("geo_menu_item_object_id")) {
                    item_view.setReuseId("compass-survey-item");

                    View last_view = item_view.getTextFrame().getChildAt(item_view.getTextFrame().getChildCount()-1);
                    if (!(last_view instanceof LinearLayout)) {
                        last_view.getLayoutParams();
                        // The TextView must leave its current parent before it is added to the new
                        // LinearLayout; adding a view that still has a parent throws
                        // IllegalStateException.
                        item_view.getTextFrame().removeView(last_view);

						LinearLayout progress_view = new LinearLayout(item_view.getContext());
						progress_view.setOrientation(LinearLayout.HORIZONTAL);
						ProgressBar pb = new ProgressBar(item_view.getContext(), null, android.R.attr.progressBarStyleHorizontal);
						pb.setPadding(4, 4, 4, 4);
						pb.setIndeterminate(false);
						// A maximum of 100 lets updateLabel map a 0..1 fraction straight onto the
						// bar.
						pb.setMax(100);
						pb.setProgress(0);
						LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						ll_lp.gravity = Gravity.FILL;
						ll_lp.weight = 1.0f;
						progress_view.addView(pb, ll_lp);

                        // Reuse old text view in linear layout. Sets the gravity for text view.

                        LinearLayout.LayoutParams ll_lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
						ll_lp1.gravity = Gravity.FILL;
						// Weight 0 with wrap_content keeps the text at its own width, and the bar
						// with weight 1 takes the rest of the row.
						ll_lp1.weight = 0.f;
						last_view.setMinimumWidth(50);
						((TextView)last_view).setGravity(Gravity.RIGHT);
						progress_view.addView(last_view, ll_lp1);

						LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        p.weight = 1.0f;
                        p.gravity = Gravity.FILL;
						item_view.getTextFrame().addView(progress_view, p);
					}
					else {
						// A reused view already has the progress layout, so it is only made
						// visible again.
						last_view.setVisibility(View.VISIBLE);                                
					}

                    // Shows the current progress as soon as the view is created, before the next
                    // download hook arrives.
                    updateProgress(miv, mvi, "geo_menu_item_object_id");
                }
            }
        }
    	// For gps-triggered surveys, should_skip is true until triggerSurvey marks the survey
    	// visited, and false afterwards. Other surveys leave data unchanged.
    	if(hookName.equals("compassSkipMenuItemForSurvey")) {
    		JSONObject survey = (JSONObject)data.get("survey");
    		if (survey.has("gps-triggered-survey")) {
    			if (survey.optBoolean("gps-triggered-survey")) {
    				try {
						String survey_id = survey.getString("id");
						LocationStore location_store = LocationStore.getInstance();
						data.put("should_skip", !location_store.isVisited(survey_id));
					} catch (JSONException e) {
						ClientLog.error(TAG, "ERROR JSONException: " + Log.getStackTraceString(e));
						e.printStackTrace();
					}

    			}
    		}
    	}
    	// updateProgress runs even when no survey object came with the hook; it then just repaints
    	// the current ratio.
    	if (hookName.equals("compassSurveyDownloaded")) {
    		ClientLog.details(TAG, "compassSurveyDownloaded_raw");

			CompassSurveyObject compass_survey_object = (CompassSurveyObject)data.get("compass_survey_object");
			JSONObject survey_list = (JSONObject)data.get("survey_list");
			if (compass_survey_object != null) {
				handleDownloadedSurvey(survey_list, compass_survey_object);
				ClientLog.details(TAG, "compassSurveyDownloaded : Survey id: " + compass_survey_object.getSurveyId());
			}
            updateProgress(miv, mvi, "geo_menu_item_object_id");
    	}
    	// Syncs the stores with the new list: stored surveys and tracking periods not in it are
    	// removed, geofences are re-added, and an empty list stops tracking. With geofencing off
    	// and a pending prompt, any gps-triggered survey triggers one geo_enable_txt prompt and
    	// leaves tracking alone. Otherwise tracking starts if surveys exist and the service is
    	// bound and idle.
    	if (hookName.equals("compassSurveysUpdated")) {
    		ClientLog.details(TAG, "compassSurveysUpdated_raw");
            if (isDownloadingSurveys)
            {
                isDownloadingSurveys = false;
                reactorController.getCurrentSection().invokeTarget("__unload");
            }
    		
    		try {
    			List<String> survey_ids = new ArrayList<String>();

    			JSONObject survey_list = (JSONObject)data.get("survey_list");
    			Log.d(TAG, "compassSurveysUpdated hook survey list: " + survey_list.toString());
    			LocationStore ls = LocationStore.getInstance();
    			JSONArray surveys = survey_list.getJSONArray("surveys");
    			for (int i = 0; i < surveys.length(); i++) {
    				JSONObject survey = surveys.getJSONObject(i);
    				if (survey.has("id")) {
    					String survey_id = survey.getString("id");
    					survey_ids.add(survey_id);    					
    				}
    			}
    			
    			// Removes surveys not in SurveyList
    			ls.cleanStorage(survey_ids);
    			
    			TrackedLocationsStore store = TrackedLocationsStore.getInstance();

    			store.cleanTrackingPeriods(survey_ids);

                ls.addGeoFencesFromResources();

                if (locationService != null) {
                    locationService.addGeoFences();
                }
                if (surveys.length() == 0 && locationService != null) {
                    locationService.stopTracking();
                }
    		    
    		    // Example: askforactivation true, cache off, and surveys [{id "7",
    		    // gps-triggered-survey true}] give askforactivation false and invoke
    		    // geo_enable_txt, without starting tracking here.
    		    if (!(geo_settings_cache.getGeoSettingsCacheState()) && askforactivation)
    		    {
                    if (surveys != null && checkIfGeoFencedSurveysExists(surveys))
                    {
                        askforactivation = false;
                        reactorController.getCurrentSection().invokeTarget("geo_enable_txt");    		    	
                    }
    		    }
    		    else
    		    {
                    if (surveys.length() > 0 && locationService != null && !locationService.isTracking()) {
                        locationService.startTracking();
                    }
    		    }

 
			} catch (JSONException e) {
				ClientLog.error(TAG, "ERROR JSONException: " + Log.getStackTraceString(e));
				e.printStackTrace();
			}
			catch (ClassCastException e)
			{
				ClientLog.error(TAG, "ERROR ClassCastException: " + Log.getStackTraceString(e));
				e.printStackTrace();
			}
			ClientLog.details(TAG, "compassSurveysUpdated");
    	}
    	
    	if (hookName.equals("compassSurveyFinished")) {
    		ClientLog.details(TAG, "compassSurveyFinished");
    	}

		// Reads the stored gps_accepted flag; a null value changes nothing. True starts tracking
		// when the service is idle, false stops it, and true while already tracking does nothing.
		if (hookName.equals("compassGpsSettingChanged")) {
			Boolean is_accepted_status = LumiCompassLibPlugin.getDataAsBoolean("gps_accepted");
			Log.d(TAG, "compassGpsSettingSwitch is_accepted_status: " + is_accepted_status);
			ClientLog.info(TAG, "compassGpsSettingChanged : GPS setting switched to: " + is_accepted_status);
			if (locationService != null && is_accepted_status != null) {
				if (is_accepted_status && !locationService.isTracking()) {
					locationService.startTracking();
				}
				else {
					if (!is_accepted_status) {
						locationService.stopTracking();
					}
				}
			}
		}

		// Adds the geofence name and trigger latitude, longitude and accuracy as answer packets
		// when the trigger info has more than one key. On a complete entry, a one-time survey is
		// deleted and a diary survey is reset so it can trigger again; then geofences are
		// re-registered.
		if (hookName.equals("compassGetSurveyAnswerPacket")) {
			SurveyInstance survey_instance = (SurveyInstance) data.get("survey_instance");
			AnswerList answers = (AnswerList) data.get("answers");

			if (survey_instance != null) {
				LocationStore location_store = LocationStore.getInstance();

				CompassSurveyObject survey_object = survey_instance.getSurveyObject();
				String survey_id = survey_object.getSurveyId();
				String section_id = survey_object.getAnswerSectionId();

				JSONObject trigger_info = location_store.getTriggerInformation(survey_id);

				if (trigger_info.length() > 1) {
					String geo_fence_name = trigger_info.optString("trigger_geo_fence_name");
					// optDouble yields NaN for a missing key, which String.valueOf turns into the
					// text NaN.
					Double trigger_latitude = trigger_info.optDouble("trigger_location_latitude");
					Double trigger_longitude = trigger_info.optDouble("trigger_location_longitude");
					Double trigger_accuracy = trigger_info.optDouble("trigger_location_accuracy");

					if (answers != null) {
						answers.setAnswerPacket(new AnswerPacket(section_id, "GeoFenceName", geo_fence_name));
						answers.setAnswerPacket(new AnswerPacket(section_id, "TriggerLocationLatitude", String.valueOf(trigger_latitude)));
						answers.setAnswerPacket(new AnswerPacket(section_id, "TriggerLocationLongitude", String.valueOf(trigger_longitude)));
						answers.setAnswerPacket(new AnswerPacket(section_id, "TriggerLocationAccuracy", String.valueOf(trigger_accuracy)));
					}
				}

				// Entries of any other type leave the location store unchanged.
				if (survey_instance.getEntryType().equals("complete")) {
					if (survey_object.isOneTimeSurvey()) {
						location_store.deleteSurvey(survey_id);
					} else if (survey_object.isDiary()) {
						location_store.setVisited(survey_id, false);
						location_store.resetEntered(survey_id);
						location_store.resetTriggered(survey_id);
					}
					if (locationService != null) {
						locationService.addGeoFences();
					}
				}

				ClientLog.info(TAG, "compassGetSurveyAnswerPacket : Survey id: "
						+ survey_object.getSurveyId() + " Entry type: "
						+ survey_instance.getEntryType());
			}
		}


		// A successful connection is the point where tracked-location batches that could not be
		// sent earlier are handed on again.
		if (hookName.equals("connectSuccess")) {
			Log.d(TAG, "'connectSuccess' hook handled_raw.");
			ClientLog.details(TAG, "connectSuccess");
			TrackedLocationsStore store = TrackedLocationsStore.getInstance();
			store.sendUnsentTrackedLocationBatches();
			Log.d(TAG, "'connectSuccess' hook handled.");
		}

		if (hookName.equals("binaryPacketArrived")) {
			BinaryPacket bin_packet =(BinaryPacket)data.get("packet");
			try {
				binaryPacketArrived(bin_packet);
			} catch (IOException e) {
				ClientLog.error(TAG, "ERROR IOException: " + Log.getStackTraceString(e));
				Log.d(TAG, "Could not handle binary packet", e);
			} catch (JSONException e) {
				ClientLog.error(TAG, "ERROR JSONException: " + Log.getStackTraceString(e));
				Log.d(TAG, "Could not handle binary packet", e);
			}
		}
		
		// A value of "1" for location-based-surveys activates geofencing directly; any other value
		// invokes geo_disable_txt on the current section. Other setting names are ignored.
		if (hookName.equals("compassSurveysSettingChanged"))
		{
			String setting_name = (String)data.get("setting_name");
			String setting_value = (String)data.get("setting_value");
			ReactorSection section = reactorController.getCurrentSection();
			if (setting_name.equals("location-based-surveys"))
			{
				if (setting_value.equals("1"))
				{
					activateGeoFencing(section);
				}
				else
				{
					section.invokeTarget("geo_disable_txt");
				}
			}
		}
	}

	/**
	 * Acts only when the cache exists. It persists "1" in both the cache and the
	 * location-based-surveys property, clears the pending activation prompt, and starts tracking
	 * if the service is bound.
	 */
	private void activateGeoFencing(ReactorSection section) {
		if (geo_settings_cache != null)
		{
			geo_settings_cache.setGeoSettingsCacheState("1");
			geo_menu_item_geofencing_state = true;
			askforactivation = false;
            Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("location-based-surveys", "1");
			if (locationService != null) {
                locationService.startTracking();
            }
		}

        revalidateUI(reactorController.getCurrentSection());

		ClientLog.info(TAG, "Activate geofencing");
	}

	/**
	 * Persists "0", stops tracking and cancels posted notifications. Every geofence with a running
	 * timer (timerStart above 0) is reset in both the store and the object, so it carries no timer
	 * or entered/triggered flags into a later activation. Fences with timerStart 0 keep their
	 * flags.
	 */
	private void deactivateGeoFencing(ReactorSection section) {
		if (geo_settings_cache != null)
		{
			geo_settings_cache.setGeoSettingsCacheState("0");
			geo_menu_item_geofencing_state = false;
            Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("location-based-surveys", "0");
			if (locationService != null) {
				locationService.stopTracking();
			}

			cancelSurveyTriggerNotifications();
			
			LocationStore location_store = LocationStore.getInstance();

			List<GeoFence> gf = location_store.getGeoFences();
		
			for (GeoFence geo_fence : gf) {
				if (geo_fence.getTimerStart() > 0) {
					location_store.storeTimerStart(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), 0);
					location_store.storeDiaryTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), false);
					location_store.storeTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), false);
					location_store.storeEntered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), false);
					geo_fence.setTimerStart(0);
					geo_fence.setDiaryTriggered(false);
					geo_fence.setTriggered(false);
					geo_fence.setEntered(false);
				}
			}
		}

        revalidateUI(reactorController.getCurrentSection());

		ClientLog.info(TAG, "Deactivate geofencing");
	}
	
	private void revalidateUI(ReactorSection section)
	{
	}

	/**
	 * Returns true as soon as any entry has gps-triggered-survey set to true. False entries and
	 * entries whose JSON fails are passed over, so the result stays false unless some entry is
	 * true.
	 */
	private boolean checkIfGeoFencedSurveysExists(JSONArray surveys)
	{
		boolean gps_triggered = false;
		
		if (surveys != null)
		{
			for (int i = 0; i < surveys.length(); i++) {
				JSONObject survey;
				try {
					survey = surveys.getJSONObject(i);
					if (survey.has("gps-triggered-survey")) {
						gps_triggered = survey.getBoolean("gps-triggered-survey");
						if (gps_triggered)
						{
							break;
						}	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}    					
			}
		}
		
		return gps_triggered;
	}

	/**
	 * The bar is shown only while intendedSurveys is non-empty and at least one of those ids has
	 * no stored survey.
	 */
	private boolean showProgressBarForSurveyListMenuItemWithId(String menu_item_id) {
		return (intendedSurveys != null && intendedSurveys.size() > 0 && !hasDownloadedAllIntendedSurveys());
	}

	/**
	 * Returns true for a null or empty list. Otherwise any intended id missing from LocationStore
	 * makes it false.
	 */
	private boolean hasDownloadedAllIntendedSurveys() {
		boolean hasDownloadedAll = true;
		if (intendedSurveys != null) {
			for (String intendedSurveyId : intendedSurveys) {
				LocationStore location_store = LocationStore.getInstance();
				JSONObject cachedSurvey = location_store.getSurvey(intendedSurveyId);
				if (cachedSurvey == null) {
					hasDownloadedAll = false;
				}
			}
		}
		return hasDownloadedAll;
	}

	private void updateProgress(MenuItemView menu_item_view, MenuViewItem menu_view_item, String item_id) {
		updateLabel(menu_item_view, menu_view_item, surveyDownloadProgress());
	}

	/**
	 * Number of surveys in LocationStore divided by the intended count. For example, 3 stored of 4
	 * intended gives 0.75; with no intended surveys it returns 0.
	 */
	private float surveyDownloadProgress() {
		float f = 0;
		if (intendedSurveys != null && intendedSurveys.size() > 0) {
			float totalIntended = intendedSurveys.size();
			LocationStore location_store = LocationStore.getInstance();
			float totalDownloaded = location_store.getSurveysAmount();
			f = totalDownloaded / totalIntended;
		}
		return f;
	}

    /**
     * Last progress handled by updateLabel; the survey list is refreshed only when the value
     * changes, so repeated hooks at the same progress cause no refresh.
     */
    private float currentProgress = 0f;
	/**
	 * Works only once menuItemViewCreated has built the LinearLayout. The bar gets max times
	 * progress, and the text is the truncated percentage, so 0.756 gives 75 and "75%". The text is
	 * also copied into the menu item so a rebuilt list shows it.
	 */
	private void updateLabel(MenuItemView menu_item_view, MenuViewItem menu_view_item, float progress) {
        if (menu_item_view != null) {
            View v = menu_item_view.getTextFrame().getChildAt(menu_item_view.getTextFrame().getChildCount()-1);
            if (v instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout)v;
                ProgressBar pb = (ProgressBar)ll.getChildAt(0);
                TextView tv = (TextView)ll.getChildAt(1);
                pb.setProgress((int)(pb.getMax() * progress));
                String txt = ((int)(100.f*progress))+"%";
                if (!tv.getText().toString().equals(txt)) {
                    tv.setText(txt);
                }
                tv.setGravity(Gravity.RIGHT);
                menu_view_item.getMenuItem().itemText = tv.getText().toString();

                // update label in survey list controller
                if (currentProgress != progress) {
					revalidateSurveyList();
                    currentProgress = progress;
                }
            }
        }
    }
	
	/**
	 * Finds the list entry with the downloaded survey's id. An unknown survey is added. A stored
	 * one is replaced only when the list's last_modified is greater than the stored last-modified.
	 * For example, stored 1000 and list 1200 replace it, while list 1000 keeps the stored copy.
	 */
	private void handleDownloadedSurvey(JSONObject survey_list, CompassSurveyObject compass_survey_object) {

        final String survey_id = compass_survey_object.getSurveyId();

		try {
			JSONArray surveys = survey_list.getJSONArray("surveys");
			for (int i = 0; i < surveys.length(); i++) {
				JSONObject survey = surveys.getJSONObject(i);
				if (survey.has("id")) {
					String id = survey.getString("id");
					if (survey_id.equals(id)) {
						long last_modified = survey.getLong("last_modified");
						LocationStore ls = LocationStore.getInstance();
						TrackedLocationsStore store = TrackedLocationsStore.getInstance();
						JSONObject stored_survey = ls.getSurvey(survey_id);
						if (stored_survey == null) {
							ls.addSurvey(createSurveyLocationJSON(compass_survey_object, survey));
						}
						else {
							long stored_last_modified = stored_survey.getLong("last-modified");
							if (last_modified > stored_last_modified) {
								ls.deleteSurvey(survey_id);
								// Old tracking periods are dropped first because
								// createSurveyLocationJSON adds the survey's periods again.
								store.deleteTrackingPeriod(survey_id);
								ls.addSurvey(createSurveyLocationJSON(compass_survey_object, survey));
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			ClientLog.error(TAG, "ERROR JSONException: " + Log.getStackTraceString(e));
			e.printStackTrace();
		} 
	}
	
	/**
	 * Only the batch-id-exists type is handled; other binary types are ignored. A payload without
	 * an integer batch_id throws JSONException to the hook, which logs it.
	 */
	private void binaryPacketArrived(BinaryPacket bin_packet) throws IOException, JSONException {
        final String bin_type = bin_packet.getBinaryType();
        if (bin_type.equals(BINARY_TYPE_BATCH_ID_EXISTS)) {
        	String json_string = new String(bin_packet.getBinaryData(), "UTF-8");
        	JSONObject json = new JSONObject(json_string);
        	int batch_id = json.getInt("batch_id");
        	TrackedLocationsStore store = TrackedLocationsStore.getInstance();
        	store.removeBatch(batch_id);
        }
	}

	private void setCustomClientProperties() {
		Re4ctorApplication.currentApp.setClientInfoProperty("Location-Service-Lib-Version", LOCATION_SERVICE_LIB_VERSION);
    }

	/**
	 * Both bounds are inclusive, and a null bound leaves that side open. For example, with start
	 * at 10:00, a check at exactly 10:00 passes, and so does any time when both dates are null.
	 */
	public static boolean checkStartAndStopPublishDates(GeoFence geo_fence) {
		Date now = new Date();
		Date start_publish = geo_fence.getStartPublish();
		Date stop_publish = geo_fence.getStopPublish();
		return (start_publish == null || !now.before(start_publish)) && (stop_publish == null || !now.after(stop_publish));
	}
}
