// Stand-in for com.weedow.schemaorg.commons.model.JsonLdDataType of the weedow schema-org-java library (not served by Maven Central).
package com.weedow.schemaorg.commons.model;

/**
 * A schema.org data type wrapping a plain Java value.
 *
 * @param <T> The type of the wrapped value.
 */
public interface JsonLdDataType<T> {

	/**
	 * @return The wrapped value.
	 */
	T getValue();
}
