package com.gardevex.eqms.impl;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.front.Heart;
import com.gardevex.eqms.core.internal.DeviceList;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEvent.ActionType;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.EventObserver;
import com.gardevex.eqms.core.internal.IDataStore;
import com.gardevex.eqms.core.models.EQDevice;
import com.gardevex.eqms.core.models.JsonKey;
import com.gardevex.eqms.core.models.ObjectType;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.SystemFieldList.Field;
import com.gardevex.eqms.core.models.TicketTransferType;
import com.gardevex.eqms.models.conf.Activity;
import com.gardevex.eqms.models.conf.Category;
import com.gardevex.eqms.models.conf.Counter;
import com.gardevex.eqms.models.conf.Matter;
import com.gardevex.eqms.models.data.CounterData;
import com.gardevex.eqms.models.data.DeviceData;
import com.gardevex.eqms.models.data.EventData;
import com.gardevex.eqms.models.data.TicketData;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.json.JSONException;
import org.json.JSONObject;

public class HBDataStore implements IDataStore {
	SessionFactory _factory;
	private static final Logger log = Logger.getLogger(HBDataStore.class.getName());

    @Override
	public JSONObject getEventById(Long eventId) throws JSONException {
        JSONObject jobj = null;
		Session session = _factory.openSession();
        try {
		    EventData eventData = (EventData)session.createCriteria(EventData.class)
					.add(Restrictions.eq("id", eventId)).uniqueResult();
					
		    jobj = getEventData(session, eventData);
            if(jobj != null)return jobj;
        } catch (Exception e) {
			log.error("Caught exception: " + e.getMessage() + " at " + Global.getStackTrace(e));	
			return jobj;
        } finally {				
            session.close();
        }
		return null; 
	}
	
	private JSONObject getEventData(Session session, EventData eventData) {
        JSONObject jObjtc = null; Counter counter = null; Category category = null;
		if(eventData == null)return jObjtc;
		
		ActionType actionType = ActionType.valueOf(eventData.getEventName());
		ObjectType objectType = ObjectType.valueOf(eventData.getObjectType());
        jObjtc = new JSONObject();
        try {
            jObjtc.put("event_id", eventData.getId());
            jObjtc.put("event_name", actionType.name());
            jObjtc.put("event_time", Global.getFormatedDate(eventData.getEventTime(),"yyyy-MM-dd HH:mm:ss"));
            jObjtc.put("object_type", eventData.getObjectType());
            jObjtc.put("state_id", eventData.getStateId());
            jObjtc.put("state_transition_time", eventData.getStateTransitionTime());
			jObjtc.put("root_event_id", (eventData.getRootEventId() == null ? 0L : eventData.getRootEventId().longValue()));
			
			if (eventData.getPrecededEventId() != null) {
				EventData preceededeventlogdata = (EventData) session
						.createCriteria(EventData.class)
						.add(Restrictions.eq("id", eventData.getPrecededEventId()))
						.uniqueResult();
                jObjtc.put("preceded_event_id", preceededeventlogdata.getId());
                jObjtc.put("preceded_event_time", preceededeventlogdata.getEventTime());
                jObjtc.put("preceded_event_name", preceededeventlogdata.getEventName());
            } 
        } catch (Exception e) {
			log.error("Caught exception: " + e.getMessage() + " at " + Global.getStackTrace(e));	
        }

  		if ((actionType == ActionType.TICKET_ISSUE || actionType == ActionType.TICKET_CANCEL || actionType == ActionType.TICKET_CALL
        	|| actionType == ActionType.TICKET_RECALL || actionType == ActionType.TICKET_RANDOMCALL || actionType == ActionType.TICKET_WAIT
            || actionType == ActionType.TICKET_NOSHOW || actionType == ActionType.TICKET_TRANSFER_CATEGORY 
			|| actionType == ActionType.TICKET_TRANSFER_USER || actionType == ActionType.TICKET_TRANSFER_COUNTER 
			|| actionType == ActionType.TICKET_SERVE || actionType == ActionType.TICKET_ADDMATTER) 
			&& objectType == ObjectType.TICKET) {
			try {
				TicketData ticket = eventData.getTicketData();				
				category =  ticket.getCategory();	
				jObjtc.put("cancel_reason", "");
				jObjtc.put("ticket_id", ticket.getId());
				jObjtc.put("ticket_number", ticket.getTicketNumber());
				jObjtc.put(JsonKey.TICKET_NUMBER_F.toString(),  Global.getFormatedTicketNumber(ticket,false));
				jObjtc.put(JsonKey.TICKET_NUMBER_F1.toString(),  Global.getFormatedTicketNumber(ticket,true));
				jObjtc.put("ticket_priority", ticket.getTicketPriority());
				jObjtc.put("calling_profile_guid", ticket.getCallingProfileGuid());
				jObjtc.put("calling_profile_id", ticket.getCallingProfileId());
				jObjtc.put("ticket_prefix", (ticket.getTicketPrefix() == null ? "" : ticket.getTicketPrefix()));
				jObjtc.put("ticket_payload", (ticket.getTicketPayload() == null ? "" : ticket.getTicketPayload()));
				jObjtc.put("category_id", ticket.getCategory().getId());
				jObjtc.put("category_name", category.getCategoryName());
				jObjtc.put("counter_id", (eventData.getCounterData() != null ? Integer.valueOf(eventData.getCounterData().getCounterId()) : null));
				jObjtc.put("user_id", (eventData.getUser() != null ? Long.valueOf(eventData.getUser().getId()) : null));
				jObjtc.put("is_transferred", ticket.getIsTransferred());
				jObjtc.put("transferred_type", ticket.getTransferType());
				jObjtc.put("root_ticket_id", ticket.getRootTicketId());
				
				if(ticket.getTicketMatterData() != null) {
				  Matter matter = ticket.getTicketMatterData().getMatter();	
				  jObjtc.put("matter_id", matter.getId());
				  jObjtc.put("matter_name", matter.getMatterName());
				  jObjtc.put("matter_title", matter.getMatterTitle());				  
				}
				if(eventData.getCounterData() != null) {					
					jObjtc.put("counter_number", eventData.getCounterData().getCounter().getCounterNumber());
				}
				if(ticket.getNextTicketId() != null){
					  jObjtc.put("next_ticket_id", ticket.getNextTicketId());
					  if(ticket.getTransferType().toString().equals(TicketTransferType.CATEGORY_TRANSFER.name())){
						  jObjtc.put("transferred_to", ticket.getCategory().getId());
					  }
					  else if (ticket.getTransferType().toString().equals(TicketTransferType.COUNTER_TRANSFER.name())){
						  jObjtc.put("transferred_to", ticket.getCounterData().getCounterId());
					  }
					  else if (ticket.getTransferType().toString().equals(TicketTransferType.USER_TRANSFER.name())){
						  jObjtc.put("transferred_to", ticket.getUser().getId());
					  }
					  jObjtc.put("transferred_type", ticket.getTransferType());
					  jObjtc.put("root_ticket_id", (ticket.getRootTicketId() == null ? ticket.getId() : ticket.getRootTicketId()));
				}
				if(actionType == ActionType.TICKET_CALL
				    || actionType == ActionType.TICKET_RECALL || actionType == ActionType.TICKET_RANDOMCALL) {
					int sduBlinkTime = SystemFieldList.getFieldValueInt(Field.SDU_BLINK_TIME, 1000);
					int cduBlinkTime = SystemFieldList.getFieldValueInt(Field.CDU_BLINK_TIME, 1000);
					int displayTime = SystemFieldList.getFieldValueInt(Field.DISPLAY_TIME, 15000);
					if(displayTime < 1000)displayTime = 10000;

					char ticketPrefix = ' ';
					String ticket_prefix = ticket.getTicketPrefix();
					if(ticket_prefix != null && ticket_prefix.length() > 0) 
						ticketPrefix = ticket_prefix.charAt(0);
		
		    		String lang = SystemFieldList.getFieldValue(Field.AUDIO_LANG, "ENGLISH");		
					lang = lang.toLowerCase();
					Global.voicePrefix = Global.voicePrefix.replace("{{lang}}", lang);
					Global.chimeBell = Global.chimeBell.replace("{{lang}}", lang);
					Global.ticketNoVoice = Global.ticketNoVoice.replace("{{lang}}", lang);
					Global.counterNoVoice = Global.counterNoVoice.replace("{{lang}}", lang);

					String audioStr = Global.chimeBell + Global.ticketNoVoice + ticketPrefix + " "
							+ Global.getNumberToTextPattern(Global.voicePrefix, ticket.getTicketNumber(), Global.voiceSuffix, lang)
							+ " " + Global.counterNoVoice + Global.getNumberToTextPattern(Global.voicePrefix, eventData.getCounterData().getCounter().getCounterNumber(), 
							Global.voiceSuffix, lang);
							
					jObjtc.put("audio_string", audioStr);
					jObjtc.put("display_time", displayTime);
					jObjtc.put("cdu_blink_time", cduBlinkTime);
					jObjtc.put("sdu_blink_time", sduBlinkTime);
				}
			} catch (Exception e) {
				log.error("Caught exception: " + e.getMessage() + " at " + Global.getStackTrace(e));	
			}
        }  else if ((actionType == ActionType.TICKET_ISSUE ||actionType == ActionType.TICKET_CALL 
        	|| actionType == ActionType.TICKET_RECALL || actionType == ActionType.TICKET_RANDOMCALL || actionType == ActionType.TICKET_WAIT
            || actionType == ActionType.TICKET_NOSHOW || actionType == ActionType.TICKET_TRANSFER_CATEGORY 
			|| actionType == ActionType.TICKET_TRANSFER_USER || actionType == ActionType.TICKET_TRANSFER_COUNTER 
			|| actionType == ActionType.TICKET_SERVE || actionType == ActionType.TICKET_ADDMATTER) 
			&& objectType == ObjectType.COUNTER) {
			try {
				if(eventData != null){
					CounterData counterData = eventData.getCounterData();
					counter = counterData.getCounter();
					category = counterData.getCategory();						
					
					jObjtc.put("counter_id", counter.getId());
					jObjtc.put("counter_number", counter.getCounterNumber());
					jObjtc.put("category_id", counterData.getCategory().getId());
					jObjtc.put("category_name", category.getCategoryName());
					jObjtc.put("ticket_id", eventData.getTicketData().getId());
					jObjtc.put("ticket_issue_type", eventData.getTicketIssueType());
					jObjtc.put("user_id", counterData.getUser().getId());
				}
			} catch (Exception e) {
				log.error("Caught exception: " + e.getMessage() + " at " + Global.getStackTrace(e));	
			}		
		} else if ((actionType == ActionType.COUNTER_OPEN || actionType == ActionType.COUNTER_CLOSE 
			|| actionType == ActionType.COUNTER_SELECT_CATEGORY)
			&& objectType == ObjectType.COUNTER) {
			try {
				if(eventData != null){
					CounterData counterData = eventData.getCounterData();
					counter = counterData.getCounter();
					category = counterData.getCategory();	
					
					jObjtc.put("counter_id", counter.getId());
					jObjtc.put("counter_number", counter.getCounterNumber());
					jObjtc.put("category_id", counterData.getCategory().getId());
					jObjtc.put("category_name", category.getCategoryName());
					jObjtc.put("user_id", counterData.getUser().getId());
				}
			} catch (Exception e) {
				log.error("Caught exception: " + e.getMessage() + " at " + Global.getStackTrace(e));	
			}			
		} else if ((actionType == ActionType.COUNTER_START_ACTIVITY || actionType == ActionType.COUNTER_END_ACTIVITY)
			&& objectType == ObjectType.COUNTER) {
			try{
				CounterData counterData = eventData.getCounterData();
				counter = counterData.getCounter();
				Activity activity = eventData.getActivityData().getActivity();				
				
				jObjtc.put("counter_id", counter.getId());
				jObjtc.put("counter_number", counter.getCounterNumber());
				jObjtc.put("activity_id", activity.getId());
				jObjtc.put("activity_title", activity.getActivityTitle());
				jObjtc.put("user_id", counterData.getUser().getId());				
			} catch (Exception e) { 
				log.error("Caught exception: " + e.getMessage() + " at " + Global.getStackTrace(e));	
			}	
		} 
		return jObjtc; 
	}
	
    public EQEventList security_logon(JSONObject params, String respChannel) throws JSONException, SQLException {        
        Session session = _factory.openSession();
        Transaction tx  = session.beginTransaction();
		EQEventList eventlist = new EQEventList();
       
        try {
			DeviceList deviceList = DeviceList.getInstance();			
            String accessKey = params.getString("access_key");
            String ipAddr = params.getString("ip_addr");
            String macAddr = params.getString("mac_addr");
            String sessionId = params.get("session_id").toString();
            String deviceType = params.getString("device_type");
            String clientlibVersion = params.getString("clientlib_version");
			String applicationVersion = params.getString("application_version");
			String sessionKey = params.getString("session_key");						
			java.util.Date connectedTime = new java.util.Date();
						
			DeviceData deviceData;
			if(accessKey == "") 
				deviceData = new DeviceData();
			else {
				deviceData = (DeviceData) session.createCriteria(DeviceData.class)
							.add(Restrictions.eq("accessKey", accessKey))
							.setMaxResults(1).uniqueResult();
				// No device for this access key: fall back to matching by session key
				if(deviceData == null){
					deviceData = (DeviceData) session.createCriteria(DeviceData.class)
							.add(Restrictions.eq("sessionKey", sessionKey))
							.setMaxResults(1).uniqueResult();
				}
				if(deviceData == null) deviceData = new DeviceData();
			}
			if(deviceData.getAccessKey() == null) {
				SecureRandom r = new SecureRandom();
				// New access key: connect time, device type prefix, a random number and the year
				accessKey = "key." + String.format("%018d", connectedTime.getTime()) + deviceType.substring(0, 3) +
				 (r.nextInt(8888) + 1111) + Calendar.getInstance().get(Calendar.YEAR); 
				deviceData.setAccessKey(accessKey);
			}
			
			deviceData.setApplicationVersion(applicationVersion);
			deviceData.setClientlibVersion(clientlibVersion);
			deviceData.setDeviceType(deviceType);
			deviceData.setIpAddr(ipAddr);
			deviceData.setMacAddr(macAddr);
			deviceData.setSessionId(sessionId);
			deviceData.setRespChannel(respChannel);
			deviceData.setConnectedTime(connectedTime); 
			deviceData.setIsConnected(1);
			deviceData.setSessionKey(sessionKey);
			session.save(deviceData);			
            tx.commit();
            EQDevice eqDevice = new EQDevice(deviceData);
            deviceList.put(deviceData.getAccessKey(), eqDevice);
			eventlist.add(EQEvent.createSecurityEvent(ActionType.SECURITY_LOGON));	
			
			JSONObject jsonObject = (JSONObject) JSONObject.wrap(eqDevice.getJsonObject());
            jsonObject.put("beat_interval",Math.round(Heart.getInstance().getBeatInterval()/1000));
            jsonObject.put("beat_interval_timeout",Math.round(Heart.getInstance().getBeatIntervalTimeOut()/1000));			
			jsonObject.put("engine_time", Global.getFormatedDateTimeMilli());	
			jsonObject.put("engine_version", "15.0.9.3");	
			eventlist.setResultData(jsonObject);
        } catch (Exception e) {
            tx.rollback();
            throw e;
        } finally {
            session.close();
        }
        return eventlist;
    }

	public void security_logout(EQDevice eqDevice, String reason) {
		try {
			JSONObject params = new JSONObject()
					.put("access_key", eqDevice.getDeviceData().getAccessKey())
					.put("reason", reason);

			EQEventList eventlist = security_logout(params);
			if (eventlist != null) EventObserver.getInstance().notifyAllEvents(eventlist);
		} catch (Exception e) {
			log.error("Caught exception: " + Global.getStackTrace(e));
		}
	}

	public EQEventList security_logout(JSONObject params) throws JSONException, SQLException {
		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();
		EQEventList eventlist = new EQEventList();

		try {
			DeviceList deviceList = DeviceList.getInstance();
			String accessKey = params.getString("access_key");
			java.util.Date disConnectedTime = new java.util.Date();

			DeviceData deviceData = (DeviceData) session.createCriteria(DeviceData.class)
					.add(Restrictions.eq("accessKey", accessKey)).setMaxResults(1).uniqueResult();

			deviceData.setDisconnectedTime(disConnectedTime);
			deviceData.setIsConnected(0);
			session.save(deviceData);
			EQDevice eqDevice = deviceList.get(deviceData.getAccessKey());

			deviceList.remove(deviceData.getAccessKey());
			eventlist.add(EQEvent.createSecurityEvent(ActionType.SECURITY_LOGOUT));

			JSONObject jsonObject = new JSONObject(eqDevice.getJsonObject());
			jsonObject.put("disconnected_time", disConnectedTime.getTime());
			eventlist.setResultData(jsonObject);
			tx.commit();
		} catch (Exception e) {
			tx.rollback();
			throw e;
		} finally {
			session.close();
		}

		return eventlist;
	}
}
