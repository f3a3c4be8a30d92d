/*
 * A process-wide registry of devices keyed by a string, backed by a Hashtable and created on the
 * first getInstance call.
 */
package com.gardevex.eqms.core.internal;

import com.gardevex.eqms.core.models.EQDevice;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class DeviceList
{	
	private static final Logger log = Logger.getLogger(DeviceList.class.getName());
	private Hashtable<String, EQDevice> _htDeviceData = new Hashtable<String, EQDevice>();
	private static DeviceList _instance;
	
	public static DeviceList getInstance() {
		if(_instance == null)
			_instance = new DeviceList();
		
		return _instance;
	}
	
	public void put(String key, EQDevice device) {
		// Reads the device data before storing, so a null device, or one whose getDeviceData
		// returns null, throws and is not added.
		log.info("Device Info: "+device.getDeviceData().getRespChannel()+" "+device.getDeviceData().getIpAddr()+" "+device.getDeviceData().getMacAddr()+" "+device.getLastBeatTime());
		_htDeviceData.put(key, device);
	}
	
	public EQDevice get(String key) {
		return _htDeviceData.get(key);
	}
	
	public void remove(String key) {
		if(_htDeviceData.containsKey(key))
			_htDeviceData.remove(key);
	}
	
	/**
	 * Returns the live table, so changes made through it alter the registry.
	 */
	public Hashtable<String, EQDevice> get() {
		return _htDeviceData;
	}
}
