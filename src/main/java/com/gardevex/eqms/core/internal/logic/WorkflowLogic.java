/*
 * Reads a workflow profile whose "SERVE" object holds an "order" array of steps, each with a
 * "category" id; getQuery returns an empty string.
 */
package com.gardevex.eqms.core.internal.logic;

import com.gardevex.eqms.core.internal.EQException;
import com.gardevex.eqms.impl.HBDataStore;
import com.gardevex.eqms.models.data.CounterData;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowLogic extends ILogic {
	private static final Logger log = Logger.getLogger(HBDataStore.class.getName());
	
	public WorkflowLogic(JSONObject logic) {
		super(logic);
	}
	
	public WorkflowLogic(JSONObject logic, int cursor) {
		super(logic);
	}

	public String getQuery(CounterData counterData) throws JSONException {
		return "";
	}

	/**
	 * An index equal to the step count means the workflow is done and throws WORKFLOW_COMPLETED. A
	 * missing key or an index past the end is logged and returns 0.
	 */
	public int getCategoryId(int index) throws EQException {

		try {
			JSONArray jArrOrder = this._logic.getJSONObject("SERVE").getJSONArray("order");
			if (index == jArrOrder.length()) {
				throw new EQException("WORKFLOW_COMPLETED");
			}	
			JSONObject jObjCategory = jArrOrder.getJSONObject(index);
			return jObjCategory.getInt("category");

		} catch (JSONException e) {
			log.error(e.getMessage());
		}
		return 0;
	}
}
