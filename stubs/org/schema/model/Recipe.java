// Stand-in for org.schema.model.Recipe of the weedow schema-org-java library (not served by Maven Central).
// Cutting Board uses the implementation class, org.schema.model.impl.RecipeImpl, and its getters.
package org.schema.model;

import com.weedow.schemaorg.commons.model.JsonLdNode;

/**
 * The schema.org Recipe type.
 */
public interface Recipe extends JsonLdNode {
}
