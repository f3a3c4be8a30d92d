/*
 * Two-stage countdown for a counter. Once the interval elapses, execute emits an auto-logoff
 * warning event and moves the deadline on by the warning interval. When that later deadline also
 * passes, it emits the auto-logoff event and calls finished. reset restores the first stage with a
 * fresh deadline, and any call where nothing is due returns null, so the caller polls execute
 * repeatedly.
 */
package com.gardevex.eqms.core.eventcriterias;

import com.gardevex.eqms.core.front.Publisher;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.models.data.CounterData;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoLogoffCriteria extends TimeBasedCriteria {

    private static final Logger log = Logger.getLogger(Publisher.class.getName());
    private final CounterData _counterData;
    private long _warningInterval = 10;
    private Mode _mode = Mode.INITIAL;

    public AutoLogoffCriteria(EQEvent.ActionType action, final CounterData counterData, final long interval,
            final long warningInterval) throws JSONException {
        super(action, new JSONObject(), interval);
        // The warning interval arrives in seconds and is added to a millisecond deadline, so 30
        // becomes 30000.
        _warningInterval = warningInterval * 1000;
        _counterData = counterData;
    }

    @Override
    public void reset() {
        // Mode must return to INITIAL along with the new deadline; otherwise the next expiry would
        // skip the warning and emit the logoff straight away.
        _mode = Mode.INITIAL;
        super.reset();
    }

    @Override
    public EQEventList execute() {
        EQEventList eventlist = null;

        log.debug("AutoLogoffCriteria Duration (Remaining) => " + _mode.toString() + " " + (_targetTime - System
                .currentTimeMillis()));
        if (System.currentTimeMillis() > _targetTime) {
            switch (_mode) {
                case INITIAL:
                    eventlist = new EQEventList();
                    EQEvent event = EQEvent.createSystemEvent(EQEvent.ActionType.COUNTER_AUTOLOGOFF_WARNING, _counterData);
                    eventlist.add(event);
                    _targetTime += _warningInterval;
                    _mode = Mode.WARNING;
                    break;
                case WARNING:
                    eventlist = new EQEventList();
                    event = EQEvent.createSystemEvent(EQEvent.ActionType.COUNTER_AUTOLOGOFF, _counterData);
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
