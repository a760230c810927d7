/*
 * Smoke-tests the application's windows. The program is started once, and two error sinks are
 * hooked up: a root log4j appender that records ERROR and FATAL events, and the uncaught-exception
 * handler of the thread that runs Started.fx work. A resident recipe and meal are also created.
 * Tests open windows by firing main menu items, by invoking controller handlers reflectively, or
 * by calling launch methods, all through opening(). opening() compares Window.getWindows() before
 * and after the action, then asserts that nothing was logged and that some new window is showing.
 * Every window it finds goes into opened_c and is closed after each test.
 */
package org.prisavel.cuttingboard.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prisavel.cuttingboard.Started;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.Identity;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

/** Every window opens from its menu item, button or editor link, with no error logged. */
class ViewsTest {
	/**
	 * Written from the appender and the uncaught-exception handler and read by the test thread, so
	 * a copy-on-write list keeps iteration and appends from interfering.
	 */
	private static final List<String> errors_c = new CopyOnWriteArrayList<>();
	/**
	 * Windows opened by opening() and not yet closed; closeKept drains it after every test.
	 */
	private static final Set<Window> opened_c = new HashSet<>();
	private static final String recipe_c = "ViewsTest Soup", meal_c = "ViewsTest Lunch";
	private static Recipe recipe;
	private static AbstractAppender appender;
	private static Thread.UncaughtExceptionHandler fxHandler;

	/**
	 * Returns at most the first six stack frames, each on its own indented line; a null throwable
	 * yields an empty string, so log events without an exception add nothing.
	 */
	private static String at(Throwable t) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; t != null && i < Math.min(6, t.getStackTrace().length); i++) sb.append("\n  at ").append(t.getStackTrace()[i]);
		return sb.toString();
	}

	/**
	 * Like Runnable but may throw checked exceptions, so reflective calls and launch methods can
	 * be passed directly.
	 */
	interface Action { void run() throws Exception; }

	@BeforeAll
	static void start() throws Exception {
		// The program must be started before the log4j context and the FX work below are used.
		Started.program();
		appender = new AbstractAppender("ViewsTest", null, null, true, Property.EMPTY_ARRAY) {
			@Override public void append(LogEvent e) {
				// isMoreSpecificThan(ERROR) is true for ERROR and FATAL only, so warnings never
				// fail a test.
				if (e.getLevel().isMoreSpecificThan(Level.ERROR)) errors_c.add(e.getMessage().getFormattedMessage() + at(e.getThrown()));
			}
		};
		// The appender is started before being attached, so it accepts events from the first one
		// on.
		appender.start();
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		ctx.getConfiguration().getRootLogger().addAppender(appender, Level.ERROR, null);
		// updateLoggers makes already-created loggers pick up the changed root configuration.
		ctx.updateLoggers();
		recipe = Started.fx(() -> {
			// The previous handler is kept so stop() can restore it.
			fxHandler = Thread.currentThread().getUncaughtExceptionHandler();
			// Exceptions escaping event handlers on this thread are recorded as errors instead of
			// only being printed.
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors_c.add(e + at(e)));
			Recipe r = Recipe.create(recipe_c);
			r.setResident(true);
			Meal.create(meal_c).setResident(true);
			return r;
		});
		// Committed after creation so the recipe and meal are in place before any window is
		// opened.
		Started.commit();
	}

	@AfterAll
	static void stop() throws Exception {
		((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().removeAppender(appender.getName());
		Started.fx(() -> { Thread.currentThread().setUncaughtExceptionHandler(fxHandler); return null; });
	}

	@AfterEach
	void closeKept() throws Exception { close(new ArrayList<>(opened_c)); }

	private static void close(List<Window> ws) throws Exception {
		Started.fx(() -> {
			// Windows owned by a controller are closed through it; other windows, such as dialogs,
			// are just hidden.
			for (Window w : ws) if (w.getUserData() instanceof ControllerIf c) c.close(); else w.hide();
			opened_c.removeAll(ws);
			return null;
		});
	}

	/** Runs the action, checks it opened a window, and closes what it opened. */
	private static void open(String what, Action action) throws Exception { close(opening(what, action)); }

	/** Runs the action and returns the controller of the first window it opened, kept open until the test ends. */
	private static Object keep(String what, Action action) throws Exception { return opening(what, action).get(0).getUserData(); }

	private static List<Window> opening(String what, Action action) throws Exception {
		// Cleared first so errors from earlier steps do not fail this action.
		errors_c.clear();
		// Snapshot of existing windows; anything not in it afterwards counts as opened by the
		// action.
		Set<Window> before = Started.fx(() -> new HashSet<>(Window.getWindows()));
		Started.fx(() -> { action.run(); return null; });
		// The pause and settle let windows that are shown after the action returns still be
		// counted.
		Thread.sleep(300);
		Started.settle();
		List<Window> opened = Started.fx(() -> {
			List<Window> ws = new ArrayList<>(Window.getWindows());
			ws.removeAll(before);
			// Windows created but not showing are not counted as opened.
			ws.removeIf(w -> !w.isShowing());
			return ws;
		});
		// Recorded before the assertions so that a failing step still has its windows closed by
		// closeKept.
		opened_c.addAll(opened);
		assertTrue(errors_c.isEmpty(), what + " logged " + errors_c);
		assertFalse(opened.isEmpty(), what + " opened no window");
		return opened;
	}

	/** Calls the controller's handler as its view does. */
	private static Action on(Callable<Object> controller, String handler) {
		// The handler is looked up when the action runs, not when it is built, so the controller
		// supplier can refer to windows opened earlier in the test.
		return () -> {
			Object c = controller.call();
			Method m = null;
			// Searches the class, then its superclasses, stopping at the first class that declares
			// a matching one-argument method. The parameter may be ActionEvent or any supertype of
			// it.
			for (Class<?> k = c.getClass(); m == null && k != null; k = k.getSuperclass())
				for (Method x : k.getDeclaredMethods())
					if (x.getName().equals(handler) && x.getParameterCount() == 1 && x.getParameterTypes()[0].isAssignableFrom(ActionEvent.class)) m = x;
			assertNotNull(m, handler);
			// Handlers are usually private, since views bind them through FXML.
			m.setAccessible(true);
			// The event has no source or target, so handlers that read them are not covered by
			// this call.
			m.invoke(c, new ActionEvent());
		};
	}

	/**
	 * Scans every menu with the given title and returns the first item whose text matches; an
	 * AssertionError names the path when nothing matches.
	 */
	private static MenuItem menuItem(String menu, String item) {
		Parent root = ControllerCuttingBoard.getController().getRootPane();
		for (Menu m : ((MenuBar) root.lookup(".menu-bar")).getMenus())
			if (m.getText().equals(menu))
				for (MenuItem i : m.getItems()) if (item.equals(i.getText())) return i;
		throw new AssertionError(menu + " > " + item);
	}

	private static Node lookup(Object controller, String selector) {
		// The main window is searched from its root pane; any other window is found by identity of
		// its user data with the controller.
		if (controller instanceof ControllerCuttingBoard cb) return cb.getRootPane().lookup(selector);
		return Window.getWindows().stream().filter(w -> w.getUserData() == controller).findFirst().orElseThrow()
				.getScene().lookup(selector);
	}

	private static void tab(Object controller, String tabId) {
		TabPane tp = (TabPane) lookup(controller, "#explorePane");
		// Throws NoSuchElementException when no tab carries the id.
		tp.getSelectionModel().select(tp.getTabs().stream().filter(t -> tabId.equals(t.getId())).findFirst().orElseThrow());
	}

	/** Selects the row of the managed object in the window's table. */
	private static void select(Object controller, String tableId, Object managed) {
		// Rows are matched by calling their getManaged method reflectively. Rows lacking it, or
		// whose call fails, count as non-matching.
		@SuppressWarnings("unchecked") TableView<Object> tv = (TableView<Object>) lookup(controller, "#" + tableId);
		Object line = tv.getItems().stream().filter(l -> {
			try { return managed.equals(l.getClass().getMethod("getManaged").invoke(l)); } catch (Exception e) { return false; }
		}).findFirst().orElseThrow(() -> new AssertionError(tableId + " lacks " + managed));
		// Cleared first so that, in a multi-select table, only the wanted row ends up selected.
		tv.getSelectionModel().clearSelection();
		tv.getSelectionModel().select(line);
	}

	@Test
	void showToolsAndHelpMenuItemsOpenTheirWindows() throws Exception {
		String[][] items = {
			{"Show", "Tags"}, {"Show", "Foods"}, {"Show", "Nutrients"}, {"Show", "Profiles"}, {"Show", "Substitutes"},
			{"Show", "Quotes"}, {"Show", "Cooking Reference"}, {"Show", "Dietary Reference"}, {"Show", "Food Unit Reference"},
			{"Show", "Meals"}, {"Show", "Calendar"}, {"Show", "Graph"}, {"Show", "Web"}, {"Show", "Console"},
			{"Tools", "Component Query"}, {"Tools", "Nutrition Construction"}, {"Tools", "Statistics"}, {"Tools", "Preferences"},
			{"Help", "Help"}, {"Help", "Theory"}, {"Help", "FAQ"}, {"Help", "Tips"}, {"Help", "About"}};
		for (String[] i : items) {
			keep(i[0] + " > " + i[1], () -> menuItem(i[0], i[1]).fire());
			// Firing an item whose window is already open must also log nothing.
			Started.fx(() -> { menuItem(i[0], i[1]).fire(); return null; }); // an open window comes to the front
			Started.settle();
			assertTrue(errors_c.isEmpty(), i[1] + " again logged " + errors_c);
			// Each window is closed before the next item, so later menu items open fresh windows.
			closeKept();
		}
	}

	@Test
	void recipeMenuAndRecipeEditorLinksOpenTheirWindows() throws Exception {
		ControllerCuttingBoard cb = Started.fx(ControllerCuttingBoard::getController);
		// Recipe > Add, View, Edit and Tools > Nutrition Facts act on the recipe selected in the
		// browse table.
		Started.fx(() -> {
			tab(cb, "browseTab");
			cb.addData(recipe);
			select(cb, "recipeTableViewB", recipe);
			return null;
		});
		open("Recipe > Add", () -> menuItem("Recipe", "Add").fire());
		open("Recipe > View", () -> menuItem("Recipe", "View").fire());
		open("Tools > Nutrition Facts", () -> menuItem("Tools", "Nutrition Facts").fire());
		Object editor = keep("Recipe > Edit", () -> menuItem("Recipe", "Edit").fire());
		// Edit must open the recipe editor, whose handlers are driven below.
		assertEquals(ControllerRecipe.class, editor.getClass());
		for (String link : new String[] {"viewRecipeCard", "viewNutritionFacts", "editConversionProfile", "constructNutrition"}) {
			open("Recipe editor " + link, on(() -> editor, link));
		}
	}

	@Test
	void listWindowsOpenTheirEditors() throws Exception {
		// Each pair is a list window's menu title and the label of a leaf expected in its tree.
		String[][] trees = {{"Tags", "Vegetable"}, {"Foods", "Carrot"}, {"Nutrients", "Protein"}, {"Food Unit Reference", "Kcal"}};
		for (String[] t : trees) {
			Object tree = keep("Show > " + t[0], () -> menuItem("Show", t[0]).fire());
			open(t[0] + " > New", on(() -> tree, "create"));
			Started.fx(() -> {
				@SuppressWarnings("unchecked") TreeView<Object> tv = (TreeView<Object>) lookup(tree, ".tree-view");
				List<TreeItem<Object>> todo = new ArrayList<>(List.of(tv.getRoot()));
				TreeItem<Object> leaf = null;
				// Breadth-first search from the root for the first leaf whose value prints as the
				// label; a non-leaf with the same label is descended into, not chosen.
				while (leaf == null && !todo.isEmpty()) {
					TreeItem<Object> i = todo.remove(0);
					if (t[1].equals(String.valueOf(i.getValue())) && i.isLeaf()) leaf = i; else todo.addAll(i.getChildren());
				}
				assertNotNull(leaf, t[0] + " lacks " + t[1]);
				// Ancestors are expanded so the leaf has a visible row to select.
				for (TreeItem<Object> p = leaf.getParent(); p != null; p = p.getParent()) p.setExpanded(true);
				tv.getSelectionModel().select(leaf);
				return null;
			});
			open(t[0] + " > Edit " + t[1], on(() -> tree, "edit"));
		}
		Object profiles = keep("Show > Profiles", () -> menuItem("Show", "Profiles").fire());
		Object meals = keep("Show > Meals", () -> menuItem("Show", "Meals").fire());
		open("Profiles > New", on(() -> profiles, "createMo"));
		// The conversion tab is selected first, since editMo then acts on the row selected in that
		// tab's table.
		Started.fx(() -> { tab(profiles, "conversionTab"); select(profiles, "profileTableViewC", ConversionProfile.get("Rice")); return null; });
		open("Profiles > Edit conversion", on(() -> profiles, "editMo"));
		open("Profiles > Calculate", on(() -> profiles, "calculateMo"));
		// Requires at least one nutrition profile; get(0) throws otherwise.
		NutritionProfile np = Started.fx(() -> NutritionProfile.getAll().get(0));
		Started.fx(() -> { tab(profiles, "nutritionTab"); select(profiles, "profileTableViewN", np); return null; });
		open("Profiles > Edit nutrition", on(() -> profiles, "editMo"));
		open("Meals > New", on(() -> meals, "addMeal"));
		Started.fx(() -> { select(meals, "mealsTableView", Meal.get(meal_c)); return null; });
		open("Meals > Edit", on(() -> meals, "editMeal"));
		open("Nutrition Tally", () -> ControllerNutritionTally.launch(new ControllerNutritionTally.NutritionTallyParameters(
				"for the day", java.time.LocalDate.now(), java.time.LocalDate.now(), 1L, List.of(Meal.get(meal_c)))));
		open("Nutrition Construction", () -> ControllerNutritionConstruction.launch(
				Identity.SourceIdEnum.NUTRITION_PROFILE_GENERIC.craftSourceId(np.getPId()), np.getDataType(), Food.get("Apple"), null, false));
		// The food window stays open so its own handlers can be invoked on it.
		Object food = keep("Food", () -> ControllerFood.launch("Carrot"));
		open("Food > Nutrition", on(() -> food, "constructNutrition"));
		open("Food > Conversions Edit", on(() -> food, "editConversions"));
	}

	@Test
	void everyViewProvisionIfNamesLoadsWithItsController() throws Exception {
		// These resources are excluded from loading, as is the main cutting-board view.
		Set<String> treeInstances = Set.of(ProvisionIf.getFoodUnitsResourceName(), ProvisionIf.getFoodsResourceName(),
				ProvisionIf.getNutrientsResourceName(), ProvisionIf.getTagsResourceName());
		List<String> failed = new ArrayList<>();
		List<ControllerEventReceiverIf> receivers = new ArrayList<>();
		for (Method m : ProvisionIf.class.getDeclaredMethods()) {
			// Only static, parameterless methods named like …ResourceName are considered.
			if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || !m.getName().endsWith("ResourceName")) continue;
			String name = (String) m.invoke(null);
			// Names not ending in .fxml are skipped.
			if (!name.endsWith(".fxml") || treeInstances.contains(name) || name.equals(ProvisionIf.getCuttingBoardResourceName())) continue;
			Started.fx(() -> {
				try {
					// getResource resolves the name relative to this class's package unless it
					// begins with a slash.
					FXMLLoader loader = new FXMLLoader(ViewsTest.class.getResource(name));
					Parent root = loader.load();
					// A view fails when its controller is not a ControllerIf or nothing was
					// loaded.
					if (!(loader.getController() instanceof ControllerIf) || root == null) failed.add(name + ": no controller");
					if (loader.getController() instanceof ControllerEventReceiverIf r) receivers.add(r);
				} catch (Exception e) {
					// Failures are collected rather than thrown, so one assertion lists every bad
					// view.
					failed.add(name + ": " + e + (e.getCause() != null ? " / " + e.getCause() : ""));
				}
				return null;
			});
		}
		Started.settle();
		Started.fx(() -> { receivers.forEach(ControllerEventReceiverIf::removeEventHandlers); return null; }); // no window: stop listening
		assertTrue(failed.isEmpty(), String.join("\n", failed));
	}
}
