/*
 * Replays stored events, by id, to a response channel in the background. A caller registers a
 * range with add, keeps the returned DataInfo, and later passes its id to remove. start launches a
 * sender thread. Every 200 ms that thread copies the registered entries under a lock and publishes
 * each stored event from the entry's next id up to its end id, through the processor's
 * communicator. The thread never removes entries itself: a finished entry stays until remove is
 * called, and is skipped because its count has passed its end id.
 */
package com.gardevex.eqms.core.internal;

import com.gardevex.eqms.core.comm.MessageObject;
import com.gardevex.eqms.core.process.Processor;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class HistoryDataSender {

    /**
     * One replay request. count is the next id to fetch; after add, only the sender thread
     * advances it.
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
    private static HistoryDataSender _instance = null;
    private static final Logger log = Logger.getLogger(HistoryDataSender.class.getName());

    /**
     * Registered entries keyed by DataInfo id. This map is also the monitor that add, remove and
     * the sender's snapshot synchronize on.
     */
    private HashMap<String, DataInfo> _htDataInfo = new HashMap<String, DataInfo>();
    private Thread _threadPublish;

    private HistoryDataSender() throws Exception {
    }

    public static HistoryDataSender getInstance() throws Exception {
        if (_instance == null) {
            _instance = new HistoryDataSender();
        }
        return _instance;
    }

    /**
     * startId is treated as the last id already seen, so replay starts after it. For example 10
     * gives 11, and 0 or less gives 1.
     */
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
            datainfo.count = datainfo.start_id;
            // For add(10, 15), count starts at 11 and the thread fetches ids 11 to 15, five
            // lookups. An endId below the computed start gives an empty range, which the thread
            // skips.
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
                    // The loop works on a copy, so add and remove can change the shared map during
                    // a pass. An entry removed mid-pass may still be processed in that pass,
                    // because the copy holds the same DataInfo objects.
                    HashMap<String, DataInfo> htDataInfo = new HashMap<String, DataInfo>();
                    synchronized (_htDataInfo) {
                        htDataInfo.putAll(_htDataInfo);
                    }
                    for (DataInfo datainfo : htDataInfo.values()) {
                        if (datainfo.count <= datainfo.end_id) {
                            // The inner loop runs until the range is done or a fetch or publish
                            // throws. A throw leaves this entry for the next pass and moves on to
                            // the other entries.
                            while (datainfo.count <= datainfo.end_id) {
                                try {
                                    // Missing ids (null) are skipped but still counted. On an
                                    // exception count does not advance, so the same id is retried
                                    // on the next pass.
                                    JSONObject jObj = Processor.getInstance().getDataStore().getEventById(datainfo.count);
                                    if (jObj != null) {
                                        MessageObject msgObject = new MessageObject("1", "publish", datainfo.response_channel, jObj, datainfo.topic);
                                        Processor.getInstance().getCommunicator().publish(msgObject);
                                    }
                                    datainfo.count++;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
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
