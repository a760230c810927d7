// Stand-in for org.schema.model.RestrictedDiet of the weedow schema-org-java library (not served by Maven Central).
package org.schema.model;

/**
 * The schema.org RestrictedDiet enumeration type; {@code toString()} gives the member name, e.g. "GlutenFreeDiet".
 */
public interface RestrictedDiet {
}
