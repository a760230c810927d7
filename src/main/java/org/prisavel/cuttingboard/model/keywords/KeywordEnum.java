/*
 * Registers every keyword class under one enum constant and builds its lookup tables once, when
 * the enum is first initialized. The static block fills an ordered set of all keyword classes, an
 * ordered set of those that are Tag subtypes, and a map from class names to constants. The static
 * get, getClazz, contains and isTagClass methods answer from those tables. getCreateMethod and
 * getGetMethod find a class's public one-String methods by reflection. Keyword.create switches
 * over the constants, and Keyword.getKeywordMetricsFromDb walks getAllDerivedClasses in
 * declaration order.
 */
package org.prisavel.cuttingboard.model.keywords;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the keyword kinds, with the reflective create/get hooks used to import tags.
 */
public enum KeywordEnum {
	Attribute_c(Attribute.class),
	Category_c(Category.class),
	CookingStyle_c(CookingStyle.class),
	Course_c(Course.class),
	Cuisine_c(Cuisine.class),
	Custom_c(Custom.class),
	Diet_c(Diet.class),
	DishType_c(DishType.class),
	Effect_c(Effect.class),
	Food_c(Food.class),
	FoodUnit_c(FoodUnit.class),
	Nutrient_c(Nutrient.class),
	Occasion_c(Occasion.class),
	Rating_c(Rating.class),
	Seasonal_c(Seasonal.class),
	Source_c(Source.class);

	
	private Class<? extends Keyword> clazz;
	private String descriptor;
	
	/**
	 * LinkedHashSet keeps the declaration order of the constants, so the keyword metrics come out
	 * in the order Attribute, Category, and so on through Source.
	 */
	private static final Set<Class<? extends Keyword>> allDerivedClasses_c;
	private static final Set<Class<? extends Tag>> tagClasses_c;
	/**
	 * Each constant is stored twice, under its fully qualified name and its simple name. For
	 * example, Food_c is found by "Food" and by Food.class.getName().
	 */
	private static final Map<String, KeywordEnum> enumMap_c;
    
	static {
		final Set<Class<? extends Keyword>> allClasses = new LinkedHashSet<>();
		final Set<Class<? extends Tag>> tagClasses = new LinkedHashSet<>();
		final Map<String, KeywordEnum> nameToEnumMap = new ConcurrentHashMap<>();
		
		for (final KeywordEnum e : KeywordEnum.values())
		{
			allClasses.add(e.clazz);
			// isAssignableFrom accepts Tag itself as well as any subclass of it.
			if (Tag.class.isAssignableFrom(e.clazz))
				tagClasses.add(e.clazz.asSubclass(Tag.class));
			nameToEnumMap.put(e.clazz.getName(), e);
			nameToEnumMap.put(e.clazz.getSimpleName(), e);
		}
		
		allDerivedClasses_c = Collections.unmodifiableSet(allClasses);
		tagClasses_c = Collections.unmodifiableSet(tagClasses);
		enumMap_c = Collections.unmodifiableMap(nameToEnumMap);
	}
	
	KeywordEnum(final Class<? extends Keyword> clazz) {
		this.clazz = clazz;
		// The descriptor is the fully qualified class name, the same key that get(Class) looks up.
		this.descriptor = clazz.getName();
	}

	public Class<? extends Keyword> getClazz() {
		return clazz;
	}

	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * @return the public static create(String) of the keyword class, or null if it has none
	 */
	public Method getCreateMethod() {
		return getStaticMethod("create");
	}

	/**
	 * @return the public static get(String) of the keyword class, or null if it has none
	 */
	public Method getGetMethod() {
		return getStaticMethod("get");
	}

	private Method getStaticMethod(final String name) {
		Method method;
		try {
			// getMethod finds only public methods, including inherited ones, with exactly one
			// String parameter. A missing or inaccessible method yields null instead of an
			// exception.
			method = clazz.getMethod(name, String.class);
		} catch (NoSuchMethodException | SecurityException e) {
			method = null;
		}
		return method;
	}

	/**
	 * @param name simple or fully qualified name of a keyword class
	 */
	public static KeywordEnum get(final String name) {
		// The null check is needed because ConcurrentHashMap.get throws NullPointerException on a
		// null key.
		return (name == null) ? null : enumMap_c.get(name);
	}

	public static KeywordEnum get(final Class<?> clazz) {
		// The lookup uses the exact class name, so a subclass of a registered class that is not
		// itself listed gives null.
		return (clazz == null) ? null : enumMap_c.get(clazz.getName());
	}

	public static Class<? extends Keyword> getClazz(final String name) {
		final KeywordEnum e = get(name);
		return (e == null) ? null : e.clazz;
	}
	
	public static Set<Class<? extends Keyword>> getAllDerivedClasses() {
		return allDerivedClasses_c;
	}

	/**
	 * @return the Tag subclasses
	 */
	public static Set<Class<? extends Tag>> getTagClasses() {
		return tagClasses_c;
	}
	
	public static Boolean contains (Class<?> clazz) {
		// Membership is by exact class, not by assignability.
		return allDerivedClasses_c.contains(clazz);
	}

	public static Boolean isTagClass (Class<?> clazz) {
		return tagClasses_c.contains(clazz);
	}
}
