// Stand-in for org.schema.model.AggregateRating of the weedow schema-org-java library (not served by Maven Central):
// only the getters Cutting Board calls.
package org.schema.model;

import com.weedow.schemaorg.commons.model.JsonLdNodeImpl;

import java.util.List;

/**
 * The schema.org AggregateRating type.
 */
public class AggregateRating extends JsonLdNodeImpl {

	public Object getRatingValue() {
		return getFirst("ratingValue");
	}

	public List<Object> getRatingValueList() {
		return getList("ratingValue");
	}
}
