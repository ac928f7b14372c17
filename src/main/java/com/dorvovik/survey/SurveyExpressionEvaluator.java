package com.dorvovik.survey;

import com.dorvovik.ReactorController;
import com.dorvovik.Script;
import com.dorvovik.net.AnswerPacket;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves references and functions of a survey instance. A reference ("q1", "$q1") is the value
 * string of si.getAnswer(name) (question answers and variables). Functions known here: now()
 * (epoch ms), answered(q) and selected(q,alt) ("1"/"0"), getmenustate(menu,item); any other
 * function goes to hook compassResolveFunction {function, survey_instance, in_data} and its
 * result is data "value".
 */
public class SurveyExpressionEvaluator {
	public SurveyInstance surveyInstance;
	public ExpressionResolver expressionResolver;

	public class OperandValue {
		private String value;

		public OperandValue(String value) {
			this.value = value;
		}

		public String getValueStr() {
			return value;
		}
	}

	public SurveyExpressionEvaluator(SurveyInstance si) {
		surveyInstance = si;
		expressionResolver = new ExpressionResolver(this);
	}

	/** True when function is a call "name(...)" (optionally "$" or "__" before it) of exactly this name. */
	public static boolean isFunction(String function, String name) {
		return name != null && name.equals(getFunctionName(function));
	}

	static String getFunctionName(String s) {
		if(s == null) return null;
		String t = s.trim();
		if(t.startsWith("$")) t = t.substring(1);
		if(t.startsWith("__")) t = t.substring(2);
		int open = t.indexOf('(');
		if(open <= 0 || Script.closingBracket(t, open) != t.length() - 1) return null;
		String name = t.substring(0, open).trim();
		return name.matches("[A-Za-z_][A-Za-z0-9_.]*") ? name : null;
	}

	/** "$name" or "$fn(..)" resolved; any other string comes back unchanged. */
	public String resolveFunctionString(String s, boolean null_if_unresolved) {
		if(s == null || !s.trim().startsWith("$")) return s;
		OperandValue ov = resolveFunction(s, !null_if_unresolved, null);
		return ov == null ? null : ov.getValueStr();
	}

	/** Like resolveFunctionString, but null when a "$" value cannot be resolved. */
	public String resolveFunctionOrReactorVariable(String s) {
		return resolveFunctionString(s, true);
	}

	/**
	 * Resolves "$name", "$fn(..)" or "fn(..)". Unresolved (or any other text): an OperandValue of s
	 * itself when keep_unresolved, else null.
	 */
	public OperandValue resolveFunction(String s, boolean keep_unresolved, Map<String, Object> in_data) {
		String value = null;
		if(s != null) {
			String t = s.trim();
			if(getFunctionName(t) != null) {
				value = callFunction(t.startsWith("$") ? t.substring(1) : t, in_data);
			} else if(t.startsWith("$")) {
				value = getReferenceValue(t.substring(1));
			}
		}
		if(value == null && !keep_unresolved) return null;
		return new OperandValue(value == null ? s : value);
	}

	/** Value string of the answer or variable with this id (or item reference), or null. */
	String getReferenceValue(String name) {
		if(surveyInstance == null || name == null || name.length() == 0) return null;
		AnswerPacket ap = surveyInstance.getAnswer(name);
		if(ap == null) {
			String ref = surveyInstance.resolveItemReference(name);
			if(ref != null && !ref.equals(name)) ap = surveyInstance.getAnswer(ref);
		}
		return ap == null ? null : ap.getValueString();
	}

	/** call is "fn(args)" without "$"; null when nobody resolves it. */
	String callFunction(String call, Map<String, Object> in_data) {
		String name = getFunctionName(call);
		if("now".equals(name)) return String.valueOf(ReactorController.currentTimeMillis());
		if("answered".equals(name)) {
			String v = getReferenceValue(argument(Script.getFirstParameter(call)));
			return v != null && v.length() > 0 ? "1" : "0";
		}
		if("selected".equals(name)) {
			String v = getReferenceValue(argument(Script.getFirstParameter(call)));
			String alt = Script.getSecondParameter(call);
			if(alt != null && alt.startsWith("$")) alt = getReferenceValue(alt.substring(1));
			alt = Script.unquoteString(alt);
			if(v != null && alt != null) {
				for(String id : v.split(",")) {
					if(id.trim().equals(alt.trim())) return "1";
				}
			}
			return "0";
		}
		if(surveyInstance == null || surveyInstance.reactorSection == null) return null;
		if("getmenustate".equals(name)) return surveyInstance.getSurveyHandler().getMenuStateWithTarget(call, null, surveyInstance.reactorSection);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("function", call);
		data.put("survey_instance", surveyInstance);
		data.put("in_data", in_data);
		surveyInstance.reactorSection.getReactorController().getHookManager().throwHook("compassResolveFunction", data);
		Object value = data.get("value");
		return value instanceof OperandValue ? ((OperandValue)value).getValueStr() : null;
	}

	private static String argument(String p) {
		p = Script.unquoteString(p == null ? null : p.trim());
		return p != null && p.startsWith("$") ? p.substring(1) : p;
	}
}
