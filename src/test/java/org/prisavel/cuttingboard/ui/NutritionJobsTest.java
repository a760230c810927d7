/*
 * Exercises the nutrition windows end to end: food and component queries against FoodData Central,
 * nutrition construction for a food or a recipe, the cooking and dietary references, and the
 * nutrition search on the main window. start brings the program up, starts an HTTP server from
 * FoodDataCentral.start(0) on a port the OS picks, and points both Preference and Provision at it;
 * stop shuts that server down once every test has run. All tests share that server and the
 * Provision endpoint URLs, so a test that repoints the endpoints has to restore them in a finally
 * block. Replies arrive asynchronously, so tests poll through waitFor, while node and text find
 * controls by their id and read what they display.
 */
package org.prisavel.cuttingboard.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.Started;
import org.prisavel.cuttingboard.contexts.requests.NutritionData;
import org.prisavel.cuttingboard.contexts.requests.RecipeData;
import org.prisavel.cuttingboard.contexts.view.ComponentQueryLine;
import org.prisavel.cuttingboard.contexts.view.CrRetentionFactorLine;
import org.prisavel.cuttingboard.contexts.view.FoodQueryLine;
import org.prisavel.cuttingboard.contexts.view.NcFactorLine;
import org.prisavel.cuttingboard.contexts.view.NutrientAmountLine;
import org.prisavel.cuttingboard.contexts.view.NutritionSearchLine;
import org.prisavel.cuttingboard.contexts.view.RecipeLine;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf.NutrientComponents;
import org.prisavel.cuttingboard.io.network.fdc.model.control.FdcNutritionApi;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.Response;
import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.model.diet.DriMinerals;
import org.prisavel.cuttingboard.model.diet.DriVitamins;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.recipe.Directions;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;

import com.sun.net.httpserver.HttpServer;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import standin.FoodDataCentral;

/** The nutrition jobs, the FoodData Central ones against the stand-in on a free localhost port. */
class NutritionJobsTest {
	/**
	 * The server shared by all tests; it stays null if start fails before assigning it, which stop
	 * checks so no second exception hides the first.
	 */
	private static HttpServer fdc_c;

	@BeforeAll
	static void start() throws Exception {
		Started.program();
		// Port 0 lets the OS choose a free port; the port actually bound is read back from
		// getAddress to build the base URL below.
		fdc_c = FoodDataCentral.start(0);
		Started.fx(() -> {
			Preference p = Preference.getInstance();
			// The base URL ends in /fdc, and pointAt appends the versioned paths to it.
			p.setFdcUrl("http://localhost:" + fdc_c.getAddress().getPort() + "/fdc");
			p.setFdcApiKey("TEST_KEY_0123456789012345678901234567890");
			pointAt(p.getFdcUrl()); // as Provision.initialize does at the next start
			return null;
		});
	}

	@AfterAll
	static void stop() {
		// The zero delay stops the server at once instead of waiting for exchanges still in
		// progress.
		if (fdc_c != null) fdc_c.stop(0);
	}

	static void pointAt(String fdcUrl) {
		Provision.getInstance().setFdcFoodUrl(fdcUrl + "/v1/food/");
		Provision.getInstance().setFdcFoodsUrl(fdcUrl + "/v1/foods/");
		Provision.getInstance().setFdcFoodsSearchUrl(fdcUrl + "/v1/foods/search/");
	}

	/**
	 * Checks the condition up to 150 times with a 100 ms sleep after each failed check, so it
	 * gives up after roughly 15 seconds plus evaluation time. Only Boolean.TRUE ends the wait; a
	 * false or null result counts as not yet. An exception thrown by the condition propagates
	 * instead of being retried.
	 */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150; i++) {
			if (Boolean.TRUE.equals(Started.fx(condition))) return;
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	@SuppressWarnings("unchecked")
	static <N extends Node> N node(ControllerIf c, String id) {
		// lookup searches the controller's root and its descendants with a CSS id selector and
		// returns the first match or null. The unchecked cast means a wrong expected type shows up
		// as a ClassCastException at the caller's assignment, not here.
		return (N) c.getRoot().lookup("#" + id);
	}

	/**
	 * Reads the displayed text whatever the control kind: labels, buttons and text inputs give
	 * their text directly, while a TextFlow concatenates its Text children and skips any other
	 * child. Any other node, and null for an unknown id, yields "".
	 */
	static String text(ControllerIf c, String id) {
		Node n = node(c, id);
		if (n instanceof Labeled l) return l.getText();
		if (n instanceof TextInputControl t) return t.getText();
		StringBuilder sb = new StringBuilder();
		if (n instanceof TextFlow f) f.getChildren().forEach(t -> sb.append(t instanceof Text x ? x.getText() : ""));
		return sb.toString();
	}

	/**
	 * Builds an onion and apple recipe in grams that yields 2 servings; the recipe test relies on
	 * that yield to turn 164 kcal into 82 per serving. The nanoTime suffix keeps names from
	 * separate tests and runs distinct.
	 */
	static Recipe recipe(String name, Float onionGrams, Float appleGrams) {
		Recipe r = Recipe.create(name + " " + System.nanoTime());
		r.addIngredient(Food.get("Onion"), onionGrams, "Gram");
		r.addIngredient(Food.get("Apple"), appleGrams, "Gram");
		r.setDirections(new Directions("Chop and stew.", "", ""));
		r.setYield(AmountFactory.createAmount(2, "Serving"));
		return r;
	}

	@Test
	void foodQuerySearchesFdcAndReportsWhatItFound() throws Exception {
		ControllerFoodQuery c = Started.fx(() -> { ControllerFoodQuery.launch(Food.get("Carrot")); return ControllerFoodQuery.getController(); });
		Started.settle();
		TableView<FoodQueryLine> table = node(c, "foodQueryTableView");
		// An empty query must be refused before any request goes out, so the disposition can be
		// checked straight away without waiting.
		Started.fx(() -> { ((TextInputControl) node(c, "queryTagsTextField")).setText(""); c.getFoods(null); return null; });
		assertEquals("Request not sent: no query terms were given", Started.fx(() -> text(c, "queryDisposition")));
		Started.fx(() -> { ((TextInputControl) node(c, "queryTagsTextField")).setText("cheddar cheese"); c.getFoods(null); return null; });
		waitFor("search hits", () -> !table.getItems().isEmpty());
		// Waiting until Response holds no momentos for this controller means the search has ended,
		// so the disposition read below is the final one and not a later timeout message.
		waitFor("the search's end, not a timeout later", () -> Response.getMomentos(c).isEmpty());
		Started.fx(() -> {
			assertTrue(table.getItems().stream().allMatch(l -> l.getDescription().toUpperCase().contains("CHEDDAR CHEESE")), "exact match on the phrase");
			// The search hits must include this Branded record, identified by its FDC-prefixed
			// entity id.
			assertTrue(table.getItems().stream().anyMatch(l -> "FDC:2080001".equals(l.getEntityId()) && "Branded".equals(l.getDataType())));
			assertTrue(text(c, "queryDisposition").contains("Status: 200"), text(c, "queryDisposition"));
			((TextInputControl) node(c, "queryTagsTextField")).setText("unobtainium");
			c.getFoods(null);
			return null;
		});
		// Nothing matches this phrase, so the table empties and the disposition reports zero hits.
		waitFor("an empty answer", () -> table.getItems().isEmpty());
		assertTrue(Started.fx(() -> text(c, "queryDisposition")).endsWith("hits: 0"));
		Started.fx(() -> { c.close(); return null; });
	}

	@Test
	void constructionSavesFdcNutritionToAFoodAndNutritionFactsShowIt() throws Exception {
		// A fresh food each run, so a nutrition profile saved by an earlier run cannot satisfy
		// hasNutritionProfile.
		Food food = Started.fx(() -> Food.create("Nutrition Cheddar " + System.nanoTime()));
		ControllerNutritionConstruction c = Started.fx(() -> {
			ControllerNutritionConstruction.launch("FDC:173414", "SR Legacy", food, null, false);
			return ControllerNutritionConstruction.getController();
		});
		// The FDC column arrives asynchronously; a nutrition context whose NutritionApiIf is set
		// shows that the reply was received and parsed.
		waitFor("the food column", () -> c.getNutritionContexts().stream().anyMatch(n -> n.getNutritionApiIf() != null));
		Started.fx(() -> {
			assertTrue(text(c, "constructionDisposition").contains("173414 Cheese, cheddar"), text(c, "constructionDisposition"));
			// saveToOwner writes the constructed nutrition onto the food passed to launch, which
			// hasNutritionProfile then confirms before the facts window is opened for it.
			c.saveToOwner(null);
			assertTrue(food.hasNutritionProfile());
			ControllerNutritionFacts.launch(food);
			c.close();
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			ControllerNutritionFacts f = ControllerNutritionFacts.getController(food);
			assertEquals("403", text(f, "caloriesLabel")); // per 100 g, as FDC gives it
			assertEquals("24.9 Grams", text(f, "proteinAmount"));
			// 24.9 g / 56 g = 0.4446, shown rounded to one decimal as 44.5%.
			assertEquals("44.5%", text(f, "proteinPDV")); // of 56 g, the DRI of the user's population (Males 34)
			GridPane grid = node(f, "gridPane");
			// Protein already has its own row at the top of the facts, so the grid must contain
			// exactly one Labeled reading "Protein".
			assertEquals(1, grid.getChildren().stream().filter(n -> n instanceof Labeled l && "Protein".equals(l.getText())).count(), "not listed again below");
			f.close();
			return null;
		});
	}

	@Test
	void fdcPortionMultiplierIsTheWeightPer100Grams() throws Exception {
		Started.fx(() -> {
			FdcNutritionApi api = new FdcNutritionApi();
			api.createPortionData("Mug (250 g)", "Mug", 250f, 250f, UnitHelper.getUnit("Milliliter"));
			// The portion states 250 ml weighs 250 g, i.e. 1 g per ml, so 2 cups of about 473 ml
			// weigh about 473 g, and 473 / 100 gives the multiplier 4.73.
			assertEquals(4.73f, api.getMultiplierViaCompatiblePortion(AmountFactory.createAmount(2, "Cup"), "Cup").multiplier(), 0.01f); // 2 cups, 473 g
			return null;
		});
	}

	@Test
	void constructionStepsThroughARecipeAppliesFactorsAndSavesItsNutrition() throws Exception {
		Recipe recipe = Started.fx(() -> { Recipe r = recipe("Nutrition Onion Apple", 150f, 200f); ControllerFoodQuery.launch(r); return r; });
		Started.settle();
		ControllerFoodQuery q = Started.fx(ControllerFoodQuery::getController);
		Started.fx(() -> {
			// Nothing is retrieved yet; stepping forward and back moves between ingredients and
			// loads each ingredient's food name into the query field.
			assertEquals("0 of 2 ingredients retrieved (0 optional)", text(q, "retrievalStatus"));
			q.nextIngredient(null);
			assertEquals("Apple", text(q, "queryTagsTextField"));
			q.previousIngredient(null);
			assertEquals("Onion", text(q, "queryTagsTextField"));
			ControllerNutritionConstruction.launch("FDC:170000", "SR Legacy", recipe, 1, true); // the product picked for ingredient 1
			return null;
		});
		ControllerNutritionConstruction c = Started.fx(ControllerNutritionConstruction::getController);
		// Waiting for exactly one context with its API set confirms the onion column loaded before
		// the apple launch adds a second one.
		waitFor("the onion column", () -> c.getNutritionContexts().size() == 1 && c.getNutritionContexts().iterator().next().getNutritionApiIf() != null);
		Started.fx(() -> {
			ControllerNutritionConstruction.launch("NPG:171688", "SR Legacy", recipe, 2, true); // a generic profile for ingredient 2
			ControllerCookingReference.launch();
			ControllerCookingReference cr = ControllerCookingReference.getController();
			TableView<CrRetentionFactorLine> rt = node(cr, "retentionTableView");
			// Picks the first retention factor whose descriptor mentions "leafy"; if there is
			// none, nothing is selected and the factor assertion below fails.
			rt.getItems().stream().filter(l -> l.getRfDescriptor().getText().contains("leafy")).findFirst().ifPresent(l -> rt.getSelectionModel().select(l));
			cr.selectRetentionFactors(null);
			cr.close();
			return null;
		});
		Started.fx(() -> {
			TableView<NcFactorLine> ft = node(c, "factorTableView");
			assertTrue(ft.getItems().stream().anyMatch(l -> l.isRetentionFactor() && l.getDescriptor().contains("leafy")), "the factor reached the construction");
			TableView<NutrientAmountLine> nt = node(c, "nutritionTableView");
			NutrientAmountLine energy = nt.getItems().stream().filter(l -> "Energy (KCAL)".equals(l.getName())).findFirst().get();
			assertEquals(60f + 104f, energy.getTotalAmountAsFloat(), 0.5f); // 150 g onion at 40 kcal + 200 g apple at 52 kcal per 100 g
			NutrientAmountLine vitaminC = nt.getItems().stream().filter(l -> l.getName().startsWith("Vitamin C")).findFirst().get();
			// A retention amount below the total shows that the selected retention factor reduced
			// vitamin C.
			assertTrue(vitaminC.getRetentionAmountAsFloat() < vitaminC.getTotalAmountAsFloat(), "vitamin C retention applied");
			c.saveToOwner(null);
			assertTrue(recipe.isNutritionAvailable());
			ControllerNutritionFacts.launch(recipe);
			c.close();
			q.close();
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			ControllerNutritionFacts f = ControllerNutritionFacts.getController(recipe);
			assertEquals("82", text(f, "caloriesLabel")); // 164 kcal in 2 servings
			f.close();
			return null;
		});
	}

	@Test
	void constructionReportsAServerErrorReplyAndAnUnreachableServer() throws Exception {
		Food food = Started.fx(() -> Food.create("Nutrition Nothing " + System.nanoTime()));
		ControllerNutritionConstruction c = Started.fx(() -> {
			// The server has no record with this id, so the reply is a 404 and the column that
			// failed is discarded.
			ControllerNutritionConstruction.launch("FDC:999999", "SR Legacy", food, null, false);
			return ControllerNutritionConstruction.getController();
		});
		waitFor("the 404 reply", () -> text(c, "constructionDisposition").contains("404"));
		Started.fx(() -> {
			assertTrue(text(c, "constructionDisposition").contains("Status: 404; requests remaining: "), text(c, "constructionDisposition"));
			assertTrue(c.getNutritionContexts().isEmpty(), "the failed column is discarded");
			// Port 1 on localhost normally has no listener, so the next launch cannot connect; the
			// disposition is expected to report 503 for that.
			pointAt("http://localhost:1/fdc");
			ControllerNutritionConstruction.launch("FDC:173414", "SR Legacy", food, null, false);
			return null;
		});
		try {
			waitFor("the failure", () -> text(c, "constructionDisposition").contains("503"));
		} finally {
			// Restores the endpoints from the preference URL even when the wait fails, so tests
			// that run later reach the server again.
			Started.fx(() -> { pointAt(Preference.getInstance().getFdcUrl()); return null; });
		}
	}

	@Test
	void componentQueryFindsFoodsHoldingANutrientAndFetchesTheirPortions() throws Exception {
		ControllerComponentQuery c = Started.fx(() -> { ControllerComponentQuery.launch(); return ControllerComponentQuery.getController(); });
		Started.settle();
		TableView<ComponentQueryLine> table = node(c, "componentQueryTableView");
		// Choosing both the category and the nutrient is what starts the component query, whose
		// hits the next wait looks for.
		Started.fx(() -> {
			((ComboBox<String>) node(c, "categoryComboBox")).getSelectionModel().select("Vegetable");
			((ComboBox<String>) node(c, "componentComboBox")).getSelectionModel().select("Vitamin C, total ascorbic acid");
			return null;
		});
		waitFor("component hits", () -> !table.getItems().isEmpty());
		Started.fx(() -> {
			assertTrue(table.getItems().stream().anyMatch(l -> "Spinach, raw".equals(l.getDescription()) && "28.1".equals(l.getPer100UnitServing())));
			// The hits are expected to omit every food without vitamin C, so no description
			// containing "mature" may appear.
			assertFalse(table.getItems().stream().anyMatch(l -> l.getDescription().contains("mature")), "a food without vitamin C is left out");
			// Started.call invokes processAmountChange by name; 2 ounces are 56.7 g, so spinach at
			// 28.1 per 100 g gives 28.1 × 0.567 = 15.93 per portion.
			Started.call(c, "processAmountChange", 2f, "Ounce"); // 56.7 g
			assertEquals("15.93", table.getItems().stream().filter(l -> "Spinach, raw".equals(l.getDescription())).findFirst().get().getPerDesiredPortion());
			table.getItems().stream().filter(l -> l.getDescription().equals("Carrots, raw")).findFirst().ifPresent(l -> table.getSelectionModel().select(l));
			// querySource fetches the portions of the selected row; if no carrot row was found,
			// nothing is selected and the wait for its portions times out.
			c.querySource(new javafx.event.ActionEvent()); // the portions of the selected food
			return null;
		});
		waitFor("the portions", () -> table.getItems().stream().anyMatch(l -> "1.0 cup chopped".equals(l.getServingSize())));
		Started.fx(() -> { c.close(); return null; });
	}

	@Test
	void nutritionSearchFindsTheFulfillingRecipesAndResets() throws Exception {
		Recipe recipe = Started.fx(() -> {
			Recipe r = recipe("Nutrition Protein Bowl", 100f, 100f);
			RecipeData dr = (RecipeData) r.getDataRequest();
			// Nutrition of 500 kcal and 90 g protein goes straight onto the recipe's data request,
			// so save stores it without a construction window.
			dr.setNutrition(NutritionData.create(r.getDescriptor(), null, r.getYield(), List.of(
				new NutrientComponents("Energy (KCAL)", 500f, "KCAL"), new NutrientComponents("Protein", 90f, "g"))));
			assertTrue(r.save(false));
			return r;
		});
		ControllerCuttingBoard cb = Started.fx(ControllerCuttingBoard::getController);
		TabPane tabs = node(cb, "explorePane");
		Tab nsTab = tabs.getTabs().stream().filter(t -> "nutritionSearchTab".equals(t.getId())).findFirst().get();
		Started.fx(() -> { tabs.getSelectionModel().select(nsTab); return null; });
		Started.settle();
		Started.fx(() -> {
			TableView<NutritionSearchLine> ns = node(cb, "nutritionSearchTableView");
			NutritionSearchLine protein = ns.getItems().stream().filter(l -> "Protein".equals(l.getDescriptor())).findFirst().get();
			// An 85 g protein target, which the recipe's stored 90 g meets, so the search must
			// list it.
			protein.setQuantity(85f);
			ns.getContextMenu().getItems().stream().filter(i -> "Search".equals(i.getText())).findFirst().get().fire();
			// Firing Search switches the explore pane to the search tab, whose table holds the
			// found recipes.
			assertEquals("searchTab", tabs.getSelectionModel().getSelectedItem().getId());
			TableView<RecipeLine> found = node(cb, "recipeTableViewS");
			assertTrue(found.getItems().stream().anyMatch(l -> recipe.getDescriptor().equals(l.getDescriptor())));
			tabs.getSelectionModel().select(nsTab);
			ns.getContextMenu().getItems().stream().filter(i -> "Reset All".equals(i.getText())).findFirst().get().fire();
			// Reset All must bring every target quantity back to zero.
			assertTrue(ns.getItems().stream().allMatch(l -> l.getQuantity() == 0f));
			tabs.getTabs().stream().filter(t -> "browseTab".equals(t.getId())).findFirst().ifPresent(t -> tabs.getSelectionModel().select(t));	// recipes saved later are listed again
			return null;
		});
	}

	@Test
	void cookingReferenceListsFactorsByFoodGroupAndFeedsTheConstruction() throws Exception {
		Food food = Started.fx(() -> Food.create("Nutrition Rice " + System.nanoTime()));
		ControllerNutritionConstruction c = Started.fx(() -> {
			// Opens a construction for the food and the cooking reference together, so the yield
			// factor picked below has a construction to reach.
			ControllerNutritionConstruction.launch("NPG:170393", "SR Legacy", food, null, false);
			ControllerCookingReference.launch();
			return ControllerNutritionConstruction.getController();
		});
		Started.fx(() -> {
			ControllerCookingReference cr = ControllerCookingReference.getController();
			assertFalse(((TableView<?>) node(cr, "retentionTableView")).getItems().isEmpty());
			assertFalse(((TableView<?>) node(cr, "foodGroupTableView")).getItems().isEmpty());
			TableView<NcFactorLine> yt = node(cr, "yieldTableView");
			NcFactorLine rice = yt.getItems().stream().filter(l -> l.getDescriptor().startsWith("Rice")).findFirst().get();
			assertEquals("Cereal Grains and Pasta", rice.getFoodGroup());
			yt.getSelectionModel().select(rice);
			cr.selectYieldFactors(null);
			cr.close();
			TableView<NcFactorLine> ft = node(c, "factorTableView");
			// selectYieldFactors hands the selected rice factor to the open construction, where it
			// must appear as a yield factor.
			assertTrue(ft.getItems().stream().anyMatch(l -> l.isYieldFactor() && l.getDescriptor().startsWith("Rice")));
			c.close();
			return null;
		});
	}

	@Test
	void dietaryReferenceShowsTheDrisAndTheUsersPopulation() throws Exception {
		Started.fx(() -> {
			ControllerDietaryReference.launch();
			ControllerDietaryReference d = ControllerDietaryReference.getController();
			assertEquals("Males 34 Year", text(d, "userPopulationLabel")); // from the preferences
			TabPane tabs = node(d, "tabPane");
			TableView<?> calories = (TableView<?>) tabs.getTabs().get(0).getContent();
			// Before filtering, the calories table shows two populations; checking the box leaves
			// only the user's.
			assertEquals(2, calories.getItems().size());
			((javafx.scene.control.CheckBox) node(d, "userPopulationCheckBox")).setSelected(true);
			assertEquals(1, calories.getItems().size(), "only the population the user belongs to");
			assertNotNull(DietaryReference.getInstance().getNutrientDailyValue("Protein"), "the user's daily values come from it");
			// Started.call reads the sodium and vitamin D quantities of the first DRI row by
			// method name.
			assertEquals(1500f, Started.call(DriMinerals.getAll().get(0), "getQuantity", "sodium"), "a mineral's daily value");
			assertEquals(15f, Started.call(DriVitamins.getAll().get(0), "getQuantity", "vitaminD"), "a vitamin's daily value");
			d.close();
			return null;
		});
	}
}
