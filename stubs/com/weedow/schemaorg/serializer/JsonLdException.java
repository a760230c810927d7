// Stand-in for com.weedow.schemaorg.serializer.JsonLdException of the weedow schema-org-java library (not served by Maven Central).
package com.weedow.schemaorg.serializer;

/**
 * Thrown when a JSON-LD document cannot be read.
 */
public class JsonLdException extends Exception {

	private static final long serialVersionUID = 1L;

	public JsonLdException(String message, Throwable cause) {
		super(message, cause);
	}
}
