/*
 * A list of events that can also carry a JSON result; getResult returns a new empty object, which
 * is not stored, when none was set.
 */
package com.gardevex.eqms.core.internal;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EQEventList extends ArrayList<EQEvent> {
	JSONObject _resultData;
	private static final long serialVersionUID = 1L;
	public void setResultData(JSONObject jsonObject) {
		_resultData = jsonObject;
	}
	public JSONObject getResult() throws JSONException {
		if(_resultData == null)
			return new JSONObject();
		return _resultData;
	}
}
