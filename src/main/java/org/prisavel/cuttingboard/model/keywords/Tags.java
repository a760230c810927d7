package org.prisavel.cuttingboard.model.keywords;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.prisavel.cuttingboard.io.database.vertex.DbVertex;

/**
 * The tags of one kind held by a recipe: either kept in memory (data request) or
 * linked in the database to their owner by TaggedWith edges.
 * @param <K> kind of tag
 * @param <V> owner vertex class
 */
public class Tags<K extends Tag, V extends DbVertex> {
	private final Class<K> tagClass;
	private final V owner;
	private final Set<K> tags;

	/**
	 * In-memory tags.
	 */
	public Tags(Class<K> tagClass) {
		this.tagClass = tagClass;
		this.owner = null;
		this.tags = new LinkedHashSet<>();
	}

	/**
	 * Tags linked to the owner in the database.
	 */
	public Tags(Class<K> tagClass, V owner) {
		this.tagClass = tagClass;
		this.owner = owner;
		this.tags = null;
	}

	public Set<K> get() {
		if (owner == null)
			return tags;
		Set<K> linked = owner.getTags(tagClass);
		return linked == null ? new LinkedHashSet<>() : new LinkedHashSet<>(linked);
	}

	public void set(Set<K> newTags) {
		reset();
		if (newTags != null)
			add(newTags);
	}

	public void add(K tag) {
		if (tag != null) {
			if (owner == null)
				tags.add(tag);
			else if (!get().contains(tag))
				owner.addTag(tag);
		}
	}

	public void add(Set<K> newTags) {
		if (newTags != null)
			newTags.forEach(this::add);
	}

	public void remove(K tag) {
		if (tag != null) {
			if (owner == null)
				tags.remove(tag);
			else
				owner.removeTaggedWithLinks(tag);
		}
	}

	public void remove(Set<K> oldTags) {
		if (oldTags != null)
			new LinkedHashSet<>(oldTags).forEach(this::remove);
	}

	public Set<String> getDescriptors() {
		return get().stream().map(K::getDescriptor).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Remove all the tags of this kind.
	 */
	public void reset() {
		if (owner == null)
			tags.clear();
		else
			owner.unlinkTags(tagClass);
	}
}
