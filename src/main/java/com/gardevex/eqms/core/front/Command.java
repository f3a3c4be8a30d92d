/*
 * Handles client commands: each takes JSON params and a response channel and returns an
 * EQEventList of events, sometimes with result data. Subscription, session and synchronisation
 * commands use the communicator from the Processor singleton to create or remove bindings between
 * the response channel and topics. Counter, ticket and configuration commands pass their params
 * straight to the data store, cast to HBDataStore. Synchronisation commands compare the client's
 * last seen event id with Global.lastClosedID and Global.lastPublishedEventID, then hand id ranges
 * to sender singletons that deliver over per-channel HISTORY- and SESSION_HISTORY- topics.
 */
package com.gardevex.eqms.core.front;

import com.example.eq.eq;
import com.example.eq.eq.HardwareType;
import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEvent.ActionType;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.HistoryDataSender;
import com.gardevex.eqms.core.internal.SessionHistorySender;
import com.gardevex.eqms.core.internal.data.ReportingDataSender;
import com.gardevex.eqms.core.models.TicketTransferType;
import com.gardevex.eqms.core.models.Topic;
import com.gardevex.eqms.core.models.Topic.TopicName;
import com.gardevex.eqms.core.process.Processor;
import com.gardevex.eqms.impl.HBDataStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Keeps no per-instance state; every command reaches shared state through the Processor, Heart and
 * sender singletons and the static fields of Global.
 */
public class Command implements ICommand  {

	private static final Logger log = Logger.getLogger(Command.class.getName());

	public Command() {

	}

	/**
	 * The topic a subscription binds, from its params.
	 */
	private static String subscriptionTopic(JSONObject params) {
		// Upper-casing lets clients send the topic in any case. A missing "topic" key or a name
		// that is not a TopicName constant throws here, before any binding is touched.
		String topic = params.getString("topic").toUpperCase();
		TopicName topicName = Topic.TopicName.valueOf(topic);

		//counter status topic can be narrowed to a single counter
		if ((topicName == TopicName.COUNTER_STATUS) && params.has("counter_id")) {
			int counter_id = params.getInt("counter_id");
			// Example: {"topic":"counter_status","counter_id":3} gives "COUNTER_STATUS.3"; without
			// counter_id the plain "COUNTER_STATUS" is kept.
			topic = topicName.name()+"."+counter_id;
		}
		
		//events topic with an additional filter, unless it is the wildcard
		if ((topicName == TopicName.EVENTS) && params.has("filter")) {
			// Example: filter "*" leaves "EVENTS", filter "A1" gives "EVENTS.A1". Other topics
			// ignore both counter_id and filter.
			String filter = params.getString("filter");
			if (!filter.equals("*"))
				topic = topicName.name()+"."+filter;
		}
		return topic;
	}

	@Override
	public final EQEventList subscription_create(JSONObject params, String responseChannel) throws Exception {
		EQEventList eventlist = new EQEventList();
		String topic = subscriptionTopic(params);

		JSONObject jsonResp = new JSONObject();
		jsonResp.put("message", "Subscription created.");
		jsonResp.put("topic", topic);
		
		// If the binding fails, the exception propagates and neither the event nor the response
		// reaches the caller. The event carries the same derived topic, so it names the exact
		// binding key.
		Processor.getInstance().getCommunicator().createBinding(responseChannel, topic);
		EQEvent event = EQEvent.createSubscriptionEvent(
				ActionType.SUBSCRIPTION_CREATE, topic);
		eventlist.add(event);
		eventlist.setResultData(jsonResp);
		return eventlist;
	}

	@Override
	public final EQEventList subscription_delete(JSONObject params, String responseChannel) throws Exception {
		EQEventList eventlist = new EQEventList();
		// Delete builds the topic as create does, so it names the binding that create made.
		String topic = subscriptionTopic(params);

		JSONObject jsonResp = new JSONObject();
		jsonResp.put("message", "Subscription deleted.");
		jsonResp.put("topic", topic);

		// Uses the same response channel as create, so a client removes only its own binding.
		Processor.getInstance().getCommunicator().removeBinding(responseChannel, topic);
		EQEvent event = EQEvent.createSubscriptionEvent(
				ActionType.SUBSCRIPTION_DELETE, topic);
		eventlist.add(event);
		eventlist.setResultData(jsonResp);
		return eventlist;
	}

	@Override
	public final EQEventList security_logon(JSONObject params, String responseChannel) throws Exception {

		// The data store handles the logon first; if it throws, no channel is created for the
		// client.
		EQEventList eventlist = ((HBDataStore)Processor.getInstance().getDataStore()).
				security_logon(params, responseChannel);

		// The channel is created only after the data store call returns, so later bindings made by
		// other commands have a channel to attach to.
		Processor.getInstance().getCommunicator().createChannel(responseChannel);
		return eventlist;
	}

	@Override
	public final EQEventList security_logout(JSONObject params, String responseChannel) throws Exception {

		EQEventList eventlist = ((HBDataStore)Processor.getInstance().getDataStore()).security_logout(params);
		// The channel is destroyed after the data store logout; if that logout throws, the channel
		// stays in place.
		Processor.getInstance().getCommunicator().destroyChannel(responseChannel);
		return eventlist;
	}
	
	@Override
	public final EQEventList heartbeat_ack(JSONObject params, String responseChannel) throws Exception {

		// The access key is required; a missing key throws before Heart is consulted, and Heart's
		// result is returned unchanged.
		String accessKey = params.getString("access_key");
		return Heart.getInstance().beatAck(accessKey);
	}

	public final EQEventList system_settime(JSONObject params, String responseChannel) throws Exception {

		// The time is in milliseconds since the epoch and is formatted in the JVM's default time
		// zone. Example: 0 in a UTC zone gives the command "/eq/sctest.sh 1970-01-01+00:00:00".
		// The "+" keeps date and time in one token, since exec(String) splits the command on
		// whitespace.
		long time = params.getLong("time");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
		String str = sdf.format(new Date(time));
		String cmd = "/eq/sctest.sh " + str;
		try {
			// On any other hardware type nothing is executed, but the command is still logged and
			// an empty list returned.
			if (eq.hardwareType == HardwareType.ARMBOX) {
				Process proc = Runtime.getRuntime().exec(cmd);
				BufferedReader read = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				try {
					proc.waitFor();
				} catch (InterruptedException e) {
					log.error("Caught exception: " + Global.getStackTrace(e));
				}
				// ready() stops as soon as no buffered output remains, so only output already
				// available after the process ended is printed.
				while (read.ready()) {
					System.out.println(read.readLine());
				}
				read.close();
				// Closing the process's remaining streams releases their handles, since the
				// process object is dropped after this method.
				proc.getOutputStream().close();
				proc.getErrorStream().close();
			}
		} catch (Exception e) {
			// the clock was not set: the caller is answered with the error
			log.error("Caught exception: " + Global.getStackTrace(e));
			throw e;
		}
		// Reached only when nothing was thrown, because the catch rethrows.
		log.info("cmd: " + cmd);
		return new EQEventList();
	}
	
	@Override
	public EQEventList data_synchronize(JSONObject params, String responseChannel) throws Exception {
		
		EQEventList eventlist = new EQEventList();
		// All four values are required; a missing key throws before any binding is created.
		long last_event_id = params.getLong("last_event_id");
		long last_history_event_id = params.getLong("last_history_event_id");
		int data_rate_live = params.getInt("data_rate_live");
		int data_rate_history = params.getInt("data_rate_history");
		
		
		// Example: with lastClosedID 100, a last_event_id of 40 is raised to 100 and a
		// last_history_event_id of 150 is lowered to 100.
		if (last_event_id < Global.lastClosedID) {
			last_event_id = Global.lastClosedID;
		}
		if (last_history_event_id > Global.lastClosedID ) {
			last_history_event_id = Global.lastClosedID;
		}
		String topic = "HISTORY-" + responseChannel;
		Processor.getInstance().getCommunicator().createBinding(responseChannel, topic);
		// The final flag matches the one data_synchronize_update passes to refresh: true for the
		// history entry, false for the live entry.
		ReportingDataSender.getInstance().add(last_history_event_id, responseChannel, topic, data_rate_history,true);

		topic = "SESSION_HISTORY-" + responseChannel;
		Processor.getInstance().getCommunicator().createBinding(responseChannel, topic);
		ReportingDataSender.getInstance().add(last_event_id, responseChannel, topic, data_rate_live,false);
		
		EQEvent event = EQEvent.createDataEvent(ActionType.DATA_SYNCHRONIZE);
		// The sender id is the response channel itself; the client must send it back as
		// data_sender_id in data_synchronize_update.
		eventlist.setResultData(new JSONObject().put("data_sender_id", responseChannel));
		eventlist.add(event);
		return eventlist;
	}
	
	
	@Override
	public EQEventList data_synchronize_update(JSONObject params, String responseChannel) throws Exception {
		
		EQEventList eventlist = new EQEventList();
		// The two flags are independent; when both are true, the live entry and then the history
		// entry are refreshed.
		Boolean data_live_ready = params.getBoolean("data_live_ready");
		Boolean data_history_ready = params.getBoolean("data_history_ready");
		String data_sender_id = params.getString("data_sender_id");
		
		if (data_live_ready) {
			ReportingDataSender.getInstance().refresh(data_sender_id, false);
		}
		if (data_history_ready) {
			ReportingDataSender.getInstance().refresh(data_sender_id, true);
		}
		
		return eventlist;
	}

	@Override
	public EQEventList data_sync(JSONObject params, String responseChannel) throws Exception {
					
		EQEventList eventlist = new EQEventList();
		// Example with lastClosedID 100 and lastPublishedEventID 150: start 40 sends history
		// 40..100 and session 100..150; start 120 sends only session 120..150; start 150 binds the
		// live EVENTS topic; start 200 only logs and returns a DATA_SYNC event.
		long start_id = params.getLong("last_event_id");
		
		long last_closed_id = Global.lastClosedID;		
		long last_event_id = Global.lastPublishedEventID;
		long sessionStartId = start_id;
		
    	if (start_id < last_event_id) {
    		
    		if (start_id < last_closed_id) {
    			// The session range begins where the closed history ends, so the two senders split
    			// the gap at last_closed_id.
    			sessionStartId = last_closed_id;

    			String topic = "HISTORY-" + responseChannel;
    			Processor.getInstance().getCommunicator().createBinding(responseChannel, topic);
    			HistoryDataSender.getInstance().add(start_id, last_closed_id, responseChannel, topic);
    			HistoryDataSender.getInstance().start();
    		}

    		String topic = "SESSION_HISTORY-" + responseChannel;
    		Processor.getInstance().getCommunicator().createBinding(responseChannel, topic);
    		SessionHistorySender.getInstance().add(sessionStartId, last_event_id, responseChannel, topic);
    		SessionHistorySender.getInstance().start();
    	}
    	else
    	if (start_id == last_event_id) {
			// The client already has every published event, so it is bound straight to the live
			// EVENTS topic with no catch-up sender.
			Processor.getInstance().getCommunicator().createBinding(responseChannel, Topic.TopicName.EVENTS.toString());
			EQEvent event = EQEvent.createDataEvent(ActionType.DATA_SYNC);
			eventlist.add(event);
    	}
    	else
    	if (start_id > last_event_id) {
			log.info("Error.");
			EQEvent event = EQEvent.createDataEvent(ActionType.DATA_SYNC);
			eventlist.add(event);
		}
		return eventlist;
	}

	@Override
	public final EQEventList configuration_sync(JSONObject params, String responseChannel) throws Exception {
		// Configuration commands pass params unchanged and ignore the response channel; the data
		// store builds the whole result.
		return ((HBDataStore)Processor.getInstance().getDataStore()).configuration_sync(params);
	}
	
	@Override
	public final EQEventList configuration_getsyncdetails(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).configuration_getsyncdetails(params);
	}

	// COUNTER COMMANDS
	@Override
	public EQEventList counter_open(JSONObject params, String responseChannel) throws Exception {
		// Every counter command forwards its params unchanged to the matching data store method
		// and ignores the response channel.
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_counter_open(params);
	}

	@Override
	public EQEventList counter_close(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_counter_close(params);
	}

	@Override
	public EQEventList counter_autologoff_stop(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_counter_autologoff_stop(params);
	}

	@Override
	public EQEventList counter_start_activity(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_counter_start_activity(params);
	}

	@Override
	public EQEventList counter_end_activity(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_counter_end_activity(params);
	}

	@Override
	public EQEventList counter_select_category(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_counter_select_category(params);
	}
	
	// TICKET COMMANDS
	@Override
	public EQEventList ticket_create(JSONObject params, String responseChannel) throws Exception {
		// Ticket commands forward the same way, one data store method per command.
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_create(params);
	}
	
	@Override
	public EQEventList ticket_cancel(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_cancel(params);
	}
	
	@Override
	public EQEventList ticket_issue(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_issue(params);
	}
	
	@Override
	public EQEventList ticket_call(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_call(params);
	}
	
	@Override
	public EQEventList ticket_serve(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_serve(params);
	}
	
	@Override
	public EQEventList ticket_wait(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_wait(params);
	}
	
	@Override
	public EQEventList ticket_recall(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_recall(params);
	}
	
	@Override
	public EQEventList ticket_noshow(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_noshow(params);
	}
	
	@Override
	public EQEventList ticket_randomcall(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_randomcall(params);
	}
	
	@Override
	public EQEventList ticket_start_serving(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_start_serving(params);		
	}
	
	@Override
	public EQEventList ticket_transfer_category(JSONObject params, String responseChannel) throws Exception {
		// The three transfer commands share one data store method and differ only in the
		// TicketTransferType they pass.
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_transfer(params, TicketTransferType.CATEGORY_TRANSFER);	
	}
	
	@Override
	public EQEventList ticket_transfer_user(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_transfer(params, TicketTransferType.USER_TRANSFER);	
	}

	@Override
	public EQEventList ticket_transfer_counter(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_transfer(params, TicketTransferType.COUNTER_TRANSFER);	
	}

	@Override
	public EQEventList ticket_addmatter(JSONObject params, String responseChannel) throws Exception {
		// Like the other ticket commands, any exception from the data store propagates to the
		// caller unchanged.
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_addmatter(params);
	}
	
	@Override
	public EQEventList ticket_repeat(JSONObject params, String responseChannel) throws Exception {
		return ((HBDataStore)Processor.getInstance().getDataStore()).command_ticket_repeat(params);
	}
}
