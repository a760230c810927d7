// Stand-in for com.weedow.schemaorg.commons.model.JsonLdNodeImpl of the weedow schema-org-java library (not served by Maven Central):
// the base of the schema.org model classes. Every schema.org property is a list of values, as in the library.
package com.weedow.schemaorg.commons.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the schema.org nodes: the JSON-LD keywords plus the property values, each property holding a list.
 */
public class JsonLdNodeImpl implements JsonLdNode {

	private String type;
	private String context;
	private String id;
	private final Map<String, List<Object>> properties = new LinkedHashMap<>();

	public JsonLdNodeImpl() {
		this.type = getClass().getSimpleName().replaceFirst("Impl$", "");
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getContext() {
		return context;
	}

	@Override
	public void setContext(String context) {
		this.context = context;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Appends a value to a property.
	 *
	 * @param name The schema.org property name.
	 * @param value The value to append; null is ignored.
	 */
	public void addProperty(String name, Object value) {
		if (name != null && value != null) {
			properties.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
	}

	/**
	 * @return The first value of the property, or null when the property is absent.
	 */
	@SuppressWarnings("unchecked")
	protected <V> V getFirst(String name) {
		List<Object> values = properties.get(name);
		return (values == null || values.isEmpty()) ? null : (V) values.get(0);
	}

	/**
	 * @return The values of the property, or null when the property is absent.
	 */
	@SuppressWarnings("unchecked")
	protected <V> List<V> getList(String name) {
		List<Object> values = properties.get(name);
		return (values == null || values.isEmpty()) ? null : (List<V>) new ArrayList<>(values);
	}

	@Override
	public String toString() {
		return type + properties;
	}
}
