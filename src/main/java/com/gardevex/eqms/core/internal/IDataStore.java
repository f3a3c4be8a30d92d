package com.gardevex.eqms.core.internal;

import com.gardevex.eqms.core.models.SystemFieldList;
import com.gardevex.eqms.core.models.Topic;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage backend used by the processor for system fields, events and publications.
 */
public interface IDataStore {

    public Boolean start();

    // load values of system fields.
    public void loadSystemFields();

    // sets the value of any system field
    public void setSystemField(SystemFieldList.Field fieldname, String fieldvalue);

    /**
     * Returns null for an id with no event. The history senders rely on this to skip gaps.
     */
    public JSONObject getEventById(Long eventId) throws JSONException;

    public List<Publication> getPublication(Topic.TopicName topic, EQEvent event) throws JSONException;

}
