/*
 * Repeating wait-time alert for a counter. Each call to execute reads the counter's current status
 * from EQStatus. Whenever the deadline has passed, it emits a wait-time alert event and resets
 * itself, so the alert recurs every interval. When the counter shows no waiting tickets, it calls
 * finished. Only one mode exists, so the switch only ever takes the INITIAL branch.
 */
package com.gardevex.eqms.core.eventcriterias;

import com.gardevex.eqms.core.front.Publisher;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.models.CounterStatus;
import com.gardevex.eqms.models.EQStatus;
import com.gardevex.eqms.models.data.CounterData;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitTimeAlertCriteria extends TimeBasedCriteria {

    private static final Logger log = Logger.getLogger(Publisher.class.getName());
    private final CounterData _counterData;
    private Mode _mode = Mode.INITIAL;

    public WaitTimeAlertCriteria(EQEvent.ActionType action, final CounterData counterData, final long interval)
            throws JSONException {
        // Intervals below 3 seconds are raised to 3; for example, 1 becomes 3, giving a deadline
        // 3000 ms away.
        super(action, new JSONObject(), (interval < 3) ? 3 : interval);
        _counterData = counterData;
    }

    @Override
    public void reset() {
        _mode = Mode.INITIAL;
        super.reset();
    }

    @Override
    public EQEventList execute() {

        EQEventList eventlist = null;
        log.info("WaitTimeAlertCriteria Duration (Remaining) => " + _mode.toString() + " " + (_targetTime - System
                .currentTimeMillis()));
        CounterStatus counterStatus = EQStatus.getCounterStatus(_counterData.getCounterId());
        // The waiting count is waits minus recalls; for example, 5 waits and 2 recalls leave 3.
        long waitingtickets = counterStatus.get(EQEvent.ActionType.TICKET_WAIT).count - counterStatus.get(EQEvent.
                ActionType.TICKET_RECALL).count;
        // Zero or a negative count means nothing is waiting, yet the deadline check below still
        // runs in the same call.
        if (waitingtickets <= 0) {
            finished();
        }
        if (System.currentTimeMillis() > _targetTime) {
            switch (_mode) {
                case INITIAL:
                    eventlist = new EQEventList();
                    EQEvent event = EQEvent.createSystemEvent(EQEvent.ActionType.COUNTER_WAITTIME_ALERT, _counterData);
                    eventlist.add(event);
                    this.reset();
                    break;

                default:
            }
        }
        return eventlist;
    }

    private enum Mode {
        INITIAL;
    }

}
