/*
 * Drives a two-pane window: a tree of groups and leaves, beside a table holding one row that
 * describes the selected item. A Populator subclass builds it through launch(). The tree panel is
 * opened, linked to a fresh populator and given its columns in personalize(). The populator's
 * initialize() then registers the create, edit, delete and export handlers and fills the tree in
 * populate(). The tree keeps its own maps from keys to items, asks the populator for a row by the
 * selected item's text, and hands the selected leaf's text to edit and delete as the event source.
 * Closing removes the populator's event handlers and unregisters the window.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.view.Line;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerPopulationIf;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic tree panel: a TreeView of groups and leaves on the left, a TableView of the
 * selected item's properties on the right. A populator ({@link ControllerPopulationIf})
 * supplies the table lines and handles create, edit, delete and export.
 *
 * @param <K> - key (descriptor) type of the tree items
 * @param <L> - line type of the table rows
 */
public class ControllerTree<K, L> implements ControllerIf {
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
	private static final String defHelpReference_c = "#Tree Panel";

	/**
	 * Column names of the table, one list for group rows and one for leaf rows.
	 * Rows ({@link Line}) hold one String cell per column, in the same order.
	 */
	public static class TableColumnLayout {
		private final List<String> groupColumnNames;
		private final List<String> leafColumnNames;

		/**
		 * Copies the given names, so later changes to the caller's collections do not reach the
		 * table; null gives no columns.
		 */
		public TableColumnLayout(Collection<String> groupColumnNames, Collection<String> leafColumnNames) {
			this.groupColumnNames = groupColumnNames != null ? new ArrayList<>(groupColumnNames) : new ArrayList<>();
			this.leafColumnNames = leafColumnNames != null ? new ArrayList<>(leafColumnNames) : new ArrayList<>();
		}

		/**
		 * Read-only views; the layout changes only by building a new one.
		 */
		public List<String> getGroupColumnNames() {
			return Collections.unmodifiableList(groupColumnNames);
		}

		public List<String> getLeafColumnNames() {
			return Collections.unmodifiableList(leafColumnNames);
		}

		public List<String> getColumnNames(boolean group) {
			return group ? getGroupColumnNames() : getLeafColumnNames();
		}

		public Integer getColumnCount(boolean group) {
			return group ? groupColumnNames.size() : leafColumnNames.size();
		}
	}

	/**
	 * Base of the controllers that fill a tree panel (foods, tags, nutrients): the panel,
	 * its registrations and the lifecycle they share. Subclasses add the groups and leaves in {@link #populate()}.
	 */
	abstract static class Populator implements
			ControllerIf,
			ControllerEventReceiverIf,
			ControllerPopulationIf {

		// the embedded tree panel
		protected ControllerTree<String, ?> controllerTree = null;

		// private variables
		private String userData = null;

		/** Exports all the managed objects. */
		public abstract void export(ActionEvent event);

		/** Adds the groups and leaves; the registrations are done, the event handlers not yet added. */
		protected abstract void populate();

		/** Levels of the tree expanded when the panel opens. */
		protected int getExpandLevels() {
			// Two levels: the root and the groups directly under it are expanded, deeper groups
			// stay closed.
			return 2;
		}

		public String getUserData() {
			return userData;
		}

		@Override
		public void setUserData(Object data) {
			// data must be a String or null, otherwise the cast throws ClassCastException.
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
			// Event handlers go first, then the tree panel is closed and both links are dropped,
			// so a later launch starts fresh.
			removeEventHandlers();
			if (controllerTree != null) {
				controllerTree.close();
			}
			controllerTree = null;
			userData = null;
		}

		@Override
		public void help(ActionEvent event) {
			ControllerHelp.launch(getHelpReference());
		}

		@Override
		public Parent getRoot() {
			return controllerTree != null ? controllerTree.getRoot() : null;
		}

		@Override
		public String getHelpReference() {
			return defHelpReference_c;
		}

		//
		// window creation
		//

		public void initialize() {
			// controllerTree must already be set, as launch() does. Adding leaves and the final
			// selection fire the tree's selection listener, which calls createLine on this
			// populator. Event handlers come last, so no event arrives before the tree is filled.
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Initializing ...");
			}

			// registrations
			controllerTree.registerCreateEventHandler(this::createMo);
			controllerTree.registerEditEventHandler(this::editMo);
			controllerTree.registerDeleteEventHandler(this::deleteMo);
			controllerTree.registerExportEventHandler(this::export);

			populate();

			// finish
			controllerTree.modifyTableWidth(1200, 250);
			// A null branch stands for the root.
			controllerTree.expand((String)null, getExpandLevels());
			controllerTree.selectFirstItem();

			// add event handlers last
			addEventHandlers();
		}

		/**
		 * Opens the tree panel of the given resource with a new populator, or brings it to the front.
		 */
		static void launch(
			String resourceName,
			String managedObject,
			Supplier<? extends Populator> populator,
			Collection<String> groupColumnNames,
			Collection<String> leafColumnNames)
		{
			// The order is required. The tree must exist and be linked to the populator before
			// personalize(), and personalize() must set the columns before initialize() fills the
			// tree. setUserData puts the managed object name into the window title. An active
			// window is brought forward instead, and a null tree stops the launch.
			if (!ResourceManager.isWindowActive(resourceName)) {
				ControllerTree<String, ?> tree = ControllerTree.launch(resourceName);
				if (tree != null) {
					tree.setUserData(managedObject);
					Populator controller = populator.get();
					controller.controllerTree = tree;
					tree.personalize(controller, controller.getHelpReference(),
							FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())),
							new Tooltip("New " + managedObject),
							groupColumnNames,
							leafColumnNames);
					controller.initialize();
				}
			} else {
				ControllerIf.toFront(resourceName);
			}
		}
	}

	@FXML private AnchorPane treeRootPane;
	@FXML private SplitPane splitPane;
	@FXML private Button newButton, editButton, deleteButton, exportButton;
	@FXML private TreeView<K> treeView;
	@FXML private TableView<L> tableView;

	private Object userData;
	private ControllerPopulationIf populator;
	private String helpReference = defHelpReference_c;
	/**
	 * Empty layout until personalize() replaces it.
	 */
	private TableColumnLayout tableColumnLayout = new TableColumnLayout(null, null);
	/**
	 * Which column set the table shows: TRUE for group, FALSE for leaf, null for none yet; null
	 * forces the next showColumns to rebuild.
	 */
	private Boolean groupColumnsShown = null;

	/**
	 * Group and leaf items by key, kept apart so a leaf may carry the same text as a group.
	 */
	private final Map<K, TreeItem<K>> groupMap = new HashMap<>();
	private final Map<K, TreeItem<K>> leafMap = new HashMap<>();

	// groups first (in insertion order), then leaves alphabetically
	private final Comparator<TreeItem<K>> childOrder = Comparator
		.comparing((TreeItem<K> ti) -> isGroup(ti) ? 0 : 1)
		.thenComparing(ti -> isGroup(ti) ? "" : String.valueOf(ti.getValue()), String.CASE_INSENSITIVE_ORDER);

	/**
	 * Set by the register methods; while one is null the matching action does nothing.
	 */
	private EventHandler<ActionEvent> createEventHandler;
	private EventHandler<ActionEvent> editEventHandler;
	private EventHandler<ActionEvent> deleteEventHandler;
	private EventHandler<ActionEvent> exportEventHandler;

	public ControllerTree() {}

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	@Override
	public Parent getRoot() {
		return treeRootPane;
	}

	@Override
	public void setUserData(Object data) {
		userData = data;
		// The title becomes the data text, a space and the panel title; data that is not a String
		// is stored but leaves the title as it is.
		Stage stage = getStage();
		if (stage != null && data instanceof String) {
			stage.setTitle((String) data + " " + title_c);
		}
	}

	public Object getUserData() {
		return userData;
	}

	@FXML
	public void initialize() {
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("Initializing ...");
		}
		editButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.WRENCH.getDescription())));
		editButton.setTooltip(new Tooltip(ControllerIf.editToolTip_c));
		deleteButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.TRASH.getDescription())));
		deleteButton.setTooltip(new Tooltip(ControllerIf.deleteToolTip_c));
		exportButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.SHARE_SQUARE_O.getDescription())));
		exportButton.setTooltip(new Tooltip("Export"));

		treeView.setShowRoot(true);
		// Cells show the key's toString(), and nothing for empty rows.
		treeView.setCellFactory(tv -> new TreeCell<K>() {
			@Override
			protected void updateItem(K item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? null : item.toString());
			}
		});
		treeView.getSelectionModel().selectedItemProperty().addListener(this::processSelection);
		// A primary double click edits the selected leaf, the same as Enter and the edit button.
		treeView.setOnMouseClicked(event -> {
			if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
				edit(null);
			}
		});
		treeView.setOnKeyPressed(this::processKeystroke);
		// An empty label replaces the table's default placeholder text.
		tableView.setPlaceholder(new javafx.scene.control.Label(""));
	}

	/**
	 * Adapts the panel to its populator: help anchor, new-button icon and tooltip and the table columns.
	 */
	public void personalize(
		ControllerPopulationIf populator,
		String helpReference,
		Node newButtonGraphic,
		Tooltip newButtonTooltip,
		Collection<String> groupColumnNames,
		Collection<String> leafColumnNames)
	{
		// A null help reference, graphic or tooltip keeps the current one. The layout is replaced
		// and groupColumnsShown reset, so showColumns(true) rebuilds the group columns even when
		// group columns were already shown.
		this.populator = populator;
		if (helpReference != null) {
			this.helpReference = helpReference;
		}
		if (newButtonGraphic != null) {
			newButton.setGraphic(newButtonGraphic);
		}
		if (newButtonTooltip != null) {
			newButton.setTooltip(newButtonTooltip);
		}
		tableColumnLayout = new TableColumnLayout(groupColumnNames, leafColumnNames);
		groupColumnsShown = null;
		showColumns(true);
	}

	public void registerCreateEventHandler(EventHandler<ActionEvent> handler) {
		createEventHandler = handler;
	}

	public void registerEditEventHandler(EventHandler<ActionEvent> handler) {
		editEventHandler = handler;
	}

	public void registerDeleteEventHandler(EventHandler<ActionEvent> handler) {
		deleteEventHandler = handler;
	}

	public void registerExportEventHandler(EventHandler<ActionEvent> handler) {
		exportEventHandler = handler;
	}

	public TableColumnLayout getTableColumnLayout() {
		return tableColumnLayout;
	}

	//
	// tree building
	//

	/**
	 * Adds a group (branch). A null parent makes the group the root of the tree.
	 */
	public void addGroup(K parent, K group) {
		// A duplicate name is ignored. A null parent makes the new group the root, replacing any
		// root; an unknown parent falls back to the current root, and with no root yet the group
		// becomes the root.
		if (group != null && !groupMap.containsKey(group)) {
			TreeItem<K> item = new TreeItem<>(group);
			if (parent == null) {
				treeView.setRoot(item);
			} else {
				TreeItem<K> parentItem = groupMap.get(parent);
				if (parentItem == null) {
					parentItem = treeView.getRoot();
				}
				if (parentItem != null) {
					parentItem.getChildren().add(item);
				} else {
					treeView.setRoot(item);
				}
			}
			groupMap.put(group, item);
		}
	}

	/**
	 * Adds a leaf under the given group (the root if the group is unknown), in alphabetical order.
	 */
	public void addLeaf(K parent, K leaf, boolean select) {
		// An existing item for the key is reused and detached from its old parent, so a leaf moves
		// rather than being listed twice; detaching first also keeps binarySearch from finding the
		// item itself.
		if (leaf != null) {
			TreeItem<K> parentItem = parent != null ? groupMap.get(parent) : null;
			if (parentItem == null) {
				parentItem = treeView.getRoot();
			}
			if (parentItem != null) {
				TreeItem<K> item = leafMap.get(leaf);
				if (item == null) {
					item = new TreeItem<>(leaf);
					leafMap.put(leaf, item);
				} else if (item.getParent() != null) {
					item.getParent().getChildren().remove(item);
				}
				// With no equal child, binarySearch returns minus the insertion point minus one.
				// Example: with children [Group, apple, pear] and leaf kiwi it returns -3, which
				// gives index 2.
				int index = Collections.binarySearch(parentItem.getChildren(), item, childOrder);
				parentItem.getChildren().add(index < 0 ? -index - 1 : index, item);
				// Selecting expands the parent, selects the item and scrolls to it, which fires
				// processSelection and loads the table row.
				if (select) {
					parentItem.setExpanded(true);
					treeView.getSelectionModel().select(item);
					treeView.scrollTo(treeView.getRow(item));
				}
			} else if (logger_c.isWarnEnabled()) {
				logger_c.warn("No group for leaf: {}", leaf);
			}
		}
	}

	/**
	 * Removes a leaf.
	 *
	 * @return the removed tree item, or null if there was no such leaf
	 */
	public Object removeLeaf(K leaf) {
		// Groups left empty stay in the tree.
		TreeItem<K> item = leaf != null ? leafMap.remove(leaf) : null;
		if (item != null && item.getParent() != null) {
			item.getParent().getChildren().remove(item);
		}
		return item;
	}

	/**
	 * Expands the given branch (the root if null) down to the given level (the branch is level 0).
	 */
	public void expand(K branch, int startLevel) {
		TreeItem<K> item = branch != null ? groupMap.get(branch) : treeView.getRoot();
		expand(item, startLevel);
	}

	public void expand(TreeItem<K> item, int levels) {
		// Recursion stops at leaves and when the count reaches zero: levels 2 on the root expands
		// it and each child group, but not their children.
		if (item != null && levels > 0 && !item.isLeaf()) {
			item.setExpanded(true);
			for (TreeItem<K> child : item.getChildren()) {
				expand(child, levels - 1);
			}
		}
	}

	public void selectFirstItem() {
		if (treeView.getRoot() != null) {
			treeView.getSelectionModel().selectFirst();
		}
	}

	/**
	 * Sets the preferred widths of the table and of the tree; the split follows.
	 */
	public void modifyTableWidth(double tableWidth, double treeWidth) {
		// The divider is placed at the tree's share of the total: 1200 and 250 give 250/1450,
		// about 0.17. A zero total skips the divider, and the stage, if shown, is resized to the
		// new preferred size.
		tableView.setPrefWidth(tableWidth);
		treeView.setPrefWidth(treeWidth);
		treeRootPane.setPrefWidth(tableWidth + treeWidth);
		if (splitPane != null && tableWidth + treeWidth > 0) {
			splitPane.setDividerPositions(treeWidth / (tableWidth + treeWidth));
		}
		Stage stage = getStage();
		if (stage != null) {
			stage.sizeToScene();
		}
	}

	//
	// private methods
	//

	private Boolean isGroup(TreeItem<K> item) {
		// Identity check, so a leaf item whose text equals a group name is not taken for the
		// group.
		return item != null && groupMap.get(item.getValue()) == item;
	}

	private K getSelectedLeaf() {
		TreeItem<K> item = treeView.getSelectionModel().getSelectedItem();
		return item != null && !isGroup(item) ? item.getValue() : null;
	}

	private void showColumns(boolean group) {
		// Rebuilds only when switching between group and leaf columns, or after a reset to null.
		// Column i reads cell i of the row; sorting is off because the table holds one row.
		if (groupColumnsShown == null || groupColumnsShown != group) {
			tableView.getColumns().clear();
			List<String> names = tableColumnLayout.getColumnNames(group);
			for (int i = 0; i < names.size(); i++) {
				final int index = i;
				TableColumn<L, String> column = new TableColumn<>(names.get(i));
				column.setId(String.valueOf(i));
				column.setCellValueFactory(cdf -> getCell(cdf.getValue(), index));
				column.setSortable(false);
				tableView.getColumns().add(column);
			}
			groupColumnsShown = group;
		}
	}

	private ObservableValue<String> getCell(L line, int index) {
		String text = null;
		// Rows that are not a Line, or that have fewer cells than columns, get a null cell text.
		if (line instanceof Line) {
			List<String> data = ((Line) line).getColumnData();
			if (data != null && index < data.size()) {
				text = data.get(index);
			}
		}
		return new ReadOnlyStringWrapper(text);
	}

	private void processSelection(ObservableValue<? extends TreeItem<K>> ov, TreeItem<K> oldItem, TreeItem<K> newItem) {
		// The table is emptied on every change and refilled with the single row createLine returns
		// for the item's text. An exception from the populator is logged and leaves the table
		// empty. Edit and delete are disabled for a group and when nothing is selected.
		tableView.getItems().clear();
		if (newItem != null && populator != null) {
			boolean group = isGroup(newItem);
			showColumns(group);
			try {
				L line = populator.createLine(String.valueOf(newItem.getValue()));
				if (line != null) {
					tableView.getItems().add(line);
				}
			} catch (Exception e) {
				Utility.logException(e);
			}
		}
		Boolean leafSelected = newItem != null && !isGroup(newItem);
		editButton.setDisable(!leafSelected);
		deleteButton.setDisable(!leafSelected);
	}

	private void processKeystroke(KeyEvent event) {
		if (event.getCode() == KeyCode.DELETE) {
			delete(null);
		} else if (event.getCode() == KeyCode.ENTER) {
			edit(null);
		}
	}

	//
	// handlers
	//

	@FXML
	public void create(ActionEvent event) {
		if (createEventHandler != null) {
			// The populator gets a fresh event with a null source; the button's own event is not
			// passed on.
			createEventHandler.handle(new ActionEvent(null, null));
		}
	}

	@FXML
	public void edit(ActionEvent event) {
		// The selected leaf's text goes to the populator as the event source, which is how the
		// populator finds the object; a group or an empty selection does nothing.
		K leaf = getSelectedLeaf();
		if (leaf != null && editEventHandler != null) {
			editEventHandler.handle(new ActionEvent(leaf.toString(), null));
		}
	}

	@FXML
	public void delete(ActionEvent event) {
		K leaf = getSelectedLeaf();
		if (leaf != null && deleteEventHandler != null) {
			deleteEventHandler.handle(new ActionEvent(leaf.toString(), null));
		}
	}

	@FXML
	public void export(ActionEvent event) {
		if (exportEventHandler != null) {
			// Unlike the other actions, the original event is passed on when there is one.
			exportEventHandler.handle(event != null ? event : new ActionEvent(null, null));
		}
	}

	//
	// lifecycle methods
	//

	@Override
	@FXML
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
		// The populator's event handlers are removed before the link is dropped; the window is
		// then unregistered and its stage closed.
		if (populator instanceof ControllerEventReceiverIf) {
			((ControllerEventReceiverIf) populator).removeEventHandlers();
		}
		populator = null;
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
		return helpReference;
	}

	@Override
	public String getResourceName() {
		return resourceName();
	}

	//
	// static methods
	//

	static String resourceName() {
		return ProvisionIf.getTreeResourceName();
	}

	/**
	 * Opens a tree panel registered under the given instance name.
	 *
	 * @return the panel's controller, or null on failure
	 */
	static ControllerTree<String, ?> launch(String instanceName) {
		// The controller is looked up by the instance name given to create(), so each populator
		// resource gets its own panel; null when the stage could not be created.
		ControllerTree<String, ?> controller = null;
		Stage stage = ControllerIf.create(class_c, title_c, resourceName(), instanceName, null, null, null);
		if (stage != null) {
			controller = ControllerIf.getController(instanceName);
			stage.show();
		}
		return controller;
	}
}
