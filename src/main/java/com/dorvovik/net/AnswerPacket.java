package com.dorvovik.net;

import com.dorvovik.Console;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One survey answer, or a tree of answers, saved locally and sent to the server.
 */
public class AnswerPacket extends ReactorPacket {
	public static final int TYPE_CHOICE = 10;
	public static final int TYPE_NUMERIC = 11;
	public static final int TYPE_TEXT = 12;
	public static final int TYPE_DATE = 13;
	public static final int TYPE_COMPOSITE = 37;
	public static final int TYPE_MULTICHOICE = 45;
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

	private int type;
	public String answerSection;
	public String answerId;
	public int answerNumber = -1;
	public int[] answerIds;
	public boolean[] answerSelects;
	public String inputAnswer;
	public Date answerDate;
	public AnswerPacket[] ansPackets;

	private AnswerPacket(int type, String section, String id) {
		this.type = type;
		answerSection = section;
		answerId = id;
	}

	public AnswerPacket(int type, String section, String id, int answer) {
		this(type, section, id);
		answerNumber = answer;
	}

	public AnswerPacket(String section, String id, int[] answer_ids, boolean[] selects) {
		this(TYPE_MULTICHOICE, section, id);
		answerIds = answer_ids;
		answerSelects = selects;
	}

	public AnswerPacket(String section, String id, Date date) {
		this(TYPE_DATE, section, id);
		answerDate = date;
	}

	public AnswerPacket(String section, String id, String text) {
		this(TYPE_TEXT, section, id);
		inputAnswer = text;
	}

	public AnswerPacket(String section, String id, AnswerPacket[] sub_packets) {
		this(TYPE_COMPOSITE, section, id);
		ansPackets = sub_packets;
	}

	public int getType() {
		return type;
	}

	public AnswerPacket getAnswerPacketWithObjectId(String id) {
		if (id == null) {
			return null;
		}
		if (id.equals(answerId)) {
			return this;
		}
		if (ansPackets != null) {
			for (AnswerPacket sub : ansPackets) {
				AnswerPacket found = sub != null ? sub.getAnswerPacketWithObjectId(id) : null;
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public String getValueString() {
		switch (type) {
		case TYPE_CHOICE:
		case TYPE_NUMERIC:
			return String.valueOf(answerNumber);
		case TYPE_DATE:
			return answerDate == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(answerDate);
		case TYPE_MULTICHOICE:
		case TYPE_COMPOSITE:
			StringBuilder sb = new StringBuilder();
			int count = type == TYPE_MULTICHOICE ? answerIds.length : ansPackets.length;
			for (int i = 0; i < count; i++) {
				String value = type == TYPE_MULTICHOICE ? (answerSelects[i] ? String.valueOf(answerIds[i]) : null)
						: (ansPackets[i] == null ? null : ansPackets[i].getValueString());
				if (value != null) {
					sb.append(sb.length() > 0 ? "," : "").append(value);
				}
			}
			return sb.toString();
		default:
			return inputAnswer;
		}
	}

	public void printRecursive() {
		Console.println(toString());
	}

	@Override
	public String toString() {
		try {
			return toJSON().toString();
		} catch (JSONException e) {
			return super.toString();
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("packet", "answer");
		json.put("type", type);
		json.putOpt("section", answerSection);
		json.putOpt("id", answerId);
		if (type == TYPE_CHOICE || type == TYPE_NUMERIC) {
			json.put("number", answerNumber);
		}
		json.putOpt("text", inputAnswer);
		if (answerDate != null) {
			json.put("date", answerDate.getTime());
		}
		if (answerIds != null) {
			JSONArray ids = new JSONArray(), selects = new JSONArray();
			for (int i = 0; i < answerIds.length; i++) {
				ids.put(answerIds[i]);
				selects.put(answerSelects[i]);
			}
			json.put("ids", ids);
			json.put("selects", selects);
		}
		if (ansPackets != null) {
			JSONArray subs = new JSONArray();
			for (AnswerPacket sub : ansPackets) {
				subs.put(sub == null ? JSONObject.NULL : sub.toJSON());
			}
			json.put("packets", subs);
		}
		return json;
	}

	public static AnswerPacket fromJSON(JSONObject json) throws JSONException {
		AnswerPacket ap = new AnswerPacket(json.getInt("type"), json.optString("section", null), json.optString("id", null));
		ap.answerNumber = json.optInt("number", -1);
		ap.inputAnswer = json.optString("text", null);
		if (json.has("date")) {
			ap.answerDate = new Date(json.getLong("date"));
		}
		JSONArray ids = json.optJSONArray("ids");
		if (ids != null) {
			JSONArray selects = json.getJSONArray("selects");
			ap.answerIds = new int[ids.length()];
			ap.answerSelects = new boolean[ids.length()];
			for (int i = 0; i < ids.length(); i++) {
				ap.answerIds[i] = ids.getInt(i);
				ap.answerSelects[i] = selects.getBoolean(i);
			}
		}
		JSONArray subs = json.optJSONArray("packets");
		if (subs != null) {
			ap.ansPackets = new AnswerPacket[subs.length()];
			for (int i = 0; i < subs.length(); i++) {
				JSONObject sub = subs.optJSONObject(i);
				ap.ansPackets[i] = sub == null ? null : fromJSON(sub);
			}
		}
		return ap;
	}
}
