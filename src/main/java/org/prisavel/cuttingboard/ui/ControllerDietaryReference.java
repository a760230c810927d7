/*
 * Shows the dietary reference intakes as tabbed tables, one tab per runtime class of display line,
 * with a checkbox that narrows the rows to populations the user's own population belongs to.
 * refresh gathers the DRI records from the container or, when it holds none, from the five
 * per-kind getAll calls. It sorts them by population descriptor, turns each into a display line
 * and groups the lines by class. A table is built once per class by reflecting over the line's
 * property accessors, and after that it is only refilled. A static handler registered by
 * initializeStatic recomputes daily values when the user population changes and forwards events to
 * the open panel, while the add, update and remove callbacks all just call refresh.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.view.DriNutrientLineIf;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.model.diet.DriAminoAcids;
import org.prisavel.cuttingboard.model.diet.DriCalories;
import org.prisavel.cuttingboard.model.diet.DriContainer;
import org.prisavel.cuttingboard.model.diet.DriDemographical;
import org.prisavel.cuttingboard.model.diet.DriMacroNutrients;
import org.prisavel.cuttingboard.model.diet.DriMinerals;
import org.prisavel.cuttingboard.model.diet.DriVitamins;
import org.prisavel.cuttingboard.model.diet.Population;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dietary Reference Panel: the Dietary Reference Intakes, one tab per kind (calories, macronutrients,
 * vitamins, minerals, amino acids), one row per population; optionally only the user's population.
 */
public class ControllerDietaryReference implements ControllerIf, ControllerEventReceiverIf {
	/**
	 * Resolves to this class without naming it; the logger, the window title and launch all derive
	 * from it.
	 */
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
	/**
	 * Suffix that marks JavaFX property accessors; createTable finds columns by it and strips it
	 * to get the column name, so populationProperty becomes population.
	 */
	private static final String propertySuffix_c = "Property";

	@FXML private AnchorPane dietaryReferenceRootPane;
	@FXML private TabPane tabPane;
	@FXML private Label userPopulationLabel;
	@FXML private CheckBox userPopulationCheckBox;

	// one table per line class, in tab order
	private final Map<Class<?>, TableView<DriNutrientLineIf>> tableMap = new LinkedHashMap<>();

	/**
	 * A single shared handler instance, registered by initializeStatic, so these events are
	 * handled whether or not a panel is open.
	 */
	private static final EventHandler<AppEvent> staticEventHandler_c = ControllerDietaryReference::processEventStatic;

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	@Override
	public Parent getRoot() {
		return dietaryReferenceRootPane;
	}

	@Override
	public void setUserData(Object data) {
	}

	@FXML
	public void initialize() {
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("Initializing ...");
		}
		// The listener is added before the first refresh, so every later toggle of the checkbox
		// rebuilds the rows with or without the user filter.
		userPopulationCheckBox.selectedProperty().addListener((ov, was, now) -> refresh());
		refresh();
		addEventHandlers();
	}

	/**
	 * Rebuilds the tabs from the dietary reference intakes.
	 */
	public void refresh() {
		Population user = DriContainer.getInstance().getUserPopulation();
		// Section, minimum age and age unit are joined by spaces, e.g. "Males 19 years"; the label
		// is blank when no user population is set.
		userPopulationLabel.setText(user != null ? user.getSection() + " " + user.getMinimumAge() + " " + user.getAgeUnit() : ""); // the user's own population
		// Filtering applies only when a user population exists, which also guarantees user is
		// non-null inside the loop below.
		Boolean userOnly = userPopulationCheckBox.isSelected() && user != null;

		// The insertion order of this map decides the order of newly appended tabs: the class of
		// the first line met in sorted order comes first.
		Map<Class<?>, List<DriNutrientLineIf>> linesMap = new LinkedHashMap<>();
		List<DriDemographical> dris = new ArrayList<>();
		if (DriContainer.getInstance().getDriNutrientIfs() != null) {
			dris.addAll(DriContainer.getInstance().getDriNutrientIfs());
		} else { // a later start: the DRIs are in the database only
			dris.addAll(DriCalories.getAll());
			dris.addAll(DriMacroNutrients.getAll());
			dris.addAll(DriMinerals.getAll());
			dris.addAll(DriVitamins.getAll());
			dris.addAll(DriAminoAcids.getAll());
		}
		// Records without a population sort under the empty string and therefore come first.
		dris.sort(Comparator.comparing(d -> d.getPopulation() != null ? d.getPopulation().getDescriptor() : ""));
		for (DriDemographical dri : dris) {
			// With the filter on, records lacking a population are dropped, and the rest are kept
			// only if user.belongsTo accepts their population.
			if (!userOnly || (dri.getPopulation() != null && user.belongsTo(dri.getPopulation()))) {
				DriNutrientLineIf line = dri.createDisplayLine();
				// Records that yield no display line are skipped rather than shown as empty rows.
				if (line != null) {
					linesMap.computeIfAbsent(line.getClass(), c -> new ArrayList<>()).add(line);
				}
			}
		}

		for (Map.Entry<Class<?>, List<DriNutrientLineIf>> e : linesMap.entrySet()) {
			// A table and its tab are created only the first time a line class appears; later
			// refreshes reuse them and only replace their items.
			TableView<DriNutrientLineIf> tv = tableMap.get(e.getKey());
			if (tv == null) {
				tv = createTable(e.getKey());
				tableMap.put(e.getKey(), tv);
				Tab tab = new Tab(getTabName(e.getKey()), tv);
				tab.setClosable(false);
				tabPane.getTabs().add(tab);
			}
			tv.getItems().setAll(e.getValue());
		}
		// A class that produced no lines this time, e.g. because the user filter excluded every
		// row, keeps its tab but gets an empty table instead of stale rows.
		tableMap.forEach((c, tv) -> { if (!linesMap.containsKey(c)) tv.getItems().clear(); });
	}

	// "DriMacroNutrientLine" -> "Macro Nutrient"
	private static String getTabName(Class<?> lineClass) {
		// Strips a leading "Dri" and a trailing "Line" from the simple class name, then inserts a
		// space wherever a lowercase letter is followed by an uppercase one.
		String name = lineClass.getSimpleName().replaceFirst("^Dri", "").replaceFirst("Line$", "");
		return name.replaceAll("([a-z])([A-Z])", "$1 $2");
	}

	// one column per String property of the line class, population and descriptor first
	private TableView<DriNutrientLineIf> createTable(Class<?> lineClass) {
		TableView<DriNutrientLineIf> tv = new TableView<>();
		List<Method> methods = new ArrayList<>();
		// Keeps public no-argument methods ending in "Property" that return an ObservableValue,
		// inherited ones included; getMethods returns them in no particular order.
		for (Method m : lineClass.getMethods()) {
			if (m.getName().endsWith(propertySuffix_c) && m.getParameterCount() == 0
					&& ObservableValue.class.isAssignableFrom(m.getReturnType())) {
				methods.add(m);
			}
		}
		List<String> first = Arrays.asList("populationProperty", "descriptorProperty");
		// A stable sort keyed 0 for populationProperty, 1 for descriptorProperty and 2 for all
		// others, so population becomes the first column and the rest keep the order getMethods
		// gave.
		methods.sort(Comparator.comparing((Method m) -> first.contains(m.getName()) ? first.indexOf(m.getName()) : first.size()));
		for (Method m : methods) {
			String name = m.getName().substring(0, m.getName().length() - propertySuffix_c.length());
			// The descriptor property only takes part in the ordering; it never gets a column.
			if (!"descriptor".equals(name)) {
				TableColumn<DriNutrientLineIf, String> column = new TableColumn<>(toHeader(name));
				// Each cell invokes the accessor on its row's line and reads the property's
				// current value; a failed call is logged and, like a null value, shows as an empty
				// cell.
				column.setCellValueFactory(cdf -> {
					Object value = null;
					try {
						Object property = m.invoke(cdf.getValue());
						value = property instanceof ObservableValue<?> ov ? ov.getValue() : null;
					} catch (Exception ex) {
						Utility.logException(ex);
					}
					return new ReadOnlyStringWrapper(value != null ? value.toString() : "");
				});
				tv.getColumns().add(column);
			}
		}
		return tv;
	}

	// "vitaminB12" -> "Vitamin B12"
	private static String toHeader(String propertyName) {
		// A space goes where a lowercase letter meets an uppercase letter or a digit, then the
		// first character is capitalised: "population" becomes "Population" and "omega3" becomes
		// "Omega 3".
		String spaced = propertyName.replaceAll("([a-z])([A-Z0-9])", "$1 $2");
		return spaced.isEmpty() ? spaced : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
	}

	@FXML
	public void export(ActionEvent event) {
		try {
			// Exports every dietary reference with an empty argument and posts the returned
			// message as a status note; any failure is only logged.
			Exportable.ExportStatus status = DietaryReference.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	//
	// event methods
	//

	public static void initializeStatic() {
		// Registers the one static handler for both event types, so they are handled even while no
		// panel is open.
		Lighthouse lh = Lighthouse.getInstance();
		lh.addEventHandler(AppEvent.DIETARY_REFERENCES_CHANGED, staticEventHandler_c);
		lh.addEventHandler(AppEvent.PREFERENCES_CHANGED_USER_POPULATION, staticEventHandler_c);
	}

	// a new user population changes the daily values; the open panel is refreshed
	private static void processEventStatic(AppEvent e) {
		AppEventEnum type = AppEventEnum.get(e.getEventType().getName());
		// Daily values are recomputed only for an event not yet marked for this controller, and
		// the new values are announced in an event of their own that carries the DietaryReference
		// instance.
		if (type == AppEventEnum.PreferencesChangedUserPopulation_c && !e.isProcessed(ControllerEnum.DietaryReference_c)) {
			DietaryReference.getInstance().populateDailyValues();
			ControllerIf.fireEvent(AppEvent.PREFERENCES_CHANGED_DAILY_VALUES,
				new ArrayList<>(Arrays.asList(DietaryReference.getInstance())));
		}
		// When no panel is open, getController gives null and only the daily-value work above
		// takes place.
		ControllerDietaryReference c = getController();
		if (c != null) {
			c.processEvent(e);
		}
		// The flag is set after forwarding because processEvent ignores events already marked for
		// this controller; setting it earlier would skip the panel refresh.
		e.setProcessed(ControllerEnum.DietaryReference_c, true);
	}

	@Override
	public void processEvent(AppEvent appEvent) {
		EventType<? extends Event> eventType = appEvent.getEventType();
		if (!appEvent.isProcessed(ControllerEnum.DietaryReference_c)) {
			AppEventEnum type = AppEventEnum.get(eventType.getName());
			switch (type) {
				// A DRI change and a new user population both change which rows the panel shows,
				// so both rebuild it.
				case DietaryReferencesChanged_c, PreferencesChangedUserPopulation_c -> refresh();
				default -> {
					if (logger_c.isDebugEnabled()) {
						logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType));
					}
				}
			}
		}
	}

	@Override
	public <M> Boolean addData(M m) {
		// The argument is ignored: any data change rebuilds every tab from the current DRIs and
		// always reports success.
		refresh();
		return Boolean.TRUE;
	}

	@Override
	public <M> Boolean updateData(M m) {
		refresh();
		return Boolean.TRUE;
	}

	@Override
	public <M> Boolean removeData(M m) {
		refresh();
		return Boolean.TRUE;
	}

	@Override
	public Boolean updateData(WorkOrder workOrder) {
		refresh();
		return Boolean.TRUE;
	}

	@Override
	public void addEventHandlers() {
	}

	@Override
	public void removeEventHandlers() {
	}

	//
	// lifecycle methods
	//

	@Override
	@FXML
	public void close(Event event) {
		try {
			// Consumes the event so its default handling stops here and close() does the teardown.
			event.consume();
			close();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void close() {
		// Order of teardown: handlers are removed, the window is deregistered from the resource
		// manager, then the stage is closed.
		removeEventHandlers();
		ResourceManager.removeWindow(getInstanceName());
		closeStage();
	}

	@Override
	@FXML
	public void help(ActionEvent event) {
		ControllerHelp.launch(getHelpReference());
	}

	@Override
	public String getHelpReference() {
		return "#Nutrition Facts Panel";
	}

	@Override
	public String getResourceName() {
		return resourceName();
	}

	//
	// static methods
	//

	static String resourceName() {
		return ProvisionIf.getDietaryReferenceResourceName();
	}

	static void launch() {
		String resourceName = resourceName();
		// Only one panel exists per resource name; launching again brings the open window to the
		// front instead of creating another.
		if (!ResourceManager.isWindowActive(resourceName)) {
			Stage stage = ControllerIf.create(class_c, title_c, resourceName, null, null, null, null);
			if (stage != null) {
				stage.show();
			}
		} else {
			ControllerIf.toFront(resourceName);
		}
	}

	public static ControllerDietaryReference getController() {
		// Finds the open controller by its resource name.
		return ControllerIf.getController(resourceName());
	}
}
