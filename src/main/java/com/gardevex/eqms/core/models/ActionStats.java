/*
 * Holds a running count of actions and their total time. accumulate adds another pair into this
 * one, and toString prints count:totalTime, e.g. 3:450.
 */
package com.gardevex.eqms.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionStats {
	public long count;
	public long totalTime;

	public ActionStats() {
		this.count = 0;
		this.totalTime = 0;
	}

	public ActionStats(long count, long totalTime) {
		this.count = count;
		this.totalTime = totalTime;
	}

	public void accumulate(ActionStats actionStats) {
		this.count += actionStats.count;
		this.totalTime += actionStats.totalTime;
	}

	public JSONObject getJson() throws JSONException {
		return new JSONObject().put("count", this.count).put("totalTime", this.totalTime);
	}

	@Override
	public String toString() {
		return this.count + ":" + this.totalTime;
	}
}
