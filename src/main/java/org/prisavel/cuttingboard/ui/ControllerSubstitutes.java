package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SortEvent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.view.SubstituteLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.ui.artifact.Artifact;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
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
 * Controller class for the Substitutes panel
 * of the CuttingBoard.
 * <P>
 * The ControllerSubstitutes has a static artifact map: {@link #artifactMap}. It includes
 * the {@link TableView} control from the current UI elements. It is updated with each successive
 * instantiation of this class as it is loaded.
 *
 */
public class ControllerSubstitutes implements ControllerIf, ControllerEventReceiverIf {
    /**
     * Resolves to this class itself, so the logger and title follow the class without naming it.
     */
    private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
    private static final String managedObject_c = "Substitutes";

    /**
     * Base screen offset added to every launched panel before tiling; see launch.
     */
    public static final Double firstPanelOffset_c = (double) 600;
    /**
     * Incremented on every new launch and decremented in close only when ResourceManager still
     * held the window, so it drives the tiling offset of the next panel.
     */
    public static Integer instanceCount = 0;

    private Object userData;
    private ContextMenu substitutesTableContextMenu;

    /**
     * Keyed by the table id, which is the same for every instance, so each load replaces the
     * previous entry and the map holds only the latest instance's artifact.
     */
    private static Map<String, Artifact<Substitute, SubstituteLine>> artifactMap = new TreeMap<>();

    private Artifact<Substitute, SubstituteLine> tableArtifact;

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    @FXML
    private Parent substitutesPane;

    @FXML
    private MenuItem addMenuItem, editMenuItem, deleteMenuItem, viewMenuItem, printMenuItem, exportMenuItem, exportGroupMenuItem,
            closeMenuItem, panelMenuItem;

    @FXML
    private Button addButton, editButton, viewButton, printButton;

    @FXML
    private TableView<SubstituteLine> substitutesTableView;

    @FXML
    private TableColumn<SubstituteLine, String> foodCol;
    @FXML
    private TableColumn<SubstituteLine, String> amountCol;
    @FXML
    private TableColumn<SubstituteLine, Integer> idCol;
    @FXML
    private TableColumn<SubstituteLine, String> descriptionCol;
    @FXML
    private TableColumn<SubstituteLine, String> attributesCol;
    @FXML
    private TableColumn<SubstituteLine, String> cookingStylesCol;
    @FXML
    private TableColumn<SubstituteLine, String> annotationCol;

    @Override
    public Parent getRoot() {
        return substitutesPane;
    }

    @Override
    public void setUserData(Object data) {
        // Anything other than a Collection is stored as null, which makes refreshSubstitutesTable
        // clear the table instead of filling it.
        if ((data != null) && (data instanceof Collection<?>)) {
            userData = data;
        } else {
            userData = null;
        }
    }

    public Object getUserData() {
        return userData;
    }

    private static Artifact<Substitute, SubstituteLine> getArtifact(String key) {
        return artifactMap.get(key);
    }

    private static void addArtifact(String key, Artifact<Substitute, SubstituteLine> artifact) {
        artifactMap.put(key, artifact);
    }

    /**
     * @return - the Artifact scoped to the table
     */
    private Artifact<Substitute, SubstituteLine> getTableArtifact() {
        return tableArtifact;
    }

    /**
     * Initialize the UI by wiring up the table to display substitutes.
     * <P>
     * Note that the substitutes to load are passed in as a {@link Collection} via the userData property.
     */
    @FXML
    public void initialize() {
        if (logger_c.isDebugEnabled()) {
	        logger_c.debug("Initializing ...");
        }

        Artifact<Substitute, SubstituteLine> artifact = new Artifact<>(Substitute.class, SubstituteLine.class, Substitute.class,
                logger_c, substitutesTableView);
        // The artifact must exist before refreshSubstitutesTable, the context menu actions and the
        // event handlers use getTableArtifact.
        addArtifact(substitutesTableView.getId(), artifact);
        tableArtifact = artifact;

        // Rows are kept ordered by food; addSubstituteLine and updateSubstituteLine re-sort after
        // every change.
        artifact.addSortOrder(foodCol);

        addButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())));
        addButton.setTooltip(new Tooltip("New " + managedObject_c));
        editButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.WRENCH.getDescription())));
        editButton.setTooltip(new Tooltip("Edit " + managedObject_c));
        viewButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.STETHOSCOPE.getDescription())));
        viewButton.setTooltip(new Tooltip("View " + managedObject_c));
        printButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PRINT.getDescription())));
        printButton.setTooltip(new Tooltip("Print " + managedObject_c));

        foodCol.setCellValueFactory(new PropertyValueFactory<SubstituteLine, String>("food"));
        amountCol.setCellValueFactory(new PropertyValueFactory<SubstituteLine, String>("amount"));
        idCol.setCellValueFactory(new PropertyValueFactory<SubstituteLine, Integer>("index"));
        descriptionCol.setCellValueFactory(new PropertyValueFactory<SubstituteLine, String>("description"));
        attributesCol.setCellValueFactory(new PropertyValueFactory<SubstituteLine, String>("attributes"));
        cookingStylesCol.setCellValueFactory(new PropertyValueFactory<SubstituteLine, String>("cookingStyles"));
        annotationCol.setCellValueFactory(new PropertyValueFactory<SubstituteLine, String>("annotation"));

        substitutesTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Column widths follow the table width
        foodCol.prefWidthProperty().bind(substitutesTableView.widthProperty().multiply(.17));
        // The fractions sum to 0.994, so the columns fill just under the table width; a 1000 px
        // table gives 170 + 80 + 30 + 370 + 90 + 90 + 164 = 994 px.
        amountCol.prefWidthProperty().bind(substitutesTableView.widthProperty().multiply(.08));
        idCol.prefWidthProperty().bind(substitutesTableView.widthProperty().multiply(.03));
        descriptionCol.prefWidthProperty().bind(substitutesTableView.widthProperty().multiply(.37));
        attributesCol.prefWidthProperty().bind(substitutesTableView.widthProperty().multiply(.09));
        cookingStylesCol.prefWidthProperty().bind(substitutesTableView.widthProperty().multiply(.09));
        annotationCol.prefWidthProperty().bind(substitutesTableView.widthProperty().multiply(.164));
        substitutesTableView.setEditable(true);

        initializeSubstituteContextMenu();

        substitutesTableView.setContextMenu(substitutesTableContextMenu);

        // The fill is deferred with runLater, so it reads userData when the runnable runs on the
        // FX thread, not at this point.
        refreshSubstitutesTable();

        // Each row opens the food panel on double click
        substitutesTableView.setRowFactory(tv -> produceTableRow(tv));

        // Intercept the DELETE key
        substitutesTableView.setOnKeyPressed(event -> processKeystroke(event));

        // Sorting the table discards the current row selection
        substitutesTableView.setOnSort(event -> processTableColumnSort(event));

        // processEvent(AppEvent) will handle database and food events
        // and the calls to update data etc. will all be handled there.
        addEventHandlers();
    }

    /**
     * Initialize the context menu for the {@link #substitutesTableView}.
     */
    private void initializeSubstituteContextMenu() {
        MenuItem addSubstituteMenuItem = new MenuItem("Add");
        addSubstituteMenuItem.setOnAction(this::addSubstitute);

        MenuItem editSubstituteMenuItem = new MenuItem("Edit");
        editSubstituteMenuItem.setOnAction(this::editSubstitute);

        MenuItem deleteSubstituteMenuItem = new MenuItem("Delete");
        deleteSubstituteMenuItem.setOnAction(this::deleteSubstitute);

        MenuItem viewSubstituteMenuItem = new MenuItem("View");
        viewSubstituteMenuItem.setOnAction(this::viewSubstituteCard);

        MenuItem printSubstituteMenuItem = new MenuItem("Print");
        printSubstituteMenuItem.setOnAction(this::printSubstitute);

        MenuItem exportSubstituteMenuItem = new MenuItem("Export");
        exportSubstituteMenuItem.setOnAction(this::exportSubstitute);

        MenuItem exportGroupSubstituteMenuItem = new MenuItem("Export as Group");
        exportGroupSubstituteMenuItem.setOnAction(this::exportSubstitutes);

        substitutesTableContextMenu = new ContextMenu();
        substitutesTableContextMenu.getItems().addAll(addSubstituteMenuItem, editSubstituteMenuItem, deleteSubstituteMenuItem, new SeparatorMenuItem(),
                viewSubstituteMenuItem, printSubstituteMenuItem, exportSubstituteMenuItem, exportGroupSubstituteMenuItem);
    }

    /**
     * Collect the selected {@link Substitute}s as {@link Pdfable} objects, keeping only the first
     * one for each food.
     * @return - selected Pdfable objects from the {@link #substitutesTableView}
     */
    public List<Pdfable> getSelected() {
        // The map only records which food descriptors were seen; the returned list keeps selection
        // order. put returns null only for the first line of a food, so later substitutes of the
        // same food are dropped. Descriptors must not be null, since a TreeMap with natural
        // ordering rejects null keys.
        Map<String, Pdfable> singleSubPerFoodPdfables = new TreeMap<>();
        List<Pdfable> pdfables = getTableArtifact().getSelectedManaged().stream()
                .filter(p -> singleSubPerFoodPdfables.put(p.getFoodDescriptor(), p) == null)
                .collect(Collectors.toList());
        return pdfables;
    }

    /**
     * {@link EventHandler} to intercept the DEL key to remove the selected {@link SubstituteLine}
     * @param event - {@link KeyEvent}
     */
    private void processKeystroke(KeyEvent event) {
        Object source = event.getSource();
        if (source instanceof TableView<?>) {
            @SuppressWarnings("unchecked") TableView<SubstituteLine> tv = (TableView<SubstituteLine>) source;
            if (tv != null) {
                // The focused item is used only for logging; deleteSubstitute acts on every
                // selected row.
                SubstituteLine sl = tv.getSelectionModel().getSelectedItem();
                KeyCode key = event.getCode();
                if (key == KeyCode.DELETE) {
                    if (sl != null && logger_c.isWarnEnabled()) {
			            logger_c.warn("Selected Substitute: {}", sl.getDescriptor());
                    }
                    deleteSubstitute();
                }
            }

        }
    }

    /**
     * {@link EventHandler} to force a possibly dirty set of table row selection to be discarded
     * when the table is sorted.
     * @param event - {@link SortEvent} object
     */
    private void processTableColumnSort(SortEvent<TableView<SubstituteLine>> event) {
        // After a sort the selected indices no longer point to the rows the user picked, so the
        // selection is dropped entirely.
        substitutesTableView.getSelectionModel().clearSelection();
    }

    /**
     * The row factory for the {@link SubstituteLine} structure. A double click opens the food panel.
     * @param tv - {@link TableView} used as the matrix for the operation
     * @return - the {@link TableRow} {@link Object} under construction
     */
    private TableRow<SubstituteLine> produceTableRow(TableView<SubstituteLine> tv) {
        final TableRow<SubstituteLine> row = new TableRow<>();

        row.setOnMouseClicked(event -> {
            // Ignore clicks on empty rows.

            if (!row.isEmpty() && (event.getButton() == MouseButton.PRIMARY)) {
                SubstituteLine sl = row.getItem();
                int numClicks = event.getClickCount();
                // Exactly two clicks; a triple click reports a count of 3 and opens nothing.
                if (numClicks == 2) {
                    invokeFoodPanel(sl.getFood());
                }
            }
        });
        return row;
    }

    /**
     * Given a {@link Collection} of {@link Substitute}s passed in via the {@link #getUserData()} object,
     * fill the {@link #substitutesTableView}; otherwise clear it.
     */
    @SuppressWarnings("unchecked")
    private void refreshSubstitutesTable() {
        Platform.runLater(() -> {
            Artifact<Substitute,SubstituteLine> artifact = getTableArtifact();
            Object userData = getUserData();
            // Every element must be a Substitute, or the cast in map throws ClassCastException;
            // sorted relies on Substitute's natural order.
            if ( userData != null  && userData instanceof Collection<?> ) {
                Collection<?> collection = (Collection<?>)userData;
                artifact.setAllManaged( collection.stream().map(o -> (Substitute) o).sorted().toList() );
            }
            else {
                artifact.clearAllManaged();
            }
            artifact.refreshAll();
        });
    }

    /**
     * Consume the event then call close
     * @param event - {@link Event} to consume
     */
    @Override
    @FXML
    public void close(Event event) {
        try {
            event.consume();
            // The event is consumed first so no other handler acts on it after the panel closes.
            close(); // no args
        }
        catch(Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Close this panel
     */
    @Override
    public void close() {
        // Handlers are detached before the window is removed so no event arrives for a closed
        // panel.
        removeEventHandlers();
        String instanceName = getInstanceName();
        // The count only drops when a window was actually registered, so a second close call
        // leaves it unchanged.
        if ( ResourceManager.removeWindow(instanceName) != null ) {
            instanceCount--;
        }
        closeStage();
    }

    /**
     * Add all relevant events the underlying event receiver has
     */
    @Override
    public void addEventHandlers() {
        Lighthouse lh = Lighthouse.getInstance();
        lh.addEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
        lh.addEventHandler(AppEvent.FOOD_EVENT_TYPE, this::processEvent);
    }

    /**
     * Remove all relevant events the underlying event receiver has
     */
    @Override
    public void removeEventHandlers() {
        Lighthouse lh = Lighthouse.getInstance();
        lh.removeEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
        lh.removeEventHandler(AppEvent.FOOD_EVENT_TYPE, this::processEvent);
    }

    @Override
    public void processEvent(AppEvent e) {
        EventType<? extends Event> eventType = e.getEventType();
        // Each event is handled once for this controller type; the flag is set only in handled
        // cases, so events with a null collection or an unhandled type stay unprocessed.
        if ( !e.isProcessed(ControllerEnum.Substitutes_c) ) {
            Collection<?> ms = e.getCollection();
            if ( ms != null ) {
                if (logger_c.isDebugEnabled()) {
                    logger_c.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size()));
                }
                // Every case forwards only elements that are Food; other element types in the
                // collection are skipped.
                AppEventEnum type = AppEventEnum.get(eventType.getName());
                switch (type) {
                    case FoodAdded_c -> {
                        ms.forEach(m -> {
                            if ( Food.class.isAssignableFrom(m.getClass()) ) {
                                addData(m);
                            }
                        });
                        e.setProcessed(ControllerEnum.Substitutes_c, true);
                    }
                    case FoodChanged_c, FoodsChanged_c -> {
                        ms.forEach(m -> {
                            if ( Food.class.isAssignableFrom(m.getClass()) ) {
                                updateData(m);
                            }
                        });
                        e.setProcessed(ControllerEnum.Substitutes_c, true);
                    }
                    case FoodRemoved_c -> {
                        ms.forEach(m -> {
                            if ( Food.class.isAssignableFrom(m.getClass()) ) {
                                removeData(m);
                            }
                        });
                        e.setProcessed(ControllerEnum.Substitutes_c, true);
                    }
                    case SubstituteAdded_c -> {
                        ms.forEach(m -> {
                            if ( Food.class.isAssignableFrom(m.getClass()) ) {
                                addData(m);
                            }
                        });
                        e.setProcessed(ControllerEnum.Substitutes_c, true);
                    }
                    case SubstituteChanged_c, SubstitutesChanged_c -> {
                        ms.forEach(m -> {
                            if ( Food.class.isAssignableFrom(m.getClass()) ) {
                                updateData(m);
                            }
                        });
                        e.setProcessed(ControllerEnum.Substitutes_c, true);
                    }
                    case SubstituteRemoved_c -> {
                        ms.forEach(m -> {
                            if ( Food.class.isAssignableFrom(m.getClass()) ) {
                                removeData(m);
                            }
                        });
                        e.setProcessed(ControllerEnum.Substitutes_c, true);
                    }
                    default -> {
                        if (logger_c.isDebugEnabled()) {
                            logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType));
                        }
                    }
                }
            }
        }
    }

    /**
     * Add the substitutes of a {@link Food}, or a single {@link Substitute}, to the table.
     * @param m - the Object to add to the scene.
     * @return - success or failure
     * @param <M> - added {@link Object}
     */
    @Override
    public <M> Boolean addData(M m) {
        // Types other than Food and Substitute are ignored and still report TRUE; for a Food the
        // result is FALSE if any of its substitutes fails.
        Boolean success = Boolean.TRUE;
        if ( m instanceof Food ) {
            Food f = (Food)m;
            for ( Substitute s : f.getSubstituteCollection() ) {
                if ( !addSubstituteLine(s) ) {
                    success = Boolean.FALSE;
                }
            }
        }
        else if ( m instanceof Substitute ) {
            success = addSubstituteLine( (Substitute)m );
        }
        return success;
    }

    private Boolean addSubstituteLine(Substitute s) {
        // Null is the only failure; a substitute already present counts as success and leaves the
        // table untouched.
        Boolean success = Boolean.FALSE;
        if ( s != null ) {
            Artifact<Substitute,SubstituteLine> artifact = getTableArtifact();
            if ( !artifact.exists(s) ) {
                SubstituteLine line = artifact.addManaged(s);
                // Sorting before scrolling makes the scroll land on the line's final position.
                artifact.sort();
                artifact.scrollTo(line);
                success = Boolean.TRUE;
            }
            else {
                success = Boolean.TRUE;
            }
        }
        return success;
    }

    /**
     * Update the substitutes of a {@link Food}, or a single {@link Substitute}, in the table.
     * @param m - the updated {@link Object} to add to the scene.
     * @return - success or failure
     * @param <M> - updated {@link Object}
     */
    @Override
    public <M> Boolean updateData(M m) {
        Boolean success = Boolean.TRUE;
        if ( m instanceof Food ) {
            Food f = (Food)m;
            // All lines of the food are removed first, so every substitute in the loop is missing
            // and updateSubstituteLine re-adds it; lines for substitutes no longer on the food do
            // not come back.
            success = removeSubstituteLines(f);
            for ( Substitute s : f.getSubstituteCollection() ) {
                // A failed substitute turns the result to FALSE, but a successful loop never
                // resets a FALSE from the removal.
                if ( !updateSubstituteLine(s) ) {
                    success = Boolean.FALSE;
                }
            }
        }
        else if ( m instanceof Substitute ) {
            success = updateSubstituteLine( (Substitute)m );
        }
        return success;
    }

    private Boolean updateSubstituteLine(Substitute s) {
        Boolean success = Boolean.FALSE;
        if ( s != null ) {
            Artifact<Substitute,SubstituteLine> artifact = getTableArtifact();
            // An absent substitute is added instead of updated, so updates also act as inserts.
            if ( artifact.exists(s) ) {
                SubstituteLine line = artifact.updateManaged(s);
                // A null line from updateManaged reports failure and skips the refresh, sort and
                // scroll.
                if ( line != null ) {
                    artifact.refreshAll();
                    artifact.sort();
                    artifact.scrollTo(line);
                    success = Boolean.TRUE;
                }
            }
            else {
                success = addSubstituteLine(s);
            }
        }
        return success;
    }

    /**
     * Remove the substitutes of a {@link Food}, or a single {@link Substitute}, from the table.
     * @param m - the Object to remove from the scene.
     * @return - success or failure
     * @param <M> - {@link Object} removed
     */
    @Override
    public <M> Boolean removeData(M m) {
        Boolean success = Boolean.TRUE;
        if ( m instanceof Food ) {
            Food f = (Food)m;
            success = removeSubstituteLines(f);
        }
        else if ( m instanceof Substitute ) {
            success = removeSubstituteLine( (Substitute)m );
        }
        return success;
    }

    private Boolean removeSubstituteLine(Substitute s) {
        // Always TRUE, also for null or for a substitute not in the table.
        Boolean success = Boolean.TRUE;
        if ( s != null ) {
            Artifact<Substitute,SubstituteLine> artifact = getTableArtifact();
            artifact.removeManaged(s);
        }
        return success;
    }

    private Boolean removeSubstituteLines(Food f) {
        Boolean success = Boolean.TRUE;
        if ( f != null ) {
            Artifact<Substitute,SubstituteLine> artifact = getTableArtifact();
            // Lines are matched by the food column text against the food descriptor and collected
            // into a list first, so the artifact's lines are not changed while they are being
            // streamed.
            List<SubstituteLine> sls = artifact.getLines()
                    .stream()
                    .filter(line -> line.getFood().equals(f.getDescriptor()))
                    .collect(Collectors.toList());
            for ( SubstituteLine sl : sls ) {
                if ( !removeSubstituteLine(sl.getManaged()) ) {
                    success = Boolean.FALSE;
                }
            }
        }
        else {
            // A null food is the only case reported as failure.
            success = Boolean.FALSE;
        }
        return success;
    }

    @Override
    public Boolean updateData(WorkOrder workOrder) {
        String oldDescriptor = workOrder.getOldDescriptor();
        // The work order must carry a Substitute, or the cast throws ClassCastException.
        Substitute food = (Substitute)workOrder.getObject();
        Artifact<Substitute,SubstituteLine> artifact = getTableArtifact();
        // The line is found by the descriptor held before the change, since the substitute may
        // already carry a new one.
        SubstituteLine line = artifact.replaceLine(oldDescriptor, food);
        artifact.scrollTo(line);
        return Boolean.TRUE;
    }

    @FXML
    private void addSubstitute(ActionEvent event) {
        try {
            // Null asks the food panel for a new food.
            invokeFoodPanel(null);
        }
        catch(Exception e) {
            Utility.logException(e);
        }
    }

    @FXML
    private void editSubstitute(ActionEvent event) {
        // One food panel is opened per selected substitute; substitutes without a food are
        // skipped.
        getTableArtifact().getSelectedManaged().stream()
                .forEach(s -> {
                    Food f = s.getFood();
                    if ( f != null ) {
                        invokeFoodPanel(f.getDescriptor());
                    }
                } );
    }

    @FXML
    private void deleteSubstitute(ActionEvent event) {
        try {
            deleteSubstitute();
        }
        catch(Exception e) {
            Utility.logException(e);
        }
    }

    @FXML
    private void viewSubstituteCard(ActionEvent event) {
        try {
            // Viewing opens the same food panels as editing.
            editSubstitute(event);
        }
        catch(Exception e) {
            Utility.logException(e);
        }
    }

    @FXML
    public void printSubstitute(ActionEvent event) {
        // getSelected keeps one substitute per food, so only the first selected substitute of each
        // food is printed.
        Pdfable.create( getSelected(), UiUtility.DestinationEnum.PRINTER, null, Preference.getInstance().isOutputConsolidatedPdfFile() );
    }

    @FXML
    private void exportSubstitute(ActionEvent event) {
        try {
            // Only PDF is offered for export.
            Collection<UiUtility.FormatEnum> allowedFormats = new ArrayList<>( List.of(UiUtility.FormatEnum.PDF) );
            Exportable.write(getSelected(), null, allowedFormats);
        }
        catch(Exception e) {
            Utility.logException(e);
        }
    }

    @FXML
    private void exportSubstitutes(ActionEvent event) {
        try {
            Collection<UiUtility.FormatEnum> allowedFormats = new ArrayList<>( List.of(UiUtility.FormatEnum.PDF) );
            // Same as exportSubstitute except that true is passed where the single export passes
            // null.
            Exportable.write(getSelected(), true, allowedFormats);
        }
        catch(Exception e) {
            Utility.logException(e);
        }
    }

    @Override
    public String getHelpReference() {
        return "#Substitutes Panel"; // # for anchor
    }

    @Override
    public String getResourceName() {
        return resourceName();
    }

    @Override
    @FXML
    public void help(ActionEvent event) {
        ControllerHelp.launch(getHelpReference());
    }

    /**
     * Given the selected rows in the {@link #substitutesTableView}, discard the {@link Substitute}
     * referenced in each {@link SubstituteLine} structure, remove the line and commit.
     */
    private void deleteSubstitute() {
        // Each line is removed and committed only when discardAndNotify returns true; lines whose
        // discard fails stay in the table. A null selection list deletes nothing.
        Artifact<Substitute,SubstituteLine> artifact = getTableArtifact();
        List<SubstituteLine> substituteLines = artifact.getSelectedItems();
        if ( substituteLines != null ) {
            for ( SubstituteLine sl : substituteLines ) {
                Substitute substitute = sl.getManaged();
                if ( substitute != null ) {
                    if ( substitute.discardAndNotify() ) {
                        artifact.removeLine(sl);
                        // The commit runs once per deleted line, not once for the whole batch.
                        commit();
                    }
                }
            }
        }
    }

    /**
     * Launch the {@link ControllerFood} panel for the given food.
     * @param foodName - descriptor of the food, or null for a new one
     */
    private void invokeFoodPanel(String foodName) {
        ControllerFood.launch(foodName);
    }

    static String resourceName() {
        return ProvisionIf.getSubstitutesResourceName();
    }

    /**
     * Launch the {@link ControllerSubstitutes} panel with a key of {@link String} and an optional {@link Collection}
     * of substitutes. This {@link Collection} becomes the {@link #getUserData()} of the constructed panel;
     * when it is null, all substitutes are shown.
     * @param descriptor - descriptor for the instance of the {@link ControllerIf}
     * @param substitutes - the {@link Collection} of {@link Substitute}s with which to initialize the panel
     */
    static void launch(String descriptor, Collection<? extends Substitute> substitutes) {

        String resourceName_c = resourceName();
        // The same instance name is built in getController, so both must use the same resource
        // name and descriptor.
        String instanceName_c = ControllerIf.createInstanceName(resourceName(), descriptor);

        // An already open panel is only brought to front; the given substitutes are not applied to
        // it and the count is not changed.
        if ( !ResourceManager.isWindowActive(instanceName_c) ) {

            // A null collection means all substitutes.
            Collection<? extends Substitute> collection = substitutes == null ? Substitute.getAll() : substitutes;

            String title = title_c;
            if ( Strings.isNotBlank(descriptor) ) {
                // The descriptor is appended directly to the title without a separator; a blank
                // one leaves the plain title.
                title += descriptor;
            }
            // The count is raised before the offset is computed, so the first panel is already
            // shifted by one tile: offset = 1 × stageTiledOffset_c + 600.
            instanceCount++;

            Double offset =  (instanceCount * ControllerIf.stageTiledOffset_c) + firstPanelOffset_c;
            Stage stage = ControllerIf.create(class_c,
                    title, resourceName_c, instanceName_c,
                    null, collection, offset);
            stage.show();
        }
        else {
            ControllerIf.toFront(instanceName_c);
        }
    }

    /**
     * Obtain a reference to the launched controller by referencing the launch key.
     *
     * @param descriptor - descriptor of the launched instance
     * @return {@link ControllerSubstitutes} {@link Object}
     */
    public static ControllerSubstitutes getController(String descriptor) {
        String instanceName_c = ControllerIf.createInstanceName(resourceName(), descriptor);
        // Returns whatever ResourceManager holds under this name, cast to this class.
        return (ControllerSubstitutes)ResourceManager.getController(instanceName_c);
    }
}
