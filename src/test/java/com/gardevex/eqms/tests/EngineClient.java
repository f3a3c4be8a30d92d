package com.gardevex.eqms.tests;

import com.gardevex.eqms.core.front.Command;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EventObserver;
import com.gardevex.eqms.core.process.Processor;
import com.gardevex.eqms.impl.HBDataStore;
import com.gardevex.eqms.impl.RMQCommunicator;
import com.gardevex.eqms.models.conf.SystemField;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONObject;

/**
 * A client of the engine, as a device talks to it: requests to exchange eq.request, replies and
 * publications on its own queue. The first client in a JVM starts the engine behind the licence
 * check, with the calls that EQMS.main makes after it.
 */
public class EngineClient implements AutoCloseable {

	/** A message that arrived on the client's queue. */
	public static class Message {
		public final String type, id, routingKey;
		public final JSONObject body;

		Message(String type, String id, String routingKey, JSONObject body) {
			this.type = type;
			this.id = id;
			this.routingKey = routingKey;
			this.body = body;
		}
	}

	private static boolean engineStarted;

	public static synchronized void startEngine() throws Exception {
		if (engineStarted) return;
		// The flag is set before the work, so if anything below throws, later calls return at once
		// and no second start is tried.
		engineStarted = true;
		// The displays of this machine (the stand-in at /dev/ttyUSB0, two hall display lines) and the
		// shortest heartbeat interval.
		HibernateUtil util = new HibernateUtil();
		// The fields are written before the engine is built, so it reads them at start; this
		// session factory serves only that write and is closed.
		try (Session session = util.sessionFactory.openSession()) {
			Transaction tx = session.beginTransaction();
			for (String[] field : new String[][] { { "HARDWARE_TYPE", "ARMBOX" }, { "SDU_COUNT", "2" }, { "HEARTBEAT_INTERVAL", "5000" } }) {
				SystemField systemField = new SystemField();
				systemField.setId(field[0]);
				systemField.setValue(field[1]);
				session.saveOrUpdate(systemField);
			}
			tx.commit();
		} finally {
			util.sessionFactory.close();
		}
		HBDataStore datastore = new HBDataStore("127.0.0.1", 3306, "eqms",
				System.getenv().getOrDefault("EQMS_DB_USER", "root"), System.getenv().getOrDefault("EQMS_DB_PASSWORD", ""));
		RMQCommunicator communicator = new RMQCommunicator("127.0.0.1", 5672,
				System.getenv().getOrDefault("EQMS_RMQ_USER", "eqms"), System.getenv().getOrDefault("EQMS_RMQ_PASSWORD", "RMQ_PASSWORD"));
		if (!Processor.createInstance(communicator, datastore, new Command()).start())
			throw new IllegalStateException("engine did not start");
	}

	/** The daily reset, as the loop in EQMS.main runs it. */
	public static void dailyReset() throws Exception {
		((HBDataStore) Processor.getInstance().getDataStore()).reset();
		// The store is reset before SYSTEM_RESET is announced, so observers run after the reset.
		EventObserver.getInstance().notifyEvent(EQEvent.createSystemEvent(EQEvent.ActionType.SYSTEM_RESET, null));
	}

	public final String queue = "test." + UUID.randomUUID();
	private final Connection connection;
	private final Channel channel;
	private final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());

	public EngineClient() throws Exception {
		this(true);
	}

	private EngineClient(boolean withEngine) throws Exception {
		if (withEngine) startEngine();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		factory.setUsername("eqms");
		factory.setPassword("RMQ_PASSWORD");
		connection = factory.newConnection();
		channel = connection.createChannel();
		Map<String, Object> args = new HashMap<String, Object>();
		// The broker deletes the queue after 10 s unused, so queues of clients that died do not
		// pile up.
		args.put("x-expires", 10000);
		channel.queueDeclare(queue, false, false, false, args);
		// Auto-acknowledged; every delivery is kept until take removes it, and each body must be
		// JSON.
		channel.basicConsume(queue, true, new DefaultConsumer(channel) {
			@Override
			public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) {
				received.add(new Message(props.getType(), props.getMessageId(), envelope.getRoutingKey(),
						new JSONObject(new String(body))));
			}
		});
	}

	/** Sends a raw request body and returns the reply (type reply or error) to it. */
	public Message send(String type, String body) throws Exception {
		String id = UUID.randomUUID().toString();
		AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().type(type).messageId(id).replyTo(queue).build();
		channel.basicPublish("eq.request", "req.default", props, body.getBytes());
		// Replies arrive with the queue name as routing key, which keeps a publication that shares
		// the id from being taken as the reply.
		Message reply = take(m -> id.equals(m.id) && queue.equals(m.routingKey), 20000);
		if (reply != null) return reply;
		throw new AssertionError("no reply to " + body);
	}

	/** Sends an action with its params and returns the reply. */
	public Message request(String type, String action, JSONObject params) throws Exception {
		return send(type, new JSONObject().put("action", action).put("params", params).toString());
	}

	/** Returns the reply's body; fails when it is an error. */
	public JSONObject command(String action, JSONObject params) throws Exception {
		Message m = request("command", action, params);
		if (!"reply".equals(m.type)) throw new AssertionError(action + " answered " + m.body);
		return m.body;
	}

	/** Returns the error code that the action answers; fails when it is not an error. */
	public String error(String action, JSONObject params) throws Exception {
		Message m = request("command", action, params);
		if (!"error".equals(m.type)) throw new AssertionError(action + " answered " + m.body);
		return m.body.getString("code");
	}

	/** Takes the first message that matches, waiting for it at most timeoutMillis; null if none. */
	public Message take(Predicate<Message> match, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		// A do-while, so even a timeout of 0 or less checks once.
		do {
			// Iterating a synchronizedList needs its lock held by hand; removing the match keeps
			// it from being returned twice.
			synchronized (received) {
				for (Iterator<Message> it = received.iterator(); it.hasNext();) {
					Message m = it.next();
					if (match.test(m)) {
						it.remove();
						return m;
					}
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Takes the first publication on the topic, waiting for it at most timeoutMillis. */
	public Message publication(String topic, long timeoutMillis) throws InterruptedException {
		return take(m -> topic.equals(m.routingKey), timeoutMillis);
	}

	public void bind(String topic) throws Exception {
		// Only publications made after the bind arrive; earlier ones are not replayed.
		channel.queueBind(queue, "eq.publish", topic);
	}

	public JSONObject logon(String accessKey) throws Exception {
		return command("SECURITY_LOGON", new JSONObject().put("access_key", accessKey).put("ip_addr", "127.0.0.1")
				.put("mac_addr", "00:00:00:00:00:01").put("session_id", 1).put("device_type", "TEST")
				.put("clientlib_version", "1").put("application_version", "1").put("session_key", queue));
	}

	/**
	 * By hand: "engine" starts the engine behind the licence check and keeps it running; TYPE
	 * ACTION PARAMS [SECONDS] sends one request as a client, prints the reply, then prints what
	 * arrives on the client's queue for that many seconds.
	 */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("engine")) {
			startEngine();
			Thread.currentThread().join();
		}
		// Without the engine: this talks to one already running, such as one started with
		// "engine".
		try (EngineClient client = new EngineClient(false)) {
			Message reply = client.request(args[0], args[1], new JSONObject(args[2]));
			System.out.println(reply.type + " " + reply.body);
			long end = System.currentTimeMillis() + 1000L * (args.length > 3 ? Integer.parseInt(args[3]) : 0);
			// end minus now may fall to zero or below; take still checks once, so every message
			// already queued prints.
			for (Message m; (m = client.take(any -> true, end - System.currentTimeMillis())) != null;)
				System.out.println(m.routingKey + " " + m.type + " " + m.body);
		}
		System.exit(0);
	}

	@Override
	public void close() throws Exception {
		// Closing the connection closes its channel; the queue itself is left to expire.
		connection.close();
	}
}
