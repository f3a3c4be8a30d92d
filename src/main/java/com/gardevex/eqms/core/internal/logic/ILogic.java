/*
 * Base for profile logic: holds the profile JSON in _logic for subclasses in this package, and
 * requires each one to build a query per counter.
 */
package com.gardevex.eqms.core.internal.logic;

import com.gardevex.eqms.models.data.CounterData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for logic
 *
 */
public abstract class ILogic {
	JSONObject _logic;

	public ILogic(JSONObject logic) {
		this._logic = logic;
	}

	public abstract String getQuery(CounterData counterData) throws JSONException;
}
