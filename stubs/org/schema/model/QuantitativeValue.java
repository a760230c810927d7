// Stand-in for org.schema.model.QuantitativeValue of the weedow schema-org-java library (not served by Maven Central).
package org.schema.model;

/**
 * The schema.org QuantitativeValue type (a value with its unit).
 */
public interface QuantitativeValue {
}
