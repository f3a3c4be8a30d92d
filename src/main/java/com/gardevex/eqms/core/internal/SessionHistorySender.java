/*
 * Replays a session's stored events to its response channel, then hands the channel over to live
 * events. add and remove manage the entries. start runs a background thread that, every 200 ms,
 * snapshots the entries and publishes stored events by id, raising each entry's end id to
 * Global.lastPublishedEventID after every send. Once an entry has caught up, the thread binds its
 * response channel to the EVENTS topic. The entry is dropped only if a fresh read of the newest id
 * finds nothing beyond its count, so events published around the binding are still sent.
 */
package com.gardevex.eqms.core.internal;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.comm.MessageObject;
import com.gardevex.eqms.core.models.Topic;
import com.gardevex.eqms.core.process.Processor;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SessionHistorySender {

    /**
     * One session request. count is the next id to send, and end_id is the last id to send, which
     * the thread keeps raising to the newest published id.
     */
    public class DataInfo {
        private final String _id;
        public long start_id = 0;
        public long end_id = 0;
        public String response_channel = "";
        public String topic = "";
        private long count;

        public DataInfo(String id) {
            _id = id;
        }

        public String getId() {
            return _id;
        }
    }
    /**
     * Read and incremented inside the lock in add, so entry ids are "0", "1", "2" and so on, in
     * call order.
     */
    int nextDataInfoId = 0;
    private static SessionHistorySender _instance = null;
    private static final Logger log = Logger.getLogger(SessionHistorySender.class.getName());

    /**
     * Registered entries keyed by DataInfo id. This map is also the monitor that add, remove, the
     * snapshot and the binding step synchronize on.
     */
    private HashMap<String, DataInfo> _htDataInfo = new HashMap<String, DataInfo>();
    private Thread _threadPublish;

    private SessionHistorySender() throws Exception {
    }

    public static SessionHistorySender getInstance() throws Exception {
        if (_instance == null) {
            _instance = new SessionHistorySender();
        }
        return _instance;
    }

    public DataInfo add(long startId, long endId,
                        String responseChannel,
                        String topic
                        ) {

        // Under the lock that the sender thread takes for its snapshot, as remove is.
        synchronized (_htDataInfo) {
            DataInfo datainfo = new DataInfo("" + nextDataInfoId++);
            if (startId <= 0) startId = 1;
            else startId += 1;
            datainfo.start_id = startId;
            // For add(0, 0), the range starts at 1 and is empty, so the first pass skips the
            // replay and goes straight to binding.
            datainfo.count = datainfo.start_id;
            datainfo.end_id = endId;
            datainfo.response_channel = responseChannel;
            datainfo.topic = topic;
            _htDataInfo.put(datainfo.getId(), datainfo);

            return datainfo;
        }
    }

    public void remove(String id) {
        synchronized (_htDataInfo) {
            _htDataInfo.remove(id);
        }
    }

    public void start() {
        // A repeated call finds the thread already set and returns without starting another.
        if (_threadPublish != null) {
            return;
        }
        Runnable sender = new Runnable() {
            public void run() {
                while (true) {
                    HashMap<String, DataInfo> htDataInfo = new HashMap<String, DataInfo>();
                    synchronized (_htDataInfo) {
                        htDataInfo.putAll(_htDataInfo);
                    }
                    // Each entry is replayed, bound and removed within one pass, unless a send
                    // failed or an event came meanwhile: then the next pass goes on from there.
                    for (DataInfo datainfo : htDataInfo.values()) {
                        // the loop below runs until the last published event is reached

                        if (datainfo.count <= datainfo.end_id) {
                            while (datainfo.count <= datainfo.end_id) {
                                try {
                                    JSONObject jObj = Processor.getInstance().getDataStore().getEventById(datainfo.count);
                                    if (jObj != null) {
                                        MessageObject msgObject = new MessageObject("1", "publish", datainfo.response_channel, jObj, datainfo.topic);
                                        Processor.getInstance().getCommunicator().publish(msgObject);
                                        log.info(datainfo.response_channel + " - " + datainfo.count + ".");
                                    }
                                    datainfo.count++;
                                    // Raising end_id after each send lets the loop follow events
                                    // published while it runs. With count 5 and end_id 5, an event
                                    // 6 published meanwhile makes the loop go on to fetch id 6
                                    // after sending 5.
                                    datainfo.end_id = Global.lastPublishedEventID;
                                } catch (Exception e) {
                                    log.info("SessionHistoryException: " + e.getMessage());
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                        // A failed send is retried on the next pass, before the binding.
                        if (datainfo.count <= datainfo.end_id)
                            continue;
                        synchronized(Global.lastPublishedEventID) {
                        }
                        synchronized (_htDataInfo) {
                            // bind the response channel to live events and drop the entry
                            try {
                                // The map's lock is held through this call, so add and remove wait
                                // until it returns. A binding failure is only printed, and the id
                                // check below still decides whether the entry is dropped. An entry
                                // that is kept reaches this call again on a later pass.
                                Processor.getInstance().getCommunicator().createBinding(datainfo.response_channel, Topic.TopicName.EVENTS.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // An event published before the binding took effect is replayed on
                            // the next pass; the entry is dropped once none is left.
                            datainfo.end_id = Global.lastPublishedEventID;
                            // With count 1 and a newest id of 3, the entry stays: the next pass
                            // replays ids 1 to 3 and binds again before it can be dropped.
                            if (datainfo.count > datainfo.end_id)
                                _htDataInfo.remove(datainfo.getId());
                        }

                    }
                    try {
                        // Pauses 200 ms between passes. An interrupt is swallowed and the loop,
                        // which has no exit, carries on.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {

                    }
                }
            }
        };
        _threadPublish = new Thread(sender);
        _threadPublish.start();
    }
}
