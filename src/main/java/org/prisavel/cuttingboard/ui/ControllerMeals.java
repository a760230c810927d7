/*
 * Drives a window with two meal tables: a search tab filled by tag and date queries, and a meal
 * tab listing every stored meal. Each table is wrapped by an Artifact kept in a static map under
 * the table id and the tab id. Menu, key and mouse handlers therefore reach the table of whichever
 * tab is selected through that tab's id. Setup is deferred onto the JavaFX thread: it builds the
 * artifacts, the shared context menu and the columns, loads all meals, then registers with the
 * Lighthouse event hub. Meal add, change, removal and rename events then flow into addData,
 * updateData and removeData, and close clears the tables, unregisters the handlers and empties the
 * map.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SortEvent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.MealData;
import org.prisavel.cuttingboard.contexts.view.MealLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.ui.artifact.Artifact;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ControllerMeals
      implements ControllerIf, ControllerEventReceiverIf {
    /**
     * Derived by lookup so the logger and the window title below always refer to this class
     * without naming it.
     */
    private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
    /**
     * Object label passed to UiUtility.replaceQuery when the user is asked whether to replace a
     * meal.
     */
    static final String managedObject_c = "Meals";
    /**
     * Static, so the map is shared by every instance of this controller; each artifact sits in it
     * under several keys, and close empties it entirely.
     */
    private static Map<String, Artifact<Meal, MealLine>> artifactMap = new TreeMap<>();

    /**
     * Becomes true only at the end of the deferred block in initialize, after all artifacts,
     * columns and handlers exist.
     */
    private Boolean initialized;
    /**
     * Any non-String value given to setUserData fails the cast with a ClassCastException.
     */
    private String userData;
    /**
     * One menu shared by both tables; it must be built before the two tab initializers attach it,
     * or they would attach null.
     */
    private ContextMenu mealTableContextMenu;

    /**
     * Passed to Meal.getMeals as the match-all flag; starts true and follows the radio button
     * through processMatchAllChange.
     */
    private Boolean matchAllInSearch;
    /**
     * Start of the search date range; null until a date is picked, and kept consistent with
     * endDate by the two date listeners.
     */
    private LocalDate startDate;
    /**
     * End of the search date range; the date listeners may move it to keep it on or after
     * startDate.
     */
    private LocalDate endDate;

    @FXML
    private javafx.scene.control.Menu mealsMenu;
    @FXML
    private MenuItem addMenuItem;
    @FXML
    private MenuItem editMenuItem;
    @FXML
    private MenuItem deleteMenuItem;
    @FXML
    private MenuItem viewMenuItem;
    @FXML
    private MenuItem printMenuItem;
    @FXML
    private MenuItem importMenuItem;
    @FXML
    private MenuItem exportMenuItem;
    @FXML
    private MenuItem exportGroupMenuItem;
    @FXML
    private MenuItem closeMenuItem;
    @FXML
    private MenuItem helpMenuItem;

    @FXML
    private Button newButton;
    @FXML
    private Button editButton;
    @FXML
    private Button viewButton;
    @FXML
    private Button printButton;
    @FXML
    private Button clearAllButton;

    @FXML
    private Parent mealsRootPane;

    @FXML
    private TabPane explorePane;

    @FXML
    private Tab searchTab;
    @FXML
    private AnchorPane searchParentTabPane;
    @FXML
    private HBox searchHBox;
    @FXML
    private Label byTagLabel;
    @FXML
    private TextField searchTags;
    @FXML
    private RadioButton matchAllRadioButton;
    @FXML
    private DatePicker startDatePicker;
    @FXML
    private DatePicker endDatePicker;
    @FXML
    private AnchorPane searchTabPane;

    @FXML
    private TableView<MealLine> mealsTableViewS = new TableView<>();
    @FXML
    private TableColumn<MealLine, String> descriptorColS = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, Integer> numServingsColS = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> servingDescriptorsColS = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> caloriesColS = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> proteinColS = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> carbohydrateColS = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> fatColS = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> cholesterolColS = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> sodiumColS = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> dateColS = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> durationColS = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> recurrenceRuleColS = new TableColumn<>();

    @FXML
    private Tab mealTab;
    @FXML
    private AnchorPane mealTabPane;

    /**
     * Meal-tab table listing all meals; it allows multiple selection, unlike the search table.
     */
    @FXML
    private TableView<MealLine> mealsTableView;
    @FXML
    private TableColumn<MealLine, String> descriptorCol = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, Integer> numServingsCol = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> servingDescriptorsCol = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> caloriesCol = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> proteinCol = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> carbohydrateCol = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> fatCol = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> cholesterolCol = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> sodiumCol = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> dateCol = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> durationCol = new TableColumn<>();
    @FXML
    private TableColumn<MealLine, String> recurrenceRuleCol = new TableColumn<>();

    @Override
    public Logger getLogger() { return logger_c; }

    @Override
    public Parent getRoot() { return mealsRootPane; }

    /**
     * Search defaults to requiring every tag to match, matching the radio button state set in
     * initializeSearchTab.
     */
    public ControllerMeals() {
        initialized = false;
        userData = null;

        matchAllInSearch = true;
    }

    @Override
    public void setUserData(Object data) {
        this.userData = (String)data;
    }

    /**
     * Returns null for any key not registered, including every key after clearArtifacts has run.
     */
    private static Artifact<Meal, MealLine> getArtifact(String key) {
        return artifactMap.get(key);
    }
    private static void addArtifact(String key, Artifact<Meal, MealLine> artifact) {
        artifactMap.put(key, artifact);
    }
    /**
     * Looked up by the table's FXML id, one of the keys registered for the search artifact in
     * initialize.
     */
    private Artifact<Meal, MealLine> getMealSearchTableArtifact() { return getArtifact(mealsTableViewS.getId()); }
    private Artifact<Meal, MealLine> getMealTableArtifact() { return getArtifact(mealsTableView.getId()); }
    /**
     * Resolves the artifact through the selected tab's id; this is why each artifact is also
     * registered under its tab id.
     */
    private Artifact<Meal, MealLine> getSelectedArtifact() {
        return getArtifact(explorePane.getSelectionModel().getSelectedItem().getId());
    }
    private void clearArtifacts() {
        artifactMap.clear();
    }

    /**
     * The body runs later on the JavaFX application thread, so until it finishes the artifact map
     * has no entries for this window and initialized stays false.
     */
    @SuppressWarnings({"java:S3776", "java:S1905"})
    @FXML
    public void initialize() {
        javafx.application.Platform.runLater(()-> {
            if (logger_c.isDebugEnabled()) { logger_c.debug("Initializing ..."); }

            Class<Meal>  mClass = Meal.class;
            Class<MealLine>  lClass = MealLine.class;
            Class<Meal>  mocpClass = Meal.class;
            TableView<MealLine> tv = mealsTableViewS;
            Tab tab = searchTab;
            // Both artifacts are built from the same classes and logger; they differ only in the
            // table and tab they wrap.
            Artifact<Meal, MealLine> artifact = new Artifact<>(mClass, lClass, mocpClass, logger_c, tv, tab);
            // Registration under the table id serves getMealSearchTableArtifact and getMealLines;
            // the tab id serves getSelectedArtifact and getSelected.
            addArtifact(tv.getId(), artifact);
            //ugly: used for selected artifact
            addArtifact(tab.getId(), artifact);
            // Sets the initial sort column for the search table to the descriptor column.
            artifact.addSortOrder(descriptorColS);

            tv= mealsTableView;
            tab = mealTab;
            artifact = new Artifact<>(mClass, lClass, mocpClass, logger_c, tv, tab);
            // also registered under the managed-entity class name
            addArtifact(mClass.getSimpleName(), artifact);
            // The table id and tab id keys let the meal-tab artifact be found from either its
            // table or its tab, as clearMeals does with the tab id.
            addArtifact(tv.getId(), artifact);
            addArtifact(tab.getId(), artifact);
            artifact.addSortOrder(descriptorCol);

            // Has to precede the two tab initializers, which hand this menu to their tables.
            initializeMealContextMenu();

            initializeMealTab();

            // Fills the meal-tab artifact with every meal from Meal.getAll; the returned line list
            // is not used here.
            getMealLines(mealsTableView);

            // Tab initializations
            explorePane.getSelectionModel().selectedItemProperty().addListener(this::processTabChange);
            // The listener is attached first, so if this select changes the selection it fires
            // processTabChange and updateMealTab shows the clear-all button and repopulates the
            // rows.
            explorePane.getSelectionModel().select(mealTab);

            // initialize the buttons
            newButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())));
            newButton.setTooltip(new Tooltip("New Meals"));
            editButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.WRENCH.getDescription())));
            editButton.setTooltip(new Tooltip("Edit Meals"));
            viewButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.STETHOSCOPE.getDescription())));
            viewButton.setTooltip(new Tooltip("View Meals"));
            printButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PRINT.getDescription())));
            printButton.setTooltip(new Tooltip("Print Meals"));
            clearAllButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.BOMB.getDescription())));
            clearAllButton.setTooltip(new Tooltip("Clear All Meals"));

            // Search tab and controller event handlers
            initializeSearchTab();
            // Event handlers are registered only after both artifacts are in the map, because each
            // event handler looks them up.
            addEventHandlers();

            initialized = true;
        });
    }

    /**
     * Wires the search table: row factory, mouse, key and sort handlers, column bindings,
     * proportional widths, nutrient headers, and the listeners that rerun the query.
     */
    @SuppressWarnings("java:S1192")
    private void initializeSearchTab() {
        searchTags.setTooltip(UiUtility.commaSeparatedTagSequence_c);

        // Rows come from produceTableRow, which adds the double-click handler that opens the meal
        // editor.
        mealsTableViewS.setRowFactory(tableView -> produceTableRow(tableView));
        mealsTableViewS.setOnMouseClicked(this::processMouseClick);
        mealsTableViewS.setOnKeyPressed(this::processKeystroke);
        mealsTableViewS.setOnSort(event -> processTableColumnSort(event));

        // PropertyValueFactory reads each named property from MealLine reflectively, so renaming a
        // MealLine property without changing the string here leaves that column empty.
        descriptorColS.setCellValueFactory(new PropertyValueFactory<>("descriptor"));
        numServingsColS.setCellValueFactory(new PropertyValueFactory<>("numberOfServings"));
        servingDescriptorsColS.setCellValueFactory(new PropertyValueFactory<>("servingDescriptors"));
        caloriesColS.setCellValueFactory(new PropertyValueFactory<>("calories"));
        proteinColS.setCellValueFactory(new PropertyValueFactory<>("protein"));
        carbohydrateColS.setCellValueFactory(new PropertyValueFactory<>("carbohydrate"));
        fatColS.setCellValueFactory(new PropertyValueFactory<>("fat"));
        cholesterolColS.setCellValueFactory(new PropertyValueFactory<>("cholesterol"));
        sodiumColS.setCellValueFactory(new PropertyValueFactory<>("sodium"));
        dateColS.setCellValueFactory(new PropertyValueFactory<>("date"));
        durationColS.setCellValueFactory(new PropertyValueFactory<>("duration"));
        recurrenceRuleColS.setCellValueFactory(new PropertyValueFactory<>("recurrenceRule"));

        // The twelve width fractions add up to 1.00, so the columns share the table width; with a
        // 1000-pixel table the descriptor column gets 170 pixels and the servings column 20.
        descriptorColS.prefWidthProperty().bind(mealsTableViewS.widthProperty().multiply(0.17));
        numServingsColS.prefWidthProperty().bind(mealsTableViewS.widthProperty().multiply(0.02));
        servingDescriptorsColS.prefWidthProperty().bind(mealsTableViewS.widthProperty().multiply(0.18));
        caloriesColS.prefWidthProperty().bind(mealsTableViewS.widthProperty().multiply(0.05));
        proteinColS.prefWidthProperty().bind(mealsTableViewS.widthProperty().multiply(0.05));
        carbohydrateColS.prefWidthProperty().bind(mealsTableViewS.widthProperty().multiply(0.07));
        fatColS.prefWidthProperty().bind(mealsTableViewS.widthProperty().multiply(0.03));
        cholesterolColS.prefWidthProperty().bind(mealsTableViewS.widthProperty().multiply(0.07));
        sodiumColS.prefWidthProperty().bind(mealsTableViewS.widthProperty().multiply(0.05));
        dateColS.prefWidthProperty().bind(mealsTableViewS.widthProperty().multiply(0.1));
        durationColS.prefWidthProperty().bind(mealsTableViewS.widthProperty().multiply(0.06));
        recurrenceRuleColS.prefWidthProperty().bind(mealsTableViewS.widthProperty().multiply(0.15));

        DietaryReference dr = DietaryReference.getInstance();
        // Nutrient headers come from the DietaryReference singleton, overriding whatever text the
        // FXML gave these columns.
        proteinColS.setText(dr.getProteinHeaderTagLF());
        carbohydrateColS.setText(dr.getCarbohydrateHeaderTagLF());
        fatColS.setText(dr.getFatHeaderTagLF());
        cholesterolColS.setText(dr.getCholesterolHeaderTagLF());
        sodiumColS.setText(dr.getSodiumHeaderTagLF());

        // Single selection here, so actions launched from the search tab act on one meal at a
        // time.
        mealsTableViewS.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        mealsTableViewS.setEditable(false);
        mealsTableViewS.setContextMenu(mealTableContextMenu);

        // The query reruns when the tag field loses focus, through processSearchTagsFocusChange.
        searchTags.focusedProperty().addListener(this::processSearchTagsFocusChange);
        matchAllRadioButton.setSelected(matchAllInSearch);
        matchAllRadioButton.selectedProperty().addListener(this::processMatchAllChange);

        // Not editable, so dates come only from the calendar popup and reach the value listeners
        // below.
        startDatePicker.setEditable(false);
        endDatePicker.setEditable(false);
        startDatePicker.valueProperty().addListener(this::processStartDateChange);
        endDatePicker.valueProperty().addListener(this::processEndDateChange);

    }

    /**
     * Same wiring as the search tab, applied to the meal-tab table, without the search-field and
     * date-picker listeners.
     */
    @SuppressWarnings("java:S1192")
    private void initializeMealTab() {
        mealsTableView.setRowFactory(tableView -> produceTableRow(tableView));
        mealsTableView.setOnMouseClicked(this::processMouseClick);
        mealsTableView.setOnKeyPressed(this::processKeystroke);
        mealsTableView.setOnSort(event -> processTableColumnSort(event));

        descriptorCol.setCellValueFactory(new PropertyValueFactory<>("descriptor"));
        numServingsCol.setCellValueFactory(new PropertyValueFactory<>("numberOfServings"));
        servingDescriptorsCol.setCellValueFactory(new PropertyValueFactory<>("servingDescriptors"));
        caloriesCol.setCellValueFactory(new PropertyValueFactory<>("calories"));
        proteinCol.setCellValueFactory(new PropertyValueFactory<>("protein"));
        carbohydrateCol.setCellValueFactory(new PropertyValueFactory<>("carbohydrate"));
        fatCol.setCellValueFactory(new PropertyValueFactory<>("fat"));
        cholesterolCol.setCellValueFactory(new PropertyValueFactory<>("cholesterol"));
        sodiumCol.setCellValueFactory(new PropertyValueFactory<>("sodium"));
        dateCol.setCellValueFactory(new PropertyValueFactory<>("date"));
        durationCol.setCellValueFactory(new PropertyValueFactory<>("duration"));
        recurrenceRuleCol.setCellValueFactory(new PropertyValueFactory<>("recurrenceRule"));

        descriptorCol.prefWidthProperty().bind(mealsTableView.widthProperty().multiply(0.17));
        numServingsCol.prefWidthProperty().bind(mealsTableView.widthProperty().multiply(0.02));
        servingDescriptorsCol.prefWidthProperty().bind(mealsTableView.widthProperty().multiply(0.18));
        caloriesCol.prefWidthProperty().bind(mealsTableView.widthProperty().multiply(0.05));
        proteinCol.prefWidthProperty().bind(mealsTableView.widthProperty().multiply(0.05));
        carbohydrateCol.prefWidthProperty().bind(mealsTableView.widthProperty().multiply(0.07));
        fatCol.prefWidthProperty().bind(mealsTableView.widthProperty().multiply(0.03));
        cholesterolCol.prefWidthProperty().bind(mealsTableView.widthProperty().multiply(0.07));
        sodiumCol.prefWidthProperty().bind(mealsTableView.widthProperty().multiply(0.05));
        dateCol.prefWidthProperty().bind(mealsTableView.widthProperty().multiply(0.1));
        durationCol.prefWidthProperty().bind(mealsTableView.widthProperty().multiply(0.06));
        recurrenceRuleCol.prefWidthProperty().bind(mealsTableView.widthProperty().multiply(0.15));

        DietaryReference dr = DietaryReference.getInstance();
        proteinCol.setText(dr.getProteinHeaderTagLF());
        carbohydrateCol.setText(dr.getCarbohydrateHeaderTagLF());
        fatCol.setText(dr.getFatHeaderTagLF());
        cholesterolCol.setText(dr.getCholesterolHeaderTagLF());
        sodiumCol.setText(dr.getSodiumHeaderTagLF());

        // Multiple selection lets delete, print, export and nutrition tally act on several meals
        // at once.
        mealsTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        mealsTableView.setEditable(false);
        mealsTableView.setContextMenu(mealTableContextMenu);
    }

    /**
     * Builds the right-click menu shared by both tables; every item acts on the currently selected
     * tab through getSelectedArtifact or getSelected.
     */
    private void initializeMealContextMenu() {
        MenuItem addMealMenuItem = new MenuItem("Add");
        addMealMenuItem.setOnAction(this::addMeal);
        MenuItem editMealMenuItem = new MenuItem("Edit");
        editMealMenuItem.setOnAction(this::editMeal);
        MenuItem deleteMealMenuItem = new MenuItem("Delete");
        deleteMealMenuItem.setOnAction(this::deleteMeal);
        MenuItem viewMealMenuItem = new MenuItem("View");
        viewMealMenuItem.setOnAction(this::viewMealCard);
        MenuItem printMealMenuItem = new MenuItem("Print");
        printMealMenuItem.setOnAction(this::printMeal);
        MenuItem exportMealMenuItem = new MenuItem("Export");
        exportMealMenuItem.setOnAction(this::exportMeal);
        MenuItem exportGroupMealMenuItem = new MenuItem("Export as Group");
        exportGroupMealMenuItem.setOnAction(this::exportMeals);
        MenuItem viewNutritionMenuItem = new MenuItem("View Nutrition Tally");
        viewNutritionMenuItem.setOnAction(this::viewMealNutrition);
        mealTableContextMenu = new ContextMenu();
        mealTableContextMenu.getItems().addAll(
                addMealMenuItem,
                editMealMenuItem,
                deleteMealMenuItem,
                new SeparatorMenuItem(),
                viewMealMenuItem,
                printMealMenuItem,
                new SeparatorMenuItem(),
                exportMealMenuItem,
                exportGroupMealMenuItem,
                new SeparatorMenuItem(),
                viewNutritionMenuItem);
    }

    /**
     * The clear-all button deletes every meal, so it is hidden while the search tab is showing.
     */
    private void updateSearchTab() {
        clearAllButton.setVisible(false);
        mealsTableViewS.refresh();
    }

    /**
     * Shows clear-all, refreshes the search table cells and rebuilds the meal-tab rows from its
     * managed meals.
     */
    private void updateMealTab() {
        clearAllButton.setVisible(true);

        mealsTableViewS.refresh();

        Artifact<Meal, MealLine> artifact = getMealTableArtifact();
        artifact.repopulateLines();
    }

    /**
     * Updates each given meal in the meal-tab artifact; a null list does nothing.
     */
    public void updateData(List<? extends Meal> meals){
        if (meals != null) {
            Artifact<Meal, MealLine> artifact = getMealTableArtifact();
            // Indexed access relies on the list supporting get; each meal is passed to
            // updateManaged in list order.
            for (int i=0; i < meals.size(); i++){
                Meal meal = meals.get(i);
                artifact.updateManaged(meal);
            }
        }
    }

    /**
     * Returns the meals behind the selected rows of the table that belongs to the given tab, found
     * by the tab's id.
     */
    private List<Meal> getSelected(Tab selectedTab){
        List<Meal> meals;
        meals = getArtifact(selectedTab.getId()).getSelectedManaged();
        return meals;
    }

    /**
     * Loads every stored meal into the artifact registered under the given table's id and returns
     * that artifact's lines.
     */
    private List<MealLine> getMealLines(TableView<MealLine> tv){
        Artifact<Meal, MealLine> artifact = getArtifact(tv.getId());
        if (artifact != null){
            List<Meal> ms = Meal.getAll();
            ListIterator<? extends Meal> it = ms.listIterator();
            while (it.hasNext()) {
                artifact.addManaged(it.next());
            }
        }
        return artifact.getLines();
    }

    /**
     * Only the two known tabs trigger a refresh; any other tab selection leaves both tables as
     * they are.
     */
    private void processTabChange(ObservableValue<? extends Tab> observable, Tab oldTab, Tab newTab) {
        if (newTab == searchTab){
            updateSearchTab();
        }
        else if (newTab == mealTab){
            updateMealTab();
        }
    }

    /**
     * Each row opens the editor on a primary-button double click; empty filler rows are ignored.
     */
    private TableRow<MealLine> produceTableRow(TableView<MealLine> tv){
        TableRow<MealLine> row = new TableRow<>();
        row.setOnMouseClicked(event -> {
            if ((!row.isEmpty()) && (event.getButton()== MouseButton.PRIMARY)){
                int numClicks = event.getClickCount();
                // The first click of the pair has already selected the row, so launchMealPanel
                // finds it in the selected tab's selection.
                if (numClicks == 2) {
                    launchMealPanel();
                }
            }
        });
        return row ;
    }

    @SuppressWarnings("java:S1172")
    private void processMouseClick(MouseEvent event){
        Object source = event.getSource();
        if (source instanceof TableView<?>) {
            @SuppressWarnings("unchecked")
            TableView<MealLine> tv = (TableView<MealLine>)source;
        }
    }

    /**
     * Delete on either table consumes the key event and deletes the selected meals of the current
     * tab.
     */
    private void processKeystroke(KeyEvent event){
        Object source = event.getSource();
        if ((source instanceof TableView<?>) && (source != null)) {
            @SuppressWarnings("unchecked")
            TableView<MealLine> tv = (TableView<MealLine>)source;
            KeyCode key = event.getCode();
            if (key == KeyCode.DELETE){
                event.consume();
                deleteSelectedMeals();
            }
        }
    }

    @SuppressWarnings("java:S1172")
    private void processTableColumnSort(@SuppressWarnings("unused") SortEvent<TableView<MealLine>> sortEvent){

    }

    /**
     * The second argument is the old focus value, so true means the field has just lost focus; the
     * query then runs with the field's current text.
     */
    @SuppressWarnings("java:S1172")
    private void processSearchTagsFocusChange(@SuppressWarnings("unused") ObservableValue<? extends Boolean> observable, Boolean lostFocus, @SuppressWarnings("unused") Boolean hasFocus){
        // process the trigger only when the control loses focus
        if (lostFocus) {
            processSearchTags(null);
        }
    }

    /**
     * Switching between match-all and match-any reruns the search right away with the new flag.
     */
    public void processMatchAllChange(@SuppressWarnings("unused") ObservableValue<? extends Boolean> obs, @SuppressWarnings("unused") Boolean wasPreviouslySelected, Boolean isNowSelected){
        this.matchAllInSearch = isNowSelected;
        processSearchTags(null);
    }

    /**
     * Keeps startDate on or before endDate, shifting endDate when needed, and then reruns the
     * search once.
     */
    public final void processStartDateChange(@SuppressWarnings("unused") ObservableValue<? extends LocalDate> obs, @SuppressWarnings("unused") LocalDate oldStartValue, LocalDate newStartDate){
        try {
            boolean isEndDateImpact = false;
            if ((newStartDate != null) && (endDate != null)) {
                // AFTER
                if (newStartDate.isAfter(endDate)) {
                    if (startDate == null) {
                        // With no previous start there is no span to keep, so the end simply moves
                        // to the new start.
                        endDate = newStartDate;
                    } else {
                        // keep same duration
                        endDate = newStartDate.plusDays(startDate.until(endDate, ChronoUnit.DAYS));
                    }
                    isEndDateImpact = true;
                }
            }
            // Puts the converter's text for the new date into the picker's editor field.
            startDatePicker.getEditor().setText(startDatePicker.getConverter().toString(newStartDate));
            // startDate is updated before endDatePicker.setValue below, so the end listener it
            // triggers compares against the new start and does not shift it back.
            startDate = newStartDate;

            if (isEndDateImpact) {
                // Setting the end picker fires processEndDateChange, which runs the search, so no
                // search is started here in this case.
                endDatePicker.setValue(endDate);
            }
            else {
                processSearchTags(null);
            }
        }
        catch (Exception ignored){}
    }

    /**
     * Mirror of processStartDateChange: keeps endDate on or after startDate, shifting startDate
     * when needed, then reruns the search once.
     */
    public final void processEndDateChange(@SuppressWarnings("unused") ObservableValue<? extends LocalDate> obs, @SuppressWarnings("unused") LocalDate oldEndValue, LocalDate newEndDate){
        try {
            boolean isStartDateImpact = false;
            if ((newEndDate != null) && (startDate != null)) {
                // BEFORE
                if (newEndDate.isBefore(startDate)) {
                    if (endDate == null) {
                        startDate = newEndDate;
                    } else {
                        // keep same duration
                        startDate = newEndDate.minusDays(startDate.until(endDate, ChronoUnit.DAYS));
                    }
                    isStartDateImpact = true;
                }
            }
            endDatePicker.getEditor().setText(endDatePicker.getConverter().toString(newEndDate));
            // endDate is assigned before startDatePicker.setValue, so the start listener it fires
            // sees the new end, makes no further change and runs the search itself.
            endDate = newEndDate;

            if (isStartDateImpact) {
                startDatePicker.setValue(startDate);
            }
            else {
                processSearchTags(null);
            }
        }
        catch (Exception ignored){}
    }

    /**
     * Returns true without action when the meal is not in the meal-tab table; otherwise removes it
     * from both tables first, then returns the result of destroy.
     */
    private Boolean deleteMeal(Meal meal) {
        Boolean success = true;
        if (exists(meal)){
            removeMealData(meal);
            success = meal.destroy();
        }
        return success;
    }
    /**
     * Deletes the meals selected in whichever tab is showing, one at a time through deleteMeal.
     */
    private void deleteSelectedMeals(){
        for (Meal m : getSelectedArtifact().getSelectedManaged()) {
            deleteMeal(m);
        }
    }

    /**
     * Adds a meal to the meal-tab table, or updates its line when already present, then re-sorts
     * and scrolls to that line; it returns TRUE even when the artifact is missing.
     */
    @SuppressWarnings("java:S1133")
    @Override
    public <M> Boolean addData(M m) {
        Artifact<Meal, MealLine> artifact = getMealTableArtifact();
        Meal meal = (Meal)m;
        if (artifact != null){
            MealLine line;
            // An existing meal has its line updated in place and all rows redrawn instead of
            // gaining a second line.
            if (artifact.exists(meal)) {
                line = artifact.updateManaged(meal);
                artifact.refreshAll();
            }
            else {
                line = artifact.addManaged(meal);
            }
            artifact.sort();
            artifact.scrollTo(line);
        } else {
            // Reached when the map holds no meal-tab artifact, as before initialize has run its
            // deferred block or after close has cleared the map.
            if(logger_c.isErrorEnabled()) { logger_c.error("Unable to retrieve meal table artifact for meal = {}", meal.getDescriptor()); }
        }

        return Boolean.TRUE;
    }

    /**
     * Same add-or-update path as addData, but only for resident Meal objects; anything else leaves
     * the tables unchanged and returns FALSE.
     */
    @Override
    public <M> Boolean updateData(M m) {
        Boolean success =  Boolean.FALSE;
        if (m instanceof Meal meal) {
            if (meal.isResident()) {
                Artifact<Meal, MealLine> artifact = getMealTableArtifact();
                MealLine line;
                if (artifact.exists(meal)) {
                    line = artifact.updateManaged(meal);
                    artifact.refreshAll();
                } else {
                    line = artifact.addManaged(meal);
                }
                artifact.sort();
                artifact.scrollTo(line);
                success =  Boolean.TRUE;
            }
        }
        return success;
    }

    /**
     * A deleted meal is dropped from both tables so neither shows it afterwards.
     */
    private void removeMealData(Meal meal) {
        getMealSearchTableArtifact().removeManaged(meal);
        getMealTableArtifact().removeManaged(meal);
    }
    /**
     * Removes by descriptor from the meal-tab table only; the argument must be a MealData, which
     * processEvent checks before calling.
     */
    @Override
    public <M> Boolean removeData(M md) {
        getMealTableArtifact().removeManaged(((MealData)md).getDescriptor());
        return Boolean.TRUE;
    }

    /**
     * Handles a rename: in both tables the line keyed by the old descriptor is replaced by the
     * work order's meal.
     */
    @SuppressWarnings({"unchecked", "java:S2259"})
    @Override
    public Boolean updateData(WorkOrder workOrder) {
        String oldDescriptor = workOrder.getOldDescriptor();
        Meal meal = (Meal)workOrder.getObject();
        MealLine line;

        Tab selectedTab = explorePane.getSelectionModel().getSelectedItem();

        Artifact<Meal, MealLine> artifact = getMealTableArtifact();
        // Only the table of the tab now showing is re-sorted and scrolled; the other keeps its row
        // order until the user sorts or switches tabs.
        line = artifact.replaceLine(oldDescriptor, meal );
        if (selectedTab == mealTab) {
            artifact.sort();
            artifact.scrollTo(line);
        }

        artifact = getMealSearchTableArtifact();
        line = artifact.replaceLine(oldDescriptor, meal );
        if (selectedTab == searchTab) {
            artifact.sort();
            artifact.scrollTo(line);
        }

        return Boolean.TRUE;
    }

    private Boolean exists(Meal meal){
        return getMealTableArtifact().exists(meal);
    }

    public Meal getMeal(String descriptor){
        return getMealTableArtifact().getManaged(descriptor);
    }

    /**
     * Builds the warning text with the meal's class simple name and returns the user's answer from
     * UiUtility.replaceQuery.
     */
    public Boolean replaceQuery(Meal meal){
        String userMsg = MessageFormat.format(TextI18n.getString("ControllerProfile.PROFILE_POTENTIAL_DATA_LOSS"),  meal.getClass().getSimpleName());
        return UiUtility.replaceQuery(managedObject_c, class_c, userMsg);
    }

    /**
     * The tab id maps to the same artifact as the meal table id, so this empties the meal-tab
     * table; nothing happens once the map is cleared.
     */
    private void clearMeals() {
        Artifact<Meal, MealLine> artifact = getArtifact(mealTab.getId());
        if (artifact!=null){
            artifact.clearAllManaged();
        }
    }

    /**
     * Opens a ControllerMeal window for each selected meal of the current tab, but only when the
     * search or meal tab is showing.
     */
    private void launchMealPanel() {
        List<Meal> meals = getSelectedArtifact().getSelectedManaged();
        if (!meals.isEmpty()){
            Tab selectedTab = explorePane.getSelectionModel().getSelectedItem();
            if ((selectedTab == mealTab) || (selectedTab == searchTab)){
                meals.stream().forEach(m -> ControllerMeal.launch(m)) ;
            }
        }
        else {
            if (logger_c.isDebugEnabled()) { logger_c.debug("No meal(s) selected for operation"); }
        }
    }
    /*
     ************************************************************************************************
     * EVENT PROCESSING
     ************************************************************************************************
     */
    @Override
    public void addEventHandlers(){
        // Subscribes processEvent to database, meal and meal-descriptor events on the Lighthouse
        // singleton.
        Lighthouse lh = Lighthouse.getInstance();
        lh.addEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
        lh.addEventHandler(AppEvent.MEAL_EVENT_TYPE, this::processEvent);
        lh.addEventHandler(AppEvent.MEAL_DESCRIPTOR_CHANGED, this::processEvent);
    }
    /**
     * Undoes addEventHandlers for the same three event types; close calls it before the window is
     * removed.
     */
    @Override
    public void removeEventHandlers(){
        Lighthouse lh = Lighthouse.getInstance();
        lh.removeEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
        lh.removeEventHandler(AppEvent.MEAL_EVENT_TYPE, this::processEvent);
        lh.removeEventHandler(AppEvent.MEAL_DESCRIPTOR_CHANGED, this::processEvent);
    }

    /**
     * Dispatches an application event by its type name to the data methods; each element is
     * type-checked, so mismatched elements are skipped.
     */
    @Override
    public void processEvent(AppEvent e) {
        EventType<?extends Event> eventType = e.getEventType();
        // The per-controller processed flag makes an event already handled here be skipped if it
        // arrives again.
        if (!e.isProcessed(ControllerEnum.Meals_c)) {
            Collection<?> ms = e.getCollection();
            // Events without a collection carry nothing to apply and are ignored.
            if (ms!=null) {
                if (logger_c.isDebugEnabled()) { logger_c.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size())); }
                AppEventEnum type = AppEventEnum.get(eventType.getName());
                switch (type) {
                    case MealAdded_c -> {
                        ms.forEach((m -> {
                            if (Meal.class.isAssignableFrom(m.getClass())){ addData(m);}
                        }));
                        e.setProcessed(ControllerEnum.Meals_c, true);
                    }
                    case MealProposal_c, MealChanged_c, MealsChanged_c -> {
                        ms.forEach(m -> {
                            if (Meal.class.isAssignableFrom(m.getClass())){ updateData(m);}
                        });
                        e.setProcessed(ControllerEnum.Meals_c, true);
                    }
                    case MealRemoved_c -> {
                        ms.forEach(m -> {
                            if (MealData.class.isAssignableFrom(m.getClass())){ removeData(m);}
                        });
                        e.setProcessed(ControllerEnum.Meals_c, true);
                    }
                    case MealDescriptorChanged_c -> {
                        ms.forEach(wo -> {
                            if (WorkOrder.class.isAssignableFrom(wo.getClass())){ updateData((WorkOrder) wo);}
                        });
                        e.setProcessed(ControllerEnum.Meals_c, true);
                    }
                    // Unknown types are logged at debug level and are not marked processed.
                    default -> {
                        if (logger_c.isDebugEnabled()) { logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType)); }
                    }
                }
            }
        }
    }

    @SuppressWarnings("java:S1172")
    @FXML
    private void addMeal(ActionEvent event) {
        try {
            // The Add items pass a null meal, unlike edit and view, which pass the selected meals
            // through launchMealPanel.
            ControllerMeal.launch((Meal) null);
        } catch(Exception e){
            Utility.logException(e);
        }
    }

    @SuppressWarnings("java:S1172")
    @FXML
    private void editMeal(ActionEvent event) {
        try {
            launchMealPanel();
        } catch(Exception e){
            Utility.logException(e);
        }
    }

    @SuppressWarnings("java:S1172")
    @FXML
    private void deleteMeal(ActionEvent event) {
        try {
            deleteSelectedMeals();
        } catch(Exception e){
            Utility.logException(e);
        }
    }
    /**
     * Import runs through importDataViaUi; any exception is logged rather than propagated to the
     * FXML action.
     */
    @FXML
    public void importMeals(@SuppressWarnings("unused") ActionEvent ignoredEvent) {
        try {
            importDataViaUi(null);
        } catch( Exception e) {
            Utility.logException(e);
        }
    }
    /**
     * Sends the current tab's selected meals to the printer, as one consolidated PDF or not
     * according to the user preference.
     */
    @SuppressWarnings("java:S1172")
    @FXML
    private void printMeal(ActionEvent event) {
        try {
            Tab selectedTab = explorePane.getSelectionModel().getSelectedItem();
            if (selectedTab == searchTab  || selectedTab == mealTab){
                Pdfable.create(getSelected(selectedTab), UiUtility.DestinationEnum.PRINTER, null, Preference.getInstance().isOutputConsolidatedPdfFile());
            }
        } catch(Exception e){
            Utility.logException(e);
        }
    }

    @SuppressWarnings("java:S1172")
    @FXML
    private void exportMeal(ActionEvent event) {
        try {
            Tab selectedTab = explorePane.getSelectionModel().getSelectedItem();
            if (selectedTab == searchTab || selectedTab == mealTab){
                // Export writes the selected meals with a null second argument, while the
                // export-as-group item passes TRUE.
                Exportable.write(getSelected(selectedTab), null);
            }
        } catch(Exception e){
            Utility.logException(e);
        }
    }

    @SuppressWarnings("java:S1172")
    @FXML
    private void exportMeals(ActionEvent event) {
        try {
            Tab selectedTab = explorePane.getSelectionModel().getSelectedItem();
            if (selectedTab == searchTab || selectedTab == mealTab){
                Exportable.write(getSelected(selectedTab), Boolean.TRUE);
            }
        } catch(Exception e){
            Utility.logException(e);
        }
    }
    @SuppressWarnings("java:S1172")
    @FXML
    private void viewMealCard(ActionEvent event) {
        try {
            launchMealPanel();
        } catch(Exception e){
            Utility.logException(e);
        }
    }
    /**
     * Opens a nutrition tally for the current tab's selected meals with today as both the start
     * and the end date.
     */
    private void viewMealNutrition(ActionEvent event) {
        try {
            LocalDate d = LocalDate.now();
            List<Meal> meals = getSelectedArtifact().getSelectedManaged();
            ControllerNutritionTally.NutritionTallyParameters parameters = new ControllerNutritionTally.NutritionTallyParameters("for the day", d, d, 1L, meals);
            ControllerNutritionTally.launch(parameters);
        }
        catch(Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Deletes every stored meal, not only those shown, with commits turned off for the batch and
     * turned back on after the last deletion.
     */
    @FXML
    public void clearAllMeals(@SuppressWarnings("unused") ActionEvent ignoredEvent) {
        List<Meal> meals = Meal.getAll();
        DbGraphIf gIf = DbGraphIf.getInstance();
        gIf.setCommitEnabled(false);
        // Walks from the last index to the first, so the loop stays valid even if a deletion
        // shrinks the list it iterates.
        for (int i=meals.size()-1; i >=0; i--){
            deleteMeal(meals.get(i));
        }
        gIf.setCommitEnabled(true);
    }

    @SuppressWarnings("java:S1172")
    @Override
    @FXML
    public void close(Event event) {
        try {
            // The event is consumed so the framework does not act on it further; close then
            // performs the teardown.
            event.consume();
            close();
        } catch(Exception e){
            Utility.logException(e);
        }
    }

    @Override
    public String getHelpReference() {
        return "#Meals Panel";
    }

    @Override
    public String getResourceName() {
        return resourceName();
    }

    @SuppressWarnings("java:S1172")
    @Override
    @FXML
    public void help(ActionEvent ignoredEvent) {
        ControllerHelp.launch(getHelpReference());
    }

    /**
     * Reruns the tag and date query and replaces the search table's contents; it is called from
     * the FXML action, from focus loss, and from the match-all and date listeners.
     */
    @SuppressWarnings("java:S1172")
    @FXML
    public void processSearchTags(ActionEvent ignoredEvent) {
        try {
            Artifact<Meal, MealLine> artifact = getMealSearchTableArtifact();
            if (artifact!=null){
                artifact.clearLines();

                String tags = searchTags.getText();
                // remove invalid escapes
                searchTags.setText(RegExp.removeNonEscapingBackslash(tags));

                // Splits the comma-separated text into a set of capitalized words, so duplicate
                // tags collapse into one query word.
                Set<String> queryWords = LanguageReference.getInstance().getWordsPerDelineator(tags, ",", LanguageReference.CaseEnum.capitalize_c);

                // Uses the current match-all flag and date range, either bound possibly null.
                List<Meal> meals = Meal.getMeals(queryWords, matchAllInSearch, startDate, endDate);

                artifact.setAllManaged(meals);
            }
        } catch(Exception e){
            Utility.logException(e);
        }
    }

    /**
     * clearMeals needs the artifact map, so it must run before clearArtifacts empties it; handlers
     * are removed before the window so no event reaches a closing controller.
     */
    @Override
    public void close() {
        clearMeals();

        removeEventHandlers();

        ResourceManager.removeWindow(getInstanceName());

        clearArtifacts();

        closeStage();
    }

    //-----------------------------------------CLASS----------------------------------------------
    public static String resourceName(){
        // The resource name keys this window in ResourceManager, which is how launch, isActive and
        // getController find it.
        return ProvisionIf.getMealsResourceName();
    }

    /**
     * Only one meals window exists per resource name: a second launch brings the existing window
     * to the front instead of creating another.
     */
    static void launch(){
        final String resourceName_c = resourceName();
        if (!ResourceManager.isWindowActive(resourceName_c)) {
            Stage stage = ControllerIf.create(class_c, title_c, resourceName_c, null, null, null, null);
            stage.show();
        } else {
            ControllerIf.toFront(resourceName_c);
        }
    }
    /**
     * Casts whatever controller is registered under the meals resource name.
     */
    public static ControllerMeals getController() {
        return (ControllerMeals) ControllerIf.getController(resourceName());
    }
    static Boolean isActive() {
        return ResourceManager.isWindowActive(resourceName());
    }
    /**
     * Moves an open meals window to a fixed offset of four tiling steps and sends it behind other
     * windows; nothing happens when it is not open.
     */
    public static void sendToBack(){
        final String resourceName = resourceName();
        if (ResourceManager.isWindowActive(resourceName)) {
            // The stored window root is expected to be an AnchorPane; its scene's window gives the
            // Stage to move.
            AnchorPane root = (AnchorPane)ResourceManager.getWindow(resourceName);
            Stage stage = (Stage) root.getScene().getWindow();
            stage.setX(stageTiledOffset_c *4);
            stage.setY(stageTiledOffset_c *4);
            stage.toBack();
        }
    }
}
