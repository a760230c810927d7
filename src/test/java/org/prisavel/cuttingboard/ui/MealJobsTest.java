/*
 * Drives the meals window, the meal editor, the nutrition tally and the meal calendar of a program
 * that Started launches once, by calling their handlers straight on the FX thread instead of
 * clicking. Helpers open a window, poll with await until its controller reports initialized, then
 * read and change private controls through Started.field and Started.call. Most tests make their
 * data by saving a meal through the editor (newMealEditor, fill, saveMo, settle) and then check
 * model objects, table lines or files in the export directory. All tests share one running program
 * and database, so each test works on meals with its own distinct names.
 */
package org.prisavel.cuttingboard.ui;

import static org.prisavel.cuttingboard.Started.field;
import static org.prisavel.cuttingboard.Started.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.controlsfx.control.PopOver;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.Started;
import org.prisavel.cuttingboard.contexts.requests.MealData;
import org.prisavel.cuttingboard.contexts.view.MealLine;
import org.prisavel.cuttingboard.contexts.view.ServingLine;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.calendar.AppCalendar;
import org.prisavel.cuttingboard.model.calendar.MealEntry;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.model.meal.Serving;
import org.prisavel.cuttingboard.ui.calendar.MealEntryPopOverContentPane;
import org.prisavel.cuttingboard.utility.UiUtility;

/** Meals window, meal editor, nutrition tally and the meal calendar. */
class MealJobsTest {

	/**
	 * Started.program only starts the program on its first call in the JVM, so every test class
	 * after the first reuses the same running program and data.
	 */
	@BeforeAll
	static void start() throws Exception { Started.program(); }

	/**
	 * Polls the condition on the FX thread up to 100 times, 100 ms apart, so for about 10 seconds;
	 * a null result counts as false. It returns false instead of throwing, so the caller's
	 * assertion message says what never happened.
	 */
	static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (Boolean.TRUE.equals(Started.fx(condition))) return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** Commits a cell edit of the serving table as the table does after the user's input. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static void edit(ControllerMeal c, String column, int row, Object value) throws Exception {
		TableView<ServingLine> tv = field(c, "servingTableView");
		TableColumn col = field(c, column);
		// Builds the same edit-commit event a table cell fires, aimed at the given row and column
		// with the new value; the raw types let one helper serve columns of any value type.
		TableColumn.CellEditEvent e = new TableColumn.CellEditEvent(tv, new TablePosition(tv, row, col), TableColumn.editCommitEvent(), value);
		// Calls the column's commit handler directly, so the controller's own update logic runs
		// without the cell ever entering edit mode.
		col.getOnEditCommit().handle(e);
	}

	/** Opens a new meal editor (Meals > New), and returns its controller. */
	static ControllerMeal newMealEditor() throws Exception {
		// Copies the meals that exist before the launch, so the meal the editor creates can be
		// found afterwards as the one not in this list.
		List<Meal> before = Started.fx(() -> new ArrayList<>(Meal.getAll()));
		Started.fx(() -> { ControllerMeal.launch(null); return null; });
		Meal[] made = new Meal[1];
		assertTrue(await(() -> {
			// If more than one new meal shows up, made[0] keeps the last one the loop sees; the
			// one-element array lets the lambda hand the meal out, since it can only capture
			// effectively final locals.
			for (Meal m : Meal.getAll()) if (!before.contains(m)) made[0] = m;
			ControllerMeal c = made[0] == null ? null : ControllerMeal.getController((MealData) made[0].getDataRequest());
			// Waits both for a controller to be registered for the meal's data request and for its
			// initialized flag, so later calls don't touch controls that are not built yet.
			return c != null && Boolean.TRUE.equals(field(c, "initialized"));
		}), "the meal editor opened");
		// The controller is looked up once more on the FX thread, because await only returns
		// whether the condition held.
		return Started.fx(() -> ControllerMeal.getController((MealData) made[0].getDataRequest()));
	}

	/** Names the meal and makes its first serving 100 g of the food. */
	static void fill(ControllerMeal c, String name, String food) throws Exception {
		// The four edits run in one FX call, in the order a user fills the row: type, edible,
		// unit, then quantity.
		Started.fx(() -> {
			// A null name leaves the meal unnamed, which mealEditorRefusesAnEmptyDescriptor relies
			// on.
			if (name != null) {
				c.getControllerDescriptorDef().descriptorField.setText(name);
				// Setting the text alone does not reach the meal; processDescriptor is invoked as
				// the field's handler would be, to apply it.
				call(c.getControllerDescriptorDef(), "processDescriptor");
			}
			// Row 0 is the blank serving line a new editor starts with.
			edit(c, "edibleTypeCol", 0, "F");
			edit(c, "edibleDescriptorCol", 0, food);
			edit(c, "unitNameCol", 0, "Gram");
			// The quantity is a Float, matching the 100f the tests later compare with getQuantity.
			edit(c, "quantityCol", 0, 100f);
			return null;
		});
	}

	@Test
	void mealEditorSavesAMealWithAServing() throws Exception {
		ControllerMeal c = newMealEditor();
		fill(c, "Meal Carrot Lunch", "Carrot");
		// saveMo is called with a null event, as no button event is needed; settle then lets the
		// work the save queued finish before the meal is looked up by name.
		Started.fx(() -> { c.saveMo(null); return null; });
		Started.settle();
		Started.fx(() -> {
			Meal m = Meal.get("Meal Carrot Lunch");
			assertNotNull(m, "saved");
			assertEquals(1, m.getServingsCount());
			Serving s = m.getServingCollection().iterator().next();
			assertEquals("Carrot", s.getEdible().getDescriptor());
			assertEquals(100f, s.getQuantity());
			// Only a positive total is checked, so the test does not depend on the food's exact
			// nutrient values.
			assertTrue(m.getNutritionSummary().getCalories() > 0f, "meal total");
			return null;
		});
	}

	/** Makes and saves a meal through the meal editor. */
	static Meal saveMeal(String name, String food) throws Exception {
		ControllerMeal c = newMealEditor();
		fill(c, name, food);
		Started.fx(() -> { c.saveMo(null); return null; });
		Started.settle();
		// Returns null when the save was refused, since the meal is found by its name.
		return Started.fx(() -> Meal.get(name));
	}

	static ControllerMeals meals() throws Exception {
		Started.fx(() -> { ControllerMeals.launch(); return null; });
		// Ready means the window's controller exists and its private initialized field is true.
		assertTrue(await(() -> ControllerMeals.getController() != null && field(ControllerMeals.getController(), "initialized").equals(true)));
		return Started.fx(ControllerMeals::getController);
	}

	@SuppressWarnings("unchecked")
	static List<String> lines(ControllerMeals c, String table) throws Exception {
		// Turns the rows of the named table into their descriptors, read on the FX thread; the
		// list returned is unmodifiable.
		return Started.fx(() -> ((TableView<MealLine>) field(c, table)).getItems().stream().map(MealLine::getDescriptor).toList());
	}

	/**
	 * Sets the match-all choice, the date range and the comma-separated words, then runs
	 * processSearchTags as the search action would; the hits are read from mealsTableViewS, the
	 * search results, not the full list.
	 */
	static List<String> search(ControllerMeals c, String words, boolean matchAll, LocalDate start, LocalDate end) throws Exception {
		Started.fx(() -> {
			((RadioButton) field(c, "matchAllRadioButton")).setSelected(matchAll);
			((DatePicker) field(c, "startDatePicker")).setValue(start);
			((DatePicker) field(c, "endDatePicker")).setValue(end);
			((TextField) field(c, "searchTags")).setText(words);
			// A null event is passed as nothing in processSearchTags is expected to need it.
			c.processSearchTags(null);
			return null;
		});
		return lines(c, "mealsTableViewS");
	}

	@Test
	void mealsWindowListsAndSearchesByWordsDateAndMatchAll() throws Exception {
		saveMeal("Meal Search Carrot Supper", "Carrot");
		ControllerMeals c = meals();
		assertTrue(lines(c, "mealsTableView").contains("Meal Search Carrot Supper"), "listed");
		LocalDate today = LocalDate.now();
		// Both words occur in the name, so match-all finds it; with "nowhere" added, match-all
		// must drop it while match-any keeps it through "supper".
		assertTrue(search(c, "supper, meal", true, null, null).contains("Meal Search Carrot Supper"));
		assertFalse(search(c, "supper, nowhere", true, null, null).contains("Meal Search Carrot Supper"), "match all");
		assertTrue(search(c, "supper, nowhere", false, null, null).contains("Meal Search Carrot Supper"), "match any");
		// The meal was saved today, so a today-to-today range keeps it and the range one to two
		// days ahead drops it.
		assertTrue(search(c, "supper", true, today, today).contains("Meal Search Carrot Supper"), "today");
		assertFalse(search(c, "supper", true, today.plusDays(1), today.plusDays(2)).contains("Meal Search Carrot Supper"), "later");
	}

	@SuppressWarnings("unchecked")
	static void select(ControllerMeals c, String... names) throws Exception {
		Started.fx(() -> {
			((TabPane) field(c, "explorePane")).getSelectionModel().select((Tab) field(c, "mealTab"));
			TableView<MealLine> tv = field(c, "mealsTableView");
			// Clearing first leaves only the named lines selected; names with no line in the table
			// are silently skipped.
			tv.getSelectionModel().clearSelection();
			for (MealLine l : tv.getItems()) if (List.of(names).contains(l.getDescriptor())) tv.getSelectionModel().select(l);
			return null;
		});
	}

	@Test
	void mealsWindowEditsViewsAndDeletes() throws Exception {
		Meal m = saveMeal("Meal Edit Breakfast", "Carrot");
		ControllerMeals c = meals();
		select(c, "Meal Edit Breakfast");
		// Private handlers are reached through Started.call with a fresh ActionEvent, the one
		// argument they take.
		Started.fx(() -> { call(c, "editMeal", new ActionEvent()); return null; });
		assertTrue(await(() -> ControllerMeal.getController(m) != null), "edit opens the meal");
		// Closing the editor first makes the next check prove that viewMealCard opens the meal
		// itself, not that an old editor is still open.
		Started.fx(() -> { ControllerMeal.getController(m).close(); return null; });
		Started.fx(() -> { call(c, "viewMealCard", new ActionEvent()); return null; });
		assertTrue(await(() -> ControllerMeal.getController(m) != null), "view opens the meal");
		// The editor is closed in the same FX call before deleting, while the meal is still the
		// selected line.
		Started.fx(() -> { ControllerMeal.getController(m).close(); call(c, "deleteMeal", new ActionEvent()); return null; });
		assertTrue(await(() -> Meal.get("Meal Edit Breakfast") == null), "deleted");
		assertFalse(lines(c, "mealsTableView").contains("Meal Edit Breakfast"));
	}

	@Test
	void mealsWindowExportsImportsAndClearsAll() throws Exception {
		saveMeal("Meal Export One", "Carrot");
		saveMeal("Meal Export Two", "Carrot");
		ControllerMeals c = meals();
		Preference p = Preference.getInstance();
		// The shared preferences are saved here and put back in finally, so other tests see the
		// settings unchanged even if an export throws.
		Boolean selection = p.isOutputFileSelection();
		UiUtility.FormatEnum format = p.getOutputDefaultFormat();
		Path dir = Path.of(Provision.getInstance().getExportDirectory());
		try {
			// With file selection off, the exports are expected in the export directory under
			// fixed names, read below, instead of behind a file chooser.
			p.setOutputFileSelection(false);
			p.setOutputDefaultFormat(UiUtility.FormatEnum.XML);
			select(c, "Meal Export One");
			Started.fx(() -> { call(c, "exportMeal", new ActionEvent()); return null; });
			select(c, "Meal Export One", "Meal Export Two");
			Started.fx(() -> { call(c, "exportMeals", new ActionEvent()); return null; });
			// The same single meal is exported again as PDF, giving a second file with the same
			// base name.
			p.setOutputDefaultFormat(UiUtility.FormatEnum.PDF);
			select(c, "Meal Export One");
			Started.fx(() -> { call(c, "exportMeal", new ActionEvent()); return null; });
		} finally {
			p.setOutputFileSelection(selection);
			p.setOutputDefaultFormat(format);
		}
		// The multi-meal export is expected under the fixed name Meals.xml; all XML is read as
		// UTF-16.
		Path group = dir.resolve("Meals.xml");
		assertTrue(Files.readString(dir.resolve("Meal Export One.xml"), StandardCharsets.UTF_16).contains("Meal Export One"));
		assertTrue(Files.size(dir.resolve("Meal Export One.pdf")) > 0, "pdf");
		String xml = Files.readString(group, StandardCharsets.UTF_16);
		assertTrue(xml.contains("Meal Export One") && xml.contains("Meal Export Two") && xml.contains("Carrot"), xml);

		// Clearing all meals and importing the group file back checks a full round trip, including
		// the food of a serving.
		Started.fx(() -> { c.clearAllMeals(null); return null; });
		assertTrue(await(() -> Meal.get("Meal Export One") == null && Meal.get("Meal Export Two") == null), "cleared");
		Started.fx(() -> c.importDataViaPath(group.toString()));
		Started.fx(() -> {
			Meal m = Meal.get("Meal Export Two");
			assertNotNull(m, "imported");
			assertEquals("Carrot", m.getServingCollection().iterator().next().getEdible().getDescriptor());
			return null;
		});
		assertTrue(lines(c, "mealsTableView").contains("Meal Export Two"), "listed after import");
	}

	@Test
	void nutritionTallyShowsTheChosenMeals() throws Exception {
		Meal m = saveMeal("Meal Tally Dinner", "Carrot");
		ControllerMeals c = meals();
		select(c, "Meal Tally Dinner");
		Started.fx(() -> { call(c, "viewMealNutrition", new ActionEvent()); return null; });
		LocalDate today = LocalDate.now();
		// These parameters match the ones viewMealNutrition is expected to build, so the private
		// createInstanceName gives the window name the tally is registered under.
		ControllerNutritionTally.NutritionTallyParameters p = new ControllerNutritionTally.NutritionTallyParameters("for the day", today, today, 1L, List.of(m));
		assertTrue(await(() -> ResourceManager.isWindowActive((String) call(ControllerNutritionTally.class, "createInstanceName", p))), "tally opened");
		ControllerNutritionTally t = Started.fx(() -> ControllerNutritionTally.getController(p));
		Started.fx(() -> {
			assertTrue(((Label) field(t, "descriptorLabel")).getText().contains("Meal Tally Dinner"));
			// The calories label is parsed as an int, so it must hold a whole number for the test
			// to pass.
			assertTrue(Integer.parseInt(((Label) field(t, "caloriesLabel")).getText()) > 0, "calories");
			t.close();
			return null;
		});
	}

	@Test
	void nutritionTallyDropsADeletedMeal() throws Exception {
		Meal kept = saveMeal("Meal Tally Kept", "Carrot");
		Meal gone = saveMeal("Meal Tally Gone", "Carrot");
		LocalDate today = LocalDate.now();
		// The tally is launched directly with both meals, before one of them is deleted.
		ControllerNutritionTally.NutritionTallyParameters p = new ControllerNutritionTally.NutritionTallyParameters("for the day", today, today, 1L, List.of(kept, gone));
		Started.fx(() -> { ControllerNutritionTally.launch(p); return null; });
		assertTrue(await(() -> ControllerNutritionTally.getController(p) != null), "tally opened");
		ControllerNutritionTally t = Started.fx(() -> ControllerNutritionTally.getController(p));
		ControllerMeals c = meals();
		select(c, "Meal Tally Gone");
		Started.fx(() -> call(c, "deleteMeal", new ActionEvent()));
		assertTrue(await(() -> Meal.get("Meal Tally Gone") == null), "deleted");
		// The deletion alone is not checked; saving another meal sends a meal event, after which
		// the tally's label must list the kept meal and not the deleted one.
		saveMeal("Meal Tally Later", "Carrot");	// a later meal event reaches the tally
		Started.fx(() -> {
			String d = ((Label) field(t, "descriptorLabel")).getText();
			assertTrue(d.contains("Meal Tally Kept") && !d.contains("Meal Tally Gone"), d);
			t.close();
			return null;
		});
	}

	@Test
	void mealEditorCopiesDeletesAndClearsServings() throws Exception {
		saveMeal("Meal Copy Source", "Carrot");
		ControllerMeal c = newMealEditor();
		Started.fx(() -> {
			List<ServingLine> lines = field(c, "servingLines");
			MealData dr = field(c, "dr");
			// Copying by meal name adds the source's serving after the editor's blank line, so the
			// list grows from 1 to 2.
			assertTrue(c.processCopyServings("Meal Copy Source"));
			assertEquals(2, lines.size(), "blank serving + copied serving");
			assertEquals("Carrot", lines.get(1).getEdible().getDescriptor());
			assertTrue(dr.getNutritionSummaryData().getCalories() > 0f, "meal total row");
			// Adding a serving gives 3; selecting a cell of row 0 then makes delete remove that
			// row, giving 2, and clearing leaves 0 in both the data request and the table lines.
			call(c, "processAddServing", new ActionEvent());
			assertEquals(3, dr.getServingsCount());
			TableView<ServingLine> tv = field(c, "servingTableView");
			tv.getSelectionModel().select(0, (TableColumn<ServingLine, ?>) field(c, "descriptorCol"));
			call(c, "processDeleteServing", new ActionEvent());
			assertEquals(2, dr.getServingsCount());
			c.processClearServings(null);
			assertEquals(0, dr.getServingsCount());
			assertEquals(0, lines.size());
			Meal m = field(c, "meal");
			c.close();
			// Closing an editor whose new meal was never saved removes that meal.
			assertFalse(m.exists(), "an unsaved new meal is not kept");
			return null;
		});
	}

	static void calendar() throws Exception {
		Started.fx(() -> { ControllerCalendar.launch(); return null; });
		assertTrue(await(() -> ControllerCalendar.getController() != null && field(ControllerCalendar.getController(), "initialized").equals(true)), "calendar opened");
	}

	/**
	 * Searches the aggregate calendar on the single day d and returns its first entry that is not
	 * hidden, or null when the day has none; each entry found is cast to MealEntry.
	 */
	static MealEntry dayAggregate(LocalDate d) {
		var found = AppCalendar.getAggregateCalendar().findEntries(d, d, ZoneId.systemDefault()).values();
		return found.stream().flatMap(List::stream).map(e -> (MealEntry) e).filter(e -> !e.isHidden()).findFirst().orElse(null);
	}

	@Test
	void calendarShowsMealsAndTheirDaySummary() throws Exception {
		Meal m = saveMeal("Meal Calendar Shown", "Carrot");
		calendar();
		Started.fx(() -> {
			MealEntry e = AppCalendar.getMealEntry(m);
			assertNotNull(e, "entry of the meal");
			assertEquals("Meal Calendar Shown", e.getTitle());
			// The entry's start date must follow the meal's local start date.
			assertEquals(m.getLocalStartDate(), e.getStartDate());
			MealEntry day = dayAggregate(m.getLocalStartDate());
			assertNotNull(day, "day summary");
			assertTrue(day.getBody().contains("Calories"), day.getBody());
			return null;
		});
	}

	@Test
	void calendarDrawnEntryMakesAMealThatMovesRecursAndDeletes() throws Exception {
		calendar();
		// Three days ahead at noon, away from today, where the meals of the other tests are dated.
		ZonedDateTime at = ZonedDateTime.now().plusDays(3).withHour(12).withMinute(0);
		// createEntryAt draws an entry as the user would; its user object is the meal this makes.
		MealEntry e = Started.fx(() -> (MealEntry) ControllerCalendar.getDayView().createEntryAt(at));
		Meal m = Started.fx(() -> e.getUserObject());
		assertNotNull(m, "drawing made a meal");
		// Drawing is expected both to save the meal and to open its editor.
		assertTrue(await(() -> Meal.get(m.getDescriptor()) != null && ControllerMeal.getController(m) != null), "saved and opened");
		Started.fx(() -> { ControllerMeal.getController(m).close(); return null; });
		LocalDate d = at.toLocalDate();
		Started.fx(() -> {
			// Moving the entry to d+1 must move the meal too, and leave no day summary on d.
			e.changeStartDate(d.plusDays(1));
			assertEquals(d.plusDays(1), m.getLocalStartDate(), "moved");
			assertNull(dayAggregate(d));
			e.setRecurrenceRule("RRULE:FREQ=WEEKLY;COUNT=2");
			assertEquals("RRULE:FREQ=WEEKLY;COUNT=2", m.getRecurrenceRule(), "recurrence saved");
			// A weekly rule with COUNT=2 starting on d+1 repeats once, on d+1+7 = d+8.
			assertNotNull(dayAggregate(d.plusDays(8)), "repeats next week");
			// Removing the entry deletes the meal, so afterwards the moved day has no summary
			// left.
			e.removeFromCalendar();
			return null;
		});
		assertTrue(await(() -> !m.exists()), "deleted");
		Started.fx(() -> { assertNull(dayAggregate(d.plusDays(1))); return null; });
	}

	@Test
	void calendarPopOverEditsTheMeal() throws Exception {
		Meal m = saveMeal("Meal Pop Over Meal", "Carrot");
		calendar();
		Started.fx(() -> {
			MealEntry e = AppCalendar.getMealEntry(m);
			PopOver po = new PopOver();
			// The pane is built over the meal's entry with an empty observable set; changes made
			// on the entry reach the meal only once the pop-over fires WINDOW_HIDDEN.
			MealEntryPopOverContentPane pane = new MealEntryPopOverContentPane(po, ControllerCalendar.getDayView(), e, FXCollections.observableSet());
			e.setLocation("Meal Kitchen");
			e.setFullDay(true);
			po.fireEvent(new WindowEvent(po, WindowEvent.WINDOW_HIDDEN));
			assertEquals("Meal Kitchen", m.getLocation());
			assertTrue(m.isFullDay());
			((Button) ((HBox) pane.getFooter()).getChildren().get(0)).fire();
			return null;
		});
		assertTrue(await(() -> ControllerMeal.getController(m) != null), "Edit Meal opens the editor");
		Started.fx(() -> { ControllerMeal.getController(m).close(); return null; });
	}

	/** Closes the alert the next call shows (its showAndWait would hold the test). */
	static void dismissAlertSoon() {
		// A separate daemon thread, so it keeps running while the FX thread waits inside
		// showAndWait and does not hold the JVM open.
		Thread t = new Thread(() -> {
			// Tries 50 times, 100 ms apart (about 5 s), hiding every window whose root is a
			// DialogPane; the window list is copied because hiding changes it.
			for (int i = 0; i < 50; i++) {
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				Platform.runLater(() -> new ArrayList<>(Window.getWindows()).stream()
					.filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane).forEach(Window::hide));
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	void mealEditorRefusesAnEmptyDescriptor() throws Exception {
		ControllerMeal c = newMealEditor();
		// The meal gets a serving but no name, so saving it must fail.
		fill(c, null, "Carrot");
		dismissAlertSoon();
		Started.fx(() -> {
			Meal m = field(c, "meal");
			// The refused save shows an alert, which dismissAlertSoon hides.
			c.saveMo(null);
			assertNotNull(field(c, "meal"), "an unnamed meal is refused: the editor stays open");
			assertFalse(m.isResident());
			((MealData) field(c, "dr")).setDescriptor(" ");
			assertFalse(c.isMoValid(false), "a blank name");
			c.close();
			assertFalse(m.exists(), "closing drops the refused new meal");
			return null;
		});
	}

	@Test
	void importRefusesAServingWithoutAnEdible() throws Exception {
		// Template for one meal; the placeholders fill in its id, its name and an optional extra
		// serving element.
		String meal = "<meal id=\"%d\"><descriptor>%s</descriptor><startTime>2025-01-06T17:30:00Z</startTime><servings>"
			+ "<serving id=\"1\"><descriptor>Side</descriptor><portion><quantity>50</quantity><unitName>Gram</unitName></portion>%s</serving>"
			+ "</servings></meal>";
		// The first meal's serving has no food, while the second's names Carrot.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-16\"?><CuttingBoard.Meals><version>2</version>"
			+ meal.formatted(1, "Meal Import Void", "") + meal.formatted(2, "Meal Import Carrot", "<foodDescriptor>Carrot</foodDescriptor>")
			+ "</CuttingBoard.Meals>";
		Path f = Files.createTempFile("Meals", ".xml");
		// Written in UTF-16 to match the encoding its XML declaration names.
		Files.writeString(f, xml, StandardCharsets.UTF_16);
		Started.fx(() -> XmlImportable.importApplicationData(f.toString()));
		Started.fx(() -> {
			assertNull(Meal.get("Meal Import Void"), "a serving with no edible is refused");
			// Only the meal whose serving names a food is imported, with that one serving counted
			// valid.
			assertEquals(1, Meal.get("Meal Import Carrot").getValidServingCount());
			return null;
		});
	}

	@Test
	void closedWindowsNoLongerFollowMealChanges() throws Exception {
		calendar();
		ControllerMeals c = meals();
		// Both windows are closed first, so the save below must work with neither one listening.
		Started.fx(() -> { ControllerCalendar.getController().close(); c.close(); return null; });
		Meal m = saveMeal("Meal After Close", "Carrot");
		assertNotNull(m, "saved with the calendar and meals windows closed");
		calendar();
		// Reopening the calendar must show the meal saved while it was closed.
		Started.fx(() -> { assertNotNull(AppCalendar.getMealEntry(m), "shown when the calendar opens again"); return null; });
	}
}
