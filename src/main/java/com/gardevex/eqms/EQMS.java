/*
 * Starts the engine: it refuses a second instance by binding a local server socket, writes its
 * version to a file, exits if the license count is -1, then starts a Processor over the data store
 * and communicator it builds. Once started, main stays in a loop that checks the clock every five
 * seconds. It resets the data store and broadcasts a SYSTEM_RESET event once a day at the
 * configured hour and minute. It also does this once at startup when the last stored reset is a
 * day or more behind schedule.
 */
package com.gardevex.eqms;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.comm.ICommunicator;
import com.gardevex.eqms.core.front.Command;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EventObserver;
import com.gardevex.eqms.core.internal.IDataStore;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.process.Processor;
import com.gardevex.eqms.impl.HBDataStore;
import com.gardevex.eqms.impl.RMQCommunicator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class EQMS {


	// --------------------------------------- Constants

	private static final Logger log = Logger.getLogger(EQMS.class.getName());

	public static final String VERSION ="15.0.9.3";
	private static ServerSocket socket;

	// --------------------------------------- Application's Entry Point

	public static void main(String[] args) throws Exception {

		//Gets version of the JRE
		log.info("Java v"+System.getProperty("java.runtime.version"));

		log.info("Spectra Engine v"+VERSION);

		// Add Server Socket for Single Instance Check
		try
		{
			// Kept in a static field so the port stays bound while this process runs; a second
			// launch gets BindException and exits with status 0, as does any other failure here.
			socket = new ServerSocket(9734, 10, InetAddress.getLocalHost());
		}
		catch (BindException b)
		{
			log.info("Already Running...");
			System.exit(0);
		}
		catch (Exception ex)
		{
			log.info(ex.getMessage());
			System.exit(0);
		}

		File versionFile = null;
		//Check OS Name
		if(System.getProperty("os.name").toUpperCase().contains("WINDOWS")){
			versionFile = new File("version.txt");
		}else{
			//Non-Windows systems
			versionFile = new File("/eq/version.txt");
		}
		try{
			//Create file if not exist
			if(!versionFile.exists()){
				versionFile.createNewFile();
			}
			// The file is overwritten on each start, and a write failure is only logged while
			// startup continues.
			FileWriter fw = new FileWriter(versionFile.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			//Write version to file
			bw.write("Spectra Engine v"+VERSION);
			bw.close();
 
		}catch(IOException ex){
			log.info(ex.getMessage());
			log.info("IO Exception occured while writing version file.");
		}

		
		int nSoftTSUs = Global.getAllowedSTSU();
		if(nSoftTSUs == -1){

			log.info("Invalid License Key Detected....");
			System.exit(1);

		}
		log.info("Total Allowed SoftTSUs are " +nSoftTSUs);

		// The accounts come from the environment; unset, they are the built-in ones.
		IDataStore datastore = new HBDataStore("127.0.0.1", 3306, "eqms",
				System.getenv().getOrDefault("EQMS_DB_USER", "root"), System.getenv().getOrDefault("EQMS_DB_PASSWORD", ""));
		ICommunicator communicator = new RMQCommunicator("127.0.0.1", 5672,
				System.getenv().getOrDefault("EQMS_RMQ_USER", "eqms"), System.getenv().getOrDefault("EQMS_RMQ_PASSWORD", "RMQ_PASSWORD"));


		Processor processor = Processor.createInstance(communicator, datastore, new Command());

		if(!processor.start())
		{
			log.error("Application startup failed. Please check the logs.");
			return;
		}
		log.info("Application successfully started.");

		Boolean doReset = false;

		Calendar now = Calendar.getInstance();
		Calendar last_reset_time = Calendar.getInstance();
		Calendar expected_reset_time = Calendar.getInstance();

    	// With the default "0", the epoch, a first run sees a gap of far more than a day and
    	// resets at once.
    	long lastResetDate = Long.parseLong(SystemFieldList.getFieldValue(SystemFieldList.Field.LAST_RESET_DATE, "0"));

    	last_reset_time.setTimeInMillis(lastResetDate);

    	// Only hour and minute are set (defaults 23:59); seconds and milliseconds stay those of
    	// the current clock, and the step after this moves it back to yesterday's scheduled time.
    	expected_reset_time.set(Calendar.HOUR_OF_DAY, SystemFieldList.getFieldValueInt(SystemFieldList.Field.RESET_TIME_HOUR, 23));
    	expected_reset_time.set(Calendar.MINUTE, SystemFieldList.getFieldValueInt(SystemFieldList.Field.RESET_TIME_MINUTE, 59));

    	expected_reset_time.add(Calendar.DAY_OF_MONTH, -1);

    	log.info("Current time is " + now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH) + " " + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE));
    	log.info("Last Reset time is " + last_reset_time.get(Calendar.YEAR) + "/" + (last_reset_time.get(Calendar.MONTH) + 1) + "/" + last_reset_time.get(Calendar.DAY_OF_MONTH) + " " + last_reset_time.get(Calendar.HOUR_OF_DAY) + ":" + last_reset_time.get(Calendar.MINUTE));
    	log.info("Expected Reset time is " + expected_reset_time.get(Calendar.YEAR) + "/" + (expected_reset_time.get(Calendar.MONTH) + 1) + "/" + expected_reset_time.get(Calendar.DAY_OF_MONTH) + " " + expected_reset_time.get(Calendar.HOUR_OF_DAY) + ":" + expected_reset_time.get(Calendar.MINUTE));

		// Seconds come from the clock when each stamp was made, so stamps a day apart can differ
		// by under 24 hours: stored 23:59:50 two days ago against expected 23:59:10 yesterday
		// gives 86,400,000 − 40,000 + 1000 ms, truncated to 1439 minutes, which still meets the
		// 24*60 − 1 threshold.
		long diff = expected_reset_time.getTime().getTime() - last_reset_time.getTime().getTime() + 1000;
		long diff_minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);

		log.info("Diff. in Last Reset Time and Expected Reset TIme in minutes is " + diff_minutes);

		if(diff_minutes >= (24*60 - 1)) {
			doReset = true;
		}

		while(true) {

			if(doReset) {
				((HBDataStore)datastore).reset();
				EventObserver.getInstance().notifyEvent(EQEvent.createSystemEvent(EQEvent.ActionType.SYSTEM_RESET, null));

				doReset = false;
				// Stores the scheduled time rather than the moment the reset ran, so the next
				// startup check compares like with like.
				SystemFieldList.setFieldValue(SystemFieldList.Field.LAST_RESET_DATE, String.valueOf(expected_reset_time.getTime().getTime()));

				// The two-minute pause carries the loop past the scheduled minute, so the next
				// hour-and-minute match cannot fire a second reset that day.
				Thread.sleep(2*60*1000);
			}

			Thread.sleep(5*1000);

			now = Calendar.getInstance();

	    	if(now.get(Calendar.HOUR_OF_DAY) == expected_reset_time.get(Calendar.HOUR_OF_DAY) && now.get(Calendar.MINUTE) == expected_reset_time.get(Calendar.MINUTE)) {

	        	// Rebuilt for today with freshly read hour and minute, so a changed reset time
	        	// takes effect only after the old one matches once or after a restart.
	        	expected_reset_time = Calendar.getInstance();
	        	expected_reset_time.set(Calendar.HOUR_OF_DAY, SystemFieldList.getFieldValueInt(SystemFieldList.Field.RESET_TIME_HOUR, 23));
	        	expected_reset_time.set(Calendar.MINUTE, SystemFieldList.getFieldValueInt(SystemFieldList.Field.RESET_TIME_MINUTE, 59));

		       	log.info("ReCalc Expected Reset time is " + expected_reset_time.get(Calendar.YEAR) + "/" + (expected_reset_time.get(Calendar.MONTH) + 1) + "/" + expected_reset_time.get(Calendar.DAY_OF_MONTH) + " " + expected_reset_time.get(Calendar.HOUR_OF_DAY) + ":" + expected_reset_time.get(Calendar.MINUTE));

		       	doReset = true;
	    	}

		}

	}

}
