/*
 * Links each controller-related class that implements AuthorityIf to one enum constant, so code
 * can go from a class name to its constant or class. The constructor stores each class and its
 * fully qualified name. The static block then runs once and builds two read-only lookup tables: an
 * ordered set of every class, and a map that resolves both the qualified and simple name. All
 * static lookups read only these tables.
 */
package org.prisavel.cuttingboard.ui.utility;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.prisavel.cuttingboard.ui.ControllerAbout;
import org.prisavel.cuttingboard.ui.ControllerCalendar;
import org.prisavel.cuttingboard.ui.ControllerConsole;
import org.prisavel.cuttingboard.ui.ControllerConversionProfile;
import org.prisavel.cuttingboard.ui.ControllerCookingReference;
import org.prisavel.cuttingboard.ui.ControllerCuttingBoard;
import org.prisavel.cuttingboard.ui.ControllerDietaryReference;
import org.prisavel.cuttingboard.ui.ControllerFood;
import org.prisavel.cuttingboard.ui.ControllerFoodQuery;
import org.prisavel.cuttingboard.ui.ControllerFoodUnit;
import org.prisavel.cuttingboard.ui.ControllerFoodUnitReference;
import org.prisavel.cuttingboard.ui.ControllerFoods;
import org.prisavel.cuttingboard.ui.ControllerGraph;
import org.prisavel.cuttingboard.ui.ControllerHelp;
import org.prisavel.cuttingboard.ui.ControllerKeyword;
import org.prisavel.cuttingboard.ui.ControllerMeal;
import org.prisavel.cuttingboard.ui.ControllerMeals;
import org.prisavel.cuttingboard.ui.ControllerNutrient;
import org.prisavel.cuttingboard.ui.ControllerNutrients;
import org.prisavel.cuttingboard.ui.ControllerNutritionConstruction;
import org.prisavel.cuttingboard.ui.ControllerNutritionFacts;
import org.prisavel.cuttingboard.ui.ControllerNutritionProfile;
import org.prisavel.cuttingboard.ui.ControllerNutritionTally;
import org.prisavel.cuttingboard.ui.ControllerPreferences;
import org.prisavel.cuttingboard.ui.ControllerProfiles;
import org.prisavel.cuttingboard.ui.ControllerQuotes;
import org.prisavel.cuttingboard.ui.ControllerRecipe;
import org.prisavel.cuttingboard.ui.ControllerRecipeCard;
import org.prisavel.cuttingboard.ui.ControllerStatistics;
import org.prisavel.cuttingboard.ui.ControllerSubstitutes;
import org.prisavel.cuttingboard.ui.ControllerTags;
import org.prisavel.cuttingboard.ui.ControllerTree;
import org.prisavel.cuttingboard.ui.ControllerWebBrowser;
import org.prisavel.cuttingboard.ui.interfaces.AuthorityIf;

/**
 * The declaration order of these constants is the iteration order of getAllDerivedClasses.
 */
public enum ControllerEnum {
	About_c(ControllerAbout.class), 
	Calendar_c(ControllerCalendar.class), 
	ComboBoxRecord_c(ComboBoxRecord.class), 
	Console_c(ControllerConsole.class), 
	ConversionProfile_c(ControllerConversionProfile.class),
	CuttingBoard_c(ControllerCuttingBoard.class),
	CookingReference_c(ControllerCookingReference.class),
	DietaryReference_c(ControllerDietaryReference.class),
	Food_c(ControllerFood.class),
	FoodQuery_c(ControllerFoodQuery.class),
	Foods_c(ControllerFoods.class),
	FoodUnit_c(ControllerFoodUnit.class),
	FoodUnits_c(ControllerFoodUnitReference.class),
	Graph_c(ControllerGraph.class),
	Help_c(ControllerHelp.class),
	Keyword_c(ControllerKeyword.class),
	Meal_c(ControllerMeal.class),
	Meals_c(ControllerMeals.class),
	Nutrient_c(ControllerNutrient.class),
	Nutrients_c(ControllerNutrients.class),
	Nutrition_c(ControllerNutritionConstruction.class),
	NutritionFacts_c(ControllerNutritionFacts.class),
	NutritionProfile_c(ControllerNutritionProfile.class),
	NutritionTally_c(ControllerNutritionTally.class),
	Preferences_c(ControllerPreferences.class),
	Profiles_c(ControllerProfiles.class),
	Quotes_c(ControllerQuotes.class),
	Recipe_c(ControllerRecipe.class),
	RecipeCard_c(ControllerRecipeCard.class),
	Statistics_c(ControllerStatistics.class),
	Substitutes_c(ControllerSubstitutes.class),
	Tags_c(ControllerTags.class),
	Tree_c(ControllerTree.class),
	Web_c(ControllerWebBrowser.class);

	
	/**
	 * Set once by the constructor and never reassigned, so it also serves as the static lookup
	 * key.
	 */
	private Class<? extends AuthorityIf> clazz;
	/**
	 * Always the fully qualified name of clazz.
	 */
	private String descriptor;
	
	private static final Set<Class<? extends AuthorityIf>> allDerivedClasses_c;
	private static final Map<String, ControllerEnum> enumMap_c;
    
	static {
		// LinkedHashSet keeps declaration order and drops a class listed by more than one
		// constant.
		final Set<Class<? extends AuthorityIf>> allClasses = new LinkedHashSet<>();
		// ConcurrentHashMap rejects null keys, so get(null) and getClazz(null) throw
		// NullPointerException instead of returning null.
		final Map<String, ControllerEnum> nameToEnumMap = new ConcurrentHashMap<>();
		
		for (final ControllerEnum e : ControllerEnum.values())
		{
			allClasses.add(e.clazz);
			// Each constant is stored under two keys. For example, Food_c is found by both
			// "org.prisavel.cuttingboard.ui.ControllerFood" and "ControllerFood". If two constants
			// ever share a name, the later constant overwrites the earlier one.
			nameToEnumMap.put(e.clazz.getName(), e);
			nameToEnumMap.put(e.clazz.getSimpleName(), e);
		}
		
		// The wrappers make later writes through either field throw UnsupportedOperationException.
		allDerivedClasses_c = Collections.unmodifiableSet(allClasses);
		enumMap_c = Collections.unmodifiableMap(nameToEnumMap);
	}
	
	ControllerEnum(final Class<? extends AuthorityIf> clazz) {
		this.clazz = clazz;
		this.descriptor = clazz.getName();
	}

	public Class<? extends AuthorityIf> getClazz() {
		return clazz;
	}

	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * The name must match a key exactly, including case. An unknown name yields null.
	 */
	public static ControllerEnum get(final String name) {
		return enumMap_c.get(name);
	}

	/**
	 * Same lookup as get, but it returns the class instead, or null when the name is unknown.
	 */
	public static Class<? extends AuthorityIf> getClazz(final String name) {
		final ControllerEnum e = enumMap_c.get(name);
		return (e == null) ? null : e.clazz;
	}
	
	public static Set<Class<? extends AuthorityIf>> getAllDerivedClasses() {
		return allDerivedClasses_c;
	}
	
	/**
	 * Only an exact class in the table counts. A subclass of a listed class returns false.
	 */
	public static Boolean contains (Class<? extends AuthorityIf> clazz) {
		return allDerivedClasses_c.contains(clazz);
	}
}
