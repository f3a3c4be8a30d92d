/*
 * Holds an event together with the topic it is published on and the JSON content built for it.
 * IDataStore.getPublication returns a list of these.
 */
package com.gardevex.eqms.core.internal;

import org.json.JSONObject;

public class Publication {
    private EQEvent _event;
    private String _topic;
    private JSONObject _content;
    
    public Publication(EQEvent event, String topic, JSONObject content) {
        _event = event;
        _topic = topic;
        _content = content;
    }
    
    public EQEvent getEvent() {
        return _event;
    }
    
    public String getTopic() {
        return _topic;
    }
    
    public JSONObject getContent() {
        return _content;
    }        
}
