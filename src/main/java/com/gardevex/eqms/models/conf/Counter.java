/*
 * Holds the settings of one counter: its number, title and deleted value, and three
 * enabled-and-interval groups for auto logoff, idle alerts and wait alerts. It also holds
 * references to its Profile and to a CounterData object. Both links are plain fields, so a
 * Profile's counters set and this profile field stay in step only if callers keep them so. The
 * ten-argument constructor sets only the scalar settings; the full constructor also takes the
 * profile, title and data.
 */
package com.gardevex.eqms.models.conf;

import com.gardevex.eqms.models.data.CounterData;

import java.io.Serializable;

public class Counter implements Serializable {
    private int id;
    /**
     * One Profile per counter; Profile keeps its own set of counters, and no setter on either side
     * updates the other.
     */
    private Profile profile;
    private int counterNumber;
    private String counterTitle;
    private int deleted;
    /**
     * The enabled values are ints, not booleans. No range is enforced, so any int, including a
     * negative one, is stored as given.
     */
    private int autologoffEnabled;
    /**
     * The interval fields carry no unit in this class and are not checked against each other. For
     * example, a warning interval larger than the logoff interval is accepted unchanged.
     */
    private int autologoffInterval;
    private int autologoffWarningInterval;
    private int idlealertEnabled;
    private int idlealertInterval;
    private int waitalertEnabled;
    private int waitalertInterval;
    /**
     * A single object rather than a set, so a counter refers to at most one CounterData. It stays
     * null until the full constructor or the setter supplies one.
     */
    private CounterData counterData;

    public Counter() {
    }

    /**
     * Objects built this way return null from getProfile(), getCounterTitle() and getCounterData()
     * until the matching setters run.
     */
    public Counter(int id, int counterNumber, int deleted,int autologoffEnabled,
                   int autologoffInterval,
                   int autologoffWarningInterval,
                   int idlealertEnabled,
                   int idlealertInterval,
                   int waitalertEnabled,
                   int waitalertInterval) {
        this.id = id;
        this.counterNumber = counterNumber;
        this.deleted = deleted;
        this.autologoffEnabled=autologoffEnabled;
        this.autologoffInterval=autologoffInterval;
        this.autologoffWarningInterval=autologoffWarningInterval;
        this.idlealertEnabled=idlealertEnabled;
        this.idlealertInterval=idlealertInterval;
        this.waitalertEnabled=waitalertEnabled;
        this.waitalertInterval=waitalertInterval;
    }

    /**
     * Takes its values in a different order from the field declarations: the title comes after the
     * number and before deleted, and counterData comes last. Swapping two int arguments still
     * compiles, so argument order matters.
     */
    public Counter(int id, Profile profile, int counterNumber, String counterTitle, int deleted,
                   int autologoffEnabled,
                   int autologoffInterval,
                   int autologoffWarningInterval,
                   int idlealertEnabled,
                   int idlealertInterval,
                   int waitalertEnabled,
                   int waitalertInterval
            , CounterData counterData) {
        this.id = id;
        this.profile = profile;
        this.counterNumber = counterNumber;
        this.counterTitle = counterTitle;
        this.deleted = deleted;
        this.autologoffEnabled=autologoffEnabled;
        this.autologoffInterval=autologoffInterval;
        this.autologoffWarningInterval=autologoffWarningInterval;
        this.idlealertEnabled=idlealertEnabled;
        this.idlealertInterval=idlealertInterval;
        this.waitalertEnabled=waitalertEnabled;
        this.waitalertInterval=waitalertInterval;
        this.counterData = counterData;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public int getCounterNumber() {
        return counterNumber;
    }

    public void setCounterNumber(int counterNumber) {
        this.counterNumber = counterNumber;
    }

    public String getCounterTitle() {
        return counterTitle;
    }

    public void setCounterTitle(String counterTitle) {
        this.counterTitle = counterTitle;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public int getAutologoffEnabled() {
        return autologoffEnabled;
    }

    public void setAutologoffEnabled(int autologoffEnabled) {
        this.autologoffEnabled = autologoffEnabled;
    }

    public int getAutologoffInterval() {
        return autologoffInterval;
    }

    public void setAutologoffInterval(int autologoffInterval) {
        this.autologoffInterval = autologoffInterval;
    }

    public int getAutologoffWarningInterval() {
        return autologoffWarningInterval;
    }

    public void setAutologoffWarningInterval(int autologoffWarningInterval) {
        this.autologoffWarningInterval = autologoffWarningInterval;
    }

    public int getIdlealertEnabled() {
        return idlealertEnabled;
    }

    public void setIdlealertEnabled(int idlealertEnabled) {
        this.idlealertEnabled = idlealertEnabled;
    }

    public int getIdlealertInterval() {
        return idlealertInterval;
    }

    public void setIdlealertInterval(int idlealertInterval) {
        this.idlealertInterval = idlealertInterval;
    }

    public int getWaitalertEnabled() {
        return waitalertEnabled;
    }

    public void setWaitalertEnabled(int waitalertEnabled) {
        this.waitalertEnabled = waitalertEnabled;
    }

    public int getWaitalertInterval() {
        return waitalertInterval;
    }

    public void setWaitalertInterval(int waitalertInterval) {
        this.waitalertInterval = waitalertInterval;
    }

    public CounterData getCounterData() {
        return counterData;
    }

    public void setCounterData(CounterData counterData) {
        this.counterData = counterData;
    }
}
