package com.gardevex.eqms.tests;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Builds a session factory from hibernate.cfg.xml against the test database (localhost:3306,
 * eqms, root with an empty password), as WSEngineTestSuite creates it once per suite.
 */
public class HibernateUtil {

	public final SessionFactory sessionFactory;

	public HibernateUtil() {
		Configuration configuration = new Configuration().configure("hibernate.cfg.xml");
		// These replace the connection settings of hibernate.cfg.xml, and applySettings hands them
		// to the registry. The caller owns the factory and closes it.
		configuration.setProperty("hibernate.connection.url", "jdbc:mysql://localhost:3306/eqms");
		configuration.setProperty("hibernate.connection.username", "root");
		configuration.setProperty("hibernate.connection.password", "");
		sessionFactory = configuration.buildSessionFactory(
				configuration.getStandardServiceRegistryBuilder().applySettings(configuration.getProperties()).build());
	}
}
