/*
 * Gathers process-wide static helpers and state: a license-based soft TSU allowance cached after
 * its first successful lookup, stack-trace and date formatting, and a builder of word patterns for
 * numbers. It also provides named elapsed-time tracing, an opening-hours check and ticket number
 * formatting. Opening hours and ticket digit count are read from SystemFieldList on every call,
 * with built-in defaults, and the trace timers share one static map.
 */
package com.gardevex.eqms.core;

import com.gardevex.eqms.core.internal.License;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.models.data.TicketData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class Global {
    
	// ------------------------------------------- System State

	public static enum SystemState {
		INITIALIZING,
		OPERATING,
		CONFIGURING,
		HOLDED,
	}
	
	private static final Logger log = Logger.getLogger(Global.class.getName());
	/**
	 * -1 means not loaded or the lookup failed; getAllowedSTSU retries on each call while it stays
	 * -1.
	 */
	private static int _allowedTSUs = -1;
	
	public static int getAllowedSTSU(){
		
		// On Windows the license is never read and the count is fixed at 10000; elsewhere a
		// License exception is logged and -1 is returned.
		if(System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") < 0){
			if(_allowedTSUs == -1){
				try {
					License license = new License();
					_allowedTSUs = license.getTotalAllowedSoftTSU();
					log.info("Total Allowed TSU = " + _allowedTSUs);
				} catch (Exception e) {
					log.error("Caught exception: "+ Global.getStackTrace(e));
				}
			}
		}else{
			_allowedTSUs = 10000;
		}
		
		return _allowedTSUs;
	}
	
	// --------------------------------------- Global Functions 
	
	public static final String getStackTrace(Exception e) {
	    StringWriter stringWriter = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(stringWriter);
	    e.printStackTrace(printWriter);
	    return stringWriter.toString();
	}
	
	public static final String getStackTrace(Throwable e) {
		StringWriter stringWriter = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(stringWriter);
	    e.printStackTrace(printWriter);
	    return stringWriter.toString();
	}
	
	public static String getFormatedDate(Date date, String dateFormat){
		DateFormat formatter = new SimpleDateFormat(dateFormat);
		return formatter.format(date);
	}
	
	public static String getFormatedDateTime(){
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date currentDateTime = new Date(System.currentTimeMillis());
		return formatter.format(currentDateTime);
	}

	public static String getFormatedDateTimeMilli(){
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		Date currentDateTime = new Date(System.currentTimeMillis());
		return formatter.format(currentDateTime);
	}
	
	/**
	 * Splits num into place values, least significant first, and builds prefix+value+suffix words,
	 * e.g. 345 gives "p300s p40s p5s". If the tens digit is 1 (or always for URDU) tens and units
	 * merge into one word, e.g. 315 gives "p300s p15s". A place value of 0 has no word, e.g. 105
	 * gives "p100s p5s", and num 0 yields "".
	 */
	public static String getNumberToTextPattern(String prefix,int num,String suffix,String lang) {
		
		// Digits go in least significant first, so index i is the power of ten; num 0 leaves the
		// list empty.
		ArrayList<Integer> list = new ArrayList<Integer>();
		while (num != 0) {
		    int mod = num % 10;
		    num /= 10;
		    list.add(mod);
		}
		String finalres = "";
		Boolean mod100 = false;
		if(lang.equals("URDU"))
			mod100=true;
		for(int i = 0; i<list.size() ;i++){
			int mod = list.get(i);
			int r = (int) (mod * Math.pow(10, i));
			// The merged tens word replaces finalres outright, dropping the units word added at i
			// == 0; with URDU this happens even when the tens digit is 0.
			if(i ==1 && (mod == 1 || mod100) ){
				r += list.get(i-1);
				finalres = r == 0 ? "" : prefix + r + suffix;
			}else if (r != 0) {
				// Each new word goes in front with a space after it, so a result ending in an
				// unmerged units word keeps a trailing space, e.g. 5 gives "p5s ".
				finalres = prefix + r + suffix + " " + finalres;
			}
		}
		return finalres;
		
	}
	static HashMap<String, Long > _htTraceTime = new HashMap<String, Long>();
	public static void  setTraceTime(String key){
		
		_htTraceTime.put(key, System.currentTimeMillis());
	}
	/**
	 * Formats the time since setTraceTime(key) as a UTC clock time, e.g. 3,723,456 ms gives
	 * "01:02:03:456 +0000", then restarts the timer for the next lap. A day or more wraps, as the
	 * pattern has no day field; an unknown key fails on unboxing and returns "" without starting a
	 * timer.
	 */
	public static String  getTraceTimeDiff(String key){
		
		DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS Z");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Long t = _htTraceTime.get(key);
		 	String diff = formatter.format(new Date(System.currentTimeMillis() - t));
		 	setTraceTime(key);
		 	return diff;
		}catch (Exception e) {
				return "";
		}
	}

	
	/**
	 * Both limits are today with only hour and minute from settings (defaults 09:00 and 23:59).
	 * True when now lies strictly between them or equals the open instant exactly; a close time
	 * earlier than the open time leaves no span between them.
	 */
	public static Boolean isBranchOpened(){
    	Calendar now = Calendar.getInstance();
    	Calendar branch_open_time = Calendar.getInstance();
    	branch_open_time.set(Calendar.HOUR_OF_DAY, SystemFieldList.getFieldValueInt(SystemFieldList.Field.BRANCH_OPEN_TIME_HOUR, 9));
    	branch_open_time.set(Calendar.MINUTE, SystemFieldList.getFieldValueInt(SystemFieldList.Field.BRANCH_OPEN_TIME_MINUTE, 0));
    	
    	Calendar branch_close_time = Calendar.getInstance();
    	branch_close_time.set(Calendar.HOUR_OF_DAY, SystemFieldList.getFieldValueInt(SystemFieldList.Field.BRANCH_CLOSE_TIME_HOUR, 23));
    	branch_close_time.set(Calendar.MINUTE, SystemFieldList.getFieldValueInt(SystemFieldList.Field.BRANCH_CLOSE_TIME_MINUTE, 59));
    	
    	if((now.after(branch_open_time) && now.before(branch_close_time)) || now.equals(branch_open_time)) {
    		return true;
    	} else {
    		return false;
    	}
	}
	
	/**
	 * Zero-pads to TICKET_NUMBER_DIGITS (default 4) and never cuts longer numbers. Ticket 7 with
	 * prefix "A" gives "A-0007"; with an empty prefix it gives the category name plus "-0007", or
	 * "0007" when excludeCategory is set.
	 */
	public static String getFormatedTicketNumber(TicketData ticketData, boolean excludeCategory) {
		String ticketNumberFormated = "";
		int digits = SystemFieldList.getFieldValueInt(SystemFieldList.Field.TICKET_NUMBER_DIGITS, 4);
		String ticketNumberPadded = String.format("%0"+digits+"d", ticketData.getTicketNumber());
		if(!ticketData.getTicketPrefix().equals("")) { 
			ticketNumberFormated = ticketData.getTicketPrefix() + "-" + ticketNumberPadded;
		} else {
			if(!excludeCategory) {
				ticketNumberFormated = ticketData.getCategory().getCategoryName() + "-" + ticketNumberPadded;
			} else {
				ticketNumberFormated = ticketNumberPadded;
			}
		}
		
		return ticketNumberFormated;
	}
	
	// --------------------------------------- System Specific Data

	public static Long lastPublishedEventID = new Long(0);
	public static Long lastClosedID = new Long(0);
	public static Boolean closingMode = false;
	public static String voicePrefix = "/eq/media/sound/english/";
	public static String voiceSuffix = ".mp3";
	public static String chimeBell = "/eq/media/sound/english/chime.mp3 ";
	public static String ticketNoVoice = "/eq/media/sound/english/ticketno.mp3 ";
	public static String counterNoVoice = "/eq/media/sound/english/counter.mp3 ";
}
