// Stand-in for org.schema.model.HowToTip of the weedow schema-org-java library (not served by Maven Central):
// only the getters Cutting Board calls.
package org.schema.model;

import com.weedow.schemaorg.commons.model.JsonLdNodeImpl;

import org.schema.model.datatype.Text;

/**
 * The schema.org HowToTip type: advice within the instructions.
 */
public class HowToTip extends JsonLdNodeImpl {

	public Text getText() {
		return getFirst("text");
	}
}
