/*
 * Immutable message envelope holding an id, a type, a response channel, an arbitrary content
 * object and a topic, each final and set only by a constructor.
 */
package com.gardevex.eqms.core.comm;

public class MessageObject {
    
    private final String _id;
    private final String _type;
    private final String _responseChannel;
    private final String _topic;
    private final Object _content;
    
    /**
     * This form sets the topic to the empty string rather than null, so getTopic on such a message
     * returns "".
     */
    public MessageObject(String id, String type, String responseChannel, Object content){
        _id = id;
        _type = type;
        _responseChannel = responseChannel;
        _content = content;
        _topic = "";
    }
    
    public MessageObject(String id, String type, String responseChannel, Object content, String topic){
        _id = id;
        _type = type;
        _responseChannel = responseChannel;
        _content = content;
        _topic = topic;
    }
    
    public String getId(){
        return _id;
    }
    
    public String getType(){
        return _type;
    }
    
    public Object getContent(){
        return _content;
    }
    
    public String getResponseChannel(){
        return _responseChannel;
    }
    
    public String getTopic(){
        return _topic;
    }
    
}
