/*
 * Stand-in for the data-loading framework that hosts the module: one statistic of an answer.
 */
package de.softquadrat.datasqill.modules;

public class datasqillStatistic {
	private final long serverId;
	private final String name;
	private final Long value;

	public datasqillStatistic(long serverId, String name, Long value) {
		this.serverId = serverId;
		this.name = name;
		this.value = value;
	}

	public long getServerId() {
		return serverId;
	}

	public String getName() {
		return name;
	}

	public Long getValue() {
		return value;
	}
}
