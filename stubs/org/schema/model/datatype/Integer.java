// Stand-in for org.schema.model.datatype.Integer of the weedow schema-org-java library (not served by Maven Central).
package org.schema.model.datatype;

/**
 * Holds a schema.org Integer value (a Number).
 */
public class Integer extends Number {

	protected Integer(java.lang.Integer value) {
		super(value);
	}

	public static Integer of(java.lang.Integer value) {
		return new Integer(value);
	}

	@Override
	public java.lang.Integer getValue() {
		return (java.lang.Integer) super.getValue();
	}
}
