// Stand-in for org.schema.model.datatype.Number of the weedow schema-org-java library (not served by Maven Central).
package org.schema.model.datatype;

import com.weedow.schemaorg.commons.model.JsonLdDataType;

/**
 * Holds a schema.org Number value.
 */
public class Number implements JsonLdDataType<java.lang.Number> {

	private final java.lang.Number value;

	protected Number(java.lang.Number value) {
		this.value = value;
	}

	public static Number of(java.lang.Number value) {
		return new Number(value);
	}

	@Override
	public java.lang.Number getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
