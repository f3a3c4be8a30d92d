/*
 * A checked exception whose message comes from an ErrorMessage looked up by error code, optionally
 * carrying an event list.
 */
package com.gardevex.eqms.core.internal;

public class EQException extends Exception {
	private static final long serialVersionUID = 1L;
    private final ErrorMessage errormessage;
    private EQEventList _eventlist;
 
    public  EQException(String errorcode) {
    	errormessage = ErrorMessage.getErrorMessageObj(errorcode);
    	_eventlist = null;
    }
    
    public  EQException(String errorcode, EQEventList eventlist) {
    	errormessage = ErrorMessage.getErrorMessageObj(errorcode);
    	_eventlist = eventlist;
    }
   
    public EQEventList getEventList() {
    	return _eventlist;
    }
    
    public void setEventList(EQEventList eventlist) {
    	_eventlist = eventlist;
    }
    
    public ErrorMessage getErrorMessage() {
    	return errormessage;
    }
    
    /**
     * Overrides Throwable's message with the looked-up text, so getMessage depends on what
     * ErrorMessage returns for the code.
     */
    public String getMessage() {
    	return errormessage.getMessage();
    }
    
}
