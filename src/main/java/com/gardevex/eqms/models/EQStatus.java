package com.gardevex.eqms.models;

import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.logic.CallingLogic;
import com.gardevex.eqms.core.models.ActionStats;
import com.gardevex.eqms.core.models.OperationalContext;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.TicketIssueType;
import com.gardevex.eqms.models.conf.Activity;
import com.gardevex.eqms.models.conf.Profile;
import com.gardevex.eqms.models.conf.Reason;
import com.gardevex.eqms.models.conf.User;
import com.gardevex.eqms.models.data.CounterData;
import com.gardevex.eqms.models.data.EventData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Statistics tree: a singleton holds category totals, and static tables hold one status per user
 * and per counter, each with its own category map.
 */
public class EQStatus {
		
	public enum Keys {
		CATEGORYSTATUS,
		COUNTERSTATUS,
		USERSTATUS,
		SYSTEMSTATUS
	}

	/**
	 * The singleton has no profile, so its default category and calling logic stay null.
	 */
	private static EQStatus _instance = new EQStatus();
	private Integer _default_category_id = null;
	private Profile _profile;
	private CallingLogic _callingLogic = null;


	// list of all category status
	protected HashMap<Integer,CategoryStatus> _htCategoryStatus = new HashMap<Integer,CategoryStatus>();
	
	public static List<Activity> activities = null;
	public static List<CounterData> activeCounters = null;
	public static List<User> activeUsers = null;
	public static List<Reason> reasons = null;


    // list of all counter status
	private static Hashtable<Integer,CounterStatus> _htCounterStatusList = new Hashtable<Integer,CounterStatus>();
	// list of all user status
	private static Hashtable<Long,UserStatus> _htUserStatusList = new Hashtable<Long,UserStatus>();
	
	/**
	 * Logs under the CategoryStatus logger name.
	 */
	private static final Logger log = Logger.getLogger(CategoryStatus.class.getName());
		
	protected EQStatus() {
		super();
	}

	/**
	 * Reads "default_category" and the "CALL" rules from the profile's logic JSON; if parsing
	 * fails, both stay null without any error.
	 */
	protected EQStatus(Profile profile) {
		_profile = profile;
		try {
			String logicString = _profile.getLogic();
			JSONObject jObjLogic = new JSONObject(logicString);

			// get default category
			_default_category_id = jObjLogic.getInt("default_category");
			// get all calling rules
			_callingLogic = new CallingLogic(jObjLogic.getJSONObject("CALL"));
		}
		catch (Exception e) {};
	}
	

	/**
	 * Set value to status
	 * @param actionType
	 * @param categoryId
	 * @param actionStats
	 */
	public void set(EQEvent.ActionType actionType,Integer categoryId,ActionStats actionStats) {
		// get category status
		CategoryStatus categoryStatus=_htCategoryStatus.get(categoryId);
		// create if not available
		if (categoryStatus==null) {
			categoryStatus=new CategoryStatus();
			_htCategoryStatus.put(categoryId, categoryStatus);
		}

		// set value for the status
		categoryStatus.set(actionType, actionStats);
	}

	/**
	 * Get aggregate values from all category status
	 * @param actionType
	 * @return
	 */
	public ActionStats get(EQEvent.ActionType actionType) {
		// Sums this action over every category into a new object, so the totals are zero when
		// there are no categories.
		ActionStats actionStats = new ActionStats();
		
		Iterator<CategoryStatus> iterator = _htCategoryStatus.values().iterator();
		while(iterator.hasNext()) {
			CategoryStatus categoryStatus = iterator.next();
			// get values
			ActionStats cActionStats = categoryStatus.get(actionType);
			// accumulate values
			if (cActionStats!=null) 
				actionStats.accumulate(cActionStats);
		}
		
		return actionStats;
	}

	
	/**
	 * Get value from status
	 * @param actionType
	 * @param categoryId
	 * @return
	 */
	public ActionStats get(EQEvent.ActionType actionType,Integer categoryId) {
		CategoryStatus categoryStatus=_htCategoryStatus.get(categoryId);
		if (categoryStatus==null) return new ActionStats();
		
		return categoryStatus.get(actionType);
	}
	

	/**
	 * Set category status
	 * @param categoryId
	 * @param categoryStatus
	 */
	public static void set(Integer categoryId, CategoryStatus categoryStatus) {
		_instance._htCategoryStatus.put(categoryId, categoryStatus);
	}

	/**
	 * Get category status
	 * @param categoryId
	 * @return
	 */
	public static CategoryStatus get(Integer categoryId) {
		return _instance._htCategoryStatus.get(categoryId);
	}

	/**
	 * Update the status from given event data
	 * @param eventData
	 */
	public static void update(EventData eventData) {
		ActionStats actionStats;
		CategoryStatus categoryStatus;
		UserStatus userStatus;
		CounterStatus counterStatus;

		// The event name must match an ActionType constant, or valueOf throws.
		EQEvent.ActionType actionType=EQEvent.ActionType.valueOf(eventData.getEventName());
		
		// decide which status to update
		TicketIssueType updateTo=TicketIssueType.CATEGORY;
		if (TicketIssueType.valueOf(eventData.getTicketIssueType())==TicketIssueType.CATEGORY
				&& eventData.getCategory()!=null) {
			updateTo=TicketIssueType.CATEGORY;
		}
		if (TicketIssueType.valueOf(eventData.getTicketIssueType())==TicketIssueType.USER 
				&& eventData.getUser()!=null) {
			updateTo=TicketIssueType.USER;
		}
		if (TicketIssueType.valueOf(eventData.getTicketIssueType())==TicketIssueType.COUNTER 
				&& eventData.getCounterData()!=null) {
			updateTo=TicketIssueType.COUNTER;
		}
		
		// Wait and recall events always update the counter status, whatever the issue type.
		if (actionType==EQEvent.ActionType.TICKET_WAIT || actionType==EQEvent.ActionType.TICKET_RECALL)
			updateTo=TicketIssueType.COUNTER;
		
		// update category status
		if (updateTo==TicketIssueType.CATEGORY) {
			// Creates the category entry on first use, so the first event for a category starts
			// from zero.
			categoryStatus=_instance._htCategoryStatus.get(eventData.getCategory().getId());
			if (categoryStatus==null) {
				categoryStatus=new CategoryStatus();
				_instance._htCategoryStatus.put(eventData.getCategory().getId(), categoryStatus);
			}
			// get existing action stats
			actionStats=categoryStatus.get(actionType);
			if (actionStats==null) actionStats=new ActionStats();
			// update count & time
			actionStats.count+=1;
			actionStats.totalTime+=eventData.getStateTransitionTime();
			// update action type stats
			categoryStatus.set(actionType, actionStats);
		}
		
		// update user status
		if (updateTo==TicketIssueType.USER) {
			// The user and counter tables are not filled here; the status must already be
			// registered, or a NullPointerException follows.
			userStatus=getUserStatus(eventData.getUser().getId());
			// get existing action stats
			actionStats=userStatus.get(actionType,eventData.getCategory().getId());
			if (actionStats==null) actionStats=new ActionStats();
			// update count & time
			actionStats.count+=1;
			actionStats.totalTime+=eventData.getStateTransitionTime();
			// update action type stats
			userStatus.set(actionType, eventData.getCategory().getId(), actionStats);			
		}
		
		// update counter status
		if (updateTo==TicketIssueType.COUNTER) {
			counterStatus=getCounterStatus(eventData.getCounterData().getCounterId());
			// get existing action stats
			actionStats=counterStatus.get(actionType,eventData.getCategory().getId());
			if (actionStats==null) actionStats=new ActionStats();
			// update count & time
			actionStats.count+=1;
			actionStats.totalTime+=eventData.getStateTransitionTime();
			// update action type stats
			counterStatus.set(actionType,eventData.getCategory().getId(),actionStats);			
		}
		
		log.info(_instance.toString());
	}


    /**
     * Set user status
     * @param userId
     * @param userStatus
     */
    public static void setUserStatus(long userId, UserStatus userStatus) {
    	_htUserStatusList.put(userId, userStatus);
	}

	/**
	 * Get user status
	 * @param userId
	 * @return
	 */
	public static UserStatus getUserStatus(long userId) {
		return _htUserStatusList.get(userId);
	}

	/**
	 * Set counter status
	 * @param counterId
	 * @param counterStatus
	 */
	public static void setCounterStatus(int counterId, CounterStatus counterStatus) {
		_htCounterStatusList.put(counterId, counterStatus);
	}

	/**
	 * Get counter status
	 * @param counterId
	 * @return
	 */
	public static CounterStatus getCounterStatus(int counterId) {
		return _htCounterStatusList.get(counterId);
	}

	/**
	 * Get counter or user status depending on the operational context
	 * @param counterData
	 * @return
	 */
	public static EQStatus getStatus(CounterData counterData) {
		// The operational context defaults to "USER"; only the exact value COUNTER chooses the
		// counter table.
		String operationalContext=SystemFieldList.getFieldValue(
				SystemFieldList.Field.OPERATIONAL_CONTEXT,
				"USER"
		);

		if(operationalContext.equals(OperationalContext.COUNTER.name())) {
			// get counter status
			return getCounterStatus(counterData.getCounterId());
		}
		else {
			// get user status
			return getUserStatus(counterData.getUser().getId());
		}
			
		
	}

	/**
	 * @return the _profile
	 */
	public Profile getProfile() {
		return _profile;
	}


	/**
	 * @return the _default_category_id
	 */
	public Integer getDefaultCategoryId() {
		return _default_category_id;
	}
	
	/**
	 * 
	 * @return _callingLogic
	 */
	public CallingLogic getCallingLogic() {
		return _callingLogic;
	}


	/**
	 * 
	 * @param lstActions
	 * @param title
	 * @return
	 */
	private String getHeaderString(List<EQEvent.ActionType> lstActions,String title) {
		String strHead="";
		
		strHead+="\n" + title + " (count:time):\n";
		strHead+="==============================\n";

		strHead+=String.format("%-5s|", "ID");
		for(EQEvent.ActionType actionType : lstActions)
			strHead+=String.format("%-12s|", actionType.name().replaceAll("TICKET_", "").replaceAll("TRANSFER_", "T_"));

		return strHead;
	}
	

	/**
	 * build status of all categories, users and counters
	 */
	@Override
	public String toString() {
		String stats="";

		List<EQEvent.ActionType> lstActions = new ArrayList<EQEvent.ActionType>();
		
		lstActions.add(EQEvent.ActionType.TICKET_ISSUE);
		lstActions.add(EQEvent.ActionType.TICKET_CALL);
		lstActions.add(EQEvent.ActionType.TICKET_SERVE);
		lstActions.add(EQEvent.ActionType.TICKET_WAIT);
		lstActions.add(EQEvent.ActionType.TICKET_RECALL);
		lstActions.add(EQEvent.ActionType.TICKET_NOSHOW);
		lstActions.add(EQEvent.ActionType.TICKET_TRANSFER_CATEGORY);
		lstActions.add(EQEvent.ActionType.TICKET_TRANSFER_COUNTER);
		lstActions.add(EQEvent.ActionType.TICKET_TRANSFER_USER);
		
		String header=getHeaderString(lstActions, "Category Status");
		String str="";
		// Table rows come out in hash-map order, not sorted by id.
		for (Integer key : _htCategoryStatus.keySet()) {
			CategoryStatus categoryStatus=_htCategoryStatus.get(key);			
			str+=String.format("\n%-5s|%s", key.toString(),categoryStatus.toString(lstActions));
		}
		
		stats+=header+str;

		header=getHeaderString(lstActions, "User Status");
		str="";
		for (Long key : _htUserStatusList.keySet()) {
			UserStatus status=_htUserStatusList.get(key);			
			// Each user or counter row shows its totals across all of its categories.
			str+=String.format("\n%-5s|%s", key.toString(),status.toString(lstActions));
		}
		
		stats+=header+str;		

		header=getHeaderString(lstActions, "Counter Status");
		str="";
		for (Integer key : _htCounterStatusList.keySet()) {
			CounterStatus status=_htCounterStatusList.get(key);			
			str+=String.format("\n%-5s|%s", key.toString(),status.toString(lstActions));
		}
		
		stats+=header+str;		
		
		return stats;
	}
	
	/**
	 * build string containing aggregated category data
	 * @param lstActions
	 * @return
	 */
	public String toString(List<EQEvent.ActionType> lstActions) {
		String str="";

		for(EQEvent.ActionType actionType : lstActions) {
			ActionStats actionStats=get(actionType);
			if(actionStats!=null)
				str+=String.format("%-12s|", actionStats.toString());
			else
				str+=String.format("%-12s|", "0:0");
		}
		
		return str;
	}

	/**
	 * print status to log
	 */
	public static void printStatus() {
		log.info(_instance.toString());
	}

}
