/*
 * Holds the live state of one counter: its user, the ticket and activity it is handling, its
 * category, a state number, open and close times, plus raw sets of linked tickets and events. It
 * has no logic beyond field access. TicketData and EventData point back at a CounterData while
 * this class holds a TicketData, an ActivityData and sets of other records, so the objects form a
 * graph with cycles. Default Java serialization follows these references, writes the linked
 * objects too, and handles the cycles by back-reference.
 */
package com.gardevex.eqms.models.data;

import com.gardevex.eqms.models.conf.Category;
import com.gardevex.eqms.models.conf.Counter;
import com.gardevex.eqms.models.conf.User;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CounterData implements Serializable {
    /**
     * No constructor sets this, so it stays 0 until setCounterId is called.
     */
    private int counterId;
    private User user;
    private TicketData ticketData;
    private ActivityData activityData;
    private Counter counter;
    private Category category;
    /**
     * Primitive int, 0 by default; unlike callingProfileId it can never be null.
     */
    private int currentStateId;
    private Date currentOpenTime;
    private Date currentCloseTime;
    private long rootEventId;
    /**
     * Integer rather than int, so it may hold null; the short constructor leaves it null.
     */
    private Integer callingProfileId;
    /**
     * Field initializers run before any constructor body, so every new object starts with empty
     * sets; the full constructor then replaces them with its arguments, which may be null.
     */
    private Set ticketDatas = new HashSet(0);
    private Set eventDatas = new HashSet(0);

    public CounterData() {
    }

    /**
     * Ticket, activity, category, close time, callingProfileId and counterId stay unset, and the
     * two sets stay empty.
     */
    public CounterData(User user, Counter counter, int currentStateId, Date currentOpenTime, long rootEventId) {
        this.user = user;
        this.counter = counter;
        this.currentStateId = currentStateId;
        this.currentOpenTime = currentOpenTime;
        this.rootEventId = rootEventId;
    }

    /**
     * Assigns every field except counterId, which still needs setCounterId afterwards.
     */
    public CounterData(User user, TicketData ticketData, ActivityData activityData, Counter counter, Category category, int currentStateId, Date currentOpenTime, Date currentCloseTime, long rootEventId, Integer callingProfileId, Set ticketDatas, Set eventDatas) {
        this.user = user;
        this.ticketData = ticketData;
        this.activityData = activityData;
        this.counter = counter;
        this.category = category;
        this.currentStateId = currentStateId;
        this.currentOpenTime = currentOpenTime;
        this.currentCloseTime = currentCloseTime;
        this.rootEventId = rootEventId;
        this.callingProfileId = callingProfileId;
        this.ticketDatas = ticketDatas;
        this.eventDatas = eventDatas;
    }

    public int getCounterId() {
        return this.counterId;
    }

    public void setCounterId(int counterId) {
        this.counterId = counterId;
    }

    public User getUser() {
        return this.user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public TicketData getTicketData() {
        return this.ticketData;
    }

    public void setTicketData(TicketData ticketData) {
        this.ticketData = ticketData;
    }

    public ActivityData getActivityData() {
        return this.activityData;
    }

    public void setActivityData(ActivityData activityData) {
        this.activityData = activityData;
    }

    public Counter getCounter() {
        return this.counter;
    }

    public void setCounter(Counter counter) {
        this.counter = counter;
    }

    public Category getCategory() {
        return this.category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public int getCurrentStateId() {
        return this.currentStateId;
    }

    public void setCurrentStateId(int currentStateId) {
        this.currentStateId = currentStateId;
    }

    public Date getCurrentOpenTime() {
        return this.currentOpenTime;
    }

    public void setCurrentOpenTime(Date currentOpenTime) {
        this.currentOpenTime = currentOpenTime;
    }

    public Date getCurrentCloseTime() {
        return this.currentCloseTime;
    }

    public void setCurrentCloseTime(Date currentCloseTime) {
        this.currentCloseTime = currentCloseTime;
    }

    public long getRootEventId() {
        return this.rootEventId;
    }

    public void setRootEventId(long rootEventId) {
        this.rootEventId = rootEventId;
    }

    public Integer getCallingProfileId() {
        return this.callingProfileId;
    }

    public void setCallingProfileId(Integer callingProfileId) {
        this.callingProfileId = callingProfileId;
    }

    /**
     * Returns the stored set itself, not a copy, so callers that add to it change this object.
     */
    public Set getTicketDatas() {
        return this.ticketDatas;
    }

    public void setTicketDatas(Set ticketDatas) {
        this.ticketDatas = ticketDatas;
    }

    public Set getEventDatas() {
        return this.eventDatas;
    }

    public void setEventDatas(Set eventDatas) {
        this.eventDatas = eventDatas;
    }
}
