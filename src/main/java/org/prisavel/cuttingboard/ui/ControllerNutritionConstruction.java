/*
 * Drives a JavaFX window that builds a nutrient-by-amount table for a food, a recipe or an
 * aggregated ingredient list, and saves one chosen column of it back as nutrition. launch creates
 * or reuses the controller and calls updateForNewQuery with a source id. FDC ids are requested
 * over the network and return as NutritionResponse events through processEvent and addData;
 * nutrition-profile ids are loaded at once. Each id gets a NutritionContext held in two maps, one
 * keyed by id and one by the hash of its amount TableColumn, which focus, click, key, quantity and
 * unit handlers use to reach refreshNutrientTable. Yield and retention factors in a second table
 * are linked to contexts by column assignment, updateRetention recomputes the accumulated columns,
 * and saveToOwner writes the selected column to a recipe, a new aggregate recipe or a food.
 */
package org.prisavel.cuttingboard.ui;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SortEvent;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.controlsfx.control.SearchableComboBox;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.FoodNutrient;
import org.prisavel.cuttingboard.contexts.NutritionContext;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.FoodData;
import org.prisavel.cuttingboard.contexts.requests.IngredientData;
import org.prisavel.cuttingboard.contexts.requests.NutritionData;
import org.prisavel.cuttingboard.contexts.requests.NutritionProfileData;
import org.prisavel.cuttingboard.contexts.requests.RecipeData;
import org.prisavel.cuttingboard.contexts.view.NcFactorLine;
import org.prisavel.cuttingboard.contexts.view.NutrientAmountLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionProfileCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.operation.NutritionApiIf;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.property.NutrientIf;
import org.prisavel.cuttingboard.io.network.WebFdc;
import org.prisavel.cuttingboard.io.network.WebIf;
import org.prisavel.cuttingboard.io.network.fdc.Fdc;
import org.prisavel.cuttingboard.io.network.fdc.model.control.FdcNutritionApi;
import org.prisavel.cuttingboard.io.network.fdc.model.data.PortionData;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.NutritionResponse;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.Response;
import org.prisavel.cuttingboard.model.cooking.CrFactor;
import org.prisavel.cuttingboard.model.cooking.RetentionFactor;
import org.prisavel.cuttingboard.model.cooking.YieldFactor;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.nutrition.NrIf;
import org.prisavel.cuttingboard.model.nutrition.NutrientReference;
import org.prisavel.cuttingboard.model.nutrition.Nutrition;
import org.prisavel.cuttingboard.model.nutrition.NutritionApi;
import org.prisavel.cuttingboard.model.nutrition.Retention;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.ui.artifact.Artifact;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.Identity;
import org.prisavel.cuttingboard.ui.utility.TextField3TableCell;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ControllerNutritionConstruction implements ControllerIf,  ControllerEventReceiverIf {

	/**
	 * Resolves to this class without naming it; the logger, the window title and the stage built
	 * in launch all derive from it.
	 */
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	/**
	 * Derived from the class name by UiUtility and used as the title of every alert and
	 * confirmation this controller raises.
	 */
	private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
	/**
	 * Names the managed object in the save-or-discard prompt shown by close().
	 */
	public static final String managedObject_c = "Nutrition";
	/**
	 * Combined with a date-time qualifier in updateSaveToControl to propose a descriptor for an
	 * aggregate recipe.
	 */
	private static final String aggregatedFoodNutrition_c = "Aggregated Food Nutrition"; // Consider i18n
	/**
	 * Written as the instructions of each recipe built by populateNewRecipe.
	 */
	private static final String defAggregatedInstructions_c = "Recipe defined to encompass aggregated nutrition for extemporaneous ingredient list";

	/**
	 * Static tooltips are built once per class and shared by every instance of the controller.
	 */
	private static Tooltip retentionTooltip_c = new Tooltip("For improved accuracy, enable retention and yield factor correction of the total nutrient values per preparation / cooking treatment and any resultant change in weight.");
	private static Tooltip nutSaveColToolTip_c = new Tooltip("When retention is enabled, allows selection of the column whose values are to be saved as nutrition; otherwise, the total column values are saved as the default nutrition.");
	/**
	 * Held as text and wrapped in a new Tooltip for priorButton in initialize.
	 */
	public static final String priorVersionToolTip_c = "A prior version of this food product's record exists and may have nutrition data that this version lacks. " +
			"Re-query and replace current column?";
	private static Tooltip allFactorsColumnTooltip_c = new Tooltip("Nutrient total amount given all recipe ingredients in prepared/mixed/cooked state (with specified retention and yield factors applied)");
	private static Tooltip yieldColumnTooltip_c = new Tooltip("Nutrient total amount given all recipe ingredients in prepared/mixed/cooked state (without retention factor adjustment, noteable for uncooked recipes)");
	private static Tooltip retentionColumnTooltip_c = new Tooltip("Retained nutrient total amount given all recipe ingredients in prepared/mixed/cooked state (without yield factor adjustment, noteable for uncooked recipes)");
	private static Tooltip totalColumnTooltip_c = new Tooltip("Nutrient total amount given all recipe ingredients in raw/unmixed/uncooked state");
	/**
	 * Attached to the header label of every amount column created in addFoodColumn.
	 */
	public static Tooltip amountColumnTooltip_c = new Tooltip("Nutrient amount given user-selected amount of recipe ingredient as described in user-selected food product: ");

	/**
	 * Static request flag: set in getNutrients when WebFdc accepts a request, cleared in addData
	 * after a response is handled and in removeData when one is cancelled, and reset by each new
	 * instance.
	 */
	private static Boolean isRequestOutstanding = false;

	/**
	 * Column type tags kept in TableColumn user data; getAmountColumnIds keeps children tagged
	 * Amount, and the save-column combo values are compared with Yield, Retention and Total.
	 */
	private static final String columnTypeAmount_c = "Amount", columnTypeFactors_c = "Factors", columnTypeYield_c = "Yield",
			columnTypeRetention_c = "Retention", columnTypeTotal_c = "Total";

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	@Override
	public Parent getRoot() {
		return nutritionPane;
	}

	/**
	 * Source id to context. Insertion order is kept, which fixes the order of contexts in
	 * saveToOwner (the first is saved for a food) and the ingredient order in populateNewRecipe;
	 * its size is the largest column number parseAssignments accepts.
	 */
	private Map<String, NutritionContext> idNutritionContextMap = null;
	/**
	 * Keyed by the hashCode of each context's amount column, so cell factories, focus changes, key
	 * deletes and deleteAmountColumn can map a TableColumn back to its context.
	 */
	private Map<Integer, NutritionContext> hashNutritionContextMap = null;
	/**
	 * Rows of the nutrient table; createNutrientLine adds each row here and to the table items,
	 * and amount cells use its size as their valid index range.
	 */
	private ObservableList<NutrientAmountLine> nutrientLines = null;
	/**
	 * Row lookup by the name returned by getName, so a second column updates an existing row
	 * instead of adding a duplicate one.
	 */
	private Map<String, NutrientAmountLine> nLineMap = null;

	/**
	 * Filled in initializeNutritionTableView; any column id outside this set is treated as an
	 * amount column by the focus and click handlers.
	 */
	private Set<String> nonAmountTableColumnIds = null;
	// Yield/retention factor count
	private Integer yfCount;
	/**
	 * Recomputed by updateFactorState; a zero count greys the matching factor column and its
	 * cells.
	 */
	private Integer rfCount;
	// Factor table
	Artifact<CrFactor, NcFactorLine> factorsArtifact;
	// Column tracking
	private Integer numberNonOptionalFoodColumns; // Amount columns of non-optional recipe ingredients
	/**
	 * Compared with the child count of foodAmountsCol: equality is taken as no amount columns, and
	 * it offsets the column numbering in linkFactor.
	 */
	private Integer baseFoodColumnCount; // Column count before nutrition amount columns are added
	/**
	 * Items of the save-column combo box; the first entry is matched literally as All-factors in
	 * processNutSaveColumnSelection.
	 */
	private LinkedList<String> accumulatedColumnNames;

	private String userData;

	private final ObjectProperty<Button> defaultButton_c = new SimpleObjectProperty<>();

	@Override
	public ObjectProperty<Button> defaultButtonProperty() {
		return defaultButton_c;
	}
	private final StringProperty defaultButtonPreviousStyle_c = new SimpleStringProperty();

	@Override
	public StringProperty defaultButtonPreviousStyleProperty() {
		return defaultButtonPreviousStyle_c;
	}

	/**
	 * The cast fails with ClassCastException for any non-String argument.
	 */
	@Override
	public void setUserData(Object data){
		userData = (String)data;
	}

	Map<String, NutrientAmountLine> getNutrientLineMap() {
		return nLineMap;
	}

	Integer getNutrientLineMapCount() {
		return nLineMap.size();
	}

	/**
	 * Id of the amount column whose quantity and unit currently fill the controls; null when no
	 * column is selected.
	 */
	private String selectedProductId;
	private String dataType;
	/**
	 * Food or recipe the nutrition is built for; setEdible derives isFood and isRecipe from it.
	 */
	private Edible edible;
	private Boolean isFood;
	private Boolean isRecipe;
	/**
	 * Recipe ingredient index captured by the next context created; null for a food or an
	 * aggregate query.
	 */
	private Integer ingredientIndex;
	private Boolean aggregation;
	private Boolean retentionEnabled;
	/**
	 * At most one of the three save flags is true; all false means the Total column is saved by
	 * createNutrientCollection.
	 */
	private Boolean saveAllFactorsAsNutrition;
	private Boolean saveYieldAsNutrition;
	private Boolean saveRetentionAsNutrition;
	/**
	 * Text last written to a factor line's column assignment; parseAssignments overwrites it on
	 * each call.
	 */
	private String lastColumnAssignments;
	/**
	 * Divider positions saved when retention is turned off and restored when it is turned on
	 * again.
	 */
	private double[] lastDividerPositions;
	/**
	 * Child count of foodAmountsCol including the fixed columns; -1 until the first amount column
	 * is added.
	 */
	private Integer numberOfAmountColumns;
	/**
	 * Cloned for each FDC request in getNutrients; the response's owner lets addData ignore
	 * responses made for other controllers.
	 */
	NutritionResponse nutritionResponseTemplate;

	/**
	 * Defaults favour retention: retention enabled with the Retention column selected for saving.
	 * baseFoodColumnCount comes from the four accumulated column names, so it is 4 here.
	 */
	public ControllerNutritionConstruction() {
		setDefaultButtonPreviousStyle(null);
		selectedProductId = null;
		dataType = null;
		edible = null;
		isFood = FALSE;
		isRecipe = FALSE;
		ingredientIndex = null;
		retentionEnabled = TRUE;
		saveAllFactorsAsNutrition = FALSE;
		saveYieldAsNutrition = FALSE;
		saveRetentionAsNutrition = TRUE;
		lastColumnAssignments = "All";
		accumulatedColumnNames = new LinkedList<>(Arrays.asList(
				"All-factors",
				"Yield", "Retention", "Total"));
		baseFoodColumnCount = accumulatedColumnNames.size();
		lastDividerPositions = new double[]{0.835};
		numberOfAmountColumns = -1;
		numberNonOptionalFoodColumns = 0;

		idNutritionContextMap = new LinkedHashMap<>();
		hashNutritionContextMap = new LinkedHashMap<>();
		nutrientLines = FXCollections.observableArrayList();
		nLineMap = new LinkedHashMap<>();

		nutritionResponseTemplate = new NutritionResponse(this);

		// Resets the static flag shared with any earlier instance.
		isRequestOutstanding = false;

		NutrientAmountLine.initialize();
	}

	public static Boolean isRequestOutstanding() {
		return isRequestOutstanding;
	}

	public void setSelectedProductId(String id) {
		selectedProductId = id;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * Resets both flags before testing the type, so an edible that is neither a Recipe nor a Food
	 * leaves both FALSE. A Recipe sets ingredientIndex to 0; launch calls setIngredientIndex
	 * afterwards, which replaces that value.
	 */
	public void setEdible(Edible edible) {
		this.edible = edible;
		isFood = FALSE;
		isRecipe = FALSE;
		if (edible instanceof Recipe) {
			ingredientIndex = 0;
			isRecipe = TRUE;
		} else if (edible instanceof Food){
			isFood = TRUE;
		}
	}

	public void setIngredientIndex(Integer index) {
		ingredientIndex = index;
	}

	/**
	 * Holds whatever launch passed to setAggregate before the first query.
	 */
	private Boolean isAggregate() {
		return aggregation;
	}

	public void setAggregate(Boolean value) {
		aggregation = value;
	}

	/**
	 * Returns the context previously mapped to the id, if any.
	 */
	private NutritionContext addToIdMap(String id, NutritionContext context) {
		return idNutritionContextMap.put(id, context);
	}

	/**
	 * Two-argument remove drops the entry only while the id still maps to this exact context.
	 */
	private Boolean removeFromIdMap(String id, NutritionContext context) {
		return idNutritionContextMap.remove(id, context);
	}

	private NutritionContext removeFromIdMap(String id) {
		return idNutritionContextMap.remove(id);
	}

	private NutritionContext getFromIdMap(String id) {
		return idNutritionContextMap.get(id);
	}

	public Collection<NutritionContext> getNutritionContexts() { return idNutritionContextMap.values(); }

	/**
	 * Counts contexts, not columns; contexts whose profile was missing stay in the map without a
	 * column and are counted too.
	 */
	public Integer getMaxFoodColumnId() {
		return idNutritionContextMap.size();
	}

	private NutritionContext addToHashMap(Integer hash, NutritionContext context) {
		return hashNutritionContextMap.put(hash, context);
	}

	private Boolean removeFromHashMap(Integer hash, NutritionContext context) {
		return hashNutritionContextMap.remove(hash, context);
	}

	private NutritionContext getFromHashMap(Integer hash) {
		return hashNutritionContextMap.get(hash);
	}

	@FXML
	private Parent nutritionPane;

	@FXML
	private SplitPane splitPane1;

	@FXML
	private AnchorPane controlPane;

	@FXML
	private Label constructionDisposition;

	@FXML
	private Label rowCountLabel;

	@FXML
	private RadioButton retentionRadioButton;

	@FXML
	private ComboBox<String> nutritionSaveColumnComboBox;

	@FXML
	private Button priorButton;

	@FXML
	private ProgressBar queryProgressBar;

	@FXML
	private ImageView helpImage;

	@FXML
	private GridPane controlGridPane;

	@FXML
	private Label amountLabel;

	@FXML
	private TextField quantityTextField;

	@FXML
	private SearchableComboBox<String> unitComboBox;

	@FXML
	private Button saveToEdibleButton;

	@FXML
	private Label toLabel;

	@FXML
	private TextField ownerTextField;

	@FXML
	private AnchorPane tablePane;

	@FXML
	private SplitPane splitPane2;

	@FXML
	private AnchorPane nutritionTvPane;

	@FXML
	private TableView<NutrientAmountLine> nutritionTableView;

	@FXML
	private TableColumn<NutrientAmountLine, String> nutrientDataCol;

	@FXML
	private TableColumn<NutrientAmountLine, String> categoryCol;

	@FXML
	private TableColumn<NutrientAmountLine, String> attributesCol;

	@FXML
	private TableColumn<NutrientAmountLine, String> idCol;

	@FXML
	private TableColumn<NutrientAmountLine, String> nutrientNumberCol;

	@FXML
	private TableColumn<NutrientAmountLine, String> nameCol;

	@FXML
	private TableColumn<NutrientAmountLine, String> unitNameCol;

	@FXML
	private TableColumn<NutrientAmountLine, String> foodAmountsCol;

	@FXML
	private TableColumn<NutrientAmountLine, String> allFactorsCol;

	@FXML
	private TableColumn<NutrientAmountLine, String> yieldCol;

	@FXML
	private TableColumn<NutrientAmountLine, String> retentionCol;

	@FXML
	private TableColumn<NutrientAmountLine, String> totalCol;

	@FXML
	private AnchorPane factorTvPane;

	@FXML
	private TableView<NcFactorLine> factorTableView;

	@FXML
	private TableColumn<NcFactorLine, Integer> fIndexCol;

	@FXML
	private TableColumn<NcFactorLine, String> fFoodGroupCol;

	@FXML
	private TableColumn<NcFactorLine, String> fTypeCol;

	@FXML
	private TableColumn<NcFactorLine, String> fDescriptorCol;

	@FXML
	private TableColumn<NcFactorLine, String> columnAssignmentCol;

	@FXML
	private TableColumn<NcFactorLine, String> annotationCol;

	/**
	 * The body is queued with runLater, so fields that launch sets after the window is created,
	 * such as selectedProductId and edible, are in place when it runs. Event handlers are
	 * registered immediately, outside the queued block.
	 */
	@FXML
	public void initialize() {
		Platform.runLater(() -> {
			if (logger_c.isDebugEnabled()) logger_c.debug("initializing ...");

			// Retention factor nutrition cells that, in absence of defined factors, are not to be displayed
			disavowedEnergyCellPerFactorsColumnMap = new TreeMap<>();
			// All-factors greys the Atwater energy ids, while Yield and Retention grey the plain
			// energy ids.
			disavowedEnergyCellPerFactorsColumnMap.put(allFactorsCol.getId(), NrIf.energyAtwaterIds_c);
			disavowedEnergyCellPerFactorsColumnMap.put(yieldCol.getId(), NrIf.energyIds_c);
			disavowedEnergyCellPerFactorsColumnMap.put(retentionCol.getId(), NrIf.energyIds_c);

			// Retention config
			retentionRadioButton.setTooltip(retentionTooltip_c);
			// The listener is added before setSelected(true), so when the button starts unselected
			// the change runs retentionRadioButtonChange and applies the column visibility,
			// divider and save defaults.
			retentionRadioButton.selectedProperty().addListener(this::retentionRadioButtonChange);
			retentionRadioButton.setSelected(true);

			// The combo box is filled and selected before its action handler is set, so this first
			// selection does not run processNutSaveColumnSelection.
			initializeNutSaveColumnComboBox();
			nutritionSaveColumnComboBox.setOnAction(this::processNutSaveColumnSelection);
			nutritionSaveColumnComboBox.setTooltip(nutSaveColToolTip_c);

			// No prior id is stored yet, so this only hides and resets the button.
			disablePriorButton();
			priorButton.setTooltip(new Tooltip(priorVersionToolTip_c));
			helpImage.setImage(new Image(getClass().getClassLoader().getResourceAsStream(ProvisionIf.getQuestionMarkImageFileName())));
			helpImage.setOnMouseClicked(e ->processMouseClickOnHelp(e));

			initializeNutritionTableView();
			initializeFactorTableView();

			// A window opened by launch already has an id to query.
			if (!(selectedProductId ==null)) {
				updateForNewQuery(selectedProductId, dataType);
			}
			// The quantity is applied when the field loses focus, not on each keystroke.
			quantityTextField.focusedProperty().addListener(this::processQuantityTextField);
			unitComboBox.setOnAction(new EventHandlerScb<>(logger_c, this::processUnitComboBoxSelection, true));

			saveToEdibleButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler()
					.resolve(FontAwesome.SAVE.getDescription())));
			saveToEdibleButton.setTooltip(new Tooltip("Save " + Recipe.title_c));
			saveToEdibleButton.setText("Save");
			setDefaultButton(saveToEdibleButton);

			// Depends on edible and aggregation, so it runs after the query has been started.
			updateSaveToControl();
		});

		addEventHandlers();
	}

	/**
	 * PropertyValueFactory resolves each name to the matching property or getter on
	 * NutrientAmountLine, so a renamed property there silently leaves its column blank.
	 */
	private void initializeNutritionTableView() {
		// Val factory initialization
		categoryCol.setCellValueFactory(new PropertyValueFactory<>("category"));
		attributesCol.setCellValueFactory(new PropertyValueFactory<>("attributes"));
		idCol.setCellValueFactory(new PropertyValueFactory<>("id"));
		nutrientNumberCol.setCellValueFactory(new PropertyValueFactory<>("nutrientNumber"));
		nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
		unitNameCol.setCellValueFactory(new PropertyValueFactory<>("unitName"));

		allFactorsCol.setCellValueFactory(new PropertyValueFactory<>("allFactors"));
		yieldCol.setCellValueFactory(new PropertyValueFactory<>("yield"));
		retentionCol.setCellValueFactory(new PropertyValueFactory<>("retention"));
		totalCol.setCellValueFactory(new PropertyValueFactory<>("total"));
		// Factor column cells are restyled by processFactorCell according to the factor counts and
		// the disavowed energy rows.
		yieldCol.setCellFactory(this::processFactorCell);
		retentionCol.setCellFactory(this::processFactorCell);
		allFactorsCol.setCellFactory(this::processFactorCell);

		// Ids of all columns other than the food amount columns
		nonAmountTableColumnIds = new LinkedHashSet<>(Arrays.asList(
				nutrientDataCol.getId(), categoryCol.getId(), attributesCol.getId(), idCol.getId(),
				nutrientNumberCol.getId(), nameCol.getId(), unitNameCol.getId(),
				foodAmountsCol.getId(), allFactorsCol.getId(), yieldCol.getId(), retentionCol.getId(),
				totalCol.getId()));

		// Column header alignment
		allFactorsCol.setStyle("-fx-alignment: CENTER;  -fx-text-fill: rgb(0,0,0); ");
		yieldCol.setStyle("-fx-alignment: CENTER;  -fx-text-fill: rgb(0,0,0); ");
		retentionCol.setStyle("-fx-alignment: CENTER;  -fx-text-fill: rgb(0,0,0); ");
		totalCol.setStyle("-fx-alignment: CENTER;");

		// Tags the accumulated columns; amount columns get the Amount tag in addFoodColumn, and
		// getAmountColumnIds relies on that difference.
		allFactorsCol.setUserData(columnTypeFactors_c);
		yieldCol.setUserData(columnTypeYield_c);
		retentionCol.setUserData(columnTypeRetention_c);
		totalCol.setUserData(columnTypeTotal_c);

		initializeNutritionTableColumnToolTips();

		nutritionTableView.setEditable(false);
		nutritionTableView.getSortOrder().add(nameCol);
		nutritionTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		// Cell selection makes focus changes report a column, which processTableCellFocusChange
		// needs to pick the product.
		nutritionTableView.getSelectionModel().setCellSelectionEnabled(true);
		nutritionTableView.setOnKeyPressed(this::processTableViewKeyEvent);
		// A filter, not a handler, so processMouseClick sees presses before the table's own
		// selection handling and can consume them.
		nutritionTableView.addEventFilter(MouseEvent.MOUSE_PRESSED, this::processMouseClick);
		nutritionTableView.getFocusModel().focusedCellProperty().addListener(this::processTableCellFocusChange);
	}

	/**
	 * Columns take fixed fractions of the table width that add up to 0.993; a 1000 px table gives
	 * 50, 110, 200, 360, 140 and 133 px.
	 */
	private void initializeFactorTableView() {
		fIndexCol.setCellValueFactory(new PropertyValueFactory<>("index"));
		fTypeCol.setCellValueFactory(new PropertyValueFactory<>("type"));
		fFoodGroupCol.setCellValueFactory(new PropertyValueFactory<>("foodGroup"));
		fDescriptorCol.setCellValueFactory(new PropertyValueFactory<>("descriptor"));
		columnAssignmentCol.setCellValueFactory(new PropertyValueFactory<>("columnAssignment"));
		annotationCol.setCellValueFactory(new PropertyValueFactory<>("annotation"));

		ReadOnlyDoubleProperty tvWidth = factorTableView.widthProperty();
		fIndexCol.prefWidthProperty().bind(tvWidth.multiply(0.05));
		fTypeCol.prefWidthProperty().bind(tvWidth.multiply(0.11));
		fFoodGroupCol.prefWidthProperty().bind(tvWidth.multiply(0.20));
		fDescriptorCol.prefWidthProperty().bind(tvWidth.multiply(0.36));
		columnAssignmentCol.prefWidthProperty().bind(tvWidth.multiply(0.14));
		annotationCol.prefWidthProperty().bind(tvWidth.multiply(0.133));

		yfCount = 0;
		rfCount = 0;

		// The artifact is built after the counts are zeroed, so updateFactorState can recount from
		// it.
		factorsArtifact = new Artifact<>(CrFactor.class, NcFactorLine.class, CrFactor.class, logger_c, factorTableView);

		factorTableView.setEditable(true);
		factorTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		factorTableView.getSelectionModel().setCellSelectionEnabled(false);
		factorTableView.setOnKeyPressed(this::processTableViewKeyEvent);
		factorTableView.addEventFilter(MouseEvent.MOUSE_PRESSED, this::processMouseClick);

		fIndexCol.setSortable(true);
		fTypeCol.setSortable(true);
		// Sorting by type then index keeps yield and retention factors grouped; the Ctrl+Up and
		// Ctrl+Down moves only swap neighbours of the same type.
		factorTableView.getSortOrder().addAll(fTypeCol, fIndexCol);
		fIndexCol.setSortType(TableColumn.SortType.ASCENDING);
		fTypeCol.setSortType(TableColumn.SortType.ASCENDING);

		// Column assignment is the one editable factor column; commits go to
		// processColumnAssignmentCellEdit.
		columnAssignmentCol.setCellFactory(TextField3TableCell.forTableColumn());
		columnAssignmentCol.setOnEditCommit(this::processColumnAssignmentCellEdit);

		// Seeds the table with the recipe's own yield factor when the edible is a recipe that
		// supplies one.
		insertRecipeYieldFactor();
	}

	// Greys out factor column cells that are disavowed or lack applicable factors
	private TableCell<NutrientAmountLine, String> processFactorCell(TableColumn<NutrientAmountLine, String> column) {
		// Text and style change only when the item is non-null. Each of the three factor columns
		// has a disavowed list, so a listed energy row is greyed first; other rows follow the
		// factor counts. With yfCount 1 and rfCount 0, Retention cells are grey while Yield and
		// All-factors cells are black.
		TableCell<NutrientAmountLine, String> cell = new TableCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null) {
					setText(item);
					NutrientAmountLine l = getTableRow().getItem();
					if (l != null) {
						List<String> disavowedEnergyIds = disavowedEnergyCellPerFactorsColumnMap.get(column.getId());
						if (disavowedEnergyIds != null) {
							if (disavowedEnergyIds.contains(l.getId())) { // Disavowed energy rows are greyed out
								setStyle("-fx-alignment: CENTER; -fx-text-fill: grey;");
							} else {
								if (column.getId().equals(allFactorsCol.getId())) {
									if (yfCount == 0 && rfCount == 0) {
										setStyle("-fx-alignment: CENTER; -fx-text-fill: grey;");
									} else {
										setStyle("-fx-alignment: CENTER;  -fx-text-fill: rgb(0,0,0); ");
									}
								}
								if (column.getId().equals(retentionCol.getId())) {
									if (rfCount == 0) {
										setStyle("-fx-alignment: CENTER; -fx-text-fill: grey;");
									} else {
										setStyle("-fx-alignment: CENTER;  -fx-text-fill: rgb(0,0,0); ");
									}
								}
								if (column.getId().equals(yieldCol.getId())) {
									if (yfCount == 0) {
										setStyle("-fx-alignment: CENTER; -fx-text-fill: grey;");
									} else {
										setStyle("-fx-alignment: CENTER;  -fx-text-fill: rgb(0,0,0); ");
									}
								}
							}
						}
					}
				}
			}
		};
		return cell;
	}

	/**
	 * The Retention column is preselected while retention is enabled, otherwise Total.
	 */
	private void initializeNutSaveColumnComboBox() {
		nutritionSaveColumnComboBox.getSelectionModel().clearSelection();
		nutritionSaveColumnComboBox.getItems().clear();
		nutritionSaveColumnComboBox.getItems().setAll(accumulatedColumnNames);
		if (retentionEnabled) {
			nutritionSaveColumnComboBox.getSelectionModel().select(columnTypeRetention_c);
		} else {
			nutritionSaveColumnComboBox.getSelectionModel().select(columnTypeTotal_c);
		}
	}

	private void initializeNutritionTableColumnToolTips() {
		// The header text is cleared and a full-size label is used as the graphic, so the tooltip
		// shows anywhere on the header; Lit.eol_c splits All Factors over two lines.
		Label allFactorsColLabel = new Label("All" + Lit.eol_c + "Factors");
		allFactorsColLabel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		allFactorsColLabel.setTooltip(allFactorsColumnTooltip_c);
		allFactorsCol.setText("");
		allFactorsCol.setGraphic(allFactorsColLabel);

		Label yieldColLabel = new Label("Yield");
		yieldColLabel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		yieldColLabel.setTooltip(yieldColumnTooltip_c);
		yieldCol.setText("");
		yieldCol.setGraphic(yieldColLabel);

		Label retentionColLabel = new Label("Retention");
		retentionColLabel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		retentionColLabel.setTooltip(retentionColumnTooltip_c);
		retentionCol.setText("");
		retentionCol.setGraphic(retentionColLabel);

		Label totalColLabel = new Label("Total");
		totalColLabel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		totalColLabel.setTooltip(totalColumnTooltip_c);
		totalCol.setText("");
		totalCol.setGraphic(totalColLabel);
	}

	/**
	 * Returns FALSE for a non-recipe or when the recipe creates no yield factor; otherwise it
	 * returns the result of processCrFactor, which is TRUE even when that factor was already in
	 * the table.
	 */
	private Boolean insertRecipeYieldFactor() {
		Boolean available = FALSE;
		if (edible instanceof Recipe recipe) {
			YieldFactor yf = recipe.createYieldFactor();
			if (yf != null) {
				available = processCrFactor(yf);
			}
		}
		return available;
	}

	/**
	 * A recipe owner is shown read-only and styled like the label. For an aggregate query the
	 * descriptor is a dated default name and saveToText stays null, so the label shows no text; a
	 * Food shows its descriptor and anything else shows Unknown captain.
	 */
	private void updateSaveToControl() {
		String descriptor = null;
		String saveToText = null;
		if (edible instanceof Recipe recipe) {
			descriptor = recipe.getDescriptor();
			saveToText = "to recipe:";
			ownerTextField.setEditable(false);
			ownerTextField.setBackground(toLabel.getBackground());
			ownerTextField.setStyle(toLabel.getStyle());
		} else {
			ownerTextField.setEditable(true);
			if (isAggregate()) {
				descriptor = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.DEFAULT_DESCRIPTOR"),
						aggregatedFoodNutrition_c, ProvisionIf.getCurrentDateTimeQualifier());
			} else if (edible instanceof Food food) {
				descriptor = food.getDescriptor();
				saveToText = "to food:";
			} else {
				descriptor = "Unknown captain";
				if (isAggregate()) {
					saveToText = "to recipe:";
				} else {
					saveToText = "to food:";
				}
			}
		}
		saveToEdibleButton.setVisible(true);
		toLabel.setText(saveToText);
		toLabel.setVisible(true);
		ownerTextField.setText(descriptor);
		ownerTextField.setVisible(true);
	}

	/**
	 * Queued on the FX thread. A new id first gets a context registered in idNutritionContextMap,
	 * so an FDC response arriving later can find it through getFromIdMap. FDC queries return with
	 * dataRetrieved FALSE, and updateControl runs later from processNutrientResponse; profile
	 * sources load synchronously and update the controls here.
	 */
	private void updateForNewQuery(String id, String dataType) {
		Platform.runLater(() -> {
			Boolean dataRetrieved = FALSE;
			NutritionContext nContext = getFromIdMap(id);
			if (nContext == null) {
				nContext = createNutritionContext(id);
				Identity.SourceId sid = Identity.SourceIdEnum.getComponents(id);
				Identity.SourceIdEnum source = sid.sidEnum();
				if (logger_c.isDebugEnabled()) {
					logger_c.debug("nContext created: id = {}, source = {}, c = {}",
							id, source, nContext);
				}
				try {
					// Source can be: the FDC, in-database generic profiles, or the recipe/food ingredient profile
					switch (source) {
						case FDC: // Queries FDC
							getNutrients((Integer)sid.object());
							break;
						// A generic profile is looked up by the numeric part of the source id.
						case NUTRITION_PROFILE_GENERIC:
							queryProgressBar.setVisible(false);
							Integer npId = (Integer)sid.object();
							NutritionProfile np = NutritionProfile.get(npId);
							dataRetrieved = isDataRetrieved(nContext, np);
							break;
						case NUTRITION_PROFILE_FOOD:
						case NUTRITION_PROFILE_RECIPE:
							queryProgressBar.setVisible(false);
							// Picks the profile of the current recipe ingredient or of the food;
							// any other edible gives null, and isDataRetrieved then adds no
							// column.
							final NutritionProfileData np2 = edible instanceof Recipe recipe
									? recipe.getIngredientNutritionProfile(ingredientIndex)
									: edible instanceof Food edibleValueFood
									? edibleValueFood.getNutritionProfile()
									: null;
							dataRetrieved = isDataRetrieved(nContext, np2);
							break;
						default:
							if (logger_c.isErrorEnabled()) logger_c.error(MessageFormat.format(
									TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "querySource", Utility.out(source)));
							break;
					}
					if (dataRetrieved) {
						updateControl(id);
					}
				} catch (Exception e) {
					Utility.logException(e);
				}
			} else { // Disallow a duplicate column for an id already displayed
				TableColumn<NutrientAmountLine, String> amountCol = nContext.getAmountTableColumn();
				String amountColText = amountCol == null ? "Unavailable" : amountCol.getText();
				String colHdrText = amountColText.replace(System.lineSeparator(), " ");
				String msg = String.format("Attempt to add a new, duplicate column for ID, %s, is disallowed. " +
						"Column, %s, already has this food product.", id, colHdrText);
				if (logger_c.isDebugEnabled()) {
					logger_c.debug(msg);
				}
				updateDisposition(msg, -1);
			}
		});
	}

	/**
	 * With a null profile nothing is added and the context stays registered without a column.
	 * Otherwise the column is added before the API is set, and a non-optional recipe ingredient
	 * counts toward savability.
	 */
	private Boolean isDataRetrieved(NutritionContext nContext, NutritionProfileCoIf np) {
		Boolean dataRetrieved = FALSE;
		if (np != null) {
			addFoodColumn(nContext);
			nContext.setNutritionApiIf(new NutritionApi(np));
			if (edible instanceof Recipe recipe && ingredientIndex != null && !recipe.isIngredientOptional(ingredientIndex)) {
				numberNonOptionalFoodColumns++;
				isNutritionSavable();
			}
			dataRetrieved = true;
		}
		return dataRetrieved;
	}

	/**
	 * Each request uses a clone of the template, so every response carries its own requested id
	 * and owner. The flag is set only when WebFdc accepts the request; otherwise the response's
	 * invalid-request text is shown in red.
	 */
	private void getNutrients(Integer fdcId) {
		disablePriorButton();
		updateDisposition("Request sent ...", WebIf.ok_c);
		queryProgressBar.setVisible(true);
		NutritionResponse nrMomento = (NutritionResponse)nutritionResponseTemplate.clone();
		nrMomento.setRequestedFdcId(fdcId);
		Boolean success = WebFdc.getInstance().getFoodByFdcId(nrMomento, queryProgressBar);
		if (success) {
			isRequestOutstanding = true;
		} else {
			ControllerIf.fgFlameOn(constructionDisposition);
			constructionDisposition.setText(nrMomento.postInvalidRequestCondition());
		}
		// For a food or with no edible, the save button is marked as soon as the request is sent.
		if (edible == null || isFood) {
			saveToEdibleButton.setText("Save");
			flameOn();
		}
	}

	// Processes nutrition responses received from FDC queries: initializes the controls and
	// populates and displays the result data.
	private void processNutrientResponse(NutritionResponse response) {
		if (response != null) {
			String id_c = Fdc.createFdcTag(response.getFdcId());
			NutritionContext nContext = getFromIdMap(id_c);
			Integer status = response.getOutcome().getStatus();
			if (logger_c.isDebugEnabled()) {
				logger_c.debug("Nutrition retrieved: id = {}, response.status = {}, context = {}",
						id_c, status, nContext);
			}
			if (nContext != null) {
				FdcNutritionApi fdcNutritionApi = new FdcNutritionApi(response);
				if (status == WebIf.ok_c) {
					// Outside a recipe, the owner field takes the food's descriptor, or the
					// title-cased API descriptor when there is no food.
					if (!isRecipe) {
						String ownerDescriptor = edible instanceof Food food ?
								food.getDescriptor() :
								Inflector.getInstance().titleCase(fdcNutritionApi.getDescriptor());
						ownerTextField.setText(ownerDescriptor);
					}
					addFoodColumn(nContext);
					fdcNutritionApi.initialize();
					// In aggregate mode the context records the default portion unit and the
					// description as its ingredient data, which populateNewRecipe and saveToOwner
					// read later.
					if (isAggregate()) {
						nContext.addIngredientData(fdcNutritionApi.getDefaultPortionUnitName(),
								response.getDescription());
					}
					nContext.setNutritionApiIf(fdcNutritionApi);

					Integer rowCount = response.getNutrientCount();
					if (edible instanceof Recipe recipe && ingredientIndex != null && !recipe.isIngredientOptional(ingredientIndex)) {
						numberNonOptionalFoodColumns++;
						isNutritionSavable();
					}
					if (rowCount <= 0) { // Query for this product returned an empty nutrient list
						// With four fixed children, 5 means this empty column is the only amount
						// column, so there is nothing to save.
						if (numberOfAmountColumns == baseFoodColumnCount + 1) { // 1 to account for newly added empty food column
							flameOff(); // Cannot save default nutrition data with no nutrition data obtained from user-selected food profiles
						}
						// Offer the prior version of the product, if any
						Integer priorIdcId = response.getPriorFdcId();
						// An empty result may come with the id of an earlier record; the prior
						// button is armed with its source id for requestPriorVersion.
						if (priorIdcId != null) {
							String sid = Identity.SourceIdEnum.FDC.craftSourceId(priorIdcId);
							enablePriorButton(sid);
						}
					}
					// Deferred so the new column and its context are in place before the controls
					// read them.
					Platform.runLater(() -> updateControl(id_c));
				} else { // Bad or no response data received
					// The food name from the query window fills the response description used in
					// the disposition message.
					ControllerFoodQuery controllerFoodQuery = ControllerFoodQuery.getController();
					if (controllerFoodQuery != null) {
						response.setRequestedDescription(controllerFoodQuery.getFoodName(id_c));
					}
					updateDisposition(fdcNutritionApi);
					// Discard nutrient context on bad response status
					if (fdcNutritionApi.getNutritionResponse().getOutcome().getStatus() != WebIf.ok_c) {
						// A failed context is removed from both maps and deallocated, so the same
						// id can be queried again.
						discardNutritionContext(nContext);
					}
				}
				toFront();
			} else {
				if (logger_c.isWarnEnabled()) logger_c.warn(MessageFormat.format(
						TextI18n.getString("System.PARAMETER_IS_NULL"), "nContext"));
			}
		} else {
			if (logger_c.isWarnEnabled()) logger_c.warn(MessageFormat.format(
					TextI18n.getString("System.PARAMETER_IS_NULL"), "response"));
		}
	}

	/**
	 * Nutrient names are upper-cased into a TreeMap, so keys are sorted and names that differ only
	 * in case collapse to one entry, the later one winning. Validity is left to the caller.
	 */
	private <Q extends Quantity<Q>> NutritionData copyNutrition(FdcNutritionApi fdcNutritionApi) {
		Map<String, Amount> portions = fdcNutritionApi.getPortionAmounts();
		Map<String, FoodNutrient> nutrientsUc = new TreeMap<>();
		Set<Map.Entry<String, FoodNutrient>> entries = fdcNutritionApi.getNutrientAmounts().entrySet();
		entries.forEach(e -> nutrientsUc.put(e.getKey().toUpperCase(),e.getValue()));
		final NutritionData nData = NutritionData.create(null, portions, nutrientsUc);
		nData.setDescriptor(fdcNutritionApi.getDescriptor());
		if (logger_c.isDebugEnabled()) logger_c.debug("valid = {}, #nutrients = {}, portionMap = {}, api.desc = {}",
				nData.isValid(), nutrientsUc.size(), portions, fdcNutritionApi.getDescriptor());
		return nData;
	}

	private Boolean addFoodColumn(NutritionContext nContext) {
		Boolean success = true;
		if (nContext != null) {
			// For a recipe ingredient, the first existing column whose context has the same
			// ingredient index is deleted, so choosing a new product replaces that ingredient's
			// earlier column.
			ObservableList<TableColumn<NutrientAmountLine, ?>> columns = foodAmountsCol.getColumns();
			if (ingredientIndex != null) {
				for (TableColumn<NutrientAmountLine, ?> column : columns) {
					NutritionContext existingNc = getFromIdMap(column.getId());
					Integer existingIndex = existingNc != null ? existingNc.getIngredientIndex() : null;
					if (existingIndex != null && existingIndex == ingredientIndex) {
						deleteAmountColumn(column.hashCode());
						break;
					}
				}
			}

			String id = nContext.getId();
			// The column's id is the source id, which lets click and focus handlers go from a
			// column back to its context; its hashCode keys both hashNutritionContextMap and the
			// row amount cells.
			TableColumn<NutrientAmountLine, String> amountCol = new TableColumn<>(id);
			nContext.setAmountTableColumn(amountCol);
			addToHashMap(amountCol.hashCode(), nContext);
			amountCol.setUserData(columnTypeAmount_c); // To support totalling operation
			amountCol.setId(id); // Allows column lookup from the user-selected ID
			amountCol.setPrefWidth(60);
			amountCol.setStyle("-fx-alignment: CENTER;");
			amountCol.setText(null);

			Label amountColLabel = new Label(columnTypeAmount_c);
			amountColLabel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			amountColLabel.setTooltip(amountColumnTooltip_c);
			amountCol.setGraphic(amountColLabel);

			// Existing factors are linked to the new context before its column is shown.
			linkFactors(nContext);

			if (ingredientIndex != null) {
				// Here we want to ensure that the amount columns are ordered by their associated ingredient indices.
				if (columns.size() >= baseFoodColumnCount) {
					boolean inserted = false;
					int colIndex = -1;
					for (TableColumn<NutrientAmountLine, ?> column : columns) {
						colIndex++;
						NutritionContext existingNc = getFromIdMap(column.getId());
						Integer existingIndex = existingNc != null ? existingNc.getIngredientIndex() : null;
						if (existingIndex != null && existingIndex > ingredientIndex) {
							columns.add(colIndex, amountCol);
							// Below causes column header and entire new column selection, w/ horizontal scroll bar on left
							nutritionTableView.getSelectionModel().clearAndSelect(0, amountCol);
							inserted = true;
							break;
						}
					}
					if (!inserted) {
						columns.add(amountCol);
						// Below causes column header and entire new column selection, w/ horizontal scroll bar on left
						nutritionTableView.getSelectionModel().clearAndSelect(0, amountCol);
					}
				}
			} else {
				columns.add(amountCol);
			}

			// Counts every child of foodAmountsCol, fixed columns included.
			numberOfAmountColumns = foodAmountsCol.getColumns().size();

			// Each row holds one amount property per column hash, so the value factory reads the
			// property keyed by this column.
			amountCol.setCellValueFactory(cellData -> cellData.getValue().getAmountProperty(amountCol.hashCode()));
			amountCol.setCellFactory(tc -> {
				return new TableCell<>() {
					@Override
					protected void updateItem(String value, boolean empty) {
						// Rows outside nutrientLines get empty text and plain styling.
						if(getIndex() < 0 || getIndex() >= nutrientLines.size()) {
							setText(null);
							setStyle("-fx-alignment: CENTER;");
							return;
						}
						NutritionContext nContext = null;
						// In the selected column, the off-colour background applies when the
						// context's off-colour descriptor matches the unit chosen in the combo
						// box; in other columns it is matched against the unit name of the
						// context's selected amount.
						if (selectedProductId != null &&
								getTableColumn().getId().equals(selectedProductId.toString())) { // A cell in the selected column being updated
							super.updateItem(value, empty);
							if (empty) {
								setText(null);
								setStyle("-fx-alignment: CENTER;");
							} else {
								setText(value);
								nContext = getFromHashMap(tc.hashCode());
								if (nContext != null) {
									String offColorDescriptor = nContext.getOffColorDescriptor();
									if (offColorDescriptor != null && offColorDescriptor.equalsIgnoreCase(unitComboBox.getSelectionModel().getSelectedItem())) {
										setStyle("-fx-alignment: CENTER; -fx-background-color:" + nContext.getBackgroundCellColor() + ";");
									} else {
										setStyle("-fx-alignment: CENTER;");
									}
								}
							}
						} else if ((nContext = getFromHashMap(tc.hashCode())) != null) {
							setText(value);
							String offColorDescriptor = nContext.getOffColorDescriptor();
							if (offColorDescriptor != null && offColorDescriptor.equalsIgnoreCase(nContext.getSelectedAmount().getUnitName())) {
								setStyle("-fx-alignment: CENTER; -fx-background-color:" + nContext.getBackgroundCellColor() + ";");
							} else {
								setStyle("-fx-alignment: CENTER;");
							}
						} else {
							setText(null);
							setStyle("-fx-alignment: CENTER;");
						}
					}
				};
			});
			resizePanel();
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * When only the fixed columns remain, the accumulated cells are reset rather than recomputed.
	 */
	private void calculateTotalColumn() {
		boolean noAmountColumnsExist = numberOfAmountColumns == baseFoodColumnCount;
		if (noAmountColumnsExist) {
			nutrientLines.forEach(l -> l.resetAccumulated());
		} else {
			nutrientLines.forEach(l -> l.calculateTotal());
		}
	}

	/**
	 * The mark goes on the context of the currently selected product, and the prior source id is
	 * stored in the button's user data for requestPriorVersion.
	 */
	protected void enablePriorButton(String sidPrior) {
		NutritionContext nContext = getFromIdMap(selectedProductId);
		if (nContext != null) {
			nContext.setPriorButtonAvailable(true);
			ControllerIf.bgFlameOn(priorButton);
			priorButton.setVisible(true);
			priorButton.setUserData(sidPrior);
		}
	}

	/**
	 * Clears the mark on the context keyed by the stored prior id, then hides the button and
	 * empties its user data.
	 */
	protected void disablePriorButton() {
		String sidPrior = (String)priorButton.getUserData();
		if (Strings.isNotBlank(sidPrior)) {
			NutritionContext nContext = getFromIdMap(sidPrior);
			if (nContext != null) {
				nContext.setPriorButtonAvailable(false);
			}
		}
		priorButton.setVisible(false);
		ControllerIf.bgFlameOff(priorButton);
		priorButton.setUserData(null);
	}

	/**
	 * Recipe only. Savable once non-optional columns reach the ingredient count minus the optional
	 * ones: with 5 ingredients of which 2 are optional, 3 columns are needed. For any other edible
	 * it returns FALSE without touching the button.
	 */
	private Boolean isNutritionSavable() {
		Boolean savable = FALSE;
		if (edible instanceof Recipe recipe) {
			saveToEdibleButton.setText("Save");
			savable =
				numberNonOptionalFoodColumns >=
					recipe.getIngredientCount() - recipe.getNumberOptionalIngredients();
			if (savable) {
				flameOn();
			} else {
				flameOff();
			}
		}
		return savable;
	}

	/**
	 * Collectors.toSet gives no ordering, so the first id taken from this set is not necessarily
	 * the leftmost column.
	 */
	private Collection<Integer> getAmountColumnIds() {
		return foodAmountsCol.getColumns().stream()
				.filter(c -> columnTypeAmount_c.equals(c.getUserData()))
				.map(c -> c.hashCode()).collect(Collectors.toSet());
	}

	/**
	 * Each amount is the nutrient value times the portion multiplier: a value of 12.5 with
	 * multiplier 2 gives 25. The first display of a context creates or updates rows and then fills
	 * the other columns' cells of each row. A later display updates rows by name and writes 0 into
	 * this column for rows the profile lacks.
	 */
	private void refreshNutrientTable(String id, Float multiplier) {
		if (id != null && multiplier != null) {
			NutritionContext nContext = getFromIdMap(id);
			Integer tColId = nContext.getAmountTableColumn().hashCode(); // Column associated with nutrition profile, associated with user-selected food/recipe and its UI row
			NutrientReference nr = NutrientReference.getInstance();
			Float quantity = 0f;

			String name, category, attributes;
			Set<String> nutritionCategories = nr.getNutrientCategories();
			NutrientAmountLine nutrientLine = null;
			NutritionApiIf apiIf = nContext.getNutritionApiIf();
			Collection<? extends NutrientIf> nutrients = apiIf.getNutrientIfs();
			if (nutrients != null) {
				name = "";
				if (!nContext.isDataDisplayed()) {
					category = "";
					attributes = "";
					for (NutrientIf nIf : nutrients) {
						name = getName(nIf);
						// Category and attributes come from the Nutrient keyword found by alias; a
						// missing keyword warns unless the name is a nutrient category.
						Nutrient n = Nutrient.getViaAlias(name);
						if (n == null) {
							category = "";
							attributes = "";
							if (!nutritionCategories.contains(name)) {
								if (logger_c.isWarnEnabled()) logger_c.warn("Unable to lookup Nutrient keyword for {}", name);
							}
						} else {
							category = n.getCategory();
							attributes = Utility.stripCollectionDelimiters(n.getProperties().toString());
						}
						nutrientLine = nLineMap.get(name);
						quantity = nIf.getValue_i() * multiplier;
						if (nutrientLine == null) {
							nutrientLine = createNutrientLine(
									nIf.getId_i(), nIf.getNumber_i(), name, quantity, nIf.getUnitName_i(), category, attributes, tColId);
						} else {
							nutrientLine.updateAmount(tColId, quantity);
						}
					}
					nutrientLines.forEach(nl -> nl.populateAdditionalAmountCells());
					if (logger_c.isDebugEnabled()) logger_c.debug("nutrientLines.size = {}", nutrientLines.size());
					nContext.setDataDisplayed();
				} else { // should we reject reselection of previous amount column?
					Set<NutrientAmountLine> nls = new LinkedHashSet<>();
					nls.addAll(nutrientLines);
					for (NutrientIf nIf : nutrients) {
						name = getName(nIf);
						nutrientLine = nLineMap.get(name);
						if (nutrientLine == null) {
							if (logger_c.isErrorEnabled()) logger_c.error("NutrientLine not found in map for " +
									"nutrient ID {}, Name {}, tColId {}", nIf.getId_i(), name, tColId);
						} else {
							quantity = nIf.getValue_i();
							// A negative multiplier leaves the raw value unscaled here; callers in
							// this controller pass only multipliers of zero or more.
							if (multiplier >= 0) {
								quantity = quantity * multiplier;
							}
							nutrientLine.updateAmount(tColId, quantity);
							nls.remove(nutrientLine);
						}
					}
					nls.forEach(nl -> nl.updateAmount(tColId, 0f));

					if (logger_c.isDebugEnabled()) logger_c.debug("nutrientLines.size = {}", nutrientLines.size());
				}
				// Accumulated and factor columns are recomputed after every change to an amount
				// column.
				updateRetention();
			}
		} else {
			if (logger_c.isErrorEnabled()) logger_c.error(MessageFormat.format(
					TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"),
					"id", Utility.out(id), "multiplier", Utility.out(multiplier)));
		}
	}

	/**
	 * Rows are keyed by the specific name when NrIf.resolve recognises the name and unit pair,
	 * otherwise by the raw name; both branches of refreshNutrientTable use this, so their nLineMap
	 * lookups agree.
	 */
	private String getName(NutrientIf nIf) {
		String name = nIf.getName_i();
		String unitNameAbbr = nIf.getUnitName_i();
		NrIf.ResolvedName rn = NrIf.resolve(name, unitNameAbbr);
		if (rn != null) {
			name = rn.specificName();
		}
		return name;
	}

	/**
	 * The context captures the current edible and ingredientIndex, so launch must set both before
	 * the query starts.
	 */
	private NutritionContext createNutritionContext(String id) {
		if (logger_c.isDebugEnabled()) logger_c.debug("id = {}, edible = {}, ingredientIndex = {}", id, edible, ingredientIndex);
		NutritionContext nContext = new NutritionContext(id, edible, ingredientIndex);
		addToIdMap(id, nContext);
		return nContext;
	}

	/**
	 * Both removals are conditional on the entry still mapping to this context, so a newer context
	 * under the same key is left in place.
	 */
	private void discardNutritionContext(NutritionContext nContext) {
		removeFromIdMap(nContext.getId(), nContext);
		TableColumn<NutrientAmountLine, String> amountTableCol = nContext.getAmountTableColumn();
		if (amountTableCol != null) {
			removeFromHashMap(nContext.getAmountTableColumn().hashCode(), nContext);
		}
		nContext.deallocate();
	}

	/**
	 * A row goes into nLineMap, nutrientLines and the table items; the two lists are kept
	 * separately and all three must stay in step.
	 */
	private NutrientAmountLine createNutrientLine(
			Integer id, String nutrientNumber,String name, Float quantity, String unitName, String category, String attributes, Integer tColId) {
		NutrientAmountLine nutrientLine = new NutrientAmountLine(
				id, nutrientNumber, name, quantity, unitName, category, attributes, tColId);
		nLineMap.put(name, nutrientLine);
		nutrientLines.add(nutrientLine);
		nutritionTableView.getItems().add(nutrientLine);
		return nutrientLine;
	}

	/**
	 * Shows the context's quantity and its portion units, then picks the unit to select. A stored
	 * descriptor wins; otherwise the first portion whose upper-cased name equals or starts with
	 * the selected unit name is taken, so with unit cup the portion cup, chopped matches. Failing
	 * that, the first comma token is mapped through FoodUnitReference to a keyword name and
	 * compared.
	 */
	private void updateControl(String id) {
		NutritionContext nContext = getFromIdMap(id);
		if (nContext != null) {
			NutritionApiIf apiIf = nContext.getNutritionApiIf();
			FoodUnitReference fu = FoodUnitReference.getInstance();
			updateDisposition(apiIf);
			quantityTextField.requestFocus();
			quantityTextField.setText(nContext.getSelectedQuantityAsFloat().toString());
			Collection<String> newPortionUnitNames =
				apiIf == null
					? new ArrayList<>(Arrays.asList("Unknown captain"))
					: apiIf.getPortionUnits();
			unitComboBox.getSelectionModel().clearSelection();
			unitComboBox.setItems(FXCollections.observableList(
					newPortionUnitNames.stream().collect(Collectors.toList())));
			// Only issue with FDC unit resolution is when we instantiate an unknown captain in the case where no profile has yet been
			// identified.  Bootsrap issue, we need the unit name, and it wont be resolved until we instantiate a unit instance.  This occurs below:
			String selectedUnitName = nContext.getSelectedAmount().getUnit().getName();
			String selectedUnitNameUc = selectedUnitName.toUpperCase();
			String lastSelected = nContext.getSelectedPortionDescriptor();
			if (lastSelected != null) {
				lastSelected = lastSelected.toUpperCase();
			} else {
				Iterator<String> it = newPortionUnitNames.iterator();
				while (it.hasNext() && lastSelected == null) {
					String proposed = it.next();
					String proposedUc = proposed.toUpperCase();
					// If exactly matching prior unit or if prior unit is a prefix of portion unit (i.e. ignoring V9 desc suffixes, commas, etc.)
					if (proposedUc.equals(selectedUnitNameUc) || proposedUc.startsWith(selectedUnitNameUc)) {
						lastSelected = proposed;
					}
					if (lastSelected == null) { // Probably adds minimal value
						String[] tokens = proposed.split(",");
						if (tokens.length > 0) {
							String token = tokens[0];
							String k = fu.getKeywordNameFromAlternateName(token);
							if (token != null && k != null && selectedUnitNameUc.equals(k)) {
								lastSelected = proposed;
							}
						}
					}
				}
			}
			Identity.SourceId sid = Identity.SourceIdEnum.getComponents(nContext.getId());
			Identity.SourceIdEnum source = sid.sidEnum();
			if (lastSelected == null) {
				// With no match, a recipe profile source keeps no selection; other sources get
				// Unknown captain added as the first item and selected when an API is present.
				if (source == Identity.SourceIdEnum.NUTRITION_PROFILE_RECIPE) { // Recipe ingredient was not associated with recipe persisted profile portion unit name
					unitComboBox.getSelectionModel().select(lastSelected);
				} else { // Allow user to set serving via maintenance of default portion unit
					unitComboBox.getSelectionModel().clearSelection();
					if (apiIf != null) {
						unitComboBox.getItems().add(0, "Unknown captain");
						unitComboBox.getSelectionModel().select("Unknown captain");
					}
				}
			} else {
				unitComboBox.getSelectionModel().select(lastSelected);
			}
			// When the quantity field had focus, moving focus away here triggers its listener,
			// which applies the shown quantity with the selected unit through
			// processSelectedPortion.
			constructionDisposition.requestFocus();
			if (logger_c.isDebugEnabled()) logger_c.debug("quantity = {}, units = {}, selectedUnitName = {}, lastSelected = {}, sourceId = {}",
					nContext.getSelectedQuantityAsFloat(), newPortionUnitNames, selectedUnitName, Utility.out(lastSelected), sid);
		} else {
			if (logger_c.isErrorEnabled()) logger_c.error("Unable to lookup NutritionContext via id, {}", id);
			quantityTextField.clear();
			unitComboBox.getItems().clear();
		}
		rowCountLabel.setText(Integer.toString(nutrientLines.size()));
	}

	/**
	 * With no API the message is Bad dog, no biscuit and status -1.
	 */
	private void updateDisposition(NutritionApiIf apiIf) {
		String msg = "Bad dog, no biscuit";
		Integer status = -1;
		if (apiIf != null) {
			msg = apiIf.getStatusSummary();
			status = apiIf.getStatusCode();
		}
		updateDisposition(msg, status);
	}

	private void updateDisposition(String msg, Integer status) {
		StringBuffer sb = new StringBuffer("Disposition: ");
		sb.append(msg);
		// Any non-ok status turns the text red; a positive one such as 404 also appends Please
		// reselect., while -1 does not.
		if (status == WebIf.ok_c) {
			ControllerIf.fgFlameOff(constructionDisposition);
		} else {
			ControllerIf.fgFlameOn(constructionDisposition);
			if (status > 0) {
				sb.append( " Please reselect.");
			}
		}
		constructionDisposition.setText( sb.toString());
	}

	// Column sort over-riding
	protected void processTableColumnSort(SortEvent<TableView<NutrientAmountLine>> event) {
		// No functional arrangement for supporting selective update of new column
		// when sort is invoked; clear selection as the workaround.
		nutritionTableView.getSelectionModel().clearSelection();
	}

	// Pops nutrition for selected amount column ...
	private void processTableCellFocusChange(
			ObservableValue<? extends TablePosition> obs,
			TablePosition<NutrientAmountLine, String> oldVal,
			TablePosition<NutrientAmountLine, String> newVal) {
		// Focusing a cell in another amount column makes its product the selected one; controls
		// are refreshed later, and the cell in that column at the focused row is reselected.
		TableColumn<NutrientAmountLine, ?> tCol = newVal.getTableColumn();
		// Selection of nutrition data (i.e. not category / types columns)
		if (tCol != null && !nonAmountTableColumnIds.contains(tCol.getId())) {
			Integer tColId = newVal.getTableColumn().hashCode(); // tablecolumn hash
			NutritionContext nContext = getFromHashMap(tColId);
			if (nContext != null) {
				String id = nContext.getId();
				if (!id.equals(selectedProductId)) {
					selectedProductId = id;
					Platform.runLater(() -> updateControl(selectedProductId));
					// Re-select the column at the focused row
					TablePosition<?,?> current_tPos = nutritionTableView.getFocusModel().getFocusedCell();
					nutritionTableView.getSelectionModel().clearAndSelect(current_tPos.getRow(), tCol);
				}
			} else {
				if (logger_c.isErrorEnabled()) logger_c.error(
						"Unable to lookup FDC ID for selected table column FDC ID={}", tCol.getId());
			}
		}
	}

	/**
	 * Shortcut and Shift presses are consumed to keep single-cell selection. For a single primary
	 * press the target's parents are walked up to a TableColumnHeader, so a press on a header
	 * selects that column's product and row 0, while a press in a cell finds no header and is left
	 * to the focus listener.
	 */
	private void processMouseClick(MouseEvent event) {
		Object source = event.getSource();
		if (source instanceof TableView) {
			final TableView<?> tv = (TableView<?>) source;
			if (nutritionTableView.equals(tv)) {
				// Optional way (followed) of minimizing impact on default column selection:
				if (event.isShortcutDown() || event.isShiftDown()) event.consume();
				else  if (event.isPrimaryButtonDown() && event.getClickCount() == 1) {
					// Mouse may be on table header and not cell, ignore pass-thru event in that case
					EventTarget target = event.getTarget();
					TableColumnBase<NutrientAmountLine, ?> column = null;
					while (target instanceof Node n) {
						target = n.getParent();
						if (target instanceof TableColumnHeader tcHeader && (column = (TableColumnBase<NutrientAmountLine, ?>) tcHeader.getTableColumn()) != null)
							break;
					}
					if (column != null) {
						String id = column.getId();
						if (!nonAmountTableColumnIds.contains(id) && !id.equals(selectedProductId)) {
							selectedProductId = id;
							updateControl(selectedProductId);
							nutritionTableView.getSelectionModel().clearAndSelect(0, column);
						}
					}
					return;
				}
			} else if (factorTableView.equals(tv)) {
			}
		} else  {
			logger_c.error("Mouse support not implemented for {}", source);
		}
	}

	/**
	 * Delete on the nutrient table removes the amount column of each selected cell; a selected
	 * non-amount column only logs an error in deleteAmountColumn. On the factor table, Delete
	 * drops the selected factor from every context and from the artifact, and Ctrl+Up or Ctrl+Down
	 * moves it past a neighbour of the same type.
	 */
	private void processTableViewKeyEvent(KeyEvent event) {
		KeyCode key = event.getCode();
		Object source = event.getSource();
		if (source instanceof TableView) {
			final TableView<?> tv = (TableView<?>) source;
			if (nutritionTableView.equals(tv)) {
				if (key == KeyCode.DELETE) {
					ObservableList<TablePosition> tPosList = tv.getSelectionModel().getSelectedCells();
					for (TablePosition<?,?> tPos : tPosList) {
						deleteAmountColumn(tPos.getTableColumn().hashCode());
					}
				}
			} else if (factorTableView.equals(tv)) {
				ObservableList<NcFactorLine> ls = factorTableView.getItems();
				int selectedIndex = tv.getSelectionModel().getSelectedIndex();
				if (selectedIndex >= 0) {
					final NcFactorLine l = ls.get(selectedIndex);
					if (key == KeyCode.DELETE) {
						if (selectedIndex >= 0) {
							CrFactor f = l.getManaged();
							unlinkFactor(l);
							factorsArtifact.removeManaged(f);
							reindexFactors();
							// When the last yield factor is deleted, the recipe's own yield factor
							// is added back.
							int yfCount = 0;
							for (NcFactorLine line : ls) {
								if (line.isYieldFactor()) {
									yfCount++;
								}
							}
							if (yfCount == 0) {
								insertRecipeYieldFactor();
							}
							updateRetention();
							updateFactorState();
						}
					} else if (event.isShortcutDown()) {
						if (logger_c.isDebugEnabled()) logger_c.debug(
								" currentRowSelected = {}, l.index = {}, l.descriptor = {}",
								selectedIndex, l.getIndex(), l.getDescriptor());
						if (key == KeyCode.DOWN) {
							if (ls.size() > selectedIndex + 1) {
								NcFactorLine n = ls.get(selectedIndex+1);
								if (l.getType().equals(n.getType())) {
									ls.remove(selectedIndex); // Remove facilitates next-previous reordering
									ls.add(selectedIndex+1, l); // Previously selected item will now be n
									reindexFactors();
								}
							}
						} else if (key == KeyCode.UP) {
							if (ls.size() > 0 && selectedIndex > 0) {
								NcFactorLine p = ls.get(selectedIndex-1);
								if (l.getType().equals(p.getType())) {
									ls.remove(selectedIndex); // Remove facilitates next-previous reordering
									ls.add(selectedIndex-1, l); // Previously selected item will now be p
									reindexFactors();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Numbers factors from 1 in current row order; three lines become 1, 2 and 3, and 3 is
	 * recorded as the last allocated index so the next factor continues at 4.
	 */
	private void reindexFactors() {
		int index = 0;
		for (NcFactorLine l : factorTableView.getItems()) {
			index++;
			l.setIndex(index);
		}
		NcFactorLine.setLastAllocatedIndex(index);
		factorTableView.refresh();
		factorTableView.sort();
	}

	/**
	 * A null edit becomes an empty string. Yield factors are forced back to All; retention factors
	 * accept a column list.
	 */
	private void processColumnAssignmentCellEdit(TableColumn.CellEditEvent<NcFactorLine, String> t) {
		String assignment = t.getNewValue() == null ? "" : t.getNewValue().strip();
		NcFactorLine l = t.getRowValue();
		if (l != null && assignment != null) {
			if (l.isRetentionFactor()) {
				// User not-atypically hits escape after tabbing to cell, don't reset!
				if (!assignment.equals(l.getColumnAssignment())) {
					LinkedList<Integer> indices = parseAssignments(assignment);
					if (indices.isEmpty()) {
						lastColumnAssignments = "All";
					} else {
						lastColumnAssignments = Utility.stripCollectionDelimiters(indices.toString());
					}
					l.setColumnAssignment(lastColumnAssignments);
					linkFactor(l, indices);
					updateRetention();
				}
			} else {
				l.setColumnAssignment("All");
			}
			t.getTableView().refresh();
		}
	}

	// Should permit only unsigned integers in-between commas or a token which
	// is "All" or "all" (fixed for the moment)
	private LinkedList<Integer> parseAssignments(String assignment) {
		LinkedList<Integer> indices = new LinkedList<>();
		// We collect, and eventually dispose of invalid meta-tokens
		LinkedHashSet<String> tokens = Utility.toSet(assignment,",");
		boolean all = false;
		if (tokens.contains("All")) {
			all = true;
		} else if (tokens.contains("all")) {
			all = true;
		}
		if (all) {
			lastColumnAssignments = "All";
		} else {
			Integer maxFoodColumnId = getMaxFoodColumnId();
			for (String token : tokens) {
				Integer i = Utility.parseInteger(token);
				if (i != null && i > 0 && i <= maxFoodColumnId) {
					indices.add(i);
				}
			}
			lastColumnAssignments = Utility.stripCollectionDelimiters(indices.toString());
		}
		return indices;
	}

	/**
	 * An empty list adds the factor to every context. A list is applied only for recipe
	 * ingredients: each child of foodAmountsCol gets a number starting at 1 - baseFoodColumnCount,
	 * so with four fixed children the fifth child is 1 and the sixth is 2. Listed contexts gain
	 * the factor and the rest lose it.
	 */
	private <Q extends Quantity<Q>> void linkFactor(NcFactorLine l, LinkedList<Integer> indices) {
		CrFactor f = l.getManaged();
		Collection<NutritionContext> cs =  getNutritionContexts();
		boolean isYieldFactor = l.isYieldFactor();
		YieldFactor yf = isYieldFactor ? (YieldFactor)f : null;
		RetentionFactor rf = !isYieldFactor ? (RetentionFactor)f : null;
		if (indices.isEmpty()) { // No index list is interpreted as applicable to all nutrition contexts
			if (isYieldFactor) {
				cs.forEach(c -> c.addYieldFactor(yf));
			} else {
				cs.forEach(c -> c.addRetentionFactor(rf));
			}
		} else if (ingredientIndex != null) {
			Integer index = -1 * baseFoodColumnCount;
			for (TableColumn<NutrientAmountLine, ?> column : foodAmountsCol.getColumns()) {
				boolean impacted = indices.contains(++index);
				NutritionContext c = getFromIdMap(column.getId());
				if (c != null) {
					if (isYieldFactor) {
						if (impacted) c.addYieldFactor(yf);
						else c.removeYieldFactor(yf);
					} else {
						if (impacted) c.addRetentionFactor(rf);
						else c.removeRetentionFactor(rf);
					}
				}
			}
		}
		dump(cs);
	}

	/**
	 * Applies every factor in the table to one new context. For a list, the current
	 * ingredientIndex is tested against the assignment numbers. Yield factors are detected by
	 * exact class.
	 */
	private void linkFactors(NutritionContext c) {
		for (NcFactorLine l : factorTableView.getItems()) {
			LinkedList<Integer> indices = parseAssignments(l.getColumnAssignment());
			CrFactor f = l.getManaged();
			boolean isYieldFactor = YieldFactor.class.equals(f.getClass());
			YieldFactor yf = isYieldFactor ? (YieldFactor)f : null;
			RetentionFactor rf = !isYieldFactor ? (RetentionFactor)f : null;
			if (indices.isEmpty()) { // No index list is interpreted as applicable to all columns
				if (isYieldFactor) {
					c.addYieldFactor(yf);
				} else {
					c.addRetentionFactor(rf);
				}
			} else if (ingredientIndex != null) {
				boolean impacted = indices.contains(ingredientIndex);
				if (isYieldFactor) {
					if (impacted) c.addYieldFactor(yf);
					else c.removeYieldFactor(yf);
				} else {
					if (impacted) c.addRetentionFactor(rf);
					else c.removeRetentionFactor(rf);
				}
			}
		}
		dump(Collections.singleton(c));
	}

	/**
	 * Removes the factor from every context, whatever its assignment.
	 */
	private void unlinkFactor(NcFactorLine l) {
		CrFactor f = l.getManaged();
		boolean isYieldFactor = YieldFactor.class.equals(f.getClass());
		YieldFactor yf = isYieldFactor ? (YieldFactor)f : null;
		RetentionFactor rf = !isYieldFactor ? (RetentionFactor)f : null;
		Collection<NutritionContext> cs = getNutritionContexts();
		if (isYieldFactor) {
			cs.forEach(c -> c.removeYieldFactor(yf));
		} else {
			cs.forEach(c -> c.removeRetentionFactor(rf));
		}
		dump(cs);
	}

	/**
	 * Removes the column and its cells from every row; when the last amount column goes,
	 * accumulated cells are zeroed. A recipe ingredient's column lowers the non-optional count,
	 * re-evaluates savability and tells the query window. Totals, retention and layout are
	 * recomputed later on the FX thread.
	 */
	private void deleteAmountColumn(Integer tColId) {
		NutritionContext nContext = getFromHashMap(tColId);
		if (nContext != null) {
			TableColumn<NutrientAmountLine, String> amountCol = nContext.getAmountTableColumn();
			foodAmountsCol.getColumns().remove(amountCol);
			numberOfAmountColumns = foodAmountsCol.getColumns().size();
			for (NutrientAmountLine nl : nutrientLines) {
				nl.removeAmountCell(tColId);
				if (numberOfAmountColumns == baseFoodColumnCount) {
					// Zeros accumulating columns when last food column has been removed
					nl.resetAccumulated();
				}
			}
			Integer ingredientIndex = nContext.getIngredientIndex();
			if (ingredientIndex != null) {
				if (edible instanceof Recipe recipe) {
					if (!recipe.isIngredientOptional(ingredientIndex)) {
						numberNonOptionalFoodColumns--;
					}
				}
				isNutritionSavable();
				ControllerFoodQuery controllerFoodQuery = ControllerFoodQuery.getController();
				if (controllerFoodQuery != null) {
					controllerFoodQuery.decrementRetrievedNutritionCount(
							nContext.getIngredientIndex(), nContext.getId());
				}
			}
			discardNutritionContext(nContext);
			selectedProductId = null;
			Platform.runLater(() -> {
				calculateTotalColumn();
				updateRetention();
				resizePanel();
			});
		} else {
			if (logger_c.isErrorEnabled()) logger_c.error("No nutrition context found for table column ID, {}", tColId);
		}
	}

	/**
	 * The first Boolean is the old focus value, so a true value means the field is losing focus. A
	 * non-number or a negative quantity such as -2 restores the previous quantity. Without a
	 * selected unit nothing is applied, and a warning is posted only when the API reported ok.
	 */
	private void processQuantityTextField (ObservableValue<? extends Boolean> obs,
			Boolean lostFocus, Boolean gainedFocus) {
		if (selectedProductId != null &&
				lostFocus) {
			TextField tf = quantityTextField;
			NutritionContext nContext = getFromIdMap(selectedProductId);
			if (nContext != null) {
				selectedProductId = nContext.getId();
				Float oldSelectedQuantity = nContext.getSelectedQuantityAsFloat();
				String text = tf.getText().strip();
				Float newSelectedQuantity = Utility.toFloat(text);
				if (newSelectedQuantity != null && newSelectedQuantity >= 0) {
					String selectedDescriptor = unitComboBox.getSelectionModel().getSelectedItem();
					if (selectedDescriptor != null) {
						processSelectedPortion(newSelectedQuantity, selectedDescriptor, nContext);
					} else {
						NutritionApiIf apiIf = nContext.getNutritionApiIf();
						if (apiIf != null && apiIf.getStatusCode() == WebIf.ok_c) {
							String msg = MessageFormat.format(TextI18n.getString("Controller.NO_ITEM_SELECTED"), "unit");
							ResourceManager.postStatusWarn(msg);
						}
					}
				} else {
					tf.setText(oldSelectedQuantity.toString());
				}
			}
		}
	}

	/**
	 * Disabling hides the Yield and Retention columns, saves the divider and moves splitPane2's
	 * divider to the far end, and switches saving to Total. Enabling restores the divider and
	 * selects Retention.
	 */
	private void retentionRadioButtonChange (ObservableValue<? extends Boolean> obs,
			Boolean wasPreviouslySelected, Boolean isNowSelected) {
		retentionEnabled = isNowSelected;
		yieldCol.setVisible(retentionEnabled);
		retentionCol.setVisible(retentionEnabled);
		if (retentionEnabled) {
			splitPane2.setDividerPositions(lastDividerPositions);
			saveAllFactorsAsNutrition = FALSE;
			saveYieldAsNutrition = FALSE;
			saveRetentionAsNutrition = TRUE;
			nutritionSaveColumnComboBox.getSelectionModel().select(columnTypeRetention_c);
		} else {
			lastDividerPositions = splitPane2.getDividerPositions();
			splitPane2.setDividerPositions(1.0f);
			saveAllFactorsAsNutrition = FALSE;
			saveYieldAsNutrition = FALSE;
			saveRetentionAsNutrition = FALSE;
			nutritionSaveColumnComboBox.getSelectionModel().select(columnTypeTotal_c);
		}
	}

	/**
	 * The three flags follow the chosen column; any unrecognised value, including Total, clears
	 * all three.
	 */
	private void processNutSaveColumnSelection(ActionEvent event){
		Object source = event.getSource();
		if (source != null) {
			if (source instanceof ComboBox) {
				ComboBox<?> cb = (ComboBox<?>) source;
				String value = null;
				Object selected = cb.getSelectionModel().getSelectedItem();
				if (selected != null) {
					value = selected.toString();
				}
				if (source == nutritionSaveColumnComboBox && value != null) {
					if (columnTypeRetention_c.equals(value)) {
						saveAllFactorsAsNutrition = FALSE;
						saveYieldAsNutrition = FALSE;
						saveRetentionAsNutrition = TRUE;
					} else if (columnTypeYield_c.equals(value)) {
						saveAllFactorsAsNutrition = FALSE;
						saveYieldAsNutrition = TRUE;
						saveRetentionAsNutrition = FALSE;
					} else if ("All-factors".equals(value)) {
						saveAllFactorsAsNutrition = TRUE;
						saveYieldAsNutrition = FALSE;
						saveRetentionAsNutrition = FALSE;
					} else { // Total column
						saveAllFactorsAsNutrition = FALSE;
						saveYieldAsNutrition = FALSE;
						saveRetentionAsNutrition = FALSE;
					}
				}
			}
		}
	}

	/**
	 * Reapplies the context's current quantity with the new unit; it returns TRUE in every case.
	 */
	private Boolean processUnitComboBoxSelection (
			SearchableComboBox<?> comboBox, String unitDescriptor) {
		Boolean success = TRUE;
		if (comboBox == unitComboBox && selectedProductId != null) {
			NutritionContext nContext = getFromIdMap(selectedProductId);
			if (nContext != null) {
				Float quantity = nContext.getSelectedQuantityAsFloat();
				if (logger_c.isDebugEnabled()) logger_c.debug(
						"quantity = {}, unitDescriptor = {}", quantity, unitDescriptor);
				if (Strings.isNotBlank(unitDescriptor)) {
					processSelectedPortion(quantity, unitDescriptor, nContext);
				}
			}
		}
		return success;
	}

	/**
	 * The multiplier starts at -1 and nothing is applied unless a non-negative one is found. The
	 * portion comes from the descriptor, or from the first wildcard unit that has data. The
	 * multiplier is taken first from the unit portion and then, if that gives none, from a
	 * compatible portion.
	 */
	private void processSelectedPortion(Float quantity, String descriptor, NutritionContext context) {
		if (quantity >= 0) {
			Float multiplier = -1f;
			Amount amount = null;
			String id = context.getId();
			NutritionApiIf apiIf = context.getNutritionApiIf();
			if (apiIf != null) {
				NutritionApiIf.MatchedPortion matchedPortion = null;
				if (apiIf.getType() == FdcNutritionApi.class) {
					PortionData pd = ((FdcNutritionApi)apiIf).getPortionData(descriptor);
					if (pd == null) {
						// If regular portion not found, try wildcard portion
						for (String unitName : FoodUnitReference.getWildcardUnitNames()) {
							pd = ((FdcNutritionApi)apiIf).getPortionData(unitName);
							if (pd != null) {
								break;
							}
						}
					}
					if (pd != null) {
						amount = AmountFactory.createAmount(quantity, pd.getUnitName(), pd.getUnit());
						matchedPortion = apiIf.getMultiplierFromUnitPortion(quantity, descriptor);
						// For FDC data a zero multiplier triggers the compatible-portion lookup;
						// for profile data any multiplier of zero or less does.
						if (matchedPortion == null || (multiplier = matchedPortion.multiplier()) == 0f) {
							matchedPortion = apiIf.getMultiplierViaCompatiblePortion(amount, descriptor);
							if (matchedPortion != null) {
								multiplier = matchedPortion.multiplier();
							}
						}
					} else {
						if (logger_c.isErrorEnabled()) logger_c.error("Unable to lookup portion conversion data for id, {}, descriptor, {}", id, descriptor);
					}
				} else if (apiIf.getType() == NutritionApi.class) {
					Amount portionAmount = ((NutritionApi)apiIf).getPortionData(descriptor);
					if (portionAmount == null) {
						// If regular portion not found, try wildcard portion
						for (String unitName : FoodUnitReference.getWildcardUnitNames()) {
							portionAmount = ((NutritionApi)apiIf).getPortionData(unitName);
							if (portionAmount != null) {
								break;
							}
						}
					}
					if (portionAmount != null) {
						amount = AmountFactory.createAmount(
									quantity, portionAmount.getUnitName(), portionAmount.getUnit());
						matchedPortion = apiIf.getMultiplierFromUnitPortion(quantity, descriptor);
						if (matchedPortion == null || (multiplier = matchedPortion.multiplier()) <= 0) {
							matchedPortion = apiIf.getMultiplierViaCompatiblePortion(amount, descriptor);
							if (matchedPortion != null) {
								multiplier = matchedPortion.multiplier();
							}
						}
					} else {
						if (logger_c.isErrorEnabled()) logger_c.error("Unable to lookup portion conversion data for id, {}, descriptor, {}", id, descriptor);
					}
				}
				if (multiplier >= 0) {
					// Unit names on screen to start with a Single Capital Letter
					amount.setUnitName(LanguageReference.toSingularCapitalized(amount.getUnitName()));
					context.setSelectedAmount(amount);
					context.setMultiplier(multiplier);
					context.setSelectedPortionDescriptor(descriptor);
					// A selection made on an invalidated context marks it as overridden, which
					// keeps it in createResponsePortions and skips the mismatch checks in
					// doPortionsMatch.
					if (context.getInvalidated()) {
						context.setOverride(true);
					}
					refreshNutrientTable(id, multiplier);
				}
			}
		}
	}

	/**
	 * Contexts are copied into a set first because deleteAmountColumn and discardNutritionContext
	 * remove entries from the map being iterated. Contexts without a column are discarded
	 * directly.
	 */
	private void reset() {
		setDefaultButtonPreviousStyle(null);
		Set<NutritionContext> nContexts = new HashSet<>();
		for (NutritionContext nContext : getNutritionContexts()) {
			if (!nContexts.contains(nContext)) {
				nContexts.add(nContext);
			}
		}
		for (NutritionContext nContext : nContexts) {
			if (nContext.getAmountTableColumn() == null) {
				discardNutritionContext(nContext);
			} else {
				deleteAmountColumn(nContext.getAmountTableColumn().hashCode());
			}
		}
		selectedProductId = null;
		if (logger_c.isDebugEnabled()) logger_c.debug(
				"idNutritionContextMap={};{} hashNutritionContextMap={}",
				idNutritionContextMap.toString(), Lit.eol_c, hashNutritionContextMap.toString());
	}

	/**
	 * Replaces the current column with a query for the prior source id stored in the button's user
	 * data.
	 */
	@FXML
	public void requestPriorVersion(ActionEvent event) {
		Platform.runLater(() -> {
			String sid = (String)priorButton.getUserData();
			if (Strings.isNotBlank(sid)) {
				NutritionContext nContext = getFromIdMap(selectedProductId);
				if (nContext != null) {
					Integer tColId = nContext.getAmountTableColumn().hashCode(); // Column associated with nutrition profile, associated with user-selected food/recipe and its UI row
					deleteAmountColumn(tColId);
					selectedProductId = sid;
					updateForNewQuery(selectedProductId, dataType);
				}
			}
		});
	}

	/**
	 * A recipe is saved only after doPortionsMatch accepts the portions, its nutrition is created
	 * or updated with the recipe's yield, and its data request validates. An aggregate builds a
	 * recipe named by the owner field, and any null result is reported as a unit conversion
	 * failure. A food saves the first context. Success marks the button Saved, which close()
	 * checks.
	 */
	@FXML
	public void saveToOwner(ActionEvent event) {
		try {
			Boolean success = FALSE;
			EventType<AppEvent> appEvent = null;
			if (edible instanceof Recipe) {
				Recipe recipe = (Recipe)edible;
				appEvent = AppEvent.RECIPE_CHANGED;
				if (doPortionsMatch()) {
					Collection<NutritionCoIf.NutrientComponents> nutrients = createNutrientCollection();
					RecipeData dr = (RecipeData)recipe.getDataRequest();
					NutritionCoIf nIf = dr.getNutrition();
					if (nIf == null) {
						dr.setNutrition(NutritionData.create(recipe.getDescriptor(), null, recipe.getYield(), nutrients));
					} else {
						nIf.update(null, recipe.getYield(), nutrients);
					}
					if (dr.isValid(true)) {
						success = recipe.save(FALSE);
					}
					if (success) {
						ResourceManager.postUpdated(Nutrition.title_c, Recipe.title_c, recipe.getDescriptor());
					}
				}
			} else if (isAggregate()) {
				appEvent = AppEvent.RECIPE_CHANGED;
				String rDescriptor = ownerTextField.getText().strip();
				if (Strings.isNotBlank(rDescriptor)) {
					Recipe recipe = populateNewRecipe(rDescriptor);
					if (recipe != null) {
						RecipeData dr = (RecipeData) recipe.getDataRequest();
						if (dr.isValid(TRUE)) {
							success = recipe.save(FALSE);
						}
						if (success) {
							// After an aggregate save the new recipe becomes the edible, so later
							// saves take the recipe path.
							setEdible(recipe);
							ResourceManager.postUpdated(Nutrition.title_c, Recipe.title_c, recipe.getDescriptor());
						}
					} else {
						String userMsg = TextI18n.getString("Measurement.UNITS_NOT_COMPATIBLE");
						if (logger_c.isInfoEnabled()) logger_c.info(userMsg);
						UiUtility.issueUserAlert(userMsg, title_c, "Unit Conversion Failure", Alert.AlertType.ERROR);
					}
				} else { // descriptor not defined
					String userMsg = TextI18n.getString("ControllerCuttingBoard.INVALID_DESCRIPTOR");
					UiUtility.issueUserAlert(userMsg, title_c, "Invalid Item(s)", Alert.AlertType.ERROR);
				}
			} else { // Adding nutrition to a food
				appEvent = AppEvent.FOOD_CHANGED;
				Collection<NutritionContext> ncs = getNutritionContexts();
				if (!ncs.isEmpty()) {
					NutritionContext nc = ncs.iterator().next(); // Only the first context is saved
					String fDescriptor = ownerTextField.getText().strip();
					if (this.edible instanceof Food food ) {
						// When the owner text differs from the food's descriptor, the edible is
						// cleared so saveFoodNutrition creates a new food under that text.
						if (!food.getDescriptor().equalsIgnoreCase(fDescriptor)) { // Treat like an anonymous save
							this.edible = null;
						}
					}
					nc.addIngredientData(nc.getSelectedAmount().getDisplayableUnitName(), fDescriptor);
					success = saveFoodNutrition(nc);
				}
			}
			if (success) {
				saveToEdibleButton.setText("Saved");
				flameOff();
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	/**
	 * Only FDC data can be saved this way. With a Food edible its nutrition is replaced; otherwise
	 * a new Uncategorized food is created under the ingredient descriptor. The edible is cleared
	 * after success; profile-based data gets a note pointing to another method.
	 */
	protected Boolean saveFoodNutrition(NutritionContext nc) {
		Boolean success = FALSE;
		NutritionApiIf apiIf = nc.getNutritionApiIf();
		if (apiIf instanceof FdcNutritionApi) {
			FdcNutritionApi fdcApi = (FdcNutritionApi)apiIf;
			if (logger_c.isDebugEnabled()) logger_c.debug(
					"edible = {}, apiIf = {}, apiIf.descriptor = {}",
					edible, apiIf.getClass().getSimpleName(), fdcApi.getDescriptor());
			NutritionData nData = copyNutrition(fdcApi); // Validity check performed subsequently
			if (nData != null && nData.isValid()) {
				if (edible instanceof Food food) { // Replace nutrition
					FoodData dr = food.createDataRequest();
					dr.setNutrition(nData);
					success = Keyword.create(dr) != null;
					if (success) {
						ResourceManager.postUpdated(Nutrition.title_c, Food.title_c, food.getDescriptor());
						this.edible = null;
					}
				} else {
					// Create a new food named by the ingredient descriptor
					String iDescriptor = nc.getIngredientData().getDescriptor();
					FoodData dr = new FoodData();
					dr.setKeywordClass(Food.class);
					dr.setCategoryDescriptor("Uncategorized");
					dr.setDescriptor(iDescriptor);
					dr.setOldDescriptor(iDescriptor);
					dr.setNutrition(nData);
					Food food = (Food) Keyword.create(dr);
					if (food != null) {
						success = TRUE;
						ResourceManager.postSaved(Food.title_c, food.getDescriptor());
						this.edible = null;
					}
				}
			} else {
				ResourceManager.postUnableToSave(Nutrition.title_c, " for " + Food.title_c + ": " +
						(edible != null ? edible.getDescriptor() : fdcApi.getDescriptor()));
			}
		} else { // NutritionApi
			ResourceManager.postStatusNote(MessageFormat.format(
					TextI18n.getString("ControllerCuttingBoard.USE_ALTERNATE_METHOD"),
					Keyword.title_c, NutritionProfile.title_c + " " + Nutrition.title_c + " data ", Food.title_c));
		}
		return success;
	}

	/**
	 * One recipe ingredient's chosen product, its override flag and its selected amount.
	 */
	protected record PortionMatch(
			String productId, Boolean override, Amount amount) {};

	/**
	 * At least ingredient count minus optional count responses are needed: 6 ingredients with 1
	 * optional need 5. A missing amount on either side is a hard error. Otherwise value or unit
	 * differences fail unless the context is overridden. Hard errors raise an alert; soft ones ask
	 * the user, and Save accepts the mismatch.
	 */
	private Boolean doPortionsMatch() {
		Boolean portionsMatch = TRUE;
		Boolean hardError = FALSE;
		Recipe recipe = (Recipe)edible;
		Map<Integer, PortionMatch> responsePortions = createResponsePortions();
		if (responsePortions == null) return false;
		Map<Integer, Amount> ingredientPortions = recipe.getIngredientPortions();
		Integer responseCount = responsePortions.size();
		Integer ingredientCount = ingredientPortions.size();
		Integer optionalIngredientCount = recipe.getNumberOptionalIngredients();
		if (logger_c.isDebugEnabled()) logger_c.debug(
				"Counts: response = {}, ingredient = {}, optionalIngredient = {};{} ingredientPortions={};{} responsePortions={}; ",
				responseCount, ingredientCount, optionalIngredientCount, Lit.eol_c, ingredientPortions.toString(), Lit.eol_c, responsePortions.toString());
		String additionalInfo = null;
		if(responseCount >= ingredientCount - optionalIngredientCount) {
			Inflector i = Inflector.getInstance();
			Amount ingredientAmount = null;
			Amount responseAmount = null;
			for (Integer index : ingredientPortions.keySet()) {
				if (!recipe.isIngredientOptional(index)) {
					PortionMatch pm = responsePortions.get(index);
					if ((ingredientAmount = ingredientPortions.get(index)) == null ||
							pm == null || (responseAmount = pm.amount()) == null) {
						portionsMatch = FALSE;
						// Impose hard error in absence of this input; no easy workaround
						hardError = TRUE;
						additionalInfo = MessageFormat.format(
									TextI18n.getString("ControllerNutrition.VALIDATION_FAILURE_ACCESS_ERROR"),
									recipe.getIngredient(index).getEdibleDescriptor());
						if (logger_c.isErrorEnabled()) logger_c.error("{}", additionalInfo);
						break;
					}
					Boolean override = pm.override();
					Boolean valueDifference = !ingredientAmount.getValue().equals(responseAmount.getValue());
					// If we instantiated a yet to be resolved amount/unit, the aggregate edible name may match
					String responseUnitName = responseAmount.getUnit().getName();
					String ingredientUnitName = ingredientAmount.getUnit().getName();
					String edibleDescriptor = i.singularize(recipe.getIngredient(index).getEdibleDescriptor());
					String edibleDescriptorLastWord = Utility.getLastWord(edibleDescriptor);
					// A unit counts as different only when the response unit matches none of the
					// ingredient unit, the singular ingredient name or its last word, and is not a
					// wildcard unit.
					Boolean unitDifference = (
							!ingredientUnitName.equalsIgnoreCase(responseUnitName) &&
							!edibleDescriptor.equalsIgnoreCase(responseUnitName) &&
							!edibleDescriptorLastWord.equalsIgnoreCase(responseUnitName)) &&
							!FoodUnitReference.getWildcardUnitNames().contains(FoodUnitReference.getDisplayNameUc(responseUnitName));
					if (logger_c.isDebugEnabled()) logger_c.debug(
							"override = {}, valueDifference = {}, unitDifference = {}",
							override, valueDifference, unitDifference);
					if (!override && (valueDifference || unitDifference)) {
						portionsMatch = FALSE;
						additionalInfo = MessageFormat.format(
								TextI18n.getString("ControllerNutrition.VALIDATION_FAILURE_BAD_PORTION"),
								recipe.getIngredient(index).getEdibleDescriptor());
						if (logger_c.isInfoEnabled()) logger_c.info("Amount: " +
								"Ingredient: value={}; unitNameText={}; unit={}; edibleDescriptors = <{},{}>; " +
								"Response: value={}; unitNameText={}; unit={};",
								ingredientAmount.getValue(), ingredientAmount.getUnitName(), ingredientUnitName,
								edibleDescriptor, edibleDescriptorLastWord,
								responseAmount.getValue(), responseAmount.getUnitName(), responseUnitName);
						break;
					}
				}
			}
		} else {
			portionsMatch = FALSE;
			hardError = TRUE; // See note above
			additionalInfo = MessageFormat.format(
					TextI18n.getString("ControllerNutrition.VALIDATION_FAILURE_BAD_COUNT"),
					optionalIngredientCount, ingredientCount, responseCount);
			if (logger_c.isWarnEnabled()) logger_c.warn("{}", additionalInfo);
		}
		if (!portionsMatch) {
			String userMsg = MessageFormat.format(
					TextI18n.getString("ControllerNutrition.VALIDATION_FAILURE_BAD_DATA"),
					additionalInfo);
			if (logger_c.isErrorEnabled()) logger_c.error(userMsg);
			if (hardError) {
				UiUtility.issueUserAlert(userMsg, title_c, "Data Mismatch", Alert.AlertType.ERROR);
			} else {
				ButtonType okButton = new ButtonType("OK");
				ButtonType saveButton = new ButtonType("Save");
				Set<ButtonType> buttons = new LinkedHashSet<>(2);
				buttons.add(okButton);
				buttons.add(saveButton);
				Optional<ButtonType> result = UiUtility.issueUserConfirmation(
						title_c,  "Data Mismatch", userMsg, buttons);
				if (result.get() == saveButton) {
					portionsMatch = TRUE;
				}
			}
		}
		return portionsMatch;
	}

	/**
	 * Each row contributes the amount of the column chosen for saving. Names NrIf cannot resolve
	 * are kept as they are; resolved names are kept only when their generic name is Energy.
	 * Without any energy row a zero-valued Energy (KCAL) entry is added.
	 */
	private Collection<NutritionCoIf.NutrientComponents> createNutrientCollection() {
		Collection<NutritionCoIf.NutrientComponents> nutrients = new LinkedHashSet<>(Arrays.asList(new NutritionCoIf.NutrientComponents[0]));
		Boolean gotEnergy = FALSE;
		Iterator<NutrientAmountLine> it = nutrientLines.iterator();
		while (it.hasNext()) {
			NutrientAmountLine nl = it.next();
			String name = nl.getName();
			String unitName = nl.getUnitName();
			NrIf.ResolvedName rn = NrIf.resolve(name, unitName);
			Float nutQuantity =
					saveAllFactorsAsNutrition ?
						nl.getAllFactorsAmountAsFloat() :
						saveYieldAsNutrition ?
							nl.getYieldAmountAsFloat() :
							saveRetentionAsNutrition ?
								nl.getRetentionAmountAsFloat() :
								nl.getTotalAmountAsFloat();
			if (rn == null) {
				nutrients.add(new NutritionCoIf.NutrientComponents(name, nutQuantity, unitName));
			} else {
				if (rn.genericName().equals("Energy")) { // Only resolved energy nutrients are kept, under their specific name
					gotEnergy = TRUE;
					nutrients.add(new NutritionCoIf.NutrientComponents(rn.specificName(), nutQuantity, unitName));
				}
			}
		}
		if (!gotEnergy) { // Default to zero-valued energy
			nutrients.add(new NutritionCoIf.NutrientComponents("Energy (KCAL)", 0f, "KCAL"));
			if (logger_c.isWarnEnabled()) logger_c.warn("Energy nutrient not found in received nutrients.  Defaulting to zero-valued {}", "Energy (KCAL)");
		}
		return nutrients;
	}

	/**
	 * Keyed by recipe ingredient index, from contexts that are valid or overridden; null or
	 * negative indices are skipped. A second context for the same index with a different product
	 * id raises an alert and returns null.
	 */
	private Map<Integer, PortionMatch> createResponsePortions() {
		Map<Integer, PortionMatch> responsePortions = new LinkedHashMap<>();
		for (NutritionContext c : getNutritionContexts()) {
			if (!c.getInvalidated() || c.getOverride()) {
				Integer recipeIngredientIndex = c.getIngredientIndex();
				if (recipeIngredientIndex == null || recipeIngredientIndex < 0) {
				} else {
					String nextProductId = c.getId();
					PortionMatch existingPm = responsePortions.get(recipeIngredientIndex);
					if (existingPm == null || existingPm.productId() == nextProductId) {
						// Whether selected amount is null is investigated subsequently, after exit from the enclosing loop
						PortionMatch nextPm = new PortionMatch(nextProductId, c.getOverride(), c.getSelectedAmount());
						responsePortions.put(recipeIngredientIndex, nextPm);
					} else {
						String userMsg = MessageFormat.format(
								TextI18n.getString("ControllerNutrition.VALIDATION_FAILURE_DUPLICATE"),
								recipeIngredientIndex);
						if (logger_c.isErrorEnabled()) logger_c.error(userMsg);
						UiUtility.issueUserAlert(userMsg, title_c, "Data Mismatch", Alert.AlertType.ERROR);
						responsePortions = null;
						break;
					}
				}
			}
		}
		return responsePortions;
	}

	private Recipe populateNewRecipe(String rDescriptor) {
		Recipe recipe = null;
		try {
			Boolean success = TRUE;
			Boolean defaultPortion = FALSE;
			Amount yield = null;
			recipe = Recipe.get(rDescriptor);
			if (recipe == null) {
				recipe = Recipe.create(rDescriptor);
			} else {
				recipe.clear();
			}
			RecipeData dr = (RecipeData)recipe.getDataRequest();
			Unit<?> unit = null;
			Iterator<NutritionContext> it = getNutritionContexts().iterator();
			while (success && it.hasNext()){
				NutritionContext nc = it.next();
				Edible edible = nc.getEdible();
				IngredientData iData = nc.getIngredientData();
				if (edible == null) {
					String iDescriptor = iData.getDescriptor();
					// Make food for user if interpolated name does not exist as food
					if (Strings.isNotBlank(iDescriptor) &&
							!Food.exists(iDescriptor) &&
							saveFoodNutrition(nc)) {
						edible = Food.get(iDescriptor);
						if (edible != null) {
							iData.setEdible(edible);
							nc.setEdible(edible);
						}
					}
				}
				Amount amount = nc.getSelectedAmount();
				if (amount != null) {
					if (edible != null) {
						dr.addIngredient(IngredientData.create(amount, edible));
					} else if (iData != null){
						dr.addIngredient(iData);
					} else {
						success = false;
						if (logger_c.isWarnEnabled()) logger_c.warn(MessageFormat.format(
								TextI18n.getString("System.PARAMETER_IS_NULL2"), "edible", "ingredient"));
					}
					if (success) {
						if (yield == null) {
							yield = amount;
							unit = yield.getUnit();
						} else if (amount.isCompatible(unit)) {
							yield = yield.add(amount);
						} else {
							if (!defaultPortion) {
								String msg = MessageFormat.format(TextI18n.getString("Measurement.UNITS_NOT_COMPATIBLE_DETAIL"), yield.getDisplayableUnitName(), amount.getDisplayableUnitName());
								if (logger_c.isWarnEnabled()) logger_c.warn(msg);
								ButtonType illFixButton = new ButtonType("I'll Fix");
								ButtonType defaultButton = new ButtonType("Default");
								Set<ButtonType> buttons = new LinkedHashSet<>(2);
								buttons.add(illFixButton);
								buttons.add(defaultButton);
								Optional<ButtonType> result = UiUtility.issueUserConfirmation(
										title_c, "Units Incompatible", msg, buttons);
								if (result.get() == illFixButton) {
									success = FALSE;
								} else if (result.get() == defaultButton){
									defaultPortion = TRUE;
								}
							}
						}
					}
				} else {
					success = false;
					if (logger_c.isWarnEnabled()) logger_c.warn(MessageFormat.format(
							TextI18n.getString("System.PARAMETER_IS_NULL"), "amount"));
				}
			}
			if (success) {
				if (defaultPortion) {
					Amount serving = FoodUnitReference.getServingAmount();
					dr.setYield(serving);
					dr.setServingSize(serving);
				} else {
					dr.setYield(yield);
					dr.setServingSize(yield);
				}
				dr.setInstructions(defAggregatedInstructions_c);
				Collection<NutritionCoIf.NutrientComponents> nutrients = createNutrientCollection();
				dr.setNutrition(NutritionData.create(dr.getDescriptor(), null, dr.getYield(), nutrients));
			}
			if (success) {
				dr.snapshotOriginals();
			} else {
				if (recipe.isResident()) {
					rollback();
				} else {
					recipe.discard(FALSE);
				}
				recipe = null;
			}
		} catch (Exception e) {
			Utility.logException(e);
			recipe = null;
		}
		return recipe;
	}


	/**
	 * Consumes the close request so close() decides whether the window goes.
	 */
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
	public String getHelpReference() {
		return "#Nutrition Construction Panel";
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
	 * Unsaved work triggers a save-or-discard prompt. Outstanding FDC requests owned by this
	 * controller are cancelled before handlers are removed and the state and window are cleared.
	 */
	@Override
	public void close() {
		if (saveToEdibleButton.isVisible() &&
				saveToEdibleButton.getText().equals("Save") &&
				ControllerIf.isBgFlameOn(saveToEdibleButton)) {
			String msg = MessageFormat.format(TextI18n.getString("Controller.SAVE_OR_DISCARD"), managedObject_c);
			Boolean saveable = UiUtility.saveOrDiscardQuery(
					managedObject_c, Nutrition.class, msg);
			if (saveable) {
				saveToOwner(null);
			}
			flameOff();
		}
		WebFdc webFdc = WebFdc.getInstance();
		Response.getMomentos(this).forEach(m -> webFdc.handleCancelledRequest(m));
		removeEventHandlers();
		selectedProductId = null;
		edible = null;
		ingredientIndex = null;
		numberOfAmountColumns = -1;
		idNutritionContextMap.clear();
		hashNutritionContextMap.clear();
		nutrientLines.clear();
		nLineMap.clear();
		String instanceName = getInstanceName();
		ResourceManager.removeWindow(instanceName);
		closeStage();
	}

	static String resourceName() {
		return ProvisionIf.getNutritionConstructionResourceName();
	}

	/**
	 * An open controller is reused; unless aggregating it is reset, so aggregation keeps adding
	 * columns while other queries start afresh. A new window gets its state set after creation,
	 * and the queued block in initialize starts the query. setEdible runs before
	 * setIngredientIndex so the recipe default of 0 is replaced.
	 */
	static void launch(String id, String dataType, Edible edible, Integer ingredientIndex,
					   Boolean aggregateNutrientResponses) {
		String resourceName_c = resourceName();
		ControllerNutritionConstruction controller = getController();
		if (controller != null) {
			if (!aggregateNutrientResponses) {
				controller.reset();
			}
			controller.setAggregate(aggregateNutrientResponses);
			controller.setSelectedProductId(id);
			controller.setDataType(dataType);
			controller.setEdible(edible);
			controller.setIngredientIndex(ingredientIndex);
			controller.updateForNewQuery(id, dataType);
			ControllerIf.toFront(resourceName_c);
		} else if (!ResourceManager.isWindowActive(resourceName_c)) {
			Stage stage = ControllerIf.create(class_c, title_c, resourceName_c, null, ProvisionIf.getNutritionCssResourceName(), null, null);
			controller = (ControllerNutritionConstruction) stage.getUserData();
			controller.setAggregate(aggregateNutrientResponses);
			controller.setSelectedProductId(id);
			controller.setDataType(dataType);
			controller.setEdible(edible);
			controller.setIngredientIndex(ingredientIndex);
			stage.show();
		} else {
			if (logger_c.isDebugEnabled()) logger_c.debug("No controller detected and window is active.");
		}
	}

	public static ControllerNutritionConstruction getController() {
		return (ControllerNutritionConstruction) ControllerIf.getController(resourceName());
	}

	/**
	 * Only the id map entry is removed; the column and its hash map entry remain.
	 */
	public void deleteNutritionContext(String id) {
		removeFromIdMap(id);
	}

	/**
	 * Nutrition responses, database events and factor selections all route to processEvent.
	 */
	@Override
	public void addEventHandlers() {
		Lighthouse lh = Lighthouse.getInstance();
		lh.addEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
		lh.addEventHandler(AppEvent.NUTRITION_RESPONSE_EVENT_TYPE, this::processEvent);
		lh.addEventHandler(AppEvent.RETENTION_FACTOR_SELECTED, this::processEvent);
		lh.addEventHandler(AppEvent.YIELD_FACTOR_SELECTED, this::processEvent);
	}

	@Override
	public void removeEventHandlers() {
		Lighthouse lh = Lighthouse.getInstance();
		lh.removeEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler(AppEvent.NUTRITION_RESPONSE_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler(AppEvent.RETENTION_FACTOR_SELECTED, this::processEvent);
		lh.removeEventHandler(AppEvent.YIELD_FACTOR_SELECTED, this::processEvent);
	}

	/**
	 * Events without a collection are ignored; each handled type filters the collection by class
	 * before dispatch.
	 */
	@Override
	public void processEvent(AppEvent e) {
		EventType<? extends Event> eventType = e.getEventType();
		Collection<?> ms = e.getCollection();
		if (ms != null) {
			if (logger_c.isDebugEnabled()) logger_c.debug(
					"Processing {} with collection size = {}",
					eventType, String.valueOf(ms.size()));
			AppEventEnum type = AppEventEnum.get(eventType.getName());
			switch (type) {
				case NutritionResponseReceived_c:
					ms.stream()
							.filter(m -> NutritionResponse.class.isAssignableFrom(m.getClass()))
							.forEach(m -> addData(m));
					break;
				case NutritionResponseCancelled_c:
					ms.stream()
							.filter(m -> NutritionResponse.class.isAssignableFrom(m.getClass()))
							.forEach(m -> removeData(m));
					break;
				case ProductResponseCancelled_c:
					break;
				case RetentionFactorSelected_c:
				case YieldFactorSelected_c:
					ms.stream()
							.filter(m -> CrFactor.class.isAssignableFrom(m.getClass()))
							.forEach(m -> processCrFactor(m));
					break;
				default:
					if (logger_c.isDebugEnabled()) {
						logger_c.debug(MessageFormat.format(
							TextI18n.getString("Event.UNHANDLED"), eventType));
					}
					break;
			}
		}
	}

	@Override
	public <M> Boolean addData(M m) {
		Boolean success = FALSE;
		if (m instanceof NutritionResponse) {
			Platform.runLater(() -> {
				NutritionResponse response = (NutritionResponse) m;
				if (this.equals(response.getOwner())) {
					processNutrientResponse(response);
				}
				isRequestOutstanding = false;
			});
			success = TRUE;
		}
		return success;
	}

	@Override
	public <M> Boolean updateData(M m) {
		return TRUE;
	}

	/**
	 * Cancelled responses are only logged; no context or column is removed.
	 */
	@Override
	public <M> Boolean removeData(M m) {
		Boolean success = FALSE;
		if (m instanceof NutritionResponse) {
			NutritionResponse r = (NutritionResponse)m;
			if (logger_c.isDebugEnabled()) {
				logger_c.debug("Unprocessed nutrition response: d = {}, dt = {}, id = {}",
						r.getDescription(), r.getDataType(), r.getFdcId());
			}
			isRequestOutstanding = false;
			success = TRUE;
		}
		return success;
	}

	@Override
	public Boolean updateData(WorkOrder wo) {
		return TRUE;
	}

	/**
	 * A factor already in the artifact is not added again, but factor counts and column styles are
	 * still refreshed. A new factor is indexed, linked by its default assignment and applied to
	 * the retention columns.
	 */
	public <M> Boolean processCrFactor(M m) {
		Boolean success = FALSE;
		if (m instanceof CrFactor) {
			CrFactor f = (CrFactor)m;
			if (!factorsArtifact.exists(f)) {
				if (logger_c.isDebugEnabled()) logger_c.debug(
						"{}: descriptor = {}, index = {}, foodGroupCode = {}",
						f.getClass().getSimpleName(), f.getDescriptor(), f.getIndex(), f.getFoodGroupCode());
				NcFactorLine l = factorsArtifact.addManaged(f);
				reindexFactors();
				linkFactor(l, parseAssignments(l.getColumnAssignment()));
				updateRetention();
			}
			updateFactorState();
			success = TRUE;
		}
		return success;
	}

	/**
	 * Skipped while retention is off. Missing energy rows are created first, then Retention
	 * recomputes the factor columns from every context and the row map.
	 */
	private void updateRetention() {
		if (retentionEnabled) {
			Map<String, NutrientAmountLine> nlMap = getNutrientLineMap();
			guaranteeDefaultEnergyRows(nlMap);
			Retention.updateRetention(getNutritionContexts(), nlMap);
			nutritionTableView.refresh();
			dump(getNutritionContexts());

		}
	}

	/**
	 * One amount column from the unordered id set receives the zero-valued energy rows; with no
	 * amount columns nothing is created, and a name without a Nutrient keyword is skipped.
	 */
	private void guaranteeDefaultEnergyRows(Map<String, NutrientAmountLine> nlMap) {
		// Energy rows are created, when missing, for the first amount column
		Collection<Integer> tColIds = getAmountColumnIds();
		Iterator<Integer> tColIdIt = tColIds.iterator();
		Integer tColId = tColIdIt.hasNext() ? tColIdIt.next() : null;
		if (tColId != null) {
			NutrientAmountLine lKcal = nlMap.get("Energy (KCAL)");
			if (lKcal == null) { // Default energy
				Nutrient n = Nutrient.get("Energy (KCAL)");
				if (n != null) {
					String attributes = Utility.stripCollectionDelimiters(n.getProperties().toString());
					lKcal = createNutrientLine(n.getId(), n.getNutrientNumber(), "Energy (KCAL)", 0f, "kcal", n.getCategory(), attributes, tColId);
				}
			}
			NutrientAmountLine lKj = nlMap.get("Energy (KJ)");
			if (lKj == null) { // Default energy
				Nutrient n = Nutrient.get("Energy (KJ)");
				if (n != null) {
					String attributes = Utility.stripCollectionDelimiters(n.getProperties().toString());
					lKj = createNutrientLine(n.getId(), n.getNutrientNumber(), "Energy (KJ)", 0f, "kj", n.getCategory(), attributes, tColId);
				}
			}
		}
	}

	/**
	 * Counts are rebuilt from the artifact, so they match the table after any add or delete, and
	 * the header styles follow them.
	 */
	private void updateFactorState() {
		yfCount = 0;
		rfCount = 0;
		for (CrFactor crF : factorsArtifact.getAllManaged()) {
			if (crF instanceof YieldFactor) {
				yfCount++;
			} else if (crF instanceof RetentionFactor) {
				rfCount++;
			}
		}
		if (yfCount == 0) {
			yieldCol.setStyle("-fx-alignment: CENTER; -fx-text-fill: grey;");
		} else {
			yieldCol.setStyle("-fx-alignment: CENTER;  -fx-text-fill: rgb(0,0,0); ");
		}
		if (rfCount == 0) {
			retentionCol.setStyle("-fx-alignment: CENTER; -fx-text-fill: grey;");
		} else {
			retentionCol.setStyle("-fx-alignment: CENTER;  -fx-text-fill: rgb(0,0,0); ");
		}
		if (yfCount == 0 && rfCount == 0) {
			allFactorsCol.setStyle("-fx-alignment: CENTER; -fx-text-fill: grey;");
		} else {
			allFactorsCol.setStyle("-fx-alignment: CENTER;  -fx-text-fill: rgb(0,0,0); ");
		}
		if (logger_c.isTraceEnabled()) logger_c.trace("yfCount = {}, rfCount = {}", yfCount, rfCount);
	}

	// Energy nutrient ids whose cells are greyed out, per factors column id
	private Map<String, List<String>> disavowedEnergyCellPerFactorsColumnMap;

	/**
	 * Logs each context's selected amount and linked factors, only when debug logging is on.
	 */
	private void dump(Collection<NutritionContext> nutritionContexts) {
		if (logger_c.isDebugEnabled()) {
			nutritionContexts
					.forEach(c ->
							logger_c.debug("c: edible = {}, sa = {}, sgw = {}, rfs = {}, yfs = {}",
								c.getEdibleDescriptor(), c.getSelectedAmount(), c.getSelectedGramWeight(),
								c.getRetentionFactors().stream().map(f -> f.getDescriptor()).collect(Collectors.toList()),
								c.getYieldFactors().stream().map(f -> f.getDescriptor()).collect(Collectors.toList())));
		}
	}
}
