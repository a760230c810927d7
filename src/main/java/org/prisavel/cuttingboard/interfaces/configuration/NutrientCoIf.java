package org.prisavel.cuttingboard.interfaces.configuration;

/**
 * Nutrient keyword configuration, shared by Nutrient and NutrientData.
 */
public interface NutrientCoIf extends KeywordCoIf {

	Integer getId();

	String getUnitName();

	String getNutrientNumber();

	String getCategoryDescriptor();
}
