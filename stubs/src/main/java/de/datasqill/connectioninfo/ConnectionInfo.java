/*
 * Stand-in for the data-loading framework that hosts the module: the connection information of one name.
 */
package de.datasqill.connectioninfo;

public class ConnectionInfo {
	private final String url;
	private final String user;
	private final String password;

	public ConnectionInfo(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
