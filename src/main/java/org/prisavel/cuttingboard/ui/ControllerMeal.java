/*
 * Drives one JavaFX window for editing a single Meal through its MealData request: setUserData
 * binds the meal and request, and the deferred initialize body wires the toolbar, a one-row totals
 * table and an editable servings table, then loads the lines. Cell edits and serving adds or
 * deletes change the request, recalculate nutrition, fire a MEAL_PROPOSAL event and mark the
 * request changed. A static handler registered on Lighthouse receives database, meal and recipe
 * events. It recalculates and saves affected meals that no open window is editing, then forwards
 * each event to every open window's processEvent. The static stock tracks open windows by instance
 * name: launch opens a window or brings it to the front, and close saves or rolls back before
 * removing it.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.MealData;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.contexts.requests.ServingData;
import org.prisavel.cuttingboard.contexts.view.AmountLineIf;
import org.prisavel.cuttingboard.contexts.view.EdibleLineIf;
import org.prisavel.cuttingboard.contexts.view.MealLine;
import org.prisavel.cuttingboard.contexts.view.ServingLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.configuration.MealCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.model.meal.Serving;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.ui.artifact.Stock;
import org.prisavel.cuttingboard.ui.definitions.ControllerDescriptorDef;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerManagedObjectIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.ManagedIdEnum;
import org.prisavel.cuttingboard.ui.utility.SuperComboBox;
import org.prisavel.cuttingboard.ui.utility.TableCellSuperComboBox;
import org.prisavel.cuttingboard.ui.utility.TextField3TableCell;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Silences every compiler warning for the class, including the unchecked casts from generic data
 * requests and event collections.
 */
@SuppressWarnings("ALL")
public final class ControllerMeal implements ControllerIf, ControllerEventReceiverIf, ControllerManagedObjectIf {

    /**
     * The lookup returns this controller's own class object; it names the logger, derives the
     * window title and is handed to ControllerIf.create in launch.
     */
    private static final Class<Meal> class_c = (Class<Meal>) MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(ControllerMeal.class_c);

    /**
     * Computed once at class load from class_c, so all windows share the same title.
     */
    public final static String title_c = UiUtility.getTitleFromUiClassName(class_c);

    /**
     * Added in launch to the per-instance offset that stock returns, so every window is placed at
     * least this far from the stock's base position.
     */
    public static final Double firstPanelOffset_c = 200.0;

    /**
     * Static registry shared by every open meal window and keyed by instance name. launch adds to
     * it, close removes from it, updateData refreshes the stored request, and processEventStatic
     * walks its managed objects to reach each open controller.
     */
    protected static Stock<MealCoIf,String,Object> stock = new Stock<>();

    /**
     * Stays false until the deferred initialize body has finished loading; moChanged ignores calls
     * while it is false, so filling the tables never marks the request as changed.
     */
    private Boolean initialized;
    private final ObjectProperty<Button> defaultButton_c = new SimpleObjectProperty<>();
    private final StringProperty defaultButtonPreviousStyle_c = new SimpleStringProperty();

    /**
     * The managed meal and its edit request are set together by setUserData and updateData and
     * cleared together by reset; most instance methods dereference dr without a null check.
     */
    private Meal meal;
    private MealData dr;

    /**
     * Context menu for Serving Table View
     */
    private ContextMenu servingTableContextMenu;
    /**
     * Always holds exactly one MealLine for the whole meal; initializeLines rebuilds it, and
     * addServingLine refreshes the entry at index 0.
     */
    private ObservableList<MealLine> mealLines = FXCollections.observableArrayList();
    private ObservableList<ServingLine> servingLines = FXCollections.observableArrayList();
    /**
     * Insertion-ordered index from line id to line, kept in step with servingLines by
     * initializeServings, addServingLine and discard.
     */
    private Map<Integer, ServingLine> servingLineMap = new LinkedHashMap<>();

    /**
     * Sub-controller taken from the descriptorDef pane's user data inside initialize; it is null
     * before that and again after reset.
     */
    private ControllerDescriptorDef descriptorDefController;

    // Properties used to drive the user interface
    //
    @FXML private Parent mealRootPane;
    @FXML private Menu mealMenu;
    @FXML private MenuItem saveMenuItem;
    @FXML private MenuItem deleteMenuItem;
    @FXML private MenuItem newMenuItem;
    @FXML private MenuItem closeMenuItem;
    @FXML private MenuItem helpMenuItem;
    @FXML private Button newButton;
    @FXML private Button saveButton;
    @FXML private Button deleteButton;
    @FXML private AnchorPane mealPane;
    /**
     * Embedded pane whose user data carries the ControllerDescriptorDef;
     * getControllerDescriptorDef reads it back.
     */
    @FXML protected AnchorPane descriptorDef;
    /**
     * Meal Line Table
     */
    @FXML private TableView<MealLine> mealTableView;
    @FXML private TableColumn<MealLine, String> mealCaloriesCol;
    @FXML private TableColumn<MealLine, String> mealProteinCol;
    @FXML private TableColumn<MealLine, String> mealCarbohydrateCol;
    @FXML private TableColumn<MealLine, String> mealFatCol;
    @FXML private TableColumn<MealLine, String> mealCholesterolCol;
    @FXML private TableColumn<MealLine, String> mealSodiumCol;

    // Servings
    //
    @FXML private SuperComboBox<String> copyMealServingsComboBox;
    @FXML private Button addServingButton;
    @FXML private Button clearServingsButton;
    @FXML private AnchorPane servingsTableAnchorPane;
    @FXML private TableView<ServingLine> servingTableView;
    @FXML private TableColumn<ServingLine, Integer> idCol;
    @FXML private TableColumn<ServingLine, String> descriptorCol;
    /**
     * These columns are typed on EdibleLineIf and AmountLineIf so the shared ControllerIf edit
     * handlers accept them, while the rows themselves are ServingLine items.
     */
    @FXML private TableColumn<EdibleLineIf<?,?>, String> edibleTypeCol;
    @FXML private TableColumn<EdibleLineIf<?,?>, String> edibleDescriptorCol;
    @FXML private TableColumn<AmountLineIf<?,?>, Number> quantityCol;
    @FXML private TableColumn<AmountLineIf<?,?>, String> unitNameCol;
    /**
     * Serving Line Nutritional Details
     */
    @FXML private TableColumn<ServingLine, String> caloriesCol;
    @FXML private TableColumn<ServingLine, String> proteinCol;
    @FXML private TableColumn<ServingLine, String> carbohydrateCol;
    @FXML private TableColumn<ServingLine, String> fatCol;
    @FXML private TableColumn<ServingLine, String> cholesterolCol;
    @FXML private TableColumn<ServingLine, String> sodiumCol;

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    @Override
    public Parent getRoot() {
        return mealRootPane;
    }
    /**
     * Throws ClassCastException if the pane's user data is not a ControllerDescriptorDef.
     */
    public ControllerDescriptorDef getControllerDescriptorDef() {
        return (ControllerDescriptorDef) descriptorDef.getUserData();
    }

    /**
     * Default Constructor
     */
    public ControllerMeal() {
        // Starts with nothing bound; the meal and request arrive later through setUserData, before
        // the deferred initialize body reads them.
        initialized = false;
        meal = null;
        dr = null;
        descriptorDefController = null;
        setDefaultButtonPreviousStyle(null);
    }

    /**
     * @param data data being fed to controller
     */
    @Override
    public void setUserData(Object data) {
        // A null argument resets the window. A Meal supplies its own request. A MealData supplies
        // its managed Meal, or a new one is created from it. Any other type is ignored and leaves
        // the current state unchanged.
        if (data == null) {
            reset();
        } else {
            if (data instanceof Meal m) {
                meal = m;
                dr = (MealData) meal.getDataRequest();
            } else {
                if (data instanceof MealData rd) {
                    dr = rd;
                    meal = (Meal) dr.getManaged();
                    // A request with no managed Meal yet belongs to a new meal, so a Meal is
                    // created from the request and commit is called straight away.
                    if (meal == null) {
                        meal = Meal.create(dr);
                        commit();
                    }
                }
            }
        }
    }

    /**
     * The default button property is the button that will
     * have its behavior fired if the user
     * presses the enter key.
     *
     * @return ObjectProperty
     */
    @Override
    public ObjectProperty<Button> defaultButtonProperty() {
        return defaultButton_c;
    }

    /**
     * This property represents the previous style of the default button that
     * is currently the default button and has the focus.
     *
     * @return StringProperty
     */
    @Override
    public StringProperty defaultButtonPreviousStyleProperty() {
        return defaultButtonPreviousStyle_c;
    }

    /**
     * @param meal  Meal
     * @return Boolean
     */
    private Boolean isUndergoingEdit(Meal meal) {
        // Returns FALSE when this window holds no meal; otherwise the result is this window's meal
        // equals(meal).
        Boolean editing = Boolean.FALSE;
        if (this.meal != null) {
            if (this.meal.equals(meal)) {
                editing = Boolean.TRUE;
            }
        }
        return editing;
    }

    /**
     *
     */
    public static void initializeStatic() {
        // Registers the static handlers once for the class. The instance addEventHandlers and
        // removeEventHandlers are empty, so every event reaches a window only through
        // processEventStatic.
        addEventHandlersStatic();
    }

    /**
     *
     */
    @FXML
    public void initialize() {
        // The body is deferred with runLater, so it runs after FXML injection and reads the meal
        // and dr that setUserData supplied. initialized is set only as its last step.
        Platform.runLater(() -> {
            if (logger_c.isDebugEnabled()) {
                logger_c.debug("Initializing ...");
            }

            // Toolbar
            //
            newButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())));
            newButton.setTooltip(new Tooltip("New " + Meal.title_c));
            saveButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.SAVE.getDescription())));
            saveButton.setTooltip(new Tooltip("Save " + Meal.title_c));
            // The save button becomes the default button, fired when the user presses Enter.
            setDefaultButton(saveButton);
            deleteButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.TRASH.getDescription())));
            deleteButton.setTooltip(new Tooltip("Delete " + Meal.title_c));

            // Descriptor
            //
            descriptorDefController = getControllerDescriptorDef();
            descriptorDefController.register(this, dr);

            // Meal Line Table
            //
            mealCaloriesCol.setCellValueFactory(new PropertyValueFactory<MealLine, String>("calories"));
            mealProteinCol.setCellValueFactory(new PropertyValueFactory<MealLine, String>("protein"));
            mealCarbohydrateCol.setCellValueFactory(new PropertyValueFactory<MealLine, String>("carbohydrate"));
            mealFatCol.setCellValueFactory(new PropertyValueFactory<MealLine, String>("fat"));
            mealCholesterolCol.setCellValueFactory(new PropertyValueFactory<MealLine, String>("cholesterol"));
            mealSodiumCol.setCellValueFactory(new PropertyValueFactory<MealLine, String>("sodium"));

            DietaryReference dRef = DietaryReference.getInstance();

            // Set the nutrient specific header labels
            mealProteinCol.setText(dRef.getProteinHeaderTag());
            mealCarbohydrateCol.setText(dRef.getCarbohydrateHeaderTag());
            mealFatCol.setText(dRef.getFatHeaderTag());
            mealCholesterolCol.setText(dRef.getCholesterolHeaderTag());
            mealSodiumCol.setText(dRef.getSodiumHeaderTag());

            // Six columns at 0.1654 of the table width each fill 0.9924 of it, so the totals row
            // spans almost the whole table without forcing a horizontal scrollbar.
            Double relWidth = 0.1654;
            mealCaloriesCol.prefWidthProperty().bind(mealTableView.widthProperty().multiply(relWidth));
            mealProteinCol.prefWidthProperty().bind(mealTableView.widthProperty().multiply(relWidth));
            mealCarbohydrateCol.prefWidthProperty().bind(mealTableView.widthProperty().multiply(relWidth));
            mealFatCol.prefWidthProperty().bind(mealTableView.widthProperty().multiply(relWidth));
            mealCholesterolCol.prefWidthProperty().bind(mealTableView.widthProperty().multiply(relWidth));
            mealSodiumCol.prefWidthProperty().bind(mealTableView.widthProperty().multiply(relWidth));

            mealTableView.setEditable(false);
            mealTableView.setItems(mealLines);

            // Servings
            //
            copyMealServingsComboBox.initialize(title_c, ManagedIdEnum.mealId_c, new EventHandlerScb<>(logger_c, this::processCopyServings, Boolean.TRUE));
            clearServingsButton.setTooltip(new Tooltip("Clear All Servings in this Meal"));
            idCol.setCellValueFactory(new PropertyValueFactory<ServingLine, Integer>("id"));
            descriptorCol.setCellValueFactory(new PropertyValueFactory<ServingLine, String>("descriptor"));
            // Each editable column pairs a custom cell factory with a commit handler that writes
            // the new value back into the ServingLine and its ServingData.
            descriptorCol.setCellFactory(TextField3TableCell.forTableColumn());
            descriptorCol.setOnEditCommit(this::processNameCellEdit);
            edibleTypeCol.setCellValueFactory(new PropertyValueFactory<>("edibleType"));
            edibleTypeCol.setCellFactory(TableCellSuperComboBox.forTableColumn(ManagedIdEnum.edibleId_c, Recipe.title_c));
            edibleTypeCol.setOnEditCommit(this::processEdibleTypeCellEdit);
            edibleDescriptorCol.setCellValueFactory(new PropertyValueFactory<>("edibleDescriptor"));
            edibleDescriptorCol.setCellFactory(TableCellSuperComboBox.forTableColumn(ManagedIdEnum.recipeId_c, ManagedIdEnum.foodId_c, Recipe.title_c, edibleDescriptorCol.getId()));
            edibleDescriptorCol.setOnEditCommit(this::processEdibleDescriptorCellEdit);
            quantityCol.setCellValueFactory(new PropertyValueFactory<>("quantity"));
            quantityCol.setCellFactory(ControllerIf.createQuantityCellFactory(Boolean.TRUE, Boolean.FALSE, Boolean.TRUE));
            quantityCol.setOnEditCommit(this::processQuantityCellEdit);
            unitNameCol.setCellValueFactory(new PropertyValueFactory<>("unitName"));
            unitNameCol.setCellFactory(TableCellSuperComboBox.forTableColumn(ManagedIdEnum.foodUnitId_c, Meal.title_c));
            unitNameCol.setOnEditCommit(this::processUnitCellEdit);
            caloriesCol.setCellValueFactory(new PropertyValueFactory<ServingLine, String>("calories"));
            proteinCol.setCellValueFactory(new PropertyValueFactory<ServingLine, String>("protein"));
            carbohydrateCol.setCellValueFactory(new PropertyValueFactory<ServingLine, String>("carbohydrate"));
            fatCol.setCellValueFactory(new PropertyValueFactory<ServingLine, String>("fat"));
            cholesterolCol.setCellValueFactory(new PropertyValueFactory<ServingLine, String>("cholesterol"));
            sodiumCol.setCellValueFactory(new PropertyValueFactory<ServingLine, String>("sodium"));

            // Set the nutrient specific header labels
            proteinCol.setText(dRef.getProteinHeaderTag());
            carbohydrateCol.setText(dRef.getCarbohydrateHeaderTag());
            fatCol.setText(dRef.getFatHeaderTag());
            cholesterolCol.setText(dRef.getCholesterolHeaderTag());
            sodiumCol.setText(dRef.getSodiumHeaderTag());

            // The twelve fractions add up to 0.982 of the table width: 0.02 + 0.115 + 0.045 + 0.14
            // + 0.06 + 0.082 + 0.06 + 0.09 + 0.11 + 0.06 + 0.10 + 0.10.
            idCol.prefWidthProperty().bind(servingTableView.widthProperty().multiply(0.0200d));
            descriptorCol.prefWidthProperty().bind(servingTableView.widthProperty().multiply(0.1150d));
            edibleTypeCol.prefWidthProperty().bind(servingTableView.widthProperty().multiply(0.0450d));
            edibleDescriptorCol.prefWidthProperty().bind(servingTableView.widthProperty().multiply(0.140d));
            quantityCol.prefWidthProperty().bind(servingTableView.widthProperty().multiply(0.0600d));
            unitNameCol.prefWidthProperty().bind(servingTableView.widthProperty().multiply(0.0820d));
            caloriesCol.prefWidthProperty().bind(servingTableView.widthProperty().multiply(0.0600d));
            proteinCol.prefWidthProperty().bind(servingTableView.widthProperty().multiply(0.0900d));
            carbohydrateCol.prefWidthProperty().bind(servingTableView.widthProperty().multiply(0.1100d));
            fatCol.prefWidthProperty().bind(servingTableView.widthProperty().multiply(0.0600d));
            cholesterolCol.prefWidthProperty().bind(servingTableView.widthProperty().multiply(0.1000d));
            sodiumCol.prefWidthProperty().bind(servingTableView.widthProperty().multiply(0.1000d));

            // Serving table behavior
            servingTableView.setEditable(true);
            // Rows are sorted by the serving descriptor column.
            servingTableView.getSortOrder().add(descriptorCol);
            // Single selection with cell selection on means at most one cell is selected, which
            // the Delete key handler relies on.
            servingTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            servingTableView.getSelectionModel().setCellSelectionEnabled(true);

            // Mouse presses with Shortcut or Shift held are swallowed, so modifier clicks never
            // reach the table's selection handling.
            servingTableView.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (event.isShortcutDown() || event.isShiftDown()) {
                    event.consume();
                }
            });

            servingTableView.setOnKeyPressed(this::processServingTableViewKeyEvent);
            servingTableView.setItems(servingLines);
            servingTableView.setContextMenu(initializeServingContextMenu());

            // Loaded while initialized is still false, so the moChanged calls made during loading
            // do not flag the request.
            initializeMeal();

            initialized = true;
        });
    }

    /**
     * Builds the right-click menu with add and delete actions and keeps it in
     * servingTableContextMenu.
     */
    private ContextMenu initializeServingContextMenu() {
        MenuItem addServingMenuItem = new MenuItem("Add Serving");
        addServingMenuItem.setOnAction(this::processAddServing);
        MenuItem deleteServingMenuItem = new MenuItem("Delete Serving");
        deleteServingMenuItem.setOnAction(this::processDeleteServing);

        servingTableContextMenu = new ContextMenu();
        servingTableContextMenu.getItems().addAll(addServingMenuItem, deleteServingMenuItem);
        return servingTableContextMenu;
    }

    /**
     * 
     */
    private void initializeMeal() {
        // Clears the saved default-button style, couples nutrition data to the meal, shows the
        // descriptor and rebuilds both tables. Clearing the changed flag comes last, so the
        // freshly loaded state counts as unchanged.
        setDefaultButtonPreviousStyle(null);

        meal.coupleNutrition();
        String descriptor = dr.getDescriptor();
        descriptorDefController.setDescriptor(descriptor);

        initializeLines();

        dr.setChanged(false);
    }

    /**
     * 
     */
    private void initializeLines() {
        // The totals row is rebuilt from the meal before the servings are reloaded.
        mealLines.clear();
        mealLines.add(MealLine.create(meal));
        initializeServings();
    }

    /**
     * 
     */
    private void initializeServings() {
        // Rebuilds the serving rows from the request's serving collection in its iteration order.
        // The map and the list are cleared together so both stay in step; an empty collection
        // leaves the table empty.
        descriptorDefController.setDescriptor(dr.getDescriptor());
        servingLineMap.clear();
        servingLines.clear();
        servingTableView.refresh();

        Iterator<ServingData> it = dr.getServingCollection().iterator();
        while (it.hasNext()) {
            ServingData serving = it.next();
            ServingLine sl = ServingLine.create(serving);
            servingLineMap.put(sl.getId(), sl);
            servingLines.add(sl);
            servingTableView.refresh();
        }
    }

    /**
     * 
     */
    private void reset() {
        // flameOff and nulling descriptorDefController happen on every call. The request is
        // discarded and meal and dr cleared only when a meal is bound, so a second reset is
        // harmless.
        flameOff();
        descriptorDefController = null;
        if (meal != null) {
            meal.discardDataRequest();
            meal = null;
            dr = null;
        }
    }

    /**
     *
     */
    private static void addEventHandlersStatic() {
        // One handler receives all three event types; processEventStatic tells them apart by event
        // name.
        Lighthouse lh = Lighthouse.getInstance();
        lh.addEventHandler(AppEvent.DATABASE_EVENT_TYPE, mealEventHandler);
        lh.addEventHandler(AppEvent.MEAL_EVENT_TYPE, mealEventHandler);
        lh.addEventHandler(AppEvent.RECIPE_EVENT_TYPE, mealEventHandler);
    }

    /**
     * Left empty: per-window delivery happens through the static handler's forwarding loop
     * instead.
     */
    @Override
    public void addEventHandlers() {
    }

    @Override
    public void removeEventHandlers() {
    }

    /**
     * A single handler instance is shared by all windows and registered in addEventHandlersStatic.
     */
    private static EventHandler<AppEvent> mealEventHandler = ControllerMeal::processEventStatic;

    /**
     * Does nothing for events already marked processed for meals. Food and recipe changes are
     * handled here for every affected meal. Afterwards each event, of any type, is passed to each
     * open meal window, and a debug line is logged if nothing marked it processed.
     */
    private static void processEventStatic(AppEvent e) {
        EventType<? extends Event> eventType = e.getEventType();

        if (!e.isProcessed(ControllerEnum.Meal_c)) {
            Collection<?> ms = e.getCollection();
            if (ms != null) {
                if (logger_c.isDebugEnabled()) {
                    logger_c.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size()));
                }

                AppEventEnum type = AppEventEnum.get(eventType.getName());
                switch (type) {
                    case FoodChanged_c:
                    case FoodsChanged_c:
                    case RecipeChanged_c:
                    case RecipesChanged_c: {
                        // Auto-refresh nutritional info for Meal and its Servings that utilize changed Edible
                        //
                        for (Object o : ms) {
                            if (o instanceof Edible changedEdible) {
                                // Gets one entry per serving that uses the edible, so a meal with
                                // two such servings appears twice and is recalculated and saved
                                // twice.
                                List<Meal> affectedMeals = new LinkedList<>();
                                List<Serving> affectedServings = changedEdible.getUsers(Serving.class);
                                affectedServings.forEach(s -> affectedMeals.add(s.getConglomerate(Meal.class)));

                                for (Meal m : affectedMeals) {
                                    // Recalculate for each serving that uses the changed edible
                                    m.coupleNutrition();
                                    // recalculateNutrition recomputes the whole meal and runs once
                                    // for each serving that has the changed edible, between the
                                    // couple and decouple calls.
                                    for (Serving serving : m.getServingCollection()) {
                                        if (serving.has(changedEdible)) {
                                            m.recalculateNutrition();
                                        }
                                    }

                                    m.decoupleNutrition();

                                    // A Meal under edit is not saved here
                                    ControllerMeal cm;
                                    cm = getController(m);
                                    // A meal open in a window is not saved here; that window's
                                    // processEvent updates its own serving rows through
                                    // updateServing instead.
                                    if (cm != null && cm.isUndergoingEdit(m)) {
                                        // Skip saving
                                    } else {
                                        Boolean success = m.save();
                                        if (success) {
                                            ResourceManager.postSaved(Meal.title_c, m.getDescriptor());
                                        }
                                    }
                                }
                            }
                        }
                        // Only these four types are marked here. Other types stay unmarked until a
                        // window's processEvent marks them.
                        e.setProcessed(ControllerEnum.Meal_c, true);
                        break;
                    }
                    default:
                }
            }

            // Runs whenever the event was unprocessed on entry, even with a null collection, and
            // after the food branch has already marked it.
            for (MealCoIf m : stock.getManaged()) {
                ControllerMeal c = getController(m);
                if (c != null) {
                    c.processEvent(e);
                }
            }
            //
            if (!e.isProcessed(ControllerEnum.Meal_c) && logger_c.isDebugEnabled()) {
                logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType));
            }
        }
    }

    /**
     * This only runs for active Meal windows
     * @param e AppEvent
     */
    @Override
    public void processEvent(AppEvent e) {
        // A null collection is ignored. Recipe changes refresh matching serving rows, MealAdded
        // does nothing, MealChanged reloads, MealProposal rebuilds lines and MealRemoved closes
        // the window. Each branch marks the event processed even when no item matches this
        // window's meal.
        EventType<? extends Event> eventType = e.getEventType();
        Collection<?> ms = e.getCollection();

        if (ms != null) {
            AppEventEnum type = AppEventEnum.get(eventType.getName());

            switch (type) {
                case RecipeChanged_c:
                case RecipesChanged_c: {
                    // isAssignableFrom also accepts subclasses of Recipe.
                    ms.stream().filter(o -> Recipe.class.isAssignableFrom(o.getClass())).forEach(o -> updateServing((Recipe)o));
                    e.setProcessed(ControllerEnum.Meal_c, true);
                    break;
                }
                case MealAdded_c: {
                    ms.stream().filter(m -> m instanceof Meal).forEach(m -> addData(m));
                    e.setProcessed(ControllerEnum.Meal_c, true);
                    break;
                }
                case MealChanged_c: {
                    ms.stream().filter(m -> m instanceof Meal).forEach(m -> updateData(m));
                    e.setProcessed(ControllerEnum.Meal_c, true);
                    break;
                }
                case MealProposal_c: {
                    ms.stream().filter(m -> m instanceof Meal).forEach(m -> refreshData(m));
                    e.setProcessed(ControllerEnum.Meal_c, true);
                    break;
                }
                case MealRemoved_c: {
                    ms.stream().filter(m -> m instanceof MealCoIf).forEach(m -> removeData(m));
                    e.setProcessed(ControllerEnum.Meal_c, true);
                    break;
                }
                default:
            }
        }
    }

    @Override
    public <M> Boolean addData(M m) {
        // We do nothing here at the moment
        return Boolean.TRUE;
    }

    @Override
    public <M> Boolean updateData(M m) {
        Boolean success = Boolean.FALSE;
        // Acts only when the changed meal is the one being edited. dr is replaced from the meal
        // before initializeMeal reads it, and the stock entry gets the new request. flameOff runs
        // afterwards because the reloaded state is unchanged.
        Meal meal = (Meal) m;

        if (isUndergoingEdit(meal)) {
            dr = (MealData) meal.getDataRequest();
            stock.updateArtifact(getInstanceName(), dr);
            meal.refreshDataRequestScheduling();
            initializeMeal();
            flameOff();
            success = Boolean.TRUE;
        }
        return success;
    }

    @Override
    public <M> Boolean removeData(M m) {
        // The removed object's descriptor is compared with the request's old descriptor. reset
        // runs before close, so close finds meal null and skips its save and rollback steps, and
        // only unregisters and shuts the window.
        Boolean success = Boolean.FALSE;
        if (m instanceof MealCoIf mIf) {
            if (mIf != null && meal != null && dr != null) {
                String oldDescriptor = dr.getOldDescriptor();
                if (mIf.getDescriptor().equals(oldDescriptor)) {
                    reset();
                    close();
                    success = Boolean.TRUE;
                }
            }
        }
        return success;
    }

    @Override
    public Boolean updateData(WorkOrder wo) {
        // We do nothing here at the moment
        return Boolean.TRUE;
    }

    /**
     * Rows are matched by the edible's descriptor string. Each matching row is recalculated,
     * redrawn and marked changed; a null edible is only logged.
     */
    private void updateServing(Edible changedEditible) {
        if (changedEditible != null) {
            String changedEDescriptor = changedEditible.getDescriptor();
            for (ServingLine sl : servingLines) {
                ServingData sData = sl.getServingData();
                if (sData.has(changedEDescriptor)) {
                    recalculateNutrition(sData);
                    sl.update();
                    moChanged();
                }
            }
        } else {
            if (logger_c.isErrorEnabled()) {
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "recipe"));
            }
        }
    }

    public <M> Boolean refreshData(M m) {
        // Rebuilds the totals row and all serving rows from dr when the proposal concerns this
        // window's meal; recalculateNutrition fires the MEAL_PROPOSAL events that lead here
        // through the static handler.
        Boolean success = Boolean.FALSE;
        Meal meal = (Meal) m;

        if (isUndergoingEdit(meal)) {
            initializeLines();
            success = Boolean.TRUE;
        }
        return success;
    }

    private void processServingTableViewKeyEvent(KeyEvent e) {
        // Only the Delete key acts. The selected cells are copied before the loop because discard
        // changes the table's items; in single-selection mode there is at most one cell.
        KeyCode key = e.getCode();
        if (key == KeyCode.DELETE) {
            ObservableList<TablePosition> tPosList = servingTableView.getSelectionModel().getSelectedCells();
            for (TablePosition<?,?> tPos : new ArrayList<>(tPosList)) {
                ServingLine sl = (ServingLine) tPos.getTableView().getItems().get(tPos.getRow());
                discard(sl);
                moChanged();
            }
        }
    }

    private void processNameCellEdit(TableColumn.CellEditEvent<ServingLine, String> e) {
        // The strip trims the entered text. Both the line and its ServingData receive the new
        // descriptor, so the table and the saved request agree.
        String userDescriptor = e.getNewValue().strip();

        int changedRowIndex = e.getTablePosition().getRow();
        ServingLine sl = e.getTableView().getItems().get(changedRowIndex);
        ServingData serving = sl.getServingData();
        sl.setDescriptor(userDescriptor);
        serving.setDescriptor(userDescriptor);
        moChanged();
        e.getTableView().refresh();
        e.consume();
    }

    /**
     * Monitor Quantity TableCell
     * @param t TableColumn.CellEditEvent
     */
    @Override
    public void processQuantityCellEdit(TableColumn.CellEditEvent<AmountLineIf<?,?>, Number> t) {
        // The shared handler applies the quantity first. Nutrition is then recomputed only for
        // rows that are ServingLine instances.
        ControllerIf.processQuantityCellEdit(t, (ControllerIf)this);

        AmountLineIf<?,?> qLine = t.getRowValue();
        if (qLine instanceof ServingLine sLine) {
            ServingData sData = sLine.getDataRequest();
            recalculateNutrition(sData);
        }
    }

    /**
     * Monitor Unit Name TableCell
     * @param t TableColumn.CellEditEvent
     */
    @Override
    public void processUnitCellEdit(TableColumn.CellEditEvent<AmountLineIf<?,?>, String> t) {
        // Calls the interface's default handler to apply the unit, then recomputes nutrition for
        // serving rows.
        ControllerIf.super.processUnitCellEdit(t);

        AmountLineIf<?,?> qLine = t.getRowValue();
        if (qLine instanceof ServingLine s) {
            ServingData sData = s.getDataRequest();
            recalculateNutrition(sData);
        }
    }

    /**
     *
     * @param tableView TableView
     * @param rowNumber row number in source table
     */
    @Override
    public void update(TableView<EdibleLineIf<?,?>> tableView, int rowNumber) {
        // Recomputes and redraws the row at rowNumber only when it is a ServingLine backed by
        // ServingData; a null table is ignored.
        if (tableView != null) {
            //noinspection rawtypes
            EdibleLineIf<?,?> eLine = (EdibleLineIf) tableView.getItems().get(rowNumber);
            if (eLine instanceof ServingLine sLine) {
                DataRequestIf dr = sLine.getDataRequest();
                if (dr instanceof ServingData sData) {
                    recalculateNutrition(sData);
                    sLine.update();
                }
            }
        }
    }

    /**
     * Recalculates the meal nutrition and fires a meal proposal event.
     * A null serving recalculates without a specific serving.
     */
    private void recalculateNutrition(ServingData sData) {
        // A null serving recalculates the whole meal. A serving with no edible yet, such as a
        // blank new line, is skipped and fires no proposal event.
        if (sData == null || (sData != null && sData.getEdible() != null)) {
            dr.recalculateNutrition(sData);
            ControllerIf.fireEvent(AppEvent.MEAL_PROPOSAL, meal);
        }
    }

    public void updateData(List<? extends Meal> meals) {
        // For each listed meal that this window is editing, the totals row is updated from it and
        // the request is marked changed.
        for (int i = 0; i < meals.size(); i++) {
            Meal meal = meals.get(i);
            if (isUndergoingEdit(meal)) {
                mealLines.forEach(ml -> ml.update(meal));
                moChanged();
            }
        }

    }

    /**
     * Add a new ServingLine. 
     * If proposed is null, it will be considered a blank line for user to edit.  Otherwise,
     * the proposed serving is added.
     *
     * @param proposed ServingData
     * @return ServingLine
     */
    private ServingLine addServingLine(ServingData proposed) {
        ServingData sd;
        if (proposed == null) {
            sd = new ServingData();
        } else {
            sd = proposed;
        }

        // The next free oid is assigned before the line is created from the data and the serving
        // is added to the request.
        sd.setOid(dr.getNextAvailableServingOid());
        ServingLine sl = ServingLine.create(sd);
        // Add 
        dr.addServing(sd);
        // Maintain mapping of *lines* to serving ids
        servingLineMap.put(sl.getId(), sl);
        // Update List of Lines
        int newRowIndex = servingLines.size();
        // New lines always go at the end of the list, so newRowIndex equals the old size; focus
        // then moves to that row's descriptor cell.
        servingLines.add(newRowIndex, sl);

        // Focus upon new line
        servingTableView.getFocusModel().focus(newRowIndex, descriptorCol);
        servingTableView.requestFocus();

        // Update meal line
        mealLines.get(0).update();
        mealTableView.refresh();

        // Only proposed servings carry an edible, so only they get an immediate recalculation; a
        // blank line waits for the user's edits.
        if (proposed != null) {
            recalculateNutrition(sd);
            sl.update();
        }

        moChanged();

        return sl;
    }

    /**
     * 
     */
    private void deleteMeal() {
        // Does nothing when no meal is loaded; otherwise the meal is destroyed and close runs with
        // meal still set.
        if (meal != null) {
            meal.destroy();
            close();
        }
    }

    /**
     * Delete the Serving corresponding to the selected ServingLine
     *
     */
    private void discard(ServingLine sl) {
        // removeAll drops every occurrence of the line. The serving leaves the map and the
        // request, and the whole meal is recalculated with a null serving.
        servingLines.removeAll(sl);
        servingLineMap.remove(sl.getId());
        ServingData serving = sl.getServingData();
        dr.removeServing(serving);
        recalculateNutrition((ServingData)null);
        moChanged();
    }

    /**
     * 
     */
    private void discardServings() {
        // a copy: discard removes the line from servingLines
        for (ServingLine sl : new ArrayList<>(servingLines)) {
            discard(sl);
        }
        servingLines.clear();
        servingLineMap.clear();
    }

    @FXML
    private void processAddServing(ActionEvent event) {
        // A null proposal adds a blank serving row for the user to fill in.
        addServingLine(null);
    }

    @FXML
    private void processDeleteServing(ActionEvent event) {
        // The selection list is copied before discarding because removing a line changes the
        // selection.
        ObservableList<ServingLine> selectedServings = servingTableView.getSelectionModel().getSelectedItems();
        if (selectedServings != null) {
            // a copy: discarding a line changes the selection
            for (ServingLine sl : new ArrayList<>(selectedServings)) {
                discard(sl);
                recalculateNutrition((ServingData)null);
                moChanged();
            }
        }
    }

    @FXML
    public void processClearServings(ActionEvent event) {
        // Clearing is skipped when the table is already empty.
        if (servingLines.size() > 0) {
            discardServings();
        }
    }

    /**
     * 
     * @param mealDescriptor String
     * @return Boolean
     */
    public Boolean processCopyServings(String mealDescriptor) {
        // Returns FALSE only when the source meal cannot be found. A blank descriptor, or this
        // meal's own descriptor, does nothing and returns TRUE. Each source serving becomes a new
        // data request and is appended through addServingLine.
        Boolean success = Boolean.TRUE;

        if (Strings.isNotBlank(mealDescriptor) && !mealDescriptor.equals(dr.getDescriptor())) {
            Meal fromMeal = Meal.get(mealDescriptor);
            if (fromMeal != null) {
                fromMeal.getServingCollection().forEach(fromServing -> {
                    ServingData sd = fromServing.createDataRequest();

                    addServingLine(sd);
                });
            } else {
                success = Boolean.FALSE;
                if (logger_c.isErrorEnabled()) {
                    logger_c.error("Unable to copy servings from source meal, {}, due to lookup failure", mealDescriptor);
                }
            }
        }

        return success;
    }

    @Override
    public DbVertex getMo() {
        return meal;
    }

    @Override
    public void setMo(DbVertex mo) {
        this.meal = (Meal) mo;
    }

    @Override
    public String getMoTitle() {
        return Meal.title_c;
    }

    @Override
    public EventType<AppEvent> getMoDescriptorChangedEvent() {
        return AppEvent.MEAL_DESCRIPTOR_CHANGED;
    }

    @Override
    public <D extends MoData> D getMoDataRequest() {
        // Returns null when no meal is bound; otherwise the meal's request, cast to whatever
        // MoData type the caller expects.
        return meal != null ? (D) meal.getDataRequest() : null;
    }

    @Override
    public DbVertex createMo() {
        // Builds a Meal from the current request's descriptor and attaches the same request to it.
        Meal m = Meal.create(dr.getDescriptor());
        m.setDataRequest(dr);
        return m;
    }

    @Override
    public void moChanged() {
        // Ignored until initialization has finished; afterwards it flags the request as changed
        // and calls flameOn.
        if (initialized) {
            dr.setChanged(true);
            flameOn();
        }
    }

    @Override
    public Boolean isMoChanged() {
        // FALSE when no request is bound.
        return dr != null && dr.isChanged();
    }

    @Override
    public Boolean isMoValid(Boolean notify) {
        // FALSE when no request is bound. An unchanged request counts as valid without checking; a
        // changed one is validated, with notify passed through.
        Boolean valid = Boolean.FALSE;
        if (dr != null) {
            if (dr.isChanged()) {
                valid = dr.isValid(notify);
            } else {
                valid = Boolean.TRUE;
            }
        }

        return valid;
    }

    /**
     * <p>action: newMeal</p>
     * @param event ActionEvent
     */
    @Override
    @FXML
    public void createMo(ActionEvent event) {
        try {
            // launch(null) opens a window for a fresh, empty meal request.
            launch(null);
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * <p>action: deleteMeal</p>
     * @param event ActionEvent
     */
    @Override
    @FXML
    public void deleteMo(ActionEvent event) {
        try {
            deleteMeal();
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * <p>action: editMeal</p>
     * @param event ActionEvent
     */
    @Override
    @FXML
    public void editMo(ActionEvent event) {
        // Only logs a debug message.
        logger_c.debug(TextI18n.getString("Development.UNIMPLEMENTED"));
    }

    /**
     * Decouple nutritional data from meal on exit.
     *
     * @return the success
     */
    @Override
    public Boolean decouple() {
        // Assumes a meal is bound.
        meal.decoupleNutrition();
        return Boolean.TRUE;
    }

    /**
     *
     * <p>action: saveMeal</p>
     * @param event ActionEvent
     */
    @Override
    @FXML
    public void saveMo(ActionEvent event) {
        try {
            // On success the window decouples, resets and closes. Because reset clears the meal
            // first, close skips its own save attempt. On failure the window stays open, and
            // enflame runs only when the request has changes.
            Boolean success = saveNonKeyword(Boolean.TRUE, Boolean.FALSE);
            if (success) {
                // Decouple before closing
                decouple();
                reset();
                close();
            } else {
                if (isMoChanged()) {
                    //  Do not close form
                    enflame();
                }
            }
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * <p>action: close</p>
     * @param event ActionEvent
     */
    @Override
    @FXML
    public void close(Event event) {
        try {
            // Consuming the event stops its default handling, so closing is left to close().
            event.consume();
            close();
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     *
     */
    @Override
    public void close() {
        // Skipped when no meal is bound. A save counts as successful only if it succeeds and the
        // meal is resident. Otherwise a resident meal discards its request, fires MEAL_CHANGED and
        // rolls back later. A non-resident meal that exists is discarded and committed, and any
        // other meal is rolled back later.
        if (meal != null) {
            // Ensure that our meal is in conglomerate MO format then, try storing it.
            //
            dr.setMarkedForClosure(Boolean.TRUE);
            meal.decoupleNutrition();
            // a new meal left unchanged is not saved either: it is discarded below
            Boolean success = saveNonKeyword(Boolean.FALSE, Boolean.FALSE) && meal.isResident();
            if (success) {
                reset();
            } else {
                Boolean resident = meal.isResident();
                if (resident) {
                    // We attempt to force the Meal to revert to its previous state.
                    meal.discardDataRequest();
                    ControllerIf.fireEvent(AppEvent.MEAL_CHANGED, meal);
                    // Allow changes to propagate through form before rolling back.
                    Platform.runLater(() -> {
                        // Runs on a later UI pulse so that the MEAL_CHANGED event fired above is
                        // handled first.
                        rollback();
                    });
                } else {
                    if (meal.exists()) {
                        meal.discard(Boolean.FALSE);
                        commit();
                    } else {
                        Platform.runLater(() -> {
                            rollback();
                        });
                    }
                }
            }
        }

        // The instance name is read before reset clears the meal and request.
        String instanceName = getInstanceName();
        ResourceManager.removeWindow(instanceName);
        stock.removeArtifact(instanceName);
        // Once the last meal window is gone, the stock's saved last position is reset.
        if (stock.artifactCount() == 0) {
            stock.resetLast();
        }
        reset();
        closeStage();
    }

    /**
     * @return the helpReference
     */
    @Override
    public String getHelpReference() {
        // Anchor passed to ControllerHelp.launch by help.
        return "#Meal Panel";
    }

    @Override
    public String getResourceName() {
        return resourceName();
    }

    /**
     * 
     * @param event
     *            ActionEvent
     */
    @Override
    @FXML
    public void help(ActionEvent event) {
        ControllerHelp.launch(getHelpReference());
    }

    /**
     * 
     * @return the instance name
     */
    public static String createInstanceName(MealCoIf mIf) {
        // A Meal contributes its current descriptor and a MealData its old descriptor; null or any
        // other type gives a null descriptor.
        String descriptor_c = mIf == null ? null : (mIf instanceof Meal m ? m.getDescriptor() : (mIf instanceof MealData md ? md.getOldDescriptor() : null));
        return ControllerIf.createInstanceName(resourceName(), descriptor_c);
    }

    /**
     * 
     * @return the resourceName
     */
    public static String resourceName() {
        return ProvisionIf.getMealResourceName();
    }

    /**
     * 
     * @param meal
     *            Meal
     */
    public static void launch(Meal meal) {
        // Identify window by meal descriptor
        MealData dr = meal == null ? Meal.createDataRequest(null) : (MealData)meal.getDataRequest();
        // A window is identified by the request's descriptor. If no window with that name is
        // active, the request is stored in stock and the offset is computed from the new artifact
        // count, for example stock.getOffset(2) plus 200.0 for the second window, before the stage
        // is created, shown and snapped. Otherwise the existing window is brought to the front.
        String descriptor = dr.getDescriptor();
        String instanceName_c = ControllerIf.createInstanceName(resourceName(), descriptor);

        if (!ResourceManager.isWindowActive(instanceName_c)) {
            stock.addArtifact(instanceName_c, dr, descriptor);
            Integer instanceCount = stock.artifactCount();
            Double offset = stock.getOffset(instanceCount) + firstPanelOffset_c;

            Stage stage = ControllerIf.create(class_c, Meal.title_c, resourceName(), instanceName_c, null, dr, offset);
            stage.show();
            stock.snapLast(instanceCount, stage);
        } else {
            ControllerIf.toFront(instanceName_c);
        }
    }

    /**
     * Get implementing controller by reference.
     * @param mIf MealCoIf
     * @return implementing controller
     */
    public static ControllerMeal getController(MealCoIf mIf) {
        // Returns null for a null argument or a non-resident Meal. For a MealData or a resident
        // Meal, the controller is looked up through the instance name built by createInstanceName.
        ControllerMeal c = null;
        if (mIf != null) {
            if (!(mIf instanceof Meal m) || m.isResident()) {
                // Get instance specific controller matching this MO
                String instanceName_c = createInstanceName(mIf);
                if (instanceName_c != null) {
                    c = (ControllerMeal) ResourceManager.getController(instanceName_c);
                }
            }
        }

        return c;
    }
}
