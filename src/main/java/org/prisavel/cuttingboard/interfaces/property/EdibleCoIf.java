package org.prisavel.cuttingboard.interfaces.property;

import org.prisavel.cuttingboard.interfaces.operation.Edible;

/**
 * Reference to an edible: a food or a recipe.
 */
public interface EdibleCoIf {

	Edible getEdible();

	void setEdible(Edible edible);

	/**
	 * @return the designator of the edible's type ("R" for recipe, "F" for food)
	 */
	String getEdibleType();
}
