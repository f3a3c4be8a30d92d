/*
 * Names the two operational contexts: per user or per counter.
 */
package com.gardevex.eqms.core.models;

public enum OperationalContext {
	USER,
	COUNTER;
}
