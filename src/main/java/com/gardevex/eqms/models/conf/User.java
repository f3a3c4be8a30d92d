/*
 * Holds one operator record in plain fields with a no-argument constructor and a getter and setter
 * for each. The bean does no validation and derives nothing.
 */
package com.gardevex.eqms.models.conf;

import java.io.Serializable;

/**
 * Serializable bean for an operator. The profile is the counterpart of Profile.users.
 */
public class User implements Serializable {
    /**
     * Primitive long, so an unsaved instance reads id 0 rather than null.
     */
    private long id;
    private String firstName;
    private String lastName;
    private String username;
    /**
     * Stored and returned exactly as set; this bean neither transforms nor checks it.
     */
    private String password;
    private int gender;
    private String cellNo;
    /**
     * An int flag like deleted below, and the setter does not limit it to 0 or 1.
     */
    private int isSingleWindow;
    private int deleted;
    private Profile profile;

    public User() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getCellNo() {
        return cellNo;
    }

    public void setCellNo(String cellNo) {
        this.cellNo = cellNo;
    }

    public int getIsSingleWindow() {
        return isSingleWindow;
    }

    public void setIsSingleWindow(int isSingleWindow) {
        this.isSingleWindow = isSingleWindow;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Assigns this side only and leaves the profile's own collection untouched, so code linking
     * both sides must also update Profile. Passing null clears the link.
     */
    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
