package com.gardevex.eqms.impl;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEvent.ActionType;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.EQException;
import com.gardevex.eqms.core.internal.EQStateChart;
import com.gardevex.eqms.core.internal.IDataStore;
import com.gardevex.eqms.core.internal.TransferEvent;
import com.gardevex.eqms.core.models.TicketTransferType;
import com.gardevex.eqms.models.CategoryStatus;
import com.gardevex.eqms.models.CounterStatus;
import com.gardevex.eqms.models.EQStatus;
import com.gardevex.eqms.models.UserStatus;
import com.gardevex.eqms.models.conf.Category;
import com.gardevex.eqms.models.conf.Matter;
import com.gardevex.eqms.models.data.CounterData;
import com.gardevex.eqms.models.data.TicketData;
import com.gardevex.eqms.models.data.TicketMatterData;
import java.sql.Date;
import java.util.Arrays;
import java.util.List;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HBDataStore implements IDataStore {
	SessionFactory _factory;
	Object randomcallLock = new Object();

	private enum StatusFieldType {
		COUNTER_STATUS, CURRENT_COUNTER_STATUS, LOCALWAIT_TICKETS, ACTIVITIES, CATEGORIES, ACTIVE_COUNTERS, REASONS, ALL
	};

	private TicketMatterData matterStart(Session session, TicketData ticket, Matter matter) throws EQException {
		TicketMatterData nextMatterData;
		// Any matter still open on the ticket is closed first, so a ticket has at most one matter
		// without an end time.
		matterEnd(session, ticket);

		nextMatterData = new TicketMatterData();
		nextMatterData.setStartTime(new Date(System.currentTimeMillis()));
		nextMatterData.setTicketId(ticket.getId());
		// The root id points at the first ticket of a transfer chain; a ticket with no root is its
		// own root.
		if (ticket.getRootTicketId() == null) {
			nextMatterData.setRootTicketId(ticket.getId());
		} else {
			nextMatterData.setRootTicketId(ticket.getRootTicketId());
		}

		nextMatterData.setMatter(matter);

		try {
			session.save(nextMatterData);
		} catch (ConstraintViolationException e) {
			throw new EQException("TICKET_MATTER_ALREADYSELECTED");
		}
		// Set only after a successful save, so a failed insert leaves the previous (now ended)
		// matter attached.
		ticket.setTicketMatterData(nextMatterData);
		return nextMatterData;
	}

	/**
	 * Returns the matter that was ended, or null when the ticket had none; saving it records the
	 * end time in the current transaction.
	 */
	private TicketMatterData matterEnd(Session session, TicketData ticket) {
		TicketMatterData currentMatterData = ticket.getTicketMatterData();
		if (currentMatterData != null) {
			currentMatterData.setEndTime(new Date(System.currentTimeMillis()));
			session.save(currentMatterData);
		}
		return currentMatterData;
	}

	public EQEventList command_ticket_addmatter(JSONObject params) throws Exception {
		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();

		EQEventList eventlist = new EQEventList();
		TicketData ticketData = null;

		Matter matter;
		try {
			CounterData counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));

			ticketData = _getCurrentTicket(session, counterData);

			matter = (Matter) session.createCriteria(Matter.class).add(Restrictions.eq("id", params.getInt("matter_id")))
					.setMaxResults(1).uniqueResult();

			matterStart(session, ticketData, matter);

			eventlist.addAll(_saveTicketStatus(session, ActionType.TICKET_ADDMATTER, ticketData, counterData));

			tx.commit();

			// Status is read after commit, so the returned JSON reflects the saved state; the
			// session is still open until the finally block.
			JSONObject jsonObject = getJsnCounterStatus(session, counterData,
					Arrays.asList(StatusFieldType.CURRENT_COUNTER_STATUS));
			eventlist.setResultData(jsonObject);

		} catch (EQException e) {
			// Only EQException rolls back here; other exceptions skip the rollback and reach the
			// caller after the session is closed.
			tx.rollback();
			e.setEventList(eventlist);
			throw e;
		} finally {
			session.close();
		}
		return eventlist;
	}

	public EQEventList command_ticket_serve(JSONObject params) throws Exception {
		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();

		EQEventList eventlist = new EQEventList();
		TicketData ticket = null;

		try {
			CounterData counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));

			ticket = _getCurrentTicket(session, counterData);

			eventlist.addAll(_ticket_serve(session, ticket, counterData));

			tx.commit();

			JSONObject jsonObject = getJsnCounterStatus(session, counterData,
					Arrays.asList(StatusFieldType.CURRENT_COUNTER_STATUS));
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

	public EQEventList command_ticket_wait(JSONObject params) throws Exception {
		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();

		EQEventList eventlist = new EQEventList();
		TicketData ticketData = null;

		try {
			CounterData counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));

			ticketData = _getCurrentTicket(session, counterData);

			if (ticketData.getTicketMatterData() != null) {
				matterEnd(session, ticketData);
			}

			// Detaches the ticket from the counter so the counter is free for the next call while
			// the ticket waits.
			counterData.setTicketData(null);

			eventlist.addAll(_saveTicketStatus(session, ActionType.TICKET_WAIT, ticketData, counterData));

			tx.commit();

			JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.COUNTER_STATUS,
					StatusFieldType.CURRENT_COUNTER_STATUS, StatusFieldType.LOCALWAIT_TICKETS));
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

	public EQEventList command_ticket_recall(JSONObject params) throws Exception {

		EQEventList eventlist = new EQEventList();

		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();

		TicketData ticket = null;

		try {
			CounterData counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));

			// serve the counter's current ticket first, if it has one
			try {
				ticket = _getCurrentTicket(session, counterData);

				eventlist.addAll(_ticket_serve(session, ticket, counterData));

				tx.commit();

				// The serve of the previous ticket is committed on its own and a fresh transaction
				// opened, so a later failure (recalled ticket missing) rolls back only the recall,
				// not the serve.
				tx = session.beginTransaction();

			} catch (EQException e) {
				// Having no current ticket is the normal case here and is swallowed; any other
				// error from serving aborts the whole recall.
				if (!"TICKET_NOT_FOUND".equals(e.getErrorMessage().getCode())) {
					throw e;
				}
			}

			ticket = (TicketData) session.createCriteria(TicketData.class).add(Restrictions.eq("id", params.getLong("ticket_id")))
					.uniqueResult();

			if (ticket == null) {
				throw new EQException("TICKET_NOT_FOUND");
			}

			eventlist.addAll(_ticket_recall(session, ticket, counterData));

			tx.commit();

			JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.COUNTER_STATUS,
					StatusFieldType.CURRENT_COUNTER_STATUS, StatusFieldType.LOCALWAIT_TICKETS));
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

	public EQEventList command_ticket_randomcall(JSONObject params) throws Exception {

		EQEventList eventlist = new EQEventList();

		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();

		TicketData ticketData = null;
		ActionType actionType = ActionType.TICKET_CALL;
		try {
			CounterData counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));

			// serve the counter's current ticket first, if it has one
			try {
				ticketData = _getCurrentTicket(session, counterData);

				eventlist.addAll(_ticket_serve(session, ticketData, counterData));

				tx.commit();

				// Same split as in recall: the serve of the current ticket stays committed even if
				// no matching ticket is then found to call.
				tx = session.beginTransaction();

			} catch (EQException e) {
				// Only TICKET_NOT_FOUND means "counter was idle"; other errors propagate and roll
				// back the open transaction.
				if (!"TICKET_NOT_FOUND".equals(e.getErrorMessage().getCode())) {
					throw e;
				}
			}

			List<Category> categories = _getAssignedCategories(session, counterData);

			// keeps two counters from picking the same ticket at once
			synchronized (randomcallLock) {

				// Candidates must be unclosed, in NOSHOW or ISSUE state and in one of the
				// counter's assigned categories; an empty assignment list finds nothing and ends
				// in TICKET_NOT_FOUND.
				ticketData = (TicketData) session.createCriteria(TicketData.class)
						.add(Restrictions.eq("ticketNumber", params.getInt("ticket_number")))
						.add(Restrictions.eq("ticketPrefix", params.getString("ticket_prefix")))
						.add(Restrictions.in("currentStateId", new Integer[] { EQStateChart.State.TICKET_NOSHOW.getId(), EQStateChart.State.TICKET_ISSUE.getId() }))
						.add(Restrictions.in("category", categories))
						.add(Restrictions.eq("closed", 0))
						.setMaxResults(1)
						.uniqueResult();

				if (ticketData == null) {
					throw new EQException("TICKET_NOT_FOUND");
				}

				// Picking a ticket that was marked no-show is recorded as a random call; a merely
				// issued ticket stays a plain call.
				if (EQStateChart.State.getState(ticketData.getCurrentStateId()) == EQStateChart.State.TICKET_NOSHOW) {
					actionType = ActionType.TICKET_RANDOMCALL;
				}
				ticketData.setCounterData(counterData);
				ticketData.setUser(counterData.getUser());
				counterData.setTicketData(ticketData);
				counterData.setCategory(ticketData.getCategory());

				eventlist.addAll(_saveTicketStatus(session, actionType, ticketData, counterData));

				// Commit happens inside the lock so the ticket is written as taken before another
				// counter can query for it; moving the commit out would let two counters claim the
				// same ticket.
				tx.commit();

			}

			JSONObject jsonObject = getJsnCounterStatus(session, counterData,
					Arrays.asList(StatusFieldType.COUNTER_STATUS, StatusFieldType.CURRENT_COUNTER_STATUS, StatusFieldType.CATEGORIES));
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

	public EQEventList command_ticket_repeat(JSONObject params) throws Exception {
		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();

		EQEventList eventlist = new EQEventList();

		TicketData ticketData = null;
		try {
			CounterData counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));

			ticketData = _getCurrentTicket(session, counterData);

			// A repeat only emits a calling event with id 0; no ticket state is changed or saved.
			EQEvent event = EQEvent.createCounterEvent(0L, ActionType.TICKET_REPEAT, EQStateChart.State.COUNTER_CALLING, counterData, ticketData);
			eventlist.add(event);
			tx.commit();
			// Lazy associations are loaded before the session closes so listeners can read the
			// counter from the event afterwards.
			Hibernate.initialize(ticketData.getCounterData().getCounter());
			Hibernate.initialize(event.getCounterData());
			Hibernate.initialize(event.getCounterData().getCounter());

			JSONObject jsonObject = getJsnCounterStatus(session, counterData,
					Arrays.asList(StatusFieldType.CURRENT_COUNTER_STATUS));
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

	public EQEventList command_ticket_noshow(JSONObject params) throws Exception {
		Session session = _factory.openSession();
		EQEventList eventlist = new EQEventList();

		Transaction tx = session.beginTransaction();

		TicketData ticket = null;

		try {
			CounterData counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));

			ticket = _getCurrentTicket(session, counterData);

			eventlist.addAll(_ticket_noshow(session, ticket, counterData));

			tx.commit();

			JSONObject jsonObject = getJsnCounterStatus(session, counterData,
					Arrays.asList(StatusFieldType.CURRENT_COUNTER_STATUS));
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
	public EQEventList command_ticket_cancel(JSONObject params) throws Exception {

		Session session = _factory.openSession();
		EQEventList eventlist = new EQEventList();

		Transaction tx = session.beginTransaction();

		TicketData ticket = null;

		try {
			ticket = _getTicket(session, params.getInt("ticket_id"));
			// Cancelling twice is rejected instead of writing a second cancel event.
			if(EQStateChart.State.getState(ticket.getCurrentStateId()) == EQStateChart.State.TICKET_CANCEL){
				throw new EQException("TICKET_ALREADY_CANCEL");
			}

			eventlist.addAll(_ticket_cancel(session, ticket));
			tx.commit();

			JSONObject jsonObject = new JSONObject().put("ticket_number", ticket.getTicketNumber());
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

	public EQEventList command_ticket_transfer(JSONObject params, TicketTransferType transfertype) throws Exception {

		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();

		EQEventList eventlist = new EQEventList();
		TicketData ticketData = null;
		TicketData newTicketData = new TicketData();
		String transferReason = "";
		try {
			CounterData counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));
			if (params.has("reason")) {
				transferReason = params.getString("reason");
			}

			ticketData = _getCurrentTicket(session, counterData);

			long targetId = params.getLong("target_id");

			// The transfer replaces the event list wholesale, so events gathered before this call
			// would be dropped.
			TransferEvent ticketTransferEvent = _ticket_transfer(session, ticketData, counterData, transfertype, targetId, transferReason, false);

			eventlist = ticketTransferEvent.getEventlist();
			newTicketData = ticketTransferEvent.getNewTicketData();

			tx.commit();

			JSONObject jsonObject = getJsnCounterStatus(session, counterData,
					Arrays.asList(StatusFieldType.COUNTER_STATUS, StatusFieldType.CURRENT_COUNTER_STATUS, StatusFieldType.CATEGORIES));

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

	/**
	 * Builds one JSON entry per non-deleted category, sorted by title, with waiting count, oldest
	 * wait time, assignment flag and matters when required.
	 */
	private JSONArray _jsnGetCategories(Session session, CounterData counterData) throws JSONException {
		long ctime = System.currentTimeMillis();
		CounterStatus counterStatus = EQStatus.getCounterStatus(counterData.getCounterId());
		UserStatus userStatus = EQStatus.getUserStatus(counterData.getUser().getId());
		EQStatus status = EQStatus.getStatus(counterData);
		List<Integer> assignments = status.getCallingLogic().getAssignedCategoryIds();
		List<Category> categories = session.createCriteria(Category.class).add(Restrictions.eq("deleted", 0))
				.addOrder(Order.asc("categoryTitle")).list();
		JSONArray jsnArr;
		jsnArr = new JSONArray();

		for (Category category : categories) {
			CategoryStatus categoryStatus = EQStatus.get(category.getId());
			// waiting = issued - (called + autocalled), summed over category, counter and user status
			long categoryWaitingTickets = categoryStatus.get(ActionType.TICKET_ISSUE).count
					- (categoryStatus.get(ActionType.TICKET_CALL).count + categoryStatus.get(ActionType.TICKET_AUTOCALL).count);

			categoryWaitingTickets += counterStatus.get(ActionType.TICKET_ISSUE, category.getId()).count
					- (counterStatus.get(ActionType.TICKET_CALL, category.getId()).count
							+ counterStatus.get(ActionType.TICKET_AUTOCALL, category.getId()).count);

			categoryWaitingTickets += userStatus.get(ActionType.TICKET_ISSUE, category.getId()).count
					- (userStatus.get(ActionType.TICKET_CALL, category.getId()).count
							+ userStatus.get(ActionType.TICKET_AUTOCALL, category.getId()).count);

			// A negative total is only logged; the value is still sent as is.
			if (categoryWaitingTickets < 0) {
				System.out.print("negative value");
			}

			long nextTicketWaitTime = 0;

			// With no next ticket the wait is 0; otherwise it is milliseconds since that ticket
			// was issued, e.g. now 60000 and issue 45000 gives 15000.
			if (categoryStatus.getNextTicketData() == null) {
				nextTicketWaitTime = 0;
			} else {
				nextTicketWaitTime = ctime - categoryStatus.getNextTicketData().getIssueTime().getTime();
			}
			// Transfer is offered for every category except the one the counter is serving now.
			JSONObject jobj = new JSONObject().put("category_allow_transfer", counterData.getCategory().getId() == category.getId() ? 0 : 1)

					.put("category_id", category.getId()).put("category_name", category.getCategoryName())
					.put("category_title", category.getCategoryTitle()).put("is_assigned", 0)
					.put("category_waitingtickets", categoryWaitingTickets).put("next_ticket_wait_time", nextTicketWaitTime)
					.put("is_matter_required", category.getIsMatterRequired());

			if (category.getIsMatterRequired() == 1) {
				JSONArray arrMatters = new JSONArray();

				List<Matter> matterlist = session.createCriteria(Matter.class).add(Restrictions.eq("category", category))
						.add(Restrictions.eq("deleted", 0)).list();

				for (Matter matter : matterlist) {

					JSONObject jMatter = new JSONObject().put("matter_name", matter.getMatterName())
							.put("matter_title", matter.getMatterTitle()).put("matter_id", matter.getId());
					arrMatters.put(jMatter);
				}

				jobj.put("matters", arrMatters);
			}

			// is_assigned starts at 0 and is set to 1 only for categories in the counter's calling
			// logic.
			if (assignments.contains(category.getId())) {
				jobj.put("is_assigned", 1);
			}

			jsnArr.put(jobj);
		}
		return jsnArr;
	}

}
