/*
 * Holds the per-category statistics, one ActionStats for each action type, keyed by the action's
 * enum name. EQStatus creates these and updates them through get and set. get never returns null:
 * for an unknown action it hands back a new empty ActionStats. toString(List) renders one cell per
 * listed action, in list order, padded to 12 characters and ending in a pipe, so the cells line up
 * under EQStatus's header.
 */
package com.gardevex.eqms.models;

import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.models.ActionStats;
import com.gardevex.eqms.models.data.TicketData;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class CategoryStatus {
	private static final Logger log = Logger.getLogger(CategoryStatus.class.getName());
	
	private HashMap<String, ActionStats> _htActionStats = new HashMap<String, ActionStats>();
	private TicketData _nextTicket;
		
	public CategoryStatus() {
		super();
	}
	
	public void set(EQEvent.ActionType actionType,ActionStats actionStats) {
		_htActionStats.put(actionType.name(), actionStats);
	}

	public ActionStats get(EQEvent.ActionType actionType) {
		ActionStats actionStats=_htActionStats.get(actionType.name());
		
		// The empty object is not stored; changes to it are kept only if it is passed back through
		// set().
		if (actionStats==null) return new ActionStats();
		
		return actionStats;
	}

	public TicketData getNextTicketData() {
		return _nextTicket;
	}
	
	public String toString(List<EQEvent.ActionType> lstActions) {
		String str="";

		for(EQEvent.ActionType actionType : lstActions) {
			ActionStats actionStats=get(actionType);
			if(actionStats!=null)
				str+=String.format("%-12s|", actionStats.toString());
			else
				str+=String.format("%-12s|", "0:0");
		}
		
		return str;
	}

}
