/*
 * Keeps values by string key in a Hashtable, shared through the lazily created getInstance object.
 * get and getJsonObject return null for an absent key.
 */
package com.gardevex.eqms.core.models;

import java.util.Hashtable;

import org.json.JSONObject;

public class DataCache {

	/** Cached data by key */
	private Hashtable<String,Object> _htDataCache;
	private static DataCache _instance = null;
	
	public DataCache() {
		_htDataCache = new Hashtable<String,Object>();
	}
	
	public static DataCache getInstance() {
		if(_instance == null)
			_instance = new DataCache();
		return _instance;
	}
	
	public void put(String key, Object value) {
		_htDataCache.put(key, value);
	}
	
	public Object get(String key) {
		if(_htDataCache.containsKey(key))
				return _htDataCache.get(key);
		return null;
	}
	
	/**
	 * The stored value is cast, so a key holding anything other than a JSONObject throws
	 * ClassCastException.
	 */
	public JSONObject getJsonObject(String key) {
		if(_htDataCache.containsKey(key))
				return (JSONObject) _htDataCache.get(key);
		return null;
	}
	
	public void remove(String key) {
		if(_htDataCache.containsKey(key))
			_htDataCache.remove(key);
	}
	
}
