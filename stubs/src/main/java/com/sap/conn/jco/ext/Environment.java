/*
 * Stand-in for SAP JCo and an SAP system whose tables live in a JDBC database: keeps the
 * registered destination data provider and the destinations made from its properties.
 */
package com.sap.conn.jco.ext;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sap.conn.jco.JCoDestination;

public class Environment {
	private static DestinationDataProvider provider;
	private static final Map<String, JCoDestination> destinations = new HashMap<>();

	/**
	 * Keeps the provider, replacing one registered before, and hands it the
	 * listener that forgets a destination when its properties change.
	 */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider dataProvider) {
		provider = dataProvider;
		destinations.clear();
		dataProvider.setDestinationDataEventListener(new DestinationDataEventListener() {
			public void updated(String destinationName) {
				forget(destinationName);
			}

			public void deleted(String destinationName) {
				forget(destinationName);
			}
		});
	}

	private static synchronized void forget(String destinationName) {
		destinations.remove(destinationName);
	}

	/**
	 * @return the destination of that name, made from the registered provider's
	 *         properties.
	 */
	public static synchronized JCoDestination destination(String destinationName) {
		JCoDestination destination = destinations.get(destinationName);
		if (destination == null) {
			Properties properties = provider == null ? null : provider.getDestinationProperties(destinationName);
			if (properties == null)
				throw new IllegalArgumentException("destination " + destinationName + " is unknown");
			destination = new JCoDestination(properties);
			destinations.put(destinationName, destination);
		}
		return destination;
	}
}
