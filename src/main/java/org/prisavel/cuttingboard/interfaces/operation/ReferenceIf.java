package org.prisavel.cuttingboard.interfaces.operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * A reference-data singleton advertising the bibliographic sources behind each factor type it supports.
 */
public interface ReferenceIf {

	/**
	 * A bibliographic source of factors.
	 */
	record Reference(String factorType, Integer index, String author, String title, String url) {
	}

	/**
	 * Factor types with bibliographic sources.
	 */
	enum FactorEnum {
		FoodGroupEu_c,
		FoodGroupUs_c,
		Retention_c,
		Yield_c
	}

	/** Registry of the reference object supporting each factor type. */
	Map<FactorEnum, ReferenceIf> registry_c = Collections.synchronizedMap(new EnumMap<>(FactorEnum.class));

	/**
	 * @param factorType type of factor
	 * @return the sources of the factors of that type
	 */
	Collection<Reference> getReferences(FactorEnum factorType);

	/**
	 * Register a reference object as the source of the given factor types.
	 * @param factors factor types supported
	 * @param ref reference object
	 */
	default void registerReference(final Set<FactorEnum> factors, final ReferenceIf ref) {
		if (factors != null && ref != null) {
			factors.forEach(f -> registry_c.put(f, ref));
		}
	}
}
