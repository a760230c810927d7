/*
 * Shows the nutrients as a tree whose branches follow the groups of the nutrient reference, and
 * keeps that tree in step with application events. populate, and repopulate after a reference
 * change, walk the reference root recursively through addGroup, then add every stored nutrient not
 * yet placed through addLeaf. Two maps shared by every method hold the layout: groupMap from group
 * name to Group, read by addLeaf and createLine, and groupOfNutrient from nutrient descriptor to
 * parent group name. processEvent routes add, change, rename and removal events to addData,
 * updateData and removeData, which edit single leaves; deleteMo only discards, and Keyword.discard
 * fires the removal event.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.Group;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.view.Line;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.nutrition.NutrientReference;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browses the nutrients, grouped as in the nutrient reference, in a {@link ControllerTree}.
 */
public class ControllerNutrients extends ControllerTree.Populator {

	// define this class for logger and resources
	private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
	private static final Logger logger = LoggerFactory.getLogger(thisClass);
	private static final String title = UiUtility.getTitleFromUiClassName(thisClass);
	private static final String managedObject = Nutrient.class.getSimpleName();

	// private variables
	private final Map<String, String> groupOfNutrient = new HashMap<>();
	/**
	 * Entries are added by populate and addGroup and never removed, so repopulate overwrites
	 * groups that keep the same name.
	 */
	private final Map<String, Group> groupMap = new HashMap<>();
	/**
	 * Held in a field because each evaluation of a method reference yields a new object, and
	 * removeEventHandlers must pass the very instance addEventHandlers registered.
	 */
	private final EventHandler<AppEvent> eventHandler = this::processEvent;

	/**
	 * Package-private; launch builds instances through ControllerNutrients::new.
	 */
	ControllerNutrients() {}

	//
	// crud-like methods
	//

	@Override
	public void createMo(javafx.event.ActionEvent event) {
		try {
			ControllerNutrient.launch(null);
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void editMo(javafx.event.ActionEvent event) {
		Object source = event.getSource();
		// Only a String source, read as the nutrient's descriptor, opens the editor; any other
		// source or a blank string does nothing.
		if (source instanceof String) {
			String descriptor = (String) source;
			if (Strings.isNotBlank(descriptor)) {
				try {
					ControllerNutrient.launch(descriptor);
				} catch (Exception e) {
					Utility.logException(e);
				}
			}
		}
	}

	@Override
	public void deleteMo(javafx.event.ActionEvent event) {
		try {
			// A source that is not a String throws ClassCastException here, which the catch below
			// logs.
			String descriptor = (String) event.getSource();
			if (Strings.isNotBlank(descriptor)) {
				Nutrient n = Nutrient.get(descriptor);
				// isUserDefined is false both for a provisioned nutrient and for one with no
				// userDefined flag, so either kind gets the warning and is kept.
				if (n != null && n.isUserDefined()) {
					n.discard();
				} else if (n != null) {
					ResourceManager.postStatusWarn(MessageFormat.format(
						TextI18n.getString("ControllerKeyword.KEYWORD_REMOVAL_INVALID_CRIT"), descriptor, managedObject));
				}
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void export(javafx.event.ActionEvent event) {
		try {
			// Exports every nutrient with an empty qualifier and posts the message of the returned
			// status.
			Exportable.ExportStatus status = Nutrient.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	//
	// private methods
	//

	// adds the group and, recursively, its child groups and nutrients
	private void addGroup(String parentName, Group group) {
		if (group != null) {
			String name = group.getDescriptor();
			// Groups are added under their parent before recursing, so each child group and
			// nutrient finds its parent already in the tree.
			controllerTree.addGroup(parentName, name);
			groupMap.put(name, group);
			for (Group child : group.getChildGroups()) {
				addGroup(name, child);
			}
			for (Nutrient n : group.getNutrients()) {
				// Records the parent so addLeaf finds it without searching; e.g. Folate in child
				// group B vitamins of Vitamins gives Nutrient > Vitamins > B vitamins > Folate and
				// the entry Folate → B vitamins.
				groupOfNutrient.put(n.getDescriptor(), name);
				controllerTree.addLeaf(name, n.getDescriptor(), false);
			}
		}
	}

	private void addLeaf(Nutrient n, boolean select) {
		if (n != null) {
			String descriptor = n.getDescriptor();
			// Parent lookup order: the recorded parent, then any group in groupMap holding the
			// nutrient, then a group named like the nutrient's category, else null.
			String parentName = groupOfNutrient.get(descriptor);
			if (parentName == null) {
				for (Map.Entry<String, Group> e : groupMap.entrySet()) {
					if (e.getValue().getNutrient(descriptor) != null) {
						parentName = e.getKey();
						break;
					}
				}
			}
			// E.g. a nutrient in no group whose category is Minerals lands under the Minerals
			// group when that group exists.
			if (parentName == null && groupMap.containsKey(n.getCategory())) {
				parentName = n.getCategory();
			}
			// Only a found parent is recorded, so an unplaced nutrient is searched for again on
			// its next addLeaf.
			if (parentName != null) {
				groupOfNutrient.put(descriptor, parentName);
			}
			controllerTree.addLeaf(parentName, descriptor, select);
		}
	}

	//
	// event methods
	//
	@Override
	public void processEvent(AppEvent appEvent) {
		EventType<? extends Event> eventType = appEvent.getEventType();
		// The per-controller processed flag makes this controller handle a given event only once.
		if (!appEvent.isProcessed(ControllerEnum.Nutrients_c)) {
			Collection<?> ms = appEvent.getCollection(); // managed objects, i.e. Keyword || Nutrient
			// A null collection, like the default branch, leaves the event unmarked.
			if (ms != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size()));
				}
				AppEventEnum type = AppEventEnum.get(eventType.getName());
				switch (type) {
					case KeywordAdded_c: // Keyword
						// Only Keyword instances pass; addData then ignores anything that is not a
						// Nutrient.
						ms.forEach(m -> { if (Keyword.class.isAssignableFrom(m.getClass())) addData(m); });
						appEvent.setProcessed(ControllerEnum.Nutrients_c, true);
						break;
					case NutrientsChanged_c: // Nutrient
					case KeywordChanged_c:
					case KeywordsChanged_c:
						ms.forEach(m -> { if (Keyword.class.isAssignableFrom(m.getClass())) updateData(m); });
						appEvent.setProcessed(ControllerEnum.Nutrients_c, true);
						break;
					case KeywordRemoved_c: // Keyword
						ms.forEach(m -> { if (Keyword.class.isAssignableFrom(m.getClass())) removeData(m); });
						appEvent.setProcessed(ControllerEnum.Nutrients_c, true);
						break;
					case KeywordDescriptorChanged_c: // WorkOrder
						// Rename events carry WorkOrders holding the renamed object and its old
						// descriptor.
						ms.forEach(wo -> { if (WorkOrder.class.isAssignableFrom(wo.getClass())) updateData((WorkOrder) wo);});
						appEvent.setProcessed(ControllerEnum.Nutrients_c, true);
						break;
					case NutrientReferencesChanged_c:
						repopulate();
						appEvent.setProcessed(ControllerEnum.Nutrients_c, true);
						break;
					default:
						if (logger.isDebugEnabled()) {
							logger.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType));
						}
				}
			}
		}
	}

	// the nutrient reference changed: rebuild the tree
	private void repopulate() {
		// Removes only nutrient leaves and their recorded parents; group nodes are added again by
		// addGroup below.
		for (String descriptor : groupOfNutrient.keySet().toArray(new String[0])) {
			controllerTree.removeLeaf(descriptor);
		}
		groupOfNutrient.clear();
		Group root = NutrientReference.getInstance().getRoot();
		if (root != null) {
			for (Group child : root.getChildGroups()) {
				// Children hang under the root's own name when that name is a known group,
				// otherwise under managedObject.
				addGroup(groupMap.containsKey(root.getDescriptor()) ? root.getDescriptor() : managedObject, child);
			}
			for (Nutrient n : root.getNutrients()) {
				// Unlike populate, root nutrients go through addLeaf, which resolves their parent
				// from groupMap.
				addLeaf(n, false);
			}
		}
		// Runs after the groups are rebuilt so category lookups in addLeaf see the current groups.
		for (Nutrient n : Nutrient.getAll()) {
			if (!groupOfNutrient.containsKey(n.getDescriptor())) {
				addLeaf(n, false);
			}
		}
		controllerTree.selectFirstItem();
	}

	//
	// data that the object represents
	//

	@Override
	public <M> Boolean addData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof Nutrient) {
			// A nutrient added by event is selected, unlike those added while populating.
			addLeaf((Nutrient) m, true);
			success = Boolean.TRUE;
		}
		return success;
	}

	@Override
	public <M> Boolean updateData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof Nutrient) {
			Nutrient n = (Nutrient) m;
			// The recorded parent stays in groupOfNutrient, so the re-added leaf returns under the
			// same group.
			controllerTree.removeLeaf(n.getDescriptor());
			addLeaf(n, true);
			success = Boolean.TRUE;
		}
		return success;
	}

	@Override
	public <M> Boolean removeData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof Nutrient) {
			Nutrient n = (Nutrient) m;
			controllerTree.removeLeaf(n.getDescriptor());
			// Dropping the record lets a later nutrient of the same name be placed afresh.
			groupOfNutrient.remove(n.getDescriptor());
			success = Boolean.TRUE;
		}
		return success;
	}

	@Override
	public Boolean updateData(WorkOrder workOrder) {
		Boolean success = Boolean.FALSE;
		Object o = workOrder.getObject();
		if (o instanceof Nutrient) {
			Nutrient n = (Nutrient) o;
			String oldDescriptor = workOrder.getOldDescriptor();
			// Acts only when a leaf under the old name existed; e.g. renaming Vit C under Vitamins
			// moves the entry Vit C → Vitamins to Vitamin C → Vitamins before addLeaf, so the
			// selected leaf stays in that group.
			if (controllerTree.removeLeaf(oldDescriptor) != null) {
				String parentName = groupOfNutrient.remove(oldDescriptor);
				if (parentName != null) {
					groupOfNutrient.put(n.getDescriptor(), parentName);
				}
				addLeaf(n, true);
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
		lh.addEventHandler(AppEvent.NUTRIENT_EVENT_TYPE, eventHandler);
		lh.addEventHandler(AppEvent.KEYWORD_EVENT_TYPE, eventHandler);
		lh.addEventHandler(AppEvent.NUTRIENT_REFERENCES_CHANGED, eventHandler);
	}

	@Override
	public void removeEventHandlers() {
		Lighthouse lh = Lighthouse.getInstance();
		lh.removeEventHandler(AppEvent.NUTRIENT_EVENT_TYPE, eventHandler);
		lh.removeEventHandler(AppEvent.KEYWORD_EVENT_TYPE, eventHandler);
		lh.removeEventHandler(AppEvent.NUTRIENT_REFERENCES_CHANGED, eventHandler);
	}

	//
	// representation methods
	//

	@Override
	@SuppressWarnings("unchecked")
	public <L> L createLine(String descriptor) {
		L line = null;
		ControllerTree.TableColumnLayout layout = controllerTree.getTableColumnLayout();
		// Group names are checked first, so a nutrient named like a group gets the group's line.
		Group group = groupMap.get(descriptor);
		Nutrient n = null;
		if (group != null) {
			line = (L) Line.create(group, group.getPropertyData(), layout);
		} else if ((n = Nutrient.get(descriptor)) != null) {
			line = (L) Line.create(n, n.getPropertyData(), layout);
		} else if (logger.isWarnEnabled() && !managedObject.equals(descriptor)) {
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
		// initialize tree: managedObject is the root group, the reference's groups are its branches
		controllerTree.addGroup(null, managedObject);
		Group root = NutrientReference.getInstance().getRoot();
		if (root != null) {
			// The root is stored under managedObject, so createLine builds its line and addLeaf
			// can search it.
			groupMap.put(managedObject, root);
			for (Group child : root.getChildGroups()) {
				addGroup(managedObject, child);
			}
			for (Nutrient n : root.getNutrients()) {
				// Root-level nutrients are recorded here so the pass below skips them.
				groupOfNutrient.put(n.getDescriptor(), managedObject);
				controllerTree.addLeaf(managedObject, n.getDescriptor(), false);
			}
		}

		// nutrients outside the reference
		for (Nutrient n : Nutrient.getAll()) {
			if (!groupOfNutrient.containsKey(n.getDescriptor())) {
				addLeaf(n, false);
			}
		}
	}

	//
	// static methods
	//

	static String resourceName() { return ProvisionIf.getNutrientsResourceName(); }

	static void launch() {
		// Hands the controller constructor and the group and nutrient property descriptors to the
		// shared tree launcher under this resource name.
		launch(resourceName(), managedObject, ControllerNutrients::new,
				Group.getPropertyDescriptors(),
				Nutrient.getPropertyDescriptors());
	}

	public static ControllerTree<String, ?> getController() {
		return ControllerIf.getController(resourceName());
	}
}
