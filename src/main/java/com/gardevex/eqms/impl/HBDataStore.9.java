package com.gardevex.eqms.impl;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.EQException;
import com.gardevex.eqms.core.internal.EQStateChart;
import com.gardevex.eqms.core.internal.IDataStore;
import com.gardevex.eqms.core.internal.TransferEvent;
import com.gardevex.eqms.core.internal.logic.WorkflowLogic;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.TicketIssueType;
import com.gardevex.eqms.core.models.TicketTransferType;
import com.gardevex.eqms.models.conf.Category;
import com.gardevex.eqms.models.conf.Pool;
import com.gardevex.eqms.models.conf.User;
import com.gardevex.eqms.models.data.ActivityData;
import com.gardevex.eqms.models.data.CounterData;
import com.gardevex.eqms.models.data.ProfileData;
import com.gardevex.eqms.models.data.SequenceData;
import com.gardevex.eqms.models.data.TicketData;
import com.gardevex.eqms.models.data.TicketMatterData;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.json.JSONException;
import org.json.JSONObject;

public class HBDataStore implements IDataStore {

	SessionFactory _factory;

	private static final Logger log = Logger.getLogger(HBDataStore.class
			.getName());

	private enum StatusFieldType {

		COUNTER_STATUS, CURRENT_COUNTER_STATUS, LOCALWAIT_TICKETS, ACTIVITIES, CATEGORIES, ACTIVE_COUNTERS, REASONS, ALL
	}

	// Ends pending activities, finishes called/serving tickets, cancels or no-shows the rest,
	// then closes idle counters and reloads the cached status.
	private void closeBranch() throws JSONException {

		// While closingMode is set, _ticket_serve skips workflow transfers, so closing the branch
		// finishes tickets instead of spawning new ones in the next category.
		Global.closingMode = true;
		EQStateChart.State state;

		Session session = _factory.openSession();
		// Counters that are already closed are excluded. The single ne criterion wrapped in or
		// behaves like a plain ne.
		List<CounterData> counters = session.createCriteria(CounterData.class).add(
				Restrictions.or(Restrictions.ne("currentStateId", EQStateChart.State.COUNTER_CLOSE.getId()))).list();

		// Only open tickets in issue, call, serving or wait state are loaded. Both ticket passes
		// work on this one list.
		List<TicketData> tickets = session.createCriteria(TicketData.class).add(
				Restrictions.and(Restrictions.eq("closed", 0), Restrictions.or(Restrictions.eq("currentStateId", EQStateChart.State.TICKET_ISSUE.getId()),
						Restrictions.eq("currentStateId", EQStateChart.State.TICKET_CALL.getId()), Restrictions.eq("currentStateId", EQStateChart.State.TICKET_SERVING.getId()), Restrictions
								.eq("currentStateId", EQStateChart.State.TICKET_WAIT.getId())))).list();

		for (CounterData counter : counters) {
			// Each counter or ticket gets its own transaction. A failure rolls back only that
			// item, and the loop continues with the next one.
			Transaction tx = session.beginTransaction();
			state = EQStateChart.State.getState(counter.getCurrentStateId());
			try {
				System.out.println(EQStateChart.State.getState(Integer.valueOf(counter.getCurrentStateId())).toString());
				switch (state) {
				case COUNTER_IDLEACTIVITY:
					_end_activity(session, counter, counter.getActivityData());
					break;
				}
			} catch (EQException e) {
				tx.rollback();
				log.error("EQException during branch closing for Counter ID: " + counter.getCounterId());
				log.error(e.getErrorMessage());
			}
			// After a rollback the transaction is no longer active, so it is committed only when
			// no exception occurred.
			if (tx.isActive())
				tx.commit();
		}

		Iterator<TicketData> itr = tickets.iterator();
		while (itr.hasNext()) {
			TicketData ticket = itr.next();

			Transaction tx = session.beginTransaction();
			state = EQStateChart.State.getState(ticket.getCurrentStateId());
			try {
				System.out.println(EQStateChart.State.getState(ticket.getCurrentStateId()).toString());
				switch (state) {
				// A called ticket whose category needs a matter but has none selected is marked
				// no-show instead of served. _ticket_serve would otherwise reject it with
				// TICKET_MATTER_REQUIRED.
				case TICKET_CALL:
					CounterData counterData = _getCounterDataIfOpened(session, ticket.getCounterData().getCounterId());
					if (ticket.getIsMatterRequired() == 1) {
						if (ticket.getTicketMatterData().getMatter() == null) {
							_ticket_noshow(session, ticket, counterData);
						} else {
							_ticket_serve(session, ticket, counterData);
						}
					} else {
						_ticket_serve(session, ticket, counterData);
					}
					// Removing served tickets here leaves only issued and waiting tickets for the
					// second pass, so none is handled twice.
					itr.remove();
					break;
				case TICKET_SERVING:
					counterData = _getCounterDataIfOpened(session, ticket.getCounterData().getCounterId());
					_ticket_serve(session, ticket, counterData);
					itr.remove();
					break;
				}
			} catch (EQException e) {
				tx.rollback();
				log.error("EQException during branch closing for ticket ID: " + ticket.getId());
				log.error(e.getErrorMessage());
			}
			if (tx.isActive())
				tx.commit();
		}

		itr = tickets.iterator();
		while (itr.hasNext()) {
			TicketData ticket = itr.next();

			Transaction tx = session.beginTransaction();
			state = EQStateChart.State.getState(ticket.getCurrentStateId());
			try {
				System.out.println(EQStateChart.State.getState(ticket.getCurrentStateId()).toString());
				switch (state) {
				case TICKET_ISSUE:
					_ticket_cancel(session, ticket);
					break;
				case TICKET_WAIT:
					CounterData counterData = _getCounterDataIfOpened(session, ticket.getCounterData().getCounterId());
					_ticket_recall(session, ticket, counterData);
					// A waiting ticket is recalled onto its counter first, then marked no-show, so
					// the no-show event carries the counter it was waiting at.
					_ticket_noshow(session, ticket, counterData);
					break;
				}
			} catch (EQException e) {
				tx.rollback();
				log.error("EQException during branch closing for ticket ID: " + ticket.getId());
				log.error(e.getErrorMessage());
			}
			if (tx.isActive())
				tx.commit();
		}

		for (CounterData counter : counters) {
			Transaction tx = session.beginTransaction();
			state = EQStateChart.State.getState(counter.getCurrentStateId());
			try {
				System.out.println(EQStateChart.State.getState(Integer.valueOf(counter.getCurrentStateId())).toString());
				switch (state) {
				case COUNTER_IDLE:
					_counter_close(session, counter);
					break;
				}
			} catch (EQException e) {
				tx.rollback();
				log.error("EQException during branch closing for ticket ID: " + counter.getCounterId());
				log.error(e.getErrorMessage());
			}
			if (tx.isActive())
				tx.commit();
		}

		session.close();
		loadCategoryStatus();
		loadCounterStatus();
		loadUserStatus();
		// Status is reloaded only after the session closes, so the caches reflect every committed
		// per-item transaction. A failed item keeps its old state.
		Global.closingMode = false;
	}

	/**
	 * Binds the ticket and counter to each other again and records a recall. The counter's
	 * category follows the ticket's category.
	 */
	private EQEventList _ticket_recall(Session session, TicketData ticketData, CounterData counterData) throws JSONException, EQException {
		EQEventList eventlist = new EQEventList();
		try {
			ticketData.setCounterData(counterData);
			ticketData.setUser(counterData.getUser());
			counterData.setTicketData(ticketData);
			counterData.setCategory(ticketData.getCategory());
			eventlist.addAll(_saveTicketStatus(session, EQEvent.ActionType.TICKET_RECALL, ticketData, counterData));

		} catch (EQException e) {
			// Every helper attaches the events it gathered so far to the exception before
			// rethrowing, so callers can still see partial events.
			e.setEventList(eventlist);
			throw e;
		}

		return eventlist;
	}

	/**
	 * The first call of a ticket sets its root id to its own id, so later transfers in the same
	 * chain share that root. The counter's category is replaced only for single-window users.
	 */
	private EQEventList _ticket_call(Session session, TicketData ticketData, CounterData counterData) throws JSONException, EQException {

		EQEventList eventlist = new EQEventList();
		try {

			ticketData.setCounterData(counterData);
			ticketData.setUser(counterData.getUser());
			if (ticketData.getRootTicketId() == null)
				ticketData.setRootTicketId(ticketData.getId());
			counterData.setTicketData(ticketData);
			if (counterData.getUser().getIsSingleWindow() == 1)
				counterData.setCategory(ticketData.getCategory());
			eventlist.addAll(_saveTicketStatus(session, EQEvent.ActionType.TICKET_CALL, ticketData, counterData));

		} catch (EQException e) {
			e.setEventList(eventlist);
			throw e;
		}

		return eventlist;
	}

	/**
	 * Refuses a no-show once a matter has been attached. The counter is released before the status
	 * is saved.
	 */
	private EQEventList _ticket_noshow(Session session, TicketData ticketData, CounterData counterData) throws EQException, JSONException {
		EQEventList eventlist = new EQEventList();
		try {
			if (ticketData.getTicketMatterData() != null) {
				throw new EQException("TICKET_NOSHOW_NOTALLOWED_MATTERSELECTED");
			}
			counterData.setTicketData(null);
			eventlist.addAll(_saveTicketStatus(session, EQEvent.ActionType.TICKET_NOSHOW, ticketData, counterData));
		} catch (EQException e) {
			e.setEventList(eventlist);
			throw e;
		}

		return eventlist;
	}

	/**
	 * A ticket that needs a matter passes if any matter exists under its root ticket id, even if
	 * the current ticket has none. Exceptions other than EQException are printed and swallowed,
	 * and the partial event list is returned.
	 */
	private EQEventList _ticket_serve(Session session, TicketData ticketData, CounterData counterData) throws EQException {
		EQEventList eventlist = new EQEventList();
		try {

			if (ticketData.getIsMatterRequired() == 1 && ticketData.getTicketMatterData() == null) {
				List<TicketMatterData> matterdatalist = session.createCriteria(TicketMatterData.class).add(Restrictions.eq("rootTicketId", ticketData.getRootTicketId())).list();
				if (matterdatalist.size() == 0)
					throw new EQException("TICKET_MATTER_REQUIRED");
			}

			if (ticketData.getTicketMatterData() != null) {
				matterEnd(session, ticketData);
			}

			// code for workflow profile
			if (ticketData.getWorkflowProfileGuid() != null && Global.closingMode == false) {
				ProfileData workflowProfileData = (ProfileData) session.createCriteria(ProfileData.class).add(Restrictions.eq("profileGuid", ticketData.getWorkflowProfileGuid())).setMaxResults(1)
						.uniqueResult();
				if (workflowProfileData == null)
					throw new EQException("WORKFLOW_NOT_FOUND");

				JSONObject jObj = new JSONObject(workflowProfileData.getProfileLogic());
				WorkflowLogic workflowLogic = new WorkflowLogic(jObj);
				int category_id;
				try {
					// Moves to the category of the ticket's current workflow step.
					// WORKFLOW_COMPLETED means there is no further step, so the ticket is served
					// normally. Any other EQException here is dropped, and the ticket is neither
					// transferred nor served.
					category_id = workflowLogic.getCategoryId(ticketData.getWorkflowProfileIndex());
					TransferEvent ticketTransferEvent = _ticket_transfer(session, ticketData, counterData, TicketTransferType.CATEGORY_TRANSFER, category_id, "WorkFlow Transfer", true);
					eventlist = ticketTransferEvent.getEventlist();
				} catch (EQException e) {
					// the last workflow step has been reached: serve the ticket normally
					if (e.getErrorMessage().getCode().equals("WORKFLOW_COMPLETED")) {
						counterData.setTicketData(null);
						eventlist.addAll(_saveTicketStatus(session, EQEvent.ActionType.TICKET_SERVE, ticketData, counterData));
					}
				}

			} else {
				counterData.setTicketData(null);
				eventlist.addAll(_saveTicketStatus(session, EQEvent.ActionType.TICKET_SERVE, ticketData, counterData));
			}

		} catch (EQException e) {
			e.setEventList(eventlist);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventlist;
	}

	private EQEventList _ticket_cancel(Session session, TicketData ticketData) throws EQException, JSONException {
		EQEventList eventlist = new EQEventList();
		try {

			eventlist.addAll(_saveTicketStatus(session, EQEvent.ActionType.TICKET_CANCEL, ticketData, null));
		} catch (EQException e) {
			e.setEventList(eventlist);
			throw e;
		}

		return eventlist;
	}

	/**
	 * Issues a new ticket in TICKET_CREATE state that copies the number, root and prefix. The old
	 * ticket then gets the transfer type and next-ticket link, and the counter is freed. The
	 * workflow index moves by one: for example, index 2 becomes 3 on a workflow transfer and 1
	 * otherwise.
	 */
	private TransferEvent _ticket_transfer(Session session, TicketData ticketData, CounterData counterData, TicketTransferType transfertype, long targetId, String transferReason,
			Boolean workflowTransfer) throws EQException, JSONException, SQLException {
		EQEventList eventlist = new EQEventList();
		TicketData newTicketData = new TicketData();

		try {

			if (ticketData.getTicketMatterData() != null) {
				matterEnd(session, ticketData);
			}

			newTicketData.setCurrentStateId(EQStateChart.State.TICKET_CREATE.getId());
			newTicketData.setTicketNumber(ticketData.getTicketNumber());
			newTicketData.setIssueTime(new Date(System.currentTimeMillis()));
			newTicketData.setIsTransferred(1);
			newTicketData.setRootTicketId(ticketData.getRootTicketId());
			newTicketData.setTicketPrefix(ticketData.getTicketPrefix());
			newTicketData.setTransferReason(transferReason);

			// code for workflow profile
			if (ticketData.getWorkflowProfileGuid() != null) {
				newTicketData.setWorkflowProfileGuid(ticketData.getWorkflowProfileGuid());
				newTicketData.setWorkflowProfileId(ticketData.getWorkflowProfileId());
				if (workflowTransfer == true) {
					newTicketData.setWorkflowProfileIndex(ticketData.getWorkflowProfileIndex() + 1);
				} else {
					newTicketData.setWorkflowProfileIndex(ticketData.getWorkflowProfileIndex() - 1);
				}
			}

			EQEvent.ActionType actionType;
			if (transfertype == TicketTransferType.CATEGORY_TRANSFER) {
				actionType = EQEvent.ActionType.TICKET_TRANSFER_CATEGORY;
				int category_id = (int) targetId;

				Category category = (Category) session.createCriteria(Category.class).add(Restrictions.eq("id", category_id)).setMaxResults(1).uniqueResult();
				if (category == null)
					throw new EQException("TICKET_INVALID_TRANSFER_REQUEST");

				// When this system field is 1, the new ticket takes a fresh number from the pool
				// that matches its priority and target category. Without such a pool the transfer
				// fails with POOL_NOT_DEFINED.
				if (SystemFieldList.getFieldValueInt(SystemFieldList.Field.RENEW_TICKETNUMBER_ON_TRANSFER, 0) == 1) {
					Pool pool;
					if ((pool = _getPool(session, ticketData.getTicketPriority(), category.getCategoryName())) == null)
						throw new EQException("POOL_NOT_DEFINED");

					SequenceData sequence = _getNextSequence(session, pool.getId().getId(), pool.getSeqStart(), pool.getSeqEnd());
					newTicketData.setTicketNumber(sequence.getSeqNum());
				}
				newTicketData.setCategory(category);
				newTicketData.setIsMatterRequired(category.getIsMatterRequired());
				newTicketData.setTicketPriority(ticketData.getTicketPriority());
				newTicketData.setIssueType(TicketIssueType.CATEGORY.name());
				newTicketData.setTicketPayload(ticketData.getTicketPayload());
			} else if (transfertype == TicketTransferType.USER_TRANSFER) {
				actionType = EQEvent.ActionType.TICKET_TRANSFER_USER;
				long user_id = targetId;

				User user = (User) session.createCriteria(User.class).add(Restrictions.eq("id", user_id)).setMaxResults(1).uniqueResult();
				if (user == null)
					throw new EQException("TICKET_INVALID_TRANSFER_REQUEST");

				newTicketData.setCategory(ticketData.getCategory());
				newTicketData.setIsMatterRequired(ticketData.getIsMatterRequired());
				// Ticket priority is fixed at 10 for user and counter transfers. A category
				// transfer keeps the original priority.
				newTicketData.setTicketPriority((byte) 10);
				newTicketData.setUser(user);
				newTicketData.setIssueType(TicketIssueType.USER.name());
			} else if (transfertype == TicketTransferType.COUNTER_TRANSFER) {
				actionType = EQEvent.ActionType.TICKET_TRANSFER_COUNTER;
				Long counter_id = targetId;

				CounterData targetCounterData = (CounterData) session.createCriteria(CounterData.class).add(Restrictions.eq("counterId", counter_id.intValue())).setMaxResults(1).uniqueResult();
				if (targetCounterData == null)
					throw new EQException("TICKET_INVALID_TRANSFER_REQUEST");

				newTicketData.setCategory(ticketData.getCategory());
				newTicketData.setCounterData(targetCounterData);
				newTicketData.setIsMatterRequired(ticketData.getIsMatterRequired());
				newTicketData.setTicketPriority((byte) 10);
				newTicketData.setCounterData(targetCounterData);
				newTicketData.setIssueType(TicketIssueType.COUNTER.name());
			} else
				throw new EQException("TICKET_INVALID_TRANSFER_REQUEST");

			newTicketData.setTransferType("");

			// The new ticket's id is read both before and after it is saved. The second assignment
			// picks up an id set by the issue save.
			ticketData.setNextTicketId(newTicketData.getId());

			// The new ticket is issued first, so the transfer event on the old ticket can refer to
			// an existing next ticket.
			eventlist.addAll(_saveTicketStatus(session, EQEvent.ActionType.TICKET_ISSUE, newTicketData, null));

			ticketData.setTransferType(transfertype.name());
			ticketData.setNextTicketId(newTicketData.getId());

			eventlist.addAll(_saveTicketStatus(session, actionType, ticketData, counterData));
			counterData.setTicketData(null);

		} catch (EQException e) {
			e.setEventList(eventlist);
			throw e;
		}

		TransferEvent ticketTransferEvent = new TransferEvent(eventlist, newTicketData);
		return ticketTransferEvent;
	}

	/**
	 * Stamps the end time on the activity, saves it, then records the end event on the counter.
	 */
	private EQEventList _end_activity(Session session, CounterData counterData, ActivityData activityData) throws JSONException, EQException {
		EQEventList eventlist = new EQEventList();
		try {

			activityData.setEndTime(new Date(System.currentTimeMillis()));
			session.save(activityData);

			counterData.setActivityData(activityData);
			eventlist.addAll(_saveCounterStatus(session, EQEvent.ActionType.COUNTER_END_ACTIVITY, counterData, null));

		} catch (EQException e) {
			e.setEventList(eventlist);
			throw e;
		}

		return eventlist;
	}

	private EQEventList _counter_close(Session session, CounterData counterData) throws EQException, JSONException {
		EQEventList eventlist = new EQEventList();
		try {

			counterData.setCurrentCloseTime(new Date(System.currentTimeMillis()));

			// An already-closed counter gets only a close event with id 0, and nothing is saved.
			// Otherwise the close state is persisted.
			if (counterData.getCurrentStateId() == EQStateChart.State.COUNTER_CLOSE.getId()) {
				EQEvent event = EQEvent.createCounterEvent(0L, EQEvent.ActionType.COUNTER_CLOSE, EQStateChart.State.getState(counterData.getCurrentStateId()), counterData, null);
				eventlist.add(event);
			} else
				eventlist.addAll(_saveCounterStatus(session, EQEvent.ActionType.COUNTER_CLOSE, counterData, null));
		} catch (EQException e) {
			e.setEventList(eventlist);
			throw e;
		}

		return eventlist;
	}

}
