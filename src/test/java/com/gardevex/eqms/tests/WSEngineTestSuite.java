/*
 * Suite that runs the data store tests under a class rule, which creates a shared HibernateUtil
 * before any suite test runs and logs at DEBUG before and after.
 */
package com.gardevex.eqms.tests;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses(
{ TestHBDataStore.class })
public class WSEngineTestSuite
{

	// This is null until the class rule's before() runs and assigns it.
	static HibernateUtil util;	

	@ClassRule
	public static ExternalResource testRule = new ExternalResource()
	{

		@Override
		protected void before() throws Throwable
		{
			// The message goes to the logger named after TestHBDataStore, not this suite.
			Logger.getLogger(TestHBDataStore.class.getName()).log(Level.DEBUG, "Inside RuleSuite::ExternalResource::before.");
			util = new HibernateUtil();
		}

		@Override
		protected void after()
		{
			Logger.getLogger(TestHBDataStore.class.getName()).log(Level.DEBUG, "Inside RuleSuite::ExternalResource::after.");
		}

	};


}
