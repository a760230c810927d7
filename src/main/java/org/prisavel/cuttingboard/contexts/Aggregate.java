package org.prisavel.cuttingboard.contexts;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Insertion-ordered collection of items keyed by name (e.g. nutrient metrics keyed by nutrient descriptor), for totalling. */
public class Aggregate<T>
{
	@SuppressWarnings("unchecked")
	public static final Class<Aggregate<?>> class_c = (Class<Aggregate<?>>) MethodHandles.lookup().lookupClass();
	public static final String className_c = class_c.getName();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	private final Map<String, T> items = new LinkedHashMap<>();

	public Aggregate()
	{
	}

	/** Adds (or replaces) the item with the key.
	 * @return the item previously held under the key, or null. */
	public T add(String key, T value)
	{
		if (key == null) {
			if (logger_c.isDebugEnabled()) logger_c.debug("Item without key not added: {}", value);
			return null;
		}
		return items.put(key, value);
	}

	/** @return the item held under the key, or null. */
	public T get(String key)
	{
		return key == null ? null : items.get(key);
	}

	public Boolean isPresent(String key)
	{
		return key != null && items.containsKey(key);
	}

	/** @return the items, in insertion order. */
	public Collection<T> values()
	{
		return items.values();
	}
}
