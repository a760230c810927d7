// Stand-in for com.weedow.schemaorg.commons.model.JsonLdNode of the weedow schema-org-java library (not served by Maven Central):
// only the members Cutting Board and its JSON-LD deserializer use.
package com.weedow.schemaorg.commons.model;

/**
 * A JSON-LD node: a typed schema.org object.
 */
public interface JsonLdNode {

	/**
	 * @return The schema.org type of the node (the JSON-LD "@type").
	 */
	String getType();

	/**
	 * @return The JSON-LD "@context" of the node, or null.
	 */
	String getContext();

	void setContext(String context);

	/**
	 * @return The JSON-LD "@id" of the node, or null.
	 */
	String getId();

	void setId(String id);
}
