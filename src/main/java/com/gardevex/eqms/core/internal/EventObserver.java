/*
 * Routes each EQEvent to the publish topics that match its action and object type. It forwards a
 * set of counter events to the hardware publisher, and starts or stops timed criteria in the event
 * generator when a counter or ticket enters certain states. notifyEvent runs observe first and
 * only then the hardware step, so an exception thrown in observe skips the hardware step for that
 * event. notifyAllEvents passes a list through notifyEvent one event at a time. The topic checks
 * in observe have no else between them, so one event can be added to several topics.
 */
package com.gardevex.eqms.core.internal;

import com.gardevex.eqms.core.eventcriterias.AutoLogoffCriteria;
import com.gardevex.eqms.core.eventcriterias.IdleTimeAlertCriteria;
import com.gardevex.eqms.core.eventcriterias.WaitTimeAlertCriteria;
import com.gardevex.eqms.core.front.HardwarePublisher;
import com.gardevex.eqms.core.front.Publisher;
import com.gardevex.eqms.core.internal.EQEvent.ActionType;
import com.gardevex.eqms.core.internal.EQStateChart.State;
import com.gardevex.eqms.core.models.ObjectType;
import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.Topic;
import com.gardevex.eqms.core.models.Topic.TopicName;

import org.apache.log4j.Logger;

public class EventObserver {
    /**
     * Shared instance, created by the first getInstance call and returned by every later call.
     */
    private static EventObserver _instance = null;
    private static final Logger log = Logger.getLogger(EventObserver.class.getName());

    private EventObserver() throws Exception {
    }

    public static EventObserver getInstance() throws Exception {
        if (_instance == null) {
            _instance = new EventObserver();
        }
        return _instance;
    }

    /**
     * Ticket-object events never reach the hardware publisher, whatever their action, because the
     * check below also requires a COUNTER object.
     */
    public void notifyEvent(EQEvent event) throws Exception {
        // perform observation first.
        observe(event);

        // now, forward counter events to the hardware publisher.
        if (event.getObjectType() == ObjectType.COUNTER &&
            (event.getActionType() == ActionType.TICKET_CALL
            || event.getActionType() == ActionType.TICKET_REPEAT
            || event.getActionType() == ActionType.TICKET_RECALL
            || event.getActionType() == ActionType.COUNTER_OPEN
            || event.getActionType() == ActionType.COUNTER_CLOSE
            || event.getActionType() == ActionType.TICKET_RANDOMCALL
                || event.getActionType() == ActionType.TICKET_AUTOCALL
            || event.getActionType() == ActionType.TICKET_NOSHOW
            || event.getActionType() == ActionType.COUNTER_START_ACTIVITY
            || event.getActionType() == ActionType.COUNTER_END_ACTIVITY)
            ) {
            HardwarePublisher.getInstance().add(event);
        }

    }

    public void notifyAllEvents(EQEventList eventlist) {
        // Each event gets its own try, so an exception from one event is printed and the rest of
        // the list is still notified.
        for (EQEvent event : eventlist) {
            try {
                notifyEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void observe(EQEvent event) throws Exception {
        // add events into / call Publisher
        ActionType actionType = event.getActionType();
        ObjectType objectType = event.getObjectType();

        // A new subscription causes a republish only when its topic name contains COUNTER_STATUS.
        // Every subscription event returns here, so it is never added to a topic and never
        // registers or removes criteria below.
        if (actionType == ActionType.SUBSCRIPTION_CREATE) {
            // republish the last message in subscripted topic.
            String topic = event.getSubscriptionTopic();
            if (topic.contains(TopicName.COUNTER_STATUS.name())) {

                Publisher.getInstance().rePublish(topic);
            }
            return;
        }

        // A system reset lands on two topics: SYSTEM_EVENTS here, and COUNTER_STATUS through the
        // larger check further down.
        if (actionType == ActionType.SYSTEM_RESET) {
            Publisher.getInstance().add(TopicName.SYSTEM_EVENTS, event);
        }

        // Counter open and close are also added to EVENTS further down, so one counter open is
        // published on both COUNTER_STATUS and EVENTS.
        if ((actionType == ActionType.COUNTER_OPEN
             || actionType == ActionType.COUNTER_CLOSE
             || actionType == ActionType.COUNTER_SELECT_CATEGORY) && objectType == ObjectType.COUNTER) {
            Publisher.getInstance().add(TopicName.COUNTER_STATUS, event);
        }

        // Ticket lifecycle actions pass only on a ticket object, and activity start or end only on
        // a counter object. For example, TICKET_CALL carried by a counter object does not pass
        // here, although notifyEvent forwards it to the hardware publisher.
        if (((actionType == ActionType.TICKET_ISSUE
             || actionType == ActionType.TICKET_CALL
             || actionType == ActionType.TICKET_AUTOCALL
             || actionType == ActionType.TICKET_RECALL
             || actionType == ActionType.TICKET_RANDOMCALL
             || actionType == ActionType.TICKET_WAIT
             || actionType == ActionType.TICKET_NOSHOW
             || actionType == ActionType.TICKET_TRANSFER_CATEGORY
             || actionType == ActionType.TICKET_TRANSFER_USER
             || actionType == ActionType.TICKET_TRANSFER_COUNTER
             || actionType == ActionType.TICKET_SERVE) && objectType == ObjectType.TICKET) ||

            ((actionType == ActionType.COUNTER_START_ACTIVITY
             || actionType == ActionType.COUNTER_END_ACTIVITY) && objectType == ObjectType.COUNTER) ||
            (actionType == ActionType.SYSTEM_RESET)
            ) {
            Publisher.getInstance().add(TopicName.COUNTER_STATUS, event);
        }

        // The object type is not checked here, so an issue event is added to TICKET_ISSUE whatever
        // object it carries. A ticket-object issue also goes to COUNTER_STATUS above and to EVENTS
        // below.
        if (actionType == ActionType.TICKET_ISSUE) {
            Publisher.getInstance().add(Topic.TopicName.TICKET_ISSUE, event);
        }

        if (event.getActionType() == ActionType.CONFIGURATION_SYNC) {
            Publisher.getInstance().add(TopicName.CONFIGURATION_UPDATE, event);
        }

        // user could also be notified about counter / ticket stuff.
        if (actionType == ActionType.TICKET_ISSUE ||
            actionType == ActionType.TICKET_CALL
            || actionType == ActionType.TICKET_AUTOCALL
            || actionType == ActionType.TICKET_RECALL
            || actionType == ActionType.TICKET_RANDOMCALL
            || actionType == ActionType.TICKET_WAIT
            || actionType == ActionType.TICKET_NOSHOW
            || actionType == ActionType.TICKET_TRANSFER_CATEGORY
            || actionType == ActionType.TICKET_TRANSFER_USER
            || actionType == ActionType.TICKET_TRANSFER_COUNTER
            || actionType == ActionType.TICKET_SERVE
                || actionType == ActionType.TICKET_ADDMATTER
            ) {
            // The check above ignores object type and includes TICKET_ADDMATTER, which the
            // COUNTER_STATUS check does not list. Add-matter events therefore appear only on
            // EVENTS.
            Publisher.getInstance().add(TopicName.EVENTS, event);
        }

        if ((actionType == ActionType.COUNTER_OPEN
             || actionType == ActionType.COUNTER_CLOSE
             || actionType == ActionType.COUNTER_START_ACTIVITY
             || actionType == ActionType.COUNTER_END_ACTIVITY) && objectType == ObjectType.COUNTER
                ) {
            // Unlike the ticket check just above, this one requires a counter object.
            Publisher.getInstance().add(TopicName.EVENTS, event);
        }

        // Alert and auto-logoff actions go to COUNTER_STATUS whatever their object type.
        if (event.getActionType() == ActionType.COUNTER_AUTOLOGOFF
            || event.getActionType() == ActionType.COUNTER_AUTOLOGOFF_WARNING
            || event.getActionType() == ActionType.COUNTER_WAITTIME_ALERT
            || event.getActionType() == ActionType.COUNTER_IDLETIME_ALERT) {
            // publish alerts on the counter status topic.
            Publisher.getInstance().add(TopicName.COUNTER_STATUS, event);
        }

        // Criteria are registered only when a counter enters idle. The calling, serving,
        // idle-activity and close states remove the auto-logoff entry by its key. The register and
        // unregister keys must stay identical strings, or the removal finds nothing.
        if (event.getObjectType() == ObjectType.COUNTER) {
            if (event.getNextState() == State.COUNTER_IDLE) {
                // check if autologoff criteria is true, if yes add it to event generator.
                boolean idle_time_alert_enabled=SystemFieldList.getFieldValueBoolean(SystemFieldList.Field.COUNTER_IDLE_TIME_ALERT_ENABLED, false);
                // Both flags are read before either block runs, and the two blocks are
                // independent. An idle counter can therefore get both criteria, one of them, or
                // none.
                boolean auto_logoff_enabled=SystemFieldList.getFieldValueBoolean(SystemFieldList.Field.COUNTER_AUTO_LOGOFF_ENABLED, false);
                if (auto_logoff_enabled) {
                    int auto_logoff_time=SystemFieldList.getFieldValueInt(SystemFieldList.Field.COUNTER_AUTO_LOGOFF_TIME, 300);
                    int auto_logoff_warning_time=SystemFieldList.getFieldValueInt(SystemFieldList.Field.COUNTER_AUTO_LOGOFF_WARNING_TIME, 15);
                    // The criteria is built from the counter's data and the configured logoff and
                    // warning times, and carries COUNTER_AUTOLOGOFF as its action.
                    IEventCriteria criteria = new AutoLogoffCriteria(ActionType.COUNTER_AUTOLOGOFF, event.getCounterData(), auto_logoff_time, auto_logoff_warning_time);

                    // The key is "AutoLogoffCriteria_" plus the counter id, the same string the
                    // unregister call below builds, so the two must change together.
                    EventGenerator.getInstance().registerCriteria("AutoLogoffCriteria_" + event.getCounterData().getCounterId(), criteria);
                }

                if(idle_time_alert_enabled){
                    int idle_time_alert_time=SystemFieldList.getFieldValueInt(SystemFieldList.Field.COUNTER_IDLE_TIME_ALERT_TIME, 120);
                    IEventCriteria criteria=new IdleTimeAlertCriteria(ActionType.COUNTER_IDLETIME_ALERT, event.getCounterData(), idle_time_alert_time);

                    // The key is the class name joined directly to the counter id. It differs from
                    // the auto-logoff key, so both entries can be held for one counter at the same
                    // time.
                    EventGenerator.getInstance().registerCriteria("IdleTimeAlertCriteria" + event.getCounterData().getCounterId(), criteria);
                }

            } else if (event.getNextState() == State.COUNTER_CALLING
                       || event.getNextState() == State.COUNTER_SERVING
                       || event.getNextState() == State.COUNTER_IDLEACTIVITY
                       || event.getNextState() == State.COUNTER_CLOSE) {
                // on any of the following event, unregister any previous autologoff criteria added.
                EventGenerator.getInstance().unRegisterCriteria("AutoLogoffCriteria_" + event.getCounterData().getCounterId());

            }
        }

        // The criteria is started when a ticket enters the wait state, yet it is built and keyed
        // from the event's counter data. A ticket event is therefore expected to carry counter
        // data here.
        if (event.getObjectType() == ObjectType.TICKET && event.getNextState() == State.TICKET_WAIT) {
            // ticket is waiting, trigger wait-alert if enabled
            boolean local_wait_alert_enabled=SystemFieldList.getFieldValueBoolean(SystemFieldList.Field.COUNTER_LOCAL_WAIT_ALERT_ENABLED, false);
            if(local_wait_alert_enabled) {
                int local_wait_alert_time=SystemFieldList.getFieldValueInt(SystemFieldList.Field.COUNTER_LOCAL_WAIT_ALER_TIME, 5000);
                IEventCriteria criteria=new WaitTimeAlertCriteria(ActionType.COUNTER_WAITTIME_ALERT, event.getCounterData(), local_wait_alert_time);
                // The key is per counter id, so every waiting ticket seen for the same counter
                // registers under the same key.
                EventGenerator.getInstance().registerCriteria("WaitTimeAlertCriteria_" + event.getCounterData().getCounterId(), criteria);
            }

        }
    }
}
