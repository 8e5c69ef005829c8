/*
 * Stand-in for SAP JCo and an SAP system whose tables live in a JDBC database: the import
 * values or the tables of a function.
 */
package com.sap.conn.jco;

import java.util.HashMap;
import java.util.Map;

public class JCoParameterList {
	private final Map<String, String> values = new HashMap<>();
	private final Map<String, JCoTable> tables = new HashMap<>();

	void addTable(String name, String... columns) {
		tables.put(name, new JCoTable(columns));
	}

	String getString(String name) {
		return values.get(name);
	}

	public void setValue(String name, String value) {
		values.put(name, value);
	}

	public JCoTable getTable(String name) {
		JCoTable table = tables.get(name);
		if (table == null)
			throw new IllegalArgumentException("no table parameter " + name);
		return table;
	}
}
