package org.prisavel.cuttingboard.ui.utility;

/**
 * Key that selects which master list (names of managed objects) a combo box shows.
 */
public enum ManagedIdEnum {
	typeId_c("Type"),
	foodUnitId_c("FoodUnit"),
	foodId_c("Food"),
	recipeId_c("Recipe"),
	edibleId_c("Edible"),
	mealId_c("Meal"),
	attributeId_c("Attribute"),
	conversionProfileId_c("ConversionProfile"),
	nutritionProfileId_c("NutritionProfile"),
	categoryId_c("Category"),
	cookingStyleId_c("CookingStyle"),
	courseId_c("Course"),
	cuisineId_c("Cuisine"),
	customId_c("Custom"),
	dietId_c("Diet"),
	dishTypeId_c("DishType"),
	effectId_c("Effect"),
	occasionId_c("Occasion"),
	seasonalId_c("Seasonal");

	private final String name;

	ManagedIdEnum(final String name) {
		this.name = name;
	}

	/**
	 * @return the name of the managed objects listed
	 */
	public String getName() {
		return name;
	}
}
