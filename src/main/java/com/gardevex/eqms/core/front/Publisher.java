/*
 * Holds one Topic per topic name and publishes them from a polling loop. add forwards an event to
 * its topic's update. run, every 100 ms, copies the topic map under a lock, calls publish on each
 * topic and logs those that return true. rePublish parses the part of a dotted topic string before
 * the first dot as a topic name and asks that topic to publish again. One instance is built on the
 * first getInstance call.
 */
package com.gardevex.eqms.core.front;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.models.Topic;
import com.gardevex.eqms.core.models.Topic.TopicName;

import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class Publisher implements Runnable {
	private static final Logger log = Logger.getLogger(Publisher.class.getName());
	private HashMap<TopicName, Topic> _htTopics = new HashMap<TopicName,Topic>();
	
	private static Publisher _instance;
	private Publisher() throws Exception {
		_htTopics.put(TopicName.COUNTER_STATUS, new Topic(TopicName.COUNTER_STATUS, true));
		_htTopics.put(TopicName.TICKET_ISSUE, new Topic(TopicName.TICKET_ISSUE, false));
		_htTopics.put(TopicName.EVENTS, new Topic(TopicName.EVENTS, false));
		_htTopics.put(TopicName.SYSTEM_EVENTS, new Topic(TopicName.SYSTEM_EVENTS, false));
		_htTopics.put(TopicName.CONFIGURATION_UPDATE, new Topic(TopicName.CONFIGURATION_UPDATE, false));
	}
	public static Publisher getInstance() throws Exception {
		if(_instance == null)
		   _instance = new Publisher();
		return _instance;
	}
	
	/**
	 * Only the five names registered in the constructor are in the map, and any other name gets
	 * null from it.
	 */
	public void add(TopicName topicName, EQEvent event) {
		_htTopics.get(topicName).update(event);
	}
	
	public void rePublish(String topic) throws JSONException, SQLException, Exception {
		
		TopicName topicName = null;
		if(topic.contains(".")) {
			// Example: "TICKET_ISSUE.abc" gives "TICKET_ISSUE"; valueOf throws
			// IllegalArgumentException when the prefix matches no constant.
			String tname = topic.substring(0, topic.indexOf('.'));
			topicName = TopicName.valueOf(tname);
		}
		if(topicName == null)
			return;
		
		if(_htTopics.containsKey(topicName)) {
			_htTopics.get(topicName).rePublish();
		}
	}
	
	@Override
	public void run() {

		while(true) {
			try {
				
				HashMap<TopicName, Topic> htTopics;
				synchronized(_htTopics) {
					htTopics = (HashMap<TopicName, Topic>) _htTopics.clone();
				}
				if(htTopics != null) {
					for ( Topic topic : htTopics.values()) {
						if(topic.publish()) {
							log.debug(topic.getName()+" is published.");	
						}
					}
				}
				Thread.sleep(100);
			}
			// an interrupt stops the publisher
			catch(InterruptedException e) {
				return;
			}
			catch(Exception e) {
				// Other failures are logged, and the loop keeps running on the next pass.
				log.error("Caught exception: "+Global.getStackTrace(e));
			}
		}
		
	}
	
}
