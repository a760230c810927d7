// Stand-in for org.schema.model.datatype.Date of the weedow schema-org-java library (not served by Maven Central).
package org.schema.model.datatype;

import com.weedow.schemaorg.commons.model.JsonLdDataType;

/**
 * Holds a schema.org Date value.
 */
public class Date implements JsonLdDataType<java.time.LocalDate> {

	private final java.time.LocalDate value;

	protected Date(java.time.LocalDate value) {
		this.value = value;
	}

	public static Date of(java.time.LocalDate value) {
		return new Date(value);
	}

	@Override
	public java.time.LocalDate getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
