/*
 * Sends each kind of answer packet, plus a binary packet, through JSON text and back. It checks
 * that type, section and id, and the value string all survive. It also checks that nested answers
 * inside composites are found by id both before and after transport.
 */
package com.dorvovik.net;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

public class AnswerPacketTest {

	private static ReactorPacket wire(ReactorPacket p) throws Exception {
		// Serializes to JSON text and parses it again, so each packet takes the same path it would
		// over the network.
		return ReactorPacket.fromJSON(new JSONObject(p.toJSON().toString()));
	}

	@Test
	public void everyAnswerKindSurvivesTheWireAndNestedAnswersAreFound() throws Exception {
		AnswerPacket choice = new AnswerPacket(AnswerPacket.TYPE_CHOICE, "s", "q1", 2);
		AnswerPacket numeric = new AnswerPacket(AnswerPacket.TYPE_NUMERIC, "s", "q2", 0);
		AnswerPacket text = new AnswerPacket("s", "q3", "a, \"b\"\nc");
		AnswerPacket date = new AnswerPacket("s", "q4", new Date(1767225600000L));
		AnswerPacket multi = new AnswerPacket("s", "q5", new int[] { 1, 2, 3 }, new boolean[] { true, false, true });
		AnswerPacket inner = new AnswerPacket("s", "q7", new AnswerPacket[] { text, multi });
		AnswerPacket composite = new AnswerPacket("s", "q6", new AnswerPacket[] { choice, null, inner });
		// The last packet is a text answer with a null value, which must also survive the round
		// trip.
		for (AnswerPacket ap : new AnswerPacket[] { choice, numeric, text, date, multi, composite, new AnswerPacket("s", "q8", (String) null) }) {
			AnswerPacket back = (AnswerPacket) wire(ap);
			assertEquals(ap.getType(), back.getType());
			assertEquals(ap.answerSection + "/" + ap.answerId, back.answerSection + "/" + back.answerId);
			assertEquals(ap.getValueString(), back.getValueString());
		}
		// The composite's value joins its children's values with commas in order and skips the
		// null child. The multi answer contributes only its selected items 1 and 3, and the text
		// keeps its comma, quotes and newline as they are.
		assertEquals("2,a, \"b\"\nc,1,3", composite.getValueString());

		AnswerPacket back = (AnswerPacket) wire(composite);
		// The null child keeps its position after transport.
		assertNull(back.ansPackets[1]);
		assertSame(multi, composite.getAnswerPacketWithObjectId("q5"));
		// The search by id includes the composite itself, not only its children.
		assertSame(composite, composite.getAnswerPacketWithObjectId("q6"));
		assertEquals("1,3", back.getAnswerPacketWithObjectId("q5").getValueString());
		assertNull(back.getAnswerPacketWithObjectId("q9"));
		assertNull(back.getAnswerPacketWithObjectId(null));

		byte[] bytes = { -1, -2, 62, 0 }; // base64 "//4+AA=="
		BinaryPacket bp = (BinaryPacket) wire(new BinaryPacket("resource", bytes));
		assertEquals("resource", bp.getBinaryType());
		assertTrue(Arrays.equals(bytes, bp.getBinaryData()));
		// Null binary data comes back as an empty array, not null.
		assertEquals(0, ((BinaryPacket) wire(new BinaryPacket("msg", null))).getBinaryData().length);
	}
}
