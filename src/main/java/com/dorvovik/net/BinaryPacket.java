/*
 * Carries a type string and raw bytes, and converts them to and from a JSON object whose "packet"
 * is "binary" and whose "data" holds the bytes as Base64.
 */
package com.dorvovik.net;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A typed byte payload. Every exchange with the server that is not an answer is one.
 */
public class BinaryPacket extends ReactorPacket {
	private String binaryType;
	private byte[] binaryData;

	public BinaryPacket(String binary_type, byte[] data) {
		binaryType = binary_type;
		// A null payload becomes an empty array, so the getters and the Base64 encoding never see
		// null.
		binaryData = data != null ? data : new byte[0];
	}

	public String getBinaryType() {
		return binaryType;
	}

	public byte[] getBinaryData() {
		return binaryData;
	}

	public String getDataString() {
		return new String(binaryData, StandardCharsets.UTF_8);
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("packet", "binary");
		json.put("type", binaryType);
		json.put("data", Base64.getEncoder().encodeToString(binaryData));
		return json;
	}

	public static BinaryPacket fromJSON(JSONObject json) throws JSONException {
		// A missing "data" decodes from "" to an empty array, while a missing "type" throws.
		return new BinaryPacket(json.getString("type"), Base64.getDecoder().decode(json.optString("data", "")));
	}
}
