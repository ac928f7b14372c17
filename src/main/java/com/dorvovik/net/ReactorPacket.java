package com.dorvovik.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A packet exchanged with the server. On the wire each packet is one line of JSON.
 */
public abstract class ReactorPacket {

	public abstract JSONObject toJSON() throws JSONException;

	public static ReactorPacket fromJSON(JSONObject json) throws JSONException {
		if ("binary".equals(json.optString("packet"))) {
			return BinaryPacket.fromJSON(json);
		}
		return AnswerPacket.fromJSON(json);
	}
}
