/*
 * Holds a profile's name, logic string, deleted value, type and a long guid, plus raw Sets of
 * counters and users. The six-argument constructor sets every scalar and keeps the two empty sets.
 * The eight-argument constructor also takes both sets and stores them by reference.
 */
package com.gardevex.eqms.models.conf;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Profile implements Serializable {
    private int id;
    private String name;
    private String logic;
    private int deleted;
    private String profileType;
    /**
     * A primitive long, so on an object from the no-arg constructor it is 0 rather than null.
     */
    private long profileGuid;
    /**
     * Counter objects point back to a Profile through their own profile field. Adding a counter
     * here does not set that field, and setting that field does not add the counter here, so
     * callers must keep both sides matching.
     */
    private Set counters = new HashSet(0);
    /**
     * Starts empty, like counters. The raw Set enforces no element type, so any object can be
     * added.
     */
    private Set users = new HashSet(0);

    public Profile() {
    }

    public Profile(int id, String name, String logic, int deleted, String profileType, long profileGuid) {
        this.id = id;
        this.name = name;
        this.logic = logic;
        this.deleted = deleted;
        this.profileType = profileType;
        this.profileGuid = profileGuid;
    }

    public Profile(int id, String name, String logic, int deleted, String profileType, long profileGuid,
                   Set counters, Set users) {
        this.id = id;
        this.name = name;
        this.logic = logic;
        this.deleted = deleted;
        this.profileType = profileType;
        this.profileGuid = profileGuid;
        this.counters = counters;
        this.users = users;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    public long getProfileGuid() {
        return profileGuid;
    }

    public void setProfileGuid(long profileGuid) {
        this.profileGuid = profileGuid;
    }

    public Set getCounters() {
        return counters;
    }

    public void setCounters(Set counters) {
        this.counters = counters;
    }

    public Set getUsers() {
        return users;
    }

    public void setUsers(Set users) {
        this.users = users;
    }
}
