/*
 * Stand-in for the data-loading framework that hosts the module: validation of a module's action SQL.
 */
package de.softquadrat.datasqill.modules;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class datasqillDBValidate {
	private static final Pattern READ_TABLE = Pattern.compile("\\b(?:FROM|JOIN)\\s+([\\w$#.\"]+)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Prepares the statement on the connection.
	 * 
	 * @return true when it prepares; false after setting a negative error code
	 *         and the database's message in the answer.
	 */
	public static boolean validateSQLStatement(Connection conn, datasqillTransformationAnswer answer, String sql) {
		try (PreparedStatement statement = conn.prepareStatement(sql)) {
			return true;
		} catch (SQLException e) {
			answer.setErrorCode(-Math.abs((long) e.getErrorCode()));
			answer.setErrorMessage(e.getMessage());
			return false;
		}
	}

	/**
	 * Records in the answer the tables that the statement reads: the names after
	 * FROM and JOIN.
	 */
	public static void setStatementDependency(Connection conn, datasqillTransformationAnswer answer, String sql) {
		Matcher matcher = READ_TABLE.matcher(sql);
		while (matcher.find())
			if (!answer.getDependencies().contains(matcher.group(1)))
				answer.getDependencies().add(matcher.group(1));
	}
}
