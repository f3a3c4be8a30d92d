package com.gardevex.eqms.core.models;

/**
 * Pool types to be used in push queue
 * 
 *
 */
public enum PoolType {
	/**
	 * Pool types used in the push queue.
	 */
	GLOBAL, PRIORITY, CATEGORY;
}
