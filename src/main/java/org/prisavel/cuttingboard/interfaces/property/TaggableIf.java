/*
 * Converts a vertex's keyword tags into descriptor sets and back, using the three abstract tag
 * operations. Reads collect each tag's descriptor in the order the tag set iterates. Writes first
 * unlink every tag of the keyword class, then look up each name in the graph and link the ones
 * found, so a write replaces the tags rather than merging with them.
 */
package org.prisavel.cuttingboard.interfaces.property;

import java.util.LinkedHashSet;
import java.util.Set;

import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.link.TaggedWith;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.Attribute;
import org.prisavel.cuttingboard.model.keywords.CookingStyle;
import org.slf4j.LoggerFactory;

/**
 * Attribute and cooking-style tagging of a vertex through TaggedWith links.
 */
public interface TaggableIf {

	<V extends DbVertex> Set<V> getTags(Class<V> keywordClass);

	<V extends DbVertex> TaggedWith addTag(V keyword);

	<V extends DbVertex> void unlinkTags(Class<V> keywordClass);

	default Set<? extends Attribute> getAttributes() {
		return getTags(Attribute.class);
	}

	default Set<? extends CookingStyle> getCookingStyles() {
		return getTags(CookingStyle.class);
	}

	default LinkedHashSet<String> getAttributeDescriptors() {
		return getTagDescriptors(Attribute.class);
	}

	default LinkedHashSet<String> getCookingStyleDescriptors() {
		return getTagDescriptors(CookingStyle.class);
	}

	/**
	 * Replace the attribute tags with the named attributes.
	 * @param descriptors names of the attributes
	 */
	default void setAttributes(LinkedHashSet<String> descriptors) {
		setTags(Attribute.class, descriptors);
	}

	/**
	 * Replace the cooking-style tags with the named cooking styles.
	 * @param descriptors names of the cooking styles
	 */
	default void setCookingStyles(LinkedHashSet<String> descriptors) {
		setTags(CookingStyle.class, descriptors);
	}

	private <V extends DbVertex> LinkedHashSet<String> getTagDescriptors(Class<V> keywordClass) {
		final LinkedHashSet<String> descriptors = new LinkedHashSet<>();
		final Set<V> tags = getTags(keywordClass);
		// A null tag set yields an empty set, never null.
		if (tags != null) {
			tags.forEach(t -> descriptors.add(t.getDescriptor()));
		}
		return descriptors;
	}

	private <V extends DbVertex> void setTags(Class<V> keywordClass, LinkedHashSet<String> descriptors) {
		// Unlinking comes first, so passing null or an empty set removes all tags of this class.
		unlinkTags(keywordClass);
		if (descriptors != null) {
			for (String descriptor : descriptors) {
				final V keyword = DbGraphIf.get(keywordClass, descriptor);
				// A name with no matching keyword vertex is skipped with a warning instead of
				// stopping the loop; its old tag has already been unlinked by then.
				if (keyword != null) {
					addTag(keyword);
				} else if (LoggerFactory.getLogger(TaggableIf.class).isWarnEnabled()) {
					LoggerFactory.getLogger(TaggableIf.class).warn("No {} found with the descriptor {}", keywordClass.getSimpleName(), descriptor);
				}
			}
		}
	}
}
