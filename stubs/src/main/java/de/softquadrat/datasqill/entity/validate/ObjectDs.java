/*
 * Stand-in for the data-loading framework that hosts the module: a source or target object of an action.
 * Object type 10 is an SAP object: its owner is the function module and its name the SAP table.
 */
package de.softquadrat.datasqill.entity.validate;

import java.util.List;

public class ObjectDs {
	private final Long serverId;
	private final String objectOwner;
	private final String objectName;
	private final Long sqtsObjectTypeId;
	private final List<String> grantees;

	public ObjectDs(Long serverId, String objectOwner, String objectName, Long sqtsObjectTypeId,
			List<String> grantees) {
		this.serverId = serverId;
		this.objectOwner = objectOwner;
		this.objectName = objectName;
		this.sqtsObjectTypeId = sqtsObjectTypeId;
		this.grantees = grantees;
	}

	public Long getServerId() {
		return serverId;
	}

	public String getObjectOwner() {
		return objectOwner;
	}

	public String getObjectName() {
		return objectName;
	}

	public Long getSqtsObjectTypeId() {
		return sqtsObjectTypeId;
	}

	public List<String> getGrantees() {
		return grantees;
	}
}
