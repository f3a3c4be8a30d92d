/*
 * Records one event: the user, counter, ticket, category and activity it concerns, its name and
 * time, the object type and state, and links to other records. Those five are referenced as
 * objects, while the matter, preceding event and root event are kept only as Long ids, so
 * following those links needs a separate lookup by id. It holds no logic; getters return stored
 * values and setters replace them.
 */
package com.gardevex.eqms.models.data;

import com.gardevex.eqms.models.conf.Category;
import com.gardevex.eqms.models.conf.User;

import java.io.Serializable;
import java.util.Date;

// 事件表
public class EventData implements Serializable {

    /**
     * Null after both constructors; only setId assigns it.
     */
    private Long id;

    private User user;

    private CounterData counterData;

    private TicketData ticketData;

    private Category category;

    private ActivityData activityData;

    private String eventName;

    private Date eventTime;

    private String objectType;

    /**
     * Integer, so it may be null, while stateTransitionTime and closed are primitives that default
     * to 0.
     */
    private Integer stateId;

    private String ticketIssueType;

    private Long matterDataId;

    private Long precededEventId;

    /**
     * Primitive long, required by the short constructor; no unit is applied or checked here.
     */
    private long stateTransitionTime;

    /**
     * An int flag rather than a boolean; any value is accepted.
     */
    private int closed;

    private Long rootEventId;

    public EventData() {
    }

    /**
     * Sets objectType and the two primitive fields; every other field, ids included, stays null.
     */
    public EventData(String objectType, long stateTransitionTime, int closed) {
        this.objectType = objectType;
        this.stateTransitionTime = stateTransitionTime;
        this.closed = closed;
    }



    /**
     * Sets every field except id, so a newly built event has no id until setId is called.
     */
    public EventData(User user, CounterData counterData, TicketData ticketData, Category category, ActivityData activityData, String eventName, Date eventTime, String objectType, Integer stateId, String ticketIssueType, Long matterDataId, Long precededEventId, long stateTransitionTime, int closed, Long rootEventId) {
        this.user = user;
        this.counterData = counterData;
        this.ticketData = ticketData;
        this.category = category;
        this.activityData = activityData;
        this.eventName = eventName;
        this.eventTime = eventTime;
        this.objectType = objectType;
        this.stateId = stateId;
        this.ticketIssueType = ticketIssueType;
        this.matterDataId = matterDataId;
        this.precededEventId = precededEventId;
        this.stateTransitionTime = stateTransitionTime;
        this.closed = closed;
        this.rootEventId = rootEventId;
    }

    /**
     * 获取表中的主键id
     * @return Long
     */
    public Long getId() {
        return this.id;
    }

    /**
     * 设置主键id
     * @param id id
     */
    public void setId(Long id) {
        this.id = id;
    }

    public User getUser() {
        return this.user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public CounterData getCounterData() {
        return this.counterData;
    }

    public void setCounterData(CounterData counterData) {
        this.counterData = counterData;
    }

    public TicketData getTicketData() {
        return this.ticketData;
    }

    public void setTicketData(TicketData ticketData) {
        this.ticketData = ticketData;
    }

    public Category getCategory() {
        return this.category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public ActivityData getActivityData() {
        return this.activityData;
    }

    public void setActivityData(ActivityData activityData) {
        this.activityData = activityData;
    }

    public String getEventName() {
        return this.eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Date getEventTime() {
        return this.eventTime;
    }

    /**
     * Keeps the caller's Date object itself, so later changes to that Date show up here.
     */
    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public String getObjectType() {
        return this.objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public Integer getStateId() {
        return this.stateId;
    }

    public void setStateId(Integer stateId) {
        this.stateId = stateId;
    }

    public String getTicketIssueType() {
        return this.ticketIssueType;
    }

    public void setTicketIssueType(String ticketIssueType) {
        this.ticketIssueType = ticketIssueType;
    }

    public Long getMatterDataId() {
        return this.matterDataId;
    }

    public void setMatterDataId(Long matterDataId) {
        this.matterDataId = matterDataId;
    }

    /**
     * Only the id of the earlier event is kept, not the object, so code needing that event must
     * fetch it by this id.
     */
    public Long getPrecededEventId() {
        return this.precededEventId;
    }

    public void setPrecededEventId(Long precededEventId) {
        this.precededEventId = precededEventId;
    }

    public long getStateTransitionTime() {
        return this.stateTransitionTime;
    }

    public void setStateTransitionTime(long stateTransitionTime) {
        this.stateTransitionTime = stateTransitionTime;
    }

    public int getClosed() {
        return this.closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    /**
     * Like precededEventId, a bare id that may be null; the short constructor leaves it null.
     */
    public Long getRootEventId() {
        return this.rootEventId;
    }

    public void setRootEventId(Long rootEventId) {
        this.rootEventId = rootEventId;
    }
}
