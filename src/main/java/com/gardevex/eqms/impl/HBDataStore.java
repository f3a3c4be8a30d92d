package com.gardevex.eqms.impl;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.EQException;
import com.gardevex.eqms.core.internal.EQStateChart;
import com.gardevex.eqms.core.internal.IDataStore;
import com.gardevex.eqms.core.models.ActionStats;
import com.gardevex.eqms.core.models.ObjectType;
import com.gardevex.eqms.core.models.PoolType;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.TicketIssueType;
import com.gardevex.eqms.models.CategoryStatus;
import com.gardevex.eqms.models.EQStatus;
import com.gardevex.eqms.models.conf.Category;
import com.gardevex.eqms.models.conf.Counter;
import com.gardevex.eqms.models.conf.Pool;
import com.gardevex.eqms.models.conf.PoolId;
import com.gardevex.eqms.models.conf.Reason;
import com.gardevex.eqms.models.conf.User;
import com.gardevex.eqms.models.data.CounterData;
import com.gardevex.eqms.models.data.EventData;
import com.gardevex.eqms.models.data.SequenceData;
import com.gardevex.eqms.models.data.TicketData;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.json.JSONException;

public class HBDataStore implements IDataStore {

	private final String _host;
	private final int _port;
	private final String _database;
	private final String _username;
	public Queue<Integer> auto_next_Queue = new LinkedList(); 
	private final String _password;
	SessionFactory _factory;
	Session _sharedSession;
	Connection _connection;
	
	private static final Logger log = Logger.getLogger(HBDataStore.class.getName());

	Object _counterOpenLock = new Object();
	Object createLock = new Object();
	Object callLock = new Object();
	Object randomcallLock = new Object();

	public HBDataStore (String host, int port, String database, String  username, String password) {
		_host = host;
		_port = port;
		_database = database;
		_username = username;
		_password = password;
	}
	
	@Override
	public Boolean start () {
		try {
			Configuration configuration = new Configuration();
			configuration.configure("hibernate.cfg.xml");
			configuration.setProperty("hibernate.connection.url", new StringBuilder("jdbc:mysql://").append(_host).append(":").append(_port).append("/").append(_database).toString());
			configuration.setProperty("hibernate.connection.username", _username);      
			configuration.setProperty("hibernate.connection.password", _password);

			
			StandardServiceRegistry serviceRegistry = new StandardServiceRegistryBuilder().applySettings(configuration.getProperties()).build();  
			_factory = configuration.buildSessionFactory(serviceRegistry);
			_sharedSession = _factory.openSession();
			_sharedSession.setCacheMode(CacheMode.IGNORE);
			_sharedSession.setDefaultReadOnly(true);
			loadSystemFields();
			load();
			if (getLastEvent() != null) Global.lastPublishedEventID = getLastEvent().getId();
			else Global.lastPublishedEventID = 0l;
			
			if (getLastClosed() != null) Global.lastClosedID = getLastClosed().getId();
			else Global.lastClosedID = 0l;
			
			log.info(new StringBuilder("Last Published Event ID: ").append(Global.lastPublishedEventID).toString());
			log.info(new StringBuilder("Last Closed Event ID: ").append(Global.lastClosedID).toString());
		} catch (Exception e) {
			log.error(new StringBuilder("Caught exception: ").append(e.getMessage()).append(" at ").append(Global.getStackTrace(e)).toString());
		}
		return true;
	}
		
	public Session connect() {
		
		Session session = _factory.openSession();
		return session;
	}

	public void disconnect(final Session session) {
		 session.close();
	}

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
	
		session.save(sequence);
		log.info(new StringBuilder("Sequence Number: ").append(sequence.getSeqNum()).append(" is generated for ").append(name).toString());
		 				
		} catch (Exception e) {
			log.error(new StringBuilder("Caught exception: ").append(e.getMessage()).append(" at ").append(Global.getStackTrace(e)).toString());
		}
		 
		return sequence;
	}
	
	private User _authenticate (final Session session, final String username, final String password) throws SQLException, EQException {
		User user = null;
		user = (User) session.createCriteria(User.class).add(
				Restrictions.eq("username", username)).add(
				Restrictions.eq("password", password)).add(
				Restrictions.eq("deleted", 0)).uniqueResult();

		if (user == null) throw new EQException("USER_UNAUTHORIZED");
		return user;
	}
	
	private User _authenticateWithPassword (final Session session, final String password) throws SQLException, EQException {
		User user = null;
		user = (User) session.createCriteria(User.class).add(
				Restrictions.eq("password", password)).add(
				Restrictions.eq("deleted", 0)).setMaxResults(1).uniqueResult();

		if (user == null) throw new EQException("USER_UNAUTHORIZED");
		return user;
	}
	
	private User _authenticateWithAD (final Session session, final String username) throws SQLException, EQException {
		User user = null;
		user = (User) session.createCriteria(User.class).add(
				Restrictions.eq("username", username)).add(
				Restrictions.eq("deleted", 0)).setMaxResults(1).uniqueResult();
		if (user == null) throw new EQException("USER_UNAUTHORIZED");
		return user;
	}
	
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
	
	private List<Category> _getAssignedCategories (final Session session, final CounterData counterData ) {
		final EQStatus status = EQStatus.getStatus(counterData);
		final List<Category> categoryAssignments = session.createCriteria(Category.class)
				.add(Restrictions.in("id", status.getCallingLogic().getAssignedCategoryIds()))
				.addOrder(Order.asc("categoryTitle"))
				.list();
		return categoryAssignments;
	}
	
	private List<CounterData> _getOnlineCounters () {
		List<CounterData> openedCounterData = null;
		try {
			openedCounterData = _sharedSession.createCriteria(CounterData.class).add(Restrictions.ne("currentStateId", EQStateChart.State.COUNTER_CLOSE.getId())).list();
		}  finally {
			_sharedSession.disconnect();
		}
		return openedCounterData;
	}

	private EQEventList _saveTicketStatus(
			final Session session,
			final EQEvent.ActionType actionType,
			final TicketData ticketData,
			final CounterData counterData
	) throws EQException, JSONException {
		final EQEventList eventList = new EQEventList();
	 	Date dCurr = new Date(System.currentTimeMillis());
 
		final EQStateChart.State nextstate = EQStateChart.getInstance().getNextState(
				EQStateChart.State.getState(ticketData.getCurrentStateId()), 
				actionType,
				ObjectType.TICKET
		);
		ticketData.setCurrentStateId(nextstate.getId());		
		session.save(ticketData);
		final EventData lastEventData = (EventData) session.createCriteria(EventData.class)
				.add(Restrictions.eq("ticketData", ticketData))				    
				.add(Restrictions.eq("objectType", ObjectType.TICKET.name()))
				.addOrder(Order.desc("id"))
				.setMaxResults(1)
				.uniqueResult();
		
		final EventData ticketeventlogdata = new EventData(ObjectType.TICKET.name(),0L,0);
		if (lastEventData != null) {
			ticketeventlogdata.setPrecededEventId(lastEventData.getId());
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
	
  	 
		session.save(ticketeventlogdata);
		if (lastEventData == null) {
			// the first event of a ticket is its own root
			ticketeventlogdata.setRootEventId(ticketeventlogdata.getId());
			session.save(ticketeventlogdata);
		}		
		EQStatus.update(ticketeventlogdata);
		final EQEvent event = EQEvent.createTicketEvent(ticketeventlogdata.getId(), actionType, nextstate, counterData, ticketData);
		eventList.add(event);
		
		if (counterData != null) {
			eventList.addAll(_saveCounterStatus(session, actionType, counterData, ticketData ));

		}

		return eventList;
	}	
	
	private EQEventList _saveCounterStatus(
			final Session session,
			final EQEvent.ActionType actionType,
			final CounterData counterData,
			final TicketData ticketData
	) throws EQException, JSONException {
		 
		final EQEventList eventlist = new EQEventList();
		final Date dCurr = new Date(System.currentTimeMillis());
		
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
		Hibernate.initialize(counterData.getCounter());
		EventData countereventlogdata = new EventData(ObjectType.COUNTER.name(),0L,0);
		if (lastEventData != null) {
			countereventlogdata.setPrecededEventId(lastEventData.getId());		
			countereventlogdata.setStateTransitionTime(Math.round((dCurr.getTime() - lastEventData.getEventTime().getTime()) / 1000));		
			countereventlogdata.setRootEventId(lastEventData.getRootEventId());
		}
		countereventlogdata.setCounterData(counterData);		
		countereventlogdata.setStateId(counterData.getCurrentStateId());		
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
			
		session.save(counterData);
		session.save(countereventlogdata);
		if (lastEventData == null) {
			// the first event of a counter is its own root
			countereventlogdata.setRootEventId(countereventlogdata.getId());
			session.save(countereventlogdata);
		}		
		final EQEvent event = EQEvent.createCounterEvent(countereventlogdata.getId(), actionType, nextstate, counterData, ticketData);
		event.setNextState(nextstate);
		eventlist.add(event);

		
		return eventlist;
	}
	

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

	private TicketData _getCurrentTicket(final Session session, final CounterData counterData	) throws EQException {
		final TicketData ticket = counterData.getTicketData();
		if (ticket == null) throw new EQException("TICKET_NOT_FOUND");
		if (ticket.getCurrentStateId() == EQStateChart.State.TICKET_CALL.getId()) {
			return ticket;
		}
		throw new EQException("TICKET_NOT_FOUND");
	}

	private TicketData _getTicket(Session session, long ticketId) throws EQException {
		TicketData ticket = (TicketData) session.createCriteria(TicketData.class).add(Restrictions.eq("id",ticketId)).setMaxResults(1).uniqueResult();
		if (ticket == null) throw new EQException("TICKET_NOT_FOUND");
		return ticket;
	}	
	
	private List<TicketData> _getLocalWaitTickets(Session session, CounterData counterData) throws EQException {
		List<TicketData> tickets = session.createCriteria(TicketData.class)
				.add(Restrictions.eq("counterData", counterData))				    
				.add(Restrictions.eq("closed", 0))
				.add(Restrictions.eq("currentStateId", EQStateChart.State.TICKET_WAIT.getId()))				
				.list();
		if (tickets == null) throw new EQException("TICKET_NOT_FOUND");
		return tickets;
	}	
	
	private List<Reason> _getReasons (Session session) {
		List<Reason> reasons = session.createCriteria(Reason.class).add(Restrictions.eq("deleted", 0)).list();
		return reasons;
	}
	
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
	
	
	private TicketData _getNextTicket (final Session session, final CounterData counterData, final int numberOfTickets) throws JSONException {
		Global.setTraceTime("_getNextTicket");		
		log.debug(new StringBuilder("_getNextTicket => ").append(Global.getTraceTimeDiff("_getNextTicket")).toString());
		
		EQStatus status = EQStatus.getStatus(counterData);
		
		String hql = status.getCallingLogic().getQuery(counterData);
		Query query = session.createQuery(hql);	
		query.addQueryHint("NextTicket");		
		
		final TicketData ticket =   ((TicketData)query.setMaxResults(numberOfTickets).uniqueResult());
		if (ticket != null) {
			ticket.setCallingProfileGuid(status.getProfile().getProfileGuid());
			ticket.setCallingProfileId(status.getProfile().getId());
		}
		log.debug(new StringBuilder("_getNextTicketTotal => ").append(Global.getTraceTimeDiff("_getNextTicket")).toString());
		return ticket;
	}
	
	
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
			Pool p = (Pool) session
					.createCriteria(Pool.class)
					.add(Restrictions.eq(
							"id",
							new PoolId(PoolType.GLOBAL.name(), PoolType.GLOBAL
									.name())))				
					.add(Restrictions.eq("enabled", 1))
					.uniqueResult();
			if (p != null)
				pool = p;
		}

		if (pool == null) {
			Pool p = (Pool) session
					.createCriteria(Pool.class)
					.add(Restrictions.eq(
							"id",
							new PoolId(categoryName, PoolType.CATEGORY.name())))				
					.add(Restrictions.eq("enabled", 1))
					.uniqueResult();

			if (p != null)
				pool = p;
		}
		if (pool == null)
			throw new EQException("POOL_NOT_DEFINED");
		return pool;
	}

	public void test() {
		final Session session = _factory.openSession();
		try {
			Counter c  = ((Counter)session.createCriteria(Counter.class).add(Restrictions.eq("id", 1)).setMaxResults(1).uniqueResult());
			_getNextTicket(session, c.getCounterData(), 1);

		} catch (Exception e) {
			log.error(new StringBuilder("Caught exception: ").append(Global.getStackTrace(e)).toString());
			
		} finally {
			session.close ();
		}
	}
	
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
					query+= " , SUM(CASE WHEN de.event_name = '" + actionType.name() + "' THEN 1 ELSE 0 END) ";
					query+= " , SUM(CASE WHEN de.event_name = '" + actionType.name() + "' THEN de.state_transition_time ELSE 0 END)";
				}
			}
					query+= " FROM data_events de INNER JOIN data_tickets dt ON dt.id = de.ticket_id AND dt.closed = 0 "
					+ "WHERE de.object_type = '" + ObjectType.TICKET.name() + "' AND de.ticket_issue_type = '" + TicketIssueType.CATEGORY.name() + "'"
					+ " GROUP BY de.category_id";

			 
			List<Object[]> catStatus  = session.createSQLQuery(query).list();
			for (Object[] objects : catStatus ) {
				int i = 0;
				int categoryId =  (int) objects[i++];
				CategoryStatus categoryStatus = EQStatus.get(categoryId);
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
			log.error(new StringBuilder("Caught exception: ").append(Global.getStackTrace(e)).toString());
			
		} finally {
			session.close ();
		}
	}
}
