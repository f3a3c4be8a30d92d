/*
 * Covers the ticket commands: numbering from category, priority and global pools, refusals, the
 * order in which a counter calls, state changes, matters, workflows and publications. Tests open
 * counters, issue and call through one client and close the counters at the end. Temporary
 * configuration is undone in finally blocks, and serveWaiting drains tickets left uncalled.
 */
package com.gardevex.eqms.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ticket jobs. Counter 1 is operator 1's (category 1 only), counter 2 operator 2's (single window:
 * every category, in the calling profile's order). Each test leaves no ticket waiting.
 */
public class TestTicket {

	/**
	 * Synced once with 300, the same value every CONFIGURATION_SYNC below sends as last_sync_id.
	 */
	static Branch branch;

	@BeforeClass
	public static void configure() throws Exception {
		branch = Branch.synced(300);
	}

	static JSONObject counter(int n) {
		return branch.counterParams(n);
	}

	/**
	 * Copies params through their JSON text before adding the key, so the caller's object, often
	 * reused for later commands, is unchanged.
	 */
	static JSONObject with(JSONObject params, String key, Object value) {
		return new JSONObject(params.toString()).put(key, value);
	}

	static JSONObject current(JSONObject reply) {
		return reply.getJSONObject("current_counter_status");
	}

	@Test
	public void issueNumbersFromThePriorityGlobalOrCategoryPool() throws Exception {
		try (EngineClient client = new EngineClient()) {
			JSONObject first = client.command("TICKET_ISSUE", branch.issue(2).put("payload", "[\"x\"]"));
			assertEquals(first.getInt("ticket_number") + 1, client.command("TICKET_ISSUE", branch.issue(2)).getInt("ticket_number"));
			// The formatted number is B, a dash and four digits, so 12 becomes "B-0012".
			assertEquals("B-" + String.format("%04d", first.getInt("ticket_number")), first.getString("ticket_number_f"));
			assertEquals("Z", client.command("TICKET_ISSUE", branch.issue(2).put("prefix", "Z")).getString("ticket_prefix"));

			long created = client.command("TICKET_CREATE", branch.issue(2)).getLong("ticket_id");
			// Issuing by ticket_id issues the ticket TICKET_CREATE made instead of a new one.
			assertEquals(created, client.command("TICKET_ISSUE", new JSONObject().put("ticket_id", created)).getLong("ticket_id"));

			client.command("CONFIGURATION_SYNC", new JSONObject().put("last_sync_id", 300).put("eQPortal_TicketPriorityLevel",
					new JSONArray().put(Branch.row("id", 37, "seq_start", 700, "seq_end", 701))));
			int[] numbers = new int[3];
			for (int i = 0; i < 3; i++)
				numbers[i] = client.command("TICKET_ISSUE", branch.issue(2).put("priority", 37)).getInt("ticket_number");
			// Level 37 owns only numbers 700 and 701, so the third issue wraps back to 700.
			assertEquals("[700, 701, 700]", java.util.Arrays.toString(numbers));

			JSONObject global = Branch.row("id", "GLOBAL", "seq_start", 900, "seq_end", 999, "enabled", "True",
					"OPERATIONAL_CONTEXT", "USER", "TRANSFER_REASON_ENABLED", "False");
			client.command("CONFIGURATION_SYNC", new JSONObject().put("last_sync_id", 300)
					.put("eQPortal_CategoryGlobalSettings", new JSONArray().put(global)));
			try {
				// An enabled global pool from 900 to 999 takes over numbering, so the next
				// category-2 issue is 900.
				assertEquals(900, client.command("TICKET_ISSUE", branch.issue(2)).getInt("ticket_number"));
			} finally {
				// The same row goes back with action delete even if the assertion fails, so later
				// issues use the category pools again.
				client.command("CONFIGURATION_SYNC", new JSONObject().put("last_sync_id", 300)
						.put("eQPortal_CategoryGlobalSettings", new JSONArray().put(global.put("action", "delete"))));
			}
			serveWaiting(client);
		}
	}

	/** Calls and serves at counter 2 every ticket still waiting. */
	static void serveWaiting(EngineClient client) throws Exception {
		client.command("COUNTER_OPEN", branch.open(2, 2));
		// Uses request so the loop can read the reply type and stop at the first error answer;
		// each successful call is served before the next one.
		while (!client.request("command", "TICKET_CALL", counter(2)).type.equals("error"))
			client.command("TICKET_SERVE", counter(2));
		client.command("COUNTER_CLOSE", counter(2));
	}

	@Test
	public void issueRefusals() throws Exception {
		try (EngineClient client = new EngineClient()) {
			assertEquals("CATEGORY_NOT_FOUND", client.error("TICKET_ISSUE", new JSONObject().put("category_name", "NONE")));
			assertEquals("UNKNOWN_EXCEPTION", client.error("TICKET_ISSUE", new JSONObject()));
			assertEquals("UNKNOWN_EXCEPTION", client.error("TICKET_CREATE", new JSONObject()));

			// Deleting category 2's pool row straight from the database makes the next issue fail
			// with POOL_NOT_DEFINED.
			try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/eqms", "root", "");
					PreparedStatement delete = db.prepareStatement("DELETE FROM conf_pools WHERE pool_id = ? AND pool_type = 'CATEGORY'")) {
				delete.setString(1, branch.categoryName(2));
				delete.executeUpdate();
			}
			assertEquals("POOL_NOT_DEFINED", client.error("TICKET_ISSUE", branch.issue(2)));

			// Open and close times both at 00:00 leave the branch closed, so issue and create are
			// refused.
			JSONObject closed = new JSONObject().put("BRANCH_OPEN_TIME_HOUR", "0").put("BRANCH_OPEN_TIME_MINUTE", "0")
					.put("BRANCH_CLOSE_TIME_HOUR", "0").put("BRANCH_CLOSE_TIME_MINUTE", "0");
			client.command("CONFIGURATION_SYNC", new JSONObject().put("last_sync_id", 300).put("eQPortal_BranchShift", new JSONArray().put(closed)));
			try {
				assertEquals("BRANCH_IS_CLOSED", client.error("TICKET_ISSUE", branch.issue(1)));
				assertEquals("BRANCH_IS_CLOSED", client.error("TICKET_CREATE", branch.issue(1)));
			} finally {
				// The branch configuration is applied again whether or not the asserts pass.
				branch.apply(client);
			}
		}
	}

	@Test
	public void callTakesPriorityThenTheOrderThenIssueTime() throws Exception {
		try (EngineClient client = new EngineClient()) {
			client.command("COUNTER_OPEN", branch.open(2, 2));
			long second = client.command("TICKET_ISSUE", branch.issue(2)).getLong("ticket_id");
			long first = client.command("TICKET_ISSUE", branch.issue(1)).getLong("ticket_id");
			long priority = client.command("TICKET_ISSUE", branch.issue(2).put("priority", 1)).getLong("ticket_id");
			// Issued as category 2, category 1, then category 2 with priority 1; counter 2 calls
			// the priority ticket, then category 1 ahead of the older category-2 ticket.
			for (long expected : new long[] { priority, first, second })
				assertEquals(expected, current(client.command("TICKET_CALL", counter(2))).getLong("ticket_id"));
			assertEquals("TICKET_NOT_FOUND", client.error("TICKET_CALL", counter(2)));
			client.command("COUNTER_CLOSE", counter(2));
		}
	}

	@Test
	public void ticketMovesAsTheStateChartSays() throws Exception {
		try (EngineClient client = new EngineClient()) {
			JSONObject c1 = counter(1);
			client.command("COUNTER_OPEN", branch.open(1, 1));
			JSONObject issued = client.command("TICKET_ISSUE", branch.issue(1));
			long ticket = issued.getLong("ticket_id");
			assertEquals("COUNTER_CALLING", current(client.command("TICKET_CALL", c1)).getString("state"));
			assertEquals("COUNTER_CALLING", current(client.command("TICKET_REPEAT", c1)).getString("state"));
			assertEquals("COUNTER_IDLE", current(client.command("TICKET_WAIT", c1)).getString("state"));
			assertEquals("COUNTER_CALLING", current(client.command("TICKET_RECALL", with(c1, "ticket_id", ticket))).getString("state"));
			assertEquals("COUNTER_IDLE", current(client.command("TICKET_NOSHOW", c1)).getString("state"));
			JSONObject byNumber = with(with(c1, "ticket_number", issued.getInt("ticket_number")), "ticket_prefix", "A");
			// A random call by number and prefix brings the no-showed ticket back to the counter.
			assertEquals(ticket, current(client.command("TICKET_RANDOMCALL", byNumber)).getLong("ticket_id"));
			assertEquals("COUNTER_IDLE", current(client.command("TICKET_SERVE", c1)).getString("state"));
			assertEquals("TICKET_NOT_FOUND", client.error("TICKET_SERVE", c1));
			// A served ticket cannot be cancelled and is answered with UNKNOWN_STATE_FOUND.
			assertEquals("UNKNOWN_STATE_FOUND", client.error("TICKET_CANCEL", new JSONObject().put("ticket_id", ticket)));

			JSONObject other = client.command("TICKET_ISSUE", branch.issue(1));
			JSONObject cancel = new JSONObject().put("ticket_id", other.getLong("ticket_id"));
			assertEquals(other.getInt("ticket_number"), client.command("TICKET_CANCEL", cancel).getInt("ticket_number"));
			// The first cancel returns the ticket's number; a second cancel of the same ticket is
			// refused.
			assertEquals("TICKET_ALREADY_CANCEL", client.error("TICKET_CANCEL", cancel));

			JSONObject waiting = client.command("TICKET_ISSUE", branch.issue(1));
			byNumber = with(with(c1, "ticket_number", waiting.getInt("ticket_number")), "ticket_prefix", "A");
			assertEquals(waiting.getLong("ticket_id"), current(client.command("TICKET_RANDOMCALL", byNumber)).getLong("ticket_id"));
			client.command("COUNTER_CLOSE", c1);
		}
	}

	@Test
	public void mattersAreAddedOnceAndRequiredWhereTheCategorySaysSo() throws Exception {
		try (EngineClient client = new EngineClient()) {
			JSONObject c2 = counter(2);
			client.command("COUNTER_OPEN", branch.open(2, 2));
			client.command("TICKET_ISSUE", branch.issue(3));
			client.command("TICKET_CALL", c2);
			// This category's ticket cannot be served until a matter is added.
			assertEquals("TICKET_MATTER_REQUIRED", client.error("TICKET_SERVE", c2));
			JSONObject matter = with(c2, "matter_id", branch.matter(3));
			JSONObject added = current(client.command("TICKET_ADDMATTER", matter));
			assertEquals(branch.matter(3), added.getJSONArray("selected_matters").getJSONObject(0).getInt("matter_id"));
			assertEquals("TICKET_MATTER_ALREADYSELECTED", client.error("TICKET_ADDMATTER", matter));
			assertEquals("TICKET_NOSHOW_NOTALLOWED_MATTERSELECTED", client.error("TICKET_NOSHOW", c2));
			assertEquals("COUNTER_IDLE", current(client.command("TICKET_SERVE", c2)).getString("state"));

			// a matter id that names no matter leaves the ticket without a matter code, so it may be no-showed
			client.command("TICKET_ISSUE", branch.issue(3));
			client.command("TICKET_CALL", c2);
			// Sent with request so the test goes on whatever the answer.
			client.request("command", "TICKET_ADDMATTER", with(c2, "matter_id", 9999));
			assertEquals("COUNTER_IDLE", current(client.command("TICKET_NOSHOW", c2)).getString("state"));
			client.command("COUNTER_CLOSE", c2);
		}
	}

	@Test
	public void aWorkflowTicketMovesThroughItsCategories() throws Exception {
		try (EngineClient client = new EngineClient()) {
			client.command("COUNTER_OPEN", branch.open(1, 1));
			client.command("COUNTER_OPEN", branch.open(2, 2));
			JSONObject issued = client.command("TICKET_ISSUE", new JSONObject().put("workflow_id", branch.workflow()));
			JSONObject called = current(client.command("TICKET_CALL", counter(1)));
			assertEquals(issued.getLong("ticket_id"), called.getLong("ticket_id"));
			client.command("TICKET_SERVE", counter(1));

			called = current(client.command("TICKET_CALL", counter(2)));
			// Served at counter 1, the same ticket comes to counter 2 in category 2, keeping its
			// number as a four-digit string.
			assertEquals(branch.categoryName(2), called.getString("ticket_category_name"));
			assertEquals(String.format("%04d", issued.getInt("ticket_number")), called.getString("ticket_number"));
			client.command("TICKET_SERVE", counter(2));
			assertEquals("TICKET_NOT_FOUND", client.error("TICKET_CALL", counter(2)));
			client.command("COUNTER_CLOSE", counter(1));
			client.command("COUNTER_CLOSE", counter(2));
		}
	}

	@Test
	public void startServingIsReachedAndAnswersAsItsMethodSays() throws Exception {
		try (EngineClient client = new EngineClient()) {
			// Start serving answers UNKNOWN, and the next issue shows the engine still handles
			// other actions.
			assertEquals("UNKNOWN", client.error("TICKET_START_SERVING", counter(1)));
			assertEquals("CATEGORY_NOT_FOUND", client.error("TICKET_ISSUE", new JSONObject().put("category_name", "NONE")));
		}
	}

	@Test
	public void issueAndCallArePublished() throws Exception {
		try (EngineClient client = new EngineClient()) {
			client.command("COUNTER_OPEN", branch.open(1, 1));
			client.command("COUNTER_OPEN", branch.open(2, 2));
			// All four topics are bound before the issue so none of its publications is missed.
			for (String topic : new String[] { "TICKET_ISSUE", "EVENTS", "EVENTS.CALLING", "COUNTER_STATUS." + branch.counter(2) })
				client.bind(topic);
			JSONObject issued = client.command("TICKET_ISSUE", branch.issue(1));
			EngineClient.Message issue = client.publication("TICKET_ISSUE", 5000);
			assertNotNull("no TICKET_ISSUE", issue);
			client.command("TICKET_CALL", counter(1));
			EngineClient.Message call = client.take(m -> m.routingKey.equals("EVENTS.CALLING"), 5000);
			assertNotNull("no EVENTS.CALLING", call);
			assertEquals("TICKET_CALL", call.body.getString("event_name"));
			assertNotNull("no EVENTS", client.take(m -> m.routingKey.equals("EVENTS") && m.body.getString("event_name").equals("TICKET_CALL"), 5000));
			assertNotNull("no counter status", client.publication("COUNTER_STATUS." + branch.counter(2), 5000));
			client.command("TICKET_SERVE", counter(1));
			client.command("COUNTER_CLOSE", counter(1));
			client.command("COUNTER_CLOSE", counter(2));
			// The issue publication carries the number as a string, parsed here to compare with
			// the issue reply.
			assertEquals(issued.getInt("ticket_number"), Integer.parseInt(issue.body.getString("ticket_number")));
		}
	}
}
