/*
 * JUnit tests that check start() and connect() on a data store for a local database, and that
 * start() returns false when the password is refused.
 */
package com.gardevex.eqms.tests;

import com.gardevex.eqms.impl.HBDataStore;

import junit.framework.TestCase;

import org.junit.Test;

public class TestHBDataStore extends TestCase
{

	@Test
	public void testStartEngine()
	{
		HBDataStore ds = new HBDataStore("localhost", 3306, "eqms", "root", "");
		assertTrue(ds.start());
		assertNotNull(ds.connect());
		
		System.out.println("No of Test Case = " + this.countTestCases());
		String name = this.getName();
		System.out.println("Test Case Name = " + name);
	}

	public void testStartFailsWhenTheDatabaseRefuses()
	{
		assertFalse(new HBDataStore("localhost", 3306, "eqms", "root", "wrong").start());
	}

	public void tearDown()
	{
	}

}
