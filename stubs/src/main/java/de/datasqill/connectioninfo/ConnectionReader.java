/*
 * Stand-in for the data-loading framework that hosts the module: reads name.url, name.user and
 * name.password from the properties file that the system property connection.file names.
 */
package de.datasqill.connectioninfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConnectionReader {
	private static final ConnectionReader INSTANCE = new ConnectionReader();

	public static ConnectionReader getInstance() {
		return INSTANCE;
	}

	public ConnectionInfo readConnectionInfo(String name) throws IOException {
		String file = System.getProperty("connection.file");
		if (file == null)
			throw new IOException("the system property connection.file names no connections file");
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		String url = properties.getProperty(name + ".url");
		if (url == null)
			throw new IOException("no connection " + name + " in " + file);
		return new ConnectionInfo(url, properties.getProperty(name + ".user", ""),
				properties.getProperty(name + ".password", ""));
	}
}
