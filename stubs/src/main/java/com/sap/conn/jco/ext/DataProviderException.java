/*
 * Stand-in for SAP JCo and an SAP system whose tables live in a JDBC database: the failure
 * of a destination data provider.
 */
package com.sap.conn.jco.ext;

public class DataProviderException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public enum Reason {
		INVALID_CONFIGURATION, INTERNAL_ERROR
	}

	private final Reason reason;

	public DataProviderException(Reason reason, String message, Throwable cause) {
		super(reason + ": " + message, cause);
		this.reason = reason;
	}

	public DataProviderException(Reason reason, Throwable cause) {
		super(reason + ": " + cause, cause);
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
