// Stand-in for org.schema.model.DefinedTerm of the weedow schema-org-java library (not served by Maven Central):
// only the getters Cutting Board calls.
package org.schema.model;

import com.weedow.schemaorg.commons.model.JsonLdNodeImpl;

import org.schema.model.datatype.Text;

/**
 * The schema.org DefinedTerm type, e.g. a keyword.
 */
public class DefinedTerm extends JsonLdNodeImpl {

	public Text getName() {
		return getFirst("name");
	}
}
