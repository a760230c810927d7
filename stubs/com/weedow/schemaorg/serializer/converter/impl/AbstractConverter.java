// Stand-in for com.weedow.schemaorg.serializer.converter.impl.AbstractConverter of the weedow schema-org-java library
// (not served by Maven Central).
package com.weedow.schemaorg.serializer.converter.impl;

import com.weedow.schemaorg.commons.model.JsonLdDataType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Converts a JSON value into a schema.org data type, through the static {@code of(value)} factory of the data type.
 */
public abstract class AbstractConverter {

	protected AbstractConverter() {
	}

	/**
	 * @return true if this converter produces the given data type from a JSON value of the given Java type.
	 */
	public abstract boolean supports(Class<? extends JsonLdDataType<?>> jsonLdDataType, Class<?> targetType);

	/**
	 * @return The value to wrap in the data type, derived from the JSON value.
	 */
	protected abstract Object getValue(Object source);

	/**
	 * @return The data type holding the value derived from the source.
	 */
	public JsonLdDataType<?> convert(Object source, Class<? extends JsonLdDataType<?>> targetType) {
		Object value = getValue(source);
		for (Method m : targetType.getMethods()) {
			if ("of".equals(m.getName()) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
					&& (value == null || m.getParameterTypes()[0].isInstance(value))) {
				try {
					return (JsonLdDataType<?>) m.invoke(null, value);
				} catch (IllegalAccessException | InvocationTargetException e) {
					throw new IllegalStateException("Unable to create " + targetType.getSimpleName() + " from " + value, e);
				}
			}
		}
		throw new IllegalStateException("No static of(" + (value == null ? "null" : value.getClass().getSimpleName()) + ") in " + targetType.getName());
	}
}
