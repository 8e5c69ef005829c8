/*
 * Stand-in for the data-loading framework that hosts the module: a transformation request, read from the
 * properties of a request file (requestId, command and the action's keys, see datasqillAction).
 */
package de.softquadrat.datasqill.modules;

import java.util.Properties;

public class datasqillTransformationRequest {
	private final long requestId;
	private final String command;
	private final datasqillAction action;

	public datasqillTransformationRequest(Properties properties) {
		requestId = Long.parseLong(properties.getProperty("requestId"));
		command = properties.getProperty("command");
		action = new datasqillAction(properties);
	}

	public long getRequestId() {
		return requestId;
	}

	/**
	 * @return "Run" to load, any other command validates the action.
	 */
	public String getCommand() {
		return command;
	}

	public datasqillAction getAction() {
		return action;
	}
}
