package com.gardevex.eqms.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** CONFIGURATION_SYNC and CONFIGURATION_GETSYNCDETAILS, and the engine serving what was synced. */
public class TestConfiguration {

	@Test
	public void theEngineServesASyncedConfigurationAndDropsADeletedCategory() throws Exception {
		Branch branch = new Branch(100);
		try (EngineClient client = branch.apply(new EngineClient())) {
			JSONObject open = client.command("COUNTER_OPEN", branch.open(1, 1));
			assertEquals(branch.counter(1), open.getInt("counter_id"));
			String categories = open.getJSONArray("categories").toString();
			assertTrue(categories.contains(branch.categoryName(1)) && categories.contains(branch.categoryName(2)));

			JSONObject ticket = new JSONObject().put("category_name", branch.categoryName(2));
			client.command("TICKET_ISSUE", ticket);

			client.command("CONFIGURATION_SYNC", new JSONObject().put("last_sync_id", 101)
					.put("eQPortal_Category", new JSONArray().put(Branch.row("id", branch.category(2), "action", "delete"))));
			assertEquals("CATEGORY_NOT_FOUND", client.error("TICKET_ISSUE", ticket));
			assertFalse(client.command("COUNTER_OPEN", branch.open(1, 1)).getJSONArray("categories").toString().contains(branch.categoryName(2)));

			assertEquals(101, client.command("CONFIGURATION_GETSYNCDETAILS", new JSONObject()).getLong("last_sync_id"));
		}
	}
}
