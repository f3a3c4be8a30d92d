/*
 * Declares a runnable messaging endpoint that publishes MessageObjects, replies to a received
 * message, creates and destroys named channels, binds routing keys to them, and starts or stops.
 */
package com.gardevex.eqms.core.comm;

import java.io.IOException;

public interface ICommunicator extends Runnable{
    public Boolean publish(MessageObject msgobj);
    public void reply(MessageObject msgobj_recv, MessageObject msgobj);
    public void createChannel(final String channel_name)
            throws IOException;
    public void destroyChannel(final String channel_name)
            throws IOException;
    public void createBinding(final String channel_name, final String routing_key)
            throws IOException;
    public void removeBinding(final String channel_name, final String routing_key)
            throws IOException;
    public Boolean start();
    public void stop();  
}
