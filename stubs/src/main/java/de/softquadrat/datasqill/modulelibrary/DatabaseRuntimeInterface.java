/*
 * Stand-in for the data-loading framework that hosts the module: the database work the framework does
 * for its modules on the target connection.
 */
package de.softquadrat.datasqill.modulelibrary;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;

public class DatabaseRuntimeInterface {

	private static boolean isOracle(Connection conn) throws SQLException {
		return conn.getMetaData().getDatabaseProductName().startsWith("Oracle");
	}

	private static void run(Connection conn, String sql) throws SQLException {
		try (Statement statement = conn.createStatement()) {
			statement.execute(sql);
		}
	}

	private static String qualified(String schema, String table) {
		return (schema == null || schema.isEmpty()) ? table : schema + "." + table;
	}

	/**
	 * @return true when the connection's database has object and table types for
	 *         bulk inserts (Oracle).
	 */
	public static boolean hasBulkTypes(Connection conn) throws SQLException {
		return isOracle(conn);
	}

	public static void createBulkTypes(Connection conn, String objectType, String tableType, String columnDefinition)
			throws SQLException {
		run(conn, "CREATE OR REPLACE TYPE " + objectType + " AS OBJECT (" + columnDefinition + ")");
		run(conn, "CREATE OR REPLACE TYPE " + tableType + " AS TABLE OF " + objectType);
	}

	public static void dropBulkTypes(Connection conn, String objectType, String tableType) {
		try {
			run(conn, "DROP TYPE " + tableType);
			run(conn, "DROP TYPE " + objectType);
		} catch (SQLException e) {
			throw new IllegalStateException("cannot drop the bulk types " + tableType + " and " + objectType, e);
		}
	}

	/**
	 * Deletes the rows of schema.table, all of them or those of the condition.
	 */
	public static void dbDelete(Connection conn, String condition, String schema, String table) throws SQLException {
		run(conn, "DELETE FROM " + qualified(schema, table) + (condition == null ? "" : " WHERE " + condition));
	}

	/**
	 * Grants SELECT on each target to the grantees the request lists for it;
	 * this stand-in does so whatever the flag.
	 */
	public static void applyObjectRights(List<ObjectDs> targets, Connection conn, boolean targetRights)
			throws SQLException {
		for (ObjectDs target : targets)
			for (String grantee : target.getGrantees())
				run(conn, "GRANT SELECT ON " + qualified(target.getObjectOwner(), target.getObjectName()) + " TO " + grantee);
	}

	/**
	 * Adds the statistic rows_ins, the answer's rows processed, under the
	 * connection's database id.
	 */
	public static void addDatabaseStatistics(DsProxyConnection conn, datasqillTransformationAnswer answer) {
		List<datasqillStatistic> statistics = answer.getStatistics();
		if (statistics == null)
			statistics = new ArrayList<>();
		statistics.add(new datasqillStatistic(conn.getDatabaseID(), "rows_ins", answer.getRowsProcessed()));
		answer.setStatistics(statistics);
	}

	/**
	 * Gathers the optimizer statistics of the table.
	 */
	public static void dbAnalyse(Connection conn, String owner, String table) throws SQLException {
		if (!isOracle(conn)) {
			run(conn, "ANALYZE TABLE " + qualified(owner, table));
			return;
		}
		try (CallableStatement call = conn.prepareCall("{call DBMS_STATS.GATHER_TABLE_STATS(?, ?)}")) {
			call.setString(1, owner);
			call.setString(2, table);
			call.execute();
		}
	}
}
