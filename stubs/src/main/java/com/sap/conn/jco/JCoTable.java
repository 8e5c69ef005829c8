/*
 * Stand-in for SAP JCo and an SAP system whose tables live in a JDBC database: a table of
 * character values with a current row.
 */
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JCoTable {
	private final List<String> columns;
	private final List<String[]> rows = new ArrayList<>();
	private int row = 0;

	JCoTable(String... columns) {
		this.columns = Arrays.asList(columns);
	}

	private int index(String name) {
		int index = columns.indexOf(name);
		if (index < 0)
			throw new IllegalArgumentException("no field " + name);
		return index;
	}

	public void appendRow() {
		rows.add(new String[columns.size()]);
		row = rows.size() - 1;
	}

	public void setValue(String name, String value) {
		rows.get(row)[index(name)] = value;
	}

	public void firstRow() {
		row = 0;
	}

	/**
	 * @return false, staying on the last row, when there is no next row.
	 */
	public boolean nextRow() {
		if (row + 1 >= rows.size())
			return false;
		row++;
		return true;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getNumRows() {
		return rows.size();
	}

	public String getString(String name) {
		return getString(index(name));
	}

	public String getString(int index) {
		String value = rows.get(row)[index];
		return value == null ? "" : value;
	}
}
