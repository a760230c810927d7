// Stand-in for org.schema.model.MediaObject of the weedow schema-org-java library (not served by Maven Central):
// only the getters Cutting Board calls.
package org.schema.model;

import com.weedow.schemaorg.commons.model.JsonLdNodeImpl;

/**
 * The schema.org MediaObject type (also standing for ImageObject, VideoObject and AudioObject).
 */
public class MediaObject extends JsonLdNodeImpl {

	public Object getUploadDate() {
		return getFirst("uploadDate");
	}
}
