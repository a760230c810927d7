/*
 * Shows the cooking reference's retention factors, yield factors and food groups in three tables,
 * each fed through its own Artifact. refresh reloads all three from the CookingReference singleton
 * and sets the reference label for the selected tab. Double-clicking a row, or using the context
 * menu item, fires RETENTION_FACTOR_SELECTED or YIELD_FACTOR_SELECTED with the selected factors
 * for other panels to pick up. Change events reach the panel through one static handler registered
 * by initializeStatic. That handler finds the open panel by resource name and calls processEvent,
 * which refreshes. updateData and removeData change single entries in the matching table.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.view.CrRetentionFactorLine;
import org.prisavel.cuttingboard.contexts.view.NcFactorLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.ReferenceIf;
import org.prisavel.cuttingboard.model.cooking.CookingReference;
import org.prisavel.cuttingboard.model.cooking.CrFactor;
import org.prisavel.cuttingboard.model.cooking.FoodGroup;
import org.prisavel.cuttingboard.model.cooking.RetentionFactor;
import org.prisavel.cuttingboard.model.cooking.YieldFactor;
import org.prisavel.cuttingboard.ui.artifact.Artifact;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the USDA cooking reference: nutrient retention factors, yield factors and food groups.
 * Selected factors can be handed to the nutrition construction panel.
 */
public class ControllerCookingReference implements ControllerIf, ControllerEventReceiverIf {
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);

	@FXML private AnchorPane cookingReferenceRootPane;
	@FXML private TabPane tabPane;
	@FXML private Tab retentionTab, yieldTab, foodGroupTab;
	@FXML private Label referencesLabel;

	@FXML private TableView<CrRetentionFactorLine> retentionTableView;
	@FXML private TableColumn<CrRetentionFactorLine, Text> rfFoodGroupCol;
	@FXML private TableColumn<CrRetentionFactorLine, Text> rfDescriptorCol;
	@FXML private TableColumn<CrRetentionFactorLine, Text> rfCookingMethodCol;
	@FXML private TableColumn<CrRetentionFactorLine, Text> rfNutrientFactorsCol;
	@FXML private TableColumn<CrRetentionFactorLine, String> rfNotesCol;

	@FXML private TableView<NcFactorLine> yieldTableView;
	@FXML private TableColumn<NcFactorLine, String> yfFoodGroupCol;
	@FXML private TableColumn<NcFactorLine, String> yfDescriptorCol;
	@FXML private TableColumn<NcFactorLine, String> yfAnnotationCol;

	@FXML private TableView<NcFactorLine> foodGroupTableView;
	@FXML private TableColumn<NcFactorLine, String> fgFoodGroupCol;
	@FXML private TableColumn<NcFactorLine, String> fgDescriptorCol;

	/**
	 * The three artifacts hold the rows behind the three tables. refresh replaces their contents
	 * wholesale, and updateData and removeData change single entries.
	 */
	private Artifact<CrFactor, CrRetentionFactorLine> retentionArtifact;
	private Artifact<CrFactor, NcFactorLine> yieldArtifact;
	private Artifact<CrFactor, NcFactorLine> foodGroupArtifact;

	/**
	 * One method reference is kept in a static field, so the same handler instance is registered
	 * for all three event types whether or not a panel is open.
	 */
	private static final EventHandler<AppEvent> staticEventHandler_c = ControllerCookingReference::processEventStatic;

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	@Override
	public Parent getRoot() {
		return cookingReferenceRootPane;
	}

	@Override
	public void setUserData(Object data) {
	}

	@FXML
	public void initialize() {
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("Initializing ...");
		}
		// The artifacts must exist before refresh runs at the end of initialize, which fills them.
		retentionArtifact = new Artifact<>(RetentionFactor.class, CrRetentionFactorLine.class, RetentionFactor.class, logger_c, retentionTableView, retentionTab);
		yieldArtifact = new Artifact<>(YieldFactor.class, NcFactorLine.class, CrFactor.class, logger_c, yieldTableView, yieldTab);
		foodGroupArtifact = new Artifact<>(FoodGroup.class, NcFactorLine.class, CrFactor.class, logger_c, foodGroupTableView, foodGroupTab);

		// PropertyValueFactory resolves each name by reflection against the line class's getters
		// or property methods. A name that does not match leaves the column's cells empty instead
		// of failing.
		rfFoodGroupCol.setCellValueFactory(new PropertyValueFactory<>("foodGroupDescriptor"));
		rfDescriptorCol.setCellValueFactory(new PropertyValueFactory<>("rfDescriptor"));
		rfCookingMethodCol.setCellValueFactory(new PropertyValueFactory<>("cookingMethod"));
		rfNutrientFactorsCol.setCellValueFactory(new PropertyValueFactory<>("nutrientFactors"));
		rfNotesCol.setCellValueFactory(new PropertyValueFactory<>("notes"));
		yfFoodGroupCol.setCellValueFactory(new PropertyValueFactory<>("foodGroup"));
		yfDescriptorCol.setCellValueFactory(new PropertyValueFactory<>("descriptor"));
		yfAnnotationCol.setCellValueFactory(new PropertyValueFactory<>("annotation"));
		fgFoodGroupCol.setCellValueFactory(new PropertyValueFactory<>("foodGroup"));
		fgDescriptorCol.setCellValueFactory(new PropertyValueFactory<>("descriptor"));

		retentionArtifact.addSortOrder(rfFoodGroupCol);
		retentionArtifact.addSortOrder(rfDescriptorCol);
		yieldArtifact.addSortOrder(yfFoodGroupCol);
		yieldArtifact.addSortOrder(yfDescriptorCol);
		foodGroupArtifact.addSortOrder(fgDescriptorCol);

		// Multiple selection lets several factors go out in one event. The food group table keeps
		// TableView's default single selection and has no hand-over action.
		retentionTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		yieldTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// A double-click on a row runs the same handler as the context menu item for that table.
		retentionTableView.setRowFactory(tv -> produceTableRow(tv, this::selectRetentionFactors));
		yieldTableView.setRowFactory(tv -> produceTableRow(tv, this::selectYieldFactors));

		MenuItem useRfMenuItem = new MenuItem("Use in Nutrition Construction");
		useRfMenuItem.setOnAction(this::selectRetentionFactors);
		retentionTableView.setContextMenu(new ContextMenu(useRfMenuItem));
		MenuItem useYfMenuItem = new MenuItem("Use in Nutrition Construction");
		useYfMenuItem.setOnAction(this::selectYieldFactors);
		yieldTableView.setContextMenu(new ContextMenu(useYfMenuItem));

		// The label follows tab switches here, and refresh sets it for whichever tab is selected
		// at load time.
		tabPane.getSelectionModel().selectedItemProperty().addListener((ov, was, now) -> updateReferences(now));

		refresh();
		addEventHandlers();
	}

	private <L> TableRow<L> produceTableRow(TableView<L> tv, EventHandler<ActionEvent> doubleClickAction) {
		final TableRow<L> row = new TableRow<>();
		row.setOnMouseClicked(event -> {
			// Empty filler rows below the data are ignored, and only a primary-button click with a
			// count of exactly 2 acts. A triple click has a count of 3 and does nothing.
			if (!row.isEmpty() && event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
				// A fresh ActionEvent is passed because the selection handlers do not read their
				// event argument.
				doubleClickAction.handle(new ActionEvent());
			}
		});
		return row;
	}

	/**
	 * Reloads the tables from the cooking reference.
	 */
	public void refresh() {
		CookingReference cr = CookingReference.getInstance();
		retentionArtifact.setAllManaged(new ArrayList<>(cr.getRetentionFactors().values()));
		yieldArtifact.setAllManaged(new ArrayList<>(cr.getYieldFactors().values()));
		// US and EU food groups are merged into one list, US entries first, and shown in the
		// single food group table.
		List<CrFactor> groups = new ArrayList<>(cr.getFoodGroupsUs().values());
		groups.addAll(cr.getFoodGroupsEu().values());
		foodGroupArtifact.setAllManaged(groups);
		updateReferences(tabPane.getSelectionModel().getSelectedItem());
	}

	// shows the sources of the factors of the selected tab
	private void updateReferences(Tab tab) {
		StringBuilder sb = new StringBuilder();
		// Only the retention and yield tabs have sources to show. The food group tab, or no
		// selection, leaves the label empty.
		if (tab == retentionTab || tab == yieldTab) {
			Collection<ReferenceIf.Reference> references = CookingReference.getInstance().getReferences(
				tab == retentionTab ? ReferenceIf.FactorEnum.Retention_c : ReferenceIf.FactorEnum.Yield_c);
			if (references != null) {
				// Sources are joined as "author, title; author, title".
				references.forEach(r -> sb.append(sb.length() > 0 ? "; " : "").append(r.author()).append(", ").append(r.title()));
			}
		}
		referencesLabel.setText(sb.toString());
	}

	@FXML
	public void selectRetentionFactors(ActionEvent event) {
		List<CrFactor> factors = retentionArtifact.getSelectedManaged();
		// Nothing is fired when the selection is empty.
		if (!factors.isEmpty()) {
			ControllerIf.fireEvent(AppEvent.RETENTION_FACTOR_SELECTED, factors);
		}
	}

	@FXML
	public void selectYieldFactors(ActionEvent event) {
		List<CrFactor> factors = yieldArtifact.getSelectedManaged();
		if (!factors.isEmpty()) {
			ControllerIf.fireEvent(AppEvent.YIELD_FACTOR_SELECTED, factors);
		}
	}

	@FXML
	public void export(ActionEvent event) {
		try {
			// An empty qualifier is passed to the export. The status message is posted whatever
			// the outcome, and exceptions are only logged.
			Exportable.ExportStatus status = CookingReference.exportAllComponents("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	//
	// event methods
	//

	public static void initializeStatic() {
		// These registrations carry all change handling for this panel, which is why
		// addEventHandlers and removeEventHandlers have nothing to do.
		Lighthouse lh = Lighthouse.getInstance();
		lh.addEventHandler(AppEvent.COOKING_REFERENCES_CHANGED, staticEventHandler_c);
		lh.addEventHandler(AppEvent.RETENTION_FACTORS_CHANGED, staticEventHandler_c);
		lh.addEventHandler(AppEvent.YIELD_FACTORS_CHANGED, staticEventHandler_c);
	}

	// hands reference changes to the open panel, if any
	private static void processEventStatic(AppEvent e) {
		// getController returns null while no window is open, in which case the event is only
		// traced.
		ControllerCookingReference c = getController();
		if (c != null) {
			c.processEvent(e);
		} else if (logger_c.isTraceEnabled()) {
			logger_c.trace("No panel open for {}", e.getEventType());
		}
	}

	@Override
	public void processEvent(AppEvent appEvent) {
		EventType<? extends Event> eventType = appEvent.getEventType();
		// The processed mark, keyed by this controller, keeps the same event from triggering a
		// second refresh.
		if (!appEvent.isProcessed(ControllerEnum.CookingReference_c)) {
			AppEventEnum type = AppEventEnum.get(eventType.getName());
			switch (type) {
				// All three change events lead to a full reload rather than to edits of single
				// rows.
				case CookingReferencesChanged_c, RetentionFactorsChanged_c, YieldFactorsChanged_c -> {
					refresh();
					appEvent.setProcessed(ControllerEnum.CookingReference_c, true);
				}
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
		// Additions take the same path as updates.
		return updateData(m);
	}

	@Override
	public <M> Boolean updateData(M m) {
		Boolean success = Boolean.TRUE;
		// Any object that is not a RetentionFactor, YieldFactor or FoodGroup leaves the tables
		// untouched and returns FALSE.
		if (m instanceof RetentionFactor rf) {
			retentionArtifact.updateManaged(rf);
		} else if (m instanceof YieldFactor yf) {
			yieldArtifact.updateManaged(yf);
		} else if (m instanceof FoodGroup fg) {
			foodGroupArtifact.updateManaged(fg);
		} else {
			success = Boolean.FALSE;
		}
		return success;
	}

	@Override
	public <M> Boolean removeData(M m) {
		Boolean success = Boolean.TRUE;
		if (m instanceof RetentionFactor rf) {
			retentionArtifact.removeManaged(rf);
		} else if (m instanceof YieldFactor yf) {
			yieldArtifact.removeManaged(yf);
		} else if (m instanceof FoodGroup fg) {
			foodGroupArtifact.removeManaged(fg);
		} else {
			success = Boolean.FALSE;
		}
		return success;
	}

	@Override
	public Boolean updateData(WorkOrder workOrder) {
		// The work order is not inspected; every call reloads all three tables.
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
			event.consume();
			close();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void close() {
		// Handlers are removed first, then the window is deregistered so a later launch opens a
		// new one, and last the stage is closed.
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
		return "#Nutrition Construction Panel";
	}

	@Override
	public String getResourceName() {
		return resourceName();
	}

	//
	// static methods
	//

	static String resourceName() {
		return ProvisionIf.getCookingReferenceResourceName();
	}

	static void launch() {
		String resourceName = resourceName();
		// Only one window exists per resource name, so a second launch brings the open one to the
		// front.
		if (!ResourceManager.isWindowActive(resourceName)) {
			Stage stage = ControllerIf.create(class_c, title_c, resourceName, null, null, null, null);
			if (stage != null) {
				stage.show();
			}
		} else {
			ControllerIf.toFront(resourceName);
		}
	}

	/**
	 * Returns null when the panel is not open, so callers must check, as processEventStatic does.
	 */
	public static ControllerCookingReference getController() {
		return ControllerIf.getController(resourceName());
	}
}
