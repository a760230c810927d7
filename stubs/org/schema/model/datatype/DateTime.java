// Stand-in for org.schema.model.datatype.DateTime of the weedow schema-org-java library (not served by Maven Central).
package org.schema.model.datatype;

import com.weedow.schemaorg.commons.model.JsonLdDataType;

/**
 * Holds a schema.org DateTime value (local date and time).
 */
public class DateTime implements JsonLdDataType<java.time.LocalDateTime> {

	private final java.time.LocalDateTime value;

	protected DateTime(java.time.LocalDateTime value) {
		this.value = value;
	}

	public static DateTime of(java.time.LocalDateTime value) {
		return new DateTime(value);
	}

	@Override
	public java.time.LocalDateTime getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
