/*
 * Stores and moves the state of a ticket queue through Hibernate sessions on a MySQL database.
 * start builds the session factory, loads system fields into DataCache, and fills the in-memory
 * EQStatus statistics and lists through load. Most command_* methods open their own session and
 * transaction, find the counter and ticket, and advance them through EQStateChart via
 * _saveTicketStatus and _saveCounterStatus. Those two append chained EventData rows and return
 * EQEvent lists. The command then commits and attaches a JSON status from getJsnCounterStatus as
 * result data. getPublication and getEventById turn saved events into JSON per topic, while
 * closeBranch and reset settle open tickets and counters and reload the cached status.
 */
package com.gardevex.eqms.impl;

import com.gardevex.eqms.EQMS;
import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.front.Heart;
import com.gardevex.eqms.core.internal.DeviceList;
import com.gardevex.eqms.core.internal.EQEvent.ActionType;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.EQException;
import com.gardevex.eqms.core.internal.EQStateChart.State;
import com.gardevex.eqms.core.internal.EQStateChart;
import com.gardevex.eqms.core.internal.EventGenerator;
import com.gardevex.eqms.core.internal.EventObserver;
import com.gardevex.eqms.core.internal.IDataStore;
import com.gardevex.eqms.core.internal.Publication;
import com.gardevex.eqms.core.internal.TransferEvent;
import com.gardevex.eqms.core.internal.logic.WorkflowLogic;
import com.gardevex.eqms.core.models.ActionStats;
import com.gardevex.eqms.core.models.DataCache;
import com.gardevex.eqms.core.models.EQDevice;
import com.gardevex.eqms.core.models.JsonKey;
import com.gardevex.eqms.core.models.ObjectType;
import com.gardevex.eqms.core.models.PoolType;
import com.gardevex.eqms.core.models.ProfileType;
import com.gardevex.eqms.core.models.SystemFieldList.Field;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.TicketIssueType;
import com.gardevex.eqms.core.models.TicketTransferType;
import com.gardevex.eqms.core.models.Topic;
import com.gardevex.eqms.models.CategoryStatus;
import com.gardevex.eqms.models.CounterStatus;
import com.gardevex.eqms.models.EQStatus;
import com.gardevex.eqms.models.UserStatus;
import com.gardevex.eqms.models.conf.Activity;
import com.gardevex.eqms.models.conf.Category;
import com.gardevex.eqms.models.conf.Counter;
import com.gardevex.eqms.models.conf.Matter;
import com.gardevex.eqms.models.conf.Pool;
import com.gardevex.eqms.models.conf.PoolId;
import com.gardevex.eqms.models.conf.Profile;
import com.gardevex.eqms.models.conf.Reason;
import com.gardevex.eqms.models.conf.SystemField;
import com.gardevex.eqms.models.conf.User;
import com.gardevex.eqms.models.data.ActivityData;
import com.gardevex.eqms.models.data.CounterData;
import com.gardevex.eqms.models.data.DeviceData;
import com.gardevex.eqms.models.data.EventData;
import com.gardevex.eqms.models.data.ProfileData;
import com.gardevex.eqms.models.data.SequenceData;
import com.gardevex.eqms.models.data.TicketData;
import com.gardevex.eqms.models.data.TicketMatterData;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the connection settings, the session factory, one long-lived read-only session used for
 * bulk loads, and lock objects that serialize counter opening, ticket creation and ticket calling.
 * Short-lived sessions come from the factory, so start must succeed before any command or loader
 * is used.
 */
public class HBDataStore implements IDataStore {

	private final String _host;
	private final int _port;
	private final String _database;
	private final String _username;
	/**
	 * Ids of counters whose call found no ticket. command_ticket_call adds an id only if it is not
	 * already present, and command_counter_close removes it. As a ConcurrentLinkedQueue it can be
	 * read and changed from several threads without extra locking.
	 */
	public Queue<Integer> autoNextQueue = new ConcurrentLinkedQueue<Integer>();
	private final String _password;
	/**
	 * Built in start. connect, the loaders and the command methods each open their own sessions
	 * from it and close them when done.
	 */
	SessionFactory _factory;
	/**
	 * Opened once in start with the second-level cache ignored and entities loaded read-only.
	 * loadSystemFields, load and _getOnlineCounters use it and then disconnect it, which hands
	 * back the JDBC connection while keeping the session and its first-level cache.
	 */
	Session _sharedSession;
	Connection _connection;
	
	private static final Logger log = Logger.getLogger(HBDataStore.class.getName());

	/**
	 * Held for the whole of command_counter_open, so two logins cannot both find the same counter
	 * closed and both open it.
	 */
	Object _counterOpenLock = new Object();
	/**
	 * Held in command_ticket_create and command_ticket_issue while a ticket is built, numbered and
	 * saved, so two requests in this process do not read and advance the same pool sequence value
	 * together.
	 */
	Object createLock = new Object();
	/**
	 * Held in command_ticket_call around choosing the next ticket and saving its call, so two
	 * counters cannot pick the same waiting ticket at once.
	 */
	Object callLock = new Object();
	/**
	 * Held in command_ticket_randomcall around looking up and attaching the requested ticket.
	 */
	Object randomcallLock = new Object();

	/**
	 * Only stores the connection settings; nothing connects until start runs.
	 */
	public HBDataStore (String host, int port, String database, String  username, String password) {
		_host = host;
		_port = port;
		_database = database;
		_username = username;
		_password = password;
	}
	
	/**
	 * The URL, username and password given to the constructor override those in hibernate.cfg.xml.
	 * System fields are loaded into DataCache before the status load. The last published and last
	 * closed event ids are seeded from the newest event rows, or 0 when the table has none. Any
	 * exception is logged and reported as false, leaving the factory possibly half built.
	 */
	@Override
	public Boolean start () {
		try {
			Configuration configuration = new Configuration();
			configuration.configure("hibernate.cfg.xml");
			configuration.setProperty("hibernate.connection.url", "jdbc:mysql://" + _host + ":" + _port + "/" + _database);
			configuration.setProperty("hibernate.connection.username", _username);      
			configuration.setProperty("hibernate.connection.password", _password);

			
			StandardServiceRegistry serviceRegistry = configuration.getStandardServiceRegistryBuilder().applySettings(configuration.getProperties()).build();  
			_factory = configuration.buildSessionFactory(serviceRegistry);
			_sharedSession = _factory.openSession();
			// Ignoring the second-level cache and defaulting to read-only makes objects loaded
			// here snapshots that the session does not dirty-check or flush.
			_sharedSession.setCacheMode(CacheMode.IGNORE);
			_sharedSession.setDefaultReadOnly(true);
			loadSystemFields();
			load();
			// Each getLastEvent call opens and closes its own session; with no event rows at all
			// the published id starts at 0.
			if (getLastEvent() != null) Global.lastPublishedEventID = getLastEvent().getId();
			else Global.lastPublishedEventID = 0L;
			
			if (getLastClosed() != null) Global.lastClosedID = getLastClosed().getId();
			else Global.lastClosedID = 0L;
			
			log.info("Last Published Event ID: " + Global.lastPublishedEventID);
			log.info("Last Closed Event ID: " + Global.lastClosedID);
		} catch (Exception e) {
			log.error("Caught exception: " + e.getMessage() + " at " + Global.getStackTrace(e));
			return false;
		}
		return true;
	}
		
	/**
	 * Returns a new session that the caller owns and must close, for example through disconnect.
	 */
	public Session connect() {
		
		return _factory.openSession();
	}

	public void disconnect(final Session session) {
		 session.close();
	}

	/**
	 * Reads the named sequence row and advances it inside [start, end], wrapping back to start
	 * once end is reached. A missing row is created at start, and a stored value outside the range
	 * is reset to start. With start 1 and end 999: 998 becomes 999, 999 becomes 1, 1500 becomes 1.
	 * The row is saved in the caller's session, so the advance commits or rolls back with the
	 * caller's transaction. Exceptions are logged and swallowed, and the returned sequence may
	 * then be null.
	 */
	private SequenceData _getNextSequence (final Session session,String name ,int start,int end) throws JSONException{
		
				
		SequenceData sequence = null;
		try {
		sequence = (SequenceData) session.createCriteria(SequenceData.class).add(
					Restrictions.eq("seqName",name))
					.uniqueResult();
		if (sequence == null) {
			sequence = new SequenceData(name, start);
		} else {
			// wrap around to the start once the end of the range is reached
			if (sequence.getSeqNum() >= start && sequence.getSeqNum() <= end) {	
				sequence.setSeqNum(sequence.getSeqNum() >= end ? start : sequence.getSeqNum() + 1);				
			} else {
				sequence.setSeqNum(start);
			}
		}
	
		// save either schedules a new row or keeps the loaded one managed; the number is written
		// to the database at flush or commit.
		session.save(sequence);
		log.info("Sequence Number: " + sequence.getSeqNum() + " is generated for " + name);
		 				
		} catch (Exception e) {
			log.error("Caught exception: " + e.getMessage() + " at " + Global.getStackTrace(e));
		}
		 
		return sequence;
	}
	
	/**
	 * Matches username and password exactly against users whose deleted flag is 0. uniqueResult
	 * throws if more than one row matches, and no match raises USER_UNAUTHORIZED.
	 */
	private User _authenticate (final Session session, final String username, final String password) throws SQLException, EQException {
		User user = (User) session.createCriteria(User.class).add(
				Restrictions.eq("username", username)).add(
				Restrictions.eq("password", password)).add(
				Restrictions.eq("deleted", 0)).uniqueResult();

		if (user == null) throw new EQException("USER_UNAUTHORIZED");
		return user;
	}
	
	/**
	 * Finds a non-deleted user by password alone; setMaxResults(1) means the first matching row is
	 * used when several users share a password.
	 */
	private User _authenticateWithPassword (final Session session, final String password) throws SQLException, EQException {
		User user = (User) session.createCriteria(User.class).add(
				Restrictions.eq("password", password)).add(
				Restrictions.eq("deleted", 0)).setMaxResults(1).uniqueResult();

		if (user == null) throw new EQException("USER_UNAUTHORIZED");
		return user;
	}
	
	/**
	 * Matches a non-deleted user by username only; this method compares no password. The first
	 * match is used, and no match raises USER_UNAUTHORIZED.
	 */
	private User _authenticateWithAD (final Session session, final String username) throws SQLException, EQException {
		User user = (User) session.createCriteria(User.class).add(
				Restrictions.eq("username", username)).add(
				Restrictions.eq("deleted", 0)).setMaxResults(1).uniqueResult();
		if (user == null) throw new EQException("USER_UNAUTHORIZED");
		return user;
	}
	
	/**
	 * Runs _getAssignedCategories in a session of its own, which is closed in finally even when
	 * the query throws.
	 */
	public List<Category> getAssignedCategories (final CounterData counterData) {
		
		final Session session = _factory.openSession();
		List<Category> assignedCategories;
		try {
			assignedCategories = _getAssignedCategories(session, counterData);
		} finally {
			session.close();
		}
		return assignedCategories;
	}
	
	/**
	 * The category ids come from the counter's EQStatus calling logic, and the matching categories
	 * are returned ordered by categoryTitle.
	 */
	private List<Category> _getAssignedCategories (final Session session, final CounterData counterData ) {
		final EQStatus status = EQStatus.getStatus(counterData);
		return session.createCriteria(Category.class)
				.add(Restrictions.in("id", status.getCallingLogic().getAssignedCategoryIds()))
				.addOrder(Order.asc("categoryTitle"))
				.list();
	}
	
	/**
	 * Lists counters whose state is anything but COUNTER_CLOSE through the shared session, then
	 * disconnects it. Because the shared session keeps its first-level cache, entities it already
	 * holds come back as the same objects with their earlier field values; load refreshes them
	 * afterwards.
	 */
	private List<CounterData> _getOnlineCounters () {
		List<CounterData> openedCounterData = null;
		try {
			openedCounterData = _sharedSession.createCriteria(CounterData.class).add(Restrictions.ne("currentStateId", EQStateChart.State.COUNTER_CLOSE.getId())).list();
		}  finally {
			_sharedSession.disconnect();
		}
		return openedCounterData;
	}

	/**
	 * Moves a ticket to the state EQStateChart gives for its current state and this action, saves
	 * it, and appends a TICKET EventData row. The row is chained to the ticket's previous TICKET
	 * event: it records that event's id, the seconds elapsed since it, and the same root event id.
	 * EQStatus is updated from the new row before the EQEvent is built. When a counter is given,
	 * the counter's own transition for the same action is appended after it, so callers get the
	 * ticket event first and then the counter event.
	 */
	private EQEventList _saveTicketStatus(
			final Session session,
			final EQEvent.ActionType actionType,
			final TicketData ticketData,
			final CounterData counterData
	) throws EQException, JSONException {
		final EQEventList eventList = new EQEventList();
	 	// java.sql.Date still carries the full millisecond timestamp, which the elapsed-time
	 	// calculation below relies on.
	 	Date dCurr = new Date(System.currentTimeMillis());
 
		// The next state is looked up from the stored state id and the action. The ticket's state
		// id is overwritten before the event row is built, so the event records the new state.
		final EQStateChart.State nextstate = EQStateChart.getInstance().getNextState(
				EQStateChart.State.getState(ticketData.getCurrentStateId()), 
				actionType,
				ObjectType.TICKET
		);
		ticketData.setCurrentStateId(nextstate.getId());		
		session.save(ticketData);
		// Newest TICKET event of this ticket, found by descending id; it is null for a ticket that
		// has never had an event.
		final EventData lastEventData = (EventData) session.createCriteria(EventData.class)
				.add(Restrictions.eq("ticketData", ticketData))				    
				.add(Restrictions.eq("objectType", ObjectType.TICKET.name()))
				.addOrder(Order.desc("id"))
				.setMaxResults(1)
				.uniqueResult();
		
		final EventData ticketeventlogdata = new EventData(ObjectType.TICKET.name(),0L,0);
		if (lastEventData != null) {
			ticketeventlogdata.setPrecededEventId(lastEventData.getId());
			// Elapsed seconds since the previous event by integer division of milliseconds. For
			// example, 90500 ms gives 90, so Math.round has no fraction left to round.
			ticketeventlogdata.setStateTransitionTime(Math.round((dCurr.getTime() - lastEventData.getEventTime().getTime()) / 1000));		
			ticketeventlogdata.setRootEventId(lastEventData.getRootEventId());
		}
		
		ticketeventlogdata.setCategory(ticketData.getCategory());
		ticketeventlogdata.setEventTime(dCurr);
		ticketeventlogdata.setStateId(ticketData.getCurrentStateId());
		ticketeventlogdata.setEventName(actionType.name());
		ticketeventlogdata.setTicketData(ticketData);
		ticketeventlogdata.setTicketIssueType(ticketData.getIssueType());
		ticketeventlogdata.setCounterData(ticketData.getCounterData());
		ticketeventlogdata.setUser(ticketData.getUser());
	
  	 
		// The first save assigns the generated id, which is needed both for the root id below and
		// for the returned EQEvent.
		session.save(ticketeventlogdata);
		if (lastEventData == null) {
			// the first event of a ticket is its own root
			ticketeventlogdata.setRootEventId(ticketeventlogdata.getId());
			session.save(ticketeventlogdata);
		}		
		// In-memory statistics are updated from this event right away, before the caller commits
		// the transaction.
		EQStatus.update(ticketeventlogdata);
		final EQEvent event = EQEvent.createTicketEvent(ticketeventlogdata.getId(), actionType, nextstate, counterData, ticketData);
		eventList.add(event);
		
		// Callers pass a counter for call, recall, wait, no-show, serve, matter and transfer
		// actions; the counter then moves with the same action type.
		if (counterData != null) {
			eventList.addAll(_saveCounterStatus(session, actionType, counterData, ticketData ));

		}

		return eventList;
	}	
	
	/**
	 * Works like _saveTicketStatus but follows the counter's own COUNTER events. It advances the
	 * counter state for the action and records the user, activity, ticket, the ticket's issue type
	 * and category, and the current matter id. It returns a single counter EQEvent. ticketData may
	 * be null for counter-only actions such as open, close, category selection and activity
	 * changes.
	 */
	private EQEventList _saveCounterStatus(
			final Session session,
			final EQEvent.ActionType actionType,
			final CounterData counterData,
			final TicketData ticketData
	) throws EQException, JSONException {
		 
		final EQEventList eventlist = new EQEventList();
		final Date dCurr = new Date(System.currentTimeMillis());
		
		// Newest COUNTER event of this counter; it is null the first time the counter gets an
		// event.
		final EventData lastEventData = (EventData) session.createCriteria(EventData.class)
				.add(Restrictions.eq("counterData", counterData))				    
				.add(Restrictions.eq("objectType", ObjectType.COUNTER.name()))
				.addOrder(Order.desc("id"))
				.setMaxResults(1)
				.uniqueResult();

		final EQStateChart.State nextstate = EQStateChart.getInstance().getNextState(
				EQStateChart.State.getState(counterData.getCurrentStateId()), 
				actionType,
				ObjectType.COUNTER
		);
		counterData.setCurrentStateId(nextstate.getId());		
		// Forces the lazily loaded Counter to be read while the session is open, so code reading
		// the counter from the event later does not depend on the session.
		Hibernate.initialize(counterData.getCounter());
		EventData countereventlogdata = new EventData(ObjectType.COUNTER.name(),0L,0);
		if (lastEventData != null) {
			countereventlogdata.setPrecededEventId(lastEventData.getId());		
			// Same elapsed-seconds rule as for tickets: the difference in milliseconds divided by
			// 1000, truncated.
			countereventlogdata.setStateTransitionTime(Math.round((dCurr.getTime() - lastEventData.getEventTime().getTime()) / 1000));		
			countereventlogdata.setRootEventId(lastEventData.getRootEventId());
		}
		countereventlogdata.setCounterData(counterData);		
		countereventlogdata.setStateId(counterData.getCurrentStateId());		
		// The event time is taken again here, a moment after the dCurr used for the elapsed time.
		countereventlogdata.setEventTime(new Date(System.currentTimeMillis()));
		countereventlogdata.setUser(counterData.getUser());		
		countereventlogdata.setEventName(actionType.name());
		countereventlogdata.setTicketData(ticketData);
		if (ticketData != null) {
			countereventlogdata.setTicketIssueType(ticketData.getIssueType());
			countereventlogdata.setCategory(ticketData.getCategory());
			if (ticketData.getTicketMatterData() != null) {
				countereventlogdata.setMatterDataId(ticketData.getTicketMatterData().getId());
			}
		}
		countereventlogdata.setActivityData(counterData.getActivityData());
		if (counterData.getActivityData() != null)
			countereventlogdata.setActivityData(counterData.getActivityData());
			
		// The counter is saved before the event row that references it.
		session.save(counterData);
		session.save(countereventlogdata);
		if (lastEventData == null) {
			// the first event of a counter is its own root
			countereventlogdata.setRootEventId(countereventlogdata.getId());
			session.save(countereventlogdata);
		}		
		// The event carries the new state and the id of the saved row, which getPublication later
		// uses to reload it.
		final EQEvent event = EQEvent.createCounterEvent(countereventlogdata.getId(), actionType, nextstate, counterData, ticketData);
		event.setNextState(nextstate);
		eventlist.add(event);

		
		return eventlist;
	}
	

	/**
	 * Looks up CounterData by counter id, then falls back to the link held by the Counter entity.
	 * It throws COUNTER_NOT_FOUND when there is no such counter, and COUNTER_NOT_OPENED when the
	 * counter has no data or its state id is 7.
	 */
	private CounterData _getCounterDataIfOpened(final Session session, final Integer counterid) throws JSONException, EQException {
		CounterData counterData = (CounterData) session.createCriteria(CounterData.class).add(Restrictions.eq("counterId", counterid)).uniqueResult();
		if (counterData == null) {
			
			final Counter counter = (Counter) session.createCriteria(Counter.class).add(Restrictions.eq("id", counterid)).uniqueResult();
			if (counter == null) throw new EQException("COUNTER_NOT_FOUND");
			counterData = counter.getCounterData();
		}
		if (counterData == null) throw new EQException("COUNTER_NOT_OPENED");
		if (counterData.getCurrentStateId() == 7)  {				
			throw new EQException("COUNTER_NOT_OPENED");
		}
		return counterData;
	}

	/**
	 * Returns the counter's linked ticket only while that ticket is in TICKET_CALL. A missing
	 * ticket and a ticket in any other state both give TICKET_NOT_FOUND, which several commands
	 * catch to mean nothing is being called.
	 */
	private TicketData _getCurrentTicket(final Session session, final CounterData counterData	) throws EQException {
		final TicketData ticket = counterData.getTicketData();
		if (ticket == null) throw new EQException("TICKET_NOT_FOUND");
		if (ticket.getCurrentStateId() == EQStateChart.State.TICKET_CALL.getId()) {
			return ticket;
		}
		throw new EQException("TICKET_NOT_FOUND");
	}

	/**
	 * Fetches one ticket by id and raises TICKET_NOT_FOUND when none exists.
	 */
	private TicketData _getTicket(Session session, long ticketId) throws EQException {
		TicketData ticket = (TicketData) session.createCriteria(TicketData.class).add(Restrictions.eq("id",ticketId)).setMaxResults(1).uniqueResult();
		if (ticket == null) throw new EQException("TICKET_NOT_FOUND");
		return ticket;
	}	
	
	/**
	 * Open tickets (closed 0) parked in TICKET_WAIT at this counter; the list is empty when there
	 * are none.
	 */
	private List<TicketData> _getLocalWaitTickets(Session session, CounterData counterData) throws EQException {
		List<TicketData> tickets = session.createCriteria(TicketData.class)
				.add(Restrictions.eq("counterData", counterData))				    
				.add(Restrictions.eq("closed", 0))
				.add(Restrictions.eq("currentStateId", EQStateChart.State.TICKET_WAIT.getId()))				
				.list();
		if (tickets == null) throw new EQException("TICKET_NOT_FOUND");
		return tickets;
	}	
	
	/**
	 * Transfer and other reasons whose deleted flag is 0.
	 */
	private List<Reason> _getReasons (Session session) {
		return session.createCriteria(Reason.class).add(Restrictions.eq("deleted", 0)).list();
	}
	
	/**
	 * Builds today's start and end times from the priority hour and minute fields, each defaulting
	 * to 23 and 59. It returns false while the current time lies strictly between them and true
	 * otherwise. With start 09:00 and end 17:00, 12:00 gives false and 18:00 gives true. Seconds
	 * and milliseconds keep their current values in all three calendars.
	 */
	private Boolean _isPriorityEnabled() {
		Calendar startTime = Calendar.getInstance();		
		startTime.set(Calendar.HOUR_OF_DAY, SystemFieldList.getFieldValueInt(SystemFieldList.Field.PRIORITY_START_TIME_HOUR, 23));
		startTime.set(Calendar.MINUTE, SystemFieldList.getFieldValueInt(SystemFieldList.Field.PRIORITY_START_TIME_MINUTE, 59));
		
		Calendar endTime = Calendar.getInstance();
		endTime.set(Calendar.HOUR_OF_DAY,SystemFieldList.getFieldValueInt(SystemFieldList.Field.PRIORITY_END_TIME_HOUR, 23));
		endTime.set(Calendar.MINUTE, SystemFieldList.getFieldValueInt(SystemFieldList.Field.PRIORITY_END_TIME_MINUTE, 59));
		
		Calendar nowTime = Calendar.getInstance();
		
		if (nowTime.before(endTime) && nowTime.after(startTime)) return false;
		
		return true;
	}
	
	
	/**
	 * Runs the HQL produced by the counter's calling logic, limited to numberOfTickets rows, and
	 * stamps the chosen ticket with the calling profile's guid and id. uniqueResult throws when
	 * more than one row comes back; the callers shown pass 1. The result is null when no ticket
	 * qualifies. The ticket is managed by the session, so the stamps are written with the caller's
	 * transaction.
	 */
	private TicketData _getNextTicket (final Session session, final CounterData counterData, final int numberOfTickets) throws JSONException {
		Global.setTraceTime("_getNextTicket");		
		log.debug("_getNextTicket => " + Global.getTraceTimeDiff("_getNextTicket"));
		
		EQStatus status = EQStatus.getStatus(counterData);
		
		String hql = status.getCallingLogic().getQuery(counterData);
		Query query = session.createQuery(hql);	
		query.addQueryHint("NextTicket");		
		
		final TicketData ticket =   ((TicketData)query.setMaxResults(numberOfTickets).uniqueResult());
		if (ticket != null) {
			ticket.setCallingProfileGuid(status.getProfile().getProfileGuid());
			ticket.setCallingProfileId(status.getProfile().getId());
		}
		log.debug("_getNextTicketTotal => " + Global.getTraceTimeDiff("_getNextTicket"));
		return ticket;
	}
	
	
	/**
	 * Picks the pool that numbers a new ticket. First it tries an enabled PRIORITY pool named by
	 * the priority number when priority is above 0, then the enabled GLOBAL pool, then the enabled
	 * CATEGORY pool named after the category. Priority 2 therefore tries PoolId("2", "PRIORITY")
	 * first. While a GLOBAL pool is enabled, category pools are not reached. POOL_NOT_DEFINED is
	 * raised when none matches.
	 */
	private Pool _getPool(Session session, int priority, String categoryName)
			throws EQException {
		Pool pool = null;
		if (priority > 0) {
			final PoolId id = new PoolId(String.valueOf(priority),
					PoolType.PRIORITY.name());
			pool = (Pool) session.createCriteria(Pool.class)
					                .add(Restrictions.eq("id", id))
					                .add(Restrictions.eq("enabled", 1)).
					uniqueResult();
		}
		if (pool == null) {
			pool = (Pool) session
					.createCriteria(Pool.class)
					.add(Restrictions.eq(
							"id",
							new PoolId(PoolType.GLOBAL.name(), PoolType.GLOBAL
									.name())))				
					.add(Restrictions.eq("enabled", 1))
					.uniqueResult();
		}

		if (pool == null) {
			pool = (Pool) session
					.createCriteria(Pool.class)
					.add(Restrictions.eq(
							"id",
							new PoolId(categoryName, PoolType.CATEGORY.name())))				
					.add(Restrictions.eq("enabled", 1))
					.uniqueResult();
		}
		if (pool == null)
			throw new EQException("POOL_NOT_DEFINED");
		return pool;
	}

	/**
	 * Runs the next-ticket query for the counter with id 1 and discards the result; any error is
	 * logged.
	 */
	public void test() {
		final Session session = _factory.openSession();
		try {
			Counter c  = ((Counter)session.createCriteria(Counter.class).add(Restrictions.eq("id", 1)).setMaxResults(1).uniqueResult());
			_getNextTicket(session, c.getCounterData(), 1);

		} catch (Exception e) {
			log.error("Caught exception: " + Global.getStackTrace(e));
			
		} finally {
			session.close ();
		}
	}
	
	/**
	 * Gives every category a fresh CategoryStatus in EQStatus, then fills each one from a single
	 * aggregate query. For every TICKET_ action the query returns the number of such events and
	 * their summed state_transition_time, grouped by category. Columns are read back in the same
	 * enum order used to build them: the category id, then two values per action. For example,
	 * with two TICKET_ actions a row has five columns: id, count1, time1, count2, time2.
	 */
	public void loadCategoryStatus() {
		final Session session = _factory.openSession();
		try {
			
			List<Category> lstCategory  = session.createCriteria(Category.class).list();
			
			for (Category category : lstCategory) {
				EQStatus.set(category.getId(),  new CategoryStatus());
			}
 
			// one count column and one transition-time column per ticket action
			String query = "SELECT  de.category_id";
			for (EQEvent.ActionType actionType : EQEvent.ActionType.values()) {
				if (actionType.name().startsWith("TICKET_")) {
					// MySQL returns SUM over CASE as DECIMAL, which is why the values are read as
					// BigDecimal below.
					query+= " , SUM(CASE WHEN de.event_name = '" + actionType.name() + "' THEN 1 ELSE 0 END) ";
					query+= " , SUM(CASE WHEN de.event_name = '" + actionType.name() + "' THEN de.state_transition_time ELSE 0 END)";
				}
			}
					// Only events of tickets that are still open and were issued by category
					// count, so tickets closed by reset drop out of the statistics.
					query+= " FROM data_events de INNER JOIN data_tickets dt ON dt.id = de.ticket_id AND dt.closed = 0 "
					+ "WHERE de.object_type = '" + ObjectType.TICKET.name() + "' AND de.ticket_issue_type = '" + TicketIssueType.CATEGORY.name() + "'"
					+ " GROUP BY de.category_id";

			 
			List<Object[]> catStatus  = session.createSQLQuery(query).list();
			for (Object[] objects : catStatus ) {
				int i = 0;
				// The driver returns category_id as an Integer, which the cast unboxes.
				int categoryId =  (int) objects[i++];
				CategoryStatus categoryStatus = EQStatus.get(categoryId);
				// Rows for a category that has no status entry are skipped.
				if (categoryStatus == null) {		
					continue;
				}
				for (EQEvent.ActionType actionType : EQEvent.ActionType.values()) {
					if (actionType.name().startsWith("TICKET_")) {
						categoryStatus.set(
								actionType,
								new ActionStats(((BigDecimal)objects[i++]).longValue(),((BigDecimal)objects[i++]).longValue())
						);
					}	
				}	
				EQStatus.set(categoryId, categoryStatus);
				
			}
		} catch (Exception e) {
			log.error("Caught exception: " + Global.getStackTrace(e));
			
		} finally {
			session.close ();
		}
	}

	

	/**
	 * Same pattern keyed by counter and category. Each CounterData gets a fresh CounterStatus,
	 * then each (counter, category) pair receives the count and total time of every TICKET_
	 * action. The rows cover events of tickets issued to a counter, plus every TICKET_WAIT and
	 * TICKET_RECALL event whatever its issue type.
	 */
	public void loadCounterStatus(){
		List<CounterData> lstCounterData ;
		CounterStatus counterStatus ;
		String stmt = "";
		Session session = _factory.openSession();
		List<Object[]> catStatus ;
		
		try {
			lstCounterData = session.createCriteria(CounterData.class).list();
			for (CounterData counterData : lstCounterData) {
				EQStatus.setCounterStatus(counterData.getCounterId(), new CounterStatus (counterData.getCounter()));
			}

			stmt = "SELECT  de.counter_id, de.category_id";

			// Two aggregate columns (count and total transition time) per ticket action
			for (EQEvent.ActionType actionType : EQEvent.ActionType.values()) {
				if(actionType.name().startsWith("TICKET_")){
					stmt+= " , SUM(CASE WHEN de.event_name = '"+actionType.name()+"' THEN 1 ELSE 0 END) ";
					stmt+=" , SUM(CASE WHEN de.event_name = '"+actionType.name()+"' THEN de.state_transition_time ELSE 0 END)";

				}
			}

			stmt += " FROM data_events de INNER JOIN data_tickets dt ON dt.id = de.ticket_id AND dt.closed = 0 ";
			// Inside the parentheses AND binds tighter than OR, so an event qualifies when it has
			// a counter and COUNTER issue type, or when it is a wait or recall event.
			stmt += " WHERE de.object_type = '"+ObjectType.TICKET.name()+"' AND "
					+ "(de.counter_id IS NOT NULL AND de.ticket_issue_type = '" +TicketIssueType.COUNTER.name()+"'" 
					+" OR (de.event_name IN ('"+ EQEvent.ActionType.TICKET_WAIT+"', '"+ EQEvent.ActionType.TICKET_RECALL +"')))"  ;

			stmt += " GROUP BY de.counter_id, de.category_id";

			catStatus = session.createSQLQuery(stmt).list();
			int i ;
			for (Object[] objects : catStatus) {
				i = 0;
				// A wait or recall event with no counter belongs to no counter's status.
				if (objects[0] == null) continue;
				int counterId = (Integer)objects[i++];
				int categoryId = (Integer)objects[i++];
				counterStatus = EQStatus.getCounterStatus(counterId);

				for (EQEvent.ActionType actionType : EQEvent.ActionType.values()) {
					if(actionType.name().startsWith("TICKET_")){
						// Pairs are read left to right as in loadCategoryStatus and stored per
						// category for this counter.
						counterStatus.set(actionType, categoryId, new ActionStats(((BigDecimal)objects[i++]).longValue(), ((BigDecimal)objects[i++]).longValue()));
					}
				}
				EQStatus.setCounterStatus(counterId, counterStatus);
			}
		} catch (Exception ex) {
			log.error("Caught exception: "+ Global.getStackTrace(ex));
		} finally {
			session.close();
		}
	}

	/**
	 * Same pattern keyed by user and category, for open tickets whose issue type is USER, as set
	 * by user transfers. Each non-deleted or deleted user gets a fresh UserStatus first.
	 */
	public void loadUserStatus() {
		List<User> lstUserData;
		UserStatus userStatus;
		String stmt = "";
		Session session = _factory.openSession();
		List<Object[]> queryres;

		try {
			lstUserData = session.createCriteria(User.class).list();
			for (User user : lstUserData) {
				EQStatus.setUserStatus(user.getId(), new UserStatus(user));
			}

			stmt = "SELECT  de.user_id, de.category_id";

			// Two aggregate columns (count and total transition time) per ticket action
			for (EQEvent.ActionType actionType : EQEvent.ActionType.values()) {
				if(actionType.name().startsWith("TICKET_")) {
					stmt += " , SUM(CASE WHEN de.event_name = '"+actionType.name()+"' THEN 1 ELSE 0 END) ";
					stmt += " , SUM(CASE WHEN de.event_name = '"+actionType.name()+"' THEN de.state_transition_time ELSE 0 END)";
				}
			}

			stmt += " FROM data_events de INNER JOIN data_tickets dt ON dt.id = de.ticket_id AND dt.closed = 0 ";
			stmt += " WHERE de.object_type = '"+ObjectType.TICKET.name()+"' AND "
					+ "de.user_id IS NOT NULL "
					+ " AND de.ticket_issue_type = '" +TicketIssueType.USER.name()+"'";

			stmt += " GROUP BY de.user_id, de.category_id";

			queryres = session.createSQLQuery(stmt).list();
			int i ;
			for (Object[] objects : queryres) {
				i = 0;
				// The driver returns user_id as a BigInteger here, so it is narrowed with
				// longValue.
				long userId  = ((BigInteger)objects[i++]).longValue();
				int  categoryId = (Integer)objects[i++];
				userStatus = EQStatus.getUserStatus(userId);
				for (EQEvent.ActionType actionType : EQEvent.ActionType.values()) {
					if(actionType.name().startsWith("TICKET_")) {
						userStatus.set(actionType,categoryId,new ActionStats(((BigDecimal)objects[i++]).longValue(), ((BigDecimal)objects[i++]).longValue()));
					}
				}
				EQStatus.setUserStatus(userId, userStatus);
			}
		} catch (Exception ex) {
			log.error("Caught exception: "+ Global.getStackTrace(ex));
		} finally {
			session.close();
		}
	}

	/**
	 * Copies each non-deleted Profile into a ProfileData row holding its guid, id, logic and type,
	 * all in one transaction. saveOrUpdate inserts or updates depending on whether the entity
	 * counts as new. _ticket_serve later finds workflow logic by guid in these rows. Any failure
	 * rolls back the whole batch.
	 */
	public void loadProfiles(){
		List<Profile> lstProfiles;
		ProfileData profileData;
		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			lstProfiles = session.createCriteria(Profile.class).add(Restrictions.eq("deleted", 0)).list();
			for (Profile profile : lstProfiles) {
				profileData = new ProfileData(profile.getProfileGuid(), profile.getId(), profile.getLogic(), profile.getProfileType());
				session.saveOrUpdate(profileData);
			}

			tx.commit();
		} catch (Exception ex) {
			tx.rollback();
			log.error("Caught exception: "+ Global.getStackTrace(ex));
		} finally {
			session.close();
		}
	}
	
	/**
	 * Re-reads each entity from the database into the shared session, which would otherwise hand
	 * back the objects and values it cached on an earlier load.
	 */
	private void refreshDataList(List list) {
		for (int i = 0; i < list.size(); i++) {
			_sharedSession.refresh(list.get(i));
		}
	}
	
	/**
	 * Runs in a fixed order: profile rows, then category, user and counter statistics, each in its
	 * own session. After that come the lists cached on EQStatus, read through the shared session.
	 * start, reset and configuration_sync call it.
	 */
	public void load() {
		//Profiles
		loadProfiles();
		//Statuses 
		loadCategoryStatus();
		loadUserStatus();
		loadCounterStatus();
		EQStatus.printStatus();
		//Lists of data
		EQStatus.activeCounters = _getOnlineCounters();
		refreshDataList(EQStatus.activeCounters);
		try {
			// setCacheable(false) keeps this query out of the query cache.
			EQStatus.activities = _sharedSession.createCriteria(Activity.class)
					.add(Restrictions.eq("deleted", 0))
					.setCacheable(false).list();
			refreshDataList(EQStatus.activities);
			EQStatus.reasons = _getReasons(_sharedSession);
			refreshDataList(EQStatus.reasons);
		} finally {			
			// Disconnect hands back the JDBC connection but leaves the shared session usable for
			// the next load.
			_sharedSession.disconnect();
		}
	}
	
	/**
	 * Copies every system field into DataCache under the key SYSTEM_ plus the field id. For
	 * example, id RESET_TIME_HOUR is stored as SYSTEM_RESET_TIME_HOUR.
	 */
	@Override
	public void loadSystemFields() {
		try {
			List<SystemField> fields = _sharedSession.createCriteria(SystemField.class)
					.list();
			for (SystemField systemField : fields) {
				DataCache.getInstance().put("SYSTEM_" + systemField.getId(), systemField.getValue());
			}
		} finally {			
			_sharedSession.disconnect();
		}
	}
	
	/**
	 * Inserts or updates one field keyed by the enum name and commits. DataCache is updated only
	 * after the commit succeeds. Errors roll back and are logged, not thrown.
	 */
	@Override
	public void setSystemField(SystemFieldList.Field field, String value) {
		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();

		try {
			SystemField systemField = (SystemField) session.createCriteria(SystemField.class)
					.add(Restrictions.eq("id", field.name()))
					.setMaxResults(1)
					.uniqueResult();
			
			if (systemField == null) {
				systemField = new SystemField();
			}
			
			systemField.setId(field.name());
			systemField.setValue(value);
			
			session.save(systemField);
			
			tx.commit();
			
			DataCache.getInstance().put("SYSTEM_" + systemField.getId(),
					systemField.getValue());

		} catch (Exception ex) {
			tx.rollback();
			log.error("Caught exception: "+ Global.getStackTrace(ex));
		} finally {
			session.close();
		}
	}

	/**
	 * First closes the branch, which uses its own session and transactions. Then, in this session,
	 * it empties data_sequences and marks every open ticket and event closed, and commits. Finally
	 * it reloads the caches and moves lastClosedID to the newest closed event.
	 */
	public void reset() throws Exception {
		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();
		log.info("Resetting the system state.");
		try {

			closeBranch();
			// With no sequence rows left, the next _getNextSequence call for each pool starts
			// again at that pool's seq_start.
			SQLQuery query = session.createSQLQuery("DELETE FROM data_sequences;");
			query.executeUpdate();

			query = session.createSQLQuery("UPDATE data_tickets SET closed = 1  WHERE closed = 0;");
			query.executeUpdate();

			query = session.createSQLQuery("UPDATE data_events SET closed = 1  WHERE closed = 0;");
			query.executeUpdate();

			// Commits only while the transaction is still active.
			if(tx.isActive()){
				tx.commit();
			}
			//Reread the data into the cache
			load();
			if (getLastClosed() != null) Global.lastClosedID = getLastClosed().getId();
		} finally {
			session.close();
		}
	}

	/**
	 * Newest event by id in its own session; null when there are no events.
	 */
	public EventData getLastEvent(){
		Session session = _factory.openSession();
		try{
			EventData eventData = (EventData) session.createCriteria(EventData.class)
					.addOrder(Order.desc("id"))
					.setMaxResults(1)
					.uniqueResult();
			return eventData;
		}finally {
			session.close();
		}
	}

	/**
	 * Newest event whose closed column matches 1, found in its own session; null when none is
	 * closed yet.
	 */
	public EventData getLastClosed(){
		Session session = _factory.openSession();
		try{
			EventData eventData = (EventData) session.createCriteria(EventData.class)
					.add(Restrictions.like("closed", Integer.valueOf(1)))
					.addOrder(Order.desc("id"))
					.setMaxResults(1)
					.uniqueResult();
			return eventData;
		}finally {
			session.close();
		}
	}

	/**
	 * Builds the JSON status of one counter. Each StatusFieldType section is added when it is
	 * listed in fields, or when ALL is listed, under its lower-case name; COUNTER_STATUS, for
	 * example, becomes counter_status. Most values come from the in-memory EQStatus statistics and
	 * lists. The database is queried only for assigned categories, matters, local-wait tickets and
	 * the category list. The counter must have a user, since the user's status is looked up in
	 * every case.
	 */
	public JSONObject getJsnCounterStatus(Session session, CounterData counterData, List<StatusFieldType> fields) throws JSONException {
		Global.setTraceTime("getJsnCounterStatusTotal");
		Global.setTraceTime("getJsnCounterStatus");
		JSONObject jObjCS = new JSONObject();
		User user = counterData.getUser();
		CounterStatus counterStatus = EQStatus.getCounterStatus(counterData.getCounterId());
		UserStatus userStatus = EQStatus.getUserStatus(user.getId());
		// Assigned categories are loaded on every call, in a separate session, even when
		// COUNTER_STATUS is not requested.
		List<Category> assignedCategories = getAssignedCategories(counterData);
		log.debug("getJsnCounterStatus [INIT] => " + Global.getTraceTimeDiff("getJsnCounterStatus"));

		// Waiting is issued minus (called plus autocalled), and the average wait is total call and
		// autocall time divided by the number of calls. Both are summed over category, counter and
		// user statistics. For example, 10 issued, 6 called and 1 autocalled give 3 waiting; 420 s
		// over 7 calls give an average of 60 s.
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
			// Counter and user statistics are each added once, while category statistics are
			// summed over every assigned category.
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
			// This is integer division of long totals, and zero calls give 0 instead of dividing
			// by zero.
			jObj.put(JsonKey.AVG_WAIT_TIME.toString(), (counterTicketsCalled == 0) ? 0 : (counterWaitTime / counterTicketsCalled));
			jObj.put(JsonKey.AVG_SERVICE_TIME.toString(), 0);
			jObjCS.put(StatusFieldType.COUNTER_STATUS.toString().toLowerCase(), jObj);
			log.debug("getJsnCounterStatus [" + StatusFieldType.COUNTER_STATUS.toString() + "] => " + Global.getTraceTimeDiff("getJsnCounterStatus"));
		}

		if (fields.contains(StatusFieldType.CURRENT_COUNTER_STATUS) || fields.contains(StatusFieldType.ALL)) {
			JSONObject jObj = new JSONObject();
			Category selectedcategory = counterData.getCategory();
			// Without a selected category, the three category keys get empty strings.
			jObj.put(JsonKey.CATEGORY_ID.toString(), (selectedcategory != null) ? selectedcategory.getId() : "");
			jObj.put(JsonKey.CATEGORY_NAME.toString(), (selectedcategory != null) ? selectedcategory.getCategoryName() : "");
			jObj.put(JsonKey.CATEGORY_TITLE.toString(), (selectedcategory != null) ? selectedcategory.getCategoryTitle() : "");
			jObj.put(JsonKey.ACTIVITY_ID.toString(), (counterData.getActivityData() == null) ? 0 : counterData.getActivityData().getActivity()
					.getId());
			jObj.put(JsonKey.STATE.toString(), EQStateChart.State.getState(counterData.getCurrentStateId()));
			if (counterData.getTicketData() != null) {
				TicketData ticket = counterData.getTicketData();
				if (ticket != null) {
					// %04d pads to four digits, so ticket 7 is sent as 0007 and 12345 stays 12345.
					jObj.put(JsonKey.TICKET_NUMBER.toString(), String.format("%04d", ticket.getTicketNumber()));
					jObj.put(JsonKey.TICKET_NUMBER_F.toString(), Global.getFormatedTicketNumber(ticket, false));
					jObj.put(JsonKey.TICKET_NUMBER_F1.toString(), Global.getFormatedTicketNumber(ticket, true));
					jObj.put(JsonKey.TICKET_PREFIX.toString(), ticket.getTicketPrefix());
					jObj.put(JsonKey.TRANSFER_REASON.toString(), (ticket.getTransferReason() == null) ? "" : ticket.getTransferReason());
					jObj.put(JsonKey.TICKET_CATEGORY_NAME.toString(), ticket.getCategory().getCategoryName());
					// A payload that does not parse as a JSON array is sent as an array holding
					// one empty string.
					try {
						jObj.put(JsonKey.TICKET_PAYLOAD.toString(), new JSONArray(ticket.getTicketPayload()));
					} catch (Exception e) {
						JSONArray arr = new JSONArray().put(0, "");
						jObj.put(JsonKey.TICKET_PAYLOAD.toString(), arr);
					}
					jObj.put(JsonKey.TICKET_ID.toString(), ticket.getId());
					// Any non-zero flag is sent as 1.
					jObj.put(JsonKey.IS_MATTER_REQUIRED.toString(), ticket.getIsMatterRequired() == 0 ? 0 : 1);
					// Matters are collected by root ticket id, so matters chosen before a transfer
					// also appear for the transferred ticket.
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

		// One array variable is reused; each section below assigns a new array before filling it.
		JSONArray jsnArr = new JSONArray();
		if (fields.contains(StatusFieldType.LOCALWAIT_TICKETS) || fields.contains(StatusFieldType.ALL)) {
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
				// A lookup failure is printed, and the section is still added with whatever was
				// collected.
				e.printStackTrace();
			}
			jObjCS.put(StatusFieldType.LOCALWAIT_TICKETS.name().toLowerCase(), jsnArr);
			log.debug("getJsnCounterStatus [" + StatusFieldType.LOCALWAIT_TICKETS.toString() + "] => " + Global.getTraceTimeDiff("getJsnCounterStatus"));
		}

		if (fields.contains(StatusFieldType.ACTIVE_COUNTERS) || fields.contains(StatusFieldType.ALL)) {
			jsnArr = new JSONArray();
			// Uses the cached list, refreshed after every counter open and close and on load,
			// instead of querying.
			List<CounterData> onlineCounterData = EQStatus.activeCounters;
			for (final CounterData o : onlineCounterData) {
				// Every listed counter is expected to have a user, whose names are read below.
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
			// Reasons are listed only when TRANSFER_REASON_ENABLED is true; otherwise the array
			// stays empty.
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

	/**
	 * Rejects a login when the number of active counters has reached Global.getAllowedSTSU, unless
	 * the requested counter number is already among the active ones. With a limit of 5 and 5
	 * counters active, a login at counter 3 passes only if counter 3 is one of them.
	 */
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

	/**
	 * Authenticates in one of three ways: directory mode (admode 1, username only), username and
	 * password, or password alone. It then finds the non-deleted counter by number. A counter held
	 * open by another user is refused. A closed or new counter gets the user, calling profile,
	 * default category and open time, and moves with COUNTER_OPEN. When the same user opens a
	 * counter that is already open, its current status is returned and the transaction rolled
	 * back.
	 */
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
			// A counter without CounterData gets a fresh one in COUNTER_CLOSE with an empty
			// CounterStatus, so the COUNTER_OPEN transition below starts from the closed state.
			if (counterData == null) {
				counterData = new CounterData();
				counterData.setCounterId(counter.getId());
				counterData.setCurrentStateId(EQStateChart.State.COUNTER_CLOSE.getId());
				counterData.setCounter(counter);
				EQStatus.setCounterStatus(counterData.getCounterId(), new CounterStatus(counter));

			} else {
				// An open counter can be taken only by the user already holding it.
				if ((counterData.getCurrentStateId() != EQStateChart.State.COUNTER_CLOSE.getId())
						&& (counterData.getUser().getId() != user.getId())) {
					throw new EQException("COUNTER_OPENED_BY_OTHER_USER");
				}
			}
			counterData.setUser(user);

			EQStatus status = EQStatus.getStatus(counterData);
			// Without a profile the open fails with COUNTER_PROFILE_NOT_SET before anything is
			// saved.
			if (status.getProfile() == null) {
				throw new EQException("COUNTER_PROFILE_NOT_SET");
			} else if (status.getProfile() != null) {
				counterData.setCallingProfileId(status.getProfile().getId());
			}

			// A default category id with no matching row leaves the counter's category null.
			Category defaultCategory = (Category) session.createCriteria(Category.class).add(Restrictions.eq("id", status.getDefaultCategoryId())).setMaxResults(1).uniqueResult();
			counterData.setCategory(defaultCategory);

			counterData.setCurrentOpenTime(new Date(System.currentTimeMillis()));

			// Only a closed counter makes the COUNTER_OPEN transition; any other state means the
			// same user is resuming.
			if (counterData.getCurrentStateId() == EQStateChart.State.COUNTER_CLOSE.getId()) {

				eventlist.addAll(_saveCounterStatus(session, EQEvent.ActionType.COUNTER_OPEN, counterData, null));
				// The commit comes before the refresh, so the shared-session query can see the
				// newly opened counter.
				tx.commit();
				EQStatus.activeCounters = _getOnlineCounters();
			} else {
				// Counter is already open by the same user: report its current status and discard changes
				eventlist.add(EQEvent.createCounterEvent(0L, EQEvent.ActionType.COUNTER_OPEN,
						EQStateChart.State.getState(counterData.getCurrentStateId()), counterData, null));
				boolean notificationEnabled = SystemFieldList.getFieldValueBoolean(SystemFieldList.Field.NOTIFICATION_ENABLED, false);
				int notificationHideTime = SystemFieldList.getFieldValueInt(SystemFieldList.Field.NOTIFICATION_HIDETIME, 0);
				boolean notificationOnFirstIssue = SystemFieldList.getFieldValueBoolean(SystemFieldList.Field.NOTIFICATIONON_FIRSTISSUE, false);
				JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.ALL));
				jsonObject.put("counter_id", counter.getId());
				jsonObject.put("notif_enabled", notificationEnabled);
				jsonObject.put("notif_first_ticket_only", notificationOnFirstIssue);
				jsonObject.put("notif_hide_time", notificationHideTime);
				jsonObject.put("counter_current_user_id", user.getId());
				jsonObject.put("is_single_window_mode", user.getIsSingleWindow());
				jsonObject.put("counter_current_user_fullname", user.getFirstName() + " " + user.getLastName());
				eventlist.setResultData(jsonObject);
				// Rolling back discards the user, profile, category and open time written above;
				// the objects in this session still hold them until it closes.
				tx.rollback();

				return eventlist;
			}
			boolean notificationEnabled = SystemFieldList.getFieldValueBoolean(SystemFieldList.Field.NOTIFICATION_ENABLED, false);
			int notificationHideTime = SystemFieldList.getFieldValueInt(SystemFieldList.Field.NOTIFICATION_HIDETIME, 0);
			boolean notificationOnFirstIssue = SystemFieldList.getFieldValueBoolean(SystemFieldList.Field.NOTIFICATIONON_FIRSTISSUE, false);

			// The status is built after the commit, in the same still-open session.
			JSONObject jsonObject = getJsnCounterStatus(session, counterData, Arrays.asList(StatusFieldType.ALL));
			jsonObject.put("counter_id", counter.getId());
			jsonObject.put("notif_enabled", notificationEnabled);
			jsonObject.put("notif_first_ticket_only", notificationOnFirstIssue);
			jsonObject.put("notif_hide_time", notificationHideTime);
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
		} catch (Exception e) {
			if (tx.isActive()) tx.rollback();
			throw e;
		} finally {
			session.close();
		}
		return eventlist;
		}
	}

  /**
   * DataStore Status Field Type
   *
   */
  private enum StatusFieldType {

    /**
     * ALL makes getJsnCounterStatus include every other section.
     */
    COUNTER_STATUS, CURRENT_COUNTER_STATUS, LOCALWAIT_TICKETS, ACTIVITIES, CATEGORIES, ACTIVE_COUNTERS, REASONS, ALL
  }

  /**
   * Refuses to close while tickets wait locally at the counter. Otherwise it serves a ticket that
   * is currently called, closes the counter and drops it from autoNextQueue. activeCounters is
   * refreshed after the commit.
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
      if (lstTicketsinLocalWait != null) {
        int localwait = lstTicketsinLocalWait.size();

        if (localwait > 0) {
          throw new EQException("COUNTER_TICKETS_IN_LOCALWAIT");
        }
      }

      // TICKET_NOT_FOUND here only means no ticket is being called, so the close goes on.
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

      // Removing the id keeps closed counters out of the queue of counters awaiting a ticket.
      if (autoNextQueue.contains(counterData.getCounterId())) {
        autoNextQueue.remove(Integer.valueOf(counterData.getCounterId()));
      }

      tx.commit();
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
   * Resets the counter's AutoLogoffCriteria_<id> criterion in EventGenerator and emits
   * COUNTER_AUTOLOGOFF_STOP. No entity is changed, so the commit writes nothing.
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
   * First serves any called ticket through command_ticket_serve, which runs in its own session and
   * commits separately; TICKET_NOT_FOUND from it is ignored. It then stores an ActivityData for
   * the requested activity and moves the counter with COUNTER_START_ACTIVITY. If the later step
   * fails, the serve stays committed.
   */
  public EQEventList command_counter_start_activity(JSONObject params) throws Exception {
    Session session = _factory.openSession();
    EQEventList eventlist = new EQEventList();

    Transaction tx = session.beginTransaction();
    try {
      // The returned list replaces the empty one, so the serve events come before the activity
      // event.
      eventlist = command_ticket_serve(params);
    } catch (EQException e) {
      if (!"TICKET_NOT_FOUND".equals(e.getErrorMessage().getCode())) {
        tx.rollback();
        session.close();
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
      // Starts the activity now; _end_activity later stamps its end time.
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
   * Ends the activity stored on the counter, raising ACTIVITY_NOT_STARTED when there is none.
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
   * Serves any called ticket first, in its own committed session. It then accepts only a category
   * among those assigned to the counter, stores it on the counter and records
   * COUNTER_SELECT_CATEGORY.
   */
  public EQEventList command_counter_select_category(JSONObject params) throws Exception {
    Session session = _factory.openSession();
    Transaction tx = session.beginTransaction();
    EQEventList eventlist = new EQEventList();
    try {
      eventlist = command_ticket_serve(params);
    } catch (EQException e) {
      if (!"TICKET_NOT_FOUND".equals(e.getErrorMessage().getCode())) {
        tx.rollback();
        session.close();
        throw e;
      }
    }
    try {
      CounterData counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));
      List<Category> categories = _getAssignedCategories(session, counterData);

      Category assignedcategory = null;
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
    String categoryname = params.optString("category_name");
    Category category = null;
    Profile workflowProfile = null;
    if (params.has("workflow_id")) {
      int workflow_id = params.getInt("workflow_id");
      workflowProfile = (Profile) session.createCriteria(Profile.class)
              .add(Restrictions.eq("deleted", 0))
              .add(Restrictions.eq("profileType", ProfileType.WORKFLOW.name()))
              .add(Restrictions.eq("id", workflow_id))
              .setMaxResults(1).uniqueResult();

      if (workflowProfile == null) {
        throw new EQException("WORKFLOW_NOT_FOUND");
      }

      JSONObject jObj = new JSONObject(workflowProfile.getLogic());
      WorkflowLogic workflowLogic = new WorkflowLogic(jObj);
      // Step 0 of the workflow logic names the first category, which is looked up without the
      // deleted filter.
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
    // A missing priority counts as 0, which skips the PRIORITY pool lookup.
    int priority = params.has("priority") ? params.getInt("priority") : 0;
    Pool pool = _getPool(session, priority, category.getCategoryName());

    String prefix = "";
    if (params.has("prefix")) {
      prefix = params.getString("prefix");
    }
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

    // Both callers shown hold createLock around this, so two tickets cannot take the same sequence
    // value in this process.
    SequenceData sequence = _getNextSequence(session, pool.getId().getId(), pool.getSeqStart(), pool.getSeqEnd());
    ticketData.setCurrentStateId(EQStateChart.State.INITIAL.getId());
    ticketData.setCategory(category);
    ticketData.setTicketNumber(sequence.getSeqNum());
    ticketData.setCreateTime(new java.sql.Date(System.currentTimeMillis()));
    ticketData.setIsTransferred(0);
    ticketData.setTransferType("");
    ticketData.setIsMatterRequired(category.getIsMatterRequired());
    // Priority is narrowed to a byte, so values above 127 wrap; 200, for example, becomes -56.
    ticketData.setTicketPriority((byte) priority);
    ticketData.setTicketPrefix(prefix);
    ticketData.setTicketPayload(payload);
    ticketData.setIssueType(TicketIssueType.CATEGORY.name());
    if (workflowProfile != null) {
      ticketData.setWorkflowProfileGuid(workflowProfile.getProfileGuid());
      ticketData.setWorkflowProfileId(workflowProfile.getId());
      ticketData.setWorkflowProfileIndex(1);
    }
    return ticketData;
  }

  /**
   * Refuses while the branch is closed or closingMode is set. It creates and saves the ticket with
   * TICKET_CREATE under createLock and commits, then estimates the wait from the category's cached
   * statistics.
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

      // _saveTicketStatus has already added this ticket's event to these statistics; the category
      // needs a CategoryStatus entry.
      CategoryStatus categoryStatus = EQStatus.get(ticketData.getCategory().getId());

      waitingtickets = (categoryStatus.get(EQEvent.ActionType.TICKET_CREATE).count
              - (categoryStatus.get(EQEvent.ActionType.TICKET_CALL).count + categoryStatus.get(EQEvent.ActionType.TICKET_AUTOCALL).count));
      // For example, 12 created and 9 called or autocalled give 3 waiting; 540 s over 9 calls
      // average 60 s, for an estimate of 180 s. The division is on long values, so fractions of a
      // second are dropped.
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
      if (tx.isActive()) tx.rollback();
      System.out.println(e.getMessage());
      throw e;
    } finally {
      session.close();
    }
    return eventlist;
  }

  /**
   * With ticket_id, it issues an existing ticket; this path checks only that the branch is open,
   * not closingMode. Without ticket_id, it creates a ticket under createLock and issues it at
   * once. Either way the issue time is set, and the response estimates the wait from TICKET_ISSUE
   * counts instead of TICKET_CREATE counts.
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
          // The state is set to TICKET_CREATE before saving, so the TICKET_ISSUE transition starts
          // from it rather than from INITIAL; no TICKET_CREATE event is recorded on this path.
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
      if (tx.isActive()) tx.rollback();
      System.out.println(e.getMessage());
      throw e;
    } finally {
      session.close();
    }
    return eventlist;
  }

  /**
   * Serves the ticket the counter is currently calling, if any, and commits. Then, under callLock,
   * it picks the next ticket with the calling logic and calls it. When none is found, the counter
   * joins autoNextQueue once and TICKET_NOT_FOUND is thrown, with the counter's current status
   * attached. The earlier serve stays committed in that case.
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
      // The commit and the fresh transaction happen inside the lock, so the next-ticket query sees
      // calls that other counters have already committed.
      synchronized (callLock) {
        if (tx.isActive()) {
          tx.commit();
        }
        tx = session.beginTransaction();
        TicketData ticket = _getNextTicket(session, counterData, 1);
        log.info("command_ticket_call[6] => " + Global.getTraceTimeDiff("command_ticket_call"));
        if (ticket == null) {
          // Checking contains before add keeps each counter id in the queue at most once.
          if (!autoNextQueue.contains(counterData.getCounterId())) {
            autoNextQueue.add(counterData.getCounterId());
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
        // Once the counter has been found, even a failed call returns its current status.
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
   * Not supported; every call throws UNKNOWN with an empty event list.
   */
  public EQEventList command_ticket_start_serving(JSONObject params) throws Exception {
    throw new EQException("UNKNOWN", new EQEventList());
  }

	/**
	 * Ends the ticket's current matter, then records a new TicketMatterData starting now. The row
	 * is tied to the ticket and to its root ticket, which is the ticket itself when it has no
	 * root. A ConstraintViolationException raised by the save becomes
	 * TICKET_MATTER_ALREADYSELECTED. The ticket then points at the new matter.
	 */
	private TicketMatterData matterStart(Session session, TicketData ticket, Matter matter) throws EQException {
		TicketMatterData nextMatterData;
		matterEnd(session, ticket);

		nextMatterData = new TicketMatterData();
		nextMatterData.setStartTime(new Date(System.currentTimeMillis()));
		nextMatterData.setTicketId(ticket.getId());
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
		ticket.setTicketMatterData(nextMatterData);
		return nextMatterData;
	}

	/**
	 * Stamps the end time on the current matter, if there is one, and returns it; it returns null
	 * when there is none. The ticket keeps its link to the ended matter.
	 */
	private TicketMatterData matterEnd(Session session, TicketData ticket) {
		TicketMatterData currentMatterData = ticket.getTicketMatterData();
		if (currentMatterData != null) {
			currentMatterData.setEndTime(new Date(System.currentTimeMillis()));
			session.save(currentMatterData);
		}
		return currentMatterData;
	}

	/**
	 * Starts the chosen matter on the ticket the counter is calling and records TICKET_ADDMATTER
	 * for both the ticket and the counter.
	 */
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

	/**
	 * Serves the ticket the counter is calling. TICKET_NOT_FOUND propagates to the caller;
	 * command_counter_start_activity and command_counter_select_category catch it and ignore it.
	 */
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

	/**
	 * Parks the called ticket at this counter. It ends the ticket's matter, frees the counter and
	 * records TICKET_WAIT. The ticket keeps its counter link, which _getLocalWaitTickets uses to
	 * list it later.
	 */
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

	/**
	 * Serves any called ticket in a separate committed step, then brings the ticket given by
	 * ticket_id to this counter with TICKET_RECALL. The ticket is found by id alone; the state
	 * chart determines what a recall from its current state leads to.
	 */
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

				// The commit above ended the transaction, so a new one is started for the recall.
				tx = session.beginTransaction();

			} catch (EQException e) {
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

	/**
	 * Serves any called ticket first. Then, under randomcallLock, it looks up an open ticket by
	 * number and prefix that is in TICKET_ISSUE or TICKET_NOSHOW and belongs to one of the
	 * counter's assigned categories, and attaches it to the counter. A no-show ticket is recorded
	 * as TICKET_RANDOMCALL and an issued one as TICKET_CALL.
	 */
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

				tx = session.beginTransaction();

			} catch (EQException e) {
				if (!"TICKET_NOT_FOUND".equals(e.getErrorMessage().getCode())) {
					throw e;
				}
			}

			List<Category> categories = _getAssignedCategories(session, counterData);

			// keeps two counters from picking the same ticket at once
			synchronized (randomcallLock) {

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

				if (EQStateChart.State.getState(ticketData.getCurrentStateId()) == EQStateChart.State.TICKET_NOSHOW) {
					actionType = ActionType.TICKET_RANDOMCALL;
				}
				// Links the ticket and the counter both ways and switches the counter to the
				// ticket's category.
				ticketData.setCounterData(counterData);
				ticketData.setUser(counterData.getUser());
				counterData.setTicketData(ticketData);
				counterData.setCategory(ticketData.getCategory());

				eventlist.addAll(_saveTicketStatus(session, actionType, ticketData, counterData));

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

	/**
	 * Re-announces the called ticket. Only a counter event is emitted, with TICKET_REPEAT, state
	 * COUNTER_CALLING and id 0, and nothing is saved. The Hibernate.initialize calls load the lazy
	 * counter references while the session is open, for code that reads the event after this
	 * method returns.
	 */
	public EQEventList command_ticket_repeat(JSONObject params) throws Exception {
		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();

		EQEventList eventlist = new EQEventList();

		TicketData ticketData = null;
		try {
			CounterData counterData = _getCounterDataIfOpened(session, params.getInt("counter_id"));

			ticketData = _getCurrentTicket(session, counterData);

			EQEvent event = EQEvent.createCounterEvent(0L, ActionType.TICKET_REPEAT, EQStateChart.State.COUNTER_CALLING, counterData, ticketData);
			eventlist.add(event);
			tx.commit();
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

	/**
	 * Marks the called ticket as a no-show and frees the counter; _ticket_noshow refuses once a
	 * matter has been selected.
	 */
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
	/**
	 * Cancels any ticket by id, with no counter involved, and refuses a ticket already in
	 * TICKET_CANCEL. The id is read as an int and widened to long for the lookup.
	 */
	public EQEventList command_ticket_cancel(JSONObject params) throws Exception {

		Session session = _factory.openSession();
		EQEventList eventlist = new EQEventList();

		Transaction tx = session.beginTransaction();

		TicketData ticket = null;

		try {
			ticket = _getTicket(session, params.getInt("ticket_id"));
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

	/**
	 * Transfers the called ticket to a category, user or counter given by target_id, with an
	 * optional reason. The event list from _ticket_transfer replaces the empty one.
	 */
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
	 * Lists every non-deleted category ordered by title. Each entry carries its waiting count
	 * summed over category, counter and user statistics, how long the category's next ticket has
	 * waited, its matters when one is required, and whether it is assigned to this counter.
	 * category_allow_transfer is 0 for the counter's selected category and 1 otherwise, so the
	 * counter must have a selected category.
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
			// Every listed category needs a CategoryStatus entry here.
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

			if (categoryWaitingTickets < 0) {
				System.out.print("negative value");
			}

			long nextTicketWaitTime = 0;

			if (categoryStatus.getNextTicketData() == null) {
				nextTicketWaitTime = 0;
			} else {
				// Milliseconds since the next ticket's issue time; for example, issued at 10:00:00
				// and read at 10:02:30 gives 150000.
				nextTicketWaitTime = ctime - categoryStatus.getNextTicketData().getIssueTime().getTime();
			}
			JSONObject jobj = new JSONObject().put("category_allow_transfer", counterData.getCategory().getId() == category.getId() ? 0 : 1)

					.put("category_id", category.getId()).put("category_name", category.getCategoryName())
					.put("category_title", category.getCategoryTitle()).put("is_assigned", 0)
					.put("category_waitingtickets", categoryWaitingTickets).put("next_ticket_wait_time", nextTicketWaitTime)
					.put("is_matter_required", category.getIsMatterRequired());

			if (category.getIsMatterRequired() == 1) {
				JSONArray arrMatters = new JSONArray();

				// Only matters that are not deleted and belong to this category are listed.
				List<Matter> matterlist = session.createCriteria(Matter.class).add(Restrictions.eq("category", category))
						.add(Restrictions.eq("deleted", 0)).list();

				for (Matter matter : matterlist) {

					JSONObject jMatter = new JSONObject().put("matter_name", matter.getMatterName())
							.put("matter_title", matter.getMatterTitle()).put("matter_id", matter.getId());
					arrMatters.put(jMatter);
				}

				jobj.put("matters", arrMatters);
			}

			// is_assigned starts at 0 and becomes 1 for categories in the calling logic's assigned
			// list.
			if (assignments.contains(category.getId())) {
				jobj.put("is_assigned", 1);
			}

			jsnArr.put(jobj);
		}
		return jsnArr;
	}

	
	

	

	

	/**
	 * Loads the event row and builds publications for one topic. TICKET_ISSUE sends ticket
	 * details. COUNTER_STATUS sends status to each online counter, or only to the originating
	 * counter for autocall, autologoff and alert events. SYSTEM_EVENTS sends the event name and,
	 * on SYSTEM_RESET, categories and statistics to each online counter. EVENTS sends getEventData
	 * output plus CALLING or COUNTER sub-topics, and COUNTER_STREAMING sends a broad status to
	 * each online counter. Per-counter topics end with the counter id, for example
	 * COUNTER_STATUS.4.
	 */
	@Override	
	public List<Publication> getPublication(Topic.TopicName topicName, EQEvent event) throws JSONException{
		Session session = _factory.openSession();
		List<Publication> publicationList = new ArrayList<Publication>();
		try {
			EventData eventData = (EventData)session.createCriteria(EventData.class)
					.add(Restrictions.eq("id", event.getId()))
					.setMaxResults(1)
					.uniqueResult(); //We will get only one result
		
			switch(topicName)
			{
			case TICKET_ISSUE:
			{
				// For this topic the event must belong to a ticket.
				TicketData ticket = eventData.getTicketData();
			
				Category category = (Category)session.createCriteria(Category.class)
						.add(Restrictions.eq("id", ticket.getCategory().getId()))
						.setMaxResults(1)
						.uniqueResult(); //We will get only one result
				JSONObject jObj = new JSONObject();
				jObj.put("ticket_number", String.format("%04d", ticket.getTicketNumber()));
				jObj.put(JsonKey.TICKET_NUMBER_F.toString(), Global.getFormatedTicketNumber(ticket, false));
				jObj.put(JsonKey.TICKET_NUMBER_F1.toString(), Global.getFormatedTicketNumber(ticket, true));
				jObj.put("ticket_priority", ticket.getTicketPriority());
				jObj.put("ticket_prefix", ticket.getTicketPrefix());
				jObj.put("ticket_payload", ticket.getTicketPayload());
				jObj.put("category_id", category.getId());
				jObj.put("category_name", category.getCategoryName());
				jObj.put("category_title", category.getCategoryTitle());
				// 0 stands for a ticket not at any counter and for a ticket without a user.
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
			
				if (event.getCounterData() != null && 
						(event.getActionType() == ActionType.TICKET_AUTOCALL || 
						event.getActionType() == ActionType.COUNTER_AUTOLOGOFF_WARNING ||
						event.getActionType() == ActionType.COUNTER_AUTOLOGOFF ||
						event.getActionType() == ActionType.COUNTER_WAITTIME_ALERT ||
						event.getActionType() == ActionType.COUNTER_IDLETIME_ALERT
							) 
						)  // only this counter is affected by the event, so update only its counter status
				{
					JSONObject jObjCS = new JSONObject(jObj.toString());
					jObjCS = getJsnCounterStatus(session, event.getCounterData(), Arrays.asList(StatusFieldType.COUNTER_STATUS));
					jObjCS.remove("state");
					// The interval falls back to 120 for idle alerts and 15 for autologoff
					// warnings when the fields are unset.
					if (event.getActionType() == ActionType.COUNTER_IDLETIME_ALERT)
						jObjCS.put("interval", SystemFieldList.getFieldValueInt(SystemFieldList.Field.COUNTER_IDLE_TIME_ALERT_TIME, 120));
					if (event.getActionType() == ActionType.COUNTER_AUTOLOGOFF_WARNING)
						jObjCS.put("interval", SystemFieldList.getFieldValueInt(SystemFieldList.Field.COUNTER_AUTO_LOGOFF_WARNING_TIME, 15));
					Publication publication = new Publication(event, Topic.TopicName.COUNTER_STATUS.name() + "." + event.getCounterData().getCounterId(), jObjCS);
					publicationList.add(publication);
					break;
				}
			
				// The query cache is enabled, and CacheMode.GET reads from the second-level cache
				// without writing to it.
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
							
								// Which sections are sent depends on the action. Calls add the
								// current ticket and categories, while issues and transfers add
								// categories. Open, close and autologoff send the active-counter
								// list, and any other action sends statistics only.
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
					// The action type itself is stored as the event name.
					jObj.put("event_name", event.getActionType());
				} catch (JSONException e) {
					log.error("Caught exception: "+e.getMessage()+ " at "+ Global.getStackTrace(e));
				}
				Publication publication = new Publication(event, Topic.TopicName.SYSTEM_EVENTS.name(), jObj);
				publicationList.add(publication);
			
				if (event.getActionType() == ActionType.SYSTEM_RESET)
				{
					// Same online-counter query as for COUNTER_STATUS.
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
				// getEventData returns null only when the event row was not found.
				JSONObject jObj = getEventData(session, eventData);
			
				if (jObj != null)
				{
					Publication publication = new Publication(event, Topic.TopicName.EVENTS.name(), jObj);
					publicationList.add(publication);
				
					// valueOf throws for a stored name that is not an ActionType.
					ActionType actionType = ActionType.valueOf(eventData.getEventName());
				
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
			// Any other topic yields an empty list.
			default:
				break;
			}
		} finally {
			// closed also when building the publications fails
			session.close();
		}
		
		return publicationList;
	}
	
	

	
	/**
	 * Reports the stored LAST_SYNC_ID, or 0 when it is unset, together with a
	 * CONFIGURATION_GETSYNCDETAILS event; no database session is opened.
	 */
	public EQEventList configuration_getsyncdetails(JSONObject params) throws Exception {
		EQEventList eventList = new EQEventList();
		
		JSONObject jsonObject = new JSONObject();
		Long lastsyncid = SystemFieldList.getFieldValueLong(SystemFieldList.Field.LAST_SYNC_ID, 0L);	
		jsonObject.put("last_sync_id", lastsyncid);
		EQEvent event = EQEvent.createConfigurationEvent(ActionType.CONFIGURATION_GETSYNCDETAILS);
		eventList.setResultData(jsonObject);
		eventList.add(event);
		return eventList;
	}

	/**
	 * Applies incoming JSON configuration sections to the database and system
	 * fields, then reloads state and returns a configuration sync event.
	 */
	public EQEventList configuration_sync(JSONObject params) throws Exception {
			
		Session session = _factory.openSession();
		
		// start transaction
		Transaction tx = session.beginTransaction();
		EQEventList eventlist = new EQEventList();
		
		HashMap<Integer, Category> lstCategories = new HashMap<Integer, Category>();
		try {
			//// category global setting
			if(params.has("eQPortal_CategoryGlobalSettings"))
			{
				// Each entry also overwrites OPERATIONAL_CONTEXT and TRANSFER_REASON_ENABLED, so
				// with several entries the last one's values remain.
				JSONArray jArrSys  = params.getJSONArray("eQPortal_CategoryGlobalSettings");
				int i = 0;
				for(i = 0; i < jArrSys.length(); i++)
				{
					JSONObject jObjPool = jArrSys.getJSONObject(i);
					SystemFieldList.setFieldValue(Field.OPERATIONAL_CONTEXT, jObjPool.getString("OPERATIONAL_CONTEXT") );
					SystemFieldList.setFieldValue(Field.TRANSFER_REASON_ENABLED, jObjPool.getString("TRANSFER_REASON_ENABLED") );
					String id = jObjPool.getString("id");
					
					Pool pool = (Pool) session.createCriteria(Pool.class)
										.add(Restrictions.eq("id", new PoolId(id, PoolType.GLOBAL.name()) )).setMaxResults(1).uniqueResult(); 
									
					// A delete entry removes the GLOBAL pool row outright, whereas most other
					// sections only mark rows deleted or disabled.
					if(jObjPool.getString("action").equals("delete"))
					{
						if(pool == null)
							continue;
						// delete pool; saving it again below would undo the delete
						session.delete(pool);
						continue;
					}
					else{
						if(pool == null) {
							pool = new Pool();
							pool.setId( new PoolId(id, PoolType.GLOBAL.name()) );
						}
						
						pool.setSeqStart(jObjPool.getInt("seq_start"));
						pool.setSeqEnd(jObjPool.getInt("seq_end"));
						// The pool is enabled when the string equals True in any letter case;
						// anything else disables it.
						if(jObjPool.getString("enabled").equalsIgnoreCase("True")){
							pool.setEnabled(1);
						}
						else
						{
							pool.setEnabled(0);
						}
					}
					session.save(pool);
				}
			}

			if(params.has("eQPortal_HubSetting"))
			{
				JSONArray jArrSys  = params.getJSONArray("eQPortal_HubSetting");
				int i = 0;
				for(i = 0; i < jArrSys.length(); i++)
				{
					JSONObject jObjSys = jArrSys.getJSONObject(i);
					// Each entry overwrites the reset time, so the last entry wins.
					SystemFieldList.setFieldValue(Field.RESET_TIME_HOUR, jObjSys.getString("RESET_TIME_HOUR") );
					SystemFieldList.setFieldValue(Field.RESET_TIME_MINUTE, jObjSys.getString("RESET_TIME_MINUTE") );
				}
			}
			
			
			if(params.has("eQPortal_BranchShift"))
			{
				JSONArray jArrSys  = params.getJSONArray("eQPortal_BranchShift");
				int i = 0;
				for(i = 0; i < jArrSys.length(); i++)
				{
					JSONObject jObjSys = jArrSys.getJSONObject(i);
					// Each entry overwrites the branch hours, so the last entry wins.
					SystemFieldList.setFieldValue(Field.BRANCH_OPEN_TIME_HOUR, jObjSys.getString("BRANCH_OPEN_TIME_HOUR") );
					SystemFieldList.setFieldValue(Field.BRANCH_OPEN_TIME_MINUTE, jObjSys.getString("BRANCH_OPEN_TIME_MINUTE") );
					SystemFieldList.setFieldValue(Field.BRANCH_CLOSE_TIME_HOUR, jObjSys.getString("BRANCH_CLOSE_TIME_HOUR") );
					SystemFieldList.setFieldValue(Field.BRANCH_CLOSE_TIME_MINUTE, jObjSys.getString("BRANCH_CLOSE_TIME_MINUTE") );
				}
			}
			
			if(params.has("eQPortal_SoftTSUConfiguration"))
			{
				JSONArray jArrStsu  = params.getJSONArray("eQPortal_SoftTSUConfiguration");
				int i = 0;
				for(i = 0; i < jArrStsu.length(); i++)
				{
					JSONObject jObjStsu = jArrStsu.getJSONObject(i);
					// Each entry overwrites the same counter and notification fields, so the last
					// entry wins.
					SystemFieldList.setFieldValue(Field.COUNTER_AUTO_LOGOFF_ENABLED, jObjStsu.getString("AUTO_LOGOFF_ENABLED") );
					SystemFieldList.setFieldValue(Field.COUNTER_AUTO_LOGOFF_WARNING_TIME, jObjStsu.getString("AUTO_LOGOFF_WARNING_TIME") );
					SystemFieldList.setFieldValue(Field.COUNTER_AUTO_LOGOFF_TIME, jObjStsu.getString("AUTO_LOGOFF_TIME"));
					SystemFieldList.setFieldValue(Field.NOTIFICATION_ENABLED, jObjStsu.getString("NOTIFICATION_ENABLED") );
					SystemFieldList.setFieldValue(Field.NOTIFICATIONON_FIRSTISSUE, jObjStsu.getString("NOTIFICATIONON_FIRSTISSUE") );
					SystemFieldList.setFieldValue(Field.NOTIFICATION_HIDETIME, jObjStsu.getString("NOTIFICATION_HIDETIME"));
					SystemFieldList.setFieldValue(Field.COUNTER_LOCAL_WAIT_ALERT_ENABLED, jObjStsu.getString("LOCAL_WAIT_ALERT_ENABLED") );
					SystemFieldList.setFieldValue(Field.COUNTER_LOCAL_WAIT_ALER_TIME, jObjStsu.getString("LOCAL_WAIT_ALERT_TIME") );
					SystemFieldList.setFieldValue(Field.COUNTER_IDLE_TIME_ALERT_ENABLED, jObjStsu.getString("IDLE_TIME_ALERT_ENABLED"));
					SystemFieldList.setFieldValue(Field.COUNTER_IDLE_TIME_ALERT_TIME, jObjStsu.getString("IDLE_TIME_ALERT_TIME")); 
					SystemFieldList.setFieldValue(Field.AUTONEXT_ENABLED, jObjStsu.getString("AUTONEXT_ENABLED"));
				}
			}
			
			// process category array
			if(params.has("eQPortal_Category"))
			{
				JSONArray jArrCategory = params.getJSONArray("eQPortal_Category");
				int i = 0;
				for(i = 0; i < jArrCategory.length(); i++)
				{
					JSONObject jObjCategory = jArrCategory.getJSONObject(i);
					int id = jObjCategory.getInt("id");
					Category category = (Category) session.createCriteria(Category.class).add(Restrictions.eq("id", id)).setMaxResults(1).uniqueResult(); 
					
					// A delete entry sets deleted to 1 and is still saved below. An upsert copies
					// name, title, prefix and matter flag, and enables a CATEGORY pool named after
					// the category with the given range. A renamed category gets a pool under its
					// new name, and the pool under the old name is left as it is.
					if(jObjCategory.getString("action").equals("delete"))
					{
						if(category == null)
							continue;

						category.setDeleted(1);
					}
					else{
						if(category == null) {
							category = new Category();
						}
						
						category.setId(id);
						if(jObjCategory.getString("deleted").equalsIgnoreCase("True")){
							category.setDeleted(1);
						}
						else
						{
							category.setDeleted(0);
						}
						category.setCategoryName(jObjCategory.getString("category_name"));
						category.setCategoryTitle(jObjCategory.getString("category_title"));
						category.setPrefix(jObjCategory.getString("prefix"));
						if(jObjCategory.getString("is_matter_required").equalsIgnoreCase("True")){
							category.setIsMatterRequired(1);
						}
						else
						{
							category.setIsMatterRequired(0);
						}
						// pool for category -- id = category name, type = CATEGORY
						Pool pool = (Pool) session.createCriteria(Pool.class).add(Restrictions.eq("id", new PoolId(category.getCategoryName(), PoolType.CATEGORY.name()))).setMaxResults(1).uniqueResult(); 
						if(pool == null)
						{
							pool = new Pool();
							pool.setId( new PoolId(category.getCategoryName(), PoolType.CATEGORY.name()) );
						}
						pool.setEnabled(1);
						pool.setSeqStart(jObjCategory.getInt("seq_start"));
						pool.setSeqEnd(jObjCategory.getInt("seq_end"));
						session.save(pool);
					}
						
					session.save(category);
					lstCategories.put(id, category);
				}
			}
			
			
			// process profile array
			if(params.has("eQPortal_Profile"))
			{
				JSONArray jArrProfile = params.getJSONArray("eQPortal_Profile");
				int i = 0;
				
				for(i = 0; i < jArrProfile.length(); i++)
				{
					JSONObject jObjProfile = jArrProfile.getJSONObject(i);
					int id = jObjProfile.getInt("id");
					// eqOrIsNull with a non-null id behaves like eq.
					Profile profile = (Profile) session.createCriteria(Profile.class).add(Restrictions.eqOrIsNull("id", id)).setMaxResults(1).uniqueResult(); 

					if(jObjProfile.getString("action").equals("delete"))
					{
						if(profile == null)
							continue;
						
						// mark profile deleted
						profile.setDeleted(1);
					}
					else{
						if(profile == null) {
							profile = new Profile();
						}
						
						profile.setId(id);
						// The profile guid is read as a long; _ticket_serve later matches
						// ProfileData rows by it.
						profile.setProfileGuid(jObjProfile.getLong("profile_guid"));
						profile.setProfileType(jObjProfile.getString("profile_type"));							
						profile.setName(jObjProfile.getString("name"));
						profile.setLogic(jObjProfile.getString("logic"));						
					}
					
					session.save(profile);
				}
			}
			
			// process user array
			if(params.has("eQPortal_Operator"))
			{
				JSONArray jArrUser = params.getJSONArray("eQPortal_Operator");
				int i = 0;
				for(i = 0; i < jArrUser.length(); i++)
				{
					JSONObject jObjUser = jArrUser.getJSONObject(i);
					long id = jObjUser.getLong("id");
					
					User user = (User) session.createCriteria(User.class).add(Restrictions.eq("id", id)).setMaxResults(1).uniqueResult(); 
						
					if(jObjUser.getString("action").equals("delete"))
					{
						if(user == null)
							continue;
					
						// delete
						user.setDeleted(1);
					}
					else{

						if(user == null)
							user = new User();
						
						user.setId(id);
						if(jObjUser.getString("deleted").equalsIgnoreCase("True")){
							user.setDeleted(1);
						}
						else
						{
							user.setDeleted(0);
						}
						user.setFirstName(jObjUser.getString("first_name"));
						user.setLastName(jObjUser.getString("last_name"));
						user.setUsername(jObjUser.getString("username"));
						user.setPassword(jObjUser.getString("password"));
						// Gender is stored as 0 for M and as 1 for any other value.
						if(jObjUser.getString("gender").equals("M") ){
							user.setGender(0);
						}
						else{
							user.setGender(1);
						}
						user.setCellNo(jObjUser.getString("cell_no"));
						// Single-window is 1 unless the string is False in any case; _ticket_call
						// switches the counter's category to the called ticket's category for such
						// users.
						if(jObjUser.getString("is_single_window").equalsIgnoreCase("False")){
							user.setIsSingleWindow(0);
						}
						else{
							user.setIsSingleWindow(1);
						}
						
						// A profile id with no matching row leaves the user's profile null.
						Profile profile = (Profile) session.createCriteria(Profile.class).add(Restrictions.eq("id", jObjUser.getInt("profile_id"))).setMaxResults(1).uniqueResult();
						user.setProfile(profile);
					}
					session.save(user);
				}
			}
	
			if(params.has("eQPortal_MatterCode"))
			{
				JSONArray jArrMatter = params.getJSONArray("eQPortal_MatterCode");
				int i = 0;
				for(i = 0; i < jArrMatter.length(); i++)
				{
					JSONObject jObjMatter = jArrMatter.getJSONObject(i);
					int id = jObjMatter.getInt("id");
					
					Matter matter = (Matter) session.createCriteria(Matter.class).add(Restrictions.eqOrIsNull("id", id)).setMaxResults(1).uniqueResult(); 
						
					if(jObjMatter.getString("action").equals("delete"))
					{
						if(matter == null)
							continue;
					
						// delete
						matter.setDeleted(1);
					}
					else
					{
						if(matter == null)
							matter = new Matter();
						
						matter.setId(id);
						if( !jObjMatter.getString("deleted").equalsIgnoreCase("True") ){
							matter.setDeleted(0);
						}
						else
						{
							matter.setDeleted(1);
						}
						matter.setMatterName(jObjMatter.getString("matter_name"));
						matter.setMatterTitle(jObjMatter.getString("matter_title"));
						
						// category_id arrives as a string and is parsed, so a non-numeric value
						// throws. A missing category leaves the matter's category unchanged.
						Category category = (Category) session.createCriteria(Category.class).add(Restrictions.eq("id", Integer.parseInt( jObjMatter.getString("category_id")) )).setMaxResults(1).uniqueResult();
						if(category != null)
						{
							matter.setCategory(category);
						}
					}
					session.save(matter);
				}
			}
			
			
			// process activity array
			if(params.has("eQPortal_BackendActivity"))
			{
				JSONArray jArrActivity = params.getJSONArray("eQPortal_BackendActivity");
				int i = 0;
				for(i = 0; i < jArrActivity.length(); i++)
				{
					JSONObject jObjActivity = jArrActivity.getJSONObject(i);
					int id = jObjActivity.getInt("id");
					Activity activity = (Activity) session.createCriteria(Activity.class).add(Restrictions.eqOrIsNull("id", id)).setMaxResults(1).uniqueResult(); 

					if(jObjActivity.getString("action").equals("delete"))
					{
						if(activity == null)
							continue;
						
						// mark activity deleted
						activity.setDeleted(1);
					}
					else{
						if(activity == null) {
							activity = new Activity();
						}
						
						activity.setId(id);
						activity.setActivityTitle(jObjActivity.getString("activity_title"));
						activity.setActivityType(jObjActivity.getString("activity_type"));			
	
						if(jObjActivity.getString("deleted").equalsIgnoreCase("True")){
							activity.setDeleted(1);
						}
						else
						{
							activity.setDeleted(0);
						}
					}
					
					session.save(activity);
				}
			}
			
			// process counter array
			if(params.has("eQPortal_Counter"))
			{
				JSONArray jArrCounter = params.getJSONArray("eQPortal_Counter");
				int i = 0;
				for(i = 0; i < jArrCounter.length(); i++)
				{
					JSONObject jObjCounter = jArrCounter.getJSONObject(i);

					int id = jObjCounter.getInt("id");
					
					Counter counter = (Counter) session.createCriteria(Counter.class).add(Restrictions.eq("id", id)).setMaxResults(1).uniqueResult(); 
					if(jObjCounter.getString("action").equals("delete"))
					{
						if(counter == null)
							continue;
						
						counter.setDeleted(1);
					}
					else{
						if(counter == null) {
							counter = new Counter();
						}
						
						counter.setId(id);
						counter.setCounterNumber(jObjCounter.getInt("counter_number"));
						counter.setCounterTitle(jObjCounter.getString("counter_title"));
						if(jObjCounter.getString("deleted").equalsIgnoreCase("True")){
							counter.setDeleted(1);
						}
						else
						{
							counter.setDeleted(0);
						}
						if(jObjCounter.getString("auto_logoff_enabled").equalsIgnoreCase("True")){
							counter.setAutologoffEnabled(1);
						}
						else
						{
							// A disabled auto-logoff is stored as 2, while the idle and wait
							// alerts use 0.
							counter.setAutologoffEnabled(2);
						}
						if(jObjCounter.getString("idle_alert_enabled").equalsIgnoreCase("True")){
							counter.setIdlealertEnabled(1);
						}
						else
						{
							counter.setIdlealertEnabled(0);
						}
						if(jObjCounter.getString("wait_alert_enabled").equalsIgnoreCase("True")){
							counter.setWaitalertEnabled(1);
						}
						else
						{
							counter.setWaitalertEnabled(0);
						}
						
						// The intervals have floors: auto-logoff 30000, warning 5000, idle and
						// wait alerts 30000. Only a larger value replaces the floor, so 20000
						// becomes 30000 and 45000 stays 45000.
						int minInterval = 30000;
						if(jObjCounter.getInt("auto_logoff_interval") > minInterval) 
							minInterval = jObjCounter.getInt("auto_logoff_interval");
						
						counter.setAutologoffInterval(minInterval);  
						
						minInterval = 5000;
						if(jObjCounter.getInt("auto_logoff_warning_interval") > minInterval)
							minInterval = jObjCounter.getInt("auto_logoff_warning_interval");
						
						counter.setAutologoffWarningInterval(minInterval);
						
						minInterval = 30000;
						if(jObjCounter.getInt("idle_alert_interval") > minInterval) 
							minInterval = jObjCounter.getInt("idle_alert_interval");
						
						counter.setIdlealertInterval(minInterval); 
						
						minInterval = 30000;
						if(jObjCounter.getInt("wait_alert_interval") > minInterval) 
							minInterval = jObjCounter.getInt("wait_alert_interval");
						
						counter.setWaitalertInterval(minInterval);
						
						Profile profile = (Profile) session.createCriteria(Profile.class).add(Restrictions.eq("id", jObjCounter.getInt("profile_id"))).setMaxResults(1).uniqueResult();
						counter.setProfile(profile);
					}
					session.save(counter);
				}
			}
						
			// process reason array
			if(params.has("eQPortal_TransferredReasons"))
			{
				JSONArray jArrRsn = params.getJSONArray("eQPortal_TransferredReasons");
				int i = 0;
				for(i = 0; i < jArrRsn.length(); i++)
				{
					JSONObject jObjRsn = jArrRsn.getJSONObject(i);
					int id = jObjRsn.getInt("id");
					
					Reason reason = (Reason) session.createCriteria(Reason.class).add(Restrictions.eqOrIsNull("id", id)).setMaxResults(1).uniqueResult(); 
						
					if(jObjRsn.getString("action").equals("delete"))
					{
						if(reason == null)
							continue;
						// delete
						reason.setDeleted(1);
					}
					else{
						if(reason == null) {
							reason = new Reason();
						}
						
						reason.setId(id);
						reason.setName(jObjRsn.getString("name"));
						reason.setTitle(jObjRsn.getString("title"));
						// Every reason synced here gets the type TRANSFER.
						reason.setType("TRANSFER");
						
						if(jObjRsn.getString("deleted").equalsIgnoreCase("True")){
							reason.setDeleted(1);
						}
						else
						{
							reason.setDeleted(0);
						}
					}

					session.save(reason);
				}
			}
			
			// process priority array
			if(params.has("eQPortal_TicketPriorityLevel"))
			{
				JSONArray jArrPool = params.getJSONArray("eQPortal_TicketPriorityLevel");
				int i = 0;
				for(i = 0; i < jArrPool.length(); i++)
				{
					JSONObject jObjPool = jArrPool.getJSONObject(i);
					int id = jObjPool.getInt("id");
					
					Pool pool = (Pool) session.createCriteria(Pool.class)
										.add(Restrictions.eq("id", new PoolId(String.valueOf(id), PoolType.PRIORITY.name()) )).setMaxResults(1).uniqueResult(); 
									
					// Priority pools are disabled on delete rather than removed.
					if(jObjPool.getString("action").equals("delete"))
					{
						if(pool == null)
							continue;
						
						pool.setEnabled(0);
					}
					else{
						if(pool == null) {
							pool = new Pool();
							pool.setId( new PoolId(String.valueOf(id), PoolType.PRIORITY.name()) );
						}
						
						pool.setSeqStart(jObjPool.getInt("seq_start"));
						pool.setSeqEnd(jObjPool.getInt("seq_end"));
						if(jObjPool.getString("deleted").equalsIgnoreCase("True")){
							pool.setEnabled(0);
						}
						else
						{
							pool.setEnabled(1);
						}
					}
					session.save(pool);
				}
			}
			
			if(params.has("eQPortal_DisplaySetting"))
			{
				JSONArray jArrSDUCDU  = params.getJSONArray("eQPortal_DisplaySetting");
				int i = 0;
				for(i = 0; i < jArrSDUCDU.length(); i++)
				{
					JSONObject jObjSDUCDU = jArrSDUCDU.getJSONObject(i);
					String cdu_sdu_BlinkTime =  jObjSDUCDU.getString("CDU_SDU_BLINK_TIME");
					// The blink time arrives in seconds and is stored in milliseconds for both
					// displays, so 3 becomes 3000; a non-numeric value throws and aborts the sync.
					int cdu_sdu_BlinkTimeSec = Integer.parseInt(cdu_sdu_BlinkTime) *1000;
					SystemFieldList.setFieldValue(Field.CDU_COLOR_PREFIX, jObjSDUCDU.getString("CDU_COLOR_PREFIX"));
					SystemFieldList.setFieldValue(Field.SDU_COLOR_PREFIX, jObjSDUCDU.getString("SDU_COLOR_PREFIX"));
					SystemFieldList.setFieldValue(Field.SDU_COLOR_TICKETNUM, jObjSDUCDU.getString("SDU_COLOR_TICKETNUM") );
					SystemFieldList.setFieldValue(Field.CDU_COLOR_TICKETNUM, jObjSDUCDU.getString("CDU_COLOR_TICKETNUM") );
					SystemFieldList.setFieldValue(Field.SDU_COLOR_COUNTERNUM, jObjSDUCDU.getString("SDU_COLOR_COUNTERNUM") );
					SystemFieldList.setFieldValue(Field.SDU_BLINK_TIME, String.valueOf(cdu_sdu_BlinkTimeSec));
					SystemFieldList.setFieldValue(Field.CDU_BLINK_TIME, String.valueOf(cdu_sdu_BlinkTimeSec));
					SystemFieldList.setFieldValue(Field.SDU_COLOR_ARROW, jObjSDUCDU.getString("SDU_COLOR_ARROW") );
					SystemFieldList.setFieldValue(Field.SDU_LOCATION_ARROW, jObjSDUCDU.getString("SDU_LOCATION_ARROW") );
				}
			}
			
			if(params.has("eQPortal_HardwareConfigurationDisplayDetail"))
			{
				JSONArray jArrCount  = params.getJSONArray("eQPortal_HardwareConfigurationDisplayDetail");
				int i = 0;
				for(i = 0; i < jArrCount.length(); i++)
				{
					JSONObject jObjCount = jArrCount.getJSONObject(i);
					SystemFieldList.setFieldValue(Field.CDU_COUNT, jObjCount.getString("CDU_COUNT") );
					SystemFieldList.setFieldValue(Field.SDU_COUNT, jObjCount.getString("SDU_COUNT") );
				}
			}
			
			// end of transaction
			// save transactions
			tx.commit();
			
			// load data again into model
			load();
			
			// set last sync id 
			SystemFieldList.setFieldValue(Field.LAST_SYNC_ID, params.get("last_sync_id").toString() );
			
			// The sync event is added only after the commit, the reload and the LAST_SYNC_ID
			// update have all succeeded.
			EQEvent event = EQEvent.createConfigurationEvent(ActionType.CONFIGURATION_SYNC);
			eventlist.add(event);
			
		} catch (Exception e) {
			// after the commit there is nothing to roll back, and the error itself is thrown
			if (tx.isActive()) tx.rollback();
			throw e;
		} finally {
			session.close();
		}
		return eventlist; 

	}

    /**
     * Returns getEventData for the row with this id. It returns null when the id matches nothing,
     * and also when the lookup throws, in which case the error is logged.
     */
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
	
	/**
	 * Converts one event row to JSON. It first adds the common fields: id, name, time, object
	 * type, state, transition time, root event and preceding event. It then adds a branch by
	 * action and object type. Ticket events add ticket, category, counter, user, matter and
	 * transfer data, plus audio and display timing for calls. Counter events tied to ticket
	 * actions, counter open, close and category selection, and activity events each add their own
	 * fields. Each branch catches and logs its own errors, so a partly filled object can be
	 * returned.
	 */
	private JSONObject getEventData(Session session, EventData eventData) {
        JSONObject jObjEvent = null; Counter counter = null; Category category = null;
		if(eventData == null)return jObjEvent;
		
		ActionType actionType = ActionType.valueOf(eventData.getEventName());
		ObjectType objectType = ObjectType.valueOf(eventData.getObjectType());
        jObjEvent = new JSONObject();
        try {
            jObjEvent.put("event_id", eventData.getId());
            jObjEvent.put("event_name", actionType.name());
            jObjEvent.put("event_time", Global.getFormatedDate(eventData.getEventTime(),"yyyy-MM-dd HH:mm:ss"));
            jObjEvent.put("object_type", eventData.getObjectType());
            jObjEvent.put("state_id", eventData.getStateId());
            jObjEvent.put("state_transition_time", eventData.getStateTransitionTime());
			// A missing root id is sent as 0.
			jObjEvent.put("root_event_id", (eventData.getRootEventId() == null ? 0L : eventData.getRootEventId().longValue()));
			
			if (eventData.getPrecededEventId() != null) {
				EventData precededEventData = (EventData) session
						.createCriteria(EventData.class)
						.add(Restrictions.eq("id", eventData.getPrecededEventId()))
						.uniqueResult();
                // When a preceding id is set its row is expected to exist; a failure here is
                // logged and the fields gathered so far are kept.
                jObjEvent.put("preceded_event_id", precededEventData.getId());
                jObjEvent.put("preceded_event_time", precededEventData.getEventTime());
                jObjEvent.put("preceded_event_name", precededEventData.getEventName());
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
				jObjEvent.put("cancel_reason", "");
				jObjEvent.put("ticket_id", ticket.getId());
				jObjEvent.put("ticket_number", ticket.getTicketNumber());
				jObjEvent.put(JsonKey.TICKET_NUMBER_F.toString(),  Global.getFormatedTicketNumber(ticket,false));
				jObjEvent.put(JsonKey.TICKET_NUMBER_F1.toString(),  Global.getFormatedTicketNumber(ticket,true));
				jObjEvent.put("ticket_priority", ticket.getTicketPriority());
				jObjEvent.put("calling_profile_guid", ticket.getCallingProfileGuid());
				jObjEvent.put("calling_profile_id", ticket.getCallingProfileId());
				jObjEvent.put("ticket_prefix", (ticket.getTicketPrefix() == null ? "" : ticket.getTicketPrefix()));
				jObjEvent.put("ticket_payload", (ticket.getTicketPayload() == null ? "" : ticket.getTicketPayload()));
				jObjEvent.put("category_id", ticket.getCategory().getId());
				jObjEvent.put("category_name", category.getCategoryName());
				jObjEvent.put("counter_id", (eventData.getCounterData() != null ? Integer.valueOf(eventData.getCounterData().getCounterId()) : null));
				jObjEvent.put("user_id", (eventData.getUser() != null ? Long.valueOf(eventData.getUser().getId()) : null));
				jObjEvent.put("is_transferred", ticket.getIsTransferred());
				jObjEvent.put("transferred_type", ticket.getTransferType());
				jObjEvent.put("root_ticket_id", ticket.getRootTicketId());
				
				if(ticket.getTicketMatterData() != null) {
				  Matter matter = ticket.getTicketMatterData().getMatter();	
				  jObjEvent.put("matter_id", matter.getId());
				  jObjEvent.put("matter_name", matter.getMatterName());
				  jObjEvent.put("matter_title", matter.getMatterTitle());				  
				}
				if(eventData.getCounterData() != null) {					
					jObjEvent.put("counter_number", eventData.getCounterData().getCounter().getCounterNumber());
				}
				// A ticket with a next ticket id has been transferred. transferred_to holds this
				// ticket's category id, counter id or user id, depending on the stored transfer
				// type.
				if(ticket.getNextTicketId() != null){
					  jObjEvent.put("next_ticket_id", ticket.getNextTicketId());
					  if(ticket.getTransferType().toString().equals(TicketTransferType.CATEGORY_TRANSFER.name())){
						  jObjEvent.put("transferred_to", ticket.getCategory().getId());
					  }
					  else if (ticket.getTransferType().toString().equals(TicketTransferType.COUNTER_TRANSFER.name())){
						  jObjEvent.put("transferred_to", ticket.getCounterData().getCounterId());
					  }
					  else if (ticket.getTransferType().toString().equals(TicketTransferType.USER_TRANSFER.name())){
						  jObjEvent.put("transferred_to", ticket.getUser().getId());
					  }
					  jObjEvent.put("transferred_type", ticket.getTransferType());
					  // The root id falls back to the ticket's own id.
					  jObjEvent.put("root_ticket_id", (ticket.getRootTicketId() == null ? ticket.getId() : ticket.getRootTicketId()));
				}
				if(actionType == ActionType.TICKET_CALL
				    || actionType == ActionType.TICKET_RECALL || actionType == ActionType.TICKET_RANDOMCALL) {
					int sduBlinkTime = SystemFieldList.getFieldValueInt(Field.SDU_BLINK_TIME, 1000);
					int cduBlinkTime = SystemFieldList.getFieldValueInt(Field.CDU_BLINK_TIME, 1000);
					int displayTime = SystemFieldList.getFieldValueInt(Field.DISPLAY_TIME, 15000);
					// The display time defaults to 15000 when unset and is raised to 10000 when
					// below 1000.
					if(displayTime < 1000)displayTime = 10000;

					// Only the prefix's first character is announced, and a space is used when
					// there is no prefix.
					char ticketPrefix = ' ';
					String ticket_prefix = ticket.getTicketPrefix();
					if(ticket_prefix != null && ticket_prefix.length() > 0) 
						ticketPrefix = ticket_prefix.charAt(0);
		
		    		String lang = SystemFieldList.getFieldValue(Field.AUDIO_LANG, "ENGLISH");		
					lang = lang.toLowerCase();
					// String.replace returns a new string that is stored back into the Global
					// templates, so after the first call they no longer contain {{lang}}.
					Global.voicePrefix = Global.voicePrefix.replace("{{lang}}", lang);
					Global.chimeBell = Global.chimeBell.replace("{{lang}}", lang);
					Global.ticketNoVoice = Global.ticketNoVoice.replace("{{lang}}", lang);
					Global.counterNoVoice = Global.counterNoVoice.replace("{{lang}}", lang);

					// The audio string is the chime, the ticket voice, the prefix letter, the
					// spoken ticket number, the counter voice and the spoken counter number; the
					// event must have a counter.
					String audioStr = Global.chimeBell + Global.ticketNoVoice + ticketPrefix + " "
							+ Global.getNumberToTextPattern(Global.voicePrefix, ticket.getTicketNumber(), Global.voiceSuffix, lang)
							+ " " + Global.counterNoVoice + Global.getNumberToTextPattern(Global.voicePrefix, eventData.getCounterData().getCounter().getCounterNumber(), 
							Global.voiceSuffix, lang);
							
					jObjEvent.put("audio_string", audioStr);
					jObjEvent.put("display_time", displayTime);
					jObjEvent.put("cdu_blink_time", cduBlinkTime);
					jObjEvent.put("sdu_blink_time", sduBlinkTime);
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
					
					// The counter, its category, its user and the event's ticket must all be
					// present; any missing one is logged through the catch below.
					jObjEvent.put("counter_id", counter.getId());
					jObjEvent.put("counter_number", counter.getCounterNumber());
					jObjEvent.put("category_id", counterData.getCategory().getId());
					jObjEvent.put("category_name", category.getCategoryName());
					jObjEvent.put("ticket_id", eventData.getTicketData().getId());
					jObjEvent.put("ticket_issue_type", eventData.getTicketIssueType());
					jObjEvent.put("user_id", counterData.getUser().getId());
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
					
					jObjEvent.put("counter_id", counter.getId());
					jObjEvent.put("counter_number", counter.getCounterNumber());
					jObjEvent.put("category_id", counterData.getCategory().getId());
					jObjEvent.put("category_name", category.getCategoryName());
					jObjEvent.put("user_id", counterData.getUser().getId());
				}
			} catch (Exception e) {
				log.error("Caught exception: " + e.getMessage() + " at " + Global.getStackTrace(e));	
			}			
		} else if ((actionType == ActionType.COUNTER_START_ACTIVITY || actionType == ActionType.COUNTER_END_ACTIVITY)
			&& objectType == ObjectType.COUNTER) {
			try{
				CounterData counterData = eventData.getCounterData();
				counter = counterData.getCounter();
				// The event must carry activity data, as _saveCounterStatus records it for
				// activity actions.
				Activity activity = eventData.getActivityData().getActivity();				
				
				jObjEvent.put("counter_id", counter.getId());
				jObjEvent.put("counter_number", counter.getCounterNumber());
				jObjEvent.put("activity_id", activity.getId());
				jObjEvent.put("activity_title", activity.getActivityTitle());
				jObjEvent.put("user_id", counterData.getUser().getId());				
			} catch (Exception e) { 
				log.error("Caught exception: " + e.getMessage() + " at " + Global.getStackTrace(e));	
			}	
		} 
		return jObjEvent; 
	}
	
    /**
     * Registers a device connection. It finds the device by access key, then by session key, or
     * creates a new one, and a device without a key gets a newly generated one. The connection
     * details are updated, saved and committed, and the device is put into DeviceList under its
     * key. The response adds the heartbeat interval and timeout divided by 1000, the engine time
     * and the version.
     */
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
			// An empty access key skips both lookups, so a new device record with a new key is
			// created.
			if(accessKey.isEmpty()) 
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
				// SecureRandom supplies 128 random bits; %032x pads them to 32 hex digits and
				// %018d pads the millisecond time to 18 digits.
				SecureRandom r = new SecureRandom();
				// New access key: connect time, device type prefix, 128 random bits and the year
				accessKey = "key." + String.format("%018d", connectedTime.getTime()) + deviceType.substring(0, 3) +
				 String.format("%032x", new BigInteger(128, r)) + Calendar.getInstance().get(Calendar.YEAR); 
				// deviceType needs at least three characters for substring(0, 3).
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
			
			JSONObject jsonObject = eqDevice.getJsonObject();
            // Rounded after dividing by 1000, so 30000 is sent as 30.
            jsonObject.put("beat_interval",Math.round(Heart.getInstance().getBeatInterval()/1000));
            jsonObject.put("beat_interval_timeout",Math.round(Heart.getInstance().getBeatIntervalTimeOut()/1000));			
			jsonObject.put("engine_time", Global.getFormatedDateTimeMilli());	
			jsonObject.put("engine_version", EQMS.VERSION);	
			eventlist.setResultData(jsonObject);
        } catch (Exception e) {
            tx.rollback();
            throw e;
        } finally {
            session.close();
        }
        return eventlist;
    }

	/**
	 * Calls the JSON variant with the device's access key and notifies observers of the resulting
	 * events; any failure is logged, not thrown.
	 */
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

	/**
	 * Marks the device disconnected at the current time, removes it from DeviceList and returns
	 * its JSON with disconnected_time in epoch milliseconds. The device must exist in both the
	 * table and DeviceList. The commit comes after the result is built, so a failure while
	 * building it rolls back the disconnect.
	 */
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

	// Ends pending activities, finishes called/serving tickets, cancels or no-shows the rest,
	// then closes idle counters and reloads the cached status.
	private void closeBranch() throws JSONException {

		// closingMode blocks command_ticket_create and keeps _ticket_serve from following
		// workflows while the branch closes.
		Global.closingMode = true;
		EQStateChart.State state;

		Session session = _factory.openSession();
		try {
			// Restrictions.or with a single argument reduces to that condition, so these are all
			// counters that are not closed.
			List<CounterData> counters = session.createCriteria(CounterData.class).add(
					Restrictions.or(Restrictions.ne("currentStateId", EQStateChart.State.COUNTER_CLOSE.getId()))).list();

			// Open tickets in issued, called, serving or waiting state, loaded once and then
			// settled over the passes below.
			List<TicketData> tickets = session.createCriteria(TicketData.class).add(
					Restrictions.and(Restrictions.eq("closed", 0), Restrictions.or(Restrictions.eq("currentStateId", EQStateChart.State.TICKET_ISSUE.getId()),
							Restrictions.eq("currentStateId", EQStateChart.State.TICKET_CALL.getId()), Restrictions.eq("currentStateId", EQStateChart.State.TICKET_SERVING.getId()), Restrictions
									.eq("currentStateId", EQStateChart.State.TICKET_WAIT.getId())))).list();

			for (CounterData counter : counters) {
				// Each item gets its own transaction, so a business error rolls back only that
				// item and the loop goes on.
				Transaction tx = session.beginTransaction();
				state = EQStateChart.State.getState(counter.getCurrentStateId());
				try {
					System.out.println(EQStateChart.State.getState(counter.getCurrentStateId()).toString());
					// In this pass only counters in an idle activity end their activity; every
					// other state falls through the switch.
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
				if (tx.isActive())
					tx.commit();
			}

			// The first pass settles called and serving tickets and removes each settled one from
			// the list, so the second pass sees only the rest.
			Iterator<TicketData> itr = tickets.iterator();
			while (itr.hasNext()) {
				TicketData ticket = itr.next();

				Transaction tx = session.beginTransaction();
				state = EQStateChart.State.getState(ticket.getCurrentStateId());
				try {
					System.out.println(EQStateChart.State.getState(ticket.getCurrentStateId()).toString());
					switch (state) {
					case TICKET_CALL:
						CounterData counterData = _getCounterDataIfOpened(session, ticket.getCounterData().getCounterId());
						// A called ticket that requires a matter but has none selected is marked a
						// no-show; every other called ticket is served.
						if (ticket.getIsMatterRequired() == 1) {
							if (ticket.getTicketMatterData() == null || ticket.getTicketMatterData().getMatter() == null) {
								_ticket_noshow(session, ticket, counterData);
							} else {
								_ticket_serve(session, ticket, counterData);
							}
						} else {
							_ticket_serve(session, ticket, counterData);
						}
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

			// Second pass: issued tickets are cancelled, and waiting tickets are first recalled to
			// their counter and then marked no-show.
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

			// Last pass: counters that are idle by now are closed, using the same session objects
			// the earlier passes changed; counters in any other state stay open.
			for (CounterData counter : counters) {
				Transaction tx = session.beginTransaction();
				state = EQStateChart.State.getState(counter.getCurrentStateId());
				try {
					System.out.println(EQStateChart.State.getState(counter.getCurrentStateId()).toString());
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
		} finally {
			// also after a failure midway, whose item is rolled back, so the session is released
			// and serves transfer again
			if (session.getTransaction().isActive())
				session.getTransaction().rollback();
			session.close();
			// Statistics are reloaded from the database so the cached counts match the settled
			// tickets, and closingMode is cleared last.
			loadCategoryStatus();
			loadCounterStatus();
			loadUserStatus();
			Global.closingMode = false;
		}
	}

	/**
	 * Links the ticket and counter both ways, gives the ticket the counter's user and the counter
	 * the ticket's category, and records TICKET_RECALL for both.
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
			e.setEventList(eventlist);
			throw e;
		}

		return eventlist;
	}

	/**
	 * Links the ticket and counter both ways and gives the ticket the counter's user. If the
	 * ticket has no root ticket yet, its root is set to its own id. A single-window user's counter
	 * switches to the ticket's category, and TICKET_CALL is recorded for both.
	 */
	private EQEventList _ticket_call(Session session, TicketData ticketData, CounterData counterData) throws JSONException, EQException {

		EQEventList eventlist = new EQEventList();
		try {

			ticketData.setCounterData(counterData);
			ticketData.setUser(counterData.getUser());
			// The root is set only once, so tickets created by later transfers keep the root of
			// the first ticket.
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
	 * Refused with TICKET_NOSHOW_NOTALLOWED_MATTERSELECTED once a matter has been selected;
	 * otherwise it frees the counter and records TICKET_NOSHOW.
	 */
	private EQEventList _ticket_noshow(Session session, TicketData ticketData, CounterData counterData) throws EQException, JSONException {
		EQEventList eventlist = new EQEventList();
		try {
			if (ticketData.getTicketMatterData() != null && ticketData.getTicketMatterData().getMatter() != null) {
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
	 * the current ticket has none. Exceptions other than EQException are printed and thrown as
	 * UNKNOWN_EXCEPTION, so the caller rolls back.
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
					// The category comes from the ticket's current step index; _ticket_transfer
					// gives the new ticket that index plus one.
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
			throw new EQException("UNKNOWN_EXCEPTION", eventlist);
		}
		return eventlist;
	}

	/**
	 * No counter is passed, so only the ticket makes the TICKET_CANCEL transition.
	 */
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
	 * Ends the current matter and creates a new ticket in TICKET_CREATE that keeps the number,
	 * prefix, root and reason. It sets the new ticket's category, user or counter by transfer type
	 * and issues it with TICKET_ISSUE. It then marks the old ticket with the transfer type and
	 * next ticket id, records the transfer action for it and the counter, and frees the counter.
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
				// Workflow transfers move the step index up by one and other transfers move it
				// down by one, so index 2 becomes 3 or 1.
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

				// When RENEW_TICKETNUMBER_ON_TRANSFER is 1, the new ticket draws a number from the
				// pool chosen for its category and the old priority; otherwise it keeps the old
				// number.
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
				// User and counter transfers get priority 10, while category transfers keep the
				// old ticket's priority.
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
				newTicketData.setIssueType(TicketIssueType.COUNTER.name());
			} else
				throw new EQException("TICKET_INVALID_TRANSFER_REQUEST");

			newTicketData.setTransferType("");

			// The new ticket has no id yet at this point; the id is set again after the issue save
			// below assigns one.
			ticketData.setNextTicketId(newTicketData.getId());

			eventlist.addAll(_saveTicketStatus(session, EQEvent.ActionType.TICKET_ISSUE, newTicketData, null));

			ticketData.setTransferType(transfertype.name());
			ticketData.setNextTicketId(newTicketData.getId());

			eventlist.addAll(_saveTicketStatus(session, actionType, ticketData, counterData));
			// The counter is freed last; the counter event above was recorded while it still held
			// the old ticket.
			counterData.setTicketData(null);

		} catch (EQException e) {
			e.setEventList(eventlist);
			throw e;
		}

		return new TransferEvent(eventlist, newTicketData);
	}

	/**
	 * Stamps the end time, keeps the activity on the counter so the COUNTER_END_ACTIVITY event
	 * refers to it, and moves the counter.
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

	/**
	 * Sets the close time. An already closed counter gets only an unsaved COUNTER_CLOSE event with
	 * id 0, and any other counter makes the COUNTER_CLOSE transition.
	 */
	private EQEventList _counter_close(Session session, CounterData counterData) throws EQException, JSONException {
		EQEventList eventlist = new EQEventList();
		try {

			counterData.setCurrentCloseTime(new Date(System.currentTimeMillis()));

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
