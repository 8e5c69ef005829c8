/*
 * Stand-in for the data-loading framework that hosts the module: the action of a request, read from the
 * request file's keys action, executingHostId, attribute.<name> and, per object N, source.N.* and target.N.*
 * (serverId, typeId, owner, name and, for targets, grantees separated by commas).
 */
package de.softquadrat.datasqill.modules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import de.softquadrat.datasqill.entity.validate.ObjectDs;

public class datasqillAction {
	private final Properties properties;
	private final List<ObjectDs> sources;
	private final List<ObjectDs> targets;

	public datasqillAction(Properties properties) {
		this.properties = properties;
		sources = readObjects("source");
		targets = readObjects("target");
	}

	private List<ObjectDs> readObjects(String kind) {
		List<ObjectDs> objects = new ArrayList<>();
		for (int n = 1; properties.getProperty(kind + "." + n + ".name") != null; n++) {
			String prefix = kind + "." + n + ".";
			String grantees = properties.getProperty(prefix + "grantees", "");
			objects.add(new ObjectDs(Long.valueOf(properties.getProperty(prefix + "serverId")),
					properties.getProperty(prefix + "owner"), properties.getProperty(prefix + "name"),
					Long.valueOf(properties.getProperty(prefix + "typeId")),
					grantees.isBlank() ? List.of() : Arrays.asList(grantees.trim().split("\\s*,\\s*"))));
		}
		return objects;
	}

	/**
	 * @return the action SQL, or null.
	 */
	public String getAction() {
		return properties.getProperty("action");
	}

	public char getAttributesChar(String name, char defaultValue) {
		String value = properties.getProperty("attribute." + name);
		return value == null || value.isEmpty() ? defaultValue : value.charAt(0);
	}

	public String getAttributesString(String name, String defaultValue) {
		return properties.getProperty("attribute." + name, defaultValue);
	}

	public Long getAttributesNumber(String name, Long defaultValue) {
		String value = properties.getProperty("attribute." + name);
		return value == null ? defaultValue : Long.valueOf(value.trim());
	}

	/**
	 * @return the one target of that object type; null when there is none or
	 *         there are several.
	 */
	public ObjectDs getSingleTargetObject(Long typeId) {
		ObjectDs found = null;
		for (ObjectDs target : targets) {
			if (typeId.equals(target.getSqtsObjectTypeId())) {
				if (found != null)
					return null;
				found = target;
			}
		}
		return found;
	}

	public List<ObjectDs> getSources() {
		return sources;
	}

	public List<ObjectDs> getTargets() {
		return targets;
	}

	public Long getExecutingHostId() {
		return Long.valueOf(properties.getProperty("executingHostId"));
	}
}
