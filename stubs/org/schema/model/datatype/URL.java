// Stand-in for org.schema.model.datatype.URL of the weedow schema-org-java library (not served by Maven Central).
package org.schema.model.datatype;

import com.weedow.schemaorg.commons.model.JsonLdDataType;

/**
 * Holds a schema.org URL value.
 */
public class URL implements JsonLdDataType<String> {

	private final String value;

	protected URL(String value) {
		this.value = value;
	}

	public static URL of(String value) {
		return new URL(value);
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
