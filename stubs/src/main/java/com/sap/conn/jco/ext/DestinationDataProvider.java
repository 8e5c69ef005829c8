/*
 * Stand-in for SAP JCo and an SAP system whose tables live in a JDBC database: gives the
 * properties of a destination by name.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {
	Properties getDestinationProperties(String destinationName);

	void setDestinationDataEventListener(DestinationDataEventListener eventListener);

	boolean supportsEvents();
}
