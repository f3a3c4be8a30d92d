/*
 * Describes one thing that happened in the queue system: an action type, the kind of object it
 * concerns, an id, the ticket and counter data involved and the state the object should move to.
 * Events are built only through the static factories, which fix the object type and stamp the
 * creation time. Fields set at construction are final, while the next state, an attached exception
 * and, for subscriptions, a topic can be set afterwards.
 */
package com.gardevex.eqms.core.internal;

import com.gardevex.eqms.core.internal.EQStateChart.State;
import com.gardevex.eqms.core.models.ObjectType;
import com.gardevex.eqms.models.data.CounterData;
import com.gardevex.eqms.models.data.TicketData;

import java.util.Date;

import org.json.JSONObject;

public class EQEvent {
    private final Long _id;
	private final Date _time;
	private final ActionType _actiontype;
	private final ObjectType _objecttype;
	private final CounterData _counterData;
	private final TicketData _ticketData;
	/**
	 * Set only by createSubscriptionEvent and null for every other event.
	 */
	private String _subscriptionTopic;
	private EQException _attachexception;
	/**
	 * Starts as the value given to the factory and can be replaced by setNextState.
	 */
	private State _nextstate;
	public enum ActionType {
		TICKET_CREATE,
		TICKET_ISSUE,
		TICKET_CALL,
		TICKET_RECALL,
		TICKET_RANDOMCALL,
		TICKET_SERVE,
		TICKET_NOSHOW,
		TICKET_REPEAT,
		TICKET_WAIT,
		TICKET_TRANSFER_CATEGORY,
		TICKET_TRANSFER_USER,
		TICKET_TRANSFER_COUNTER,
		TICKET_ADDMATTER,
		TICKET_CANCEL,
		TICKET_AUTOCALL,
		TICKET_START_SERVING,
		
		COUNTER_AUTOLOGOFF,
		COUNTER_AUTOLOGOFF_WARNING,
		COUNTER_AUTOLOGOFF_STOP,
		COUNTER_WAITTIME_ALERT,
		COUNTER_IDLETIME_ALERT,
		COUNTER_OPEN,
		COUNTER_CLOSE,
		COUNTER_START_ACTIVITY,
		COUNTER_END_ACTIVITY,
		COUNTER_SELECT_CATEGORY,
		
		SUBSCRIPTION_CREATE,
		SUBSCRIPTION_DELETE,
		
		HEARTBEAT_ACK,
		HEARTBEAT_ACK_TIMEOUT,
		
		CONFIGURATION_GETSYNCDETAILS,
		CONFIGURATION_SYNC,
		SYSTEM_RESET,
		SYSTEM_SETTIME,
		
		SECURITY_LOGON,
		SECURITY_LOGOUT,
		
		DATA_SYNC,
		DATA_SYNCHRONIZE,
		DATA_SYNCHRONIZE_UPDATE
		
	};
	
	
	/**
	 * Builds a ticket event that carries neither counter nor ticket data.
	 */
	public static EQEvent createTicketEvent(Long id, ActionType actiontype,  State nextState, JSONObject data) {
		return new EQEvent(id, actiontype, ObjectType.TICKET, nextState, null, null);
	}
	
	public static EQEvent createTicketEvent(Long id, ActionType actiontype,  State nextState, CounterData counterData, TicketData ticketData) {
		return new EQEvent(id, actiontype, ObjectType.TICKET, nextState,  counterData, ticketData);
	}
	
	public static EQEvent createCounterEvent(Long id, ActionType actiontype, State nextState, CounterData counterData, TicketData ticketData) {
		return new EQEvent(id, actiontype, ObjectType.COUNTER, nextState, counterData, ticketData);
	}
	
	/**
	 * System events are tagged with ObjectType.COUNTER, id 0 and no next state, and keep only the
	 * counter data.
	 */
	public static EQEvent createSystemEvent(ActionType actiontype, CounterData counterData) {
		return new EQEvent(0L, actiontype, ObjectType.COUNTER, null, counterData, null);
	}
	
	/**
	 * This and the configuration, heartbeat, data and security factories below carry only an
	 * action and an object type, with id 0 and all data and state null.
	 */
	public static EQEvent createConfigurationEvent(ActionType actiontype) {
		return new EQEvent(0L, actiontype, ObjectType.CONFIGURATION, null, null, null);
	}
	
	/**
	 * The topic is set after construction because the constructor has no topic parameter.
	 */
	public static EQEvent createSubscriptionEvent(ActionType actiontype, String topic) {
		EQEvent event = new EQEvent(0L, actiontype, ObjectType.SUBSCRIPTION, null, null, null);
		event._subscriptionTopic = topic;
		return event;
	}
	
	public static EQEvent createHeartEvent(ActionType actiontype) {
		return new EQEvent(0L, actiontype, ObjectType.HEART, null, null, null);
	}
	
	public static EQEvent createDataEvent(ActionType actiontype) {
		return new EQEvent(0L, actiontype, ObjectType.DATA,  null, null, null);
	}
	
	public static EQEvent createSecurityEvent(ActionType actiontype) {
		return new EQEvent(0L, actiontype, ObjectType.SECURITY, null, null, null);
	}

	private EQEvent(Long id, ActionType actiontype, ObjectType objecttype, State nextState, CounterData counterData, TicketData ticketData) {
		_id = id;
		_actiontype = actiontype;
		_counterData = counterData;
		_ticketData = ticketData;
		_attachexception = null;
		// Taken once at creation, so each event records when its factory was called.
		_time = new Date(System.currentTimeMillis());
		_objecttype = objecttype;
		_nextstate = nextState;
	}
	
	public Long getId() {
		return _id;
	}
	
	public State getNextState() {
		return _nextstate;
	}
	
	public ObjectType getObjectType() {
		return _objecttype;
	}
	
	public void setNextState(State nextstate) {
		_nextstate = nextstate;
	}
	
	public Date getTime() {
		return _time;
	}
	
	public ActionType getActionType() {
		return _actiontype;
	}
	
	public CounterData getCounterData() {
		return _counterData;
	}
	
	public TicketData getTicketData() {
		return _ticketData;
	}
	
	public String getSubscriptionTopic() {
		return _subscriptionTopic;
	}
	
	public void attachException(EQException exception) {
		_attachexception = exception;
	}
	
	public EQException getAttachedException() {
		return _attachexception;
	}
	
	/**
	 * Formats as the creation time in GMT form, then the action name and the object type name.
	 */
	public String toString() {
		return _time.toGMTString() +" "+ _actiontype.name()+" "+_objecttype.name();
	}
}
