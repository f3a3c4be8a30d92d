/*
 * Says whom a ticket is issued to: a category, a counter or a user.
 */
package com.gardevex.eqms.core.models;

public enum TicketIssueType {
	CATEGORY,
	COUNTER,
	USER;
}
