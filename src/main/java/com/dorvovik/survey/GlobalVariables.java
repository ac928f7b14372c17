/*
 * Keeps per-survey global variables in the respondent state JSON, under "global_variables" and
 * then keyed by survey id, and connects them to the survey engine through hooks. A set does not
 * write that store directly: setGlobalVar records a "GLOBAL:<survey>:<name>" variable on the
 * survey instance, and only the "compassSurveyFinished" hook copies those values into the store
 * and saves it. Reads look first at such pending values on the question stack and then at the
 * stored object. They may also reach other surveys' stores through "external" entries in the
 * survey XML, subject to flags kept in each store's "__permissions" object. Those flags are
 * written during sets, so what a read allows depends on earlier sets.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.Script;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.plugin.Re4ctorPlugin;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalVariables extends Re4ctorPlugin {

	ReactorController reactorController;
	SurveyHandler surveyHandler;
	
	public GlobalVariables(ReactorController controller, SurveyHandler survey_handler) {
		
		this.reactorController = controller;
		this.surveyHandler = survey_handler;
		
		loadGlobalVariables();
		
	}
	
	public void loadGlobalVariables() {

	}
	
	public void saveGlobalVariables() {
		// Saves the whole respondent state; the global variables are saved with it because they
		// live inside that state's JSON.
		getRespondentState().saveRespondentState();
	}
	
	public RespondentState getRespondentState() {
		return surveyHandler.getRespondentState();
	}
	
	/**
	 * Creates missing containers on demand and attaches them to the respondent state, so the
	 * returned object is live: writing to it changes the state directly. A lookup of a survey id
	 * that has never been used leaves an empty object stored under that id.
	 */
	JSONObject globalVarsForSurveyWithId( String survey_id ) throws JSONException {
		
		JSONObject global_vars = getRespondentState().getRespondentStateJSON().optJSONObject("global_variables");
		if (global_vars == null) {
			
			global_vars = new JSONObject();
			getRespondentState().getRespondentStateJSON().put("global_variables", global_vars);
			
		}
	 
		JSONObject survey_global_vars = global_vars.optJSONObject(survey_id);
		if (survey_global_vars==null) {
			
			survey_global_vars = new JSONObject();
			global_vars.put(survey_id, survey_global_vars);
			
		}

		return survey_global_vars;
		
	}
	
	/**
	 * Each hook is wrapped in its own try block, so a failure prints a stack trace and leaves the
	 * data map as the failing step left it.
	 */
	@Override
	public void handleHook(String hook_name, Map<String, Object> data) {
		
		if (hook_name.equals("compassRunConditionAction")) {
			try {
				String return_action = compassRunConditionAction((String)data.get("action"),(SurveyInstance)data.get("survey_instance"), (Boolean)data.get("is_postcondition"));
				// A null result means the action was neither setglobal nor clearglobal, so
				// "return_action" is left for other handlers.
				if (return_action!=null) {
					data.put("return_action", return_action);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (hook_name.equals("compassResolveFunction")) {
			try {

				String function = (String)data.get("function");

				if (SurveyExpressionEvaluator.isFunction(function,"global")) {
					
					SurveyInstance survey_instance = (SurveyInstance)data.get("survey_instance");
					
					String var = Script.getFirstParameter(function);
					String def = Script.getSecondParameter(function);
					
					String ret = getGlobalVar(var,survey_instance);
					
					// Falls back in order: stored value, then the second parameter, then a marker
					// text. For example, global(score) with no default and nothing stored yields
					// "UndefinedVariable: score".
					if (ret==null) {
						if (def==null) {
							ret = "UndefinedVariable: "+var;
						} else {
							ret = def;
						}
					}
					
					// Whatever the source, the result is unquoted before it is wrapped, so a
					// quoted default such as "'none'" becomes none.
					SurveyExpressionEvaluator.OperandValue ov = survey_instance.expressionEvaluator.new OperandValue(Script.unquoteString(ret));
					data.put("value", ov);
					
				}

				if (SurveyExpressionEvaluator.isFunction(function,"isglobalset")) {
					
					SurveyInstance survey_instance = (SurveyInstance)data.get("survey_instance");
					
					String var = Script.getFirstParameter(function);
					String ret = getGlobalVar(var,survey_instance);
					// Any null from getGlobalVar gives "0": unset, cleared, reserved names and
					// denied external reads all look the same here.
					data.put("value", survey_instance.expressionEvaluator.new OperandValue(ret==null?"0":"1"));

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (hook_name.equals("compassSurveyFinished")) {
			try {
				
				applyInstanceGlobalVars((SurveyInstance)data.get("survey_instance"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Walks the question stack from the search position down to 0, newest first. The shared list
	 * makes the most recent packet for each id win, and older ones are skipped. The store is saved
	 * once at the end.
	 */
	private void applyInstanceGlobalVars(SurveyInstance si) throws JSONException {
		
		Console.println("Applying global vars to "+si.getSurveyObject().getSurveyId());
		
		ArrayList<String> applied_vars = new ArrayList<String>();
		
		int i;
		for ( i=si.getQuestionStackStartSearchPos();i>=0 ;i--) {
			applyInstanceGlobalVars(si.questionStack.get(i),applied_vars);
		}
		
		saveGlobalVariables();
		
	}
	
	private void applyInstanceGlobalVars(SurveyInstance.QuestionInstance qi, ArrayList<String> applied_vars) throws JSONException {
		
		int i;
		// Answers are also read last to first, so within one question the latest packet for an id
		// is the one applied.
		for ( i=qi.answerList.answerPackets.size()-1;i>=0;i-- ) {
			
			AnswerPacket ap = qi.answerList.answerPackets.get(i);
			if (ap.answerId.startsWith("GLOBAL:")) {
				
				// Ids are built as "GLOBAL:<survey_id>:<var_name>" (see setGlobalVar), giving
				// id_parts[1] = survey id and id_parts[2] = name.
				String[] id_parts = ReactorController.splitString(ap.answerId, ":");
				if (!applied_vars.contains(ap.answerId)) {
					applied_vars.add(ap.answerId);
					applyGlobalVarToRespondentState(id_parts[1],id_parts[2],new JSONObject(ap.inputAnswer));
				}
				
			}
			
		}
		
	}
	
	/**
	 * An object without "value", which setGlobalVar produces for clearglobal, deletes the entry
	 * instead of storing it.
	 */
	public void applyGlobalVarToRespondentState(String survey_id, String var_name, JSONObject var_obj) throws JSONException {
		
		JSONObject global_vars = globalVarsForSurveyWithId(survey_id);
		if (var_obj.has("value")) {
			global_vars.put(var_name, var_obj);
		} else {
			Console.println("Removing global variable "+var_name);
			global_vars.remove(var_name);
		}
		
	}
	
	/**
	 * Returns "continue" when it handles the action and null otherwise. If setGlobalVar throws a
	 * JSONException, the exception is printed and null is returned even for a recognised action.
	 */
	public String compassRunConditionAction(String action, SurveyInstance survey_instance, boolean is_postcondition) {

		String s = null;
		
		try {
			if (action.startsWith("setglobal(")) {
				String var_name = Script.getFirstParameter( action );
				String var_value = Script.getSecondParameter( action );
				setGlobalVar(var_name, var_value, survey_instance,is_postcondition);
				s = "continue";
			} else
			if (action.startsWith("clearglobal(")) {
				String var_name = Script.getFirstParameter( action );
				setGlobalVar(var_name, null, survey_instance, is_postcondition);
				s = "continue";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
		
	}
	
	/**
	 * Write access defaults to denied. The target's allow_external_write=1 opens it, and a
	 * per-survey allow_write of 0 or 1 then overrides in either direction, while a missing value
	 * (-1) keeps the survey-wide result. For example, allow_external_write=0 together with an
	 * entry {allow_write:1} for this survey allows the write.
	 */
	boolean isSurveyAllowedToWriteGlobalVarsInSurvey(String survey_id, String external_survey_id) throws JSONException {
		
		JSONObject permissions = globalVarsForSurveyWithId(external_survey_id).optJSONObject("__permissions");
		boolean allow_write = false;
		
		if (permissions!=null) {
			
			if (permissions.optInt("allow_external_write", 0)==1) {
				allow_write = true;
			}
			
			JSONObject survey_permissions = permissions.optJSONObject(survey_id);
			if (survey_permissions!=null) {
				
				int write_permission = survey_permissions.optInt("allow_write",-1);
				if (write_permission==0) allow_write = false;
				if (write_permission==1) allow_write = true;
				
			}

		}
		
		return allow_write;
		
	}
	
	/**
	 * Read access defaults to allowed only when the target has no "__permissions" at all. Once
	 * that object exists, allow_external_read must be 1 unless the per-survey allow_read overrides
	 * it.
	 */
	boolean isSurveyAllowedToReadGlobalVarsInSurvey(String survey_id, String external_survey_id) throws JSONException {
		
		JSONObject permissions = globalVarsForSurveyWithId(external_survey_id).optJSONObject("__permissions");
		boolean allow_read = true;
		
		if (permissions!=null) {
			
			if (permissions.optInt("allow_external_read", 0)!=1) {
				allow_read = false;
			}
			
			JSONObject survey_permissions = permissions.optJSONObject(survey_id);
			if (survey_permissions!=null) {
				
				int read_permission = survey_permissions.optInt("allow_read",-1);
				if (read_permission==0) allow_read = false;
				if (read_permission==1) allow_read = true;
				
			}

		}
		
		return allow_read;
		
	}
	
	public void setGlobalVar(String var_name, String value, SurveyInstance survey_instance, boolean set_from_postcondition) throws JSONException {
		setGlobalVar(var_name, value, survey_instance, set_from_postcondition, false);
	}

	/**
	 * With override_external_permissions set, a prefixed name is redirected to the external survey
	 * without the write-permission check.
	 */
	public void setGlobalVar(String var_name, String value, SurveyInstance survey_instance, boolean set_from_postcondition, boolean override_external_permissions) throws JSONException {
		
		if (survey_instance==null)
			return;
		
		//first resolve the value (JSON is kept, quoted text with $ is compiled, anything else is evaluated)
		if (value!=null) {
			
			String resolved_value;
			// isJson accepts only JSON object text, so such values are stored verbatim and never
			// evaluated.
			if (isJson(value)) {
				resolved_value = value;
			} else 
			if (Script.isQuoted(value) && value.indexOf('$')!=-1) {
				resolved_value = reactorController.getCurrentSection().getCompiledText(value).toString();
			} else {
				resolved_value = survey_instance.expressionEvaluator.expressionResolver.resolveValue(value);
			}
					
			// If resolution yields null, the raw text is kept as the value.
			if (resolved_value!=null) {
				value = resolved_value;
			}
			
		}
		
		String survey_id = survey_instance.getSurveyObject().getSurveyId();
		
		JSONObject survey_global_vars = globalVarsForSurveyWithId(survey_id);
		JSONObject global_vars = survey_global_vars;
		String destination_survey_id = survey_id;
		
		BinaryXmlElement global_vars_xml = survey_instance.getSurveyObject().getSurveyXml().getSubElement("globalvariables");
		if (global_vars_xml!=null) {
			
			boolean allow_external_read = global_vars_xml.getBooleanAttribute("allow_external_read",true);
			boolean allow_external_write = global_vars_xml.getBooleanAttribute("allow_external_write",false);
			
			JSONObject permissions = survey_global_vars.optJSONObject("__permissions");
			if (permissions==null) {
				permissions = new JSONObject();
				survey_global_vars.put("__permissions", permissions);
			}
			
			// These flags are rewritten from the XML on every set, so the stored permissions
			// reflect this survey's current XML. Other surveys consult them when reading from or
			// writing to this one.
			permissions.put("allow_external_read",allow_external_read?1:0);
			permissions.put("allow_external_write",allow_external_write?1:0);

			BinaryXmlElement[] externals = global_vars_xml.getSubElements("external");
			for ( int i=0; i<externals.length; i++ ) {
				
				BinaryXmlElement external = externals[i];
				
				String external_survey_id = external.getAttribute("survey");
				if (external_survey_id!=null) {
					
					boolean allow_read = external.getBooleanAttribute("allow_read",allow_external_read);
					boolean allow_write = external.getBooleanAttribute("allow_write",allow_external_write);
					
					JSONObject external_permission = new JSONObject();
					external_permission.put("allow_read", allow_read?1:0);
					external_permission.put("allow_write", allow_write?1:0);
					// Stored in this survey's permissions under the external id: it records what
					// that other survey may read from or write to this survey's variables.
					permissions.put(external_survey_id, external_permission);

					String prefix = external.getAttribute("prefix");
					if (prefix!=null && prefix.length()!=0) {

						// A prefix "demo" becomes "demo.", so setting "demo.age" targets variable
						// "age" in the external survey.
						if (!prefix.endsWith(".")) prefix = prefix+".";
						
						// Only the first matching external redirects the write, because after a
						// redirect global_vars no longer equals survey_global_vars. Later
						// externals still have their permission entries written.
						if (global_vars==survey_global_vars) {
							
							if (var_name.startsWith(prefix)) {
								
								if (!override_external_permissions && !isSurveyAllowedToWriteGlobalVarsInSurvey(survey_id, external_survey_id)) {
								
									// On denial, var_name and the destination stay unchanged, so
									// the variable is set in this survey under its full prefixed
									// name.
									ErrorReporter.reportSurveyLogicProblem("Not allowed to write global variable "+var_name+" in extenal survey with ID: "+external_survey_id+" from survey with ID "+survey_id);
								
								} else {
									
									global_vars = globalVarsForSurveyWithId(external_survey_id);
									// strip prefix and register with normal name with the other varaibles
									var_name = var_name.substring(prefix.length()); 
									destination_survey_id = external_survey_id;
									
								}
								
							}
							
						}

					}
					
				}
				
			}
			
		}
		
		// Names starting with "__" are reserved, also once a prefix is stripped, because
		// "__permissions" lives in the same object as the variables.
		if (var_name.startsWith("__")) {
			
			ErrorReporter.reportSurveyLogicProblem("Invalid variable name: "+var_name+" in survey with ID "+survey_id);
			return;
			
		}
		
		// Built fresh, so earlier fields of the variable are not carried over. A null value leaves
		// no "value" key, which marks a clear when the variable is applied.
		JSONObject global_var = new JSONObject();
		
		if (value==null) {
			global_var.remove("value");
		} else {
			global_var.put("value", value);
		}
		
		global_var.put("timestamp", System.currentTimeMillis());
		
		// Recorded only as an instance variable; it reaches the stored globals when the survey
		// finishes.
		survey_instance.setVariable("GLOBAL:"+destination_survey_id+":"+var_name, global_var.toString(), set_from_postcondition);
		
	}
	
	private boolean isJson(String value) {
		
		try {
			
			new JSONObject(value);
			
		} catch (JSONException e) {
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Lookup order: prefixed externals in XML order, then this survey's own store, then externals
	 * with an empty prefix in XML order.
	 */
	public String getGlobalVar(String var_name, SurveyInstance survey_instance) throws JSONException {
		
		String var_value;
		
		if (survey_instance==null)
			return null;
		
		String survey_id = survey_instance.getSurveyObject().getSurveyId();
		
		if (var_name.startsWith("__")) {
			
			ErrorReporter.reportSurveyLogicProblem("Invalid variable name: "+var_name+" in survey with ID "+survey_id);
			return null;
			
		}
		
		JSONObject global_vars;
		JSONObject survey_global_vars = globalVarsForSurveyWithId(survey_id);
			
		JSONArray same_namespace_surveys = new JSONArray();
		same_namespace_surveys.put(survey_global_vars);
		
		BinaryXmlElement global_vars_xml = survey_instance.getSurveyObject().getSurveyXml().getSubElement("globalvariables");
		if (global_vars_xml!=null) {
		
			BinaryXmlElement[] externals = global_vars_xml.getSubElements("external");
			for ( int i=0; i<externals.length; i++ ) {
				
				BinaryXmlElement external = externals[i];
				
				String external_survey_id = external.getAttribute("survey");
				if (external_survey_id!=null) {
					
					String prefix = external.getAttribute("prefix");
					// An external without a prefix attribute takes no part in reads, although
					// setGlobalVar still records its permissions.
					if (prefix!=null) {
						
						if (prefix.length()==0) {
							
							//this means that all external variables should be read from the
							//perspective of this survey
							if (isSurveyAllowedToReadGlobalVarsInSurvey(survey_id, external_survey_id)) {
								global_vars = globalVarsForSurveyWithId(external_survey_id);
								same_namespace_surveys.put(global_vars);
							}
							
						} else {
						
							if (!prefix.endsWith(".")) prefix = prefix+".";
							
							if (var_name.startsWith(prefix)) {
								
								if (isSurveyAllowedToReadGlobalVarsInSurvey(survey_id, external_survey_id)) {
									
									global_vars = globalVarsForSurveyWithId(external_survey_id);
									String external_var_name = var_name.substring(prefix.length()); // strip prefix and register with normal name with the other varaibles
									var_value = getGlobalVarValue(external_survey_id, external_var_name, survey_instance, global_vars);
									// A missing external value does not end the search. The full
									// prefixed name is then looked up in the namespaces searched
									// below.
									if (var_value!=null) return var_value;
								
								} else {
									
									ErrorReporter.reportSurveyLogicProblem("Not allowed to read global variable "+var_name+" in extenal survey with ID: "+external_survey_id+" from survey with ID "+survey_id);
									
								}
								
							}
	
						}
						
					}
					
				}
				
			}
		
		}
		
		for ( int i=0; i<same_namespace_surveys.length(); i++ ) {
			
			global_vars = same_namespace_surveys.getJSONObject(i);
			// The pending-value lookup uses this survey's id for every entry in the list, while
			// the stored lookup uses that entry's object.
			var_value = getGlobalVarValue(survey_id, var_name, survey_instance, global_vars);
			
			if (var_value!=null) {
				return var_value;
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * A pending value on the question stack takes precedence over the stored one. Both are JSON
	 * objects in the form setGlobalVar builds.
	 */
	private String getGlobalVarValue(String survey_id, String var_name, SurveyInstance si, JSONObject global_vars) throws JSONException {

		String s = null;
		
		String instance_value = getInstanceGlobalVar(si, "GLOBAL:"+survey_id+":"+var_name);
		
		JSONObject global_var;
		if (instance_value!=null) {
			
			global_var = new JSONObject(instance_value);
			
		} else {
			
			global_var = global_vars.optJSONObject(var_name);
			
		}
		
		if (global_var!=null) {
		
			// Every successful read refreshes the timestamp and saves the state. For a pending
			// value, the timestamp goes into a parsed copy, so only stored objects keep the new
			// time.
			global_var.put("timestamp", System.currentTimeMillis());
			saveGlobalVariables();
			// An entry without "value" yields null, the same as an unset variable.
			s = global_var.optString("value",null);
		
		}
		
		return s;
		
	}
	
	/**
	 * Scans from the search position down to 0, so the newest question holding the id supplies the
	 * value.
	 */
	private String getInstanceGlobalVar(SurveyInstance si, String instance_var_id) {
		
		int start_pos = si.getQuestionStackStartSearchPos();
		int i;
		for ( i=start_pos;i>=0;i--) {
			
			SurveyInstance.QuestionInstance qi = si.questionStack.get(i);
			AnswerPacket ap = qi.getAnswer(instance_var_id);
			if (ap!=null) {
				
				// The skip applies only to the topmost question, to answers in the "cvar" section,
				// and only while postconditions are not running. The scan then continues to older
				// questions.
				if (i==start_pos && ap.answerSection.equals("cvar") && !qi.isDoingPostconditions) {
					
					//do not accept the variable we are currently setting as a source/input for the setting
					
				} else {
				
					return ap.inputAnswer;
				}
			}
			
		}
		
		return null;
		
	}
	
}
