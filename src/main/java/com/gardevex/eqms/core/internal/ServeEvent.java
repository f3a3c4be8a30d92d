/*
 * Pairs an event list with the AutoNextEvent passed alongside it, both returned as given. The list
 * is final; the auto-next field is neither final nor private, so code in this package can reassign
 * it.
 */
package com.gardevex.eqms.core.internal;

final public class ServeEvent {

    private final EQEventList eventlist;
    // possible auto next event attached to the main event....
    AutoNextEvent ticketAutonext;

    public ServeEvent(EQEventList serveEventlist, AutoNextEvent autonextEvent) {
        eventlist = serveEventlist;
        ticketAutonext = autonextEvent;
    }

    public EQEventList getEventlist() {
        return eventlist;
    }
    
    public AutoNextEvent getTicketAutonext() {
        return ticketAutonext;
    }

    
}
