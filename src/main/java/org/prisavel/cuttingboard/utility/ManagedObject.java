package org.prisavel.cuttingboard.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.link.DbLink;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.keywords.Tag;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.model.meal.Serving;
import org.prisavel.cuttingboard.model.nutrition.Nutrition;
import org.prisavel.cuttingboard.model.nutrition.NutritionSummary;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.model.supplemental.Note;
import org.prisavel.cuttingboard.model.supplemental.Quote;

/**
 * The kinds of managed objects, and the vertices adjacent to a managed object.
 */
public final class ManagedObject {

	/**
	 * A vertex linked to a managed object.
	 * @param linkDirection direction of the link as seen from the managed object
	 * @param linkClassName simple name of the link class
	 * @param node the linked vertex
	 */
	public record Adjacent(DbLink.DirectionEnum linkDirection, String linkClassName, DbVertex node) {
	}

	/**
	 * Kinds of managed objects, named by their class's simple name (the application root by the application's name).
	 */
	public enum ManagedObjectEnum {
		CUTTING_BOARD(ProvisionIf.applicationName_c, null),
		CONVERSION_PROFILE("ConversionProfile", ConversionProfile.class),
		FOOD("Food", Food.class),
		FOOD_UNIT("FoodUnit", FoodUnit.class),
		INGREDIENT("Ingredient", Ingredient.class),
		KEYWORD("Keyword", Keyword.class),
		MEAL("Meal", Meal.class),
		NOTE("Note", Note.class),
		NUTRIENT("Nutrient", Nutrient.class),
		NUTRITION("Nutrition", Nutrition.class),
		NUTRITION_PROFILE("NutritionProfile", NutritionProfile.class),
		NUTRITION_SUMMARY("NutritionSummary", NutritionSummary.class),
		QUOTE("Quote", Quote.class),
		RECIPE("Recipe", Recipe.class),
		SERVING("Serving", Serving.class),
		SUBSTITUTE("Substitute", Substitute.class),
		TAG("Tag", Tag.class);

		private final String value;
		private final Class<? extends DbVertex> moClass;
		private static final Map<String, ManagedObjectEnum> nameToEnumMap = new HashMap<>();
		static {
			for (ManagedObjectEnum e : ManagedObjectEnum.values()) {
				nameToEnumMap.put(e.getValue(), e);
			}
		}

		ManagedObjectEnum(final String value, final Class<? extends DbVertex> moClass) {
			this.value = value;
			this.moClass = moClass;
		}

		public String getValue() {
			return value;
		}

		/**
		 * @param value name of a kind of managed object
		 * @return the kind, or null if the name is not one
		 */
		public static ManagedObjectEnum get(final String value) {
			return (value == null) ? null : nameToEnumMap.get(value);
		}

		/**
		 * @param vertex a managed object
		 * @return the kind of the object (the nearest class in its hierarchy that names one), or null
		 */
		public static ManagedObjectEnum get(final Object vertex) {
			ManagedObjectEnum moEnum = null;
			Class<?> c = (vertex == null) ? null : vertex.getClass();
			while (moEnum == null && c != null && c != Object.class) {
				moEnum = nameToEnumMap.get(c.getSimpleName());
				if (moEnum == CUTTING_BOARD) {
					moEnum = null;
				}
				c = c.getSuperclass();
			}
			return moEnum;
		}

		/**
		 * @param moEnum kind of managed object
		 * @return all the managed objects of the kind, ordered by descriptor
		 */
		public static List<DbVertex> getAll(final ManagedObjectEnum moEnum) {
			final List<DbVertex> all = new ArrayList<>();
			final Class<? extends DbVertex> c = (moEnum == null) ? null : moEnum.moClass;
			if (c != null) {
				if (c == Keyword.class || c == Tag.class) {
					// keywords are stored by their concrete classes, found by their common super class
					final Collection<? extends Keyword> ks = DbGraphIf.getInheritingVertices(Keyword.class);
					if (ks != null) {
						ks.stream().filter(c::isInstance).forEach(all::add);
					}
				} else {
					final List<? extends DbVertex> vs = DbVertex.getAll(c);
					if (vs != null) {
						all.addAll(vs);
					}
				}
			}
			return all;
		}
	}

	private ManagedObject() {
	}
}
