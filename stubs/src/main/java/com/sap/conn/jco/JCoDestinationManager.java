/*
 * Stand-in for SAP JCo and an SAP system whose tables live in a JDBC database: finds
 * destinations by name.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;

public class JCoDestinationManager {
	public static JCoDestination getDestination(String destinationName) {
		return Environment.destination(destinationName);
	}
}
