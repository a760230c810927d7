/*
 * Shows food units in a tree window, grouped under the unit dimensions and other displayable
 * categories that FoodUnitReference supplies. The static launch opens a ControllerTree, creates
 * this controller, sets controllerTree, personalizes the tree and then calls initialize.
 * initialize registers the create, edit, delete and export callbacks, builds the root group, the
 * branches and the leaves, and subscribes to Lighthouse events. processEvent keeps the leaves in
 * step with added, changed, removed and renamed units. close unsubscribes, drops the tree and
 * unregisters the window from ResourceManager.
 */
package org.prisavel.cuttingboard.ui;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.Group;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.view.Line;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerPopulationIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerFoodUnitReference  implements
		ControllerIf,
		ControllerEventReceiverIf,
		ControllerPopulationIf {

	// define this class for logger and resources
	private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
	private static final Logger logger = LoggerFactory.getLogger(thisClass);
	private static final String title = UiUtility.getTitleFromUiClassName(thisClass);
	/**
	 * The simple name of FoodUnit is the root group label, the tree's user data and the tooltip
	 * text. createLine also skips its warning for this name.
	 */
	private static final String managedObject = FoodUnit.class.getSimpleName();

	// FXML defined variables
	@FXML public AnchorPane rootPane;
	@FXML public AnchorPane includedTreePane;

	// FXML included variables
	@FXML public ControllerTree<String, ?> controllerTree = null;

	// private variables
	private String userData = null;
	/**
	 * Static, so one flag is shared by every instance; it becomes true only when initialize
	 * finishes.
	 */
	private static Boolean initialized = Boolean.FALSE;

	/**
	 * Package-private; launch builds instances and sets controllerTree before initialize, which
	 * dereferences it straight away.
	 */
	ControllerFoodUnitReference() {}

	//
	// crud-like methods
	//

	@Override
	public void createMo(javafx.event.ActionEvent event) {
		try {
			// Unlike editMo, passes no descriptor to the food unit window.
			ControllerFoodUnit.launch(null);
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void editMo(javafx.event.ActionEvent event) {
		Object source = event.getSource();
		// Only a non-blank String source is taken as a food unit descriptor; any other source does
		// nothing.
		if (source instanceof String) {
			String descriptor = (String) source;
			if (Strings.isNotBlank(descriptor)) {
				try {
					ControllerFoodUnit.launch(descriptor);
				} catch (Exception e) {
					Utility.logException(e);
				}
			}
		}
	}

	@Override
	public void deleteMo(javafx.event.ActionEvent event) {
		try {
			// A non-String source throws ClassCastException, which is caught and logged below; a
			// null source passes the cast and fails the blank check.
			String descriptor = (String) event.getSource();
			if (Strings.isNotBlank(descriptor)) {
				FoodUnit fu = FoodUnit.get(descriptor);
				// Only user-defined units are discarded; other units and unknown descriptors are
				// left in place.
				if (fu != null && fu.isUserDefined()) {
					fu.discard();
				}
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@FXML
	public void export(javafx.event.ActionEvent event) {
		try {
			// The same constant serves as the dialog argument and the suggested file name.
			String initialFileName = Provision.defFoodUnits_c;
			File selectedFile = UiUtility.getUserSelectedExportFile(Provision.defFoodUnits_c, initialFileName, UiUtility.FormatEnum.XML);
			String selectedFileName = null;
			String selectedFileNameExtension = null;
			if (selectedFile != null) {
				selectedFileName = selectedFile.getCanonicalPath();
				selectedFileNameExtension = FilenameUtils.getExtension(selectedFileName);
				// Export runs only when the chosen file's extension matches the application XML
				// extension, ignoring case; any other extension, or none, is skipped with no
				// status note.
				if (selectedFileNameExtension != null && selectedFileNameExtension.equalsIgnoreCase(ProvisionIf.getAppXmlFilenameExtension())) {
					Exportable.ExportStatus status = FoodUnit.getInstance().exportAll(selectedFileName);
					ResourceManager.postStatusNote(status.message());
				}
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	//
	// private methods
	//

	private void addLeaf(FoodUnit fu) {
		addLeaf(fu, false);
	}

	private void addLeaf(FoodUnit fu, boolean select) {
		if (fu != null) {
			String descriptor = fu.getDescriptor();
			// The leaf's parent is the group whose name equals the unit dimension string.
			String parentName = fu.getUnitDimension();
			controllerTree.addLeaf(parentName, descriptor, select);
		}
	}

	//
	// event methods
	//
	@Override
	public void processEvent(AppEvent appEvent) {
		EventType<? extends Event> eventType = appEvent.getEventType();
		// The processed flag is keyed to this controller, so a second delivery of the same event
		// is a no-op; only the handled cases set it.
		if (!appEvent.isProcessed(ControllerEnum.FoodUnits_c)) {
			Collection<?> ms = appEvent.getCollection(); // managed objects, i.e. Keyword || FoodUnit
			if (ms != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size()));
				}
				AppEventEnum type = AppEventEnum.get(eventType.getName());
				switch (type) {
					case KeywordAdded_c: // Keyword
						// Items are first filtered to Keyword; addData then acts only on FoodUnit,
						// so other keywords are ignored.
						ms.forEach(m -> { if (Keyword.class.isAssignableFrom(m.getClass())) addData(m); });
						appEvent.setProcessed(ControllerEnum.FoodUnits_c, true);
						break;
					// A food unit change and the keyword change events all replace leaves through
					// updateData.
					case FoodUnitsChanged_c: // FoodUnit
					case KeywordChanged_c:
					case KeywordsChanged_c:
						ms.forEach(m -> { if (Keyword.class.isAssignableFrom(m.getClass())) updateData(m); });
						appEvent.setProcessed(ControllerEnum.FoodUnits_c, true);
						break;
					case KeywordRemoved_c: // Keyword
						ms.forEach(m -> { if (Keyword.class.isAssignableFrom(m.getClass())) removeData(m); });
						appEvent.setProcessed(ControllerEnum.FoodUnits_c, true);
						break;
					case KeywordDescriptorChanged_c: // WorkOrder
						// Renames arrive as WorkOrder items, and the cast selects the
						// updateData(WorkOrder) overload.
						ms.forEach(wo -> { if (WorkOrder.class.isAssignableFrom(wo.getClass())) updateData((WorkOrder) wo);});
						appEvent.setProcessed(ControllerEnum.FoodUnits_c, true);
						break;
					// Unhandled types are only logged, and the processed flag stays unset.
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
		if (m instanceof FoodUnit) {
			FoodUnit fu = (FoodUnit) m;
			addLeaf(fu);
			success = Boolean.TRUE;
		}
		return success;
	}

	@Override
	public <M> Boolean updateData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof FoodUnit) {
			FoodUnit fu = (FoodUnit) m;
			// Removing by descriptor and then re-adding moves a leaf whose dimension changed. For
			// example, a unit changed from Mass to Volume leaves the Mass branch and reappears
			// under Volume.
			controllerTree.removeLeaf(fu.getDescriptor());
			addLeaf(fu);
			success = Boolean.TRUE;
		}
		return success;
	}

	@Override
	public <M> Boolean removeData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof FoodUnit) {
			FoodUnit fu = (FoodUnit) m;
			controllerTree.removeLeaf(fu.getDescriptor());
			success = Boolean.TRUE;
		}
		return success;
	}

	@Override
	public Boolean updateData(WorkOrder workOrder) {
		Boolean success = Boolean.FALSE;
		Object o = workOrder.getObject();
		if (o instanceof FoodUnit) {
			FoodUnit fu = (FoodUnit) o;
			String oldDescriptor = workOrder.getOldDescriptor();
			// The old leaf is found by its old descriptor. If it is not in the tree, nothing is
			// added and FALSE is returned, so renaming a unit that is not shown never creates a
			// leaf.
			if (controllerTree.removeLeaf(oldDescriptor) != null) {
				addLeaf(fu);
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
		// All four event types route to processEvent; removeEventHandlers mirrors this list one
		// for one.
		lh.addEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
		lh.addEventHandler(AppEvent.FOOD_UNIT_EVENT_TYPE, this::processEvent);
		lh.addEventHandler(AppEvent.KEYWORD_EVENT_TYPE, this::processEvent);
		lh.addEventHandler(AppEvent.KEYWORD_DESCRIPTOR_CHANGED, this::processEvent);
	}

	@Override
	public void removeEventHandlers() {
		Lighthouse lh = Lighthouse.getInstance();
		lh.removeEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler(AppEvent.FOOD_UNIT_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler(AppEvent.KEYWORD_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler(AppEvent.KEYWORD_DESCRIPTOR_CHANGED, this::processEvent);
	}

	//
	// representation methods
	//

	@Override
	@SuppressWarnings("unchecked")
	public <L> L createLine(String descriptor) {
		L line = null;
		ControllerTree.TableColumnLayout layout = controllerTree.getTableColumnLayout();
		FoodUnit fu = null;
		// A descriptor naming a dimension yields a group line; any other is looked up as a food
		// unit. The root name matches neither, so it returns null without a warning.
		if (FoodUnitReference.getDimensionDescriptions().contains(descriptor)) {
			line = (L) Line.create(Group.getInstance(), FoodUnitReference.getGroupData(descriptor), layout);
		} else {
			if ((fu = FoodUnit.get(descriptor)) != null) {
				line = (L) Line.create(fu, fu.getPropertyData(), layout);
			} else {
				if (logger.isWarnEnabled() &&
						!managedObject.equals(descriptor)) {
					logger.warn("Unable to retrieve managed object for: {}", descriptor);
				}
			}
		}
		return line;
	}

    public String getUserData() {
        return userData;
    }

    @Override
    public void setUserData(Object data) {
        // Throws ClassCastException if data is not a String.
        userData = (String) data;
    }

	//
	// lifecycle methods
	//

	@Override
	@FXML
	public void close(Event event) {
		try {
			// Consuming the event first stops it being dispatched further before the window is
			// torn down.
			event.consume();
			close();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void close() {
		// Handlers are removed before controllerTree is nulled, so no later event reaches a null
		// tree.
		removeEventHandlers();
		controllerTree = null;
		userData = null;
		String instanceName = getInstanceName();
		ResourceManager.removeWindow(instanceName);
		closeStage();
	}

	@Override
	@FXML
	public void help(javafx.event.ActionEvent event) {
		ControllerHelp.launch(getHelpReference());
	}

   	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Parent getRoot() {
		return rootPane;
	}

	@Override
	public String getHelpReference() {
		// Anchor inside the help content that ControllerHelp opens.
		return "#Tree Panel";
	}

    @Override
    public String getResourceName() {
        return resourceName();
    }

	//
	// window creation
	//

	@FXML
	public void initialize() {
		if (logger.isDebugEnabled()) {
			logger.debug("Initializing ...");
		}

		// registrations
		controllerTree.registerCreateEventHandler(this::createMo);
		controllerTree.registerEditEventHandler(this::editMo);
		controllerTree.registerDeleteEventHandler(this::deleteMo);
		controllerTree.registerExportEventHandler(this::export);

		// initialize tree
		controllerTree.addGroup(null, managedObject); // managedObject is the root group

		// add group nodes
		for (String dimension : FoodUnitReference.getDimensionDescriptors()) {
			// Each dimension descriptor becomes a branch directly under the root, and addLeaf
			// later files units under these names.
			controllerTree.addGroup(managedObject, dimension); // managedObject is parent of, e.g., 'Mass', 'Volume', etc. as new branches
		}

		// for completeness, add in other categories
		FoodUnitReference.getdisplayableCategories().forEach(c -> {
			// Categories join the dimensions as children of the root.
			controllerTree.addGroup(managedObject, c);
		});

		// add leaf nodes
		for (FoodUnit fu : FoodUnit.getAll()) {
			addLeaf(fu);
		}

		// finish
		controllerTree.modifyTableWidth(1200, 200); // modifies layout
		controllerTree.expand((String)null, 2); // branch = null, startLevel = 2: expand what was added (above)
		controllerTree.selectFirstItem();

		// add event handlers last
		addEventHandlers();

		// Set last, after the tree is filled and handlers are registered.
		initialized = Boolean.TRUE;
	}

	//
	// static methods
	//

	static String resourceName() { return ProvisionIf.getFoodUnitsResourceName(); }

	static void launch() {
		String resourceName = resourceName();
		// Only one window per resource name is opened; if it is already active, it is brought to
		// the front instead.
		if (!ResourceManager.isWindowActive(resourceName)) {
			ControllerTree<String, ?> tree = ControllerTree.launch(resourceName);
			if (tree != null) {
				// Tree user data is the root group name.
				tree.setUserData(managedObject);
				ControllerFoodUnitReference controller = new ControllerFoodUnitReference();
				// Set before personalize and initialize, both of which need the tree.
				controller.controllerTree = tree;
				tree.personalize(controller, controller.getHelpReference(),
						FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())),
						new javafx.scene.control.Tooltip("New " + managedObject), // Create Tooltip
						FoodUnitReference.getGroupDescriptors(),
						FoodUnit.getPropertyDescriptors());
				// Run directly once the tree is personalized, so the registrations and grouping
				// act on a ready tree.
				controller.initialize();
			}
		} else {
			ControllerIf.toFront(resourceName);
		}
	}

	public static ControllerTree<String, ?> getController() {
		// Unchecked cast of whatever controller is registered under this resource name.
		return (ControllerTree<String, ?>) ControllerIf.getController(resourceName());
	}
}
