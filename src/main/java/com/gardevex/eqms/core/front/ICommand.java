/*
 * Declares the client command set with one uniform shape: request parameters as JSON and the
 * caller's response channel go in, and an EQEventList comes out. The grouping comments divide the
 * commands into subscription, security, heartbeat, synchronisation, counter and ticket operations.
 * Every method may throw any exception, so callers must be ready for failure on each command
 * alike.
 */
package com.gardevex.eqms.core.front;

import com.gardevex.eqms.core.internal.EQEventList;

import org.json.JSONObject;

/**
 * Command set exposed to clients; each takes the request's params and the caller's response
 * channel and returns the resulting events.
 */
public interface ICommand {

	 /**
	  * Subscription management for the caller's response channel.
	  */
	 public EQEventList subscription_create(JSONObject reqObj, String responseChannel) throws Exception;
	 public EQEventList subscription_delete(JSONObject reqObj, String responseChannel) throws Exception;
	
	// Security functions
	public EQEventList security_logon(JSONObject reqObj, String responseChannel) throws Exception;
	
	/**
	 * This is separate from the two-argument security_logout that Heart calls on HBDataStore,
	 * which takes a device and a reason string rather than request JSON and a channel.
	 */
	public EQEventList security_logout(JSONObject reqObj, String responseChannel) throws Exception;
	
	// Heart functions 
	public EQEventList heartbeat_ack(JSONObject reqObj, String responseChannel) throws Exception;
	
	// Synchronize functions
	public EQEventList data_synchronize(JSONObject reqObj, String responseChannel) throws Exception; 
	public EQEventList data_synchronize_update(JSONObject reqObj, String responseChannel) throws Exception; 
	/**
	 * data_sync and data_synchronize are declared separately, so each implementing class must
	 * supply both even if one simply forwards to the other.
	 */
	public EQEventList data_sync(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList configuration_sync(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList configuration_getsyncdetails(JSONObject reqObj, String responseChannel) throws Exception;

	// Application functions
	public EQEventList counter_open(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList counter_close(JSONObject reqObj, String responseChannel) throws Exception;
	/**
	 * Like every method here, it receives the raw request object; the interface leaves which keys
	 * are read, and what missing keys cause, entirely to the implementation.
	 */
	public EQEventList counter_autologoff_stop(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList counter_start_activity(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList counter_end_activity(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList counter_select_category(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_create(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_cancel(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_issue(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_call(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_serve(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_wait(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_recall(JSONObject reqObj, String responseChannel) throws Exception;
	/**
	 * HardwarePublisher reacts to TICKET_NOSHOW counter events, but the interface itself does not
	 * say which events this command returns.
	 */
	public EQEventList ticket_noshow(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_randomcall(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_start_serving(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_transfer_category(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_transfer_user(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_transfer_counter(JSONObject reqObj, String responseChannel) throws Exception;
	public EQEventList ticket_addmatter(JSONObject reqObj, String responseChannel) throws Exception;
	/**
	 * Adding a method to this interface makes every implementing class fail to compile until it
	 * provides a body, so new commands affect all implementations at once.
	 */
	public EQEventList ticket_repeat(JSONObject reqObj, String responseChannel) throws Exception;
}
