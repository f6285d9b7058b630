/*
 * Stand-in for ksoap2's SoapObject (see SoapEnvelope): a named element holding ordered properties.
 */
package org.ksoap2.serialization;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<Map.Entry<String, Object>> properties = new ArrayList<Map.Entry<String, Object>>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	List<Map.Entry<String, Object>> properties() {
		return properties;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.add(new AbstractMap.SimpleEntry<String, Object>(name, value));
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	public Object getProperty(String name) {
		for (Map.Entry<String, Object> e : properties) {
			if (e.getKey().equals(name)) {
				return e.getValue();
			}
		}
		throw new RuntimeException("illegal property: " + name);
	}

	public Object getPropertySafely(String name) {
		for (Map.Entry<String, Object> e : properties) {
			if (e.getKey().equals(name)) {
				return e.getValue();
			}
		}
		return null;
	}

	public String getPropertyAsString(int index) {
		return String.valueOf(getProperty(index));
	}

	public String getPropertyAsString(String name) {
		return String.valueOf(getProperty(name));
	}

	public String getPropertySafelyAsString(String name) {
		Object value = getPropertySafely(name);
		return value == null ? "" : value.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (Map.Entry<String, Object> e : properties) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append("; ");
		}
		return sb.append('}').toString();
	}
}
