/*
 * Exercises counter commands against one branch synced once at base 200: counters 201 to 203 are
 * numbered 21 to 23, and the operators are op201 to op203. Each test makes its own EngineClient
 * and, on its success path, closes every counter it opened. This matters because the tests share
 * the static branch and the engine, and JUnit fixes no order between them.
 */
package com.gardevex.eqms.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Counter jobs: open, close, category, activities, auto-logoff stop, and what is published. */
public class TestCounter {

	static Branch branch;

	@BeforeClass
	public static void configure() throws Exception {
		// Synced once for the class through a client that is closed straight away; the
		// configuration stays in the engine.
		branch = Branch.synced(200);
	}

	private static String state(JSONObject reply) {
		// Throws a JSONException when the reply lacks current_counter_status or its state.
		return reply.getJSONObject("current_counter_status").getString("state");
	}

	@Test
	public void openReportsTheStatusAndAgainForTheSameOperator() throws Exception {
		try (EngineClient client = new EngineClient()) {
			JSONObject open = client.command("COUNTER_OPEN", branch.open(1, 1));
			assertEquals("COUNTER_IDLE", open.getString("counter_state"));
			// Category 201 is default_category in the calling profile that operator 1 and counter
			// 1 are synced with.
			assertEquals(branch.category(1), open.getJSONObject("current_counter_status").getInt("category_id"));
			assertTrue(open.getJSONArray("activities").toString().contains("Break " + branch.base));
			// A second open by the same operator is answered with a reply, not an error.
			JSONObject again = client.command("COUNTER_OPEN", branch.open(1, 1));
			assertEquals(branch.counter(1), again.getInt("counter_id"));
			assertEquals("COUNTER_IDLE", state(again));

			// Operator 2 is refused while operator 1 holds counter 1. The close that follows frees
			// it for other tests.
			assertEquals("COUNTER_OPENED_BY_OTHER_USER", client.error("COUNTER_OPEN", branch.open(1, 2)));
			client.command("COUNTER_CLOSE", branch.counterParams(1));
		}
	}

	@Test
	public void openByPasswordAloneOrAdMode() throws Exception {
		try (EngineClient client = new EngineClient()) {
			// With no username, the password pw202 alone opens counter number 22, which is id 202.
			JSONObject byPassword = new JSONObject().put("counter_number", branch.counterNumber(2)).put("password", branch.password(2));
			assertEquals(branch.counter(2), client.command("COUNTER_OPEN", byPassword).getInt("counter_id"));
			client.command("COUNTER_CLOSE", branch.counterParams(2));

			// Admode sends a username and no password.
			JSONObject adMode = new JSONObject().put("counter_number", branch.counterNumber(2)).put("admode", 1).put("username", branch.username(2));
			assertEquals(branch.counter(2), client.command("COUNTER_OPEN", adMode).getInt("counter_id"));
			client.command("COUNTER_CLOSE", branch.counterParams(2));
		}
	}

	@Test
	public void openRefusals() throws Exception {
		try (EngineClient client = new EngineClient()) {
			// branch.open builds a new object on each call, so each put changes only that request.
			assertEquals("USER_UNAUTHORIZED", client.error("COUNTER_OPEN", branch.open(2, 1).put("password", "wrong")));
			// 9999 is none of the counter numbers 21 to 23.
			assertEquals("COUNTER_NOT_FOUND", client.error("COUNTER_OPEN", branch.open(2, 1).put("counter_number", 9999)));
			// Operator 3 is synced with profile_id 0, unlike operators 1 and 2.
			assertEquals("COUNTER_PROFILE_NOT_SET", client.error("COUNTER_OPEN", branch.open(3, 3)));
		}
	}

	@Test
	public void closeAndCloseAgain() throws Exception {
		try (EngineClient client = new EngineClient()) {
			client.command("COUNTER_OPEN", branch.open(2, 2));
			assertEquals("COUNTER_CLOSE", state(client.command("COUNTER_CLOSE", branch.counterParams(2))));
			// A repeated close still gets a reply with state COUNTER_CLOSE. Counter 203, which no
			// test opens, is refused.
			assertEquals("COUNTER_CLOSE", state(client.command("COUNTER_CLOSE", branch.counterParams(2))));
			assertEquals("COUNTER_NOT_OPENED", client.error("COUNTER_CLOSE", branch.counterParams(3)));

			// params stays as just counter_id 202, and later calls copy it through toString before
			// adding keys.
			JSONObject params = branch.counterParams(2);
			client.command("COUNTER_OPEN", branch.open(2, 2));
			long ticket = client.command("TICKET_ISSUE", new JSONObject().put("category_name", branch.categoryName(1))).getLong("ticket_id");
			client.command("TICKET_CALL", params);
			client.command("TICKET_WAIT", params);
			// With the called ticket in local wait the close is refused. After a recall by id and
			// a serve, the same close gets a reply.
			assertEquals("COUNTER_TICKETS_IN_LOCALWAIT", client.error("COUNTER_CLOSE", params));
			client.command("TICKET_RECALL", new JSONObject(params.toString()).put("ticket_id", ticket));
			client.command("TICKET_SERVE", params);
			client.command("COUNTER_CLOSE", params);
		}
	}

	@Test
	public void categoryActivitiesAndAutoLogoffStop() throws Exception {
		try (EngineClient client = new EngineClient()) {
			client.command("COUNTER_OPEN", branch.open(1, 1));
			JSONObject params = branch.counterParams(1);
			JSONObject selected = client.command("COUNTER_SELECT_CATEGORY", new JSONObject(params.toString()).put("category_id", branch.category(2)));
			assertEquals(branch.category(2), selected.getJSONObject("current_counter_status").getInt("category_id"));
			assertEquals("CATEGORY_NOT_FOUND", client.error("COUNTER_SELECT_CATEGORY", new JSONObject(params.toString()).put("category_id", 9999)));

			// Ending an activity before any has started is refused.
			assertEquals("ACTIVITY_NOT_STARTED", client.error("COUNTER_END_ACTIVITY", params));
			assertEquals("ACTIVITY_NOT_FOUND", client.error("COUNTER_START_ACTIVITY", new JSONObject(params.toString()).put("activity_id", 9999)));
			// Activity 201 is the branch's BREAK activity.
			JSONObject started = client.command("COUNTER_START_ACTIVITY", new JSONObject(params.toString()).put("activity_id", branch.activity()));
			assertEquals("COUNTER_IDLEACTIVITY", state(started));
			assertEquals(branch.activity(), started.getJSONObject("current_counter_status").getInt("activity_id"));
			assertEquals("COUNTER_IDLE", state(client.command("COUNTER_END_ACTIVITY", params)));

			// Every synced counter has auto_logoff_enabled False, and the stop still replies with
			// the idle state.
			assertEquals("COUNTER_IDLE", state(client.command("COUNTER_AUTOLOGOFF_STOP", params)));
			client.command("COUNTER_CLOSE", params);
		}
	}

	@Test
	public void aTicketWithoutItsMatterHoldsUpAnActivityOrCategoryAndNoConnection() throws Exception {
		try (EngineClient client = new EngineClient()) {
			JSONObject params = branch.counterParams(2);
			client.command("COUNTER_OPEN", branch.open(2, 2));
			// Category 203 has is_matter_required True, and no matter is added before the call.
			client.command("TICKET_ISSUE", branch.issue(3));
			client.command("TICKET_CALL", params);
			// more refusals than the engine has pooled connections
			for (int i = 0; i < 11; i++) {
				// Each pass makes two refused requests, 22 in all.
				assertEquals("TICKET_MATTER_REQUIRED", client.error("COUNTER_START_ACTIVITY", new JSONObject(params.toString()).put("activity_id", branch.activity())));
				assertEquals("TICKET_MATTER_REQUIRED", client.error("COUNTER_SELECT_CATEGORY", new JSONObject(params.toString()).put("category_id", branch.category(1))));
			}
			// Matter 203 is the matter synced for category 203. Once it is added, the close that
			// follows gets a reply.
			client.command("TICKET_ADDMATTER", new JSONObject(params.toString()).put("matter_id", branch.matter(3)));
			assertEquals("COUNTER_CLOSE", state(client.command("COUNTER_CLOSE", params)));
		}
	}

	@Test
	public void counterStatusAndEventsArePublished() throws Exception {
		try (EngineClient client = new EngineClient()) {
			client.command("COUNTER_OPEN", branch.open(1, 1));
			// Bound after counter 1 opens, so only messages published from here on reach this
			// client's queue.
			client.bind("COUNTER_STATUS." + branch.counter(1));
			client.bind("EVENTS");
			client.bind("EVENTS.COUNTER");
			client.command("COUNTER_OPEN", branch.open(2, 2));
			// publication returns null after 5000 ms without a match, hence the assertNotNull.
			EngineClient.Message status = client.publication("COUNTER_STATUS." + branch.counter(1), 5000);
			assertNotNull("no counter status", status);
			assertEquals("publish", status.type);
			// take removes only the matching message, so other events on EVENTS.COUNTER stay
			// queued for later takes.
			EngineClient.Message counterEvent = client.take(m -> m.routingKey.equals("EVENTS.COUNTER")
					&& m.body.getString("event_name").equals("COUNTER_OPEN"), 5000);
			assertNotNull("no counter event", counterEvent);

			client.command("COUNTER_CLOSE", branch.counterParams(2));
			// Matches the routing key EVENTS exactly, not EVENTS.COUNTER.
			EngineClient.Message event = client.publication("EVENTS", 5000);
			assertNotNull("no event", event);
			client.command("COUNTER_CLOSE", branch.counterParams(1));
		}
	}
}
