package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Parent;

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
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerPopulationIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browses the nutrients, grouped as in the nutrient reference, in a {@link ControllerTree}.
 */
public class ControllerNutrients implements
		ControllerIf,
		ControllerEventReceiverIf,
		ControllerPopulationIf {

	// define this class for logger and resources
	private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
	private static final Logger logger = LoggerFactory.getLogger(thisClass);
	private static final String title = UiUtility.getTitleFromUiClassName(thisClass);
	private static final String managedObject = Nutrient.class.getSimpleName();

	// the embedded tree panel
	private ControllerTree<String, ?> controllerTree = null;

	// private variables
	private String userData = null;
	private final Map<String, String> groupOfNutrient = new HashMap<>();
	private final Map<String, Group> groupMap = new HashMap<>();
	private final EventHandler<AppEvent> eventHandler = this::processEvent;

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
			String descriptor = (String) event.getSource();
			if (Strings.isNotBlank(descriptor)) {
				Nutrient n = Nutrient.get(descriptor);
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

	public void export(javafx.event.ActionEvent event) {
		try {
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
			controllerTree.addGroup(parentName, name);
			groupMap.put(name, group);
			for (Group child : group.getChildGroups()) {
				addGroup(name, child);
			}
			for (Nutrient n : group.getNutrients()) {
				groupOfNutrient.put(n.getDescriptor(), name);
				controllerTree.addLeaf(name, n.getDescriptor(), false);
			}
		}
	}

	private void addLeaf(Nutrient n, boolean select) {
		if (n != null) {
			String descriptor = n.getDescriptor();
			String parentName = groupOfNutrient.get(descriptor);
			if (parentName == null) {
				for (Map.Entry<String, Group> e : groupMap.entrySet()) {
					if (e.getValue().getNutrient(descriptor) != null) {
						parentName = e.getKey();
						break;
					}
				}
			}
			if (parentName == null && groupMap.containsKey(n.getCategory())) {
				parentName = n.getCategory();
			}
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
		if (!appEvent.isProcessed(ControllerEnum.Nutrients_c)) {
			Collection<?> ms = appEvent.getCollection(); // managed objects, i.e. Keyword || Nutrient
			if (ms != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size()));
				}
				AppEventEnum type = AppEventEnum.get(eventType.getName());
				switch (type) {
					case KeywordAdded_c: // Keyword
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
		for (String descriptor : groupOfNutrient.keySet().toArray(new String[0])) {
			controllerTree.removeLeaf(descriptor);
		}
		groupOfNutrient.clear();
		Group root = NutrientReference.getInstance().getRoot();
		if (root != null) {
			for (Group child : root.getChildGroups()) {
				addGroup(groupMap.containsKey(root.getDescriptor()) ? root.getDescriptor() : managedObject, child);
			}
			for (Nutrient n : root.getNutrients()) {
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

	public String getUserData() {
		return userData;
	}

	@Override
	public void setUserData(Object data) {
		userData = (String) data;
	}

	//
	// lifecycle methods
	//

	@Override
	public void close(Event event) {
		try {
			event.consume();
			close();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void close() {
		removeEventHandlers();
		if (controllerTree != null) {
			controllerTree.close();
		}
		controllerTree = null;
		userData = null;
	}

	@Override
	public void help(javafx.event.ActionEvent event) {
		ControllerHelp.launch(getHelpReference());
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Parent getRoot() {
		return controllerTree != null ? controllerTree.getRoot() : null;
	}

	@Override
	public String getHelpReference() {
		return "#Tree Panel";
	}

	@Override
	public String getResourceName() {
		return resourceName();
	}

	//
	// window creation
	//

	public void initialize() {
		if (logger.isDebugEnabled()) {
			logger.debug("Initializing ...");
		}

		// registrations
		controllerTree.registerCreateEventHandler(this::createMo);
		controllerTree.registerEditEventHandler(this::editMo);
		controllerTree.registerDeleteEventHandler(this::deleteMo);
		controllerTree.registerExportEventHandler(this::export);

		// initialize tree: managedObject is the root group, the reference's groups are its branches
		controllerTree.addGroup(null, managedObject);
		Group root = NutrientReference.getInstance().getRoot();
		if (root != null) {
			groupMap.put(managedObject, root);
			for (Group child : root.getChildGroups()) {
				addGroup(managedObject, child);
			}
			for (Nutrient n : root.getNutrients()) {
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

		// finish
		controllerTree.modifyTableWidth(1200, 250);
		controllerTree.expand((String)null, 2);
		controllerTree.selectFirstItem();

		// add event handlers last
		addEventHandlers();
	}

	//
	// static methods
	//

	static String resourceName() { return ProvisionIf.getNutrientsResourceName(); }

	static void launch() {
		String resourceName = resourceName();
		if (!ResourceManager.isWindowActive(resourceName)) {
			ControllerTree<String, ?> tree = ControllerTree.launch(resourceName);
			if (tree != null) {
				tree.setUserData(managedObject);
				ControllerNutrients controller = new ControllerNutrients();
				controller.controllerTree = tree;
				tree.personalize(controller, controller.getHelpReference(),
						FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())),
						new javafx.scene.control.Tooltip("New " + managedObject),
						Group.getPropertyDescriptors(),
						Nutrient.getPropertyDescriptors());
				controller.initialize();
			}
		} else {
			ControllerIf.toFront(resourceName);
		}
	}

	public static ControllerTree<String, ?> getController() {
		return ControllerIf.getController(resourceName());
	}
}
