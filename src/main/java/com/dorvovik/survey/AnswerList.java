package com.dorvovik.survey;

import com.dorvovik.net.AnswerPacket;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Answer packets of one question frame (or of a whole survey); the newest packets are at the end.
 */
public class AnswerList {
	public ArrayList<AnswerPacket> answerPackets = new ArrayList<AnswerPacket>();

	public AnswerPacket getAnswerPacket(String answer_id) {
		for (int i = answerPackets.size() - 1; i >= 0; i--) {
			if (answerPackets.get(i).answerId != null && answerPackets.get(i).answerId.equals(answer_id)) {
				return answerPackets.get(i);
			}
		}
		return null;
	}

	public void removeAnswerPacket(String answer_id) {
		AnswerPacket ap;
		while ((ap = getAnswerPacket(answer_id)) != null) {
			answerPackets.remove(ap);
		}
	}

	/** Replaces the packet with the same answer id, the new one goes to the end. */
	public void setAnswerPacket(AnswerPacket ap) {
		removeAnswerPacket(ap.answerId);
		answerPackets.add(ap);
	}

	JSONArray toJSON() throws JSONException {
		JSONArray a = new JSONArray();
		for (AnswerPacket ap : answerPackets) {
			a.put(ap.toJSON());
		}
		return a;
	}

	static AnswerList fromJSON(JSONArray a) throws JSONException {
		AnswerList l = new AnswerList();
		for (int i = 0; a != null && i < a.length(); i++) {
			l.answerPackets.add(AnswerPacket.fromJSON(a.getJSONObject(i)));
		}
		return l;
	}
}
