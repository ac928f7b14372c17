/*
 * Answers database lookups made by survey conditions and expression functions. A condition
 * starting with dblookup is resolved to a cache key. The key's answer comes from an in-memory
 * cache, or a server request is sent as a message target while a one-shot timer waits. The reply,
 * or the timer's timeout value, arrives through the setlookupanswer target, which caches it,
 * clears the loading state and resumes the survey where the lookup paused it. The dblookup and
 * dblookupexists functions only read that cache, while the offline variants query a local database
 * file through a single reused helper; survey start, finish, quit and pause hooks drop the cache,
 * the helper and the one pending lookup.
 */
package com.drabevan.compass.dbcache;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.survey.SurveyExpressionEvaluator;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.ui.UserInterface;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LSDBCachePlugin extends Re4ctorPlugin implements Serializable {
	
	private String DEBUG_PREFIX = "LSDBCache-";
	
	/**
	 * The name dblookup is a prefix of dblookupexists, so the startsWith checks on
	 * DBCACHE_MACRO_DB_LOOKUP also match the exists form, which parseDBLookupFromString then
	 * rewrites to the plain form.
	 */
	private static final String DBCACHE_MACRO_DB_LOOKUP_EXISTS="dblookupexists";
	private static final String DBCACHE_MACRO_DB_LOOKUP_EXISTS_OFFLINE="offlinedblookupexists";
	private static final String DBCACHE_MACRO_DB_LOOKUP_OFFLINE="offlinedblookup";
	private static final String DBCACHE_MACRO_DB_LOOKUP="dblookup";
	
	private ReactorController reactorController;
	/**
	 * Defaults for the three sentinel answers; resetConstants copies them into notFoundVal,
	 * userCancelVal and timeoutVal before each conditions-hook lookup, and a database element's
	 * attributes may then override them.
	 */
	private static final String DBCACHE_NOT_FOUND="0";
	private static final String DBCACHE_USER_CANCEL="-2";
	private static final String DBCACHE_TIMEOUT="-1";
	
	/**
	 * Attribute names read from a survey database element to override the sentinels and the
	 * timeout for that database.
	 */
	public static final String DB_XML_DB_ONLINE_NOT_FOUND_VALUE = "online_notfound_value";
	public static final String DB_XML_DB_ONLINE_TIMEOUT = "online_timeout";
	public static final String DB_XML_DB_ONLINE_TIMEOUT_VALUE = "online_timeout_value";
	public static final String DB_XML_DB_ONLINE_CANCEL_VALUE = "online_usercancel_value";
	/**
	 * Seconds, since scheduleTimeout multiplies it by 1000 to get milliseconds.
	 */
	private static final int DEFAULT_QUERY_TIMEOUT = 10;
	
	/**
	 * Keys have the form __dblookup(value,column,database) built by parseVariablesForLookup;
	 * values are server answers or sentinel values.
	 */
	private Map<String, String> cachedLookups;
	/**
	 * The single pending server lookup, or null; starting a new one cancels and replaces it.
	 */
	private RunningDBLookUpInstance currentLookup;
	private String userCancelVal, timeoutVal, notFoundVal;
	private int timeout;
	
	private static final long serialVersionUID = 2939757808971084265L;
	
	/**
	 * Holds what is needed to resume the survey once an answer arrives: the cache key, the survey
	 * instance, the conditions-hook data map and a one-shot timeout timer. As an inner class it
	 * reads the plugin's current timeout and timeoutVal.
	 */
	public class RunningDBLookUpInstance {
		private String lastQuery;
		private SurveyInstance csi;
		/**
		 * This is the same map the conditions hook received, so invokeTarget reads the
		 * precondition, postcondition and condition_index entries the hook's caller supplied.
		 */
		private Map<String, Object> lastData;
		private Timer timer;
		private ServerDbLookupRequestTask timerTask;
		
		private String currentDBName;
		
		public RunningDBLookUpInstance(String lastQuery, SurveyInstance csi, Map<String, Object> lastData, String db_name) {
			super();
			this.lastQuery = lastQuery;
			this.csi = csi;
			this.lastData = lastData;
			this.currentDBName = db_name;
		}
		
		private Timer getTimer() {
			if (timer == null)
				timer = new Timer();
			
			return timer;
		}
		
		/**
		 * Cancels the task and the whole Timer, which ends its background thread, so a stale
		 * timeout cannot fire after the lookup is answered, replaced or dropped.
		 */
		public void cancelTimer() {
			if (timerTask != null)
				timerTask.cancel();
			if (timer != null) {
				timer.cancel();	
				timer.purge();
			}
		}
		
		private ServerDbLookupRequestTask getNewTimerTask(String lookup) {
			if (timerTask != null)
				cancelTimer();
			timerTask = new ServerDbLookupRequestTask(lookup);
			return timerTask;
		}
		
		/**
		 * Uses the plugin's timeout as set just before by setConstantsFromDBXml; with the default
		 * 10 the task runs after 10000 ms. Each instance is scheduled once in this class.
		 */
		public void scheduleTimeout(String lookup) {
			this.timerTask = getNewTimerTask(lookup);
			getTimer().schedule(timerTask, timeout*1000L);
		}

		public void setLastQuery(String lastQuery) {
			this.lastQuery = lastQuery;
		}

		public void setCsi(SurveyInstance csi) {
			this.csi = csi;
		}

		public void setLastData(Map<String, Object> lastData) {
			this.lastData = lastData;
		}

		public String getLastQuery() {
			return lastQuery;
		}

		public SurveyInstance getCsi() {
			return csi;
		}

		public Map<String, Object> getLastData() {
			return lastData;
		}

		public String getDbName() {
			return currentDBName;
		}
		
	}
	

	/**
	 * Open offline database helper, kept while resource id, name and index column stay the same.
	 */
	private AndroidSqliteDBHelper currentDbHelper;

	/**
	 * Registering as section listener lets invokeTarget receive the setlookupanswer target; the
	 * cache starts empty and the sentinels start at their defaults.
	 */
	@Override
	public void initPlugin(Re4ctorApplication app) {
		this.reactorController = app.getController();
		this.reactorController.registerSectionListener(this);
		
		cachedLookups = new HashMap<String, String>();
		currentLookup = null;
		resetConstants();
		
		timeout = DEFAULT_QUERY_TIMEOUT;
	}
	
	/**
	 * Restores defaults so values taken from one database element do not carry over to a lookup on
	 * another.
	 */
	private void resetConstants() {
		userCancelVal = DBCACHE_USER_CANCEL;
		timeoutVal = DBCACHE_TIMEOUT;
		notFoundVal = DBCACHE_NOT_FOUND;
		timeout = DEFAULT_QUERY_TIMEOUT;
	}
	
	/**
	 * When no element has the name, including when db_name is null, the defaults stay. With
	 * online_timeout="30" the timer waits 30000 ms.
	 */
	private void setConstantsFromDBXml(SurveyInstance si, String db_name) {
		BinaryXmlElement xe = getDatabaseXmlFromSurvey(si.getSurveyObject().getSurveyXml(), db_name);
		if (xe != null) {
			String not_found = xe.getAttribute(DB_XML_DB_ONLINE_NOT_FOUND_VALUE, DBCACHE_NOT_FOUND);
			String user_cancel = xe.getAttribute(DB_XML_DB_ONLINE_CANCEL_VALUE, DBCACHE_USER_CANCEL);
			String timeout_val = xe.getAttribute(DB_XML_DB_ONLINE_TIMEOUT_VALUE, DBCACHE_TIMEOUT);
			int timeout = xe.getIntAttribute(DB_XML_DB_ONLINE_TIMEOUT, DEFAULT_QUERY_TIMEOUT);
			
			if (not_found != null)
				notFoundVal = not_found;
			if (user_cancel != null)
				userCancelVal = user_cancel;
			if (timeout_val != null)
				timeoutVal = timeout_val;
			// An online_timeout of -1 leaves the current timeout, which after resetConstants is
			// the default.
			if (timeout != -1)
				this.timeout = timeout;
		}
	}
	
	/**
	 * Cancels a pending timer so its task cannot post an answer after the plugin is gone.
	 */
	@Override
	public void destroyPlugin() {
		if (currentDbHelper != null) 
			currentDbHelper.destroyDb();
		
		if (currentLookup != null) {
			currentLookup.cancelTimer();
			currentLookup = null;
		}
		
		super.destroyPlugin();
	}
	
	/**
	 * Handles setlookupanswer(lookup,value), sent by a server reply or by the timeout task. An
	 * answer whose key is not the pending one is neither cached nor acted on, yet the target still
	 * counts as handled; other targets return false.
	 */
	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface ui, String target) {
		
		if (Script.isMacro(target, "setlookupanswer")) {
			String lookup = Script.getFirstParameter(target);
			String val = Script.getSecondParameter(target);
			
			if (currentLookup != null && currentLookup.getLastQuery().equals(lookup)) {
				// The timeout task passes a null section, so the survey instance's section is
				// used.
				if (section == null) section = currentLookup.getCsi().getSection();
				Console.println(DEBUG_PREFIX + target + " invoked " + currentLookup.lastQuery+" is last query");
				// Caching before re-evaluation matters: the conditions hook runs again with the
				// same key and now finds the answer instead of starting another server request.
				cachedLookups.put(currentLookup.getLastQuery(), val); 
				// Both entries must be Boolean in the hook data; a missing one fails on unboxing.
				boolean precondition = (Boolean)currentLookup.getLastData().get("precondition");
				boolean postcondition = (Boolean)currentLookup.getLastData().get("postcondition");
				
				if (currentLookup != null && currentLookup.getLastQuery().equals( lookup)) {
					Console.println(DEBUG_PREFIX + " resetting currentlookup");
					currentLookup.cancelTimer();
				}				

				// Undoes the loading state set in requestLookupFromServer.
				reactorController.uiController.setLoading(false, ui);
				// Stored on the survey as the precondition or postcondition index before that
				// evaluation is run again.
				int condition_index = (Integer)currentLookup.lastData.get("condition_index");
				// Re-enters the paused item with the saved folder, item index and loop state, so
				// its preconditions run again against the cache.
				if (precondition) {
					Console.println(DEBUG_PREFIX + " re-evaluate preconditions");
					currentLookup.csi.preConditionIndex = condition_index;
					SurveyInstance.QuestionInstance qi = currentLookup.getCsi().gotoItem(currentLookup.getCsi().pausedCurrentFolder, currentLookup.getCsi().pausedItemIndex, currentLookup.getCsi().pausedLoopState);
					
					// A null question means nothing to show: either the survey has ended and is
					// closed like a normal finish, or a condition moved elsewhere.
					if (qi == null) {
						if (currentLookup.getCsi().surveyFinished) {
							Console.println("Reached end of survey, invoking end target");
							currentLookup.getCsi().surveyRunning = false;
							// The finished hook drops currentLookup, so its survey is kept here.
							SurveyInstance csi = currentLookup.getCsi();
				    		csi.getSurveyHandler().surveyFinished(section, csi);
				    		
				    		// The checkpoint is dropped, the entry marked complete and the
				    		// survey's end target invoked.
				    		csi.invalidateCheckpoint();
				    		csi.setEntryType("complete");
				    		section.invokeTarget(csi.getSurveyObject().getEndTarget());
				    		
						} else { 
							Console.println("No new question invoked but survey not finished, hopefully a post condition has jumped to another question.");
						}
					}
					else 
						currentLookup.getCsi().getSurveyHandler().invokeSurveyItem(currentLookup.getCsi(), qi, "next");
				} 
				else if (postcondition) {
					// Clears the paused question and steps forward, which runs the postconditions
					// again.
					Console.println(DEBUG_PREFIX + " re-evaluate postconditions");
					currentLookup.getCsi().pausedQuestionInstance = null;
					currentLookup.getCsi().postConditionIndex = condition_index;
					currentLookup.getCsi().getSurveyHandler().gotoNext(ui, section);
				}
				
				// The finished hook may already have cleared currentLookup, and re-evaluation may
				// have started a new lookup with a different key, which must stay pending.
				if (currentLookup != null && currentLookup.getLastQuery().equals( lookup)) {
					currentLookup = null;
				}
			}
			
			return true;
		}

		return false;
	}
	

	/**
	 * Dispatches the survey lifecycle, condition and function hooks.
	 */
	@Override
	public void handleHook(String hook_name, Map<String, Object> data) {
		
		// Ending, quitting or pausing a survey clears all lookup state, so answers are never
		// reused across survey sessions.
		if ("compassSurveyFinished".equals(hook_name) || "compassSurveyQuit".equals(hook_name) || "compassSurveyPause".equals(hook_name)) {
			if (currentDbHelper != null)
				currentDbHelper.destroyDb();
			
			cachedLookups = new HashMap<String, String>();
			
			if (currentLookup != null){
				currentLookup.cancelTimer();
				currentLookup = null;
			}
		}
		else if ("compassSurveyStarted".equals(hook_name)) {
			// For each active database element with a non-empty last_updated_at, sets a survey
			// variable; a database named stores gives stores_updated_at. Here active defaults to
			// true, while getDBValueForColumn defaults it to false.
			SurveyInstance si = (SurveyInstance) data.get("survey_instance");
			
			for(BinaryXmlElement xe: si.getSurveyObject().getSurveyXml().getSubElements("database")) {
				if (xe.getBooleanAttribute("active", true)) {
					String ts = xe.getAttribute("last_updated_at", "");
					String name = xe.getAttribute("name", "unknown");
					
					if (!"".equals(ts))
						si.setVariable(name+"_updated_at", ts, false);
				}
			}
			
			// Then clears the same state as the ending hooks.
			if (currentDbHelper != null)
				currentDbHelper.destroyDb();
			
			cachedLookups = new HashMap<String, String>();
			
			if (currentLookup != null){
				currentLookup.cancelTimer();
				currentLookup = null;
			}
		}
		else if ("compassEvaluateConditions".equals(hook_name)) {
			
			
			// Sets return_value to the cached answer, to the not-found constant, or to "null"
			// while a server request is pending.
			String condition = (String) data.get("if_attrib");
			SurveyInstance si = (SurveyInstance) data.get("survey_instance");
			
			if (condition.startsWith(DBCACHE_MACRO_DB_LOOKUP)) {
				String function = parseDBLookupFromString(condition);
								
				//resolve variables
				function = parseVariablesForLookup(si, function);
				
				String cachedLookupAnswer = cachedLookups.get(function);
				
				// The database name is the key's third parameter.
				String db_name = Script.getThirdParameter(function);
				
				resetConstants();
				setConstantsFromDBXml(si, db_name);
				
				// Without a database name the not-found constant is cached and returned and the
				// server is not asked.
				if (db_name == null) {
					cachedLookups.put(function, DBCACHE_NOT_FOUND);
					data.put("return_value", DBCACHE_NOT_FOUND);
				}
				else if (cachedLookupAnswer != null) {
					Console.println(DEBUG_PREFIX + " found answer from cahce "+cachedLookupAnswer);
					data.put("return_value", cachedLookupAnswer);
				}
				else {
					requestLookupFromServer(data, function, db_name, si);
				}
			}
		} else if ("compassRunConditionAction".equals(hook_name)) {
			
			String action = (String) data.get("action");
			Console.println(DEBUG_PREFIX + " compassRunConditionAction action "+action);
			
			if (action.startsWith(DBCACHE_MACRO_DB_LOOKUP)) {
				String function = parseDBLookupFromString(action);
				
				String s = cachedLookups.get(function);
			}
		} else if ("compassResolveFunction".equals(hook_name)) {
			// Supplies the expression value as an OperandValue under "value".
			String function = (String) data.get("function");
			SurveyInstance si = (SurveyInstance) data.get("survey_instance");
			String sid = si.getSurveyObject().getSurveyId();
			
			// Rewritten to the dblookup form so it builds the same cache key; any sentinel gives 0
			// and any other answer gives 1.
			if (SurveyExpressionEvaluator.isFunction(function, DBCACHE_MACRO_DB_LOOKUP_EXISTS)) {
				Console.println(DEBUG_PREFIX+" compassResolveFunction called for "+function);
				
				String dblookup = function.replace(DBCACHE_MACRO_DB_LOOKUP_EXISTS, DBCACHE_MACRO_DB_LOOKUP);
					
				dblookup = parseVariablesForLookup(si, dblookup);
				
				Console.println(DEBUG_PREFIX+" finding "+dblookup+" from cache");
				
				String answer = cachedLookups.get(dblookup);
				
				Console.println(DEBUG_PREFIX+answer+" found from cache");
				SurveyExpressionEvaluator.OperandValue ov;
				// A cache miss sets no value, since the condition that triggered the lookup is
				// expected to have cached an answer already.
				if (answer == null) {
					Console.println("ERROR the db lokoup should have returned something by now\ufffd!!!!!!!!!!!!!!!!!!!!!!!!");
				} else if (answer.equals(notFoundVal) || answer.equals(timeoutVal) || answer.equals(userCancelVal)) {
					Console.println(DEBUG_PREFIX+"dblookupexists returned 0");
					ov = si.expressionEvaluator.new OperandValue(Script.unquoteString("0"));
					data.put("value", ov);
				} else  {
					Console.println(DEBUG_PREFIX+"dblookupexists returned 1");
					ov = si.expressionEvaluator.new OperandValue(Script.unquoteString("1"));
					data.put("value", ov);
				} 
				
			} else if (SurveyExpressionEvaluator.isFunction(function, DBCACHE_MACRO_DB_LOOKUP)) {
				Console.println(DEBUG_PREFIX+" compassResolveFunction called for "+function);
				
				String answer = cachedLookups.get(parseVariablesForLookup(si, function));
				
				Console.println(DEBUG_PREFIX+answer+" found from cache");
				SurveyExpressionEvaluator.OperandValue ov;
				if (answer == null) {
					Console.println("ERROR the db lokoup should have returned something by now");
				} else if (answer.equals(notFoundVal) || answer.equals(timeoutVal) || answer.equals(userCancelVal)) {
					Console.println(DEBUG_PREFIX+"dblookupexists returned NOT FOUND");
					ov = si.expressionEvaluator.new OperandValue(Script.unquoteString("0"));
					data.put("value", ov);
				} else  {
					Console.println(DEBUG_PREFIX+"dblookupexists returned value");
					ov = si.expressionEvaluator.new OperandValue(Script.unquoteString(answer));
					data.put("value", ov);
				}
			} else if (SurveyExpressionEvaluator.isFunction(function, DBCACHE_MACRO_DB_LOOKUP_EXISTS_OFFLINE)) {
				String value = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(function));
				String get_column = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(function));
				String database = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getThirdParameter(function));
			
				String val = getDBValueForColumn(si, sid, value, get_column, database);
				
				SurveyExpressionEvaluator.OperandValue ov = si.expressionEvaluator.new OperandValue((val == null) ? "0" : "1");
				data.put("value", ov);
			} //return the data from column
			else if (SurveyExpressionEvaluator.isFunction(function, DBCACHE_MACRO_DB_LOOKUP_OFFLINE)) {
				String value = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(function));
				String get_column = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(function));
				String database = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getThirdParameter(function));
			
				String val = getDBValueForColumn(si, sid, value, get_column, database);
				if (val == null) val = "";
				SurveyExpressionEvaluator.OperandValue ov = si.expressionEvaluator.new OperandValue(Script.unquoteString((val)));
				
				data.put("value", ov);
			} 
				
		}
		
	}

	/**
	 * Always uses the dblookup name, so exists and plain forms share one key; parameters resolving
	 * to 42, city and stores give __dblookup(42,city,stores).
	 */
	private String parseVariablesForLookup(SurveyInstance si, String function) {
		String value = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(function));
		String get_column = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(function));
		String database = si.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getThirdParameter(function));
	
		return "__"+DBCACHE_MACRO_DB_LOOKUP+"("+value+","+get_column+","+database+")";
	}

	/**
	 * Returns the first database element whose name matches, or null.
	 */
	private BinaryXmlElement getDatabaseXmlFromSurvey(BinaryXmlElement surveyXml, String name) {
		for (BinaryXmlElement element: surveyXml.getSubElements("database")) {
			if (element.getAttribute("name", "").equals(name)) {
				return element;
			}
		}
		return null;
	}

	/**
	 * The "null" return_value tells the caller no answer exists yet. If the key is
	 * __dblookup(42,city,stores) and the survey id is s1, the target sent is
	 * __msg(__dblookup(__dblookup(42,city,stores),s1)), and the reply must come back as
	 * setlookupanswer with that key.
	 */
	private void requestLookupFromServer(Map<String, Object> data, String function, String db_name, SurveyInstance si) {
		Console.println(DEBUG_PREFIX + " no answer found in cache, querying server");
		data.put("return_value", "null");
		
		boolean precondition = (Boolean)data.get("precondition");
		boolean postcondition = (Boolean)data.get("postcondition");
		
		// A precondition pauses on the active question, which invokeTarget later re-enters; a
		// postcondition keeps no paused question.
		if (precondition)
			si.pausedQuestionInstance = si.getActiveQuestion();
		
		if (postcondition)
			si.pausedQuestionInstance = null;
		
		if (currentLookup != null) {
			Console.println(DEBUG_PREFIX + " canceling old lookup");
			currentLookup.cancelTimer();
			currentLookup = null;
		}
		currentLookup = new RunningDBLookUpInstance(function, si, data, db_name);
		
		Console.println(DEBUG_PREFIX + " setting lookup timeout");
		currentLookup.scheduleTimeout(function);
		
		reactorController.uiController.setLoading(true, reactorController.uiController.getCurrentViewController(), false);
		si.getSection().invokeTarget("__msg(__"+DBCACHE_MACRO_DB_LOOKUP+"("+function+","+si.getSurveyObject().getSurveyId()+"))");
	}

	/**
	 * Keeps the text from the first dblookup onward, so dblookupexists(a,b,c) becomes
	 * dblookup(a,b,c); trailing text is kept, but only the parameters are read later.
	 */
	private String parseDBLookupFromString(String condition) {
		String function = condition.substring(condition.indexOf(DBCACHE_MACRO_DB_LOOKUP));
		Console.println(DEBUG_PREFIX + " parsed "+function+" from "+condition);
		if (function.startsWith(DBCACHE_MACRO_DB_LOOKUP_EXISTS)) {
			function = function.replace(DBCACHE_MACRO_DB_LOOKUP_EXISTS, DBCACHE_MACRO_DB_LOOKUP);
		}
		Console.println(DEBUG_PREFIX + " actually querying server with "+function);
		
		return function;
	}

	/**
	 * Visits every active database element matching the name, or all active ones when the name is
	 * null or empty; the last match's result is returned. A failure to open the file stops the
	 * loop with the value found so far.
	 */
	private String getDBValueForColumn(SurveyInstance si, String sid, String value, String get_column, String database) {
		String ret = null;
		for(BinaryXmlElement e: si.getSurveyObject().getSurveyXml().getSubElements("database")) {
			String db_name = e.getAttribute("name", null);
			String resid = e.getAttribute("resource_id", null);
			String index = e.getAttribute("index_column", "id");
			boolean active = e.getBooleanAttribute("active", false);
			
			if (active && (database == null || "".equals(database) || database.equals(db_name))) {
				String compass_resid = "__ls("+sid+","+resid+")";
				
				// Reopens only when resource id, name or index column differ, so repeated lookups
				// on one database reuse the open helper.
				if (currentDbHelper == null || !currentDbHelper.checkIfSame(compass_resid, db_name, index)) {
					if (currentDbHelper != null)
						currentDbHelper.destroyDb();
					try {
						currentDbHelper = new AndroidSqliteDBHelper(db_name, index, compass_resid);
					} catch (FileNotFoundException e1) {
						Console.println("Could not open lsdb file for db access", e1);
						break;
					} catch (DBException e1) {
						Console.println("Could not open lsdb file for db access", e1);
						break;
					}
				}
				
				// Looks up value in the index column, which defaults to id, and returns get_column
				// from that row.
				ret = currentDbHelper.getStringFromDBOnIndexColumnFor(value, get_column);
			}
		}
		
		return ret;
	}
	/**
	 * One-shot task that answers the pending lookup with the timeout sentinel when no reply
	 * arrives in time.
	 */
	private class ServerDbLookupRequestTask extends TimerTask {
		String lookup;
		public ServerDbLookupRequestTask(String lookup) {
			this.lookup = lookup;
		}

		@Override
		public void run() {
			Console.println(DEBUG_PREFIX+" running timeout for dblookup "+lookup);
			// Posted from the Timer thread to the main thread and passes null section and ui; the
			// timeout answer goes through the same path as a server reply, so it is cached and
			// resumes the survey like one.
			reactorController.runOnUiThread(new Runnable() {
				public void run() {
					// timeoutVal is read when the task runs, so it holds the value set by the most
					// recent conditions hook.
					invokeTarget(null, null, "__setlookupanswer("+lookup+","+timeoutVal+")");
				}
			});
			this.cancel();
		}
	}
}
