/*
 * Holds one activity's id, title, type and deleted value, plus a raw Set of related activity data,
 * as a serializable bean read and written only through its getters and setters. The two
 * constructors differ only in whether that set is supplied by the caller or left as the empty set
 * made when the field is set up.
 */
package com.gardevex.eqms.models.conf;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Activity implements Serializable {
    private int id;
    private String activityTitle;
    private String activityType;
    private int deleted;
    /**
     * Starts as an empty HashSet, so an object from the no-arg or four-argument constructor never
     * returns null here. The five-argument constructor or the setter can replace it with any set,
     * including null.
     */
    private Set activityDatas = new HashSet(0);

    public Activity() {
    }

    public Activity(int id, String activityTitle, String activityType, int deleted) {
        this.id = id;
        this.activityTitle = activityTitle;
        this.activityType = activityType;
        this.deleted = deleted;
    }

    public Activity(int id, String activityTitle, String activityType, int deleted,
                    Set activityDatas) {
        this.id = id;
        this.activityTitle = activityTitle;
        this.activityType = activityType;
        this.deleted = deleted;
        this.activityDatas = activityDatas;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getActivityTitle() {
        return activityTitle;
    }

    public void setActivityTitle(String activityTitle) {
        this.activityTitle = activityTitle;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public Set getActivityDatas() {
        return activityDatas;
    }

    public void setActivityDatas(Set activityDatas) {
        this.activityDatas = activityDatas;
    }
}
