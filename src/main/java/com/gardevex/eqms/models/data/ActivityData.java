/*
 * Holds one activity record: the Activity it belongs to, a counter number, start and end times,
 * and two raw sets of related records. It is a plain mutable bean with no logic; every getter
 * returns the stored reference and every setter replaces it, so nothing here keeps the times in
 * order or the sets non-null.
 */
package com.gardevex.eqms.models.data;

import com.gardevex.eqms.models.conf.Activity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ActivityData implements Serializable {
    /**
     * Stays null after every constructor; only setId assigns it.
     */
    private Long id;
    private Activity activity;
    /**
     * A plain int number, not a link to a CounterData object; it reads 0 unless a constructor or
     * setCounterId sets it.
     */
    private int counterId;
    private Date startTime;
    private Date endTime;
    /**
     * Raw sets with no element type, so the compiler does not check what is added; each
     * constructor starts them as empty HashSets.
     */
    private Set eventDatas;
    private Set counterDatas;

    public ActivityData() {
        this.eventDatas = new HashSet(0);
        this.counterDatas = new HashSet(0);
    }

    /**
     * Leaves endTime and id null and keeps both sets empty.
     */
    public ActivityData(Activity activity, int counterId, Date startTime) {
        this.eventDatas = new HashSet(0);
        this.counterDatas = new HashSet(0);
        this.activity = activity;
        this.counterId = counterId;
        this.startTime = startTime;
    }

    /**
     * The empty sets made first are then replaced by the arguments, so passing null leaves the
     * field null rather than empty.
     */
    public ActivityData(Activity activity, int counterId, Date startTime, Date endTime, Set eventDatas, Set counterDatas) {
        this.eventDatas = new HashSet(0);
        this.counterDatas = new HashSet(0);
        this.activity = activity;
        this.counterId = counterId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.eventDatas = eventDatas;
        this.counterDatas = counterDatas;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public int getCounterId() {
        return this.counterId;
    }

    public void setCounterId(int counterId) {
        this.counterId = counterId;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return this.endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Returns the live set, not a copy, so adding to it changes this object.
     */
    public Set getEventDatas() {
        return this.eventDatas;
    }

    public void setEventDatas(Set eventDatas) {
        this.eventDatas = eventDatas;
    }

    public Set getCounterDatas() {
        return this.counterDatas;
    }

    public void setCounterDatas(Set counterDatas) {
        this.counterDatas = counterDatas;
    }
}
