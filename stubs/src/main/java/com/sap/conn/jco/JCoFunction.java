/*
 * Stand-in for SAP JCo and an SAP system whose tables live in a JDBC database: a read-table function
 * module, run against the database that the system property sap.database names.
 */
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

public class JCoFunction {
	private static final DateTimeFormatter DATE8 = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter DATE_TIME14 = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	private final String name;
	private final JCoParameterList importParameters = new JCoParameterList();
	private final JCoParameterList tableParameters = new JCoParameterList();

	JCoFunction(String name) {
		this.name = name;
		// These table parameters are fixed in this stub. In JCo, a function's parameter lists come
		// from the function module's metadata in the SAP system's repository.
		tableParameters.addTable(bkpf() ? "OPTIONS_BKPF" : "OPTIONS", "TEXT");
		tableParameters.addTable("FIELDS", "FIELDNAME", "TYPE", "LENGTH", "KEYFLAG", "FIELDTEXT");
		tableParameters.addTable("DATA", "WA");
	}

	/**
	 * @return true for the modules that read BSAD and BSEG with a condition in
	 *         OPTIONS_BKPF.
	 */
	private boolean bkpf() {
		return name.equals("ZRFC_READ_TABLE_BSAD") || name.equals("ZRFC_READ_TABLE_BSEG");
	}

	public JCoParameterList getImportParameterList() {
		return importParameters;
	}

	public JCoParameterList getTableParameterList() {
		return tableParameters;
	}

	/**
	 * Reads the table: fills out FIELDS and, unless NO_DATA is X, puts a row per
	 * record in DATA with the field values joined by DELIMITER.
	 */
	public void execute(JCoDestination destination) throws SQLException {
		String table = bkpf() ? name.substring(name.lastIndexOf('_') + 1) : importParameters.getString("QUERY_TABLE");
		String condition = String.join(" ", column(tableParameters.getTable(bkpf() ? "OPTIONS_BKPF" : "OPTIONS"), "TEXT"));
		JCoTable fields = tableParameters.getTable("FIELDS");
		List<String> fieldNames = column(fields, "FIELDNAME");
		String sql = "SELECT " + (fieldNames.isEmpty() ? "*" : String.join(", ", fieldNames)) + " FROM " + table
				+ (condition.isEmpty() ? "" : " WHERE " + condition);

		// In this stub the call opens a JDBC connection to the database named by the system
		// property sap.database, using only the destination's jco.client.user and
		// jco.client.passwd. JCo's execute instead makes a remote function call to the SAP system
		// and reports failures as JCoException rather than SQLException.
		Properties logon = destination.getProperties();
		try (Connection conn = DriverManager.getConnection(System.getProperty("sap.database"),
				logon.getProperty("jco.client.user"), logon.getProperty("jco.client.passwd"));
				Statement statement = conn.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			DatabaseMetaData dbMeta = conn.getMetaData();
			Map<String, String> remarks = new HashMap<>();
			try (ResultSet columns = dbMeta.getColumns(null, conn.getSchema(), table, null)) {
				while (columns.next())
					remarks.put(columns.getString("COLUMN_NAME"), columns.getString("REMARKS"));
			}
			Set<String> keys = new HashSet<>();
			try (ResultSet primaryKeys = dbMeta.getPrimaryKeys(null, conn.getSchema(), table)) {
				while (primaryKeys.next())
					keys.add(primaryKeys.getString("COLUMN_NAME"));
			}

			ResultSetMetaData meta = rs.getMetaData();
			String[] types = new String[meta.getColumnCount()];
			for (int i = 0; i < types.length; i++) {
				String column = meta.getColumnName(i + 1);
				if (fieldNames.isEmpty())
					fields.appendRow();
				fields.setRow(i);
				fields.setValue("FIELDNAME", column);
				fields.setValue("TYPE", types[i] = sapType(meta.getColumnType(i + 1), meta.getColumnTypeName(i + 1)));
				fields.setValue("LENGTH", String.valueOf(meta.getPrecision(i + 1)));
				fields.setValue("KEYFLAG", keys.contains(column) ? "X" : "");
				fields.setValue("FIELDTEXT", remarks.getOrDefault(column, ""));
			}
			if ("X".equals(importParameters.getString("NO_DATA")))
				return;

			JCoTable data = tableParameters.getTable("DATA");
			while (rs.next()) {
				StringJoiner wa = new StringJoiner(importParameters.getString("DELIMITER"));
				for (int i = 0; i < types.length; i++)
					wa.add(sapValue(rs, i + 1, types[i]));
				data.appendRow();
				data.setValue("WA", wa.toString());
			}
		}
	}

	private static List<String> column(JCoTable table, String name) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < table.getNumRows(); i++) {
			table.setRow(i);
			values.add(table.getString(name));
		}
		return values;
	}

	private static String sapType(int sqlType, String typeName) {
		switch (sqlType) {
		case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
			return "C";
		case Types.DATE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
			return "D";
		case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT:
		case Types.TINYINT:
			return "N";
		default:
			return typeName.substring(0, 1);
		}
	}

	private static String sapValue(ResultSet rs, int column, String type) throws SQLException {
		Object value = rs.getObject(column);
		if ("D".equals(type) && value == null)
			return "00000000";
		if (value instanceof java.sql.Date)
			return ((java.sql.Date) value).toLocalDate().format(DATE8);
		if (value instanceof Timestamp)
			return ((Timestamp) value).toLocalDateTime().format(DATE_TIME14);
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value == null ? "" : value.toString().trim();
	}
}
