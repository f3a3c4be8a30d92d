/*
 * Holds the single Processor, which ties together the communicator, data store and command
 * handler. That instance is made once through createInstance and fetched anywhere through
 * getInstance. start first starts the data store and then the communicator, stopping with false if
 * either fails. It then launches the heart, event generator, publishers and reporting sender.
 * Last, it creates the per-type queues and the pool of Process workers. process routes an incoming
 * message into the queue named by its type, so it only accepts messages after start has filled the
 * queue map.
 */
package com.gardevex.eqms.core.process;

import com.gardevex.eqms.core.comm.ICommunicator;
import com.gardevex.eqms.core.comm.MessageObject;
import com.gardevex.eqms.core.front.HardwarePublisher;
import com.gardevex.eqms.core.front.Heart;
import com.gardevex.eqms.core.front.ICommand;
import com.gardevex.eqms.core.front.Publisher;
import com.gardevex.eqms.core.internal.EventGenerator;
import com.gardevex.eqms.core.internal.IDataStore;
import com.gardevex.eqms.core.internal.data.ReportingDataSender;
import com.gardevex.eqms.core.models.SystemFieldList;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class Processor {
	// - Member Data

	// Pool
	private int processPoolSize = 4;
	/**
	 * Set only by createInstance; until then getInstance throws.
	 */
	private static Processor _instance = null;

	// Data
	private ICommunicator _communicator = null;
	private IDataStore _datastore = null;
	private ICommand _command = null;

	private HashMap<String, Queue<MessageObject>> _queueForProcess;
	private EventGenerator _eventGenerator;
	private Publisher _publisher;
	private HardwarePublisher _hwPublisher;
	private Heart _heart;
	private ReportingDataSender _reportingDataSender;

	private final ExecutorService _esProcess;

	private Thread _threadEventGenerator, _threadPublisher, _threadHWPublisher, _threadHeart;
	private static final Logger log = Logger.getLogger(Processor.class.getName());

	private Processor(ICommunicator communicator, IDataStore datastore, ICommand command) throws Exception {

		_communicator = communicator;
		_datastore = datastore;
		_command = command;
		_queueForProcess = new HashMap<String, Queue<MessageObject>>();
		// The pool size is read here, so changing processPoolSize later does not resize the pool.
		// Each worker holds its thread permanently because Process.run never returns.
		_esProcess = Executors.newFixedThreadPool(processPoolSize);
	}

	public static Processor createInstance(ICommunicator communicator, IDataStore datastore, ICommand command)
			throws Exception {
		// A second call throws and leaves the first instance in place.
		if (_instance == null) {
			_instance = new Processor(communicator, datastore, command);
			return _instance;
		} else
			throw new Exception("Processor instance is already created.");
	}
	
	public static Processor getInstance() throws Exception {
		if (_instance != null)
			return _instance;
		else
			throw new Exception("Processor instance should be created first.");
	}
	
	public final IDataStore getDataStore() {
		return _datastore;
	}
	public final ICommand getCommand() {
		return _command;
	}
	
	public final ICommunicator getCommunicator() {
		return _communicator;
	}

	public Boolean start() throws Exception {

		if (!_datastore.start()) {
			log.error("DataStore initialization failed.");
			return false;
		}
		log.info("DataStore initialized.");

		if (!_communicator.start()) {
			log.error("Communicator initialization failed.");
			return false;
		}
		log.info("Communicator initialized.");

		int heartbeat = SystemFieldList.getFieldValueInt(SystemFieldList.Field.HEARTBEAT_INTERVAL, 10000);
		// A configured value of 3000 becomes 10000, while 5000 and above are kept. 10000 is also
		// passed as the fallback when the field has no value.
		heartbeat = ((heartbeat<5000)?10000:heartbeat); // Set default value for heartbeat if less than 5 sec
		_heart = Heart.getInstance();
		_heart.setBeatInterval(heartbeat);
		_threadHeart = new Thread(_heart);
		_threadHeart.setName("Heart");
		_threadHeart.start();
		log.info("Heart initialized.");
		
		_eventGenerator = EventGenerator.getInstance();
		_threadEventGenerator = new Thread(_eventGenerator);
		_threadEventGenerator.setName("EventGenerator");
		_threadEventGenerator.start();
		log.info("EventGenerator initialized.");

		_publisher = Publisher.getInstance();
		_threadPublisher = new Thread(_publisher);
		_threadPublisher.setName("Publisher");
		_threadPublisher.start();
		log.info("Publisher initialized.");

		_hwPublisher = HardwarePublisher.getInstance();
		_threadHWPublisher = new Thread(_hwPublisher);
		_threadHWPublisher.setName("HWPublisher");
		_threadHWPublisher.start();
		log.info("H/W Publisher initialized.");

		_reportingDataSender = ReportingDataSender.getInstance();
		_reportingDataSender.start();
		log.info("Reporting Data Sender initialized.");

		// Each queue is bounded at 10000 messages.
		_queueForProcess.put("heartbeat", new ArrayBlockingQueue<MessageObject>(10000));
		_queueForProcess.put("command", new ArrayBlockingQueue<MessageObject>(10000));
		
		// The first process serves heartbeats, the rest serve commands
		for (Integer i = 1; i <= processPoolSize; i++) {
			// With a pool of 4, worker 1 serves the heartbeat queue and workers 2 to 4 share the
			// command queue.
			if(i==1)
				_esProcess.execute(new Process(this, i.toString(), _queueForProcess.get("heartbeat")));
			else
				_esProcess.execute(new Process(this, i.toString(), _queueForProcess.get("command")));
		}
		log.info("Process Pool initialized.");
		return true;
	}

	public Boolean process(MessageObject reqObj) {

		synchronized (_queueForProcess) {
			// The only keys are "heartbeat" and "command", and only after start has run; before
			// that, every message returns false.
			if (!_queueForProcess.containsKey(reqObj.getType())) { // Unknown type
				return false;
			} else {
				Queue<MessageObject> queue = _queueForProcess.get(reqObj.getType());
				// ArrayBlockingQueue.add throws IllegalStateException once 10000 messages are
				// waiting, and that exception propagates out of this method.
				queue.add(reqObj);
			}
		}

		return true;
	}

}
