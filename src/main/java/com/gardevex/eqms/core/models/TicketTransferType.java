/*
 * Names the three kinds of ticket transfer: to a category, a user or a counter.
 */
package com.gardevex.eqms.core.models;

public enum TicketTransferType {
	CATEGORY_TRANSFER,
	USER_TRANSFER,
	COUNTER_TRANSFER;
}
