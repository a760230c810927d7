// Stand-in for org.schema.model.HowToSection of the weedow schema-org-java library (not served by Maven Central):
// only the getters Cutting Board calls.
package org.schema.model;

import com.weedow.schemaorg.commons.model.JsonLdNodeImpl;

import java.util.List;

import org.schema.model.datatype.Text;

/**
 * The schema.org HowToSection type: a named group of steps.
 */
public class HowToSection extends JsonLdNodeImpl {

	public Object getPosition() {
		return getFirst("position");
	}

	public Text getName() {
		return getFirst("name");
	}

	public List<Object> getItemListElementList() {
		return getList("itemListElement");
	}
}
