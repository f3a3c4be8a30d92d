/*
 * Base for criteria that fire after a delay. The constructor and reset both record the current
 * time and set _targetTime to that time plus the interval. Subclasses then compare the clock with
 * _targetTime in execute. The interval is given in seconds and stored in milliseconds.
 */
package com.gardevex.eqms.core.eventcriterias;

import com.gardevex.eqms.core.front.Publisher;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.IEventCriteria;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public abstract class TimeBasedCriteria extends IEventCriteria {

    protected long _initialTime;
    protected long _targetTime;
    protected final long _interval;

    private static final Logger log = Logger.getLogger(Publisher.class.getName());

    public TimeBasedCriteria(EQEvent.ActionType action, JSONObject params, long interval) {
        super(action, params);
        // Converts seconds to milliseconds; for example, 5 becomes 5000.
        _interval = interval * 1000;
        _initialTime = System.currentTimeMillis();
        _targetTime = _initialTime + _interval;
        log.debug("TimeBasedCriteria Duration => " + (_targetTime - _initialTime));
    }

    @Override
    abstract public EQEventList execute();

    @Override
    public void reset() {
        _initialTime = System.currentTimeMillis();
        _targetTime = _initialTime + _interval;
        log.debug("TimeBasedCriteria Duration Reset => " + (_targetTime - _initialTime));
    }

}
