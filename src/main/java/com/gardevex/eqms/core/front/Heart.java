/*
 * Periodically publishes a numbered heartbeat message and logs out devices whose own beat time
 * lags too far behind. run calls beat and then sleeps for _beatInterval. beat first checks each
 * registered device against the previous beat time, then records a new beat time and publishes it.
 * beatAck is the reply path: it refreshes the calling device and reports how far its beat time
 * lies from the last published beat.
 */
package com.gardevex.eqms.core.front;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.comm.MessageObject;
import com.gardevex.eqms.core.internal.DeviceList;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.EventObserver;
import com.gardevex.eqms.core.models.EQDevice;
import com.gardevex.eqms.core.models.Topic;
import com.gardevex.eqms.core.process.Processor;
import com.gardevex.eqms.impl.HBDataStore;

import java.util.Collection;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Heart implements Runnable {

	private static Heart _instance = null;
	
	private static final Logger log = Logger.getLogger(Heart.class.getName());
	
	/**
	 * With the default 30000 ms interval and 5000 ms margin, a device times out once it lags by
	 * more than 3 × 35000 = 105000 ms.
	 */
	private int _beatInterval = 30000;
	private int _beatIntervalAckMargin = 5000;
	private long _beatCount = 0;
	private long _lastBeatTime = 0; 
	
	private Heart() {
		_beatCount = 0;
	}
	
	public static Heart getInstance() {
		if(_instance == null) {
			_instance = new Heart();
		}
		return _instance;
	}

	public void setBeatInterval(int beatInterval) {
		_beatInterval = beatInterval;
	}
	
	public int getBeatInterval() {
		return _beatInterval;
	}
	
	public int getBeatIntervalTimeOut() {
		return _beatInterval + _beatIntervalAckMargin;
	}

	@Override
	public void run() {
		while(true) {
			try {
				beat();
				Thread.sleep(_beatInterval);
			} catch (InterruptedException ex) {
				// an interrupt stops the heart
				ex.printStackTrace();
				return;
			} 
		}
	}

	private void beat() {

		try {
			HBDataStore datastore = (HBDataStore) Processor.getInstance().getDataStore();
			
			// Iterates a shallow copy, so additions or removals in the live device table during
			// logout cannot disturb this loop.
			Hashtable<String, EQDevice> ht = (Hashtable<String, EQDevice>) DeviceList.getInstance().get().clone();
			
			Collection<EQDevice> c = ht.values();
			for(EQDevice eqDevice : c) {
				log.debug("LastBeatTime => "+ _lastBeatTime +" Device LastBeatTime => "+ eqDevice.getLastBeatTime() +" Diff => "+ (eqDevice.getLastBeatTime() - _lastBeatTime));
				
				// Compares against the previous beat's time, which is set further down. On the
				// first beat that value is 0, so no device can time out yet.
				if(( _lastBeatTime - eqDevice.getLastBeatTime() ) > (getBeatIntervalTimeOut()*3) ) {					
					try {
						EQEvent event = EQEvent.createHeartEvent(EQEvent.ActionType.HEARTBEAT_ACK_TIMEOUT);
						
						log.debug("Device ID:"+ eqDevice.getDeviceData().getRespChannel() +" => HEARTBEAT_ACK_TIMEOUT");
						
						EventObserver.getInstance().notifyEvent(event);
						
						// need to do a logout
						datastore.security_logout(eqDevice, EQEvent.ActionType.HEARTBEAT_ACK_TIMEOUT.toString());
						
						// delete queue/channel
						Processor.getInstance().getCommunicator().destroyChannel(eqDevice.getDeviceData().getRespChannel());
						
					} catch(Exception ex) {
						log.error("Caught exception: "+Global.getStackTrace(ex));
					}
				}
			}
			
			// Set only after the checks, so the next beat's comparison and beatAck's time_diff
			// both use this value.
			_lastBeatTime = System.currentTimeMillis();
			
			JSONObject reqObj = new JSONObject();
			reqObj.put("beat_time", _lastBeatTime);
			
			// The message id is the pre-incremented count, so the first heartbeat has id 1.
			MessageObject heartbeatObject  = new MessageObject(Long.toString(++_beatCount), "heartbeat", "", reqObj, Topic.TopicName.HEARTBEAT.name());
			Processor.getInstance().getCommunicator().publish(heartbeatObject);
			
		} catch(Exception ex) {
			log.error("Caught exception: "+Global.getStackTrace(ex));
		}
	}
	
	public EQEventList beatAck(String accessKey) throws JSONException {
		
		EQEventList eventlist = new EQEventList();
		EQEvent event;
		
		EQDevice eqDevice = DeviceList.getInstance().get(accessKey);
		// An unknown access key still gets a HEARTBEAT_ACK, but with refreshed 0 and a time_diff
		// measured from the current clock rather than from a device.
		if(eqDevice != null) {
			eqDevice.refresh();
			
			event = EQEvent.createHeartEvent(EQEvent.ActionType.HEARTBEAT_ACK);
			
			eventlist.setResultData(new JSONObject().put("refreshed", 1).put("time_diff", (eqDevice.getLastBeatTime() - _lastBeatTime)));
			
		} else {
			event = EQEvent.createHeartEvent(EQEvent.ActionType.HEARTBEAT_ACK);
			
			eventlist.setResultData(new JSONObject().put("refreshed", 0).put("time_diff", (System.currentTimeMillis() - _lastBeatTime)));
			
		}
		eventlist.add(event);
		
		return eventlist;
	}
	
}
