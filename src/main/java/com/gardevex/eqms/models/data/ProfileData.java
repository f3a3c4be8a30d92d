/*
 * Holds one profile entry: a long guid, an int id, and two Strings for its logic and type, with
 * plain getters and setters and no checks.
 */
package com.gardevex.eqms.models.data;

import java.io.Serializable;

public class ProfileData implements Serializable {

    /**
     * Both numbers are primitives, so they read 0 after the no-argument constructor and can never
     * be null.
     */
    private long profileGuid;

    private int profileId;

    private String profileLogic;

    private String profileType;

    public ProfileData() {
    }

    /**
     * Assigns all four fields, the two numbers first, in field order.
     */
    public ProfileData(long profileGuid, int profileId, String profileLogic, String profileType) {
        this.profileGuid = profileGuid;
        this.profileId = profileId;
        this.profileLogic = profileLogic;
        this.profileType = profileType;
    }

    public long getProfileGuid() {
        return this.profileGuid;
    }

    public void setProfileGuid(long profileGuid) {
        this.profileGuid = profileGuid;
    }

    public int getProfileId() {
        return this.profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public String getProfileLogic() {
        return this.profileLogic;
    }

    public void setProfileLogic(String profileLogic) {
        this.profileLogic = profileLogic;
    }

    public String getProfileType() {
        return this.profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }
}
