/*
 * Exercises the Profiles window and the editors it opens: listing and word search, creating,
 * editing and deleting conversion profiles, export, import and printing, the conversion
 * calculator, the nutrition profile editor, and the editors' input checks. start launches one
 * Profiles window that all tests share and closeProfiles closes it after them, so tests select
 * tabs and rows on that window instead of opening their own. Private handlers and fields are
 * reached by reflection through call, handle and Started.field. unique keeps profile names from
 * separate tests and runs apart, and fxAlerting lets a test drive code that shows alerts by
 * pressing each alert's first button until the call completes.
 */
package org.prisavel.cuttingboard.ui;

import static org.prisavel.cuttingboard.Started.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Started;
import org.prisavel.cuttingboard.contexts.requests.ConversionProfileData;
import org.prisavel.cuttingboard.contexts.view.NutrientLine;
import org.prisavel.cuttingboard.contexts.view.ProfileLine;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.link.Owns;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.model.keywords.Attribute;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.ui.definitions.ControllerNutritionDef;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;

/** The Profiles window, the conversion and nutrition profile editors and the conversion calculator. */
class ProfileJobsTest {

	/**
	 * Suffix counter for unique; it only grows, so within one run two names differ even if
	 * nanoTime repeated its last five digits.
	 */
	private static int n_c = 0;

	@BeforeAll
	static void start() throws Exception {
		Started.program();
		Started.fx(() -> { ControllerProfiles.launch(); return null; });
		Started.settle();
	}

	@AfterAll
	static void closeProfiles() throws Exception {
		Started.fx(() -> { profiles().close(); return null; });
	}

	// ---------------------------------------------------------------------------------------------------- helpers

	static String unique(String base) { return "Profile " + base + " " + (++n_c) + Long.toString(System.nanoTime() % 100000); }

	/**
	 * Walks from the object's class up through its superclasses until getDeclaredMethod finds a
	 * method with that name and exactly those parameter types, so private and inherited handlers
	 * are both reachable; setAccessible lifts the access check before the reflective invoke.
	 */
	static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception {
		Method m = null;
		for (Class<?> c = o.getClass(); m == null && c != null; c = c.getSuperclass()) {
			try { m = c.getDeclaredMethod(name, types); } catch (NoSuchMethodException e) { /* up */ }
		}
		m.setAccessible(true);
		return m.invoke(o, args);
	}
	/**
	 * Calls a handler that takes one ActionEvent, passing a new event without a source, as a
	 * button press would.
	 */
	static Object handle(Object o, String name) throws Exception {
		return call(o, name, new Class<?>[] { javafx.event.ActionEvent.class }, new javafx.event.ActionEvent());
	}
	/** Runs the call on the FX thread, pressing the first button of every alert it raises; returns the alert count. */
	static int fxAlerting(Callable<?> call) throws Exception {
		// The call is queued with runLater so this thread stays free to dismiss alerts; its result
		// or exception is delivered through the future.
		CompletableFuture<Object> f = new CompletableFuture<>();
		Platform.runLater(() -> { try { f.complete(call.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
		int alerts = 0;
		// Every 150 ms, each showing Stage whose scene root is a DialogPane counts as an alert:
		// its first button type's button is fired and counted. The window list is copied first so
		// closing a dialog inside the loop does not change the list being iterated.
		while (!f.isDone()) {
			Thread.sleep(150);
			alerts += Started.fx(() -> {
				int k = 0;
				for (Window w : new ArrayList<>(Window.getWindows())) {
					if (w instanceof Stage s && s.isShowing() && s.getScene().getRoot() instanceof DialogPane p) {
						ButtonType bt = p.getButtonTypes().get(0);
						((javafx.scene.control.Button) p.lookupButton(bt)).fire();
						k++;
					}
				}
				return k;
			});
		}
		// The future is already done here, so get does not wait; it only rethrows a failure of the
		// call, wrapped in an ExecutionException.
		f.get(120, TimeUnit.SECONDS);
		Started.settle();
		return alerts;
	}

	/**
	 * The controller of the Profiles window that start opened.
	 */
	static ControllerProfiles profiles() throws Exception { return Started.fx(ControllerProfiles::getController); }

	/**
	 * Selects a tab by its id; an id no tab carries makes get throw.
	 */
	static void selectTab(String tabId) throws Exception {
		Started.fx(() -> {
			TabPane tp = field(profiles(), "explorePane");
			tp.getSelectionModel().select(tp.getTabs().stream().filter(t -> tabId.equals(t.getId())).findFirst().get());
			return null;
		});
	}

	/**
	 * Clears first so exactly one row is selected, since edit, delete and calculate act on the
	 * selection; a descriptor that is not listed makes get throw.
	 */
	static void selectRow(String tableId, String descriptor) throws Exception {
		Started.fx(() -> {
			TableView<ProfileLine> tv = field(profiles(), tableId);
			ProfileLine l = tv.getItems().stream().filter(x -> descriptor.equals(x.getDescriptor())).findFirst().get();
			tv.getSelectionModel().clearSelection();
			tv.getSelectionModel().select(l);
			return null;
		});
	}

	/**
	 * True when the given table currently lists a row with exactly this descriptor.
	 */
	static boolean listed(String tableId, String descriptor) throws Exception {
		return Started.fx(() -> {
			TableView<ProfileLine> tv = field(profiles(), tableId);
			return tv.getItems().stream().anyMatch(x -> descriptor.equals(x.getDescriptor()));
		});
	}

	/** The conversion profile editor the Profiles window's New opens. */
	static ControllerConversionProfile newConversionEditor() throws Exception {
		selectTab("conversionTab");
		// Snapshots the editors managed before New is pressed; the editor returned is the first
		// managed afterwards that was not in the snapshot.
		Set<Object> before = Started.fx(() -> new HashSet<>(ControllerConversionProfile.stock.getManaged()));
		Started.fx(() -> handle(profiles(), "createMo"));
		Started.settle();
		return Started.fx(() -> ControllerConversionProfile.stock.getManaged().stream().filter(m -> !before.contains(m))
				.map(ControllerConversionProfile::getController).findFirst().get());
	}

	/**
	 * Sets the descriptor text in the editor's descriptor sub-controller, then calls
	 * processDescriptor directly so the name is checked and applied at once.
	 */
	static void typeDescriptor(Object editor, String descriptor) throws Exception {
		Started.fx(() -> {
			Object dd = call(editor, "getControllerDescriptorDef", new Class<?>[0]);
			((TextField) field(dd, "descriptorField")).setText(descriptor);
			return call(dd, "processDescriptor", new Class<?>[0]);
		});
	}

	/** Types a quantity and picks a unit in an amount row, as the user does. */
	static void enterAmount(Object editor, String quantity, String unit) throws Exception {
		// Enters the quantity and calls processQuantityChange before the unit is set, the order in
		// which the user's input reaches the amount controller.
		Started.fx(() -> {
			var ac = (org.prisavel.cuttingboard.ui.definitions.ControllerAmountDef) call(editor, "getAmountController", new Class<?>[0]);
			ac.getQuantityField().setText(quantity);
			call(ac, "processQuantityChange", new Class<?>[0]);	// the field loses the focus
			ac.getUnitComboBox().setValue(unit);
			return null;
		});
	}

	/**
	 * Creates, attaches a data request, saves and commits a profile outside any editor; e.g. 1 Cup
	 * and 200 Gram make a profile equating those two amounts.
	 */
	static ConversionProfile saveProfile(String descriptor, String source, AmountComponents... amounts) throws Exception {
		return Started.fx(() -> {
			ConversionProfile cp = ConversionProfile.create(descriptor, source, Arrays.asList(amounts));
			cp.setDataRequest(cp.createDataRequest());
			cp.save();
			DbGraphIf.getInstance().commitTransaction();
			return cp;
		});
	}

	// ---------------------------------------------------------------------------------------------------- jobs

	@Test
	void profilesWindowListsAndSearchesByWords() throws Exception {
		// Rice and Carrots, raw are expected among the stored profiles from the start.
		assertTrue(listed("profileTableViewC", "Rice"), "conversion tab");
		assertTrue(listed("profileTableViewN", "Carrots, raw"), "nutrition tab");
		selectTab("searchTab");
		Started.fx(() -> {
			((TextField) field(profiles(), "searchTags")).setText("carrots, raw");
			return handle(profiles(), "processSearchTags");
		});
		assertTrue(listed("profileTableViewS", "Carrots, raw"));
		assertFalse(listed("profileTableViewS", "Rice"));
	}

	@Test
	void conversionEditorCreatesAProfileThatSurvives() throws Exception {
		String name = unique("Oats");
		ControllerConversionProfile c = newConversionEditor();
		typeDescriptor(c, name);
		// The expected unit set below holds Cup and Gram besides the Milliliter entered
		// afterwards.
		Started.fx(() -> { ((ComboBox<String>) field(c, "conversionProfileComboBox")).getSelectionModel().select("Flour"); return null; });
		Started.settle();
		enterAmount(c, "240", "Milliliter");
		Started.fx(() -> {
			// Reuses the Raw attribute when it exists and creates it only otherwise, then attaches
			// it to the amount before that amount is added.
			c.processAttributeSelection(Attribute.get("Raw") != null ? Attribute.get("Raw") : Attribute.create("Raw"));
			c.processAddAmount(null);
			((TextField) field(c, "sourceTextField")).setText("Profile kitchen");
			// processSourceInput listens for focus changes; old true and new false act as the
			// source field losing focus, which is when its text is taken.
			call(c, "processSourceInput", new Class<?>[] { javafx.beans.value.ObservableValue.class, Boolean.class, Boolean.class }, null, true, false);
			c.saveMo(null);
			return null;
		});
		Started.settle();
		// Had saveMo left the profile uncommitted, this rollback would drop it and the lookup
		// below would find nothing.
		Started.fx(() -> { DbGraphIf.getInstance().rollbackTransaction(); return null; });	// saved means committed
		ConversionProfile cp = Started.fx(() -> ConversionProfile.get(name));
		assertNotNull(cp);
		assertEquals("Profile kitchen", Started.fx(cp::getSource));
		// Unit names are compared upper-cased, as getEquivalentAmountUnitNamesUC returns them.
		assertEquals(Set.of("CUP", "GRAM", "MILLILITER"), Started.fx(cp::getEquivalentAmountUnitNamesUC));
		assertTrue(Started.fx(() -> cp.getEquivalentAmountsText().contains("Raw")), "attribute kept with its amount");
		assertTrue(listed("profileTableViewC", name), "the Profiles window hears of it");
	}

	@Test
	void aFoodsConversionsAndARecipesConversionProfileUseIt() throws Exception {
		String food = unique("Quinoa");
		// The food is saved and committed before its editor opens, so the profile saved below has
		// a food to link to.
		Started.fx(() -> { Food.create(food).save(); DbGraphIf.getInstance().commitTransaction(); return null; });
		Started.fx(() -> { ControllerConversionProfile.launch(food); return null; });	// the food editor's Edit Conversions
		Started.settle();
		// The editor opened for a food is found through the data request built from that food's
		// name.
		ControllerConversionProfile c = Started.fx(() -> ControllerConversionProfile.getController(ConversionProfile.createDataRequest(food)));
		enterAmount(c, "1", "Cup");
		Started.fx(() -> { c.processAddAmount(null); return null; });
		enterAmount(c, "170", "Gram");
		Started.fx(() -> { c.processAddAmount(null); c.saveMo(null); return null; });
		Started.settle();
		assertEquals(food, Started.fx(() -> Food.get(food).getConversionProfile().getDescriptor()), "linked to its food");
		assertTrue(Started.fx(() -> ConversionProfile.getDisplayable(List.of("Cup", "Gram")).contains(food)), "offered to recipes");
		// getSources lists the vertices that own a conversion profile through an Owns link; the
		// new food must be among them.
		assertTrue(Started.fx(() -> DbGraphIf.getSources(Food.class, Owns.class, ConversionProfile.class).stream()
				.anyMatch(v -> v instanceof Food f && food.equals(f.getDescriptor()))), "the foods owning conversion profiles");
	}

	@Test
	void editAndDeleteFromTheProfilesWindow() throws Exception {
		String name = unique("Barley");
		saveProfile(name, "", new AmountComponents(1f, "Cup", null), new AmountComponents(200f, "Gram", null));
		selectTab("nutritionTab");
		selectTab("conversionTab");
		// selectRow fails unless the newly saved profile is listed on the conversion tab by now.
		selectRow("profileTableViewC", name);
		Started.fx(() -> handle(profiles(), "editMo"));
		Started.settle();
		ControllerConversionProfile c = Started.fx(() -> ControllerConversionProfile.getController(ConversionProfile.get(name)));
		assertNotNull(c, "Edit opens the editor");
		Started.fx(() -> { c.close(); return null; });
		selectRow("profileTableViewC", name);
		Started.fx(() -> handle(profiles(), "deleteMo"));
		Started.settle();
		// Delete has to remove the profile from the store and from the conversion table.
		assertNull(Started.fx(() -> ConversionProfile.get(name)));
		assertFalse(listed("profileTableViewC", name));
	}

	@Test
	void exportAsGroupImportAndPrint() throws Exception {
		String a = unique("Spelt"), b = unique("Millet");
		List<ConversionProfile> cps = List.of(saveProfile(a, "Profile", new AmountComponents(1f, "Cup", null), new AmountComponents(170f, "Gram", null)),
				saveProfile(b, "Profile", new AmountComponents(1f, "Cup", null), new AmountComponents(190f, "Gram", null)));
		File xml = File.createTempFile("profileprofiles", ".xml"), pdf = File.createTempFile("profileprofiles", ".pdf");
		// what Export as Group and Print write once the user picked the file or printer
		assertTrue(Started.fx(() -> XmlExportable.write(cps, xml.getPath(), true)).success());
		assertTrue(Started.fx(() -> Pdfable.create(cps, UiUtility.DestinationEnum.FILE, pdf.getPath(), true)).success());
		// The export file is read as UTF-16 to find the second profile's name in it.
		assertTrue(new String(Files.readAllBytes(xml.toPath()), java.nio.charset.StandardCharsets.UTF_16).contains(b));
		assertTrue(pdf.length() > 0);
		// Discarding and committing removes both profiles, so the import below has to recreate
		// them, which the null check on the first confirms.
		Started.fx(() -> { cps.forEach(cp -> cp.discard(false)); DbGraphIf.getInstance().commitTransaction(); return null; });
		assertNull(Started.fx(() -> ConversionProfile.get(a)));
		assertTrue(Started.fx(() -> profiles().importData(xml)).success());
		ConversionProfile back = Started.fx(() -> ConversionProfile.get(b));
		assertNotNull(back);
		// The imported profile keeps its 190 g equivalent.
		assertEquals(190f, Started.fx(() -> back.getEqAmountQuantity("Gram")));
		assertNotNull(Started.fx(() -> ConversionProfile.get(a)));
	}

	@Test
	void nutritionProfileImportedWithoutItsOptionalDetailsPrintsWithAllData() throws Exception {
		String name = unique("Plums, raw");
		File xml = File.createTempFile("nutritionprofile", ".xml"), pdf = File.createTempFile("nutritionprofile", ".pdf");
		// The hand-written file holds only an id, a descriptor, one 100 g portion and one
		// nutrient, leaving the optional details out.
		Files.writeString(xml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CuttingBoard.NutritionProfiles><version>2</version>"
				+ "<nutritionProfile><id>900001</id><descriptor>" + name + "</descriptor>"
				+ "<portions><portion><descriptor>Gram</descriptor><quantity>100</quantity><unitName>g</unitName></portion></portions>"
				+ "<nutrients><nutrient><name>Protein</name><quantity>0.7</quantity><unitName>g</unitName></nutrient></nutrients>"
				+ "</nutritionProfile></CuttingBoard.NutritionProfiles>");
		assertTrue(Started.fx(() -> profiles().importData(xml)).success());
		NutritionProfile np = Started.fx(() -> NutritionProfile.get(name));
		// Printing with all data on is the case under test; the finally block switches it off
		// again so later prints use the default.
		Started.fx(() -> Preference.getInstance().setOutputAllData(true));
		try {
			assertTrue(Started.fx(() -> Pdfable.create(List.of(np), UiUtility.DestinationEnum.FILE, pdf.getPath(), true)).success());
		} finally {
			Started.fx(() -> Preference.getInstance().setOutputAllData(false));
		}
	}

	@Test
	void calculateOpensTheCalculatorWhichConverts() throws Exception {
		String name = unique("Lentils");
		// With 1 Cup equal to 200 Gram, 3 cups give 3 × 200 = 600, so "600 Grams" must be among
		// the calculator's result labels.
		saveProfile(name, "", new AmountComponents(1f, "Cup", null), new AmountComponents(200f, "Gram", null));
		selectTab("nutritionTab");
		selectTab("conversionTab");
		selectRow("profileTableViewC", name);
		Started.fx(() -> handle(profiles(), "calculateMo"));
		Started.settle();
		ControllerConversionCalculator calc = Started.fx(() -> ControllerConversionCalculator.getController(ConversionProfile.get(name)));
		assertNotNull(calc);
		enterAmount(calc, "3", "Cup");
		Started.settle();
		// Every child of the result pane is cast to Label to read its text.
		List<String> results = Started.fx(() -> ((FlowPane) field(calc, "resultFlowPane")).getChildren().stream()
				.map(l -> ((Label) l).getText()).collect(Collectors.toList()));
		assertTrue(results.contains("600 Grams"), results.toString());
		Started.fx(() -> { calc.close(); return null; });
	}

	@Test
	void nutritionEditorAddsCopiesClearsAndSaves() throws Exception {
		String name = unique("Pears, raw");
		selectTab("nutritionTab");
		// The same snapshot of managed editors as newConversionEditor, so the editor New opens can
		// be told apart.
		Set<Object> before = Started.fx(() -> new HashSet<>(ControllerNutritionProfile.stock.getManaged()));
		Started.fx(() -> handle(profiles(), "createMo"));
		Started.settle();
		ControllerNutritionProfile c = Started.fx(() -> ControllerNutritionProfile.stock.getManaged().stream()
				.filter(m -> !before.contains(m)).map(ControllerNutritionProfile::getController).findFirst().get());
		ControllerNutritionDef nd = Started.fx(c::getNutritionDefController);
		typeDescriptor(c, name);
		Started.fx(() -> { ((ComboBox<String>) field(nd, "nutritionProfileComboBox")).getSelectionModel().select("Apples, raw, with skin"); return null; });
		Started.settle();
		// Choosing another profile copies its nutrient lines into the editor; six are expected for
		// this apple profile.
		assertEquals(6, Started.fx(() -> nd.getNutrientLines().size()), "copied from another profile");
		Started.fx(() -> { nd.clearNutrientTable(null); return null; });
		assertEquals(0, Started.fx(() -> nd.getNutrientLines().size()), "cleared");
		enterAmount(c, "178", "Gram");
		Started.fx(() -> {
			((TextField) field(c, "descriptorPortionField")).setText("Medium");
			// The 178 g amount entered above becomes a portion described as Medium, which
			// getPortionsText must report after saving.
			c.processAddPortion(null);
			return null;
		});
		Started.fx(() -> { ((ComboBox<String>) field(nd, "nutritionProfileComboBox")).getSelectionModel().select("Carrots, raw"); return null; });
		Started.fx(() -> { ((ComboBox<String>) field(nd, "nutrientComboBox")).setValue("Iron, Fe"); return null; });
		Started.settle();
		Started.fx(() -> {
			TableView<NutrientLine> tv = field(nd, "nutritionTableView");
			TableColumn<NutrientLine, Number> qc = field(nd, "quantityCol");
			int row = tv.getItems().indexOf(tv.getItems().stream().filter(l -> "Iron, Fe".equals(l.getDescriptor())).findFirst().get());
			@SuppressWarnings({ "rawtypes", "unchecked" })
			TableColumn.CellEditEvent e = new TableColumn.CellEditEvent(tv, new TablePosition<>(tv, row, qc), TableColumn.editCommitEvent(), 0.3f);
			nd.processQuantityCellEdit(e);
			c.saveMo(null);
			return null;
		});
		Started.settle();
		NutritionProfile np = Started.fx(() -> NutritionProfile.get(name));
		assertNotNull(np);
		assertEquals(Set.of("Carbohydrate, by difference", "Energy (KCAL)", "Iron, Fe", "Protein", "Sodium, Na"),
				Started.fx(() -> np.getNutrition().getNutrients().stream().map(n -> n.getName_i()).collect(Collectors.toSet())));
		assertTrue(Started.fx(np::getPortionsText).contains("Medium"), "portion");
		assertTrue(listed("profileTableViewN", name), "the Profiles window hears of it");
	}

	// ---------------------------------------------------------------------------------------------------- rules

	@Test
	void conversionEditorRefusesBadAmountDuplicateOrEmptyNameAndTooFewAmounts() throws Exception {
		ControllerConversionProfile c = newConversionEditor();
		enterAmount(c, "abc", "Cup");
		// "abc" does not parse, so adding it raises one alert and adds nothing to the conversions
		// text.
		assertEquals(1, fxAlerting(() -> { c.processAddAmount(null); return null; }), "an amount that does not parse");
		assertEquals("", Started.fx(() -> ((javafx.scene.control.TextArea) field(c, "conversionsTextArea")).getText()));
		typeDescriptor(c, "Rice");
		assertTrue(Started.fx(() -> ((ConversionProfileData) c.getMoDataRequest()).getDescriptor().startsWith("\u27e6")), "a duplicate is not taken");
		enterAmount(c, "1", "Cup");
		Started.fx(() -> { c.processAddAmount(null); c.moChanged(); return null; });
		// With only one amount, saving raises one alert and the editor stays open.
		assertEquals(1, fxAlerting(() -> { c.saveMo(null); return null; }), "one amount is too few");
		assertNotNull(Started.fx(() -> ControllerConversionProfile.getController((ConversionProfileData) c.getMoDataRequest())), "left open");
		Started.fx(() -> { c.close(); return null; });
		// The same rule checked on the data request alone: a descriptor of one space is invalid,
		// while a name with two amounts passes.
		ConversionProfileData blank = new ConversionProfileData(" ", "", Set.of(new AmountComponents(1f, "Cup", null), new AmountComponents(9f, "Gram", null)));
		assertFalse(Started.fx(() -> blank.isValid(false)), "an empty descriptor");
		blank.setDescriptor("Named");
		assertTrue(Started.fx(() -> blank.isValid(false)));
	}

	@Test
	void nutritionEditorRefusesAPortionWithoutDescriptorOrQuantity() throws Exception {
		selectTab("nutritionTab");
		selectRow("profileTableViewN", "Carrots, raw");
		Started.fx(() -> handle(profiles(), "editMo"));
		Started.settle();
		ControllerNutritionProfile c = Started.fx(() -> ControllerNutritionProfile.getController(NutritionProfile.get("Carrots, raw")));
		// "x5" does not parse, so adding the Stick portion raises one alert.
		enterAmount(c, "x5", "Gram");
		Started.fx(() -> { ((TextField) field(c, "descriptorPortionField")).setText("Stick"); return null; });
		assertEquals(1, fxAlerting(() -> { c.processAddPortion(null); return null; }), "a quantity that does not parse");
		enterAmount(c, "50", "Gram");
		// With a valid quantity but no descriptor, a second alert follows, and neither attempt
		// puts Stick into the portions text.
		Started.fx(() -> { ((TextField) field(c, "descriptorPortionField")).setText(""); return null; });
		assertEquals(1, fxAlerting(() -> { c.processAddPortion(null); return null; }), "no descriptor");
		assertFalse(Started.fx(() -> ((javafx.scene.control.TextArea) field(c, "equivalentPortionsTextArea")).getText()).contains("Stick"));
		Started.fx(() -> { c.close(); return null; });
	}

	@Test
	void aComboSelectionIsHandledOnceEvenWhenTheSkinClearsAndRestoresIt() throws Exception {
		List<String> handled = new ArrayList<>();
		Started.fx(() -> {
			ComboBox<String> cb = new ComboBox<>(FXCollections.observableArrayList("Iron, Fe", "Sodium, Na"));
			// The lambda already skips null, so finding Iron only once below shows that
			// EventHandlerScb does not pass on Iron again when it is restored after the clear.
			cb.setOnAction(new org.prisavel.cuttingboard.ui.utility.EventHandlerScb<>(org.slf4j.LoggerFactory.getLogger(getClass()),
					v -> { if (v != null) handled.add(v); return true; }, true));
			// The scene and applyCss give the ComboBox its skin, so the value changes run with the
			// skin in place.
			new javafx.scene.Scene(new javafx.scene.layout.StackPane(cb));
			cb.applyCss();
			cb.setValue("Iron, Fe");
			cb.setValue(null);
			cb.setValue("Iron, Fe");
			return null;
		});
		assertEquals(List.of("Iron, Fe"), handled);
	}
}
