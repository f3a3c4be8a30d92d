/*
 * Base for the timed criteria registered with the event generator. It keeps the action and
 * parameters given at construction and requires execute and reset from subclasses. Once a subclass
 * calls finished, getIsFinished reports true, and nothing here clears the flag.
 */
package com.gardevex.eqms.core.internal;

import com.gardevex.eqms.core.internal.EQEvent.ActionType;

import org.json.JSONObject;

public abstract class IEventCriteria {

    public IEventCriteria(ActionType action, JSONObject params) {
        _action = action;
        _params = params;
    }

    private final ActionType _action;
    private final JSONObject _params;
    private Boolean isFinished = false;

    public ActionType getAction() {
        return _action;
    }

    public JSONObject getParams() {
        return _params;
    }

    protected void finished() {
        isFinished = true;
    }

    public Boolean getIsFinished() {
        return isFinished;
    }

    abstract public EQEventList execute();

    abstract public void reset();
}
