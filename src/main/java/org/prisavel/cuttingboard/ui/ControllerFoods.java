/*
 * Fills a tree view with the foods: a root group named after the Food class, a branch per food
 * category (blank categories go under "Uncategorized"), and each food as a leaf under its
 * category. Two fields mirror the tree. groupNames remembers which groups exist so each is created
 * once, and groupOfFood maps each food descriptor to its group so createLine can count a group's
 * foods. populate builds the initial tree; after that, food and keyword events from Lighthouse
 * add, move or remove single leaves, and createLine turns a group or food descriptor into a table
 * row. The create, edit, delete and export actions hand off to the food editor or the Food model.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.view.Line;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browses the foods, grouped by food category, in a {@link ControllerTree}.
 */
public class ControllerFoods extends ControllerTree.Populator {

	// define this class for logger and resources
	private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
	private static final Logger logger = LoggerFactory.getLogger(thisClass);
	private static final String title = UiUtility.getTitleFromUiClassName(thisClass);
	/**
	 * Simple name of the Food class; it is both the root group's name and the group type passed
	 * when each category is added.
	 */
	private static final String managedObject = Food.class.getSimpleName();

	// private variables
	private final Map<String, String> groupOfFood = new HashMap<>();
	/**
	 * Names of groups already in the tree, the root included; addGroup relies on Set.add returning
	 * false for a duplicate.
	 */
	private final Set<String> groupNames = new HashSet<>();
	private static final String uncategorized_c = "Uncategorized";
	/**
	 * Headers for group rows, matching the two values createLine builds for a group: its name and
	 * its food count.
	 */
	private static final List<String> groupColumnNames_c = new ArrayList<>(Arrays.asList("Category", "Foods"));
	/**
	 * Eight headers, in the same order as the eight values createLine collects for a food.
	 */
	private static final List<String> leafColumnNames_c = new ArrayList<>(Arrays.asList(
		"Plural", "Category", "Varieties", "Attributes", "Conversions", "Substitutes", "Nutrients", "User Defined"));
	/**
	 * Held in one field so removeEventHandlers passes the same object that addEventHandlers
	 * registered; a fresh method reference would be a different object and would not match.
	 */
	private final EventHandler<AppEvent> eventHandler = this::processEvent;

	ControllerFoods() {}

	//
	// crud-like methods
	//

	@Override
	public void createMo(javafx.event.ActionEvent event) {
		try {
			// No descriptor is passed, so the editor opens without an existing food.
			ControllerFood.launch(null);
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void editMo(javafx.event.ActionEvent event) {
		// The selected descriptor arrives as the event source; anything but a non-blank String is
		// ignored.
		Object source = event.getSource();
		if (source instanceof String) {
			String descriptor = (String) source;
			if (Strings.isNotBlank(descriptor)) {
				try {
					ControllerFood.launch(descriptor);
				} catch (Exception e) {
					Utility.logException(e);
				}
			}
		}
	}

	@Override
	public void deleteMo(javafx.event.ActionEvent event) {
		try {
			// A source that is not a String makes this cast throw, and the catch below logs it.
			String descriptor = (String) event.getSource();
			if (Strings.isNotBlank(descriptor)) {
				Food f = Food.get(descriptor);
				// Unknown descriptors, and foods that isDeletable rejects, are left alone.
				if (f != null && isDeletable(f)) {
					f.discard();
				}
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void export(javafx.event.ActionEvent event) {
		try {
			Exportable.ExportStatus status = Food.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	//
	// private methods
	//

	private String getGroupName(Food f) {
		String category = f.getCategoryDescriptor();
		return Strings.isNotBlank(category) ? category : uncategorized_c;
	}

	private void addLeaf(Food f, boolean select) {
		if (f != null) {
			String parentName = getGroupName(f);
			// The group must exist before the leaf, because the leaf is attached to its parent by
			// name.
			addGroup(parentName);
			// Recording the group lets createLine count this food toward its category.
			groupOfFood.put(f.getDescriptor(), parentName);
			controllerTree.addLeaf(parentName, f.getDescriptor(), select);
		}
	}

	private void addGroup(String name) {
		if (groupNames.add(name)) {
			controllerTree.addGroup(managedObject, name);
		}
	}

	private void removeLeaf(String descriptor) {
		controllerTree.removeLeaf(descriptor);
		groupOfFood.remove(descriptor);
	}

	//
	// event methods
	//
	@Override
	public void processEvent(AppEvent appEvent) {
		EventType<? extends Event> eventType = appEvent.getEventType();
		// Events already marked for this controller, and events without a collection, are skipped.
		if (!appEvent.isProcessed(ControllerEnum.Foods_c)) {
			Collection<?> ms = appEvent.getCollection(); // managed objects, i.e. Food || WorkOrder
			if (ms != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size()));
				}
				AppEventEnum type = AppEventEnum.get(eventType.getName());
				switch (type) {
					case FoodAdded_c:
					case KeywordAdded_c:
						// Only Food elements are passed on, and the event is then marked so this
						// controller does not apply it twice.
						ms.forEach(m -> { if (m instanceof Food) addData(m); });
						appEvent.setProcessed(ControllerEnum.Foods_c, true);
						break;
					case FoodChanged_c:
					case FoodsChanged_c:
					case KeywordChanged_c:
					case KeywordsChanged_c:
					case SubstituteAdded_c:
					case SubstituteChanged_c:
					case SubstituteRemoved_c:
					case SubstitutesChanged_c:
						// A change may move a food to another category, so updateData removes its
						// leaf and adds it again.
						ms.forEach(m -> { if (m instanceof Food) updateData(m); });
						appEvent.setProcessed(ControllerEnum.Foods_c, true);
						break;
					case FoodRemoved_c:
					case KeywordRemoved_c:
						ms.forEach(m -> { if (m instanceof Food) removeData(m); });
						appEvent.setProcessed(ControllerEnum.Foods_c, true);
						break;
					case KeywordDescriptorChanged_c: // WorkOrder
						// Rename events carry WorkOrders holding the old descriptor, not Food
						// objects.
						ms.forEach(wo -> { if (wo instanceof WorkOrder) updateData((WorkOrder) wo);});
						appEvent.setProcessed(ControllerEnum.Foods_c, true);
						break;
					// Unhandled types are only logged and are not marked as processed.
					default:
						if (logger.isDebugEnabled()) {
							logger.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType));
						}
				}
			}
		}
	}

	//
	// data that the object represents
	//

	@Override
	public <M> Boolean addData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof Food) {
			// Leaves added in response to events are selected, unlike those loaded by populate.
			addLeaf((Food) m, true);
			success = Boolean.TRUE;
		}
		return success;
	}

	@Override
	public <M> Boolean updateData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof Food) {
			Food f = (Food) m;
			removeLeaf(f.getDescriptor());
			addLeaf(f, true);
			success = Boolean.TRUE;
		}
		return success;
	}

	@Override
	public <M> Boolean removeData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof Food) {
			removeLeaf(((Food) m).getDescriptor());
			success = Boolean.TRUE;
		}
		return success;
	}

	@Override
	public Boolean updateData(WorkOrder workOrder) {
		Boolean success = Boolean.FALSE;
		Object o = workOrder.getObject();
		if (o instanceof Food) {
			Food f = (Food) o;
			String oldDescriptor = workOrder.getOldDescriptor();
			// The food is re-added under its new descriptor only if a leaf with the old descriptor
			// was in the tree; otherwise nothing changes and false is returned.
			if (controllerTree.removeLeaf(oldDescriptor) != null) {
				groupOfFood.remove(oldDescriptor);
				addLeaf(f, true);
				success = Boolean.TRUE;
			}
		}
		return success;
	}

	//
	// event handler methods
	//

	@Override
	public void addEventHandlers() {
		Lighthouse lh = Lighthouse.getInstance();
		lh.addEventHandler(AppEvent.FOOD_EVENT_TYPE, eventHandler);
		lh.addEventHandler(AppEvent.KEYWORD_EVENT_TYPE, eventHandler);
	}

	@Override
	public void removeEventHandlers() {
		Lighthouse lh = Lighthouse.getInstance();
		lh.removeEventHandler(AppEvent.FOOD_EVENT_TYPE, eventHandler);
		lh.removeEventHandler(AppEvent.KEYWORD_EVENT_TYPE, eventHandler);
	}

	//
	// representation methods
	//

	@Override
	@SuppressWarnings("unchecked")
	public <L> L createLine(String descriptor) {
		L line = null;
		ControllerTree.TableColumnLayout layout = controllerTree.getTableColumnLayout();
		Food f = null;
		// A group row counts the foods in groupOfFood: for the root every food counts, for a
		// category only its own, so a category "Fruit" holding 3 foods gives the row "Fruit", "3".
		if (groupNames.contains(descriptor)) {
			long count = groupOfFood.values().stream().filter(g -> managedObject.equals(descriptor) || g.equals(descriptor)).count();
			line = (L) Line.create(descriptor, new ArrayList<>(Arrays.asList(descriptor, String.valueOf(count))), layout);
		} else if ((f = Food.get(descriptor)) != null) {
			List<String> data = new ArrayList<>(Arrays.asList(
				f.getPluralUi(),
				f.getCategoryDescriptor(),
				f.getVarietiesAsString(),
				f.getAttributesDescriptorAsTextLine(),
				f.getEquivalentAmountsAsString(),
				String.valueOf(f.getSubstituteCount()),
				String.valueOf(f.getNumberOfNutrientAmounts()),
				String.valueOf(f.isUserDefined())));
			// A food row is keyed by the Food itself, whereas a group row is keyed by its name.
			line = (L) Line.create(f, data, layout);
		} else if (logger.isWarnEnabled()) {
			// The descriptor is neither a group nor a known food, so null is returned.
			logger.warn("Unable to retrieve managed object for: {}", descriptor);
		}
		return line;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public String getResourceName() {
		return resourceName();
	}

	//
	// window creation
	//

	@Override
	protected void populate() {
		// initialize tree: managedObject is the root group, food categories are its branches
		controllerTree.addGroup(null, managedObject);
		// Registering the root name stops addGroup from creating the root a second time.
		groupNames.add(managedObject);

		// add leaf nodes; their categories become branches, in alphabetical order
		Food.getAll().stream()
			.sorted(Comparator.comparing(this::getGroupName, String.CASE_INSENSITIVE_ORDER))
			.forEach(f -> addLeaf(f, false));
	}

	//
	// static methods
	//

	static String resourceName() { return ProvisionIf.getFoodsResourceName(); }

	static void launch() {
		// Opens the tree window with this resource name, the root name, a factory for a new
		// populator and the headers for group and leaf rows.
		launch(resourceName(), managedObject, ControllerFoods::new,
				groupColumnNames_c,
				leafColumnNames_c);
	}

	public static ControllerTree<String, ?> getController() {
		return ControllerIf.getController(resourceName());
	}
}
