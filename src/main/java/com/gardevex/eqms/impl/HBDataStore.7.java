package com.gardevex.eqms.impl;

import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEvent.ActionType;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.IDataStore;
import com.gardevex.eqms.core.models.PoolType;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.SystemFieldList.Field;
import com.gardevex.eqms.models.conf.Activity;
import com.gardevex.eqms.models.conf.Category;
import com.gardevex.eqms.models.conf.Counter;
import com.gardevex.eqms.models.conf.Matter;
import com.gardevex.eqms.models.conf.Pool;
import com.gardevex.eqms.models.conf.PoolId;
import com.gardevex.eqms.models.conf.Profile;
import com.gardevex.eqms.models.conf.Reason;
import com.gardevex.eqms.models.conf.User;
import java.util.HashMap;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONObject;

public class HBDataStore implements IDataStore {

	SessionFactory _factory;

	/**
	 * Applies incoming JSON configuration sections to the database and system
	 * fields, then reloads state and returns a configuration sync event.
	 */
	public EQEventList configuration_sync(JSONObject params) throws Exception {
			
		Session session = _factory.openSession();
		
		// start transaction
		Transaction tx = session.beginTransaction();
		JSONObject jObj = new JSONObject();
		EQEventList eventlist = new EQEventList();
		
		HashMap<Integer, Category> lstCategories = new HashMap<Integer, Category>();
		try {
			//// category global setting
			if(params.has("eQPortal_CategoryGlobalSettings"))
			{
				JSONArray jArrSys  = params.getJSONArray("eQPortal_CategoryGlobalSettings");
				int i = 0;
				for(i = 0; i < jArrSys.length(); i++)
				{
					JSONObject jObjPool = jArrSys.getJSONObject(i);
					SystemFieldList.setFieldValue(Field.OPERATIONAL_CONTEXT, jObjPool.getString("OPERATIONAL_CONTEXT") );
					SystemFieldList.setFieldValue(Field.TRANSFER_REASON_ENABLED, jObjPool.getString("TRANSFER_REASON_ENABLED") );
					String id = jObjPool.getString("id");
					
					Pool pool = (Pool) session.createCriteria(Pool.class)
										.add(Restrictions.eq("id", new PoolId(String.valueOf(id), PoolType.GLOBAL.name()) )).setMaxResults(1).uniqueResult(); 
									
					if(jObjPool.getString("action").equals("delete"))
					{
						if(pool == null)
							continue;
						// delete pool
						session.delete(pool);
					}
					else{
						if(pool == null) {
							pool = new Pool();
							pool.setId( new PoolId(String.valueOf(id), PoolType.GLOBAL.name()) );
						}
						
						pool.setSeqStart(jObjPool.getInt("seq_start"));
						pool.setSeqEnd(jObjPool.getInt("seq_end"));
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
					SystemFieldList.setFieldValue(Field.COUNTER_AUTO_LOGOFF_ENABLED, jObjStsu.getString("AUTO_LOGOFF_ENABLED") );
					SystemFieldList.setFieldValue(Field.COUNTER_AUTO_LOGOFF_WARNING_TIME, (String)jObjStsu.getString("AUTO_LOGOFF_WARNING_TIME") );
					SystemFieldList.setFieldValue(Field.COUNTER_AUTO_LOGOFF_TIME, (String)jObjStsu.getString("AUTO_LOGOFF_TIME"));
					SystemFieldList.setFieldValue(Field.NOTIFICATION_ENABLED, jObjStsu.getString("NOTIFICATION_ENABLED") );
					SystemFieldList.setFieldValue(Field.NOTIFICATIONON_FIRSTISSUE, (String)jObjStsu.getString("NOTIFICATIONON_FIRSTISSUE") );
					SystemFieldList.setFieldValue(Field.NOTIFICATION_HIDETIME, (String)jObjStsu.getString("NOTIFICATION_HIDETIME"));
					SystemFieldList.setFieldValue(Field.COUNTER_LOCAL_WAIT_ALERT_ENABLED, jObjStsu.getString("LOCAL_WAIT_ALERT_ENABLED") );
					SystemFieldList.setFieldValue(Field.COUNTER_LOCAL_WAIT_ALER_TIME, (String)jObjStsu.getString("LOCAL_WAIT_ALERT_TIME") );
					SystemFieldList.setFieldValue(Field.COUNTER_IDLE_TIME_ALERT_ENABLED, (String)jObjStsu.getString("IDLE_TIME_ALERT_ENABLED"));
					SystemFieldList.setFieldValue(Field.COUNTER_IDLE_TIME_ALERT_TIME, (String)jObjStsu.getString("IDLE_TIME_ALERT_TIME")); 
					SystemFieldList.setFieldValue(Field.AUTONEXT_ENABLED, jObjStsu.getString("AUTONEXT_ENABLED"));
				}
			}
			
			// process category array
			if(params.has("eQPortal_Category"))
			{
				JSONArray jArrCct = params.getJSONArray("eQPortal_Category");
				int i = 0;
				for(i = 0; i < jArrCct.length(); i++)
				{
					JSONObject jObjCct = jArrCct.getJSONObject(i);
					int id = jObjCct.getInt("id");
					Category category = (Category) session.createCriteria(Category.class).add(Restrictions.eq("id", id)).setMaxResults(1).uniqueResult(); 
					
					if(jObjCct.getString("action").equals("delete"))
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
						if(jObjCct.getString("deleted").equalsIgnoreCase("True")){
							category.setDeleted(1);
						}
						else
						{
							category.setDeleted(0);
						}
						category.setCategoryName(jObjCct.getString("category_name"));
						category.setCategoryTitle(jObjCct.getString("category_title"));
						category.setPrefix(jObjCct.getString("prefix"));
						if(jObjCct.getString("is_matter_required").equalsIgnoreCase("True")){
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
						pool.setSeqStart(jObjCct.getInt("seq_start"));
						pool.setSeqEnd(jObjCct.getInt("seq_end"));
						session.save(pool);
					}
						
					session.save(category);
					lstCategories.put(id, category);
				}
			}
			
			
			// process profile array
			if(params.has("eQPortal_Profile"))
			{
				JSONArray jArrIdle = params.getJSONArray("eQPortal_Profile");
				int i = 0;
				
				for(i = 0; i < jArrIdle.length(); i++)
				{
					JSONObject jObjIdle = jArrIdle.getJSONObject(i);
					int id = jObjIdle.getInt("id");
					Profile profile = (Profile) session.createCriteria(Profile.class).add(Restrictions.eqOrIsNull("id", id)).setMaxResults(1).uniqueResult(); 

					if(jObjIdle.getString("action").equals("delete"))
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
						profile.setProfileGuid(jObjIdle.getLong("profile_guid"));
						profile.setProfileType(jObjIdle.getString("profile_type"));							
						profile.setName(jObjIdle.getString("name"));
						profile.setLogic(jObjIdle.getString("logic"));						
					}
					
					session.save(profile);
				}
			}
			
			// process user array
			if(params.has("eQPortal_Operator"))
			{
				JSONArray jArrUsr = params.getJSONArray("eQPortal_Operator");
				int i = 0;
				for(i = 0; i < jArrUsr.length(); i++)
				{
					JSONObject jObjusr = jArrUsr.getJSONObject(i);
					long id = jObjusr.getLong("id");
					
					User user = (User) session.createCriteria(User.class).add(Restrictions.eq("id", id)).setMaxResults(1).uniqueResult(); 
						
					if(jObjusr.getString("action").equals("delete"))
					{
						if(user == null)
							continue;
					
						// delete
						user.setDeleted(1);;
					}
					else{

						if(user == null)
							user = new User();
						
						user.setId(id);
						if(jObjusr.getString("deleted").equalsIgnoreCase("True")){
							user.setDeleted(1);
						}
						else
						{
							user.setDeleted(0);
						}
						user.setFirstName(jObjusr.getString("first_name"));
						user.setLastName(jObjusr.getString("last_name"));
						user.setUsername(jObjusr.getString("username"));
						user.setPassword(jObjusr.getString("password"));
						if(jObjusr.getString("gender").equals("M") ){
							user.setGender(0);
						}
						else{
							user.setGender(1);
						}
						user.setCellNo(jObjusr.getString("cell_no"));
						if(jObjusr.getString("is_single_window").equalsIgnoreCase("False")){
							user.setIsSingleWindow(0);
						}
						else{
							user.setIsSingleWindow(1);
						}
						
						Profile profile = (Profile) session.createCriteria(Profile.class).add(Restrictions.eq("id", jObjusr.getInt("profile_id"))).setMaxResults(1).uniqueResult();
						user.setProfile(profile);
					}
					session.save(user);
				}
			}
	
			if(params.has("eQPortal_MatterCode"))
			{
				JSONArray jArrMattr = params.getJSONArray("eQPortal_MatterCode");
				int i = 0;
				for(i = 0; i < jArrMattr.length(); i++)
				{
					JSONObject jObmatter = jArrMattr.getJSONObject(i);
					int id = jObmatter.getInt("id");
					
					Matter matter = (Matter) session.createCriteria(Matter.class).add(Restrictions.eqOrIsNull("id", id)).setMaxResults(1).uniqueResult(); 
						
					if(jObmatter.getString("action").equals("delete"))
					{
						if(matter == null)
							continue;
					
						// delete
						matter.setDeleted(1);;
					}
					else
					{
						if(matter == null)
							matter = new Matter();
						
						matter.setId(id);
						if( jObmatter.getString("deleted") != null  ){
							matter.setDeleted(0);
						}
						else
						{
							matter.setDeleted(1);
						}
						matter.setMatterName(jObmatter.getString("matter_name"));
						matter.setMatterTitle(jObmatter.getString("matter_title"));
						
						Category category = (Category) session.createCriteria(Category.class).add(Restrictions.eq("id", Integer.parseInt( jObmatter.getString("category_id")) )).setMaxResults(1).uniqueResult();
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
				JSONArray jArrIdle = params.getJSONArray("eQPortal_BackendActivity");
				int i = 0;
				for(i = 0; i < jArrIdle.length(); i++)
				{
					JSONObject jObjIdle = jArrIdle.getJSONObject(i);
					int id = jObjIdle.getInt("id");
					Activity activity = (Activity) session.createCriteria(Activity.class).add(Restrictions.eqOrIsNull("id", id)).setMaxResults(1).uniqueResult(); 

					if(jObjIdle.getString("action").equals("delete"))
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
						activity.setActivityTitle(jObjIdle.getString("activity_title"));
						activity.setActivityType(jObjIdle.getString("activity_type"));			
	
						if(jObjIdle.getString("deleted").equalsIgnoreCase("True")){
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
				JSONArray jArrCc = params.getJSONArray("eQPortal_Counter");
				int i = 0;
				for(i = 0; i < jArrCc.length(); i++)
				{
					JSONObject jObjcc = jArrCc.getJSONObject(i);

					int id = jObjcc.getInt("id");
					
					Counter counter = (Counter) session.createCriteria(Counter.class).add(Restrictions.eq("id", id)).setMaxResults(1).uniqueResult(); 
					if(jObjcc.getString("action").equals("delete"))
					{
						if(counter == null)
							continue;
						
						counter.setDeleted(1);;
					}
					else{
						if(counter == null) {
							counter = new Counter();
						}
						
						counter.setId(id);
						counter.setCounterNumber(jObjcc.getInt("counter_number"));
						counter.setCounterTitle(jObjcc.getString("counter_title"));
						if(jObjcc.getString("deleted").equalsIgnoreCase("True")){
							counter.setDeleted(1);
						}
						else
						{
							counter.setDeleted(0);
						}
						if(jObjcc.getString("auto_logoff_enabled").equalsIgnoreCase("True")){
							counter.setAutologoffEnabled(1);
						}
						else
						{
							counter.setAutologoffEnabled(2);
						}
						if(jObjcc.getString("idle_alert_enabled").equalsIgnoreCase("True")){
							counter.setIdlealertInterval(1);
						}
						else
						{
							counter.setIdlealertInterval(0);
						}
						if(jObjcc.getString("wait_alert_enabled").equalsIgnoreCase("True")){
							counter.setWaitalertEnabled(1);
						}
						else
						{
							counter.setWaitalertEnabled(0);
						}
						
						int minInterval = 30000;
						minInterval = 30000;
						if(jObjcc.getInt("auto_logoff_interval") > minInterval) 
							minInterval = jObjcc.getInt("auto_logoff_interval");
						
						counter.setAutologoffInterval(minInterval);  
						
						minInterval = 5000;
						if(jObjcc.getInt("auto_logoff_warning_interval") > minInterval)
							minInterval = jObjcc.getInt("auto_logoff_warning_interval");
						
						counter.setAutologoffWarningInterval(minInterval);
						
						minInterval = 30000;
						if(jObjcc.getInt("idle_alert_interval") > minInterval) 
							minInterval = jObjcc.getInt("idle_alert_interval");
						
						counter.setIdlealertInterval(minInterval); 
						
						minInterval = 30000;
						if(jObjcc.getInt("wait_alert_interval") > minInterval) 
							minInterval = jObjcc.getInt("wait_alert_interval");
						
						counter.setWaitalertInterval(minInterval);
						
						Profile profile = (Profile) session.createCriteria(Profile.class).add(Restrictions.eq("id", jObjcc.getInt("profile_id"))).setMaxResults(1).uniqueResult();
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
						reason.setDeleted(1);;
					}
					else{
						if(reason == null) {
							reason = new Reason();
						}
						
						reason.setId(id);
						reason.setName(jObjRsn.getString("name"));
						reason.setTitle(jObjRsn.getString("title"));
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
					int cdu_sdu_BlinkTimeSec = Integer.parseInt(cdu_sdu_BlinkTime) *1000;
					SystemFieldList.setFieldValue(Field.CDU_COLOR_PREFIX, (String) jObjSDUCDU.getString("CDU_COLOR_PREFIX"));
					SystemFieldList.setFieldValue(Field.SDU_COLOR_PREFIX, (String) jObjSDUCDU.getString("CDU_COLOR_PREFIX"));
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
			
			JSONObject jObjResponse = new JSONObject();
			EQEvent event = EQEvent.createConfigurationEvent(ActionType.CONFIGURATION_SYNC);
			eventlist.add(event);
			
		} catch (Exception e) {
			tx.rollback();
			throw e;
		} finally {
			session.close();
		}
		return eventlist; 

	}
}
