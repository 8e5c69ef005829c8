/*
 * Stand-in for the data-loading framework that hosts the module: a connection to the database of a
 * server id, opened from its connection information SQTS_DB_<id>. It is an OracleConnection because
 * StructDescriptor, STRUCT and ARRAY need one; another driver's connection is wrapped through a proxy
 * that forwards the java.sql.Connection methods.
 */
package de.datasqill.dsproxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import de.datasqill.connectioninfo.ConnectionInfo;
import de.datasqill.connectioninfo.ConnectionReader;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleConnectionWrapper;

public class DsProxyConnection extends OracleConnectionWrapper {
	private final long databaseId;

	private DsProxyConnection(OracleConnection connection, long databaseId) {
		super(connection);
		this.databaseId = databaseId;
	}

	/**
	 * Opens SQTS_DB_&lt;id&gt; with auto-commit off.
	 */
	public static DsProxyConnection createConnection(Long id) throws Exception {
		ConnectionInfo info = ConnectionReader.getInstance().readConnectionInfo("SQTS_DB_" + id);
		Connection connection = DriverManager.getConnection(info.getUrl(), info.getUser(), info.getPassword());
		connection.setAutoCommit(false);
		if (connection.isWrapperFor(OracleConnection.class))
			return new DsProxyConnection(connection.unwrap(OracleConnection.class), id);
		return new DsProxyConnection((OracleConnection) Proxy.newProxyInstance(
				DsProxyConnection.class.getClassLoader(), new Class<?>[] { OracleConnection.class },
				(proxy, method, args) -> {
					if (!method.getDeclaringClass().isInstance(connection)) {
						if (method.getReturnType() == void.class) // setWrapper
							return null;
						throw new SQLException(method.getName() + " needs an Oracle connection");
					}
					try {
						return method.invoke(connection, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}), id);
	}

	/**
	 * @return the connection's current schema.
	 */
	public String getConnectionSchema() throws SQLException {
		return getSchema();
	}

	public long getDatabaseID() {
		return databaseId;
	}
}
