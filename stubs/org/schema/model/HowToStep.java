// Stand-in for org.schema.model.HowToStep of the weedow schema-org-java library (not served by Maven Central):
// only the getters Cutting Board calls.
package org.schema.model;

import com.weedow.schemaorg.commons.model.JsonLdNodeImpl;

import java.util.List;

import org.schema.model.datatype.Text;

/**
 * The schema.org HowToStep type: a step of the instructions, with its text or sub-elements.
 */
public class HowToStep extends JsonLdNodeImpl {

	public Text getName() {
		return getFirst("name");
	}

	public Text getText() {
		return getFirst("text");
	}

	public List<Object> getItemListElementList() {
		return getList("itemListElement");
	}
}
