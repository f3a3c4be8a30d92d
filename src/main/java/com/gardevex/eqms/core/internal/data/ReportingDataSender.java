package com.gardevex.eqms.core.internal.data;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.comm.MessageObject;
import com.gardevex.eqms.core.process.Processor;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ReportingDataSender {

	/**
	 * 
	 * Data info for subscription
	 *
	 */
	public class DataInfo {

		private final String _id;
		private long start_id = 0, count;
		private int data_rate = 0;
		private String response_channel = "";
		private String topic = "";
		private Boolean history = false;
		private Boolean ready = true;

		public DataInfo(String id) {
			this._id = id;
		}

		public String getId() {
			return this._id;
		}
	}

	private static ReportingDataSender _instance = null;
	private static final Logger log = Logger.getLogger(ReportingDataSender.class.getName());
	private HashMap<String, DataInfo> _htHistoryDataInfo, _htLiveDataInfo;
	private Thread _threadLive;
	private Thread _threadHistory;

	private ReportingDataSender() throws Exception {
		this._htHistoryDataInfo = new HashMap<String, ReportingDataSender.DataInfo>();
		this._htLiveDataInfo = new HashMap<String, ReportingDataSender.DataInfo>();
	}

	/**
	 * Get single ton instance of the object
	 */
	public static ReportingDataSender getInstance() throws Exception {
		if (_instance == null) {
			_instance = new ReportingDataSender();
		}

		return _instance;
	}

	/**
	 * Add subscription
	 * 
	 * @param startId
	 * @param responseChannel
	 * @param topic
	 * @param data_rate
	 * @param history
	 */
	public DataInfo add(long startId, String responseChannel, String topic, int data_rate, Boolean history) {
		DataInfo datainfo = new DataInfo(responseChannel);

		// A non-positive start id begins at 1; otherwise the given id is taken as already
		// delivered, so sending resumes at the next one (start 40 sends from 41).
		if (startId <= 0)
			startId = 1;
		else
			startId += 1;

		datainfo.start_id = startId;
		// count is the next event id to send and only moves forward from start_id.
		datainfo.count = datainfo.start_id;
		datainfo.history = history;
		datainfo.data_rate = data_rate;
		datainfo.response_channel = responseChannel;
		datainfo.topic = topic;

		// The response channel is the key, so a second subscription on the same channel and mode
		// replaces the first. Each map is changed under the lock its sender thread copies it in.
		if (history) {
			synchronized (this._htHistoryDataInfo) {
				this._htHistoryDataInfo.put(datainfo.getId(), datainfo);
			}
		} else {
			synchronized (this._htLiveDataInfo) {
				this._htLiveDataInfo.put(datainfo.getId(), datainfo);
			}
		}

		return datainfo;
	}

	/**
	 * Remove subscription
	 * 
	 * @param id
	 */
	public void remove(String id, Boolean data_history) {
		if (data_history) {
			synchronized (this._htHistoryDataInfo) {
				this._htHistoryDataInfo.remove(id);
			}
		} else {
			synchronized (this._htLiveDataInfo) {
				this._htLiveDataInfo.remove(id);
			}
		}
	}

	/**
	 * Marks a subscription ready again after _send paused it for having a data rate of zero or
	 * less.
	 */
	public void refresh(String id, Boolean data_history) {
		DataInfo dataInfo = null;

		if (data_history) {
			synchronized (this._htHistoryDataInfo) {
				dataInfo = this._htHistoryDataInfo.get(id);
			}
		} else {
			synchronized (this._htLiveDataInfo) {
				dataInfo = this._htLiveDataInfo.get(id);
			}
		}

		if (dataInfo != null) {
			dataInfo.ready = true;
		}
	}

	/**
	 * Live data sender
	 */
	Runnable liveDataSender = new Runnable() {

		public void run() {

			while (true) {
				// Works on a copy so the map can change while events are published outside the
				// lock.
				HashMap<String, DataInfo> htDataInfo = new HashMap<String, ReportingDataSender.DataInfo>();

				synchronized (ReportingDataSender.this._htLiveDataInfo) {
					htDataInfo.putAll(ReportingDataSender.this._htLiveDataInfo);
				}

				for (DataInfo dataInfo : htDataInfo.values()) {
					if (!dataInfo.ready) {
						continue;
					}

					_send(dataInfo);
				}

				try {

					Thread.sleep(100);

				} catch (InterruptedException e) {
				}
			}
		}
	};

	/**
	 * History data sender
	 */
	Runnable historyDataSender = new Runnable() {

		@Override
		public void run() {

			while (true) {
				HashMap<String, DataInfo> htDataInfo = new HashMap<String, ReportingDataSender.DataInfo>();

				synchronized (_htHistoryDataInfo) {
					htDataInfo.putAll(_htHistoryDataInfo);
				}

				for (DataInfo dataInfo : htDataInfo.values()) {
					if (!dataInfo.ready) {
						continue;
					}

					_send(dataInfo);

					// A history subscription is dropped once its count passes lastClosedID, so it
					// ends after catching up rather than following live events.
					synchronized (Global.lastClosedID) {
						if (dataInfo.count > Global.lastClosedID) {
							try {
								remove(dataInfo._id, true);
							} catch (Exception e) {
								log.error(e.getMessage());
							}
						}
					}
				}

				try {

					Thread.sleep(100);

				} catch (InterruptedException e) {
				}
			}
		}
	};

	/**
	 * Send reporting data
	 * 
	 * @param dataInfo
	 */
	private void _send(DataInfo dataInfo) {
		// History subscriptions read up to lastClosedID; live ones read up to
		// lastPublishedEventID.
		long end_id = Global.lastClosedID;

		/*
		 * Get end data id based on dataInfo history
		 */
		if (dataInfo.history) {
			end_id = Global.lastClosedID;
		} else {
			synchronized (Global.lastPublishedEventID) {
				end_id = Global.lastPublishedEventID;
			}
		}

		// Sends at most data_rate events per pass, from count up to end_id inclusive. With count
		// 5, end_id 20 and rate 3, events 5, 6 and 7 go out and count becomes 8.
		if (dataInfo.count <= end_id) {
			int data_rate = dataInfo.data_rate;

			while (dataInfo.count <= end_id) {
				// A rate of zero or less sends nothing and parks the subscription as not ready
				// until refresh is called.
				if (data_rate <= 0) {
					dataInfo.ready = false;
					return;
				}

				try {
					JSONObject jObj = Processor.getInstance().getDataStore().getEventById(dataInfo.count);

					// Ids with no stored event are skipped, but count still moves past them.
					if (jObj != null) {

						jObj.put("history", dataInfo.history);
						MessageObject msgObject = new MessageObject("1", "publish", dataInfo.response_channel, jObj,
								dataInfo.topic);
						Processor.getInstance().getCommunicator().publish(msgObject);
					}

					dataInfo.count = dataInfo.count + 1;
					data_rate--;
					log.info("dataInfo => " + dataInfo.topic + " " + dataInfo.count);
				} catch (Exception e) {
					// count stays, so this id is tried again on the thread's next pass
					log.error("Caught exception: " + Global.getStackTrace(e));
					break;
				}
			}
		}
	}

	/**
	 * Start data sender
	 */
	public void start() {
		// Each call creates and starts two new threads; both loop forever with a 100 ms pause
		// between passes.
		this._threadLive = new Thread(liveDataSender);
		this._threadLive.setName("ReportingDataSender[Live]");
		this._threadHistory = new Thread(historyDataSender);
		this._threadHistory.setName("ReportingDataSender[History]");

		this._threadLive.start();
		this._threadHistory.start();
	}
}
