/*
 * String constants for message type names such as heartbeat, command, reply and error; the class
 * holds no state.
 */
package com.gardevex.eqms.core.comm;

public class MessageType {
    public static final String HEARTBEAT = "heartbeat";
    public static final String SECURITY = "security";
    public static final String SUBSCRIPTION = "subscription";
    public static final String COMMAND = "command";
    public static final String REPLY = "reply";
    public static final String PUBLISH = "publish";
    public static final String ERROR = "error";
}
