/*
 * Defines ticket and counter states and a transition table giving, for each state, the allowed
 * actions and the state each one leads to. The table is a map from state to a map from action to
 * next state, filled once in the constructor. getNextState looks up both keys and returns the
 * target, or throws EQException with code UNKNOWN_STATE_FOUND. Ticket and counter states share the
 * one table under different keys. A shared instance is created on the first getInstance call.
 */
package com.gardevex.eqms.core.internal;

import com.gardevex.eqms.core.internal.EQEvent.ActionType;
import com.gardevex.eqms.core.models.ObjectType;

import java.util.EnumMap;

import org.apache.log4j.Logger;

public class EQStateChart {


	private static EQStateChart _instance = null;
	private static final Logger log = Logger.getLogger(EQStateChart.class.getName());
	public static enum State {
		/**
		 * Not a real state: as a table target it means the action is allowed without changing
		 * state.
		 */
		AUTHORIZED(0),
		INITIAL(100),
		TICKET_CREATE(1),
		TICKET_ISSUE(2),
		TICKET_CALL(3),
		TICKET_SERVING(4),
		TICKET_SERVE(5),
		TICKET_WAIT(6),
		TICKET_NOSHOW(7),
		TICKET_TRANSFER(8),
		TICKET_CANCEL(9),
		
		COUNTER_IDLE(21),
		COUNTER_IDLEACTIVITY(22),
		COUNTER_CALLING(23),
		COUNTER_SERVING(24),
		COUNTER_CLOSE(25);
		
		Integer _id;
		
		State(Integer id) {
			_id = id;
		}
		
		public Integer getId() {
			return _id;
		}
		/**
		 * Scans the constants in declaration order and returns the first whose id matches, or null
		 * when none does; for example, 23 gives COUNTER_CALLING.
		 */
		public static State getState(Integer id) {
			for(State state : values()) {
				if(state.getId() == id)
					return state;
			}
			return null;
		}
		
	}
	/**
	 * Ten states have rows. AUTHORIZED, TICKET_SERVING, TICKET_SERVE, TICKET_TRANSFER,
	 * TICKET_CANCEL and COUNTER_SERVING have none, so any action from them throws.
	 */
	public EnumMap<State, EnumMap<ActionType, State>> _htMap = new EnumMap<State, EnumMap<ActionType, State>>(State.class);

	public static EQStateChart getInstance() {
		if(_instance == null)
			_instance = new EQStateChart();
		
		return _instance;
	}
	
	public EQStateChart() {
		// Each row gets its own EnumMap, so later puts never change an earlier row.
		EnumMap<ActionType, State> tmp = new EnumMap<ActionType, State>(ActionType.class);
		tmp.put(ActionType.TICKET_CREATE, State.TICKET_CREATE);
		_htMap.put(State.INITIAL, tmp);
		
		tmp = new EnumMap<ActionType, State>(ActionType.class);
		tmp.put(ActionType.TICKET_ISSUE, State.TICKET_ISSUE);
		tmp.put(ActionType.TICKET_CANCEL, State.TICKET_CANCEL);
		_htMap.put(State.TICKET_CREATE, tmp);	
		
		tmp = new EnumMap<ActionType, State>(ActionType.class);
		tmp.put(ActionType.TICKET_CALL, State.TICKET_CALL);
		tmp.put(ActionType.TICKET_AUTOCALL, State.TICKET_CALL);
		tmp.put(ActionType.TICKET_CANCEL, State.TICKET_CANCEL);
		
		tmp.put(ActionType.TICKET_RANDOMCALL, State.TICKET_CALL);
		_htMap.put(State.TICKET_ISSUE, tmp);
		
		tmp = new EnumMap<ActionType, State>(ActionType.class);
		tmp.put(ActionType.TICKET_SERVE, State.TICKET_SERVE);
		tmp.put(ActionType.TICKET_NOSHOW, State.TICKET_NOSHOW);
		tmp.put(ActionType.TICKET_WAIT, State.TICKET_WAIT);
		tmp.put(ActionType.TICKET_TRANSFER_CATEGORY, State.TICKET_TRANSFER);
		tmp.put(ActionType.TICKET_TRANSFER_USER, State.TICKET_TRANSFER);
		tmp.put(ActionType.TICKET_TRANSFER_COUNTER, State.TICKET_TRANSFER);
		tmp.put(ActionType.TICKET_ADDMATTER, State.TICKET_CALL);
		_htMap.put(State.TICKET_CALL, tmp);
		
		tmp = new EnumMap<ActionType, State>(ActionType.class);
		// A no-show ticket comes back only through a random call, and a waiting one only through a
		// recall.
		tmp.put(ActionType.TICKET_RANDOMCALL, State.TICKET_CALL);
		_htMap.put(State.TICKET_NOSHOW, tmp);
		
		tmp = new EnumMap<ActionType, State>(ActionType.class);
		tmp.put(ActionType.TICKET_RECALL, State.TICKET_CALL);
		_htMap.put(State.TICKET_WAIT, tmp);
		
		tmp = new EnumMap<ActionType, State>(ActionType.class);
		tmp.put(ActionType.COUNTER_OPEN, State.COUNTER_IDLE);
		_htMap.put(State.COUNTER_CLOSE, tmp);
		
		tmp = new EnumMap<ActionType, State>(ActionType.class);
		tmp.put(ActionType.TICKET_CALL, State.COUNTER_CALLING);
		tmp.put(ActionType.TICKET_AUTOCALL, State.COUNTER_CALLING);
		tmp.put(ActionType.TICKET_RECALL, State.COUNTER_CALLING);
		tmp.put(ActionType.TICKET_RANDOMCALL, State.COUNTER_CALLING);
		// Auto logoff and close both lead to COUNTER_CLOSE, whose only way back is COUNTER_OPEN.
		tmp.put(ActionType.COUNTER_AUTOLOGOFF, State.COUNTER_CLOSE);
		tmp.put(ActionType.COUNTER_CLOSE, State.COUNTER_CLOSE);
		tmp.put(ActionType.COUNTER_SELECT_CATEGORY, State.AUTHORIZED);
		tmp.put(ActionType.COUNTER_START_ACTIVITY, State.COUNTER_IDLEACTIVITY);
		_htMap.put(State.COUNTER_IDLE, tmp);
		
		tmp = new EnumMap<ActionType, State>(ActionType.class);
		tmp.put(ActionType.TICKET_ADDMATTER, State.COUNTER_CALLING);
		// Finishing the ticket in any way returns the counter to COUNTER_IDLE, while another call
		// keeps it in COUNTER_CALLING.
		tmp.put(ActionType.TICKET_WAIT, State.COUNTER_IDLE);
		tmp.put(ActionType.TICKET_NOSHOW, State.COUNTER_IDLE);
		tmp.put(ActionType.TICKET_SERVE, State.COUNTER_IDLE);
		tmp.put(ActionType.TICKET_TRANSFER_CATEGORY, State.COUNTER_IDLE);
		tmp.put(ActionType.TICKET_TRANSFER_USER, State.COUNTER_IDLE);
		tmp.put(ActionType.TICKET_TRANSFER_COUNTER, State.COUNTER_IDLE);
		tmp.put(ActionType.COUNTER_SELECT_CATEGORY, State.AUTHORIZED);
		tmp.put(ActionType.TICKET_RANDOMCALL, State.COUNTER_CALLING);
		tmp.put(ActionType.TICKET_CALL, State.COUNTER_CALLING);
		tmp.put(ActionType.TICKET_RECALL, State.COUNTER_CALLING);
		_htMap.put(State.COUNTER_CALLING, tmp);
		
		tmp = new EnumMap<ActionType, State>(ActionType.class);
		tmp.put(ActionType.COUNTER_END_ACTIVITY, State.COUNTER_IDLE);
		_htMap.put(State.COUNTER_IDLEACTIVITY, tmp);
		
	}
	
	/**
	 * Example: COUNTER_CALLING with TICKET_SERVE gives COUNTER_IDLE, and COUNTER_IDLE with
	 * COUNTER_SELECT_CATEGORY gives COUNTER_IDLE. TICKET_CREATE with TICKET_CALL throws, because
	 * that row holds only TICKET_ISSUE and TICKET_CANCEL.
	 */
	public State getNextState(State currentState, ActionType action, ObjectType objectType ) throws EQException {
		if(_htMap.containsKey(currentState) && _htMap.get(currentState).containsKey(action)) {
			// AUTHORIZED means the action is allowed but the state stays the same
			if(_htMap.get(currentState).get(action) == State.AUTHORIZED)
				return currentState;
			return _htMap.get(currentState).get(action); 
		}
		throw new EQException("UNKNOWN_STATE_FOUND");

	}
}
