/*
 * Holds the status of one counter: the EQStatus per-category statistics, with the default category
 * and calling rules read from the counter's profile.
 */
package com.gardevex.eqms.models;

import com.gardevex.eqms.models.conf.Counter;

import org.apache.log4j.Logger;

public class CounterStatus extends EQStatus {
	private static final Logger log = Logger.getLogger(CounterStatus.class.getName());

	public CounterStatus(Counter counter) {		
		super(counter.getProfile());
	}

}
