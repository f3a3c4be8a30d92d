/*
 * Holds, in final fields set by the constructor, the next ticket's data and a JSON object of event
 * parameters, both returned as given.
 */
package com.gardevex.eqms.core.internal;

import com.gardevex.eqms.models.data.TicketData;

import org.json.JSONObject;

public final class AutoNextEvent {

	final TicketData nextTicketData;
	final JSONObject params;

	public AutoNextEvent(TicketData nextTicketData, JSONObject eventParams) {
	      this.nextTicketData = nextTicketData;
	      this.params = eventParams;
    }
	
	public TicketData getNextTicketData() {
        return nextTicketData;
    }
	
	public JSONObject getParams() {
        return params;
    }
}
