/*
 * Runs a worker loop that takes request messages from a shared queue, parses each one's JSON
 * content and calls a method on the command handler chosen by reflection from the message's
 * action. The handler's result, or the error carried by an EQException, becomes the reply JSON.
 * That JSON is sent back through the communicator as either an "error" or a "reply" message.
 * Several workers can share one queue, so each poll is done under a lock on that queue. The loop
 * has no exit condition.
 */
package com.gardevex.eqms.core.process;

import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.comm.MessageObject;
import com.gardevex.eqms.core.front.ICommand;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.internal.EQEventList;
import com.gardevex.eqms.core.internal.EQException;
import com.gardevex.eqms.core.internal.EventObserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Queue;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Process implements Runnable {

	private final Processor _processor;
	/**
	 * Shared with every other Process built on the same queue; each worker polls it while holding
	 * a lock on the queue itself.
	 */
	private final Queue<MessageObject> _queueTasks;
	private static final Logger log = Logger.getLogger(Process.class.getName());

	private final String _id;

	public Process(Processor processor, String processId, Queue<MessageObject> queueForProcess) {

		_processor = processor;
		_queueTasks = queueForProcess;
		_id = processId;
	}

	@Override
	public void run() {

		log.info("Process " + _id + " waiting.");
		while (true) {
			MessageObject reqObj = null;
			JSONObject jRepMsg = null, jReqMsg = null;
			
			// Idle workers poll every 10 ms instead of blocking; an interrupt is only logged, and
			// the loop keeps running.
			if (_queueTasks.isEmpty()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					log.error("Caught exception: " + Global.getStackTrace(e));
				}
				continue;
			}

			// Another worker may empty the queue between the isEmpty check and this poll, so the
			// poll can return null, which the next check handles.
			synchronized (_queueTasks) {
				reqObj = _queueTasks.poll();
			}
			
			if (reqObj != null) {
				try {
					// Each trace key includes the process id, so workers running at the same time
					// time their own requests separately.
					Global.setTraceTime("Process_"+_id);
					
					String content = reqObj.getContent().toString();
					EQEvent.ActionType actionType = null;
					try {
						jReqMsg = new JSONObject(content);
						String action = jReqMsg.get("action").toString();
						// valueOf throws IllegalArgumentException for an unknown action, which is
						// as invalid a message as malformed JSON.
						actionType = EQEvent.ActionType.valueOf(action);
					} catch (JSONException | IllegalArgumentException e) {
						log.error("Caught exception: " + Global.getStackTrace(e));
						throw new EQException("MESSAGE_INVALID");
					} 
 
					// The message type selects the branch. Both branches resolve and invoke the
					// handler method the same way. Only the command branch also notifies observers
					// of the events an EQException carries.
					switch (reqObj.getType()) {
					case "heartbeat":
						try {

							JSONObject jObjParams = jReqMsg.getJSONObject("params");
							ICommand heart = Processor.getInstance().getCommand();
							
							// The action name is lowercased to form the method name, so an action
							// ABC_DEF calls abc_def(JSONObject, String). If no such method exists,
							// the generic catch below turns it into UNKNOWN_EXCEPTION.
							Method method = heart.getClass().getMethod(actionType.toString().toLowerCase(),
									JSONObject.class, String.class);
							EQEventList eventlist = (EQEventList) method.invoke(heart, jObjParams,
									reqObj.getResponseChannel());

							// A null event list leaves jRepMsg null, so no reply is sent for this
							// request.
							if (eventlist != null) {
								jRepMsg = eventlist.getResult();
								EventObserver.getInstance().notifyAllEvents(eventlist);
							}
						} catch (InvocationTargetException e) {
							// Compares the exact class, so a subclass of EQException thrown by a
							// handler is reported as UNKNOWN_EXCEPTION.
							if (e.getTargetException().getClass() == EQException.class) {
								jRepMsg = ((EQException) e.getTargetException()).getErrorMessage().getJsonObject();
				                try
				                {
				                	if (((EQException) e.getTargetException()).getEventList() != null) {
				        				// Copies each key of the event list's result into the
				        				// error JSON. getNames returns null for an empty object,
				        				// which is why keys is checked.
				        				String[] keys = JSONObject.getNames(((EQException) e.getTargetException()).getEventList().getResult());
				        				if(keys!=null)
					        				for(String key : keys)
					                    		jRepMsg.put(key, ((EQException) e.getTargetException()).getEventList().getResult().get(key));
				                	}
				                }
				                catch (JSONException e2)
				                {
				                    e2.printStackTrace();
				                }
				                
							} else {
								log.error("Caught exception: " + Global.getStackTrace(e));
								throw new EQException("UNKNOWN_EXCEPTION");
							}
						} catch (Exception e) {
							log.error("Caught exception: " + Global.getStackTrace(e));
							throw new EQException("UNKNOWN_EXCEPTION");
						}
						break;
					case "command":
						try {

							JSONObject jObjParams = jReqMsg.getJSONObject("params");
							ICommand command = Processor.getInstance().getCommand();
							Method method = command.getClass().getMethod(actionType.toString().toLowerCase(),
									JSONObject.class, String.class);
							EQEventList eventlist = (EQEventList) method.invoke(command, jObjParams,
									reqObj.getResponseChannel());

							if (eventlist != null) {
								jRepMsg = eventlist.getResult();
								EventObserver.getInstance().notifyAllEvents(eventlist);
							}
						} catch (InvocationTargetException e) {
							if (e.getTargetException().getClass() == EQException.class) {
								EQException eqex = ((EQException) e.getTargetException());
								jRepMsg = eqex.getErrorMessage().getJsonObject();
				                
								try {
									if(((EQException)e.getTargetException()).getEventList()!=null)
										try{
											// Events carried by the exception are still passed to
											// observers before the error reply is built; a failure
											// while notifying is printed and ignored.
											EventObserver.getInstance().notifyAllEvents(((EQException)e.getTargetException()).getEventList());
										}
										catch (Exception e2)
										{
											e2.printStackTrace();
										}
				                    
									if (eqex.getEventList() != null) {
					                    String[] keys = JSONObject.getNames(eqex.getEventList().getResult());
					                    if(keys!=null)
					                    	for(String key : keys)
					                    		jRepMsg.put(key, eqex.getEventList().getResult().get(key));
									}
				                }
				                catch (JSONException e1)
				                {
				                    e1.printStackTrace();
				                }
							} else {
								log.error("Caught exception: " + Global.getStackTrace(e));
								throw new EQException("UNKNOWN_EXCEPTION");
							}
						} catch (Exception e) {
							log.error("Caught exception: " + Global.getStackTrace(e));
							throw new EQException("UNKNOWN_EXCEPTION");
						}
						break;
					default:
						throw new EQException("MESSAGE_INVALID");
					}
				} catch (EQException e) {
					log.error("Caught exception: " + Global.getStackTrace(e));
					jRepMsg = e.getErrorMessage().getJsonObject();
				}

				MessageObject repObj;
				if (jRepMsg != null) {

					// The presence of an "error" key decides whether the message is sent as an
					// error or as a normal reply.
					if (jRepMsg.has("error"))
						repObj = new MessageObject(reqObj.getId(), "error", reqObj.getResponseChannel(), jRepMsg);
					else
						repObj = new MessageObject(reqObj.getId(), "reply", reqObj.getResponseChannel(), jRepMsg);
					
					log.debug("Processed [" + reqObj.getType() + "=" + reqObj.getId() + ", " + _id + "] in => "
							+ Global.getTraceTimeDiff("Process_"+_id));
					
					// The original request is passed along with the reply.
					_processor.getCommunicator().reply(repObj, reqObj);
				}
			}
		}
	}

}
