/*
 * JUnit tests that open two counters, issue a ticket and call it at counter 1, then transfer it by
 * category, operator or counter and check that counter 2 receives it. Setup runs in a fixed order
 * (open, issue, call), so counter 1 holds a called ticket when each test starts. Each test serves
 * the ticket before teardown closes both counters.
 */
package com.gardevex.eqms.tests;

import static org.junit.Assert.assertEquals;

import com.gardevex.eqms.core.models.SystemFieldList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transfers of the ticket that counter 1 (operator 1, category 1) called: the target then calls
 * it at counter 2 (operator 2, single window).
 */
public class TestTransfer {

	/**
	 * Built once for the class and shared by every test.
	 */
	static Branch branch;

	@BeforeClass
	public static void configure() throws Exception {
		branch = Branch.synced(400);
	}

	EngineClient client;

	@Before
	public void openCountersAndCallATicket() throws Exception {
		client = new EngineClient();
		client.command("COUNTER_OPEN", branch.open(1, 1));
		client.command("COUNTER_OPEN", branch.open(2, 2));
		client.command("TICKET_ISSUE", branch.issue(1));
		client.command("TICKET_CALL", branch.counterParams(1));
	}

	@After
	public void closeCounters() throws Exception {
		client.command("COUNTER_CLOSE", branch.counterParams(1));
		client.command("COUNTER_CLOSE", branch.counterParams(2));
		client.close();
	}

	private JSONObject transfer(String action, long target) throws Exception {
		JSONObject reply = client.command(action, branch.counterParams(1).put("target_id", target).put("reason", "moved"));
		// Counter 1 must be idle after any accepted transfer, because the called ticket has left
		// it.
		assertEquals("COUNTER_IDLE", reply.getJSONObject("current_counter_status").getString("state"));
		return reply;
	}

	/** Counter 2 calls the next ticket; returns its current status. */
	private JSONObject callAtCounter2() throws Exception {
		return client.command("TICKET_CALL", branch.counterParams(2)).getJSONObject("current_counter_status");
	}

	private long waitingAtCounter2() throws Exception {
		// Reopening counter 2 is used only to read the waiting count from the reply's
		// counter_status.
		return client.command("COUNTER_OPEN", branch.open(2, 2)).getJSONObject("counter_status").getLong("waiting_tickets");
	}

	@Test
	public void toACategory() throws Exception {
		transfer("TICKET_TRANSFER_CATEGORY", branch.category(2));
		JSONObject called = callAtCounter2();
		assertEquals(branch.categoryName(2), called.getString("ticket_category_name"));
		assertEquals("moved", called.getString("transfer_reason"));
		client.command("TICKET_SERVE", branch.counterParams(2));
	}

	@Test
	public void toACategoryWithANewNumber() throws Exception {
		SystemFieldList.setFieldValue(SystemFieldList.Field.RENEW_TICKETNUMBER_ON_TRANSFER, "1");
		try {
			JSONObject cancelled = client.command("TICKET_ISSUE", branch.issue(2));
			client.command("TICKET_CANCEL", new JSONObject().put("ticket_id", cancelled.getLong("ticket_id")));
			transfer("TICKET_TRANSFER_CATEGORY", branch.category(2));
			// With renumbering on, the transferred ticket takes the number after the ticket just
			// issued and cancelled in category 2; for example, a cancelled 7 makes counter 2 show
			// "0008", zero-padded to four digits.
			assertEquals(String.format("%04d", cancelled.getInt("ticket_number") + 1), callAtCounter2().getString("ticket_number"));
			client.command("TICKET_SERVE", branch.counterParams(2));
		} finally {
			// Resetting to "0" in finally keeps renumbering off for the other tests, even when an
			// assertion fails.
			SystemFieldList.setFieldValue(SystemFieldList.Field.RENEW_TICKETNUMBER_ON_TRANSFER, "0");
		}
	}

	@Test
	public void toAnOperatorCountedForHimAlsoAfterAReload() throws Exception {
		long before = waitingAtCounter2();
		transfer("TICKET_TRANSFER_USER", branch.base + 2);
		assertEquals(before + 1, waitingAtCounter2());
		// The count must still be one higher after the branch is applied again, so the transfer to
		// the operator survives the reload; calling the ticket then brings it back down.
		branch.apply(client);
		assertEquals(before + 1, waitingAtCounter2());
		assertEquals(branch.categoryName(1), callAtCounter2().getString("ticket_category_name"));
		assertEquals(before, waitingAtCounter2());
		client.command("TICKET_SERVE", branch.counterParams(2));
	}

	@Test
	public void toACounter() throws Exception {
		transfer("TICKET_TRANSFER_COUNTER", branch.counter(2));
		assertEquals(branch.categoryName(1), callAtCounter2().getString("ticket_category_name"));
		client.command("TICKET_SERVE", branch.counterParams(2));
	}

	@Test
	public void anInvalidTargetIsRefused() throws Exception {
		for (String action : new String[] { "TICKET_TRANSFER_CATEGORY", "TICKET_TRANSFER_USER", "TICKET_TRANSFER_COUNTER" })
			assertEquals("TICKET_INVALID_TRANSFER_REQUEST", client.error(action, branch.counterParams(1).put("target_id", 9999)));
		client.command("TICKET_SERVE", branch.counterParams(1));
	}
}
