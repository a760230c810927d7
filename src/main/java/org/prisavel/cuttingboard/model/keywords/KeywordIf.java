package org.prisavel.cuttingboard.model.keywords;

import org.prisavel.cuttingboard.io.database.DbGraphIf;

/**
 * Any keyword (tag, food, food unit, nutrient).
 */
public interface KeywordIf {

	String getDescriptor();

	/**
	 * @param clazz keyword class
	 * @param descriptor name of the keyword
	 * @return the keyword of the class so named, or null if none
	 */
	static KeywordIf get(Class<? extends KeywordIf> clazz, String descriptor) {
		return DbGraphIf.get(clazz, descriptor);
	}
}
