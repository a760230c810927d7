// Stand-in for com.weedow.schemaorg.serializer.deserialization.JsonLdDeserializer of the weedow schema-org-java library
// (not served by Maven Central).
package com.weedow.schemaorg.serializer.deserialization;

import com.weedow.schemaorg.commons.model.JsonLdNode;
import com.weedow.schemaorg.serializer.JsonLdException;

/**
 * Reads a JSON-LD document into schema.org model objects.
 */
public interface JsonLdDeserializer {

	/**
	 * @param json The JSON-LD text.
	 * @return The top-level node of the document.
	 * @throws JsonLdException if the text is not JSON or holds no known schema.org type.
	 */
	<T extends JsonLdNode> T deserialize(String json) throws JsonLdException;
}
