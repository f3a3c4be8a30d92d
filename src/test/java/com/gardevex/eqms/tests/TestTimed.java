/*
 * Checks timed behaviour with timers shortened through CONFIGURATION_SYNC: auto-logoff warnings
 * and logoffs, idle and wait alerts on a counter's status topic, the logout of a device that never
 * acks heartbeats, the daily reset and the set-time call. timers writes the configuration, the
 * After method switches every timer off again, and alert waits for one named event on a counter's
 * topic.
 */
package com.gardevex.eqms.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardevex.eqms.core.internal.DeviceList;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Timed events (auto-logoff, idle and wait alerts), the heartbeat timeout and the daily reset. */
public class TestTimed {

	/**
	 * Synced once with 700, the value timers also sends as last_sync_id.
	 */
	static Branch branch;

	@BeforeClass
	public static void configure() throws Exception {
		branch = Branch.synced(700);
	}

	/** Enables the timers given, with short times: auto-logoff 2 s then 2 s, idle 2 s, wait 3 s. */
	static void timers(EngineClient client, boolean autoLogoff, boolean idle, boolean wait) throws Exception {
		// The three flags go in as the strings "true" or "false"; notifications and auto-next are
		// switched off on every call.
		JSONObject tsu = new JSONObject().put("AUTO_LOGOFF_ENABLED", String.valueOf(autoLogoff)).put("AUTO_LOGOFF_TIME", "2")
				.put("AUTO_LOGOFF_WARNING_TIME", "2").put("NOTIFICATION_ENABLED", "False").put("NOTIFICATIONON_FIRSTISSUE", "False")
				.put("NOTIFICATION_HIDETIME", "0").put("LOCAL_WAIT_ALERT_ENABLED", String.valueOf(wait)).put("LOCAL_WAIT_ALERT_TIME", "3")
				.put("IDLE_TIME_ALERT_ENABLED", String.valueOf(idle)).put("IDLE_TIME_ALERT_TIME", "2").put("AUTONEXT_ENABLED", "False");
		client.command("CONFIGURATION_SYNC", new JSONObject().put("last_sync_id", 700).put("eQPortal_SoftTSUConfiguration", new JSONArray().put(tsu)));
	}

	@After
	public void timersOff() throws Exception {
		try (EngineClient client = new EngineClient()) {
			timers(client, false, false, false);
		}
	}

	static EngineClient.Message alert(EngineClient client, int counter, String name, long timeoutMillis) throws Exception {
		String topic = "COUNTER_STATUS." + branch.counter(counter);
		// Returns the first message on that counter's status topic with the given event name, or
		// null if none comes in time.
		return client.take(m -> m.routingKey.equals(topic) && m.body.getString("event_name").equals(name), timeoutMillis);
	}

	@Test
	public void anIdleCounterIsWarnedThenLoggedOff() throws Exception {
		try (EngineClient client = new EngineClient()) {
			timers(client, true, false, false);
			client.bind("COUNTER_STATUS." + branch.counter(1));
			client.command("COUNTER_OPEN", branch.open(1, 1));
			EngineClient.Message warning = alert(client, 1, "COUNTER_AUTOLOGOFF_WARNING", 6000);
			assertNotNull("no warning", warning);
			assertEquals(2, warning.body.getInt("interval"));
			assertNotNull("no logoff", alert(client, 1, "COUNTER_AUTOLOGOFF", 6000));
			client.command("COUNTER_CLOSE", branch.counterParams(1));
		}
	}

	@Test
	public void stopStartsTheTimeAgainAndACloseDropsIt() throws Exception {
		try (EngineClient client = new EngineClient()) {
			timers(client, true, false, false);
			client.bind("COUNTER_STATUS." + branch.counter(2));
			client.command("COUNTER_OPEN", branch.open(2, 2));
			// Stopping at 1.5 s must restart the count: a warning due 2 s after the open would
			// come about 0.5 s after the stop, but it must come at least 1.5 s later.
			Thread.sleep(1500);
			client.command("COUNTER_AUTOLOGOFF_STOP", branch.counterParams(2));
			long stopped = System.currentTimeMillis();
			assertNotNull("no warning", alert(client, 2, "COUNTER_AUTOLOGOFF_WARNING", 6000));
			assertTrue(System.currentTimeMillis() - stopped >= 1500);
			client.command("COUNTER_CLOSE", branch.counterParams(2));
			// Closing the counter drops the pending logoff, so none arrives within 5000.
			assertNull(alert(client, 2, "COUNTER_AUTOLOGOFF", 5000));
		}
	}

	@Test
	public void idleAndWaitAlertsComeWithTheirIntervals() throws Exception {
		try (EngineClient client = new EngineClient()) {
			timers(client, false, true, true);
			client.bind("COUNTER_STATUS." + branch.counter(1));
			client.command("COUNTER_OPEN", branch.open(1, 1));
			EngineClient.Message idle = alert(client, 1, "COUNTER_IDLETIME_ALERT", 6000);
			assertNotNull("no idle alert", idle);
			assertEquals(2, idle.body.getInt("interval"));

			JSONObject counter = branch.counterParams(1);
			long ticket = client.command("TICKET_ISSUE", branch.issue(1)).getLong("ticket_id");
			client.command("TICKET_CALL", counter);
			client.command("TICKET_WAIT", counter);
			assertNotNull("no wait alert", alert(client, 1, "COUNTER_WAITTIME_ALERT", 6000));
			// Two alerts for the same waiting ticket show the wait alert repeats.
			assertNotNull("no second wait alert", alert(client, 1, "COUNTER_WAITTIME_ALERT", 6000));
			client.command("TICKET_RECALL", new JSONObject(counter.toString()).put("ticket_id", ticket));
			client.command("TICKET_SERVE", counter);
			client.command("COUNTER_CLOSE", counter);
		}
	}

	@Test
	public void aDeviceThatStopsAckingIsLoggedOut() throws Exception {
		try (EngineClient client = new EngineClient()) {
			String key = client.logon("").getString("access_key");
			long end = System.currentTimeMillis() + 60000;
			while (DeviceList.getInstance().get(key) != null && System.currentTimeMillis() < end) Thread.sleep(1000);
			assertNull("still logged on", DeviceList.getInstance().get(key));
		}
	}

	/**
	 * Reads a ticket's row, fails unless it is closed, then returns its current state id.
	 */
	static int state(long ticket) throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/eqms", "root", "");
				ResultSet rs = db.createStatement().executeQuery("SELECT current_state_id, closed FROM data_tickets WHERE id = " + ticket)) {
			rs.next();
			assertEquals(1, rs.getInt(2));
			return rs.getInt(1);
		}
	}

	@Test
	public void theDailyResetClosesTheBranchAndStartsNumberingAgain() throws Exception {
		try (EngineClient client = new EngineClient()) {
			JSONObject c1 = branch.counterParams(1), c2 = branch.counterParams(2);
			client.command("COUNTER_OPEN", branch.open(1, 1));
			client.command("COUNTER_OPEN", branch.open(2, 2));
			// Four tickets in different positions: one called then set to wait, one being called
			// at counter 1, a category-3 one called at counter 2 with no matter, and one only
			// issued.
			long waiting = client.command("TICKET_ISSUE", branch.issue(1)).getLong("ticket_id");
			client.command("TICKET_CALL", c1);
			client.command("TICKET_WAIT", c1);
			long called = client.command("TICKET_ISSUE", branch.issue(1)).getLong("ticket_id");
			client.command("TICKET_CALL", c1);
			long withoutMatter = client.command("TICKET_ISSUE", branch.issue(3)).getLong("ticket_id");
			client.command("TICKET_CALL", c2);
			long issued = client.command("TICKET_ISSUE", branch.issue(1)).getLong("ticket_id");
			client.bind("SYSTEM_EVENTS");

			EngineClient.dailyReset();

			assertEquals("SYSTEM_RESET", client.publication("SYSTEM_EVENTS", 5000).body.getString("event_name"));
			// The reset closes all four; the waiting ticket and the matter-less one end in one
			// state, the called and never-called ones each in another.
			assertEquals(7, state(waiting));
			assertEquals(5, state(called));
			assertEquals(7, state(withoutMatter));
			assertEquals(9, state(issued));
			assertEquals("COUNTER_IDLE", client.command("COUNTER_OPEN", branch.open(1, 1)).getString("counter_state"));
			// Numbering starts again at 1 after the reset.
			assertEquals(1, client.command("TICKET_ISSUE", branch.issue(1)).getInt("ticket_number"));
			client.command("TICKET_CALL", c1);
			client.command("COUNTER_CLOSE", c1);
		}
	}

	@Test
	public void setTimeRunsTheClockScriptOfAnArmbox() throws Exception {
		java.nio.file.Path log = java.nio.file.Paths.get("/tmp/eqms-settime.log");
		// The log is removed first, so the only line read back is the one this call writes.
		java.nio.file.Files.deleteIfExists(log);
		long time = 1797055200000L;
		try (EngineClient client = new EngineClient()) {
			client.command("SYSTEM_SETTIME", new JSONObject().put("time", time));
		}
		// The expected line is the time formatted in this JVM's default time zone, with a plus
		// sign between date and time.
		String expected = new java.text.SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").format(new java.util.Date(time));
		assertEquals(java.util.Collections.singletonList(expected), java.nio.file.Files.readAllLines(log));
	}
}
