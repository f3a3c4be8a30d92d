package com.gardevex.eqms.impl;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEvent.ActionType;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.EQStateChart.State;
import com.gardevex.eqms.core.internal.IDataStore;
import com.gardevex.eqms.core.internal.Publication;
import com.gardevex.eqms.core.models.JsonKey;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.Topic;
import com.gardevex.eqms.models.conf.Category;
import com.gardevex.eqms.models.data.CounterData;
import com.gardevex.eqms.models.data.EventData;
import com.gardevex.eqms.models.data.TicketData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.json.JSONException;
import org.json.JSONObject;

public class HBDataStore implements IDataStore{

	
	private static final Logger log = Logger.getLogger(HBDataStore.class.getName());
	private enum StatusFieldType {COUNTER_STATUS, CURRENT_COUNTER_STATUS, LOCALWAIT_TICKETS, ACTIVITIES, CATEGORIES, ACTIVE_COUNTERS, REASONS, ALL}
	
	SessionFactory _factory;

	

	

	@Override	
	public List<Publication> getPublication(Topic.TopicName topicName, EQEvent event) throws JSONException{
		Session session = _factory.openSession();
		List<Publication> publicationList = new ArrayList<Publication>();
		
		// Loads the stored row for this event; the TICKET_ISSUE and EVENTS branches read from it.
		EventData eventData = (EventData)session.createCriteria(EventData.class)
				.add(Restrictions.eq("id", event.getId()))
				.setMaxResults(1)
				.uniqueResult(); //We will get only one result
		
		switch(topicName)
		{
		case TICKET_ISSUE:
		{
			TicketData ticket = eventData.getTicketData();
			
			// The category is loaded by id in this session rather than taken from the ticket's own
			// reference.
			Category category = (Category)session.createCriteria(Category.class)
					.add(Restrictions.eq("id", ticket.getCategory().getId()))
					.setMaxResults(1)
					.uniqueResult(); //We will get only one result
			JSONObject jObj = new JSONObject();
			// Zero-padded to four digits, e.g. ticket 42 becomes "0042".
			jObj.put("ticket_number", String.format("%04d", ticket.getTicketNumber()));
			jObj.put(JsonKey.TICKET_NUMBER_F.toString(), Global.getFormatedTicketNumber(ticket, false));
			jObj.put(JsonKey.TICKET_NUMBER_F1.toString(), Global.getFormatedTicketNumber(ticket, true));
			jObj.put("ticket_priority", ticket.getTicketPriority());
			jObj.put("ticket_prefix", ticket.getTicketPrefix());
			jObj.put("ticket_payload", ticket.getTicketPayload());
			jObj.put("category_id", category.getId());
			jObj.put("category_name", category.getCategoryName());
			jObj.put("category_title", category.getCategoryTitle());
			// A ticket with no counter or user is published with id 0 rather than null.
			jObj.put("current_counter_id", ticket.getCounterData() == null ? 0 : ticket.getCounterData().getCounterId());
			jObj.put("current_user_id", ticket.getUser() == null ? 0L : ticket.getUser().getId());
			jObj.put("is_transferred", ticket.getIsTransferred());
			jObj.put("transferred_type", ticket.getTransferType());
			Publication publication = new Publication(event, Topic.TopicName.TICKET_ISSUE.name(), jObj);
    		publicationList.add(publication);
			break;
		}
		case COUNTER_STATUS:
		{
			
			JSONObject jObj = new JSONObject();
			
			// For these self-contained action types only the counter that raised the event gets a
			// COUNTER_STATUS message, and the method returns after one publication.
			if (event.getCounterData() != null && 
					(event.getActionType() == ActionType.TICKET_AUTOCALL || 
					event.getActionType() == ActionType.COUNTER_AUTOLOGOFF_WARNING ||
					event.getActionType() == ActionType.COUNTER_AUTOLOGOFF ||
					event.getActionType() == ActionType.COUNTER_WAITTIME_ALERT ||
					event.getActionType() == ActionType.COUNTER_IDLETIME_ALERT
						) 
					)  // only this counter is affected by the event, so update only its counter status
			{
				// The copy of the empty jObj is overwritten at once by getJsnCounterStatus; only
				// its result is published.
				JSONObject jObjCS = new JSONObject(jObj.toString());
				jObjCS = getJsnCounterStatus(session, event.getCounterData(), Arrays.asList(StatusFieldType.COUNTER_STATUS));
				// The "state" key is stripped from every counter status payload before it is
				// published.
				jObjCS.remove("state");
				// The idle alert carries its interval from system settings, defaulting to 120 when
				// unset.
				if (event.getActionType() == ActionType.COUNTER_IDLETIME_ALERT)
					jObjCS.put("interval", SystemFieldList.getFieldValueInt(SystemFieldList.Field.COUNTER_IDLE_TIME_ALERT_TIME, 120));
				// The auto-logoff warning carries its interval from system settings, defaulting to
				// 15 when unset.
				if (event.getActionType() == ActionType.COUNTER_AUTOLOGOFF_WARNING)
					jObjCS.put("interval", SystemFieldList.getFieldValueInt(SystemFieldList.Field.COUNTER_AUTO_LOGOFF_WARNING_TIME, 15));
				// Per-counter topics are the base name plus the counter id, e.g. COUNTER_STATUS.7
				// for counter 7.
				Publication publication = new Publication(event, Topic.TopicName.COUNTER_STATUS.name() + "." + event.getCounterData().getCounterId(), jObjCS);
				publicationList.add(publication);
				break;
			}
			
			// Counters in any state except COUNTER_CLOSE are treated as online; the query result
			// may be served from the Hibernate query cache.
			List<CounterData> onlineCountersData = (List<CounterData>) session.createCriteria(CounterData.class)
					.add(Restrictions.ne("currentStateId", State.COUNTER_CLOSE.getId()))
					.setCacheable(true)
					.setCacheMode(CacheMode.GET)
					.list();
			
			if (onlineCountersData != null)
			{
				for(CounterData counterData: onlineCountersData)
				{
					Integer counterid = counterData.getCounterId();
					JSONObject jObjCS = new JSONObject(jObj.toString());
					try {
						// skip the counter that raised the event itself
						if ((event.getCounterData() == null || 
								event.getActionType() == ActionType.TICKET_AUTOCALL ||
								event.getActionType() == ActionType.COUNTER_AUTOLOGOFF_WARNING ||
								event.getActionType() == ActionType.COUNTER_AUTOLOGOFF ||
								event.getActionType() == ActionType.COUNTER_WAITTIME_ALERT ||
								event.getActionType() == ActionType.COUNTER_IDLETIME_ALERT 
								) 
								|| event.getCounterData().getCounterId() != counterData.getCounterId())
						{
							
							// Calling events also send the counter's current ticket, because the
							// counter has moved to serving it.
							if (event.getActionType() == ActionType.TICKET_AUTOCALL ||
									event.getActionType() == ActionType.TICKET_CALL)  // get current ticket from this counter if it is moved to serving status
							{
								jObjCS = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.COUNTER_STATUS, StatusFieldType.CURRENT_COUNTER_STATUS, StatusFieldType.CATEGORIES));
							}
							else if (event.getActionType() == ActionType.TICKET_ISSUE)
							{
								jObjCS = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.COUNTER_STATUS, StatusFieldType.CATEGORIES));
							}
							else if  ( event.getActionType() == ActionType.COUNTER_OPEN ||
									event.getActionType() == ActionType.COUNTER_CLOSE ||
									event.getActionType() == ActionType.COUNTER_AUTOLOGOFF)
							{
								// Open, close and auto-logoff change which counters are active, so
								// only the active counter list is sent.
								jObjCS = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.ACTIVE_COUNTERS));
							}
							else if (event.getActionType() == ActionType.TICKET_TRANSFER_CATEGORY ||
									event.getActionType() == ActionType.TICKET_TRANSFER_COUNTER ||
									event.getActionType() == ActionType.TICKET_TRANSFER_USER)
							{
								jObjCS = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.COUNTER_STATUS, StatusFieldType.CATEGORIES));
							}
							else
								jObjCS = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.COUNTER_STATUS));
							jObjCS.remove("state");
							Publication publication = new Publication(event, Topic.TopicName.COUNTER_STATUS.name() + "." + counterid, jObjCS);
							publicationList.add(publication);
						}
					} catch (JSONException e) {
						log.error("Caught exception: "+e.getMessage()+ " at "+ Global.getStackTrace(e));
					}
				}
			}
			
			break;
		}
		case SYSTEM_EVENTS:
		{
			JSONObject jObj = new JSONObject();
			
			try {
				jObj.put("event_name", event.getActionType());
			} catch (JSONException e) {
				log.error("Caught exception: "+e.getMessage()+ " at "+ Global.getStackTrace(e));
			}
			Publication publication = new Publication(event, Topic.TopicName.SYSTEM_EVENTS.name(), jObj);
			publicationList.add(publication);
			
			// A system reset also pushes a fresh status with categories to every online counter,
			// in addition to the broadcast event.
			if (event.getActionType() == ActionType.SYSTEM_RESET)
			{
				List<CounterData> onlineCountersData = (List<CounterData>) session.createCriteria(CounterData.class)
						.add(Restrictions.ne("currentStateId", State.COUNTER_CLOSE.getId()))
						.setCacheable(true)
						.setCacheMode(CacheMode.GET)
						.list();
				
				if (onlineCountersData != null)
				{
					for(CounterData counterData: onlineCountersData)
					{
						Integer counterid = counterData.getCounterId();
						JSONObject jObjCS = new JSONObject(jObj.toString());		
						try {
							jObjCS = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.CATEGORIES, StatusFieldType.COUNTER_STATUS));
							jObjCS.remove("state");
							publication = new Publication(event, Topic.TopicName.COUNTER_STATUS.name() + "." + counterid, jObjCS);
							publicationList.add(publication);
						} catch (JSONException e) {
							log.error("Caught exception: "+e.getMessage()+ " at "+ Global.getStackTrace(e));
						}
					}
				}
				
			}
			
			break;
		}
		case EVENTS:
		{
			JSONObject jObj = getEventData(session, eventData);
			
			if (jObj != null)
			{
				Publication publication = new Publication(event, Topic.TopicName.EVENTS.name(), jObj);
				publicationList.add(publication);
				
				// The stored event name must match an ActionType constant, otherwise valueOf
				// throws IllegalArgumentException.
				ActionType actionType = ActionType.valueOf(eventData.getEventName());
				
				// Call events are also published on EVENTS.CALLING and counter lifecycle events on
				// EVENTS.COUNTER, so each appears on two topics.
				if (actionType == ActionType.TICKET_CALL ||
						actionType == ActionType.TICKET_RECALL ||
						actionType == ActionType.TICKET_RANDOMCALL)
				{
					publication = new Publication(event, Topic.TopicName.EVENTS.name() + "." + "CALLING", jObj);
					publicationList.add(publication);
				}
				else if (actionType == ActionType.COUNTER_OPEN ||
						actionType == ActionType.COUNTER_CLOSE ||
						actionType == ActionType.COUNTER_START_ACTIVITY ||
						actionType == ActionType.COUNTER_END_ACTIVITY)
				{
					publication = new Publication(event, Topic.TopicName.EVENTS.name() + "." + "COUNTER", jObj);
					publicationList.add(publication);
				}
			}
			
			break;
		}
		// Streaming sends every status section, including activities and reasons, to each online
		// counter.
		case COUNTER_STREAMING :
		{
			JSONObject jObj = new JSONObject();
			

			List<CounterData> onlineCountersData = (List<CounterData>) session.createCriteria(CounterData.class)
					.add(Restrictions.ne("currentStateId", State.COUNTER_CLOSE.getId()))
					.setCacheable(true)
					.setCacheMode(CacheMode.GET)
					.list();
			
			if (onlineCountersData != null)
			{
				for(CounterData counterData: onlineCountersData)
				{
					Integer counterid = counterData.getCounterId();
					JSONObject jObjCS = new JSONObject(jObj.toString());				
					try {
						jObjCS = getJsnCounterStatus(session, counterData, 
								Arrays.asList(StatusFieldType.CATEGORIES, StatusFieldType.ACTIVE_COUNTERS, StatusFieldType.ACTIVITIES, StatusFieldType.COUNTER_STATUS, StatusFieldType.REASONS));
						jObjCS.remove("state");
						Publication publication = new Publication(event, Topic.TopicName.COUNTER_STATUS.name() + "." + counterid, jObjCS);
						publicationList.add(publication);
					} catch (JSONException e) {
						log.error("Caught exception: "+e.getMessage()+ " at "+ Global.getStackTrace(e));
					}
				}
			}
			break;
		}
		// Other topics produce an empty list.
		default:
			break;
		}
		
		// The session is closed only on normal return; an exception thrown earlier leaves it open.
		session.close();
		
		return publicationList;
	}
	
	

	
	/**
	 * Returns the last sync id from system settings, 0 when unset, as result data together with
	 * one configuration event.
	 */
	public EQEventList configuration_getsyncdetails(JSONObject params) throws Exception {
		JSONObject jsonObject = null;				
		EQEventList eventList = new EQEventList();
		
		jsonObject = new JSONObject();
		Long lastsyncid = SystemFieldList.getFieldValueLong(SystemFieldList.Field.LAST_SYNC_ID, 0L);	
		jsonObject.put("last_sync_id", lastsyncid);
		EQEvent event = EQEvent.createConfigurationEvent(ActionType.CONFIGURATION_GETSYNCDETAILS);
		eventList.setResultData(jsonObject);
		eventList.add(event);
		return eventList;
	}

}
