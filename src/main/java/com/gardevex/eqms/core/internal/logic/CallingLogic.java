/*
 * Turns a JSON calling profile into an HQL query that picks which waiting tickets a counter may
 * call, and in what order. The profile's "order" array holds blocks, and each block is a list of
 * objects with a "category" id. getQuery uses these ids both to choose the eligible categories and
 * to rank them. getAssignedCategoryIds flattens the same ids into a plain list.
 */
package com.gardevex.eqms.core.internal.logic;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.internal.EQStateChart;
import com.gardevex.eqms.core.models.TicketIssueType;
import com.gardevex.eqms.impl.HBDataStore;
import com.gardevex.eqms.models.data.CounterData;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallingLogic extends ILogic {
	private static final Logger log = Logger.getLogger(HBDataStore.class.getName());

	public CallingLogic(JSONObject logic) {
		super(logic);
	}

	public String getQuery(CounterData counterData) throws JSONException {
		JSONArray jArrCallingOrders = this._logic.getJSONArray("order");
		String strCategories = "";

		// A single-window user may serve every category named in the profile, so the ids from all
		// blocks are joined; any other user serves only the counter's own category. The trailing
		// -1 closes the comma list and keeps IN () from being empty when the order is empty. For
		// example, blocks [[3,5],[7]] give "3,5,7,-1".
		if (counterData.getUser().getIsSingleWindow() == 1) {
			for (int i = 0; i < jArrCallingOrders.length(); i++) {
				JSONArray jArrLogicBlocks = jArrCallingOrders.getJSONArray(i);
				for (int j = 0; j < jArrLogicBlocks.length(); j++) {
					JSONObject jObjLogic = jArrLogicBlocks.getJSONObject(j);
					strCategories = strCategories + jObjLogic.getInt("category") + ",";
				}
			}
			strCategories = strCategories + "-1";
		} else
			strCategories = String.valueOf(counterData.getCategory().getId());

		String hql = "FROM TicketData AS t ";
		hql = hql + " WHERE ";
		hql = hql + " t.closed = 0 AND t.currentStateId = " + EQStateChart.State.TICKET_ISSUE.getId();

		// Transferred tickets match by their issue type: addressed to this user, to this counter,
		// or to one of the allowed categories. Tickets never transferred match by category alone.
		hql = hql + " AND ( (t.isTransferred = 1 AND ((issueType = '" + TicketIssueType.USER.name()
				+ "'  AND user.id = " + counterData.getUser().getId() + ") ";

		hql = hql + "OR (issueType = '" + TicketIssueType.COUNTER.name()
				+ "' AND counterData.counterId = " + counterData.getCounterId() + ") ";

		hql = hql + "OR (issueType = '" + TicketIssueType.CATEGORY.name()
				+ "' AND category.id IN (" + strCategories + "))))";

		hql = hql + " OR (t.isTransferred = 0 AND category.id IN (" + strCategories + ")))";

		hql = hql + " ORDER BY ";
		// Higher priority comes first. Within equal priority, the CASE ranks each category by its
		// block position plus one, so for [[3,5],[7]] categories 3 and 5 get 1 and category 7 gets
		// 2. Ties fall back to the oldest issue time.
		hql = hql + "t.ticketPriority DESC, (CASE ";

		for (int i = 0; i < jArrCallingOrders.length(); i++) {
			JSONArray jArrLogicBlocks = jArrCallingOrders.getJSONArray(i);
			for (int j = 0; j < jArrLogicBlocks.length(); j++) {
				JSONObject jObjLogic = jArrLogicBlocks.getJSONObject(j);
				hql = hql + "WHEN category.id = " + jObjLogic.getInt("category") + " THEN " + (i + 1) + " ";
			}
		}

		hql = hql + "END) ASC, t.issueTime ASC";

		return hql;
	}

	/**
	 * Returns the category ids in profile order, with duplicates kept. On malformed JSON it logs
	 * the error and returns whatever ids were read before the failure.
	 */
	public List<Integer> getAssignedCategoryIds() {
		List<Integer> lst = new ArrayList<>();
		
		try {
			JSONArray jArrCallingOrders = this._logic.getJSONArray("order");
			for(int i=0; i<jArrCallingOrders.length();i++) {
				JSONArray jArrLogicBlocks = jArrCallingOrders.getJSONArray(i);
				for(int j=0;j<jArrLogicBlocks.length();j++) {
					JSONObject jObjLogic = jArrLogicBlocks.getJSONObject(j);
					lst.add(jObjLogic.getInt("category"));
				}
			}
		}catch (JSONException e) {
			log.error("Caught exception: " + Global.getStackTrace(e));
		}
		return lst;
	}
}
