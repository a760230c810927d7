// Stand-in for org.schema.model.Person of the weedow schema-org-java library (not served by Maven Central):
// only the getters Cutting Board calls.
package org.schema.model;

import com.weedow.schemaorg.commons.model.JsonLdNodeImpl;

import org.schema.model.datatype.Text;
import org.schema.model.datatype.URL;

/**
 * The schema.org Person type.
 */
public class Person extends JsonLdNodeImpl {

	public Text getName() {
		return getFirst("name");
	}

	public URL getUrl() {
		return getFirst("url");
	}
}
