/*
 * Checks through an EngineClient that COUNTER_OPEN and TICKET_ISSUE serve a synced branch and that
 * partial syncs remove a deleted category and matter. It also checks that the last sync id is
 * reported back and that display colour settings land in SystemFieldList.
 */
package com.gardevex.eqms.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.eq.eq;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.SystemFieldList.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** CONFIGURATION_SYNC and CONFIGURATION_GETSYNCDETAILS, and the engine serving what was synced. */
public class TestConfiguration {

	@Test
	public void theEngineServesASyncedConfigurationAndDropsADeletedCategory() throws Exception {
		// Base 100 gives categories 101 to 103, matter 103, and counter 101 numbered 100/10+1 =
		// 11.
		Branch branch = new Branch(100);
		try (EngineClient client = branch.apply(new EngineClient())) {
			JSONObject open = client.command("COUNTER_OPEN", branch.open(1, 1));
			assertEquals(branch.counter(1), open.getInt("counter_id"));
			String categories = open.getJSONArray("categories").toString();
			assertTrue(categories.contains(branch.categoryName(1)) && categories.contains(branch.categoryName(2)));
			// Matter 103 belongs to category 103, the one that requires a matter. The string
			// matches the compact JSON that toString writes.
			String matter = "\"matter_id\":" + branch.matter(3);
			assertTrue(categories.contains(matter));

			JSONObject ticket = new JSONObject().put("category_name", branch.categoryName(2));
			client.command("TICKET_ISSUE", ticket);

			// Branch.row first puts action update, then the key pair overrides it with delete.
			// This sync carries only this one row.
			client.command("CONFIGURATION_SYNC", new JSONObject().put("last_sync_id", 101)
					.put("eQPortal_Category", new JSONArray().put(Branch.row("id", branch.category(2), "action", "delete"))));
			assertEquals("CATEGORY_NOT_FOUND", client.error("TICKET_ISSUE", ticket));
			assertFalse(client.command("COUNTER_OPEN", branch.open(1, 1)).getJSONArray("categories").toString().contains(branch.categoryName(2)));

			client.command("CONFIGURATION_SYNC", new JSONObject().put("last_sync_id", 101)
					.put("eQPortal_MatterCode", new JSONArray().put(branch.matterRow(3).put("deleted", "True"))));
			assertFalse(client.command("COUNTER_OPEN", branch.open(1, 1)).getJSONArray("categories").toString().contains(matter));

			// Both partial syncs sent last_sync_id 101, so that is the value reported.
			assertEquals(101, client.command("CONFIGURATION_GETSYNCDETAILS", new JSONObject()).getLong("last_sync_id"));
		}
	}

	@Test
	public void eachDisplayColourIsStoredFromItsOwnSetting() throws Exception {
		String green = String.valueOf(eq.green);
		JSONObject display = new JSONObject().put("CDU_SDU_BLINK_TIME", "1").put("CDU_COLOR_PREFIX", String.valueOf(eq.red))
				.put("SDU_COLOR_PREFIX", green).put("SDU_COLOR_TICKETNUM", green).put("CDU_COLOR_TICKETNUM", green)
				.put("SDU_COLOR_COUNTERNUM", green).put("SDU_COLOR_ARROW", green).put("SDU_LOCATION_ARROW", String.valueOf(eq.right));
		try (EngineClient client = new EngineClient()) {
			// The restore runs even when an assertion fails, since the other test classes share
			// this engine and database.
			try {
				client.command("CONFIGURATION_SYNC", new JSONObject().put("last_sync_id", 101).put("eQPortal_DisplaySetting", new JSONArray().put(display)));
				assertEquals(String.valueOf(eq.red), SystemFieldList.getFieldValue(Field.CDU_COLOR_PREFIX, ""));
				assertEquals(green, SystemFieldList.getFieldValue(Field.SDU_COLOR_PREFIX, ""));
			} finally {
				// the displays' own defaults again, which the display tests' engine reads
				client.command("CONFIGURATION_SYNC", new JSONObject().put("last_sync_id", 101)
						.put("eQPortal_DisplaySetting", new JSONArray().put(display.put("CDU_COLOR_PREFIX", green))));
			}
		}
	}
}
