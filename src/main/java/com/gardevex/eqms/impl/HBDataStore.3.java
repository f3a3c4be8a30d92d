package com.gardevex.eqms.impl;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.EQException;
import com.gardevex.eqms.core.internal.EQStateChart;
import com.gardevex.eqms.core.internal.IDataStore;
import com.gardevex.eqms.core.models.JsonKey;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.models.CategoryStatus;
import com.gardevex.eqms.models.CounterStatus;
import com.gardevex.eqms.models.EQStatus;
import com.gardevex.eqms.models.UserStatus;
import com.gardevex.eqms.models.conf.Activity;
import com.gardevex.eqms.models.conf.Category;
import com.gardevex.eqms.models.conf.Counter;
import com.gardevex.eqms.models.conf.Matter;
import com.gardevex.eqms.models.conf.Reason;
import com.gardevex.eqms.models.conf.User;
import com.gardevex.eqms.models.data.CounterData;
import com.gardevex.eqms.models.data.TicketData;
import com.gardevex.eqms.models.data.TicketMatterData;
import java.sql.Date;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HBDataStore implements IDataStore {

	SessionFactory _factory;
	private static final Logger log = Logger.getLogger(HBDataStore.class.getName());
	Object _counterOpenLock = new Object();

	private enum StatusFieldType {
		COUNTER_STATUS, CURRENT_COUNTER_STATUS, LOCALWAIT_TICKETS, ACTIVITIES, CATEGORIES, ACTIVE_COUNTERS, REASONS, // ALL IS LAST
																														// ITEM!
		ALL
	}

	public JSONObject getJsnCounterStatus(Session session, CounterData counterData, List<StatusFieldType> fields) throws JSONException {
		Global.setTraceTime("getJsnCounterStatusTotal");
		Global.setTraceTime("getJsnCounterStatus");
		JSONObject jObjCS = new JSONObject();
		User user = counterData.getUser();
		CounterStatus counterStatus = EQStatus.getCounterStatus(counterData.getCounterId());
		UserStatus userStatus = EQStatus.getUserStatus(user.getId());
		List<Category> assignedCategories = getAssignedCategories(counterData);
		log.debug("getJsnCounterStatus [INIT] => " + Global.getTraceTimeDiff("getJsnCounterStatus"));

		if (fields.contains(StatusFieldType.COUNTER_STATUS) || fields.contains(StatusFieldType.ALL)) {
			long counterWaitTime = 0,
					counterTicketsCalled = 0,
					counterTicketsWaiting = 0;
			JSONObject jObj = new JSONObject();
			if (assignedCategories != null) {
				for (Category c : assignedCategories) {
					CategoryStatus categoryStatus = EQStatus.get(c.getId());
					if (categoryStatus != null) {
						counterTicketsWaiting += categoryStatus.get(EQEvent.ActionType.TICKET_ISSUE).count
								- (categoryStatus.get(EQEvent.ActionType.TICKET_CALL).count
								+ categoryStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count);
						counterTicketsCalled += categoryStatus.get(EQEvent.ActionType.TICKET_CALL).count
								+ categoryStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count;
						counterWaitTime += categoryStatus.get(EQEvent.ActionType.TICKET_CALL).totalTime
								+ categoryStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).totalTime;
					}
				}
			}
			counterTicketsWaiting += counterStatus.get(EQEvent.ActionType.TICKET_ISSUE).count
					- (counterStatus.get(EQEvent.ActionType.TICKET_CALL).count
					+ counterStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count);
			counterTicketsWaiting += userStatus.get(EQEvent.ActionType.TICKET_ISSUE).count
					- (userStatus.get(EQEvent.ActionType.TICKET_CALL).count
					+ userStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count);
			counterTicketsCalled += counterStatus.get(EQEvent.ActionType.TICKET_CALL).count
					+ counterStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count;
			counterTicketsCalled += userStatus.get(EQEvent.ActionType.TICKET_CALL).count
					+ userStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count;
			counterWaitTime += counterStatus.get(EQEvent.ActionType.TICKET_CALL).totalTime
					+ counterStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).totalTime;
			counterWaitTime += userStatus.get(EQEvent.ActionType.TICKET_CALL).totalTime
					+ userStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).totalTime;

			jObj.put(JsonKey.WAITING_TICKETS.toString(), counterTicketsWaiting);
			jObj.put(JsonKey.AVG_WAIT_TIME.toString(), (counterTicketsCalled == 0) ? 0 : (counterWaitTime / counterTicketsCalled));
			jObj.put(JsonKey.AVG_SERVICE_TIME.toString(), 0);
			jObjCS.put(StatusFieldType.COUNTER_STATUS.toString().toLowerCase(), jObj);
			log.debug("getJsnCounterStatus [" + StatusFieldType.COUNTER_STATUS.toString() + "] => " + Global.getTraceTimeDiff("getJsnCounterStatus"));
		}

		if (fields.contains(StatusFieldType.CURRENT_COUNTER_STATUS) || fields.contains(StatusFieldType.ALL)) {
			JSONObject jObj = new JSONObject();
			Category selectedcategory = counterData.getCategory();
			jObj.put(JsonKey.CATEGORY_ID.toString(), (selectedcategory != null) ? selectedcategory.getId() : "");
			jObj.put(JsonKey.CATEGORY_NAME.toString(), (selectedcategory != null) ? selectedcategory.getCategoryName() : "");
			jObj.put(JsonKey.CATEGORY_TITLE.toString(), (selectedcategory != null) ? selectedcategory.getCategoryTitle() : "");
			jObj.put(JsonKey.ACTIVITY_ID.toString(), (counterData.getActivityData() == null) ? 0 : counterData.getActivityData().getActivity()
					.getId());
			jObj.put(JsonKey.STATE.toString(), EQStateChart.State.getState(counterData.getCurrentStateId()));
			if (counterData.getTicketData() != null) {
				TicketData ticket = counterData.getTicketData();
				if (ticket != null) {
					jObj.put(JsonKey.TICKET_NUMBER.toString(), String.format("%04d", ticket.getTicketNumber()));
					jObj.put(JsonKey.TICKET_NUMBER_F.toString(), Global.getFormatedTicketNumber(ticket, false));
					jObj.put(JsonKey.TICKET_NUMBER_F1.toString(), Global.getFormatedTicketNumber(ticket, true));
					jObj.put(JsonKey.TICKET_PREFIX.toString(), ticket.getTicketPrefix());
					jObj.put(JsonKey.TRANSFER_REASON.toString(), (ticket.getTransferReason() == null) ? "" : ticket.getTransferReason());
					jObj.put(JsonKey.TICKET_CATEGORY_NAME.toString(), ticket.getCategory().getCategoryName());
					try {
						jObj.put(JsonKey.TICKET_PAYLOAD.toString(), new JSONArray(ticket.getTicketPayload()));
					} catch (Exception e) {
						JSONArray arr = new JSONArray().put(0, "");
						jObj.put(JsonKey.TICKET_PAYLOAD.toString(), arr);
					}
					jObj.put(JsonKey.TICKET_ID.toString(), ticket.getId());
					jObj.put(JsonKey.IS_MATTER_REQUIRED.toString(), ticket.getIsMatterRequired() == 0 ? 0 : 1);
					List<TicketMatterData> matterdatalist = session.createCriteria(TicketMatterData.class).add(Restrictions.eq("rootTicketId", ticket.getRootTicketId()))
							.list();

					JSONArray jArrMatters = new JSONArray();
					for (TicketMatterData matterdata : matterdatalist) {
						Matter matter = matterdata.getMatter();
						jArrMatters.put(new JSONObject().put(JsonKey.MATTER_ID.toString(), matterdata.getMatter().getId()).put(
								JsonKey.MATTER_NAME.toString(), matter.getMatterName()));
					}
					jObj.put(JsonKey.SELECTED_MATTERS.toString(), jArrMatters);
				}
			}
			jObjCS.put(StatusFieldType.CURRENT_COUNTER_STATUS.name().toLowerCase(), jObj);
			log.debug("getJsnCounterStatus [" + StatusFieldType.CURRENT_COUNTER_STATUS.toString() + "] => " + Global.getTraceTimeDiff("getJsnCounterStatus"));
		}

		JSONArray jsnArr = new JSONArray();
		if (fields.contains(StatusFieldType.LOCALWAIT_TICKETS) || fields.contains(StatusFieldType.ALL)) {
			JSONObject jObj = new JSONObject();
			try {
				jsnArr = new JSONArray();
				List<TicketData> lstTicketsinLocalWait = _getLocalWaitTickets(session, counterData);
				for (TicketData ticketData : lstTicketsinLocalWait) {
					jsnArr.put(new JSONObject().put(JsonKey.TICKET_NUMBER.toString(), String.format("%04d", ticketData.getTicketNumber()))
							.put(JsonKey.TICKET_NUMBER_F.toString(), Global.getFormatedTicketNumber(ticketData, false))
							.put(JsonKey.TICKET_NUMBER_F1.toString(), Global.getFormatedTicketNumber(ticketData, true))
							.put(JsonKey.TICKET_PREFIX.toString(), ticketData.getTicketPrefix())
							.put(JsonKey.TICKET_ID.toString(), ticketData.getId())
							.put(JsonKey.CLOSED.toString(), 1)
							.put(JsonKey.TICKET_ISSUE_TIME.toString(), ticketData.getIssueTime()));

				}
			} catch (EQException e) {
				e.printStackTrace();
			}
			jObjCS.put(StatusFieldType.LOCALWAIT_TICKETS.name().toLowerCase(), jsnArr);
			log.debug("getJsnCounterStatus [" + StatusFieldType.LOCALWAIT_TICKETS.toString() + "] => " + Global.getTraceTimeDiff("getJsnCounterStatus"));
		}

		if (fields.contains(StatusFieldType.ACTIVE_COUNTERS) || fields.contains(StatusFieldType.ALL)) {
			jsnArr = new JSONArray();
			List<CounterData> onlineCounterData = EQStatus.activeCounters;
			for (final CounterData o : onlineCounterData) {
				User oUser = o.getUser();
				jsnArr.put(new JSONObject().put(JsonKey.COUNTER_ID.toString(), o.getCounterId())
						.put(JsonKey.COUNTER_NUMBER.toString(), o.getCounter().getCounterNumber())
						.put(JsonKey.USER_ID.toString(), oUser.getId())
						.put(JsonKey.USER_FIRST_NAME.toString(), oUser.getFirstName())
						.put(JsonKey.USER_LAST_NAME.toString(), oUser.getLastName())
						.put(JsonKey.USER_FULL_NAME.toString(), oUser.getFirstName() + " " + oUser.getLastName()));
			}
			jObjCS.put(StatusFieldType.ACTIVE_COUNTERS.name().toLowerCase(), jsnArr);
			log.debug("getJsnCounterStatus [" + StatusFieldType.ACTIVE_COUNTERS.toString() + "] => " + Global.getTraceTimeDiff("getJsnCounterStatus"));
		}

		if (fields.contains(StatusFieldType.ACTIVITIES) || fields.contains(StatusFieldType.ALL)) {
			jsnArr = new JSONArray();
			List<Activity> activities = EQStatus.activities;
			if (activities != null) {
				for (Activity activity : activities) {
					jsnArr.put(new JSONObject().put("activity_id", activity.getId()).put("activity_title", activity.getActivityTitle()));
				}
			}
			jObjCS.put(StatusFieldType.ACTIVITIES.name().toLowerCase(), jsnArr);
			log.debug("getJsnCounterStatus [" + StatusFieldType.ACTIVITIES.toString() + "] => " + Global.getTraceTimeDiff("getJsnCounterStatus"));
		}

		if (fields.contains(StatusFieldType.CATEGORIES) || fields.contains(StatusFieldType.ALL)) {
			jsnArr = _jsnGetCategories(session, counterData);
			jObjCS.put(StatusFieldType.CATEGORIES.toString().toLowerCase(), jsnArr);
			log.debug("getJsnCounterStatus [" + StatusFieldType.CATEGORIES.toString() + "] => " + Global.getTraceTimeDiff("getJsnCounterStatus"));
		}

		if (fields.contains(StatusFieldType.REASONS) || fields.contains(StatusFieldType.ALL)) {
			jsnArr = new JSONArray();
			if (EQStatus.reasons != null
					&& SystemFieldList.getFieldValueBoolean(SystemFieldList.Field.TRANSFER_REASON_ENABLED, false)) {
				for (Reason reason : EQStatus.reasons) {
					jsnArr.put(new JSONObject().put("reason_id", reason.getId())
							.put("reason_name", reason.getName())
							.put("reason_title", reason.getTitle())
							.put("reason_type", reason.getType()));
				}
			}
			jObjCS.put(StatusFieldType.REASONS.toString().toLowerCase(), jsnArr);
			log.debug("getJsnCounterStatus [" + StatusFieldType.REASONS.toString() + "] => " + Global.getTraceTimeDiff("getJsnCounterStatus"));
		}
		log.debug("getJsnCounterStatusTotal => " + Global.getTraceTimeDiff("getJsnCounterStatusTotal"));
		return jObjCS;
	}

	private void _validateAllowedTSU(JSONObject params) throws JSONException, EQException {
		List<CounterData> lstActiveCounters = EQStatus.activeCounters;
		if (lstActiveCounters != null) {
			Counter sameCounter = null;
			for (CounterData c : lstActiveCounters) {
				if (c.getCounter().getCounterNumber() == params.getInt("counter_number")) {
					sameCounter = c.getCounter();
				}
			}
			if (sameCounter != null) {
			} else if (lstActiveCounters.size() >= Global.getAllowedSTSU()) {
				throw new EQException("MAX_NUMBER_OF_ALLOWED_TSU_LOGGEDIN");
			}
		}
	}

	public EQEventList command_counter_open(JSONObject params) throws Exception {
		synchronized ( _counterOpenLock ) {
		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();
		EQEventList eventlist = new EQEventList();
		try {
			User user = null;
			if (params.has("admode") && (params.getInt("admode") == 1)) {
				user = _authenticateWithAD(session, params.getString("username"));
			} else if (params.has("username")) {
				user = _authenticate(session, params.getString("username"), params.getString("password"));
			} else {
				user = _authenticateWithPassword(session, params.getString("password"));
			}

			Counter counter = (Counter) session.createCriteria(Counter.class).add(Restrictions.eq("deleted", 0))
					.add(Restrictions.eq("counterNumber", params.getInt("counter_number"))).uniqueResult();
			if (counter == null) {
				throw new EQException("COUNTER_NOT_FOUND");
			}

			CounterData counterData = counter.getCounterData();
			if (counterData == null) {
				counterData = new CounterData();
				counterData.setCounterId(counter.getId());
				counterData.setCurrentStateId(EQStateChart.State.COUNTER_CLOSE.getId());
				counterData.setCounter(counter);
				EQStatus.setCounterStatus(counterData.getCounterId(), new CounterStatus(counter));

			} else {
				if ((counterData.getCurrentStateId() != EQStateChart.State.COUNTER_CLOSE.getId())
						&& (counterData.getUser().getId() != user.getId())) {
					throw new EQException("COUNTER_OPENED_BY_OTHER_USER");
				}
			}
			counterData.setUser(user);

			EQStatus status = EQStatus.getStatus(counterData);
			if (status.getProfile() == null) {
				throw new EQException("COUNTER_PROFILE_NOT_SET");
			} else if (status.getProfile() != null) {
				counterData.setCallingProfileId(status.getProfile().getId());
			}

			Category defaultCategory = (Category) session.createCriteria(Category.class).add(Restrictions.eq("id", status.getDefaultCategoryId())).setMaxResults(1).uniqueResult();
			counterData.setCategory(defaultCategory);

			counterData.setCurrentOpenTime(new Date(System.currentTimeMillis()));

			if (counterData.getCurrentStateId() == EQStateChart.State.COUNTER_CLOSE.getId()) {

				eventlist.addAll(_saveCounterStatus(session, EQEvent.ActionType.COUNTER_OPEN, counterData, null));
				tx.commit();
				EQStatus.activeCounters = _getOnlineCounters();
			} else {
				// Counter is already open by the same user: report its current status and discard changes
				eventlist.add(EQEvent.createCounterEvent(0L, EQEvent.ActionType.COUNTER_OPEN,
						EQStateChart.State.getState(counterData.getCurrentStateId()), counterData, null));
				boolean notification_Enabled = SystemFieldList.getFieldValueBoolean(SystemFieldList.Field.NOTIFICATION_ENABLED, false);
				int notification_HideTime = SystemFieldList.getFieldValueInt(SystemFieldList.Field.NOTIFICATION_HIDETIME, 0);
				boolean notification_OnFirstIssue = SystemFieldList.getFieldValueBoolean(SystemFieldList.Field.NOTIFICATIONON_FIRSTISSUE, false);
				JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.ALL));
				jsonObject.put("counter_id", counter.getId());
				jsonObject.put("notif_enabled", notification_Enabled);
				jsonObject.put("notif_first_ticket_only", notification_OnFirstIssue);
				jsonObject.put("notif_hide_time", notification_HideTime);
				jsonObject.put("counter_current_user_id", user.getId());
				jsonObject.put("is_single_window_mode", user.getIsSingleWindow());
				jsonObject.put("counter_current_user_fullname", user.getFirstName() + " " + user.getLastName());
				eventlist.setResultData(jsonObject);
				tx.rollback();

				return eventlist;
			}
			boolean notification_Enabled = SystemFieldList.getFieldValueBoolean(SystemFieldList.Field.NOTIFICATION_ENABLED, false);
			int notification_HideTime = SystemFieldList.getFieldValueInt(SystemFieldList.Field.NOTIFICATION_HIDETIME, 0);
			boolean notification_OnFirstIssue = SystemFieldList.getFieldValueBoolean(SystemFieldList.Field.NOTIFICATIONON_FIRSTISSUE, false);

			JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.ALL));
			jsonObject.put("counter_id", counter.getId());
			jsonObject.put("notif_enabled", notification_Enabled);
			jsonObject.put("notif_first_ticket_only", notification_OnFirstIssue);
			jsonObject.put("notif_hide_time", notification_HideTime);
			jsonObject.put("counter_number", counter.getCounterNumber());
			jsonObject.put("counter_current_user_id", user.getId());
			jsonObject.put("is_single_window_mode", user.getIsSingleWindow());
			jsonObject.put("counter_current_user_fullname", user.getFirstName() + " " + user.getLastName());
			jsonObject.put("counter_state", EQStateChart.State.getState(counterData.getCurrentStateId()));
			eventlist.setResultData(jsonObject);
		} catch (EQException e) {
			tx.rollback();
			e.setEventList(eventlist);
			throw e;
		} finally {
			session.close();
		}
		return eventlist;
		}
	}

}
