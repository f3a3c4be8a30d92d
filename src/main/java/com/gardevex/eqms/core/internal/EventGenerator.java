/*
 * Runs registered event criteria in an endless loop. Once a second it takes a snapshot of the
 * keyed criteria table and executes each criterion. Any event list a criterion produces goes to
 * the EventObserver singleton, and criteria that report themselves finished are dropped. Other
 * code registers, resets or removes criteria by key, and because run never returns it needs a
 * thread of its own.
 */
package com.gardevex.eqms.core.internal;

import com.gardevex.eqms.core.Global;

import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class EventGenerator implements Runnable{
	private static EventGenerator _instance = null;
	private static final Logger log = Logger.getLogger(EventGenerator.class.getName()); 
	/**
	 * Keyed by a name the caller chooses, and registering again under an existing key replaces the
	 * earlier criterion.
	 */
	private Hashtable<String, IEventCriteria> _lstCriterias; 
	
	private EventGenerator(){
		_lstCriterias = new Hashtable<String, IEventCriteria>();
	}
	
	public static EventGenerator getInstance(){
		if(_instance == null)
			_instance = new EventGenerator();
		return _instance;
	}

	public void registerCriteria(String key, IEventCriteria criteria){
		_lstCriterias.put(key,criteria);
	}
	
	public void resetCriteria(String key){
		IEventCriteria criteria = _lstCriterias.get(key);
		if(criteria != null){
			criteria.reset();
		}
	}

	public void unRegisterCriteria(String key){
		_lstCriterias.remove(key);
	}
	
	public void run() {
		while(true){
			Hashtable<String, IEventCriteria> lstCriterias = null;				
			// Work on a snapshot so criteria may be registered or removed while iterating
			synchronized (_lstCriterias) {
				lstCriterias = (Hashtable<String, IEventCriteria>) _lstCriterias.clone();			
			}
			Iterator<String> iter = lstCriterias.keySet().iterator();
			while(iter.hasNext()){
				String key = iter.next();
				IEventCriteria criteria = lstCriterias.get(key);				
				if(criteria != null){
					try{
						EQEventList eventlist = criteria.execute();
						if(eventlist != null){
							try{
								EventObserver.getInstance().notifyAllEvents(eventlist);
							}catch(Exception e){
								log.error("Caught exception: " + Global.getStackTrace(e)); 
							}
						}
						if(criteria.getIsFinished()){
							_lstCriterias.remove(key);
						}
					}catch (Exception e) {
						log.error("Caught exception: " + Global.getStackTrace(e)); 
					}
				}
			}			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log.error("Caught exception: " + Global.getStackTrace(e));
			}
		}		
	}
}
