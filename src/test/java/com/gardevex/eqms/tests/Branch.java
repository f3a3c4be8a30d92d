package com.gardevex.eqms.tests;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A branch configuration as the portal sends it with CONFIGURATION_SYNC. Each test class takes its
 * own base id, so the classes share the engine and database without sharing counters or tickets:
 * categories base+1 (default), base+2 and base+3 (which requires a matter), matters base+1 of
 * category base+1 and base+3 of category base+3, a calling profile base+1 that calls the
 * categories in that order, a workflow profile base+2 that serves base+1 then base+2,
 * operators base+1 and base+2 (single window) with that calling profile (base+3 with none), counters base+1 to base+3
 * (numbered base/10+1 to base/10+3, so that a hall display can show them; no test opens base+3), activity base+1, and a branch open all day.
 */
public class Branch {
	public final int base;

	public Branch(int base) {
		this.base = base;
	}

	public int category(int n) {
		return base + n;
	}

	public String categoryName(int n) {
		return "CAT" + (base + n);
	}

	public int counter(int n) {
		return base + n;
	}

	/**
	 * Counter numbers are base/10+n, so base 200 gives 21 to 23; bases whose tenths lie under 3
	 * apart would share numbers.
	 */
	public int counterNumber(int n) {
		return base / 10 + n;
	}

	public String username(int n) {
		return "op" + (base + n);
	}

	public String password(int n) {
		return "pw" + (base + n);
	}

	public static JSONObject row(Object... keyValues) {
		// Defaults go in first, so a pair such as "action", "delete" overrides them; keys must be
		// Strings and the pairs even in count.
		JSONObject row = new JSONObject().put("action", "update").put("deleted", "False");
		for (int i = 0; i < keyValues.length; i += 2) row.put((String) keyValues[i], keyValues[i + 1]);
		return row;
	}

	public JSONObject categoryRow(int n) {
		// The prefix letter follows n: 1 gives A, 2 gives B, 3 gives C; only category 3 requires a
		// matter.
		return row("id", category(n), "category_name", categoryName(n), "category_title", "Category " + (base + n),
				"prefix", String.valueOf((char) ('A' + n - 1)), "is_matter_required", n == 3 ? "True" : "False", "seq_start", 1, "seq_end", 999);
	}

	public JSONObject callingLogic() {
		JSONArray order = new JSONArray();
		// Each category sits in its own inner array, called in the order 1, 2, 3.
		for (int n = 1; n <= 3; n++) order.put(new JSONArray().put(new JSONObject().put("category", category(n))));
		return new JSONObject().put("default_category", category(1)).put("CALL", new JSONObject().put("order", order));
	}

	public int workflow() {
		return base + 2;
	}

	public int matter(int n) {
		return base + n;
	}

	public JSONObject matterRow(int n) {
		// A matter belongs to the category of the same n, so matter 3 is under the
		// matter-requiring category 3.
		return row("id", matter(n), "matter_name", "M" + (base + n), "matter_title", "Matter " + (base + n),
				"category_id", String.valueOf(category(n)));
	}

	public int activity() {
		return base + 1;
	}

	public JSONObject operatorRow(int n) {
		// Only operator 2 is single window; operator 3 gets profile_id 0, the case TestCounter
		// expects COUNTER_PROFILE_NOT_SET for.
		return row("id", base + n, "first_name", "First" + n, "last_name", "Last" + n, "username", username(n),
				"password", password(n), "gender", "M", "cell_no", "0", "is_single_window", n == 2 ? "True" : "False", "profile_id", n < 3 ? base + 1 : 0);
	}

	public JSONObject counterRow(int n) {
		return row("id", counter(n), "counter_number", counterNumber(n), "counter_title", "Counter " + counter(n),
				"auto_logoff_enabled", "False", "idle_alert_enabled", "False", "wait_alert_enabled", "False",
				"auto_logoff_interval", 0, "auto_logoff_warning_interval", 0, "idle_alert_interval", 0,
				"wait_alert_interval", 0, "profile_id", base + 1);
	}

	/** The whole configuration, ready for CONFIGURATION_SYNC. */
	public JSONObject sync() {
		return new JSONObject()
				.put("eQPortal_BranchShift", new JSONArray().put(new JSONObject().put("BRANCH_OPEN_TIME_HOUR", "0")
						.put("BRANCH_OPEN_TIME_MINUTE", "0").put("BRANCH_CLOSE_TIME_HOUR", "23").put("BRANCH_CLOSE_TIME_MINUTE", "59")))
				.put("eQPortal_Category", new JSONArray().put(categoryRow(1)).put(categoryRow(2)).put(categoryRow(3)))
				.put("eQPortal_Profile", new JSONArray().put(row("id", base + 1, "profile_guid", base + 1,
						"profile_type", "CALLING", "name", "Calling " + base, "logic", callingLogic().toString()))
						.put(row("id", workflow(), "profile_guid", workflow(), "profile_type", "WORKFLOW", "name", "Workflow " + base,
								"logic", new JSONObject().put("SERVE", new JSONObject().put("order", new JSONArray()
										.put(new JSONObject().put("category", category(1))).put(new JSONObject().put("category", category(2))))).toString())))
				.put("eQPortal_MatterCode", new JSONArray().put(matterRow(1)).put(matterRow(3)))
				.put("eQPortal_Operator", new JSONArray().put(operatorRow(1)).put(operatorRow(2)).put(operatorRow(3)))
				.put("eQPortal_BackendActivity", new JSONArray().put(row("id", activity(), "activity_title", "Break " + base,
						"activity_type", "BREAK")))
				.put("eQPortal_Counter", new JSONArray().put(counterRow(1)).put(counterRow(2)).put(counterRow(3)))
				.put("last_sync_id", base);
	}

	/** A branch of the given base, synced to the engine. */
	public static Branch synced(int base) throws Exception {
		// The client is closed after the sync; the engine it started keeps running for the rest of
		// the JVM.
		Branch branch = new Branch(base);
		try (EngineClient client = new EngineClient()) {
			branch.apply(client);
		}
		return branch;
	}

	/** Syncs the configuration through the client and returns the client. */
	public EngineClient apply(EngineClient client) throws Exception {
		client.command("CONFIGURATION_SYNC", sync());
		return client;
	}

	public JSONObject counterParams(int counter) {
		return new JSONObject().put("counter_id", counter(counter));
	}

	public JSONObject issue(int category) {
		return new JSONObject().put("category_name", categoryName(category));
	}

	public JSONObject open(int counter, int operator) {
		// Counters are opened by counter_number, not id, so this sends counterNumber(counter).
		return new JSONObject().put("counter_number", counterNumber(counter)).put("username", username(operator))
				.put("password", password(operator));
	}
}
