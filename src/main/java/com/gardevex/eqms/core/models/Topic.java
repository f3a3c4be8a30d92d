package com.gardevex.eqms.core.models;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.comm.MessageObject;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.Publication;
import com.gardevex.eqms.core.process.Processor;

import java.sql.SQLException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Holds the pending state of one topic: an overwrite topic keeps only the latest event, other
 * topics queue every event until publish drains them.
 */
public class Topic {

	public enum TopicName {
		TICKET_ISSUE, COUNTER_STATUS, SYSTEM_EVENTS, EVENTS, CONFIGURATION_UPDATE,HEARTBEAT, COUNTER_STREAMING
	}

	private static final Logger log = Logger.getLogger(Topic.class.getName());

	private TopicName _topicName;
	private volatile Boolean _published;
	private volatile EQEvent _event;
	private Boolean _overwrite;
	private Queue<EQEvent> _queueEvents;
	private List<Publication> _publicationListRecent;

	public Topic(TopicName topicName, Boolean overwrite) {
		_topicName = topicName;
		_published = true;
		_overwrite = overwrite;
		// A queue exists only when overwrite is false; _publish relies on that by checking
		// _overwrite before _queueEvents.
		if (!_overwrite)
			_queueEvents = new ArrayBlockingQueue<EQEvent>(1000);
	}

	public String getName() {
		return _topicName.name();
	}

	public void update(EQEvent event) {
		// Locks the topic, as _publish does when it marks the topic published, so an event stored
		// here is never marked published before it is sent.
		synchronized (this) {
			if (_overwrite)
				_event = event;
			else
				_queueEvents.add(event);
			_published = false;
		}
	}

	/**
	 * Returns true when a queued event was taken or an overwrite event was published, false when
	 * nothing was pending.
	 */
	public boolean publish()
			throws JSONException, SQLException, Exception {
		EQEvent event;
		if (_overwrite) {
			if (_event != null) {
				// The stored event is kept after publishing, so it is sent again only after update
				// marks the topic unpublished.
				return _publish(!_published, _event); // Publish
			}
		} else {
			synchronized (_queueEvents) {
				event = _queueEvents.poll();
			}
			if (event == null)
				return false;
			// Drains the queue fully; events added while draining are picked up by the same loop.
			// Every queued event is still to be sent, whatever happened to the one before it.
			do {
				_publish(true, event); // Publish
				synchronized (_queueEvents) {
					event = _queueEvents.poll();
				}
			} while (event != null);
			return true;
		}
		return false;
	}

	/**
	 * Publishes the last event of an overwrite topic again, even when it was published already.
	 */
	public boolean rePublish() throws JSONException, SQLException, Exception {
		return _event != null && _publish(true, _event);
	}

	/**
	 * Fetches the publications for one event and sends each; returns false without doing anything
	 * when toPublish is false.
	 */
	private Boolean _publish(boolean toPublish, EQEvent event)
			throws JSONException, SQLException, Exception {

		// Publish only if there is a new update
		if (toPublish) {

			Global.setTraceTime("getPublication");
			if (_topicName == TopicName.EVENTS)
				synchronized (TopicName.EVENTS) {
					Global.lastPublishedEventID = event.getId();
				}

			try {
				_publicationListRecent = Processor.getInstance().getDataStore().getPublication(_topicName, event);
			} catch (Exception e1) {
				log.error("Caught exception: " + e1.getMessage() + " at " + Global.getStackTrace(e1));
				// A failed lookup marks the topic published, so an overwrite event is not retried
				// until the next update.
				synchronized (this) {
					if (!_overwrite || event == _event)
						_published = true;
				}
				return false;
			}

			if (event.getCounterData() != null)
				log.info("getPublication => [" + event.getActionType() + " " + event.getObjectType() + " "
						+ event.getCounterData().getCounter().getCounterNumber() + "] "
						+ Global.getTraceTimeDiff("getPublication"));
			else
				log.info("getPublication => [" + event.getActionType() + " " + event.getObjectType() + "] "
						+ Global.getTraceTimeDiff("getPublication"));

			if (_publicationListRecent != null)
				for (Publication publication : _publicationListRecent) {
					MessageObject respObj = new MessageObject("0", "publish", "",
							publication.getContent().put("event_id", publication.getEvent().getId())
									.put("event_name", publication.getEvent().getActionType().name())
									.put("object_type", publication.getEvent().getObjectType())
									.put("event_time",
											Global.getFormatedDate(publication.getEvent().getTime(),
													"yyyy-MM-dd HH:mm:ss")),
							publication.getTopic());

					Processor.getInstance().getCommunicator().publish(respObj);
				}

			// Stays unpublished while queued events remain, and while a newer event has overwritten
			// the one just sent.
			synchronized (this) {
				if (!_overwrite && _queueEvents != null && _queueEvents.size() > 0) {
					_published = false;
				} else if (!_overwrite || event == _event)
					_published = true;
			}

			return true;
		}

		return false;
	}

}
