/*
 * Idle-time alert for a counter that fires in two stages. After the interval elapses, execute
 * emits an idle-time alert event and extends the deadline by _warningInterval. Once that later
 * deadline passes, it emits the same alert again and calls finished. reset restores the first
 * stage with a new deadline, and calls with nothing due return null.
 */
package com.gardevex.eqms.core.eventcriterias;

import com.gardevex.eqms.core.front.Publisher;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.models.data.CounterData;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class IdleTimeAlertCriteria extends TimeBasedCriteria {

    private static final Logger log = Logger.getLogger(Publisher.class.getName());
    private final CounterData _counterData;
    /**
     * The constructor takes no warning interval, so this initializer is the value used, and it is
     * added as-is to the millisecond deadline.
     */
    private long _warningInterval = 10;
    private Mode _mode = Mode.INITIAL;

    public IdleTimeAlertCriteria(EQEvent.ActionType action, final CounterData counterData, final long interval)
            throws JSONException {
        super(action, new JSONObject(), interval);
        _counterData = counterData;
    }

    @Override
    public void reset() {
        // Returning to INITIAL lets a reset counter receive both alerts again instead of only the
        // final one.
        _mode = Mode.INITIAL;
        super.reset();
    }

    @Override
    public EQEventList execute() {
        EQEventList eventlist = null;

        log.debug("IdleTimeAlertCriteria Duration (Remaining) => " + _mode.toString() + " " + (_targetTime - System
                .currentTimeMillis()));
        if (System.currentTimeMillis() > _targetTime) {
            switch (_mode) {
                case INITIAL:
                    eventlist = new EQEventList();
                    EQEvent event = EQEvent.createSystemEvent(EQEvent.ActionType.COUNTER_IDLETIME_ALERT, _counterData);
                    eventlist.add(event);
                    _targetTime += _warningInterval;
                    _mode = Mode.WARNING;
                    break;
                case WARNING:
                    eventlist = new EQEventList();
                    event = EQEvent.createSystemEvent(EQEvent.ActionType.COUNTER_IDLETIME_ALERT, _counterData);
                    eventlist.add(event);
                    finished();
                    break;
                default:

            }
        }
        return eventlist;
    }

    private enum Mode {
        INITIAL, WARNING
    }

}
