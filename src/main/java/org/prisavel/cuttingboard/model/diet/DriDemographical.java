package org.prisavel.cuttingboard.model.diet;

import org.prisavel.cuttingboard.contexts.view.DriNutrientLineIf;

/**
 * Dietary reference intakes that apply to one population (age/sex group).
 */
public interface DriDemographical {

	String title_c = "DriDemographical";

	/**
	 * @param title title of the DRI class
	 * @param population population the DRIs apply to
	 * @return the descriptor of the DRI vertex of that class and population
	 */
	static String generateDescriptor(String title, Population population) {
		return title + ": " + (population == null ? "" : population.getDescriptor());
	}

	Population getPopulation();

	void setPopulation(Population population);

	/**
	 * @return the table row presenting these DRIs
	 */
	DriNutrientLineIf createDisplayLine();
}
