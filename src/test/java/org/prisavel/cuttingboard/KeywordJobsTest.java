/*
 * Drives the tag, food, nutrient, food-unit and quote windows much as a user would, then checks
 * the saved keywords, the trees and the windows. Each step runs inside Started.fx, and
 * Started.settle is called between steps, so each step can find the windows and tree rows the
 * previous one created. Helpers find the newest editor by its stage's user data, select tree
 * leaves, type names and commit table cells. A daemon thread started once for the class closes any
 * modal alert and counts it in alerts_c, so a refusing editor never stalls a test.
 */
package org.prisavel.cuttingboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.Parent;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.model.keywords.Attribute;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.supplemental.Quote;
import org.prisavel.cuttingboard.ui.ControllerCuttingBoard;
import org.prisavel.cuttingboard.ui.ControllerFood;
import org.prisavel.cuttingboard.ui.ControllerFoodUnit;
import org.prisavel.cuttingboard.ui.ControllerNutrient;
import org.prisavel.cuttingboard.ui.ControllerRecipe;
import org.prisavel.cuttingboard.ui.utility.SuperCheckComboBox;
import org.prisavel.cuttingboard.ui.ControllerKeyword;
import org.prisavel.cuttingboard.ui.ControllerTree;

/** Tags, foods, nutrients, food units and quotes, through their windows and editors. */
class KeywordJobsTest {

	private static volatile boolean dismissing_c = true;

	/**
	 * Starts the program once for the class, then starts the polling thread that closes alerts.
	 */
	@BeforeAll
	static void start() throws Exception {
		Started.program();
		// an editor that refuses shows a modal alert: close it as the user does
		Thread t = new Thread(() -> {
			// Each pass sleeps 500 ms and then queues one scan on the FX thread, so the FX thread
			// never waits on this loop.
			while (dismissing_c) {
				try { Thread.sleep(500); } catch (InterruptedException e) { return; }
				// The window list is copied because closing a stage during the scan changes
				// Window.getWindows().
				Platform.runLater(() -> new ArrayList<>(Window.getWindows()).forEach(w -> {
					// Only stages whose scene root is a DialogPane count as alerts; editor and
					// tree windows have other roots and stay open.
					if (w instanceof Stage s && s.getScene() != null && s.getScene().getRoot() instanceof DialogPane) {
						alerts_c++;
						s.close();
					}
				}));
			}
		});
		// As a daemon the thread cannot keep the JVM alive if the flag is never cleared.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Number of alerts the polling thread has closed; a test reads it before and after an action
	 * to learn whether the user was warned.
	 */
	private static volatile int alerts_c = 0;

	@AfterAll
	static void stop() { dismissing_c = false; }

	// commits an edit of the first row's cell, as the cell editor does
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void commitCell(Parent root, String tableId, String columnId, Object value) {
		// The lookup throws if no column has the id, so a renamed column id fails the test at
		// once; e.g. tableId "substituteIngredientsTableView" with columnId "siQuantityCol" and
		// value 2f commits 2 into the quantity cell of row 0.
		TableView tv = (TableView) root.lookup("#" + tableId);
		TableColumn col = (TableColumn) tv.getColumns().stream().filter(c -> columnId.equals(((TableColumn) c).getId())).findFirst().get();
		// Firing the edit-commit event on the column runs that column's commit handler just as a
		// finished cell edit would, without opening an editor.
		Event.fireEvent(col, new TableColumn.CellEditEvent(tv, new TablePosition(tv, 0, col), TableColumn.editCommitEvent(), value));
	}

	// the newest open window whose controller is of the class
	@SuppressWarnings("unchecked")
	private static <C> C newest(Class<C> c) {
		// Later windows overwrite earlier matches, so the result is the last matching showing
		// stage in window-list order, or null when none matches.
		C found = null;
		for (Window w : new ArrayList<>(Window.getWindows())) {
			// Controllers are found through the stage's user data, so a window whose user data is
			// not an instance of the class is ignored.
			if (w instanceof Stage s && w.isShowing() && c.isInstance(s.getUserData())) found = (C) s.getUserData();
		}
		return found;
	}

	/**
	 * Returns null when no controller is registered under the resource name, which the tests
	 * assert after closing a window.
	 */
	private static ControllerTree<String, ?> tree(String resourceName) {
		return (ControllerTree<String, ?>) ResourceManager.getController(resourceName);
	}

	/**
	 * Depth-first search for a leaf whose value equals the text; a branch with the same text is
	 * passed over, so a group heading that shares a name with a keyword does not match.
	 */
	@SuppressWarnings("unchecked")
	private static TreeItem<String> find(TreeItem<String> item, String value) {
		if (value.equals(item.getValue()) && item.getChildren().isEmpty()) return item;
		for (TreeItem<String> child : item.getChildren()) {
			TreeItem<String> f = find(child, value);
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * Selects the found leaf so the tree's edit and delete act on it; when the leaf is missing,
	 * the selection is left unchanged and null is returned, which the tests use to show an item
	 * left the tree.
	 */
	@SuppressWarnings("unchecked")
	private static TreeItem<String> select(ControllerTree<String, ?> t, String leaf) {
		TreeView<String> tv = (TreeView<String>) t.getRoot().lookup(".tree-view");
		TreeItem<String> item = find(tv.getRoot(), leaf);
		if (item != null) tv.getSelectionModel().select(item);
		return item;
	}

	// types the name into an editor's name field and presses Enter, as the user does
	private static void typeName(Parent root, String name) {
		// Pressing Enter is what makes the editor check the name, so setting the text alone would
		// skip the duplicate and invalid-character checks.
		TextField f = (TextField) root.lookup("#descriptorField");
		f.setText(name);
		f.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
	}

	/**
	 * Creates a tag through the Tags tree, checks that the recipe editor offers it as a category,
	 * then deletes it and closes the window.
	 */
	@Test
	void tagsCreateEditDelete() throws Exception {
		Started.fx(() -> { ControllerCuttingBoard.getController().viewTags(null); return null; });
		ControllerTree<String, ?> t = tree(ProvisionIf.getTagsResourceName());
		assertNotNull(t, "Tags window");
		Started.fx(() -> { t.create(null); return null; });
		Started.settle();
		Started.fx(() -> {
			ControllerKeyword k = newest(ControllerKeyword.class);
			// A new keyword editor starts with an empty name field.
			assertEquals("", ((TextField) k.getRoot().lookup("#descriptorField")).getText());
			typeName(k.getRoot(), "Keyword Legume");
			k.saveMo(null);
			return null;
		});
		Started.settle();
		// A recipe editor opened with no data shows whether the new tag is offered in its category
		// box.
		Started.fx(() -> { ControllerRecipe.launch(null); return null; });
		Started.settle();
		Started.fx(() -> {
			assertNotNull(Category.get("Keyword Legume"));
			assertNotNull(select(t, "Keyword Legume"), "new tag in the tree");
			ControllerRecipe recipe = newest(ControllerRecipe.class);
			SuperCheckComboBox<?> combo = (SuperCheckComboBox<?>) recipe.getRoot().lookup("#category");
			assertTrue(combo.getItems().stream().anyMatch(k -> "Keyword Legume".equals(((Category) k).getDescriptor())), "offered to recipes");
			// The recipe editor is closed before the delete, and the tag is still selected from
			// the check above, so delete acts on it.
			recipe.close();
			t.delete(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			assertNull(Category.get("Keyword Legume"));
			assertNull(select(t, "Keyword Legume"), "tag left the tree");
			t.close();
			// Closing the tree window also drops its controller from ResourceManager, so the next
			// test opens a fresh one.
			assertNull(ResourceManager.getController(ProvisionIf.getTagsResourceName()));
			return null;
		});
	}

	/**
	 * Builds a food with a category, a variety, an attribute, conversions and a substitute, then
	 * renames it, deletes it and exports all foods.
	 */
	@Test
	void foodsCreateEditDeleteExport() throws Exception {
		Started.fx(() -> { ControllerCuttingBoard.getController().viewFoods(null); return null; });
		ControllerTree<String, ?> t = tree(ProvisionIf.getFoodsResourceName());
		assertNotNull(t, "Foods window");
		Started.fx(() -> { t.create(null); return null; });
		Started.settle();
		Started.fx(() -> {
			ControllerFood c = newest(ControllerFood.class);
			Parent r = c.getRoot();
			typeName(r, "Keyword Lentil");
			((ComboBox<String>) r.lookup("#categoryComboBox")).getSelectionModel().select("Grain");
			ComboBox<String> varieties = (ComboBox<String>) r.lookup("#varietiesComboBox");
			// The variety is typed lower case; after the save it is expected as "Red", and a
			// varietal food "Red Keyword Lentil" is expected to exist.
			varieties.getItems().add("red");
			varieties.getSelectionModel().select("red");
			c.processAttributeSelection(Attribute.get("Cooked"));
			c.processCpCbSelection("Rice");
			// processAdd acts by the event's source button, so passing each button as source adds
			// a substitute and then an ingredient of that substitute.
			c.processAdd(new ActionEvent(r.lookup("#addSubstituteButton"), null));
			c.processAdd(new ActionEvent(r.lookup("#addSubstituteIngredientButton"), null));
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			Parent r = newest(ControllerFood.class).getRoot();
			// These commit into row 0 of the substitute-ingredient table: food Flour, quantity 2,
			// unit Cup.
			commitCell(r, "substituteIngredientsTableView", "siFoodNameCol", "Flour");
			commitCell(r, "substituteIngredientsTableView", "siQuantityCol", 2f);
			commitCell(r, "substituteIngredientsTableView", "siUnitNameCol", "Cup");
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			ControllerFood c = newest(ControllerFood.class);
			c.saveMo(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			Food f = Food.get("Keyword Lentil");
			assertNotNull(f, "saved");
			assertEquals("Grain", f.getCategoryDescriptor());
			assertTrue(f.getVarieties().contains("Red"), "variety");
			assertNotNull(Food.get("Red Keyword Lentil"), "varietal food");
			assertTrue(f.getAttributeDescriptors().contains("Cooked"), "attribute");
			assertFalse(f.getEquivalentAmountsAsString().isBlank(), "conversions from Rice");
			assertEquals(1, f.getSubstituteCount(), "substitute");
			assertNotNull(select(t, "Keyword Lentil"), "in the tree");
			// The saved food is still selected, so edit reopens it with its name filled in.
			t.edit(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			ControllerFood c = newest(ControllerFood.class);
			assertEquals("Keyword Lentil", ((TextField) c.getRoot().lookup("#descriptorField")).getText());
			typeName(c.getRoot(), "Keyword Lentils Green");
			c.saveMo(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			// Renaming through the editor removes the old name from the food registry instead of
			// leaving a copy.
			assertNull(Food.get("Keyword Lentil"));
			assertNotNull(select(t, "Keyword Lentils Green"), "renamed in the tree");
			t.delete(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			assertNull(Food.get("Keyword Lentils Green"), "deleted");
			assertNull(select(t, "Keyword Lentils Green"), "left the tree");
			// Only checks that exporting all foods reports some message; the content is not
			// checked.
			assertTrue(Food.getInstance().exportAll("").message() != null);
			t.close();
			return null;
		});
	}

	/**
	 * Creates a user-defined nutrient, renames it and deletes it through the Nutrients tree.
	 */
	@Test
	void nutrientsCreateEditDelete() throws Exception {
		Started.fx(() -> { ControllerCuttingBoard.getController().viewNutrients(null); return null; });
		ControllerTree<String, ?> t = tree(ProvisionIf.getNutrientsResourceName());
		assertNotNull(t, "Nutrients window");
		Started.fx(() -> { t.create(null); return null; });
		Started.settle();
		Started.fx(() -> {
			ControllerNutrient c = newest(ControllerNutrient.class);
			Parent r = c.getRoot();
			typeName(r, "Keyword Nutrient");
			ComboBox<String> unit = (ComboBox<String>) r.lookup("#unitComboBox");
			// Prefers the Grams unit and falls back to the first unit offered, so the test still
			// runs if Grams is not listed.
			unit.getSelectionModel().select(unit.getItems().contains("Grams") ? "Grams" : unit.getItems().get(0));
			ComboBox<String> group = (ComboBox<String>) r.lookup("#categoryComboBox");
			group.getSelectionModel().select(group.getItems().get(0));
			c.saveMo(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			Nutrient n = Nutrient.get("Keyword Nutrient");
			assertNotNull(n, "saved");
			assertTrue(n.isUserDefined());
			// The first group in the box is expected to give an empty daily-value root.
			assertEquals("", n.getDvRoot(), "its group is no daily-value root");
			assertNotNull(select(t, "Keyword Nutrient"), "in the tree");
			t.edit(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			ControllerNutrient c = newest(ControllerNutrient.class);
			typeName(c.getRoot(), "Keyword Nutrient Two");
			c.saveMo(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			assertNull(Nutrient.get("Keyword Nutrient"));
			assertNotNull(select(t, "Keyword Nutrient Two"), "renamed in the tree");
			t.delete(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			assertNull(Nutrient.get("Keyword Nutrient Two"), "deleted");
			assertNull(select(t, "Keyword Nutrient Two"), "left the tree");
			t.close();
			return null;
		});
	}

	/**
	 * Creates a food unit derived from Cup by a factor, adds an alternate name, exports all units
	 * and deletes the unit.
	 */
	@Test
	void foodUnitReferenceCreateEditDeleteExport() throws Exception {
		Started.fx(() -> { ControllerCuttingBoard.getController().viewFoodUnitReference(null); return null; });
		ControllerTree<String, ?> t = tree(ProvisionIf.getFoodUnitsResourceName());
		assertNotNull(t, "Food Unit Reference window");
		Started.fx(() -> { t.create(null); return null; });
		Started.settle();
		Started.fx(() -> {
			ControllerFoodUnit c = newest(ControllerFoodUnit.class);
			Parent r = c.getRoot();
			// The name starts with a letter, which the refusal test shows a unit name must do.
			typeName(r, "jeightcup");
			ComboBox<String> unit = (ComboBox<String>) r.lookup("#unitComboBox");
			unit.getSelectionModel().select("Cup");
			((ComboBox<String>) r.lookup("#operationComboBox")).getSelectionModel().select("*");
			ComboBox<String> abbreviations = (ComboBox<String>) r.lookup("#abbreviationsComboBox");
			abbreviations.getItems().add("kwc");
			abbreviations.getSelectionModel().select("kwc");
			TextField factor = (TextField) r.lookup("#factorTextField");
			// Operation "*" with factor "3" defines the unit as 3 Cups, read back below as
			// derivation factor 3.0.
			factor.setText("3");
			factor.requestFocus();
			// Focus moves from the factor field to the plural field, so any handling tied to the
			// factor field losing focus runs before the save.
			r.lookup("#pluralField").requestFocus();
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			ControllerFoodUnit c = newest(ControllerFoodUnit.class);
			c.saveMo(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			FoodUnit fu = FoodUnit.get("jeightcup");
			assertNotNull(fu, "saved");
			assertTrue(fu.getAbbreviations().contains("kwc"), "abbreviation");
			assertEquals("Cup", fu.getDerivationUnitName(), "derivation");
			assertEquals(3.0, fu.getDerivationFactor(), "derivation factor");
			assertNotNull(select(t, "jeightcup"), "in the tree");
			t.edit(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			ControllerFoodUnit c = newest(ControllerFoodUnit.class);
			ComboBox<String> alternates = (ComboBox<String>) c.getRoot().lookup("#alternatesComboBox");
			alternates.getItems().add("jeight cup");
			alternates.getSelectionModel().select("jeight cup");
			c.saveMo(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			assertTrue(FoodUnit.get("jeightcup").getAlternateNames().contains("jeight cup"), "alternate");
			assertTrue(FoodUnit.getInstance().exportAll("").message() != null);
			// The tree is selected again before deleting so delete acts on this unit.
			select(t, "jeightcup");
			t.delete(null);
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			assertNull(FoodUnit.get("jeightcup"), "deleted");
			assertNull(select(t, "jeightcup"), "left the tree");
			t.close();
			return null;
		});
	}

	/**
	 * Adds a quote, edits its text in the Quotes table, checks the refresh text and deletes the
	 * quote.
	 */
	@Test
	void quotesAddEditDeleteAndRefresh() throws Exception {
		Started.fx(() -> { ControllerCuttingBoard.getController().viewQuotes(null); return null; });
		Started.fx(() -> {
			Quote q = Quote.addQuote("Keyword Topic", "Keyword quip one.", "Keyword");
			assertTrue(q.save());
			// The transaction is committed so the Quotes table shows the new quote after the
			// settle.
			DbGraphIf.getInstance().commitTransaction();
			return null;
		});
		Started.settle();
		Started.fx(() -> {
			Parent r = ((ControllerIf) ResourceManager.getController(ProvisionIf.getQuotesResourceName())).getRoot();
			TableView<Quote> tv = (TableView<Quote>) r.lookup("#quotesTableView");
			int row = tv.getItems().indexOf(Quote.get("Keyword quip one."));
			assertTrue(row >= 0, "added quote listed");
			tv.getSelectionModel().clearAndSelect(row);
			// Column 1 is the quote's text column; committing a new value into it renames the
			// quote, as the assertion after it shows.
			TableColumn<Quote, String> col = (TableColumn<Quote, String>) tv.getColumns().get(1);
			Event.fireEvent(col, new TableColumn.CellEditEvent<>(tv, new TablePosition<>(tv, row, col), TableColumn.editCommitEvent(), "Keyword quip two."));
			assertNotNull(Quote.get("Keyword quip two."), "edited");
			assertFalse(Quote.getRandomQuoteForDisplay().isBlank(), "Refresh shows a quote");
			((org.prisavel.cuttingboard.ui.ControllerQuotes) ResourceManager.getController(ProvisionIf.getQuotesResourceName())).deleteQuotes(null);
			assertNull(Quote.get("Keyword quip two."), "deleted");
			return null;
		});
	}

	/**
	 * Checks three refusals: a duplicate tag name, a food with no name, and a food-unit name that
	 * starts with a digit.
	 */
	@Test
	void editorsRefuseEmptyDuplicateAndInvalidNames() throws Exception {
		Started.fx(() -> { ControllerCuttingBoard.getController().viewTags(null); return null; });
		Started.fx(() -> { tree(ProvisionIf.getTagsResourceName()).create(null); return null; });
		Started.settle();
		Started.fx(() -> {
			ControllerKeyword k = newest(ControllerKeyword.class);
			// "fruit" is taken as a duplicate of a tag that already exists, so the name field is
			// overwritten with a message starting "Duplicate!" and the editor stays unchanged.
			typeName(k.getRoot(), "fruit");
			assertTrue(((TextField) k.getRoot().lookup("#descriptorField")).getText().startsWith("Duplicate!"), "duplicate flagged");
			assertFalse(k.isMoChanged(), "duplicate not taken");
			k.close();
			tree(ProvisionIf.getTagsResourceName()).close();
			return null;
		});
		Started.fx(() -> { ControllerCuttingBoard.getController().viewFoods(null); return null; });
		Started.fx(() -> { tree(ProvisionIf.getFoodsResourceName()).create(null); return null; });
		Started.settle();
		// The alert count before the save; it has to rise if the user was warned.
		int alerts = alerts_c;
		Started.fx(() -> {
			ControllerFood c = newest(ControllerFood.class);
			((ComboBox<String>) c.getRoot().lookup("#categoryComboBox")).getSelectionModel().select("Grain");
			c.saveMo(null);
			return null;
		});
		// The polling thread wakes every 500 ms, so 1500 ms gives it at least two passes to close
		// the alert the save raised.
		Thread.sleep(1500);
		Started.fx(() -> {
			assertTrue(Food.getAll().stream().noneMatch(f -> f.getUserDescriptor().isEmpty()), "nameless food refused");
			assertTrue(alerts_c > alerts, "the user is told");
			ControllerFood c = newest(ControllerFood.class);
			// The unsaved editor's data is marked for deletion before the editor closes.
			c.getMoDataRequest().setMarkedForDeletion(true);
			c.close();
			tree(ProvisionIf.getFoodsResourceName()).close();
			return null;
		});
		Started.fx(() -> { ControllerCuttingBoard.getController().viewFoodUnitReference(null); return null; });
		Started.fx(() -> { tree(ProvisionIf.getFoodUnitsResourceName()).create(null); return null; });
		Started.settle();
		Started.fx(() -> {
			ControllerFoodUnit c = newest(ControllerFoodUnit.class);
			typeName(c.getRoot(), "8jcup");
			// "8jcup" starts with a digit, so the field is overwritten with a message starting
			// "Invalid characters!".
			assertTrue(((TextField) c.getRoot().lookup("#descriptorField")).getText().startsWith("Invalid characters!"), "a unit name starts with a letter");
			c.close();
			tree(ProvisionIf.getFoodUnitsResourceName()).close();
			return null;
		});
	}

	/**
	 * Checks that a category in use, a system nutrient and a duplicate quote text are all kept as
	 * they were.
	 */
	@Test
	void inUseOrSystemKeywordsAndDuplicateQuotesStay() throws Exception {
		Started.fx(() -> { ControllerCuttingBoard.getController().viewTags(null); return null; });
		Started.fx(() -> { ControllerCuttingBoard.getController().viewNutrients(null); return null; });
		Started.fx(() -> { ControllerCuttingBoard.getController().viewQuotes(null); return null; });
		Started.fx(() -> {
			ControllerTree<String, ?> tags = tree(ProvisionIf.getTagsResourceName());
			select(tags, "Grain");
			// Grain is used by foods, so deleting it leaves the category in place.
			tags.delete(null);
			assertNotNull(Category.get("Grain"), "a category foods use stays");
			ControllerTree<String, ?> nutrients = tree(ProvisionIf.getNutrientsResourceName());
			assertNotNull(select(nutrients, "Protein"));
			nutrients.delete(null);
			assertNotNull(Nutrient.get("Protein"), "a system nutrient stays");
			tags.close();
			nutrients.close();
			Quote q = Quote.addQuote("Keyword Topic", "Keyword quip three.", "Keyword");
			q.save();
			Parent r = ((ControllerIf) ResourceManager.getController(ProvisionIf.getQuotesResourceName())).getRoot();
			TableView<Quote> tv = (TableView<Quote>) r.lookup("#quotesTableView");
			int row = tv.getItems().indexOf(q);
			TableColumn<Quote, String> col = (TableColumn<Quote, String>) tv.getColumns().get(1);
			// The new text is expected to match a quote that already exists, so the edit is
			// refused and the quote keeps its own text.
			Event.fireEvent(col, new TableColumn.CellEditEvent<>(tv, new TablePosition<>(tv, row, col), TableColumn.editCommitEvent(), "Hunger is the best sauce."));
			assertEquals("Keyword quip three.", q.getDescriptor(), "a duplicate quip is refused");
			// The quote is discarded and the transaction committed so no test quote remains.
			q.discard(true);
			DbGraphIf.getInstance().commitTransaction();
			((ControllerIf) ResourceManager.getController(ProvisionIf.getQuotesResourceName())).close();
			return null;
		});
	}
}
