package com.gardevex.eqms.impl;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.EQException;
import com.gardevex.eqms.core.internal.EQStateChart;
import com.gardevex.eqms.core.internal.EventGenerator;
import com.gardevex.eqms.core.internal.IDataStore;
import com.gardevex.eqms.core.internal.logic.WorkflowLogic;
import com.gardevex.eqms.core.models.JsonKey;
import com.gardevex.eqms.core.models.ProfileType;
import com.gardevex.eqms.core.models.TicketIssueType;
import com.gardevex.eqms.models.CategoryStatus;
import com.gardevex.eqms.models.EQStatus;
import com.gardevex.eqms.models.conf.Activity;
import com.gardevex.eqms.models.conf.Category;
import com.gardevex.eqms.models.conf.Counter;
import com.gardevex.eqms.models.conf.Pool;
import com.gardevex.eqms.models.conf.Profile;
import com.gardevex.eqms.models.data.ActivityData;
import com.gardevex.eqms.models.data.CounterData;
import com.gardevex.eqms.models.data.SequenceData;
import com.gardevex.eqms.models.data.TicketData;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hibernate-backed data store. Each command opens its own session and transaction, and closes the
 * session in finally. On an EQException it rolls back and attaches the events gathered so far
 * before rethrowing.
 */
public class HBDataStore implements IDataStore {

  SessionFactory _factory;
  private static final Logger log = Logger.getLogger(HBDataStore.class.getName());
  /**
   * Serializes ticket creation from building the ticket through commit, in both create and issue.
   * Sequence allocation and saving therefore happen as one step per store instance.
   */
  Object createLock = new Object();
  /**
   * Serializes picking and calling the next ticket, so two counters calling at once do not each
   * take the same waiting ticket.
   */
  Object callLock = new Object();

  /**
   * DataStore Status Field Type
   *
   */
  private enum StatusFieldType {

    /**
     * Selects which sections getJsnCounterStatus puts into the result JSON. The commands here only
     * ask for the sections they changed.
     */
    COUNTER_STATUS, CURRENT_COUNTER_STATUS, LOCALWAIT_TICKETS, ACTIVITIES, CATEGORIES, ACTIVE_COUNTERS, REASONS, ALL
  }

  /**
   * Closes an opened counter. It refuses while tickets are in local wait, serves any ticket still
   * called there, and then drops the counter from the auto-next queue.
   */
  public EQEventList command_counter_close(JSONObject params) throws Exception {
    Session session = _factory.openSession();
    Transaction tx = session.beginTransaction();
    EQEventList eventlist = new EQEventList();
    try {
      Counter counter = ((Counter) session.createCriteria(Counter.class).add(Restrictions.eq("id", params.getInt("counter_id"))).uniqueResult());
      if (counter == null) {
        throw new EQException("COUNTER_NOT_FOUND");
      }
      CounterData counterData = counter.getCounterData();
      if (counterData == null) {
        throw new EQException("COUNTER_NOT_OPENED");
      }

      List<TicketData> lstTicketsinLocalWait = _getLocalWaitTickets(session, counterData);
      // A null list counts the same as an empty one, so the close goes ahead.
      if (lstTicketsinLocalWait != null) {
        int localwait = lstTicketsinLocalWait.size();

        if (localwait > 0) {
          throw new EQException("COUNTER_TICKETS_IN_LOCALWAIT");
        }
      }

      // Having no current ticket is normal here. Only the TICKET_NOT_FOUND code is swallowed, and
      // any other error aborts the close.
      try {
        TicketData ticketData = _getCurrentTicket(session, counterData);
        eventlist.addAll(_ticket_serve(session, ticketData, counterData));
      } catch (EQException e) {
        if (!"TICKET_NOT_FOUND".equals(e.getErrorMessage().getCode())) {
          throw e;
        }
      }
      eventlist.addAll(_counter_close(session, counterData));
      JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.CURRENT_COUNTER_STATUS));
      eventlist.setResultData(jsonObject);

      // A closed counter must not be picked up later as waiting for an automatic next call.
      if (auto_next_Queue.contains(counterData.getCounterId())) {
        auto_next_Queue.remove(Integer.valueOf(counterData.getCounterId()));
      }

      tx.commit();
      // Refreshed only after commit, so the online list reflects the closed counter.
      EQStatus.activeCounters = _getOnlineCounters();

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
   * Cancels a pending automatic logoff for an opened counter by resetting its timer criteria and
   * emitting the stop event.
   */
  public EQEventList command_counter_autologoff_stop(JSONObject params) throws Exception {
    Session session = _factory.openSession();
    Transaction tx = session.beginTransaction();
    EQEventList eventlist = new EQEventList();
    try {
      CounterData counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));
      // Resets the Auto Logoff Timer
      EventGenerator.getInstance().resetCriteria("AutoLogoffCriteria_" + counterData.getCounterId());
      // Stops Auto Logoff Timer
      eventlist.add(EQEvent.createSystemEvent(EQEvent.ActionType.COUNTER_AUTOLOGOFF_STOP, counterData));
      tx.commit();
      // create Json Result
      JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.CURRENT_COUNTER_STATUS));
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
   * Starts an activity on an opened counter. Any ticket being served there is finished first,
   * through the full command_ticket_serve with its own session.
   */
  public EQEventList command_counter_start_activity(JSONObject params) throws Exception {
    Session session = _factory.openSession();
    EQEventList eventlist = new EQEventList();

    Transaction tx = session.beginTransaction();
    try {
      // The event list is replaced by the serve result, and the activity events are appended to it
      // later. When no ticket is found the list stays empty.
      eventlist = command_ticket_serve(params);
    } catch (EQException e) {
      if (!"TICKET_NOT_FOUND".equals(e.getErrorMessage().getCode())) {
        throw e;
      }
    }
    try {

      Counter counter = (Counter) session.createCriteria(Counter.class).add(Restrictions.eq("id", params.getInt("counter_id"))).uniqueResult();
      if (counter == null) {
        throw new EQException("COUNTER_NOT_FOUND");
      }
      CounterData counterData = counter.getCounterData();
      if (counterData == null) {
        throw new EQException("COUNTER_NOT_OPENED");
      }

      Activity activity = (Activity) session.createCriteria(Activity.class).add(Restrictions.eq("id", params.getInt("activity_id"))).uniqueResult();
      if (activity == null) {
        throw new EQException("ACTIVITY_NOT_FOUND");
      }
      // The activity record is stamped with the current time and the counter id, then linked to
      // the counter data before the status is saved.
      ActivityData activityData = new ActivityData(activity, counter.getId(), new java.sql.Date(System.currentTimeMillis()));
      session.save(activityData);

      counterData.setActivityData(activityData);
      eventlist.addAll(_saveCounterStatus(session, EQEvent.ActionType.COUNTER_START_ACTIVITY, counterData, null));
      tx.commit();

      JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.CURRENT_COUNTER_STATUS));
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
   * Ends the running activity. The counter must exist, be opened, and have an activity started,
   * otherwise the matching error code is thrown.
   */
  public EQEventList command_counter_end_activity(JSONObject params) throws Exception {
    Session session = _factory.openSession();
    Transaction tx = session.beginTransaction();
    EQEventList eventlist = new EQEventList();
    try {
      Counter counter = ((Counter) session.createCriteria(Counter.class).add(Restrictions.eq("id", params.getInt("counter_id"))).uniqueResult());
      if (counter == null) {
        throw new EQException("COUNTER_NOT_FOUND");
      }
      CounterData counterData = counter.getCounterData();
      if (counterData == null) {
        throw new EQException("COUNTER_NOT_OPENED");
      }
      ActivityData activityData = counterData.getActivityData();
      if (activityData == null) {
        throw new EQException("ACTIVITY_NOT_STARTED");
      }
      eventlist.addAll(_end_activity(session, counterData, activityData));
      tx.commit();

      JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.CURRENT_COUNTER_STATUS));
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
   * Sets the counter's working category, which must be one of the categories assigned to that
   * counter. A ticket in service is finished first, as in start_activity.
   */
  public EQEventList command_counter_select_category(JSONObject params) throws Exception {
    Session session = _factory.openSession();
    Transaction tx = session.beginTransaction();
    EQEventList eventlist = new EQEventList();
    try {
      eventlist = command_ticket_serve(params);
    } catch (EQException e) {
      if (!"TICKET_NOT_FOUND".equals(e.getErrorMessage().getCode())) {
        throw e;
      }
    }
    try {
      CounterData counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));
      List<Category> categories = _getAssignedCategories(session, counterData);

      Category assignedcategory = null;
      // No break, so if ids repeated the last match would win. An id outside the assigned list
      // gives CATEGORY_NOT_FOUND.
      for (Category category : categories) {
        if (category.getId() == params.getInt("category_id")) {
          assignedcategory = category;
        }
      }
      if (assignedcategory == null) {
        throw new EQException("CATEGORY_NOT_FOUND");
      }
      counterData.setCategory(assignedcategory);
      session.save(counterData);

      eventlist.addAll(_saveCounterStatus(session, EQEvent.ActionType.COUNTER_SELECT_CATEGORY, counterData, null));
      tx.commit();

      JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.CURRENT_COUNTER_STATUS));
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

  // ========================== Tickets =======================================
  private TicketData _ticket_create(Session session, JSONObject params) throws JSONException, EQException {
    String categoryname = params.getString("category_name");
    Category category = null;
    Profile workflowProfile = null;
    // With a workflow, the category comes from step 0 of the workflow logic and category_name is
    // ignored. The deleted filter applies only to the workflow profile, not to that category.
    if (params.has("workflow_id")) {
      int workflow_id = params.getInt("workflow_id");
      workflowProfile = (Profile) session.createCriteria(Profile.class)
              .add(Restrictions.eq("deleted", 0))
              .add(Restrictions.eq("profileType", ProfileType.WORKFLOW.name()))
              .add(Restrictions.eq("id", workflow_id))
              .setMaxResults(1)
              .setMaxResults(1).uniqueResult();

      if (workflowProfile == null) {
        throw new EQException("WORKFLOW_NOT_FOUND");
      }

      org.json.JSONObject jObj = new org.json.JSONObject(workflowProfile.getLogic());
      WorkflowLogic workflowLogic = new WorkflowLogic(jObj);
      int categoryId = workflowLogic.getCategoryId(0);
      category = (Category) session.createCriteria(Category.class)
              .add(Restrictions.eq("id", categoryId))
              .setMaxResults(1)
              .uniqueResult();
    } else {
      categoryname = params.getString("category_name");
      category = (Category) session.createCriteria(Category.class)
              .add(Restrictions.eq("deleted", 0))
              .add(Restrictions.eq("categoryName", categoryname))
              .setMaxResults(1)
              .uniqueResult();
    }
    if (category == null) {
      throw new EQException("CATEGORY_NOT_FOUND");
    }
    // Priority defaults to 0 and is stored as a byte. Values outside -128..127 wrap, for example
    // 200 becomes -56.
    int priority = params.has("priority") ? params.getInt("priority") : 0;
    Pool pool = _getPool(session, priority, category.getCategoryName());

    String prefix = "";
    if (params.has("prefix")) {
      prefix = params.getString("prefix");
    }
    // An empty or absent prefix falls back to the category's own prefix.
    if (prefix.equals("")) {
      if (category.getPrefix().equals("") == false) {
        prefix = category.getPrefix();
      }
    }

    String payload = "";
    if (params.has("payload")) {
      if (params.getString("payload").equals("") == false) {
        payload = params.getString("payload");
      }
    }
    TicketData ticketData = new TicketData();

    // The ticket number is the next value in the pool's range, from getSeqStart to getSeqEnd. The
    // pool depends on priority and category name.
    SequenceData sequence = _getNextSequence(session, pool.getId().getId(), pool.getSeqStart(), pool.getSeqEnd());
    ticketData.setCurrentStateId(EQStateChart.State.INITIAL.getId());
    ticketData.setCategory(category);
    ticketData.setTicketNumber(sequence.getSeqNum());
    ticketData.setCreateTime(new java.sql.Date(System.currentTimeMillis()));
    ticketData.setIsTransferred(0);
    ticketData.setTransferType("");
    ticketData.setIsMatterRequired(category.getIsMatterRequired());
    ticketData.setTicketPriority((byte) priority);
    ticketData.setTicketPrefix(prefix);
    ticketData.setTicketPayload(payload);
    ticketData.setIssueType(TicketIssueType.CATEGORY.name());
    if (workflowProfile != null) {
      ticketData.setWorkflowProfileGuid(workflowProfile.getProfileGuid());
      ticketData.setWorkflowProfileId(workflowProfile.getId());
      // The workflow index starts at 1 because step 0 already chose the category.
      ticketData.setWorkflowProfileIndex(1);
    }
    return ticketData;
  }

  /**
   * Creates a ticket in an open branch that is not in closing mode, then returns its number along
   * with a wait estimate for its category.
   */
  public EQEventList command_ticket_create(JSONObject params) throws Exception {
    Session session = _factory.openSession();
    Transaction tx = session.beginTransaction();
    EQEventList eventlist = new EQEventList();
    try {
      if (!Global.isBranchOpened()) {
        throw new EQException("BRANCH_IS_CLOSED");
      }
      if (Global.closingMode) {
        throw new EQException("BRANCH_IS_CLOSED");
      }

      TicketData ticketData = null;

      synchronized (createLock) {
        ticketData = _ticket_create(session, params);
        eventlist.addAll(_saveTicketStatus(session, EQEvent.ActionType.TICKET_CREATE, ticketData, null));
        tx.commit();
      }

      double avg_waittime = 0.0;
      long waitingtickets = 0;
      double approx_waittime = 0.0;

      CategoryStatus categoryStatus = EQStatus.get(ticketData.getCategory().getId());

      // Waiting means created minus called or auto-called. For example, 10 created, 3 called and 1
      // auto-called gives 6 waiting.
      waitingtickets = (categoryStatus.get(EQEvent.ActionType.TICKET_CREATE).count
              - (categoryStatus.get(EQEvent.ActionType.TICKET_CALL).count + categoryStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count));
      // The average is the call total time divided by the call count. It is 0 when nothing has
      // been called, which avoids division by zero. For example, a total of 400 over 4 calls gives
      // 100, and 100 × 6 waiting gives an estimate of 600.
      avg_waittime = ((categoryStatus.get(EQEvent.ActionType.TICKET_CALL).count + categoryStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count == 0) ? 0
              : ((categoryStatus.get(EQEvent.ActionType.TICKET_CALL).totalTime + categoryStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).totalTime) / (categoryStatus.get(EQEvent.ActionType.TICKET_CALL).count + categoryStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count)));
      approx_waittime = avg_waittime * waitingtickets;

      JSONObject jsonObject = new JSONObject();
      jsonObject.put("ticket_id", ticketData.getId());
      jsonObject.put("ticket_number", ticketData.getTicketNumber());
      jsonObject.put(JsonKey.TICKET_NUMBER_F.toString(), Global.getFormatedTicketNumber(ticketData, false));
      jsonObject.put(JsonKey.TICKET_NUMBER_F1.toString(), Global.getFormatedTicketNumber(ticketData, true));
      jsonObject.put("ticket_matter_required", ticketData.getIsMatterRequired());
      jsonObject.put("category_avg_waittime", avg_waittime);
      jsonObject.put("category_waiting_tickets", waitingtickets);
      jsonObject.put("category_approx_waittime", approx_waittime);
      eventlist.setResultData(jsonObject);

    } catch (EQException e) {
      tx.rollback();
      e.setEventList(eventlist);
      throw e;
    } catch (Exception e) {
      tx.rollback();
      System.out.println(e.getMessage());
    } finally {
      session.close();
    }
    return eventlist;
  }

  /**
   * Issues an existing ticket by ticket_id, or creates one directly in the TICKET_CREATE state and
   * issues it. Only the branch-opened check applies, not closing mode.
   */
  public EQEventList command_ticket_issue(JSONObject params) throws Exception {
    Session session = _factory.openSession();
    Transaction tx = session.beginTransaction();
    EQEventList eventlist = new EQEventList();
    try {
      TicketData ticketData = null;

      if (!Global.isBranchOpened()) {
        throw new EQException("BRANCH_IS_CLOSED");
      }

      if (params.has("ticket_id")) {
        ticketData = _getTicket(session, params.getLong("ticket_id"));
        ticketData.setIssueTime(new java.sql.Date(System.currentTimeMillis()));
        eventlist.addAll(_saveTicketStatus(session, EQEvent.ActionType.TICKET_ISSUE, ticketData, null));
        tx.commit();
      } else {
        synchronized (createLock) {
          ticketData = _ticket_create(session, params);
          ticketData.setCurrentStateId(EQStateChart.State.TICKET_CREATE.getId());
          ticketData.setIssueTime(new java.sql.Date(System.currentTimeMillis()));
          eventlist.addAll(_saveTicketStatus(session, EQEvent.ActionType.TICKET_ISSUE, ticketData, null));
          tx.commit();
        }
      }

      double avg_waittime = 0.0;
      long waitingtickets = 0;
      double approx_waittime = 0.0;

      CategoryStatus categoryStatus = EQStatus.get(ticketData.getCategory().getId());
      // Here waiting is counted from issues rather than creates, so the estimate reflects issued
      // tickets.
      waitingtickets = (categoryStatus.get(EQEvent.ActionType.TICKET_ISSUE).count
              - (categoryStatus.get(EQEvent.ActionType.TICKET_CALL).count + categoryStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count));

      avg_waittime = ((categoryStatus.get(EQEvent.ActionType.TICKET_CALL).count + categoryStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count == 0) ? 0
              : ((categoryStatus.get(EQEvent.ActionType.TICKET_CALL).totalTime + categoryStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).totalTime) / (categoryStatus.get(EQEvent.ActionType.TICKET_CALL).count + categoryStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count)));
      approx_waittime = avg_waittime * waitingtickets;

      JSONObject jsonObject = new JSONObject();
      jsonObject.put("ticket_id", ticketData.getId());
      jsonObject.put("ticket_number", ticketData.getTicketNumber());
      jsonObject.put("ticket_prefix", ticketData.getTicketPrefix());
      jsonObject.put(JsonKey.TICKET_NUMBER_F.toString(), Global.getFormatedTicketNumber(ticketData, false));
      jsonObject.put(JsonKey.TICKET_NUMBER_F1.toString(), Global.getFormatedTicketNumber(ticketData, true));
      jsonObject.put("ticket_matter_required", ticketData.getIsMatterRequired());
      jsonObject.put("category_avg_waittime", avg_waittime);
      jsonObject.put("category_waiting_tickets", waitingtickets);
      jsonObject.put("category_approx_waittime", approx_waittime);
      eventlist.setResultData(jsonObject);
    } catch (EQException e) {
      tx.rollback();
      e.setEventList(eventlist);
      throw e;
    } catch (Exception e) {
      tx.rollback();
      System.out.println(e.getMessage());
    } finally {
      session.close();
    }
    return eventlist;
  }
  /**
   * Ids of counters whose last call found no ticket. Each id is kept at most once, and the id is
   * removed when the counter closes.
   */
  public Queue<Integer> auto_next_Queue = new LinkedList<Integer>();

  /**
   * Calls the next ticket for an opened counter. A ticket still called there is served and
   * committed first, outside callLock, to keep the locked section short.
   */
  public EQEventList command_ticket_call(JSONObject params) throws Exception {
    Global.setTraceTime("command_ticket_call");
    EQEventList eventlist = new EQEventList();
    Session session = _factory.openSession();
    Transaction tx = session.beginTransaction();
    CounterData counterData = null;
    log.info("command_ticket_call[1] => " + Global.getTraceTimeDiff("command_ticket_call"));
    try {
      counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));
      log.info("command_ticket_call[2] => " + Global.getTraceTimeDiff("command_ticket_call"));
      // ===================  If Already a Ticket is CALLED for this Counter
      try {
        TicketData ticket = _getCurrentTicket(session, counterData);
        log.info("command_ticket_call[3] => " + Global.getTraceTimeDiff("command_ticket_call"));
        // ===================  Serve that TICKET
        eventlist.addAll(_ticket_serve(session, ticket, counterData));
        log.info("command_ticket_call[4] => " + Global.getTraceTimeDiff("command_ticket_call"));
        tx.commit();
      } catch (EQException e) {
        if (!"TICKET_NOT_FOUND".equals(e.getErrorMessage().getCode())) {
          throw e;
        }
      }
      log.info("command_ticket_call[5] => " + Global.getTraceTimeDiff("command_ticket_call"));
      // Inside the lock a fresh transaction is always started. tx.isActive covers the case where
      // no current ticket existed and nothing was committed yet.
      synchronized (callLock) {
        if (tx.isActive()) {
          tx.commit();
        }
        // tx is reassigned, so a later rollback in the catch affects only this call transaction.
        // The serve step is already committed.
        tx = session.beginTransaction();
        TicketData ticket = _getNextTicket(session, counterData, 1);
        log.info("command_ticket_call[6] => " + Global.getTraceTimeDiff("command_ticket_call"));
        // With no ticket to call, the counter is queued for auto-next and TICKET_NOT_FOUND is
        // thrown. The catch still returns the counter status.
        if (ticket == null) {
          if (!auto_next_Queue.contains(counterData.getCounterId())) {
            auto_next_Queue.add(counterData.getCounterId());
          }
          throw new EQException("TICKET_NOT_FOUND");
        }
        log.info("command_ticket_call[7] => " + Global.getTraceTimeDiff("command_ticket_call"));

        // ===================  Call the NEXT TICKET
        eventlist.addAll(_ticket_call(session, ticket, counterData));
        log.info("command_ticket_call[8] => " + Global.getTraceTimeDiff("command_ticket_call"));

        tx.commit();
        log.info("command_ticket_call[8.5] => " + Global.getTraceTimeDiff("command_ticket_call"));
      }
      JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.COUNTER_STATUS, StatusFieldType.CURRENT_COUNTER_STATUS, StatusFieldType.CATEGORIES));
      log.info("command_ticket_call[9] => " + Global.getTraceTimeDiff("command_ticket_call"));
      eventlist.setResultData(jsonObject);

    } catch (EQException e) {
      tx.rollback();
      if (counterData != null) {
        JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.CURRENT_COUNTER_STATUS));
        eventlist.setResultData(jsonObject);
      }
      e.setEventList(eventlist);
      throw e;
    } finally {
      session.close();
    }

    log.info("command_ticket_call[10] => " + Global.getTraceTimeDiff("command_ticket_call"));
    return eventlist;

  }

  /**
   * Always fails with UNKNOWN and an empty event list.
   */
  public EQEventList command_ticket_start_serving(JSONObject params) throws Exception {
    throw new EQException("UNKNOWN", new EQEventList());
  }
}
