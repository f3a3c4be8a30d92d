/*
 * Reads system settings from DataCache, where each is stored under "SYSTEM_" plus the field's
 * name, e.g. SYSTEM_AUDIO_ON. Each getter takes a default value. When the cached value cannot be
 * used, the getter writes the default to the data store through setFieldValue and returns it.
 */
package com.gardevex.eqms.core.models;

import com.gardevex.eqms.core.process.Processor;

/**
 * List of system fields to get system data from cache
 *
 */
public class SystemFieldList {
	public enum Field {
		MAX_WAIT_TIME,
		RESET_DAY,
		BRANCH_OPEN_TIME_HOUR,
		BRANCH_OPEN_TIME_MINUTE,
		BRANCH_CLOSE_TIME_HOUR,
		BRANCH_CLOSE_TIME_MINUTE,
		RESET_TIME_MINUTE,
		RESET_TIME_HOUR,
		SDU_BLINK_TIME,
		CDU_BLINK_TIME,
		DISPLAY_TIME,
		AUDIO_ON,
		AUDIO_LANG,
		LAST_RESET_DATE,
		HEARTBEAT_INTERVAL,
		LAST_SYNC_ID,
		SDU_COUNT,
		CDU_COUNT,
		SDU_COLOR_TICKETNUM,
		SDU_COLOR_COUNTERNUM,
		SDU_COLOR_PREFIX,
		CDU_COLOR_TICKETNUM,
		CDU_COLOR_PREFIX,
		CDU_COLOR_DASHES,
		CDU_ACTIVITY_TITLE,
		SDU_COLOR_DASHES,
		SDU_COLOR_ARROW,
		SDU_LOCATION_ARROW,
		OPERATIONAL_CONTEXT,
		RENEW_TICKETNUMBER_ON_TRANSFER,
		AUTO_NEXT,
		PRIORITY_START_TIME_HOUR,
		PRIORITY_END_TIME_HOUR,
		PRIORITY_START_TIME_MINUTE,
		PRIORITY_END_TIME_MINUTE,
		COUNTER_AUTO_LOGOFF_ENABLED,
		COUNTER_AUTO_LOGOFF_WARNING_TIME,
		COUNTER_AUTO_LOGOFF_TIME,
		NOTIFICATION_ENABLED,
		NOTIFICATION_HIDETIME,
		NOTIFICATIONON_FIRSTISSUE,
		COUNTER_LOCAL_WAIT_ALERT_ENABLED,
		COUNTER_LOCAL_WAIT_ALER_TIME,
		COUNTER_IDLE_TIME_ALERT_ENABLED,
		COUNTER_IDLE_TIME_ALERT_TIME,
		AUTONEXT_ENABLED,
		TICKET_NUMBER_DIGITS,
		DASHES_NOSHOW_TICKETNOTFOUND,
		TRANSFER_REASON_ENABLED,
		HARDWARE_TYPE
	}
	
	/**
	 * Only an absent key falls back to the default; a present value is cast to String as it is.
	 */
	public static String getFieldValue(Field field, String defaultValue){
		Object obj = DataCache.getInstance().get("SYSTEM_"+field.name());
		if(obj == null) {
			setFieldValue(field, defaultValue);
			return defaultValue;
		} else {
			return (String) obj;
		}
		
	}
	
	/**
	 * Any failure falls back to the default, whether the key is absent or its text won't parse.
	 * For example, a cached "abc" with default 30 stores and returns 30.
	 */
	public static int getFieldValueInt(Field field, int defaultValue){
		try{
			String str = DataCache.getInstance().get("SYSTEM_"+field.name()).toString();
			
			return Integer.parseInt(str);
		} catch (Exception ex) {
			setFieldValue(field, String.valueOf(defaultValue));
			return defaultValue;
		}
	}

	public static Long getFieldValueLong(Field field, Long defaultValue){
		try{

			String str = DataCache.getInstance().get("SYSTEM_"+field.name()).toString();

			return Long.parseLong(str);
		} catch (Exception ex) {
			setFieldValue(field, String.valueOf(defaultValue));
			return defaultValue;
		}
	}

	/**
	 * Exceptions from the data store are swallowed, so a failed write goes unreported and the
	 * getter still returns its default.
	 */
	public static void setFieldValue(Field field, String value){
		try{
			Processor.getInstance().getDataStore().setSystemField(field, value);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * parseBoolean never throws, so only an absent key falls back to the default. Any text other
	 * than true, in any letter case, reads as false.
	 */
	public static boolean getFieldValueBoolean(Field field, boolean defaultValue){
		try{

			String str = DataCache.getInstance().get("SYSTEM_"+field.name()).toString();

			return Boolean.parseBoolean(str);
		} catch (Exception ex) {
			setFieldValue(field, String.valueOf(defaultValue));
			return defaultValue;
		}
	}
}
