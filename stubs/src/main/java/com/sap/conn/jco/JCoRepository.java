/*
 * Stand-in for SAP JCo and an SAP system whose tables live in a JDBC database: the function
 * modules of the SAP system, which are the read-table modules.
 */
package com.sap.conn.jco;

import java.util.Set;

public class JCoRepository {
	private static final Set<String> READ_TABLE_MODULES = Set.of("RFC_READ_TABLE", "ZRFC_READ_TABLE",
			"ZRFC_READ_TABLE_TEXT", "ZRFC_READ_TABLE_BSAD", "ZRFC_READ_TABLE_BSEG");

	/**
	 * @return a new function, or null when the SAP system has no function module
	 *         of that name.
	 */
	public JCoFunction getFunction(String functionName) {
		return READ_TABLE_MODULES.contains(functionName) ? new JCoFunction(functionName) : null;
	}
}
