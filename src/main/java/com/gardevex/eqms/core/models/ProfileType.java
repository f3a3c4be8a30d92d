/*
 * Names the three kinds of profile: calling, workflow and serving.
 */
package com.gardevex.eqms.core.models;

/**
 * Profile types
 *
 */
public enum ProfileType {
	CALLING, WORKFLOW, SERVING;
}
