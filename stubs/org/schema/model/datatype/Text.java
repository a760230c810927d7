// Stand-in for org.schema.model.datatype.Text of the weedow schema-org-java library (not served by Maven Central).
package org.schema.model.datatype;

import com.weedow.schemaorg.commons.model.JsonLdDataType;

/**
 * Holds a schema.org Text value.
 */
public class Text implements JsonLdDataType<String> {

	private final String value;

	protected Text(String value) {
		this.value = value;
	}

	public static Text of(String value) {
		return new Text(value);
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
