/*
 * Turns queued EQEvents into calls on eq's CDU and bar-SDU methods and, optionally, an external
 * audio command, handling one event at a time. Producers call add to put events on a bounded
 * queue. A single thread in run polls that queue every 100 ms. Counter open, close, no-show and
 * activity events get a short text or dash call. Any other counter action runs the full
 * ticket-call sequence: build the audio command for each configured language, update the counter's
 * CDU, spread the most recent ticket events across the SDUs, then wait for the audio and the
 * configured display time. Colours and unit counts are read once in the constructor, while audio,
 * language and timing settings are read again for each event.
 */
package com.gardevex.eqms.core.front;

import com.example.eq.eq;
import com.gardevex.eqms.core.Global;
import com.gardevex.eqms.core.internal.EQEvent;
import com.gardevex.eqms.core.models.ObjectType;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.SystemFieldList.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class HardwarePublisher implements Runnable {
	
	/**
	 * Single shared instance, created lazily by getInstance; it stays null if construction throws.
	 */
	private static HardwarePublisher _instance = null;
	/**
	 * Taken only in run, together with the monitor on _queueEvents, for the whole handling of one
	 * event.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	
	/**
	 * The {{lang}} placeholder is replaced with a lowercase language code for each announcement
	 * pass, and getPrefix builds the ticket-prefix file path from this template.
	 */
	private String _prefix = "/eq/media/sound/{{lang}}/" ;
	private final String _suffix = ".mp3";
	/**
	 * The trailing spaces here and in the paths below keep the logged soundPattern readable. For
	 * the real command, addArgs splits each piece on whitespace, so a path containing a space
	 * would become two arguments.
	 */
	private final String _mplayer = "mplayer -slave -softvol -quiet ";
	private String _chimeBell = "/eq/media/sound/{{lang}}/chime.mp3 ";
	private String _ticketNo = "/eq/media/sound/{{lang}}/ticketno.mp3 ";
	private String _counterNo = "/eq/media/sound/{{lang}}/counter.mp3 ";
	private String _thanks = "/eq/media/sound/{{lang}}/uthanks.mp3 ";

	
	private static final Logger log = Logger.getLogger(HardwarePublisher.class.getName());
	
	/**
	 * Backed by an ArrayBlockingQueue of 10000 slots; add retries while it is full.
	 */
	private Queue<EQEvent> _queueEvents;
	/**
	 * Keeps the latest ticket-call events, at most one per SDU, for redrawing the SDUs in
	 * newest-first order.
	 */
	private ArrayBlockingQueue<EQEvent> _queueForSDU;
	
	/**
	 * SDUs are addressed 101, 131, 161 and so on; CDUs are addressed 1, 2, 3 and so on.
	 */
	private int _sduCount;
	private int _cduCount;
	private int _sduColorTicketNum;
	private int _sduColorPrefix;
	private int _sduColorCounterNum;
	private int _cduColorTicketNum;
	private int _cduColorPrefix;
	private int _cduColorDashes;
	private int _sduColorDashes;
	private int _sduColorArrow;
	/**
	 * Used for tickets without a prefix; prefixed tickets use eq.left and the prefix colour
	 * instead.
	 */
	private int _sduLocationArrow;
	
	/**
	 * Only the value 1 sends dashes to the CDU on TICKET_NOSHOW; any other value leaves the CDU
	 * untouched.
	 */
	private int _dashes_noshow_ticketnotfound;
	private String _cduActivityTitle;
	
	private HardwarePublisher() throws Exception {
		
		// valueOf throws IllegalArgumentException for an unknown configured name, which aborts
		// construction and makes getInstance return null.
		eq.hardwareType = eq.HardwareType.valueOf(SystemFieldList.getFieldValue(Field.HARDWARE_TYPE, eq.HardwareType.DEFAULT.name()));
		_queueEvents = new ArrayBlockingQueue<EQEvent>(10000);
		
		_sduCount = SystemFieldList.getFieldValueInt(Field.SDU_COUNT, 1);
		_cduCount = SystemFieldList.getFieldValueInt(Field.CDU_COUNT, 1);
		_sduColorTicketNum = SystemFieldList.getFieldValueInt(Field.SDU_COLOR_TICKETNUM, eq.green);
		_sduColorPrefix = SystemFieldList.getFieldValueInt(Field.SDU_COLOR_PREFIX, eq.green);
		_sduColorCounterNum = SystemFieldList.getFieldValueInt(Field.SDU_COLOR_COUNTERNUM, eq.green);
		_cduColorTicketNum = SystemFieldList.getFieldValueInt(Field.CDU_COLOR_TICKETNUM, eq.green);
		_cduColorPrefix = SystemFieldList.getFieldValueInt(Field.CDU_COLOR_PREFIX, eq.green);
		_cduColorDashes = SystemFieldList.getFieldValueInt(Field.CDU_COLOR_DASHES, eq.green);
		_sduColorDashes = SystemFieldList.getFieldValueInt(Field.SDU_COLOR_DASHES, eq.green);		
		_sduColorArrow = SystemFieldList.getFieldValueInt(Field.SDU_COLOR_ARROW, eq.green);		
		_sduLocationArrow = SystemFieldList.getFieldValueInt(Field.SDU_LOCATION_ARROW, eq.right);		
		_cduActivityTitle = SystemFieldList.getFieldValue(Field.CDU_ACTIVITY_TITLE, "BREAK");
		
		_dashes_noshow_ticketnotfound = SystemFieldList.getFieldValueInt(Field.DASHES_NOSHOW_TICKETNOTFOUND, 0); 
		
		// The capacity equals the SDU count. ArrayBlockingQueue rejects a capacity below 1, so an
		// SDU_COUNT of 0 also aborts construction.
		_queueForSDU = new ArrayBlockingQueue<EQEvent>(_sduCount);
		
		// Reset the SDU's
		try {
			// For Default HW, the reset is sent twice.
			if( eq.hardwareType==eq.HardwareType.DEFAULT ) {
				// The DEFAULT-only double call goes to address 101 before the per-SDU loop, and
				// any error is only logged.
				eq.startingDashesOnBarSDU(101, _sduColorDashes);
				Thread.sleep(100);
				eq.startingDashesOnBarSDU(101, _sduColorDashes);
				Thread.sleep(100);
			}
		} catch (Throwable t) {
			log.error("Caught exception: "+Global.getStackTrace(t));
		}
		
		// Each SDU has its own try, so one failing unit does not stop the rest. With SDU_COUNT 3
		// the addresses are 101, 131 and 161, sent 50 ms apart.
		for(int k=0; k<_sduCount; k++) {
			try {
				Thread.sleep(50);
				log.info("Resetting SDU "+(101+k*30));
				eq.startingDashesOnBarSDU(101+k*30, _sduColorDashes);
			} catch (Throwable t) {
				log.error("Caught exception: "+Global.getStackTrace(t));
			}
		}
		
		// Reset the CDU's
		for(int k=0; k<_cduCount; k++) {
			try {
				Thread.sleep(50);
				log.info("Resetting CDU "+(k+1));
				// Uses the same eq method as the SDUs but addresses by k+1, so CDU_COUNT 2 targets
				// 1 and 2.
				eq.startingDashesOnBarSDU(k+1, _cduColorDashes);
			} catch (Throwable t) {
				log.error("Caught exception: "+Global.getStackTrace(t));
			}
		}
	}
	
	/**
	 * If the constructor throws, the error is logged and null is returned, and the next call tries
	 * to construct again.
	 */
	public static HardwarePublisher getInstance() {
		if(_instance == null) {
			try {
				_instance = new HardwarePublisher();
			} catch (Exception ex) {
				log.error("Caught exception: "+Global.getStackTrace(ex));
			}
		}
		return _instance;
	}
	
	/**
	 * Retries every 100 ms while the 10000-slot queue is full. An interrupt during that wait ends
	 * the retries, and the event is not queued.
	 */
	public void add(EQEvent event) {
		try {
			while(true) {
				try {
					_queueEvents.add(event);
					break;
				} catch(Exception ex) {
					log.error("Caught exception: "+Global.getStackTrace(ex));
					Thread.sleep(100);
				}
			}
			
		} catch(InterruptedException ex) {
			log.error("Caught exception: "+Global.getStackTrace(ex));
		}
	}

	@Override
	public void run() {
		
		
		// Single consumer: each pass handles at most one event, and a ticket call can hold it for
		// displayTime or longer, so later events wait their turn.
		while(true) {
			try {
				// An interrupt during this poll sleep is logged and the loop carries on;
				// interrupts during event handling are caught by the inner Throwable handler
				// instead.
				Thread.sleep(100);
				
				if(_queueEvents.isEmpty()) continue;
				
				synchronized(_queueEvents) {
					
					lock.lock();
					
					EQEvent event = _queueEvents.poll();
					log.debug("Event Found: "+event.getActionType());
					
					// Read for each event, so a config change applies to the next announcement.
					// Values under 1000 ms, for example 500, fall back to 10000.
					int displayTime = SystemFieldList.getFieldValueInt(Field.DISPLAY_TIME, 15000);
					if(displayTime < 1000) {
						displayTime = 10000;
					}
					
					try {
						// Only COUNTER object events are acted on; events of other types are
						// polled and dropped.
						if(event != null && event.getObjectType() == ObjectType.COUNTER) {
							
							if(event.getActionType() == EQEvent.ActionType.COUNTER_OPEN) {
								int counterNumber = event.getCounterData().getCounter().getCounterNumber();
								eq.scrollingTextOnCDU(counterNumber,  " OPEN", eq.green, eq.English);
								
							} else if(event.getActionType() == EQEvent.ActionType.COUNTER_CLOSE) {
								int counterNumber = event.getCounterData().getCounter().getCounterNumber();
								eq.scrollingTextOnCDU(counterNumber,  "CLOSED", eq.green, eq.English);
								
							} else if(event.getActionType() == EQEvent.ActionType.TICKET_NOSHOW) {
								if(_dashes_noshow_ticketnotfound==1) {
									int counterNumber = event.getCounterData().getCounter().getCounterNumber();
									eq.startingDashesOnCDU(counterNumber, _cduColorDashes);
								}
							} else if(event.getActionType() == EQEvent.ActionType.COUNTER_START_ACTIVITY) {
								int counterNumber = event.getCounterData().getCounter().getCounterNumber();
								// A configured value of exactly {{ACTIVITYNAME}} means the
								// activity's own title is used; any other value, BREAK by default,
								// is sent as written.
								String activityTitle = _cduActivityTitle.equals("{{ACTIVITYNAME}}") ? event.getCounterData().getActivityData().getActivity().getActivityTitle() : _cduActivityTitle;
								eq.scrollingTextOnCDU(counterNumber,  activityTitle, eq.green, eq.English);
								
							} else if(event.getActionType() == EQEvent.ActionType.COUNTER_END_ACTIVITY) {
								int counterNumber = event.getCounterData().getCounter().getCounterNumber();
								eq.startingDashesOnCDU(counterNumber, _cduColorDashes);
							} else {
								// Every remaining counter action is treated as a ticket call and
								// needs both ticket and counter data. A null part throws, and the
								// Throwable handler below logs it and skips this event.
								int ticketNumber = event.getTicketData().getTicketNumber();
								int counterNumber = event.getCounterData().getCounter().getCounterNumber();
								// A space stands for no prefix on the CDU; otherwise the first
								// character is used, so prefix AB gives A.
								char ticketPrefix = ' ';
								
								String ticket_prefix = event.getTicketData().getTicketPrefix();
								if( ticket_prefix!=null && ticket_prefix.length() > 0) {
									ticketPrefix = ticket_prefix.charAt(0);
								}
								
								/* Audio announcements */
								Boolean audioOn = SystemFieldList.getFieldValueInt(Field.AUDIO_ON, 0) == 1;
								String lang = SystemFieldList.getFieldValue(Field.AUDIO_LANG, "ENGLISH");
								lang = lang.toLowerCase();
								int sduBlinkTime = SystemFieldList.getFieldValueInt(Field.SDU_BLINK_TIME, 1000);
								int cduBlinkTime = SystemFieldList.getFieldValueInt(Field.CDU_BLINK_TIME, 1000);
								Process process = null ;
								// Start of the announcement; the final wait pads from this moment
								// up to displayTime.
								long startTime = System.currentTimeMillis();
								Runtime rt = Runtime.getRuntime();
								
								if( audioOn ) {
									// AUDIO_LANG may join several languages with underscores. For
									// example, english_arabic gives two passes, and each appends a
									// full chime-to-thanks sequence to the same command, in that
									// order.
									String[] alangs = lang.split("_") ;
									// soundPattern is only logged; cmd is what actually gets
									// executed.
									String soundPattern = _mplayer ;
									List<String> cmd = new ArrayList<String>();
									addArgs(cmd, _mplayer);
									
									for(int i = 0; i< alangs.length; i ++) {
										
										lang = alangs[i];
										
										String prefix = _prefix.replace("{{lang}}", lang);
										String chimeBell = _chimeBell.replace("{{lang}}", lang);
										String ticketNo = _ticketNo.replace("{{lang}}", lang);
										String counterNo = _counterNo.replace("{{lang}}", lang);
										String thanks = _thanks.replace("{{lang}}", lang);
										
										log.info("Announcement Started.");
										
										// For ticket prefix A in english this yields
										// /eq/media/sound/english/A.mp3. It is added as a single
										// argument, not split.
										String prefixFile = getPrefix(ticket_prefix).replace("{{lang}}", lang);
										String ticketPattern = Global.getNumberToTextPattern(prefix, ticketNumber, _suffix, lang);
										String counterPattern = Global.getNumberToTextPattern(prefix, counterNumber, _suffix, lang);
										
										soundPattern+= chimeBell + ticketNo + prefixFile + " " + 
												ticketPattern
												+ " " + counterNo + counterPattern + thanks;
										
										addArgs(cmd, chimeBell);
										addArgs(cmd, ticketNo);
										cmd.add(prefixFile);
										addArgs(cmd, ticketPattern);
										addArgs(cmd, counterNo);
										addArgs(cmd, counterPattern);
										addArgs(cmd, thanks);
									}
									log.info("Sound pattern: "+soundPattern);
									try {
										// Runtime.exec returns without waiting, so the unit calls
										// below run while the process is alive. If exec fails,
										// process stays null and a fixed 2 s wait is used later.
										process = rt.exec(cmd.toArray(new String[cmd.size()]));
									} catch(Exception ex) {
										log.error("Caught exception: "+Global.getStackTrace(ex));
									}
								}
								
								Thread.sleep(100);
								
								// A positive CDU_BLINK_TIME makes the blink call now and the
								// static call after the delay further down; zero or less goes
								// straight to the static call.
								if(cduBlinkTime>0) {
									log.debug("CDUBlinkTime: "+cduBlinkTime);
									eq.blinkTicketNumberOnCDUwithPrefix(counterNumber, ticketPrefix, _cduColorPrefix, ticketNumber, _cduColorTicketNum, eq.English);
								}
								else {
									log.debug("CDUStatic: ");
									eq.staticTicketNumberOnCDUwithPrefix(counterNumber, ticketPrefix, _cduColorPrefix, ticketNumber, _cduColorTicketNum, eq.English);
								}
								
								// Drops the oldest entry when full, so the queue holds the newest
								// events; with 3 SDUs, the fourth ticket call evicts the first.
								if(_queueForSDU.remainingCapacity()==0) {
									_queueForSDU.poll();
								}
								_queueForSDU.add(event);
								int c=0;
								EQEvent sduevent ;              
								char prefix = ' ';
								// toArray lists the queue oldest first, so looping from the end
								// puts the newest event at c=0.
								Object[] arrEvents = _queueForSDU.toArray();
								long sdu_blink_start=System.currentTimeMillis(), sdu_blink_curr;
								for(int i=arrEvents.length-1; i>=0 ; i--) {
									 sduevent = (EQEvent) arrEvents[i];
									 // The '}' character marks a ticket without a prefix and
									 // selects the configured arrow location and arrow colour.
									 prefix = '}';
									 if(sduevent.getTicketData().getTicketPrefix() != null && !sduevent.getTicketData().getTicketPrefix().isEmpty())
										 prefix = sduevent.getTicketData().getTicketPrefix().charAt(0);
									 
									 // Only the newest event uses the blink call, on address 101.
									 // The others, or all of them when SDU_BLINK_TIME is zero or
									 // less, go to 101+c*30, which also gives 101 for c=0. With 3
									 // SDUs the order is newest at 101, then 131, then 161.
									 if( sduBlinkTime>0 && c==0) {
										 sdu_blink_start = System.currentTimeMillis();
										 
										eq.blinkTicketNumberOnBarSDU(101+c, 
												sduevent.getCounterData().getCounter().getCounterNumber(), 
												_sduColorCounterNum, 
												sduevent.getTicketData().getTicketNumber(),
												_sduColorTicketNum,
												(prefix=='}' ? _sduLocationArrow : eq.left), 
												prefix,
												(prefix=='}' ? _sduColorArrow : _sduColorPrefix), 
												eq.English);
										log.debug("Blink Started "+(101+c));
										c++;
										Thread.sleep(100);
									 } else {
										log.debug("Static "+(101+c*30));
										eq.slidingTicketNumberOnBarSDU(101+c*30, 
												sduevent.getCounterData().getCounter().getCounterNumber(), 
												_sduColorCounterNum, 
												sduevent.getTicketData().getTicketNumber(),
												_sduColorTicketNum,
												(prefix=='}' ? _sduLocationArrow : eq.left), 
												prefix,
												(prefix=='}' ? _sduColorArrow : _sduColorPrefix), 
												eq.English);
										c++;
										Thread.sleep(50);
									 }
								}
								
								// Waits cduBlinkTime, then sends the same ticket to the CDU with
								// the static call.
								if(cduBlinkTime>0) {
									Thread.sleep(cduBlinkTime); 
									eq.staticTicketNumberOnCDUwithPrefix(counterNumber, ticketPrefix, _cduColorPrefix, ticketNumber, _cduColorTicketNum, eq.English);
								}
								
								if( sduBlinkTime>0) {
									// Both timestamps are taken here, so their difference is near
									// zero and the sleep lasts about the full sduBlinkTime.
									sdu_blink_start = System.currentTimeMillis();
									sdu_blink_curr = System.currentTimeMillis();
									if(sdu_blink_curr-sdu_blink_start <sduBlinkTime) { 
										try {
											Thread.sleep(sduBlinkTime-(sdu_blink_curr-sdu_blink_start));
										} catch (Exception e) {
											log.error("Caught exception: "+Global.getStackTrace(e));
										}
									}
								}
								
								// The newest event again, re-sent to 101 with the static call,
								// matching the "Blink Stopped" log.
								sduevent = (EQEvent) arrEvents[arrEvents.length-1];
								if(sduevent!=null) {
									
									prefix = '}';
									if(sduevent.getTicketData().getTicketPrefix() != null && !sduevent.getTicketData().getTicketPrefix().isEmpty()) 
										prefix = sduevent.getTicketData().getTicketPrefix().charAt(0);
									
									log.debug("Blink Stopped 101");
									eq.staticTicketNumberOnBarSDU(101, 
											sduevent.getCounterData().getCounter().getCounterNumber(), 
											_sduColorCounterNum, 
											sduevent.getTicketData().getTicketNumber(),
											_sduColorTicketNum,
											(prefix=='}' ? _sduLocationArrow : eq.left), 
											prefix,
											(prefix=='}' ? _sduColorArrow : _sduColorPrefix), 
											eq.English);
								}
								
								// Waits for the audio process to exit, or 2 s when audio is off or
								// failed to start.
								if (process!=null) process.waitFor();
								else Thread.sleep(2000);
								
								long ctime = System.currentTimeMillis();
								// Pads the total time up to displayTime: with 15000 ms configured
								// and 6000 ms already spent, it sleeps a further 9000 ms.
								if( ctime - startTime < displayTime) { 
									try {
										Thread.sleep(displayTime-(ctime-startTime));
									} catch (Exception e) {
										log.error("Caught exception: "+Global.getStackTrace(e));
									}
								}
								log.info("Announcement Completed.");
								
							}
						}
					} catch (Throwable t) {
						log.error("Caught exception: "+Global.getStackTrace(t));
					}
					lock.unlock();
				}
			} catch (InterruptedException ex) {
				log.error("Caught exception: "+Global.getStackTrace(ex));
			}
		}
	}
	
	/**
	 * The result still contains {{lang}}, which the caller replaces; prefix A gives
	 * /eq/media/sound/{{lang}}/A.mp3.
	 */
	private String getPrefix(String ticketPrefix) {
		return _prefix + ticketPrefix + _suffix ;
	}
	
	/**
	 * StringTokenizer splits on whitespace and skips empty tokens, so the trailing spaces in the
	 * path fields add no empty arguments.
	 */
	private static void addArgs(List<String> args, String part) {
		StringTokenizer st = new StringTokenizer(part);
		while(st.hasMoreTokens()) {
			args.add(st.nextToken());
		}
	}

}
