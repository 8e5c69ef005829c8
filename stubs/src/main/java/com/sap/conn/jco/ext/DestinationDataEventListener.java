/*
 * Stand-in for SAP JCo and an SAP system whose tables live in a JDBC database: hears that
 * the properties of a destination changed.
 */
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {
	void updated(String destinationName);

	void deleted(String destinationName);
}
