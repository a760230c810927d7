// Stand-in for org.schema.model.Energy of the weedow schema-org-java library (not served by Maven Central).
package org.schema.model;

/**
 * The schema.org Energy type, e.g. "240 calories"; implemented by the application's EnergyAmount.
 */
public interface Energy {
}
