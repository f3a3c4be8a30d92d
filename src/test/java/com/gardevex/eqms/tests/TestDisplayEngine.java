/*
 * Drives a live engine through counter and ticket commands and checks the display packets each
 * command produces. Every step takes a fresh capture mark, sends one command and reads back
 * exactly the packets expected after that mark, so output from an earlier step cannot reach a
 * later assertion.
 */
package com.gardevex.eqms.tests;

import static org.junit.Assert.assertEquals;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.SystemFieldList.Field;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The engine driving the displays of an ARMBOX (HardwarePublisher): from the AMQP request to the
 * packets on the display stand-in. This is the only engine of its test JVM.
 */
public class TestDisplayEngine {

	static final Branch branch = new Branch(600);

	@Test
	public void anAnnouncementHasNoWordForAZeroPlace() {
		// Each non-zero place gives its own prefix-word-suffix group: 105 splits into 100 and 5
		// with nothing for the zero tens, and 200 gives a single group.
		assertEquals("p100s p5s ", Global.getNumberToTextPattern("p", 105, "s", "ENGLISH"));
		assertEquals("p200s ", Global.getNumberToTextPattern("p", 200, "s", "URDU"));
	}

	/**
	 * Reads count packets written after mark, passing 30000 as the wait limit.
	 */
	static List<DisplayCapture.Packet> after(long mark, int count) throws Exception {
		return DisplayCapture.packets(mark, count, 30000);
	}

	@Test
	public void countersAndCallsAreShownOnTheirDisplays() throws Exception {
		// The mark is taken before the client exists, so the three packets sent while the branch
		// is applied are the first ones read.
		long mark = DisplayCapture.mark();
		try (EngineClient client = branch.apply(new EngineClient())) {
			List<DisplayCapture.Packet> reset = after(mark, 3);
			assertEquals(101, reset.get(0).id);
			assertEquals("--------", reset.get(0).text(0, 1));
			assertEquals(131, reset.get(1).id);
			assertEquals(1, reset.get(2).id);
			assertEquals("--------", reset.get(2).text(0, 1));

			for (Field field : new Field[] { Field.DISPLAY_TIME, Field.CDU_BLINK_TIME, Field.SDU_BLINK_TIME })
				SystemFieldList.setFieldValue(field, "1000");
			int cdu = branch.counterNumber(1);
			JSONObject counter = branch.counterParams(1);

			mark = DisplayCapture.mark();
			client.command("COUNTER_OPEN", branch.open(1, 1));
			DisplayCapture.Packet open = after(mark, 1).get(0);
			assertEquals(cdu, open.id);
			assertEquals(" OPEN   ", open.text(0, 1));

			mark = DisplayCapture.mark();
			// The counter parameters are copied before activity_id is added, because put changes
			// the object and this counter object is sent again by later commands.
			client.command("COUNTER_START_ACTIVITY", new JSONObject(counter.toString()).put("activity_id", branch.activity()));
			assertEquals("BREAK   ", after(mark, 1).get(0).text(0, 1));
			mark = DisplayCapture.mark();
			client.command("COUNTER_END_ACTIVITY", counter);
			assertEquals("------  ", after(mark, 1).get(0).text(0, 1));

			mark = DisplayCapture.mark();
			int first = client.command("TICKET_ISSUE", branch.issue(1)).getInt("ticket_number");
			client.command("TICKET_CALL", counter);
			// A call yields four packets: the counter display flashing the ticket, display 101
			// with ticket and counter number, one with a stop value of 1, and 101 again. With
			// ticket 7 at counter 3 the texts are "A0007   " and "A0007 3".
			List<DisplayCapture.Packet> call = after(mark, 4);
			assertEquals(cdu, call.get(0).id);
			assertEquals(String.format("A%04d   ", first), call.get(0).text(0, 1));
			assertEquals(5, call.get(0).flash(0));
			assertEquals(101, call.get(1).id);
			assertEquals(String.format("A%04d %d", first, cdu), call.get(1).text(0, 1));
			assertEquals(1, call.get(2).stop(0));
			assertEquals(101, call.get(3).id);

			mark = DisplayCapture.mark();
			int second = client.command("TICKET_ISSUE", branch.issue(1)).getInt("ticket_number");
			client.command("TICKET_CALL", counter);
			// The second call gives five packets; the third goes to display 131 with the earlier
			// ticket, so 131 shows the previous call while 101 shows the new one.
			List<DisplayCapture.Packet> next = after(mark, 5);
			assertEquals(String.format("A%04d %d", second, cdu), next.get(1).text(0, 1));
			assertEquals(131, next.get(2).id);
			assertEquals(String.format("A%04d %d", first, cdu), next.get(2).text(0, 1));

			mark = DisplayCapture.mark();
			client.command("COUNTER_CLOSE", counter);
			assertEquals("CLOSED  ", after(mark, 1).get(0).text(0, 1));
		}
	}
}
