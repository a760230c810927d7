/*
 * Default helpers that edit, in place, the attribute-name set returned by getAttributes. Because
 * it is a LinkedHashSet, names keep the order of their first insertion, and a repeated name is
 * stored once.
 */
package org.prisavel.cuttingboard.interfaces.property;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;

/**
 * Set of attribute-keyword names held by a data request.
 */
public interface AttributesIf {

	LinkedHashSet<String> getAttributes();

	void setAttributes(LinkedHashSet<String> attributes);

	default void addAttribute(String descriptor) {
		if (descriptor != null) {
			getAttributes().add(descriptor);
		}
	}

	default void addAttributes(Collection<String> descriptors) {
		// Each name goes through addAttribute, so null entries in the collection are skipped.
		if (descriptors != null) {
			descriptors.forEach(d -> addAttribute(d));
		}
	}

	default void removeAttribute(String descriptor) {
		getAttributes().remove(descriptor);
	}

	default void clearAttributes() {
		getAttributes().clear();
	}

	/**
	 * @return the attribute names as one display string
	 */
	default String getAttributesDemarcated() {
		return DemarcatedDescriptor.toDemarcatedString(getAttributes());
	}
}
