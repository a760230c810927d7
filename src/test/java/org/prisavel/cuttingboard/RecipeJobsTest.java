/*
 * Runs the main window's recipe jobs: editing, deleting, card scaling, printing, export and
 * import, search, sorting and substitutes, plus the rules that refuse bad recipes. Recipes are
 * mostly made straight through RecipeData and Recipe.save, then the main window's private handlers
 * are called by reflection on a chosen tab with chosen rows selected, as a menu action would be.
 * Dialogs are answered by background threads that press a named button, and the native file
 * chooser is driven by typing into it. Output preferences are switched to XML or file selection
 * only inside try/finally blocks that set them back, so later tests see the defaults again.
 */
package org.prisavel.cuttingboard;

import static org.prisavel.cuttingboard.Started.field;
import static org.prisavel.cuttingboard.Started.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prisavel.cuttingboard.contexts.requests.IngredientData;
import org.prisavel.cuttingboard.contexts.requests.RecipeData;
import org.prisavel.cuttingboard.contexts.requests.SubstituteData;
import org.prisavel.cuttingboard.contexts.view.RecipeLine;
import org.prisavel.cuttingboard.interfaces.configuration.IngredientCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.RecipeCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.CookingStyle;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.ui.ControllerCuttingBoard;
import org.prisavel.cuttingboard.ui.ControllerRecipe;
import org.prisavel.cuttingboard.ui.artifact.Artifact;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.UiUtility;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

/** The recipe jobs of the main window, run through its handlers and the editor/card controllers. */
class RecipeJobsTest {

	/**
	 * Starts the program and turns off file selection, so exports go straight to the export
	 * directory without a chooser, except in the test that turns it on and back off.
	 */
	@BeforeAll
	static void start() throws Exception {
		Started.program();
		Started.fx(() -> { Preference.getInstance().setOutputFileSelection(false); return null; });
	}

	// ---- helpers: the main window's private handlers and fields, dialogs answered as a user would

	static ControllerCuttingBoard main() { return ControllerCuttingBoard.getController(); }

	/** Runs a main-window handler on the tab with the given recipes selected. */
	static void onTab(String tab, String handler, RecipeCoIf... selected) throws Exception {
		// The settle first lets the tables take in recipes saved just before.
		Started.settle();	// the tables take in the recipes just saved
		Started.fx(() -> {
			ControllerCuttingBoard c = main();
			// explorePane and the tab are private fields of the main window and are read by
			// reflection; the handler runs on whatever tab is selected.
			TabPane pane = field(c, "explorePane");
			Tab t = field(c, tab);
			pane.getSelectionModel().select(t);
			TableView<RecipeLine> tv = table(t);
			tv.getSelectionModel().clearSelection();
			for (RecipeCoIf r : selected)
				tv.getItems().stream().filter(l -> l.getDescriptor().equals(r.getDescriptor())).forEach(l -> tv.getSelectionModel().select(l));
			// The handler is private and takes an ActionEvent; it is passed null, as the tests do
			// for other handlers.
			Method m = ControllerCuttingBoard.class.getDeclaredMethod(handler, javafx.event.ActionEvent.class);
			m.setAccessible(true);
			m.invoke(c, (Object) null);
			return null;
		});
		Started.settle();
	}

	@SuppressWarnings("unchecked")
	static TableView<RecipeLine> table(Tab t) throws Exception {
		// The tab's table is reached through the main window's private getArtifact, keyed by the
		// tab's id.
		Artifact<RecipeCoIf, RecipeLine> a = (Artifact<RecipeCoIf, RecipeLine>) call(main(), "getArtifact", t.getId());
		return a.getTableView();
	}

	/**
	 * Descriptors of every row on the tab, in table order.
	 */
	static List<String> rows(String tab) throws Exception {
		return Started.fx(() -> table(field(main(), tab)).getItems().stream().map(RecipeLine::getDescriptor).collect(Collectors.toList()));
	}

	/** Answers the next dialog that shows by pressing the button with the given text. */
	static void answer(String button) {
		// Polls up to 200 times at 100 ms, about 20 seconds, then gives up silently; it is started
		// before the step that raises the dialog, so it is already polling when the dialog shows.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				// The one-element array lets the FX-thread lambda report back whether it pressed a
				// button, and the latch makes the thread wait for that scan before deciding to
				// stop.
				Boolean[] done = { false };
				java.util.concurrent.CountDownLatch l = new java.util.concurrent.CountDownLatch(1);
				Platform.runLater(() -> {
					for (Window w : new java.util.ArrayList<>(Window.getWindows()))
						if (!done[0] && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane dp)
							for (var bt : new java.util.ArrayList<>(dp.getButtonTypes()))
								if (!done[0] && bt.getText().equals(button)) { ((Button) dp.lookupButton(bt)).fire(); done[0] = true; }
					l.countDown();
				});
				try { l.await(); } catch (InterruptedException e) { return; }
				if (done[0]) return;
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** A valid recipe as the editor saves it: descriptor, ingredients, instructions, yield and serving size. */
	static Recipe saved(String name, String... ingredientLines) throws Exception {
		// The recipe is committed before returning so the main window's tables can show it after
		// the next settle.
		return Started.fx(() -> {
			RecipeData dr = filled(name, ingredientLines);
			Recipe r = Recipe.create(dr.getDescriptor());
			r.setDataRequest(dr);
			assertTrue(r.save(false), "saved " + name);
			Started.commit();
			return r;
		});
	}

	/**
	 * Yield 4 Servings with serving size 1 Serving; the card test scales from this saved yield.
	 */
	static RecipeData filled(String name, String... ingredientLines) {
		RecipeData dr = Recipe.createDataRequest(name);
		dr.setDescription("About " + name);
		for (String line : ingredientLines) dr.addIngredient(IngredientData.create(line));
		dr.getDirections().setInstructions("Cook " + name + " gently.");
		dr.setYield(4f, "Serving");
		dr.setServingSize(1f, "Serving");
		dr.setChanged(true);
		return dr;
	}

	/**
	 * Ingredients are ordered by index, not by collection order, so the list shows the order the
	 * recipe keeps.
	 */
	static List<String> foods(Recipe r) {
		return r.getIngredientCollection().stream().sorted((a, b) -> a.getIndex() - b.getIndex())
				.map(IngredientCoIf::getEdibleDescriptor).collect(Collectors.toList());
	}

	// ---- one test per job

	@Test
	void addInEditorSavesRecipeWithReorderedIngredients() throws Exception {
		// Creates a recipe in the editor, moves its first ingredient down with Ctrl+Down, saves it
		// and checks the Browse tab lists it.
		RecipeData dr = Started.fx(() -> Recipe.createDataRequest(null));
		Started.fx(() -> { ControllerRecipe.launch(dr); return null; });
		Started.settle();
		ControllerRecipe c = Started.fx(() -> (ControllerRecipe) ResourceManager.getController(
				ControllerIf.createInstanceName(ProvisionIf.getRecipeResourceName(), dr.getDescriptor())));
		assertNotNull(c, "editor opened");
		Started.fx(() -> {
			TextField name = field(c.getControllerDescriptorDef(), "descriptorField");
			name.setText("Recipe Mash");
			name.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			TextArea text = field(c, "ingredientText");
			// Two lines give butter first and potato second; after the move the order is expected
			// to read Potato, Butter.
			text.setText("2 tablespoon butter\n1 pound potato");
			c.addIngredientAction(null);
			// move the first ingredient down: select it, then ctrl+DOWN in the table
			TableView<?> tv = field(c, "ingredientTableView");
			tv.getSelectionModel().clearAndSelect(0);
			tv.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.SHIFT, false, false, false, false));
			// The KeyEvent flags are shift, control, alt, meta, so this is Down with control held.
			tv.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DOWN, false, true, false, false));
			dr.getDirections().setInstructions("Boil and mash.");
			dr.setYield(2f, "Serving");
			dr.setServingSize(1f, "Serving");
			// The directions and yield are set on the data request directly, so the editor is told
			// of the change before saving.
			c.moChanged();
			c.saveMo(null);
			return null;
		});
		Started.settle();
		Recipe r = Started.fx(() -> Recipe.get("Recipe Mash"));
		assertNotNull(r, "saved");
		assertEquals(List.of("Potato", "Butter"), Started.fx(() -> foods(r)));
		assertTrue(rows("browseTab").contains("Recipe Mash"), "listed in Browse");
	}

	/**
	 * Checks that an amount given as a range is stored as its middle value, and that an empty
	 * Amount still takes a unit name.
	 */
	@Test
	void ingredientAmountGivenAsARangeIsItsMiddle() throws Exception {
		Recipe r = saved("Recipe Range", "2 - 3 cups flour");
		assertEquals(List.of("Flour"), Started.fx(() -> foods(r)));
		// Ingredient indexes start at 1; "2 - 3 cups" gives (2 + 3) / 2 = 2.5.
		assertEquals(2.5f, Started.fx(() -> r.getIngredient(1).getAmount().getValue().floatValue()));
		org.prisavel.cuttingboard.utility.measure.Amount template = new org.prisavel.cuttingboard.utility.measure.Amount();
		template.setUnitName("Cup");
		assertEquals("Cup", template.getUnitName(), "an amount without a quantity takes a unit name");
	}

	/**
	 * Opens a recipe from Browse, changes its description and rating in the editor, saves and
	 * reads them back.
	 */
	@Test
	void editFromBrowseChangesRecipe() throws Exception {
		Recipe r = saved("Recipe Edit", "1 onion");
		onTab("browseTab", "editRecipe", r);
		ControllerRecipe c = Started.fx(() -> (ControllerRecipe) ResourceManager.getController(ControllerRecipe.createInstanceName(r)));
		assertNotNull(c, "editor opened");
		Started.fx(() -> {
			RecipeData dr = c.getMoDataRequest();
			dr.setDescription("Edited.");
			ComboBox<String> rating = field(c, "ratingComboBox");
			rating.show();	// picked from the popup, which clears and restores the value as it closes
			// The rating box's popup combo is a private field of its skin, reached by reflection.
			ComboBox<String> popup = field(rating.getSkin(), "filteredComboBox");
			popup.getSelectionModel().select("4 (Excellent)");
			popup.hide();
			c.saveMo(null);
			return null;
		});
		assertEquals("Edited.", Started.fx(() -> Recipe.get("Recipe Edit").getDescription()));
		assertEquals(4, Started.fx(() -> Recipe.get("Recipe Edit").getRatingValue()), "the rating chosen in the editor");
	}

	/**
	 * Undo raises a dialog; answering Cancel and closing the editor leaves the saved description
	 * unchanged.
	 */
	@Test
	void undoInEditorOffersItsChoices() throws Exception {
		Recipe r = saved("Recipe Undo", "1 apple");
		onTab("browseTab", "editRecipe", r);
		ControllerRecipe c = Started.fx(() -> (ControllerRecipe) ResourceManager.getController(ControllerRecipe.createInstanceName(r)));
		answer("Cancel");
		Started.fx(() -> { c.undo(null); c.close(); return null; });
		assertEquals("About Recipe Undo", Started.fx(() -> Recipe.get("Recipe Undo").getDescription()));
	}

	/**
	 * Deletes one recipe with the Browse tab's delete handler and another by pressing Delete in
	 * the table.
	 */
	@Test
	void deleteFromBrowseAndByDeleteKey() throws Exception {
		Recipe a = saved("Recipe Delete A", "1 carrot");
		Recipe b = saved("Recipe Delete B", "1 carrot");
		onTab("browseTab", "deleteRecipe", a);
		Started.fx(() -> {
			TableView<RecipeLine> tv = table(field(main(), "browseTab"));
			tv.getSelectionModel().clearSelection();
			tv.getItems().stream().filter(l -> l.getDescriptor().equals("Recipe Delete B")).forEach(l -> tv.getSelectionModel().select(l));
			tv.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
			return null;
		});
		Started.settle();
		assertNull(Started.fx(() -> Recipe.get("Recipe Delete A")));
		assertNull(Started.fx(() -> Recipe.get("Recipe Delete B")));
		assertFalse(rows("browseTab").contains("Recipe Delete A"));
		assertFalse(rows("browseTab").contains("Recipe Delete B"));
		assertNotNull(b);
	}

	/**
	 * Ignore in the delete-all dialog keeps every recipe, while delete-all on the Import tab
	 * empties it.
	 */
	@Test
	void deleteAllAsksFirstAndClearsImportTab() throws Exception {
		Recipe r = saved("Recipe Keep", "1 rice");
		answer("Ignore");
		onTab("browseTab", "deleteAllRecipes");
		assertNotNull(Started.fx(() -> Recipe.get("Recipe Keep")), "Ignore keeps the recipes");
		// The imported recipe only waits on the Import tab; it is not saved.
		Started.fx(() -> { main().importRecipes(writeXml("Recipe Pending", "1 apple")); return null; });
		assertTrue(rows("importTab").contains("Recipe Pending"));
		onTab("importTab", "deleteAllRecipes");
		assertTrue(rows("importTab").isEmpty());
		assertNotNull(r);
	}

	/**
	 * Opens a recipe card and checks the ingredient text follows the yield spinner, the number
	 * style and the unit system.
	 */
	@Test
	void recipeCardScalesYieldAndChangesUnitsAndNumbers() throws Exception {
		Recipe r = saved("Recipe Card", "1.5 cup milk");
		onTab("browseTab", "viewRecipeCard", r);
		Object card = Started.fx(() -> ResourceManager.getController(ControllerIf.createInstanceName(ProvisionIf.getRecipeCardResourceName(), "Recipe Card")));
		assertNotNull(card, "card opened");
		TextArea ingredients = field(card, "ingredients");
		String one = Started.fx(() -> ingredients.getText());
		assertTrue(one.contains("1.5 cups milk"), one);
		// Both the value and the editor text are set; the expected text treats the spinner as a
		// multiplier, so 1.5 cups at 2 reads 3.
		Started.fx(() -> { Spinner<Double> s = field(card, "yieldSpinner"); s.getValueFactory().setValue(2d); s.getEditor().setText("2.0"); return null; });
		String two = Started.fx(() -> ingredients.getText());
		assertTrue(two.contains("3"), two);
		Started.fx(() -> { ComboBox<String> n = field(card, "numberRepresentationCb"); n.getSelectionModel().select("Fractional"); return null; });
		// Back at 1.0 with the fractional style, the 1.5 cups are expected to read 1 1/2.
		String fractional = Started.fx(() -> { Spinner<Double> s = field(card, "yieldSpinner"); s.getEditor().setText("1.0"); return ingredients.getText(); });
		assertTrue(fractional.contains("1 1/2"), fractional);
		Started.fx(() -> { ComboBox<String> u = field(card, "unitsCb"); u.getSelectionModel().select("Metric"); return null; });
		String metric = Started.fx(() -> ingredients.getText());
		assertNotEquals(fractional, metric);
	}

	/**
	 * Prints two recipes to a PDF file, reads its text back with PDFBox and expects a single page.
	 */
	@Test
	void printWritesPdfWithRecipeText() throws Exception {
		Recipe a = saved("Recipe Print A", "1 potato");
		Recipe b = saved("Recipe Print B", "1 onion");
		File pdf = File.createTempFile("recipe-", ".pdf");
		var status = Started.fx(() -> Pdfable.create(List.of(a, b), UiUtility.DestinationEnum.FILE, pdf.getAbsolutePath(), true));
		assertTrue(status.success(), status.message());
		try (var doc = Loader.loadPDF(pdf)) {
			String text = new PDFTextStripper().getText(doc);
			assertTrue(text.contains("Recipe Print A") && text.contains("Recipe Print B") && text.contains("1 potato"), text);
			assertEquals(1, doc.getNumberOfPages(), "no blank page after the last recipe");
		}
	}

	/**
	 * Exports recipes as XML, renames one inside a copy of its file, imports the copy and saves it
	 * from the Import tab.
	 */
	@Test
	void exportThenImportRoundTripsThroughImportTab() throws Exception {
		Recipe r = saved("Recipe Trip", "2 tablespoon butter", "1 teaspoon salt");
		Recipe slashed = saved("Recipe Half/Half", "1 onion");
		Started.fx(() -> { Preference.getInstance().setOutputDefaultFormat(UiUtility.FormatEnum.XML); return null; });
		try {
			onTab("browseTab", "exportRecipe", r);
			onTab("browseTab", "exportRecipe", slashed);
		} finally {
			Started.fx(() -> { Preference.getInstance().setOutputDefaultFormat(UiUtility.FormatEnum.PDF); return null; });
		}
		// Export names each file after the recipe, with a slash in the name becoming an
		// underscore.
		File xml = new File(Provision.getInstance().getExportDirectory(), "Recipe Trip.xml");
		assertTrue(xml.exists(), xml.toString());
		assertTrue(new File(Provision.getInstance().getExportDirectory(), "Recipe Half_Half.xml").exists(), "a file name without the slash");
		File copy = File.createTempFile("recipe-", ".xml");
		// The export is read and written as UTF-16; the new name keeps the import from clashing
		// with the recipe already saved.
		Files.writeString(copy.toPath(), Files.readString(xml.toPath(), java.nio.charset.StandardCharsets.UTF_16).replace("Recipe Trip", "Recipe Trip Back"), java.nio.charset.StandardCharsets.UTF_16);
		Started.fx(() -> main().importRecipes(copy));
		assertTrue(rows("importTab").contains("Recipe Trip Back"));
		// A data request with the imported name is passed so the Import tab row with that name
		// gets selected before saving.
		onTab("importTab", "saveRecipe", Started.fx(() -> Recipe.createDataRequest("Recipe Trip Back")));
		Recipe back = Started.fx(() -> Recipe.get("Recipe Trip Back"));
		assertNotNull(back, "saved from the Import tab");
		assertEquals(List.of("Butter", "Salt"), Started.fx(() -> foods(back)));
	}

	/**
	 * Exporting several selected recipes at once writes them together into one Recipes.xml.
	 */
	@Test
	void exportAsGroupWritesOneFile() throws Exception {
		Recipe a = saved("Recipe Group A", "1 apple");
		Recipe b = saved("Recipe Group B", "1 carrot");
		Started.fx(() -> { Preference.getInstance().setOutputDefaultFormat(UiUtility.FormatEnum.XML); return null; });
		try {
			onTab("browseTab", "exportRecipes", a, b);
		} finally {
			Started.fx(() -> { Preference.getInstance().setOutputDefaultFormat(UiUtility.FormatEnum.PDF); return null; });
		}
		File xml = new File(Provision.getInstance().getExportDirectory(), "Recipes.xml");
		String text = Files.readString(xml.toPath(), java.nio.charset.StandardCharsets.UTF_16);
		assertTrue(text.contains("Recipe Group A") && text.contains("Recipe Group B"), text);
	}

	/**
	 * With file selection on, the chooser is filled with a path, and the export is expected at
	 * that path plus ".xml", with the folder kept as the last export directory.
	 */
	@Test
	void exportWritesToTheFolderChosenInTheFileChooser() throws Exception {
		Recipe r = saved("Recipe Chosen", "1 apple");
		Path dir = Files.createTempDirectory("chosen");
		Started.fx(() -> { Preference.getInstance().setOutputFileSelection(true); Preference.getInstance().setOutputDefaultFormat(UiUtility.FormatEnum.XML); return null; });
		chooseInFileChooser(dir.resolve("picked").toString());
		try {
			onTab("browseTab", "exportRecipe", r);
		} finally {
			Started.fx(() -> { Preference.getInstance().setOutputFileSelection(false); Preference.getInstance().setOutputDefaultFormat(UiUtility.FormatEnum.PDF); return null; });
		}
		assertTrue(Files.readString(dir.resolve("picked.xml"), java.nio.charset.StandardCharsets.UTF_16).contains("Recipe Chosen"));
		assertEquals(dir.toString(), Provision.getInstance().getLastExportDirectory());
	}

	/** Types the path into the (native) file chooser when it shows and saves, as a user would. */
	static void chooseInFileChooser(String path) {
		// Waits up to 60 seconds for a window whose title starts with "Open file for", types the
		// path into it, then presses Return half a second later; it needs xdotool and a display.
		Thread t = new Thread(() -> {
			try {
				new ProcessBuilder("timeout", "60", "xdotool", "search", "--sync", "--name", "^Open file for", "windowfocus", "--sync", "type", "--delay", "20", path).start().waitFor();
				Thread.sleep(500);
				new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
			} catch (Exception e) { /* the test's assertions tell */ }
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Imports a Gourmet Recipe Manager file of one recipe and saves it from the Import tab.
	 */
	@Test
	void importGourmetRecipeManagerFile() throws Exception {
		File grmt = File.createTempFile("recipe-", ".grmt");
		Files.writeString(grmt.toPath(), """
				<?xml version="1.0" encoding="UTF-8"?>
				<gourmetDoc>
				<recipe id="1">
				<title>Recipe Gourmet</title>
				<category>Vegetable</category>
				<yields>2 servings</yields>
				<preptime>10 minutes</preptime>
				<ingredient-list>
				<ingredient><amount>1</amount><unit>pound</unit><item>potato</item><key>potato</key></ingredient>
				<ingredient><amount>1</amount><unit>teaspoon</unit><item>salt</item><key>salt</key></ingredient>
				<ingredient><item>onion</item><key>onion</key></ingredient>
				</ingredient-list>
				<instructions>Boil the potatoes.</instructions>
				</recipe>
				</gourmetDoc>
				""");
		// The call returns the number of recipes read, here 1.
		assertEquals(1, (int) Started.fx(() -> main().importRecipes(grmt)));
		onTab("importTab", "saveRecipe", Started.fx(() -> Recipe.createDataRequest("Recipe Gourmet")));
		Recipe r = Started.fx(() -> Recipe.get("Recipe Gourmet"));
		assertNotNull(r, "saved from the Import tab");
		assertEquals(List.of("Potato", "Salt", "Onion"), Started.fx(() -> foods(r)));
		// The onion has no amount element, so its amount is expected to be 0 rather than carry
		// over the salt's 1.
		assertEquals(0f, Started.fx(() -> r.getIngredient(3).getAmount().getValue().floatValue()), "no amount of its own, not the salt's");
		assertEquals("Boil the potatoes.", Started.fx(() -> r.getInstructions()));
	}

	/**
	 * Recipe Both has Vegetable and Boil and Recipe One only Vegetable, so match-all finds only
	 * the first while match-any finds both.
	 */
	@Test
	void searchTabMatchesAllOrAnyTags() throws Exception {
		Recipe both = tagged("Recipe Both", true);
		Recipe one = tagged("Recipe One", false);
		List<String> all = search("Vegetable, Boil", true);
		assertTrue(all.contains("Recipe Both") && !all.contains("Recipe One"), all.toString());
		List<String> any = search("Vegetable, Boil", false);
		assertTrue(any.contains("Recipe Both") && any.contains("Recipe One"), any.toString());
		assertNotNull(both); assertNotNull(one);
	}

	/**
	 * Every tagged recipe gets Vegetable, and Boil only when the flag is set.
	 */
	static Recipe tagged(String name, boolean boil) throws Exception {
		return Started.fx(() -> {
			RecipeData dr = filled(name, "1 carrot");
			dr.addCategory(Category.get("Vegetable"));
			if (boil) dr.addCookingStyle(CookingStyle.get("Boil"));
			Recipe r = Recipe.create(name);
			r.setDataRequest(dr);
			assertTrue(r.save(false));
			Started.commit();
			return r;
		});
	}

	/**
	 * The match-all radio button and the tag text are private fields set by reflection before the
	 * search handler runs; the Search tab rows are the result.
	 */
	static List<String> search(String tags, boolean matchAll) throws Exception {
		Started.fx(() -> {
			ControllerCuttingBoard c = main();
			javafx.scene.control.RadioButton rb = field(c, "matchAllRadioButton");
			rb.setSelected(matchAll);
			TextField t = field(c, "searchTags");
			t.setText(tags);
			c.processSearchTags(null);
			return null;
		});
		return rows("searchTab");
	}

	/**
	 * Sorts Browse on its first column and keeps only the test's "Bake" rows, so other recipes do
	 * not affect the order.
	 */
	@Test
	void browseTabListsAndSortsRecipes() throws Exception {
		saved("Recipe Zucchini Bake", "1 onion");
		saved("Recipe Apple Bake", "1 apple");
		List<String> sorted = Started.fx(() -> {
			TableView<RecipeLine> tv = table(field(main(), "browseTab"));
			tv.getSortOrder().setAll(tv.getColumns().get(0));
			tv.sort();
			return tv.getItems().stream().map(RecipeLine::getDescriptor).filter(d -> d.endsWith(" Bake")).collect(Collectors.toList());
		});
		assertEquals(List.of("Recipe Apple Bake", "Recipe Zucchini Bake"), sorted);
	}

	/**
	 * Gives Butter a substitute, then opens the substitutes window for all recipes and for one
	 * recipe.
	 */
	@Test
	void substitutesListedForAllAndForOneRecipe() throws Exception {
		Recipe r = saved("Recipe Subs", "1 tablespoon butter");
		Started.fx(() -> {
			SubstituteData s = SubstituteData.create(1);
			// One tablespoon of butter may be replaced by one tablespoon of milk.
			s.setAmount(org.prisavel.cuttingboard.utility.measure.AmountFactory.createAmount(1f, "Tablespoon"));
			s.addIngredient(IngredientData.create("1 tablespoon milk"));
			Food.get("Butter").addSubstitute(s);
			Started.commit();
			return null;
		});
		Started.fx(() -> { main().viewSubstitutes(null); return null; });
		// The window for all substitutes is registered with a null instance name, the one for a
		// recipe with " for Recipe, " and its name.
		assertNotNull(Started.fx(() -> ResourceManager.getController(ControllerIf.createInstanceName(ProvisionIf.getSubstitutesResourceName(), null))));
		assertFalse(Started.fx(() -> r.getSubstitutes()).isEmpty());
		Started.fx(() -> { ControllerRecipe.viewSubstitutes(r); return null; });
		assertNotNull(Started.fx(() -> ResourceManager.getController(ControllerIf.createInstanceName(ProvisionIf.getSubstitutesResourceName(), " for Recipe, Recipe Subs"))));
		assertFalse(Started.fx(() -> Substitute.getAll()).isEmpty());
	}

	// ---- rules and error paths

	@Test
	void incompleteRecipeAndDuplicateNameAreRefused() throws Exception {
		// Checks that a recipe without a name, instructions or ingredients is invalid, and that a
		// taken name is flagged as a duplicate.
		saved("Recipe Taken", "1 salt");
		Started.fx(() -> {
			RecipeData noName = filled("Recipe Nameless", "1 salt");
			noName.setDescriptor("");
			assertFalse(noName.isValid(false), "empty descriptor");
			RecipeData noInstructions = filled("Recipe Bare", "1 salt");
			noInstructions.getDirections().setInstructions("");
			assertFalse(noInstructions.isValid(false), "no instructions");
			assertFalse(filled("Recipe Empty").isValid(false), "no ingredients");
			// "recipe taken" differs from the saved "Recipe Taken" only in case, yet it is
			// expected to be flagged, so the check ignores case.
			TextField f = new TextField("recipe taken");
			assertFalse(ControllerIf.validateDescriptor(Recipe.class, f), "duplicate descriptor");
			assertTrue(f.getText().startsWith("Duplicate!"), f.getText());
			return null;
		});
	}

	/**
	 * Moves ingredients with moveIngredient, where true moves down, and checks that moves past
	 * either end return false.
	 */
	@Test
	void ingredientLinksSwapAndStopAtTheEnds() throws Exception {
		Recipe r = saved("Recipe Swap", "1 onion", "1 carrot", "1 potato");
		Started.fx(() -> {
			Ingredient first = r.getIngredient(1);
			// Onion, Carrot, Potato becomes Carrot, Onion, Potato.
			assertTrue(r.moveIngredient(first, true));
			assertEquals(List.of("Carrot", "Onion", "Potato"), foods(r));
			Ingredient last = r.getIngredient(3);
			assertFalse(r.moveIngredient(last, true), "no move past the end");
			assertFalse(r.moveIngredient(r.getIngredient(1), false), "no move before the start");
			return null;
		});
	}

	/**
	 * A recipe used as an ingredient of another is refused when discarded, after a notice answered
	 * with OK.
	 */
	@Test
	void recipeUsedAsIngredientIsNotDeleted() throws Exception {
		Recipe part = saved("Recipe Stock", "1 onion");
		Started.fx(() -> {
			RecipeData dr = filled("Recipe Soup");
			dr.addIngredient(IngredientData.create(org.prisavel.cuttingboard.utility.measure.AmountFactory.createAmount(1f, "Serving"), part));
			Recipe soup = Recipe.create("Recipe Soup");
			soup.setDataRequest(dr);
			assertTrue(soup.save(false));
			Started.commit();
			return null;
		});
		answer("OK");
		assertFalse(Started.fx(() -> part.discard(false)));
		assertNotNull(Started.fx(() -> Recipe.get("Recipe Stock")));
	}

	/**
	 * Writes a one-recipe import file in UTF-16 with a unitless ingredient; "1 apple" loses its "1
	 * " and gets a capital first letter, so the food is written as "Apple".
	 */
	static File writeXml(String name, String ingredient) throws Exception {
		File f = File.createTempFile("recipe-", ".xml");
		Files.writeString(f.toPath(), """
				<?xml version="1.0" encoding="UTF-16"?>
				<CuttingBoard.Recipes>
				<version>2</version>
				<recipe id="1">
					<title>%s</title>
					<timeUnitName>Minute</timeUnitName>
					<yield><quantity>2</quantity><unitName>Serving</unitName></yield>
					<servingSize><quantity>1</quantity><unitName>Serving</unitName></servingSize>
					<ingredients><ingredient id="1"><quantity>1</quantity><unitName>Unitless</unitName><food>%s</food></ingredient></ingredients>
					<directions><instructions>Serve.</instructions></directions>
				</recipe>
				</CuttingBoard.Recipes>
				""".formatted(name, ingredient.replace("1 ", "").substring(0, 1).toUpperCase() + ingredient.replace("1 ", "").substring(1)),
				java.nio.charset.StandardCharsets.UTF_16);
		return f;
	}
}
