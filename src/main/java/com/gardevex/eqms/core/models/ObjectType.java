package com.gardevex.eqms.core.models;

/**
 * Message object type in communication module
 *
 */
public enum ObjectType {
	/**
	 * Type of message object in the communication module.
	 */
	TICKET, COUNTER, SYSTEM, CONFIGURATION, SUBSCRIPTION, HEART, SECURITY, DATA
}
