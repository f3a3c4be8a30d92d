/*
 * Builds DataCache keys by joining a CacheKeys name and an id with an underscore, so each status
 * kind gets its own key space; e.g. category 12 gives CATEGORYSTATUS_12.
 */
package com.gardevex.eqms.core.models;

/**
 * Cache keys used in data cache
 *
 */
public class DataCacheKey {
	
	public static enum CacheKeys {
		CATEGORYSTATUS, COUNTERSTATUS, USERSTATUS
	}
	
	public static final String getCategoryStatusKey(int categoryId) {
		return CacheKeys.CATEGORYSTATUS.name() + "_" + categoryId;
	}
	
	public static final String getCounterStatusKey(int counterId) {
		return CacheKeys.COUNTERSTATUS.name() + "_" + counterId;
	}
	
	public static final String getUserStatusKey(long counterId) {
		return CacheKeys.USERSTATUS.name() + "_" + counterId;
	}
}
