/*
 * Names the keys of pub/sub JSON messages. Each constant's toString gives its name in lower case,
 * e.g. TICKET_NUMBER_F becomes ticket_number_f.
 */
package com.gardevex.eqms.core.models;

/**
 * Json keys used in data communication on pub/sub
 *
 */
public enum JsonKey {
	WAITING_TICKETS,
	AVG_WAIT_TIME,
	AVG_SERVICE_TIME,

	STATE,

	TICKET_NUMBER,
	TICKET_NUMBER_F,
	TICKET_NUMBER_F1,
	TICKET_PREFIX,
	TICKET_PAYLOAD,
	TICKET_ID,
	TICKET_CATEGORY_NAME,
	TICKET_ISSUE_TIME,
	CLOSED,
	CATEGORY_ID,
	CATEGORY_NAME,
	CATEGORY_TITLE,
	ACTIVITY_ID,
	
	IS_MATTER_REQUIRED,
	MATTER_ID,
	MATTER_NAME,
	SELECTED_MATTERS,
	TRANSFER_REASON,

	COUNTER_ID,
	COUNTER_NUMBER,

	USER_ID,
	USER_FIRST_NAME,
	USER_LAST_NAME,
	USER_FULL_NAME;

	private final String text;

	private JsonKey() {
		this.text = name().toLowerCase();
	}

	@Override
	public String toString() {
		return text;
	}
}
