/*
 * Records which pass of a looping folder is active, with a chain to the passes of the enclosing
 * loops, and derives prefixed answer ids from it. Instances are never changed: nextPass returns a
 * new state, and the chain is saved to and restored from nested JSON objects.
 */
package com.dorvovik.survey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pass of a looping folder (immutable); parent is the pass of the enclosing loop, if any.
 */
public class LoopState {
	public final CompassSurveyItem folder;
	public final String[] values;
	public final int pass;
	public final LoopState parent;

	public LoopState(CompassSurveyItem folder, String[] values, int pass, LoopState parent) {
		this.folder = folder;
		this.values = values;
		this.pass = pass;
		this.parent = parent;
	}

	public String getValue() {
		// Past the end of values the value is the 1-based pass number, e.g. pass 2 with two values
		// gives "3".
		return pass < values.length ? values[pass] : String.valueOf(pass + 1);
	}

	public LoopState nextPass() {
		return pass + 1 < values.length ? new LoopState(folder, values, pass + 1, parent) : null;
	}

	/** "<folderId>_<value>_<itemId>", with the enclosing loops' prefixes before it. */
	public String getPrefixedAnswerId(String item_id) {
		String id = folder.itemId + "_" + getValue() + "_" + item_id;
		// Example: folder f1 at value "a" inside folder f0 at value "x" turns q1 into "f1_a_q1"
		// here, then "f0_x_f1_a_q1" in the parent.
		return parent == null ? id : parent.getPrefixedAnswerId(id);
	}

	/** The pass of the given folder in this chain, or null. */
	LoopState getStateOf(CompassSurveyItem f) {
		for (LoopState ls = this; ls != null; ls = ls.parent) {
			if (ls.folder == f) return ls;
		}
		return null;
	}

	JSONObject toJSON() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("folder", folder.itemId);
		o.put("pass", pass);
		JSONArray a = new JSONArray();
		for (String v : values) a.put(v);
		o.put("values", a);
		if (parent != null) o.put("parent", parent.toJSON());
		return o;
	}

	static LoopState fromJSON(JSONObject o, CompassSurveyItem root) throws JSONException {
		if (o == null) return null;
		// Folders are looked up by item id through findQuestion, which never matches the root; an
		// unknown folder fails the whole restore.
		CompassSurveyItem f = root.findQuestion(o.getString("folder"));
		if (f == null) throw new JSONException("Loop folder not found: " + o.getString("folder"));
		JSONArray a = o.getJSONArray("values");
		String[] values = new String[a.length()];
		for (int i = 0; i < values.length; i++) values[i] = a.getString(i);
		return new LoopState(f, values, o.getInt("pass"), fromJSON(o.optJSONObject("parent"), root));
	}
}
