/*
 * Holds the status of one user: EQStatus built from the user's profile, whose logic JSON supplies
 * the default category and calling rules.
 */
package com.gardevex.eqms.models;

import com.gardevex.eqms.models.conf.User;

import org.apache.log4j.Logger;

public class UserStatus extends EQStatus {
	private static final Logger log = Logger.getLogger(UserStatus.class.getName());


	public UserStatus(User user) {		
		super(user.getProfile());
	}

}
