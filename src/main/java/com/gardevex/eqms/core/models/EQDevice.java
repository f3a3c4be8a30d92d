/*
 * Wraps a device's stored record and adds a heartbeat timestamp. The timestamp starts at
 * construction and moves forward on each refresh. getJsonObject flattens the record and the
 * timestamp into one JSON object.
 */
package com.gardevex.eqms.core.models;

import com.gardevex.eqms.models.data.DeviceData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents EQMS device
 *
 */
public class EQDevice {
	private final DeviceData _deviceData;
	private long _lastBeatTime;

	public EQDevice(DeviceData deviceData) {
		this._deviceData = deviceData;
		this._lastBeatTime = System.currentTimeMillis();
	}

	public long getLastBeatTime() {
		return this._lastBeatTime;
	}

	/**
	 * Update last beat time stamp
	 */
	public void refresh() {
		this._lastBeatTime = System.currentTimeMillis();
	}

	public DeviceData getDeviceData() {
		return this._deviceData;
	}

	public JSONObject getJsonObject() throws JSONException {
		JSONObject jObj = new JSONObject();
		jObj.put("ip_addr", this._deviceData.getIpAddr());
		jObj.put("mac_addr", this._deviceData.getMacAddr());
		jObj.put("session_id", this._deviceData.getSessionId());
		jObj.put("resp_channel", this._deviceData.getRespChannel());
		jObj.put("access_key", this._deviceData.getAccessKey());
		jObj.put("deivce_type", this._deviceData.getDeviceType());
		jObj.put("is_connected", this._deviceData.getIsConnected());
		// Connected time is sent as epoch milliseconds, so getConnectedTime must not return null.
		// The disconnected time is put in unchanged.
		jObj.put("connected_time", this._deviceData.getConnectedTime().getTime());
		jObj.put("dis_conneted_time", this._deviceData.getDisconnectedTime());
		jObj.put("last_beat_time", this.getLastBeatTime());
		return jObj;
	}
}
