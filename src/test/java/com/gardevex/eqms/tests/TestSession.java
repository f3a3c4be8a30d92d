/*
 * Exercises device sessions through the engine's request interface: logon keys, heartbeats and
 * their acks, logout, and the answers to malformed requests. A key from logon identifies the
 * device to HEARTBEAT_ACK, whose refreshed count shows whether the engine still holds a session
 * for it.
 */
package com.gardevex.eqms.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gardevex.eqms.core.internal.EQException;
import com.gardevex.eqms.core.internal.ErrorMessage;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;

/** Device sessions, heartbeats and bad requests, through the engine as a client reaches it. */
public class TestSession {

	@Test
	public void logonGivesAKeyThatASecondLogonKeeps() throws Exception {
		try (EngineClient client = new EngineClient()) {
			JSONObject first = client.logon("");
			String key = first.getString("access_key");
			// The key is "key." followed by 18 digits, TES, 32 lowercase hex digits and 4 more
			// digits.
			assertTrue(key, key.matches("key\\.\\d{18}TES[0-9a-f]{32}\\d{4}"));
			assertTrue(first.getInt("beat_interval") > 0);
			assertTrue(first.getInt("beat_interval_timeout") > first.getInt("beat_interval"));
			assertTrue(first.has("engine_time"));
			assertEquals("15.0.9.3", first.getString("engine_version"));

			assertEquals(key, client.logon(key).getString("access_key"));
		}
	}

	@Test
	public void aLoggedOnClientReceivesBeatsAndAcksThem() throws Exception {
		try (EngineClient client = new EngineClient()) {
			JSONObject logon = client.logon("");
			// The timeout is multiplied by 1000 before being passed as the wait, so a beat must
			// arrive within one full timeout period.
			EngineClient.Message beat = client.publication("HEARTBEAT", logon.getInt("beat_interval_timeout") * 1000L);
			assertNotNull("no beat", beat);
			assertEquals("heartbeat", beat.type);
			assertTrue(beat.body.getLong("beat_time") > 0);

			JSONObject ack = client.request("heartbeat", "HEARTBEAT_ACK",
					new JSONObject().put("access_key", logon.getString("access_key"))).body;
			// 1 for a key with a live session, 0 for a key the engine does not know.
			assertEquals(1, ack.getInt("refreshed"));
			ack = client.request("heartbeat", "HEARTBEAT_ACK", new JSONObject().put("access_key", "key.nobody")).body;
			assertEquals(0, ack.getInt("refreshed"));
		}
	}

	@Test
	public void logoutDisconnectsTheDevice() throws Exception {
		try (EngineClient client = new EngineClient()) {
			String key = client.logon("").getString("access_key");
			JSONObject logout = client.command("SECURITY_LOGOUT", new JSONObject().put("access_key", key));
			assertTrue(logout.getLong("disconnected_time") > 0);
			// After logout the same key refreshes nothing.
			JSONObject ack = client.request("heartbeat", "HEARTBEAT_ACK", new JSONObject().put("access_key", key)).body;
			assertEquals(0, ack.getInt("refreshed"));
		}
	}

	@Test
	public void badRequestsAnswerMessageInvalidAndTheEngineGoesOn() throws Exception {
		try (EngineClient client = new EngineClient()) {
			// An unknown message type, a body that is not JSON and an unknown action each get
			// MESSAGE_INVALID.
			EngineClient.Message unknownType = client.request("gossip", "HEARTBEAT_ACK", new JSONObject());
			assertEquals("error", unknownType.type);
			assertEquals("MESSAGE_INVALID", unknownType.body.getString("code"));

			EngineClient.Message notJson = client.send("command", "not json");
			assertEquals("error", notJson.type);
			assertEquals("MESSAGE_INVALID", notJson.body.getString("code"));

			assertEquals("MESSAGE_INVALID", client.error("NO_SUCH_ACTION", new JSONObject()));

			// A normal logon still succeeds afterwards, so none of the bad requests stopped the
			// engine.
			assertTrue(client.logon("").has("access_key"));
		}
	}

	@Test
	public void everyErrorCodeHasItsMessage() throws Exception {
		// Reads every public String constant of ErrorMessage statically and fails, naming the
		// field, if an EQException built from it has no message.
		for (Field field : ErrorMessage.class.getFields())
			if (field.getType() == String.class)
				assertNotNull(field.getName(), new EQException((String) field.get(null)).getMessage());
	}
}
