/*
 * Connects to a RabbitMQ broker, feeds incoming request messages to the Processor and sends
 * replies and topic publications back out. start() must run first: it opens the connection and the
 * shared _channel, declares the request exchange, queue and consumer and the topic exchange, and
 * only then starts the worker thread that runs run(). run() blocks on each delivery, wraps it in a
 * MessageObject, passes it to Processor and answers through reply() when processing rejects or
 * throws. publish(), createChannel(), createBinding() and removeBinding() work against the topic
 * exchange, where client queues are bound by topic name.
 */
package com.gardevex.eqms.impl;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;
import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.comm.ICommunicator;
import com.gardevex.eqms.core.comm.MessageObject;
import com.gardevex.eqms.core.internal.ErrorMessage;
import com.gardevex.eqms.core.models.Topic;
import com.gardevex.eqms.core.process.Processor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class RMQCommunicator implements ICommunicator {
	private static final Logger log = Logger.getLogger(RMQCommunicator.class.getName());

	/**
	 * The queue name is also the routing key that binds it to the request exchange in start().
	 */
	private final String _requestQueue = "req.default";
	private final String _exchangeRequest = "eq.request";
	private final String _exchangePublish = "eq.publish";

	/**
	 * Created in the constructor but started only at the end of start(), so run() finds _consumer
	 * and _channel already set.
	 */
	Thread _threadCommunicator;

	ConnectionFactory _factory;
	Connection _connection;
	Channel _channel;
	/**
	 * Null until start() succeeds; run() drains it.
	 */
	QueueingConsumer _consumer;
	
	String _host;
	String _username;
	String _password;
	int _port;
		
	public RMQCommunicator(String host, int port, String username, String password) 
			throws IOException {
		_host=host;
		_port=port;
		_username=username;
		_password=password;
		
		// This object is the thread's target, so starting the thread executes run(); the thread is
		// not started here.
		_threadCommunicator=new Thread(this);
		_threadCommunicator.setName("Communicator");
		
	}

	@Override
	public void run() {
		log.info(" [*] Waiting for messages.");
		
		// wait for next message
		while (true) {
			try {
				// get message
				QueueingConsumer.Delivery delivery = _consumer.nextDelivery();
				AMQP.BasicProperties props = delivery.getProperties();

				// build message object
				String message = new String(delivery.getBody());
				// The reply-to property becomes the response channel that reply() later publishes
				// to.
				MessageObject msgObj = new MessageObject(
					props.getMessageId(), 
					props.getType(), 
					props.getReplyTo(),
					message
				);
					
				// process message
				try {
					// False means the processor rejected the message; the error reply reuses the
					// request id so the sender can match it to its request.
					if (!Processor.getInstance().process(msgObj)) {
						// send error if message is invalid
						
						// build response message
						ErrorMessage errorMessage = ErrorMessage.getErrorMessageObj("MESSAGE_INVALID");
						MessageObject repObj = new MessageObject(
								msgObj.getId(), "error", msgObj.getResponseChannel(), errorMessage.getJsonObject());
	
						// send response
						reply(repObj,msgObj);					
					}
				}
				catch (Exception ex) {
					log.error("Caught exception: " + Global.getStackTrace(ex));
					// send error if processing fatal
					// build response message
					ErrorMessage errorMessage = ErrorMessage.getErrorMessageObj("SYSTEM_TOO_MUCH_STRESS");
					MessageObject repObj = new MessageObject(
							msgObj.getId(), "error", msgObj.getResponseChannel(), errorMessage.getJsonObject());


					// send response
					reply(repObj,msgObj);
					// Skips the debug log below, so messages that threw are never logged as
					// received.
					continue;
				}
	
				// Reached for both accepted and rejected messages.
				log.debug(" [x] Received '" + message + "'");
			}
			catch (ShutdownSignalException e) {
				log.error("Caught exception: " + Global.getStackTrace(e));
				log.error("Communicator has stopped.");
				// TODO: find out what happened
				System.exit(0);
				break;
			}
			catch (ConsumerCancelledException e) {
				log.error("Caught exception: " + Global.getStackTrace(e));
				log.error("Communicator has stopped.");
				// TODO: find out what happened
				System.exit(0);
				break;
			}
			catch (InterruptedException e) {
				log.error("Caught exception: " + Global.getStackTrace(e));
				log.error("Communicator has stopped.");
				// TODO: find out what happened
				System.exit(0);
				break;
			}
			catch (Exception e) {
				// Any other failure is only logged and the loop waits for the next delivery.
				log.error("Caught exception: " + Global.getStackTrace(e));
			}
		}
	}

	@Override
	public void stop() {
		
	}

	@Override
	public void reply(MessageObject repObj, MessageObject reqObj) {
		
		try {
			
			// Only the id and the type are carried in the reply properties.
			AMQP.BasicProperties props = new AMQP.BasicProperties
					.Builder()
				    .messageId(repObj.getId())
				    .type(repObj.getType())
				    .build();
			
			// The empty exchange name is the broker's default exchange, which routes by queue
			// name, so the response channel must be the exact name of the sender's queue; content
			// that is not a JSONObject fails the cast.
			_channel.basicPublish("",repObj.getResponseChannel(), props, 
					((JSONObject)repObj.getContent()).toString(0).getBytes());
			
			log.debug(" [x] Reply '" + repObj.getContent().toString() + "'");			
		}
		catch ( Exception e) {
			// Failures are logged and swallowed, so the caller gets no signal that the reply was
			// lost.
			log.error("Caught exception: " + Global.getStackTrace(e));
		}
		
	}

	@Override
	public Boolean publish(MessageObject msgObj) {
		
		try {
			// Any other message type is refused with false before anything is sent.
			if (!msgObj.getType().equals("publish") 
					&& !msgObj.getType().equals("heartbeat")) return false;
			
			AMQP.BasicProperties props = new AMQP.BasicProperties
					.Builder()
				    .messageId(msgObj.getId())
				    .type(msgObj.getType())
				    .build();
			

			// Routed by the message's topic on the topic exchange, so every queue bound to that
			// topic through createBinding() receives a copy.
			_channel.basicPublish(_exchangePublish,msgObj.getTopic(), props, 
					((JSONObject)msgObj.getContent()).toString(0).getBytes());
			
			log.debug("Publish "
					+ msgObj.getTopic() + " => "
					+ Global.getFormatedDateTimeMilli());
			
			log.debug(" [x] Publish [" + msgObj.getTopic() + "]'" + msgObj.getContent().toString() + "'");
		}
		catch ( Exception e) {
			log.error("Caught exception: " + Global.getStackTrace(e));
			// False also covers broker errors, not just a wrong type.
			return false;
		}
		
		return true;
	}

	@Override
	public void createChannel(String channel_id) throws IOException {
	
		// create new life channel, expiring when unused for 10 seconds
		Map<String, Object> args = new HashMap<String, Object>();
		// The broker deletes the queue after 10000 ms with no consumers or use; it is non-durable,
		// non-exclusive and not auto-deleted.
		args.put("x-expires", 10000);
		_channel.queueDeclare(channel_id, false, false, false, args);		
		// bind life channel with hearbeat topic
		createBinding(channel_id, Topic.TopicName.HEARTBEAT.name());		
	}

	@Override
	public void destroyChannel(String channel_id) throws IOException {
		
	}

	@Override
	public void createBinding(String channel_id, String topic_id) 
			throws IOException {

		try {
			// create local copy of channel
			Channel tmpChannel = _connection.createChannel();
			// bind channel to topic
			tmpChannel.queueBind(channel_id, _exchangePublish, topic_id);
			tmpChannel.close();
			
			log.debug(channel_id + " binded with topic " + topic_id);
		} catch (Exception e) {
			log.error("Caught exception: " + Global.getStackTrace(e));
			// the caller learns that the queue is not bound
			throw e;
		}
	}

	@Override
	public void removeBinding(String channel_id, String topic_id) 
			throws IOException {
		// create local copy of channel
		Channel tempChannel = _connection.createChannel();
		// unbind channel from topic
		tempChannel.queueUnbind(channel_id, _exchangePublish, topic_id);
		tempChannel.close();		
		
		log.debug(channel_id + " unbinded from topic " + topic_id);
	}

	@Override
	public Boolean start() {
		
		try {
			try {
				// A fixed 2-second pause before connecting; an interruption just ends the pause
				// early.
				Thread.sleep(2000);
			} catch (InterruptedException e) {}
			// create connection
			_factory = new ConnectionFactory();
			_factory.setHost(_host);
			_factory.setUsername(_username);
			_factory.setPassword(_password);
			_factory.setPort(_port);
	
			_connection = _factory.newConnection();
			_channel = _connection.createChannel();
	
			// setup channel for request message
			_channel.exchangeDeclare(_exchangeRequest, "direct", false, true, null);
			// Non-durable, non-exclusive and auto-deleted after its last consumer leaves.
			_channel.queueDeclare(_requestQueue, false, false, true, null);
			_channel.queueBind(_requestQueue, _exchangeRequest, _requestQueue);
	
			_consumer = new QueueingConsumer(_channel);
			// Auto-ack: the broker counts each message as delivered as soon as it is sent to the
			// consumer.
			_channel.basicConsume(_requestQueue, true, _consumer);
	
			// setup channel for publish message
			_channel.exchangeDeclare(_exchangePublish, "topic", false);
	
			// Started last, once the consumer is attached.
			_threadCommunicator.start();
		}
		catch ( IOException e) {
			// Only IOException is caught here; the connection, if one was opened, is aborted.
			log.error("Caught exception: " + Global.getStackTrace(e));
			// a connection opened before the failure is not left behind
			if (_connection != null)
				_connection.abort();
			return false;
		}
		
		return true;
	}


}
