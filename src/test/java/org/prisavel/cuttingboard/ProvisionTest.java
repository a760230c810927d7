/*
 * Checks, after the program has started, that every provisioning loader left its data in the
 * database. Each assertion is labelled with the loader's name and probes either a known entry or a
 * non-empty collection, and all of them run in one Started.fx call.
 */
package org.prisavel.cuttingboard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prisavel.cuttingboard.model.cooking.CookingReference;
import org.prisavel.cuttingboard.model.diet.Population;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.nutrition.NutrientReference;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.supplemental.Note;
import org.prisavel.cuttingboard.model.supplemental.Quote;
import org.prisavel.cuttingboard.utility.language.Inflector;

/** The first start provisions the database from the shipped data, loader by loader. */
class ProvisionTest {

	@BeforeAll
	static void start() throws Exception { Started.program(); }

	@Test
	void everyLoaderReachesTheDatabase() throws Exception {
		Started.fx(() -> {
			// The language reference must list "rice" as uncountable.
			assertTrue(Inflector.getInstance().getUncountables().contains("rice"), "LanguageReference");
			assertNotNull(FoodUnit.get("Kcal"), "FoodUnit");
			assertNotNull(Category.get("Vegetable"), "Tag");
			assertFalse(Population.getAll().isEmpty(), "DietaryReference");
			assertFalse(NutrientReference.getAll().isEmpty(), "NutrientReference");
			assertNotNull(Nutrient.get("Protein"), "Nutrient");
			assertFalse(CookingReference.getInstance().getRetentionFactors().isEmpty(), "CookingReference retention");
			assertFalse(CookingReference.getInstance().getYieldFactors().isEmpty(), "CookingReference yield");
			assertNotNull(ConversionProfile.get("Rice"), "ConversionProfile");
			assertFalse(NutritionProfile.getAll().isEmpty(), "NutritionProfile");
			assertNotNull(Food.get("Carrot"), "Food");
			// Notes are found by scanning getAll for the descriptor "Kitchen Tips".
			assertTrue(Note.getAll().stream().anyMatch(n -> "Kitchen Tips".equals(n.getDescriptor())), "Note");
			assertNotNull(Quote.get("Hunger is the best sauce."), "Quote");
			return null;
		});
	}
}
