/*
 * Builds the error replies of the system, each a short code string paired with a human-readable
 * text. getErrorMessageObj maps one of the code constants to a new ErrorMessage that carries a
 * fixed English text for that code. getJsonObject then turns the code and text into a JSON object
 * that also has an error flag set to true. An instance never changes its code or text after
 * construction; its only mutable part is the writer that captures a stack trace when building the
 * JSON fails.
 */
package com.gardevex.eqms.core.internal;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constants below are the codes passed to getErrorMessageObj and written into the JSON code
 * field, and callers see the string value, not the constant name.
 */
public class ErrorMessage {
	public static final String UNKNOWN = "UNKNOWN";
	public static final String SYSTEM_TOO_MUCH_STRESS = "SYSTEM_TOO_MUCH_STRESS";
	public static final String MESSAGE_INVALID = "MESSAGE_INVALID";
	public static final String DEVICE_UNAUTHORIZED = "DEVICE_UNAUTHORIZED";
	public static final String USER_UNAUTHORIZED = "USER_UNAUTHORIZED";
	/**
	 * The value says ON_OTHER_COUNTER where the name says FROM_OTHER_COUNTER, so
	 * USER_ALREADY_LOGGEDIN_ON_OTHER_COUNTER is the text that goes out and that the switch
	 * matches.
	 */
	public static final String USER_ALREADY_LOGGEDIN_FROM_OTHER_COUNTER = "USER_ALREADY_LOGGEDIN_ON_OTHER_COUNTER";
	public static final String MAX_NUMBER_OF_ALLOWED_TSU_LOGGEDIN = "MAX_NUMBER_OF_ALLOWED_TSU_LOGGEDIN";
	public static final String CATEGORY_NOT_FOUND = "CATEGORY_NOT_FOUND";
	public static final String WORKFLOW_NOT_FOUND = "WORKFLOW_NOT_FOUND";
	public static final String WORKFLOW_COMPLETED = "WORKFLOW_COMPLETED";
	public static final String UNDEFINED_CATEGORY_IN_SEQUENCE = "UNDEFINED_CATEGORY_IN_SEQUENCE";
	public static final String POOL_NOT_DEFINED = "POOL_NOT_DEFINED";
	public static final String UNKNOWN_EXCEPTION = "UNKNOWN_EXCEPTION";	
	public static final String COUNTER_NOT_FOUND = "COUNTER_NOT_FOUND";	
	public static final String COUNTER_PROFILE_NOT_SET = "COUNTER_PROFILE_NOT_SET";
	public static final String COUNTER_OPENED_BY_OTHER_USER = "COUNTER_OPENED_BY_OTHER_USER";
	public static final String COUNTER_ALREADY_OPENED = "COUNTER_ALREADY_OPENED";
	public static final String COUNTER_NOT_OPENED = "COUNTER_NOT_OPENED";
	public static final String COUNTER_TICKETS_IN_LOCALWAIT = "COUNTER_TICKETS_IN_LOCALWAIT";
	public static final String ACTIVITY_NOT_FOUND = "ACTIVITY_NOT_FOUND";	
	public static final String ACTIVITY_NOT_STARTED = "ACTIVITY_NOT_STARTED";	
	public static final String TICKET_ALREADY_CANCEL = "TICKET_ALREADY_CANCEL";	
	public static final String TICKET_NOT_FOUND = "TICKET_NOT_FOUND";	
	public static final String TICKET_MATTER_REQUIRED = "TICKET_MATTER_REQUIRED";
	public static final String TICKET_MATTER_ALREADYSELECTED = "TICKET_MATTER_ALREADYSELECTED";
	public static final String TICKET_NOSHOW_NOTALLOWED_MATTERSELECTED = "TICKET_NOSHOW_NOTALLOWED_MATTERSELECTED";
	public static final String TICKET_INVALID_TRANSFER_REQUEST = "TICKET_INVALID_TRANSFER_REQUEST";
	public static final String TICKET_INVALID_TRANSFER_TARGET = "TICKET_INVALID_TRANSFER_TARGET";
	/**
	 * The value is UNKNOWN_STATE_FOUND, not the constant name, so
	 * getErrorMessageObj("UNKNOWN_STATE_TRANSITION") finds no case and returns null, while passing
	 * the constant or "UNKNOWN_STATE_FOUND" yields "Operation not permitted.".
	 */
	public static final String UNKNOWN_STATE_TRANSITION = "UNKNOWN_STATE_FOUND";
	/**
	 * The value is likewise UNKNOWN_STATE_FOUND_COUNTER, and that string is what the switch
	 * matches.
	 */
	public static final String UNKNOWN_STATE_TRANSITION_COUNTER = "UNKNOWN_STATE_FOUND_COUNTER";
	public static final String BRANCH_IS_CLOSED = "BRANCH_IS_CLOSED";
	public static final String BRANCH_IS_CLOSING = "BRANCH_IS_CLOSING";
	public static final String SYSTEM_IS_INITIALIZING = "SYSTEM_IS_INITIALIZING";

	/**
	 * The public constructor takes any string here, while getErrorMessageObj only ever passes one
	 * of the constants above.
	 */
	private final String _code;
	private final String _message;
	private static final Logger log = Logger.getLogger(ErrorMessage.class.getName()); 
	/**
	 * Each instance has its own buffer, which receives the stack trace of a JSONException in
	 * getJsonObject before that trace is logged.
	 */
	private StringWriter stack = new StringWriter();
	
	public ErrorMessage(String code, String message){
		_code = code;
		_message = message;
	}
	
	public String getCode() {
		return _code;
	}
	public String getMessage() {
		return _message;
	}
	
	/**
	 * Builds a new JSONObject on each call, so for TICKET_NOT_FOUND it yields code
	 * TICKET_NOT_FOUND, message "Ticket not found." and error true; the error key is always the
	 * boolean true, whatever the code.
	 */
	public JSONObject getJsonObject(){
		JSONObject jErrMsg = new JSONObject();
		try {
			jErrMsg.put("code", _code);
			jErrMsg.put("message", _message);
			jErrMsg.put("error", true);
		} catch (JSONException e) {
			// A failing put is logged here instead of thrown, and the object is still returned,
			// holding only the keys added before the failure.
			e.printStackTrace(new PrintWriter(stack));
			log.error("Caught exception: " + stack.toString());
		}
		return jErrMsg;
	}

	/**
	 * Returns null for any code not listed, so callers must check the result; a null code throws
	 * NullPointerException from the string switch.
	 */
	public static ErrorMessage getErrorMessageObj(String code){
		ErrorMessage error = null;
		// The case labels compile because every constant is a compile-time String, and matching is
		// by exact, case-sensitive value, so "ticket_not_found" matches nothing and error stays
		// null.
		switch(code){
			// Each match creates a new instance rather than reusing one, and its text is a fixed
			// English string that no caller input changes.
			case BRANCH_IS_CLOSED: 			error = new ErrorMessage(BRANCH_IS_CLOSED, "Branch is Closed."); break;
			case BRANCH_IS_CLOSING: 			error = new ErrorMessage(BRANCH_IS_CLOSING, "Branch is Closing."); break;
			case SYSTEM_TOO_MUCH_STRESS: 	error = new ErrorMessage(SYSTEM_TOO_MUCH_STRESS, "Too much stress on system."); break;
			case MESSAGE_INVALID: 			error = new ErrorMessage(MESSAGE_INVALID, "Invalid Message detected."); break;
			case UNKNOWN: 					error = new ErrorMessage(UNKNOWN, "Unknown error detected."); break;
			case DEVICE_UNAUTHORIZED: 		error = new ErrorMessage(DEVICE_UNAUTHORIZED, "Unauthorized device detected."); break;
			// One code and one text cover both a wrong username and a wrong password, so the reply
			// does not say which of the two failed.
			case USER_UNAUTHORIZED:			error = new ErrorMessage(USER_UNAUTHORIZED, "Invalid username or password."); break;
			case USER_ALREADY_LOGGEDIN_FROM_OTHER_COUNTER:			error = new ErrorMessage(USER_ALREADY_LOGGEDIN_FROM_OTHER_COUNTER, "User is already logged-in from other counter."); break;
			case MAX_NUMBER_OF_ALLOWED_TSU_LOGGEDIN: error = new ErrorMessage(MAX_NUMBER_OF_ALLOWED_TSU_LOGGEDIN, "Max number of allowed TSU are already logged-in."); break;
			case CATEGORY_NOT_FOUND: 		error = new ErrorMessage(CATEGORY_NOT_FOUND, "Category not found."); break;
			case WORKFLOW_NOT_FOUND: 		error = new ErrorMessage(WORKFLOW_NOT_FOUND, "Workflow not found."); break;
			case WORKFLOW_COMPLETED: 		error = new ErrorMessage(WORKFLOW_COMPLETED, "Workflow completed."); break;
			case UNDEFINED_CATEGORY_IN_SEQUENCE: 	error = new ErrorMessage(UNDEFINED_CATEGORY_IN_SEQUENCE, "Undefined category in sequence."); break;
			case POOL_NOT_DEFINED: 			error = new ErrorMessage(POOL_NOT_DEFINED, "Pool not defined."); break;
			case UNKNOWN_EXCEPTION: 		error = new ErrorMessage(UNKNOWN_EXCEPTION, "Unknown exception occured."); break;
			case COUNTER_NOT_FOUND: 		error = new ErrorMessage(COUNTER_NOT_FOUND, "Counter not found."); break;
			case COUNTER_PROFILE_NOT_SET: 	error = new ErrorMessage(COUNTER_PROFILE_NOT_SET, "Profile is not assigned."); break;
			case COUNTER_OPENED_BY_OTHER_USER: 	error = new ErrorMessage(COUNTER_OPENED_BY_OTHER_USER, "Counter is already opened by other user."); break;
			case COUNTER_ALREADY_OPENED: 	error = new ErrorMessage(COUNTER_ALREADY_OPENED, "Counter already opened."); break;
			case COUNTER_NOT_OPENED: 	error = new ErrorMessage(COUNTER_NOT_OPENED, "Counter not opened."); break;
			case COUNTER_TICKETS_IN_LOCALWAIT: 	error = new ErrorMessage(COUNTER_TICKETS_IN_LOCALWAIT, "Please serve all tickets in local wait."); break;
			case ACTIVITY_NOT_FOUND: 		error = new ErrorMessage(ACTIVITY_NOT_FOUND, "Activity not found."); break;
			case ACTIVITY_NOT_STARTED: 		error = new ErrorMessage(ACTIVITY_NOT_STARTED, "Activity not started."); break;
			case TICKET_ALREADY_CANCEL: 		error = new ErrorMessage(TICKET_ALREADY_CANCEL, "Ticket already cancelled."); break;
			case TICKET_NOT_FOUND: 		error = new ErrorMessage(TICKET_NOT_FOUND, "Ticket not found."); break;
			case TICKET_MATTER_REQUIRED: 	error = new ErrorMessage(TICKET_MATTER_REQUIRED, "Matter Code is not selected."); break;
			case TICKET_MATTER_ALREADYSELECTED: 	error = new ErrorMessage(TICKET_MATTER_ALREADYSELECTED, "Matter Code already selected."); break;
			case TICKET_NOSHOW_NOTALLOWED_MATTERSELECTED: 	error = new ErrorMessage(TICKET_NOSHOW_NOTALLOWED_MATTERSELECTED, "NoShow is not allowed when a matter code is selected."); break;
			case TICKET_INVALID_TRANSFER_REQUEST: 	error = new ErrorMessage(TICKET_INVALID_TRANSFER_REQUEST, "Invalid ticket transfer request."); break;
			case TICKET_INVALID_TRANSFER_TARGET: 	error = new ErrorMessage(TICKET_INVALID_TRANSFER_TARGET, "Invalid ticket transfer target."); break;
			case UNKNOWN_STATE_TRANSITION: 	error = new ErrorMessage(UNKNOWN_STATE_TRANSITION, "Operation not permitted."); break;
			case UNKNOWN_STATE_TRANSITION_COUNTER: 	error = new ErrorMessage(UNKNOWN_STATE_TRANSITION_COUNTER, "Operation not permitted for this counter."); break;
			case SYSTEM_IS_INITIALIZING: 	error = new ErrorMessage(SYSTEM_IS_INITIALIZING, "System is Initializing Mode."); break;
		}
		return error;
	}
}
