/*
 * Stand-in for SAP JCo and an SAP system whose tables live in a JDBC database: a destination;
 * its jco.client.user and jco.client.passwd log on to the SAP system's database.
 */
package com.sap.conn.jco;

import java.util.Properties;

public class JCoDestination {
	private final Properties properties;

	public JCoDestination(Properties properties) {
		this.properties = properties;
	}

	Properties getProperties() {
		return properties;
	}

	public JCoRepository getRepository() {
		return new JCoRepository();
	}
}
