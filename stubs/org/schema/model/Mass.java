// Stand-in for org.schema.model.Mass of the weedow schema-org-java library (not served by Maven Central).
package org.schema.model;

/**
 * The schema.org Mass type, e.g. "12 g"; implemented by the application's MassAmount.
 */
public interface Mass {
}
