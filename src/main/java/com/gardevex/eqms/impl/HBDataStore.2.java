package com.gardevex.eqms.impl;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.IDataStore;
import com.gardevex.eqms.core.models.ActionStats;
import com.gardevex.eqms.core.models.DataCache;
import com.gardevex.eqms.core.models.ObjectType;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.TicketIssueType;
import com.gardevex.eqms.models.CounterStatus;
import com.gardevex.eqms.models.EQStatus;
import com.gardevex.eqms.models.UserStatus;
import com.gardevex.eqms.models.conf.Activity;
import com.gardevex.eqms.models.conf.Profile;
import com.gardevex.eqms.models.conf.SystemField;
import com.gardevex.eqms.models.conf.User;
import com.gardevex.eqms.models.data.CounterData;
import com.gardevex.eqms.models.data.EventData;
import com.gardevex.eqms.models.data.ProfileData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class HBDataStore implements IDataStore
{
	SessionFactory _factory;
	Session _sharedSession;
	
	private static final Logger log = Logger.getLogger(
			HBDataStore.class.getName());

	/**
	 * Rebuilds the in-memory counter statuses from the database. Any failure is logged and
	 * swallowed, leaving whatever statuses were set before it.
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
			// Counter-issued ticket events are counted only when they carry a counter id; WAIT and
			// RECALL events are counted whatever their issue type, so they can form a group with a
			// null counter id.
			stmt += " WHERE de.object_type = '"+ObjectType.TICKET.name()+"' AND "
					+ "(de.counter_id IS NOT NULL AND de.ticket_issue_type = '" +TicketIssueType.COUNTER.name()+"'" 
					+" OR (de.event_name IN ('"+ EQEvent.ActionType.TICKET_WAIT+"', '"+ EQEvent.ActionType.TICKET_RECALL +"')))"  ;

			stmt += " GROUP BY de.counter_id, de.category_id";

			// Only tickets not yet closed are aggregated, so after reset() every count starts
			// again from zero.
			catStatus = session.createSQLQuery(stmt).list();
			int i ;
			for (Object[] objects : catStatus) {
				i = 0;
				// Counter and category ids are read as Integer, but loadUserStatus reads user_id
				// as BigInteger; the cast has to match the column type the driver returns.
				int counterId = (Integer)objects[i++];
				int categoryId = (Integer)objects[i++];
				// Statuses were created from CounterData above; a counter id in the events but
				// absent from CounterData gives null here, and the exception ends the whole load.
				counterStatus = EQStatus.getCounterStatus(counterId);

				for (EQEvent.ActionType actionType : EQEvent.ActionType.values()) {
					if(actionType.name().startsWith("TICKET_")){
						// Result columns come in the same order the SELECT was built: counter id,
						// category id, then a count and a time total for each TICKET_ action in
						// enum order. Both loops must filter the enum the same way, or the casts
						// read the wrong columns.
						counterStatus.set(actionType, (Integer)categoryId, new ActionStats(((BigDecimal)objects[i++]).longValue(), ((BigDecimal)objects[i++]).longValue()));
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
	 * Rebuilds user statuses the same way as loadCounterStatus, but keeps only user-issued ticket
	 * events that carry a user id.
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
				// user_id comes back as BigInteger, unlike counter_id, and is narrowed to long.
				long userId  = ((BigInteger)objects[i++]).longValue();
				int  categoryId = (Integer)objects[i++];
				userStatus = EQStatus.getUserStatus(userId);
				for (EQEvent.ActionType actionType : EQEvent.ActionType.values()) {
					if(actionType.name().startsWith("TICKET_")) {
						userStatus.set(actionType,(Integer)categoryId,new ActionStats(((BigDecimal)objects[i++]).longValue(), ((BigDecimal)objects[i++]).longValue()));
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
	 * Copies every profile not marked deleted into ProfileData in one transaction; a single
	 * failure rolls back all of them.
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
	
	private void refreshDataList(List list) {
		for (int i = 0; i < list.size(); i++) {
			_sharedSession.refresh(list.get(i));
		}
	}
	
	/**
	 * Statuses must be loaded before the lists, and each list is refreshed so the shared session
	 * rereads rows instead of returning stale cached entities.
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
			EQStatus.activities = _sharedSession.createCriteria(Activity.class)
					.add(Restrictions.eq("deleted", 0))
					.setCacheable(false).list();
			refreshDataList(EQStatus.activities);
			EQStatus.reasons = _getReasons(_sharedSession);
			refreshDataList(EQStatus.reasons);
		} finally {			
			// The shared session stays open across calls; only its connection is released here.
			_sharedSession.disconnect();
		}
	}
	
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
			
			// save() is called even when an existing row was found. The cache is updated only
			// after the commit succeeds, so a failed write leaves the cache unchanged.
			session.save(systemField);
			
			tx.commit();
			
			DataCache.getInstance().put("SYSTEM_" + systemField.getId(),
					systemField.getValue());

		} catch (Exception ex) {
			tx.rollback();
		} finally {
			session.close();
		}
	}

	/**
	 * Clears sequences and closes all open tickets and events in one transaction, then reloads the
	 * caches. Exceptions propagate to the caller.
	 */
	public void reset() throws Exception {
		Session session = _factory.openSession();
		Transaction tx = session.beginTransaction();
		log.info("Resetting the system state.");
		try {

			closeBranch();
			SQLQuery query = session.createSQLQuery("DELETE FROM data_sequences;");
			query.executeUpdate();

			query = session.createSQLQuery("UPDATE data_tickets SET closed = 1  WHERE closed = 0;");
			query.executeUpdate();

			query = session.createSQLQuery("UPDATE data_events SET closed = 1  WHERE closed = 0;");
			query.executeUpdate();

			// The commit is skipped when the transaction is no longer active.
			if(tx.isActive()){
				tx.commit();
			}
			//Reread the data into the cache
			load();
		} finally {
			session.close();
		}
	}

	public EventData getLastEvent(){
		Session session = _factory.openSession();
		try{
			// Highest id is taken as the most recent event; an empty table returns null.
			EventData eventData = (EventData) session.createCriteria(EventData.class)
					.addOrder(Order.desc("id"))
					.setMaxResults(1)
					.uniqueResult();
			if(eventData == null){
				return null;
			}else{
				return eventData;
			}
		}finally {
			session.close();
		}
	}

	public EventData getLastClosed(){
		Session session = _factory.openSession();
		try{
			// Same as getLastEvent, but only for events with closed = 1.
			EventData eventData = (EventData) session.createCriteria(EventData.class)
					.add(Restrictions.like("closed", Integer.valueOf(1)))
					.addOrder(Order.desc("id"))
					.setMaxResults(1)
					.uniqueResult();
			if(eventData == null){
				return null;
			}else{
				return eventData;
			}
		}finally {
			session.close();
		}
	}

}
