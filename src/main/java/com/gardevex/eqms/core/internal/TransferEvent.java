/*
 * Holds an event list together with a new TicketData. Both are set once in the constructor and
 * returned unchanged by the getters.
 */
package com.gardevex.eqms.core.internal;

import com.gardevex.eqms.models.data.TicketData;

final public class TransferEvent {

    private final EQEventList eventlist;
    private final TicketData newTicketData;
    

    public TransferEvent(EQEventList eventList, TicketData ticketData) {
        newTicketData = ticketData;
        eventlist = eventList;
    }

    public TicketData getNewTicketData() {
        return newTicketData;
    }

    public EQEventList getEventlist() {
        return eventlist;
    }

    
}
