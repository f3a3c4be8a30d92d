/*
 * Checks how the engine republishes events: subscriptions that bind or unbind topics for a client,
 * DATA_SYNC replays of stored events, and DATA_SYNCHRONIZE replays paced by a rate per stream.
 * Tests compare the event ids a client receives with ids read straight from the data_events table
 * over the same range. The range ends come from the engine's lastClosedID, moved by a daily reset,
 * and the id of an issue event waited for just before.
 */
package com.gardevex.eqms.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardevex.eqms.core.Global;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Subscriptions and the replay of stored events: DATA_SYNC and DATA_SYNCHRONIZE. */
public class TestReplay {

	/**
	 * Synced once for the class with 500 and shared by every test.
	 */
	static Branch branch;

	@BeforeClass
	public static void configure() throws Exception {
		branch = Branch.synced(500);
	}

	/** Issues a ticket and waits until its event is published, so it is the last published one. */
	static long issueAndWaitForItsEvent(EngineClient client) throws Exception {
		// Binding first means the issue event cannot be published before the client listens for
		// it.
		client.bind("EVENTS");
		long ticket = client.command("TICKET_ISSUE", branch.issue(2)).getLong("ticket_id");
		EngineClient.Message event = client.take(m -> m.routingKey.equals("EVENTS") && m.body.has("ticket_id")
				&& m.body.getLong("ticket_id") == ticket, 5000);
		assertNotNull("issue not published", event);
		// The engine's last published id must equal this event's id, which lets it serve as the
		// upper end of a stored-event range.
		assertEquals(event.body.getLong("event_id"), (long) Global.lastPublishedEventID);
		return event.body.getLong("event_id");
	}

	/** Ids of the stored events from (after) one id up to another. */
	static List<Long> storedEvents(long after, long upTo) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		// The range is open below and closed above, so storedEvents(a, a) is empty and
		// back-to-back ranges never share an id.
		try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/eqms", "root", "");
				ResultSet rs = db.createStatement().executeQuery("SELECT id FROM data_events WHERE id > " + after + " AND id <= " + upTo + " ORDER BY id")) {
			while (rs.next()) ids.add(rs.getLong(1));
		}
		return ids;
	}

	/** Event ids that arrive on a topic until the last expected one, or nothing for a while. */
	static List<Long> received(EngineClient client, String topic, long last) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		// Stops at the expected last id, or once 5000 passes with no publication, so a missing
		// event gives a shorter list and a failed comparison instead of a hang.
		for (EngineClient.Message m; (m = client.publication(topic, 5000)) != null;) {
			ids.add(m.body.getLong("event_id"));
			if (m.body.getLong("event_id") == last) break;
		}
		return ids;
	}

	@Test
	public void subscriptionsBindAndUnbind() throws Exception {
		try (EngineClient client = new EngineClient()) {
			String topic = "COUNTER_STATUS." + branch.counter(1);
			client.command("COUNTER_OPEN", branch.open(1, 1));
			try (EngineClient watcher = new EngineClient()) {
				watcher.bind(topic);
				client.command("COUNTER_OPEN", branch.open(2, 2));
				assertNotNull("status not published", watcher.publication(topic, 5000));
			}
			JSONObject params = new JSONObject().put("topic", "counter_status").put("counter_id", branch.counter(1));
			// Creating the subscription returns the topic it bound and publishes the last status
			// again, with no further command.
			assertEquals(topic, client.command("SUBSCRIPTION_CREATE", params).getString("topic"));
			assertNotNull("last status not published again", client.publication(topic, 5000));

			assertEquals(topic, client.command("SUBSCRIPTION_DELETE", params).getString("topic"));
			client.command("COUNTER_CLOSE", branch.counterParams(2));
			// After the delete, closing counter 2 must bring nothing on that topic within 2000.
			assertNull(client.publication(topic, 2000));

			JSONObject calling = new JSONObject().put("topic", "events").put("filter", "CALLING");
			assertEquals("EVENTS.CALLING", client.command("SUBSCRIPTION_CREATE", calling).getString("topic"));
			client.command("TICKET_ISSUE", branch.issue(1));
			client.command("TICKET_CALL", branch.counterParams(1));
			assertNotNull(client.publication("EVENTS.CALLING", 5000));
			client.command("TICKET_SERVE", branch.counterParams(1));
			assertEquals("EVENTS.CALLING", client.command("SUBSCRIPTION_DELETE", calling).getString("topic"));
			long next = client.command("TICKET_ISSUE", branch.issue(1)).getLong("ticket_id");
			client.command("TICKET_CALL", branch.counterParams(1));
			// Filtering on the new ticket's id keeps an older CALLING message from counting here.
			assertNull(client.take(m -> m.routingKey.equals("EVENTS.CALLING") && m.body.optLong("ticket_id") == next, 2000));
			client.command("TICKET_SERVE", branch.counterParams(1));
			client.command("COUNTER_CLOSE", branch.counterParams(1));

			// An unknown topic name is refused with UNKNOWN_EXCEPTION.
			assertEquals("UNKNOWN_EXCEPTION", client.error("SUBSCRIPTION_CREATE", new JSONObject().put("topic", "weather")));
		}
	}

	@Test
	public void dataSyncReplaysEveryEventOnceSplitAtTheLastClosed() throws Exception {
		try (EngineClient client = new EngineClient()) {
			long cancelled = client.command("TICKET_ISSUE", branch.issue(2)).getLong("ticket_id");
			client.command("TICKET_CANCEL", new JSONObject().put("ticket_id", cancelled));
			EngineClient.dailyReset();
			long closed = Global.lastClosedID;
			assertTrue(closed > 0);
			long last = issueAndWaitForItsEvent(client);

			try (EngineClient replay = new EngineClient()) {
				// From 0, ids up to the closed one arrive on HISTORY-<queue> and the rest up to
				// the last issue on SESSION_HISTORY-<queue>, each once and in id order.
				replay.command("DATA_SYNC", new JSONObject().put("last_event_id", 0));
				assertEquals(storedEvents(0, closed), received(replay, "HISTORY-" + replay.queue, closed));
				assertEquals(storedEvents(closed, last), received(replay, "SESSION_HISTORY-" + replay.queue, last));
			}
			try (EngineClient level = new EngineClient()) {
				// A client already level with the last id gets no replay, only the next live event
				// on EVENTS.
				level.command("DATA_SYNC", new JSONObject().put("last_event_id", last));
				long next = issueAndWaitForItsEvent(client);
				assertEquals(next, level.publication("EVENTS", 5000).body.getLong("event_id"));
			}
			try (EngineClient ahead = new EngineClient()) {
				ahead.command("DATA_SYNC", new JSONObject().put("last_event_id", Global.lastPublishedEventID + 100));
				assertNull(ahead.take(m -> true, 2000));
			}
		}
	}

	@Test
	public void dataSynchronizeSendsAtItsRateAndResumesWhenTheClientIsReady() throws Exception {
		try (EngineClient client = new EngineClient()) {
			EngineClient.dailyReset();
			long closed = Global.lastClosedID;
			issueAndWaitForItsEvent(client);
			long last = issueAndWaitForItsEvent(client);
			List<Long> live = storedEvents(closed, last);
			// History starts three ids below the closed one, so at most three history events are
			// expected.
			List<Long> history = storedEvents(closed - 3, closed);

			try (EngineClient reporting = new EngineClient()) {
				JSONObject answer = reporting.command("DATA_SYNCHRONIZE", new JSONObject().put("last_event_id", 0)
						.put("last_history_event_id", closed - 3).put("data_rate_live", 1).put("data_rate_history", 2));
				assertEquals(reporting.queue, answer.getString("data_sender_id"));
				List<Long> liveReceived = new ArrayList<Long>(), historyReceived = new ArrayList<Long>();
				// Each pass drains messages until one second passes with none, then marks both
				// streams ready. With rates 1 and 2, pass 0 holds one live and two history events;
				// with three history and two live events the rest come in pass 1, and the
				// remaining passes, capped at one per expected event, get nothing.
				for (int pass = 0; pass < live.size() + history.size(); pass++) {
					for (EngineClient.Message m; (m = reporting.take(any -> true, 1000)) != null;)
						(m.routingKey.startsWith("HISTORY") ? historyReceived : liveReceived).add(m.body.getLong("event_id"));
					if (pass == 0) {
						assertEquals(history.subList(0, 2), historyReceived);
						assertEquals(live.subList(0, 1), liveReceived);
					}
					reporting.command("DATA_SYNCHRONIZE_UPDATE", new JSONObject().put("data_sender_id", reporting.queue)
							.put("data_live_ready", true).put("data_history_ready", true));
				}
				assertEquals(history, historyReceived);
				assertEquals(live, liveReceived);
			}
		}
	}
}
