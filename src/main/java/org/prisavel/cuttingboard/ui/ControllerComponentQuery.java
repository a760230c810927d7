/*
 * Searches a food nutrient database for foods that contain one chosen nutrient (the "component")
 * and lists them in a table with the amount per serving, per 100-unit serving and per a portion
 * the user picks. The deferred block in initialize fills the selectors and table and attaches
 * listeners, and user choices are stored in fields and in searchResponseTemplate.
 * getFoodsByComponent and getFoodPortions send a clone of a template, with query tags added, to
 * the WebFdc singleton. Replies come back as AppEvents through Lighthouse, then processEvent,
 * addData and processFoodsResponse, which redraws the table on the FX thread. The query button's
 * opacity marks a request in flight and blocks new requests until a reply or cancel arrives.
 */
package org.prisavel.cuttingboard.ui;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SortEvent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.apache.commons.text.StringTokenizer;
import org.apache.logging.log4j.util.Strings;
import org.controlsfx.control.SearchableComboBox;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.view.ComponentQueryLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.property.NutrientIf;
import org.prisavel.cuttingboard.io.network.WebFdc;
import org.prisavel.cuttingboard.io.network.WebIf;
import org.prisavel.cuttingboard.io.network.fdc.Fdc;
import org.prisavel.cuttingboard.io.network.fdc.model.data.FoodItem;
import org.prisavel.cuttingboard.io.network.fdc.model.data.FoodNutrient;
import org.prisavel.cuttingboard.io.network.fdc.model.data.FoodPortion;
import org.prisavel.cuttingboard.io.network.fdc.model.data.SearchResultFood;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.FdcIdsResponse;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.Response;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.SearchResponse;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.ui.definitions.ControllerAmountDef;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.Identity;
import org.prisavel.cuttingboard.ui.utility.Identity.SourceIdEnum;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller class
 */
public final class ControllerComponentQuery implements ControllerIf, ControllerEventReceiverIf {

    /**
     * The lookup class is this class itself. launch passes it to ControllerIf.create, and the
     * window title below is derived from it.
     */
    private static final Class<?> controllerClass = MethodHandles.lookup().lookupClass();
    private static final Logger logger = LoggerFactory.getLogger(ControllerComponentQuery.class);
    private static final String title = UiUtility.getTitleFromUiClassName(controllerClass);
    public static final String managedObject_c = "Component Query";
    /**
     * %n expands to the platform line separator, so each header shows on three lines.
     * refreshTableForFoods fills %s with the nutrient's unit, so "mg" gives "Per", "Serving",
     * "Size (mg)".
     */
    private static final String colHdrFormatPerServingSize = "Per%nServing%nSize (%s)";
    private static final String colHdrFormatPer100UnitServing = "Per%n100 unit%nServing (%s)";
    private static final String colHdrFormatPerDesiredPortion = "Per%nDesired%nPortion (%s)";
    private static final String desiredPortionTip = "Specify a desired portion to calculate how much of the nutrient exists in that amount of food.";

    /**
     * Offered in the category selector after a leading blank entry. A chosen word is sent
     * single-quoted as the food-category query tag by getFoodsByComponent.
     */
    private static final ArrayList<String> searchCategories = new ArrayList<>(Arrays.asList(
            "Alcohol",
            "Baby",
            "Baked",
            "Bean",
            "Beef",
            "Breakfast",
            "Beverage",
            "Bread",
            "Cake",
            "Candy",
            "Cereal",
            "Cocktail",
            "Coffee",
            "Condiment",
            "Cookie",
            "Dairy",
            "Dressing",
            "Fast",
            "Fats",
            "Fish",
            "Formula",
            "Frozen",
            "Fruit",
            "Grain",
            "Gravies",
            "Herb",
            "Jam",
            "Juice",
            "Legume",
            "Liquor",
            "Meal",
            "Meat",
            "Nut",
            "Oil",
            "Pasta",
            "Peas",
            "Pork",
            "Poultry",
            "Powder",
            "Processed",
            "Sauce",
            "Sausage",
            "Seafood",
            "Seed",
            "Snack",
            "Soup",
            "Spice",
            "Sugar",
            "Supplement",
            "Sweet",
            "Syrup",
            "Tea",
            "Topping",
            "Vegetable"));

    public record SelectedFood(Integer ingredientIndex, String id) {
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Parent getRoot() {
        return this.componentQueryPane;
    }

    /**
     * setUserData casts to String, so passing any other type throws ClassCastException.
     */
    private String userData;
    /**
     * When TRUE, edits to the data-type buttons, category, description filter or description-only
     * toggle start a new search at once. processQueryComponentComboBox turns it on for a non-blank
     * component and off for a blank one.
     */
    private Boolean queryOnChange = FALSE;
    private Boolean descriptionFieldOnly = FALSE;

    public Boolean isQueryOnChange() {
        return this.queryOnChange;
    }

    public void setQueryOnChange(Boolean v) {
        this.queryOnChange = v;
    }

    public Boolean isDescriptionFieldOnly() {
        return this.descriptionFieldOnly;
    }

    public void setDescriptionFieldOnly(Boolean v) {
        this.descriptionFieldOnly = v;
    }

    /**
     * Set to TRUE by processFoodsResponse just before either refresh method runs. The refresh
     * methods read it to choose between building rows and clearing the table.
     */
    private Boolean gotFdcQueryResultsForCurrentItem = FALSE;
    /**
     * Only the default source is offered in the source selector, so this normally stays at
     * SourceIdEnum.getDefault(). It picks the branch taken in updateButtons and in every query
     * method.
     */
    private Identity.SourceIdEnum querySource;
    private String queryComponent;
    /**
     * Holds the stripped text last accepted by processDescriptionFilterText. The field's live text
     * is not read when a search is built.
     */
    private String queryDescriptionFilterText;
    private String queryCategory;
    /**
     * Reset to zero for each search page in refreshTableForFoods, so the hit and miss totals
     * describe only the latest page.
     */
    private Integer nutrientHitCount;
    private Integer nutrientMissCount;
    /**
     * The two templates hold the user's standing options, such as data types and show-all-hits.
     * Each request works on the object returned by clone(), and the per-request tags are added to
     * that clone. Both are built once, in the constructor, with this controller passed in.
     */
    private FdcIdsResponse fdcIdResponseTemplate;
    private SearchResponse searchResponseTemplate;

    /**
     * Filled in the deferred part of initialize and released in close(). getAmountController reads
     * the controller stored as userData on the embedded amount pane, so that pane must already be
     * loaded.
     */
    ControllerAmountDef amountController = null;
    public ControllerAmountDef getAmountController() {
        return (ControllerAmountDef)this.amountDefPane.getUserData();
    }

    /**
     * The portion last reported by the amount control, with the unit normalised to "g" or "ml" for
     * the two offered units. A null quantity or blank unit blanks the desired-portion column.
     */
    Float lastSelectedQuantity = null;
    String lastSelectedUnitName = null;

    @FXML
    private Parent componentQueryPane;
    @FXML
    private AnchorPane controlPane;
    @FXML
    private SearchableComboBox<String> sourceComboBox;
    @FXML
    private SearchableComboBox<String> componentComboBox;
    @FXML
    private RadioButton brandedRadioButton;
    @FXML
    private RadioButton foundationRadioButton;
    @FXML
    private RadioButton srLegacyRadioButton;
    @FXML
    private RadioButton surveyFnddsRadioButton;
    @FXML
    private RadioButton showAllHitsRadioButton;
    @FXML
    private RadioButton queryOnChangeRadioButton; // FDC only
    @FXML
    private ImageView helpImage;
    @FXML
    private SearchableComboBox<String> categoryComboBox; // FDC only
    @FXML
    private TextField descriptionFilterTextField; // FDC only
    @FXML
    private RadioButton descriptionFieldOnlyRadioButton; // FDC only
    @FXML
    private AnchorPane amountDefPane;
    @FXML
    private Label queryDisposition;
    @FXML
    private ProgressBar currentRequestProgressBar;
    @FXML
    private Button queryButton;
    @FXML
    private AnchorPane dataPane;
    @FXML
    private TableView<ComponentQueryLine> componentQueryTableView;
    @FXML
    private TableColumn<ComponentQueryLine, String> sourceIdCol;
    @FXML
    private TableColumn<ComponentQueryLine, String> dataTypeCol;
    @FXML
    private TableColumn<ComponentQueryLine, String> edibleIdCol;
    @FXML
    private TableColumn<ComponentQueryLine, String> edibleIdTypeCol;
    @FXML
    private TableColumn<ComponentQueryLine, String> descriptionCol;
    @FXML
    private TableColumn<ComponentQueryLine, String> servingWeightCol;
    @FXML
    private TableColumn<ComponentQueryLine, String> servingSizeWeightUnitCol;
    @FXML
    private TableColumn<ComponentQueryLine, String> servingSizeCol;
    @FXML
    private TableColumn<ComponentQueryLine, String> perServingSizeCol;
    @FXML
    private TableColumn<ComponentQueryLine, String> per100UnitServingCol;
    @FXML
    private TableColumn<ComponentQueryLine, String> perDesiredPortionCol;

    /**
     * Gives the query fields non-null defaults, because the widget setup in initialize is deferred
     * and handlers may read these fields before it runs.
     */
    public ControllerComponentQuery() {
        this.querySource = SourceIdEnum.getDefault();
        this.queryComponent = "";
        this.queryDescriptionFilterText = "";
        this.queryCategory = "";
        this.fdcIdResponseTemplate = new FdcIdsResponse(this);
        this.searchResponseTemplate = new SearchResponse(this);
    }

    @Override
    public void setUserData(Object data) {
        this.userData = (String) data;
    }

    /**
     * Scans the table rows in order and returns the description of the first row whose sourceId
     * equals the tag. It returns "" when no row matches, and also when the tag is null, which logs
     * a warning.
     */
    String getFoodName(String entityIdTag) {
        String foodName = "";

        Boolean found = FALSE;
        if (entityIdTag != null) {
            ObservableList<ComponentQueryLine> fqls = this.componentQueryTableView.getItems();
            Iterator<ComponentQueryLine> it = fqls.iterator();
            while (!found && it.hasNext()) {
                ComponentQueryLine csl = it.next();
                if (csl.getSourceId().equals(entityIdTag)) {
                    foodName = csl.getDescription();
                    found = TRUE;
                }
            }

        } else {
            if (logger.isWarnEnabled()) {
                logger.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "fdcId"));
            }
        }

        return foodName;
    }

    @FXML
    public void initialize() {

        Platform.runLater(
                () -> {
                    this.querySource = SourceIdEnum.getDefault();
                    this.sourceComboBox.setTooltip(new Tooltip("Select a data source to query for your food search"));
                    this.sourceComboBox.getSelectionModel().clearSelection();
                    this.sourceComboBox.getItems().clear();
                    // The source selector gets exactly one entry, the default source, and that
                    // entry is selected.
                    this.sourceComboBox.getItems().add(this.querySource.getPhrase());
                    this.sourceComboBox.getSelectionModel().select(this.querySource.getPhrase());
                    // Only FDC needs the data-type tooltips and listeners. Any other source just
                    // has its controls shown or hidden by updateButtons.
                    if (querySource == SourceIdEnum.FDC) {
                        initializeFdc();
                    } else {
                        updateButtons();
                    }

                    this.queryComponent = "";
                    this.componentComboBox.setTooltip(new Tooltip("Select a component (i.e. nutrient) for your food search (i.e. query)"));
                    this.componentComboBox.getSelectionModel().clearSelection();
                    this.componentComboBox.getItems().clear();
                    // The blank first entry lets the user clear the component. addAll(1, …) puts
                    // the nutrient descriptors after it, and processQueryComponentComboBox treats
                    // a blank value as "no search".
                    this.componentComboBox.getItems().add("");
                    this.componentComboBox.getItems().addAll(1, Nutrient.getDescriptors());
                    this.componentComboBox.setOnAction(new EventHandlerScb<>(logger, this::processQueryComponentComboBox, TRUE));
                    this.componentComboBox.getSelectionModel().select("");

                    this.queryCategory = "";
                    this.categoryComboBox.setTooltip(new Tooltip("Select a food category to further qualify (limit) your results"));
                    this.categoryComboBox.getSelectionModel().clearSelection();
                    this.categoryComboBox.getItems().clear();
                    // As with the component selector, the blank entry at index 0 means no category
                    // filter, and getFoodsByComponent skips the category tag when it is blank.
                    this.categoryComboBox.getItems().add("");
                    this.categoryComboBox.getItems().addAll(1, searchCategories);
                    this.categoryComboBox.setOnAction(new EventHandlerScb<>(logger, this::processQueryCategoryComboBox, TRUE));
                    this.categoryComboBox.getSelectionModel().select("");

                    this.descriptionFilterTextField.setTooltip(UiUtility.commaSeparatedWordSequence_c);
                    // The filter is applied when the field's focus changes, not on each keystroke,
                    // so typing a phrase does not start a search per character.
                    this.descriptionFilterTextField.focusedProperty().addListener(this::processDescriptionFilterText);
                    this.descriptionFilterTextField.setTooltip(new Tooltip("Enter a food description to further qualify (limit) your results"));

                    this.amountController = getAmountController();
                    // The unit choices are blank, the gram constant and "Milliliter".
                    // processAmountChange maps the last two to "g" and "ml" so they can be matched
                    // against the rows' serving units.
                    this.amountController.setComboBoxItems(
                            FXCollections.observableArrayList(
                                    Arrays.asList("", FoodUnitReference.unitNameGramCap_c, "Milliliter")));
                    this.amountController.setComboBoxHandler(this::processAmountChange, TRUE, TRUE);
                    this.amountController.setQuantityToolTip(desiredPortionTip);

                    this.currentRequestProgressBar.setTooltip(new Tooltip("Indicates the in-progress state of your current (or last) query"));

                    this.queryButton.setTooltip(new Tooltip("Search (i.e. query) for any portion data that may be available for your food selections"));
                    // The disposition label starts in the flamed (highlighted) state.
                    // updateDisposition clears it once a reply with an OK status arrives.
                    flameOn();
                    this.queryDisposition.setText("Nothing yet (enter some value(s) and query, Sherlock)");
                    this.queryDisposition.setTooltip(new Tooltip("The outcome of your food search (i.e. query)"));

                    // Initialize ComponentQueryLine table
                    this.sourceIdCol.setCellValueFactory(
                            new PropertyValueFactory<>("sourceId"));
                    this.dataTypeCol.setCellValueFactory(
                            new PropertyValueFactory<>("dataType"));
                    this.edibleIdCol.setCellValueFactory(
                            new PropertyValueFactory<>("edibleId"));
                    this.edibleIdTypeCol.setCellValueFactory(
                            new PropertyValueFactory<>("edibleIdType"));
                    this.descriptionCol.setCellValueFactory(
                            new PropertyValueFactory<>("description"));
                    this.servingWeightCol.setCellValueFactory(
                            new PropertyValueFactory<>("servingWeight"));
                    this.servingSizeWeightUnitCol.setCellValueFactory(
                            new PropertyValueFactory<>("servingSizeWeightUnit"));
                    this.servingSizeCol.setCellValueFactory(
                            new PropertyValueFactory<>("servingSize"));
                    this.perServingSizeCol.setCellValueFactory(
                            new PropertyValueFactory<>("perServingSize"));
                    this.per100UnitServingCol.setCellValueFactory(
                            new PropertyValueFactory<>("per100UnitServing"));
                    this.perDesiredPortionCol.setCellValueFactory(
                            new PropertyValueFactory<>("perDesiredPortion"));

                    // The width factors add up to 0.98 of the table width, so the columns grow and
                    // shrink with the table and leave a small margin. Description takes 0.40, the
                    // largest share.
                    ReadOnlyDoubleProperty tvWidth = this.componentQueryTableView.widthProperty();
                    this.sourceIdCol.prefWidthProperty().bind(tvWidth.multiply(0.06));
                    this.dataTypeCol.prefWidthProperty().bind(tvWidth.multiply(0.06));
                    this.edibleIdCol.prefWidthProperty().bind(tvWidth.multiply(0.06));
                    this.edibleIdTypeCol.prefWidthProperty().bind(tvWidth.multiply(0.05));
                    this.descriptionCol.prefWidthProperty().bind(tvWidth.multiply(0.40));
                    this.servingWeightCol.prefWidthProperty().bind(tvWidth.multiply(0.05));
                    this.servingSizeWeightUnitCol.prefWidthProperty().bind(tvWidth.multiply(0.05));
                    this.servingSizeCol.prefWidthProperty().bind(tvWidth.multiply(0.08));
                    this.perServingSizeCol.prefWidthProperty().bind(tvWidth.multiply(0.05));
                    this.per100UnitServingCol.prefWidthProperty().bind(tvWidth.multiply(0.06));
                    this.perDesiredPortionCol.prefWidthProperty().bind(tvWidth.multiply(0.06));

                    // Multiple selection lets one double-click, or one press of the query action,
                    // ask for portion detail on several foods in a single request.
                    this.componentQueryTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
                    this.componentQueryTableView.getItems().setAll(FXCollections.observableArrayList());
                    this.componentQueryTableView.setEditable(false);
                    this.componentQueryTableView.setOnMouseClicked(this::processMouseClickOnTableRow);
                    this.helpImage.setImage(new Image(getClass().getClassLoader().getResourceAsStream(ProvisionIf.getQuestionMarkImageFileName())));
                    this.helpImage.setOnMouseClicked(
                            e -> processMouseClickOnHelp(e)
                        );
                }
        );

        addEventHandlers();
    }

    /**
     * updateButtons sets the radio buttons from the template before any listener is attached.
     * Those first setSelected calls therefore cannot trigger processDataTypeChange or the
     * query-on-change listener and start a search.
     */
    private void initializeFdc() {
        updateButtons();
        this.brandedRadioButton.setTooltip(brandedDataTypeTooltip_c);
        this.foundationRadioButton.setTooltip(foundationDataTypeTooltip_c);
        this.srLegacyRadioButton.setTooltip(srLegacyDataTypeTooltip_c);
        this.surveyFnddsRadioButton.setTooltip(surveyFnddsDataTypeTooltip_c);
        this.showAllHitsRadioButton.setTooltip(showAllHitsTooltip_c);
        this.queryOnChangeRadioButton.setTooltip(queryOnChangeTooltip_c);
        this.descriptionFieldOnlyRadioButton.setTooltip(descriptionFieldOnly_c);

        // Add listeners
        this.brandedRadioButton.selectedProperty().addListener(
                this::processDataTypeChange
        );
        this.foundationRadioButton.selectedProperty().addListener(
                this::processDataTypeChange
        );
        this.srLegacyRadioButton.selectedProperty().addListener(
                this::processDataTypeChange
        );
        this.surveyFnddsRadioButton.selectedProperty().addListener(
                this::processDataTypeChange
        );
        // Show-all-hits only updates the template and does not search again. It takes effect on
        // the next request and decides whether later pages add to the table or replace it.
        this.showAllHitsRadioButton.selectedProperty().addListener(
                new ChangeListener<Boolean>() {
                    @Override
                    public void changed(
                            ObservableValue<? extends Boolean> obs,
                            Boolean wasPreviouslySelected,
                            Boolean isNowSelected) {
                        ControllerComponentQuery.this.searchResponseTemplate.setShowAllHits(isNowSelected);
                    }
                }
        );
        // Turning the option on searches at once with the current settings. Turning it off only
        // stores the flag.
        this.queryOnChangeRadioButton.selectedProperty().addListener(
                new ChangeListener<Boolean>() {
                    @Override
                    public void changed(
                            ObservableValue<? extends Boolean> obs,
                            Boolean wasPreviouslySelected,
                            Boolean isNowSelected) {
                        ControllerComponentQuery.this.setQueryOnChange(isNowSelected);
                        if (ControllerComponentQuery.this.isQueryOnChange()) {
                            getFoodsByComponent();
                        }
                    }
                }
        );
        this.descriptionFieldOnlyRadioButton.selectedProperty().addListener(
                new ChangeListener<Boolean>() {
                    @Override
                    public void changed(
                            ObservableValue<? extends Boolean> obs,
                            Boolean wasPreviouslySelected,
                            Boolean isNowSelected) {
                        ControllerComponentQuery.this.setDescriptionFieldOnly(isNowSelected);
                        if (ControllerComponentQuery.this.isQueryOnChange()) {
                            getFoodsByComponent();
                        }
                    }
                }
        );
    }

    /**
     * All four data-type buttons share this listener. The property's bean identifies which button
     * changed, and that button's include flag is set on the template. The cast relies on the
     * listener being attached to a RadioButton's selectedProperty.
     */
    private void processDataTypeChange(ObservableValue<? extends Boolean> observable,
            Boolean wasPreviouslySelected,
            Boolean isNowSelected) {
        RadioButton rb = (RadioButton) ((ReadOnlyBooleanProperty) observable).getBean();
        if (rb.equals(this.brandedRadioButton)) {
            this.searchResponseTemplate.setIncludeFdcBrandedData(isNowSelected);
        } else if (rb.equals(this.foundationRadioButton)) {
            this.searchResponseTemplate.setIncludeFdcFoundationData(isNowSelected);
        } else if (rb.equals(this.srLegacyRadioButton)) {
            this.searchResponseTemplate.setIncludeFdcSrLegacyData(isNowSelected);
        } else if (rb.equals(this.surveyFnddsRadioButton)) {
            this.searchResponseTemplate.setIncludeFdcSurveyFnddsData(isNowSelected);
        }

        if (isQueryOnChange()) {
            getFoodsByComponent();
        }
    }

    /**
     * For FDC the data-type, query-on-change and show-all-hits buttons are shown and their
     * selection is synced from the template and queryOnChange. For NUTRITION_PROFILE_GENERIC those
     * buttons, the progress bar and the query button are hidden. Any other source only logs an
     * error. The category and description controls are left as they are in every case.
     */
    private void updateButtons() {
        switch (this.querySource) {
            case FDC:
                this.brandedRadioButton.setVisible(TRUE);
                this.foundationRadioButton.setVisible(TRUE);
                this.srLegacyRadioButton.setVisible(TRUE);
                this.surveyFnddsRadioButton.setVisible(TRUE);
                this.queryOnChangeRadioButton.setVisible(TRUE);
                this.showAllHitsRadioButton.setVisible(TRUE);
                this.brandedRadioButton.setSelected(this.searchResponseTemplate.isIncludeFdcBrandedData());
                this.foundationRadioButton.setSelected(this.searchResponseTemplate.isIncludeFdcFoundationData());
                this.srLegacyRadioButton.setSelected(this.searchResponseTemplate.isIncludeFdcSrLegacyData());
                this.surveyFnddsRadioButton.setSelected(this.searchResponseTemplate.isIncludeFdcSurveyFnddsData());
                this.queryOnChangeRadioButton.setSelected(isQueryOnChange());
                this.showAllHitsRadioButton.setSelected(this.searchResponseTemplate.getShowAllHits());
                this.currentRequestProgressBar.setVisible(TRUE);
                this.queryButton.setVisible(TRUE);
                break;

            case NUTRITION_PROFILE_GENERIC:
                this.brandedRadioButton.setVisible(FALSE);
                this.foundationRadioButton.setVisible(FALSE);
                this.srLegacyRadioButton.setVisible(FALSE);
                this.surveyFnddsRadioButton.setVisible(FALSE);
                this.queryOnChangeRadioButton.setVisible(FALSE);
                this.showAllHitsRadioButton.setVisible(FALSE);
                this.currentRequestProgressBar.setVisible(FALSE);
                this.queryButton.setVisible(FALSE);
                break;

            default:
                if (logger.isErrorEnabled()) {
                    logger.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
                            "querySource", Utility.out(querySource)));
                }
                break;

        }
    }

    @Override
    public void flameOn() {
        ControllerIf.fgFlameOn(this.queryDisposition);
    }

    @Override
    public void flameOff() {
        ControllerIf.fgFlameOff(this.queryDisposition);
    }

    /**
     * The button's opacity is the in-flight flag. Below 1.0, getFoodsByComponent, getFoodPortions
     * and the query action send nothing. addData and removeData restore 1.0 when a reply or cancel
     * arrives, so any other code that changes this opacity would block all queries.
     */
    private void ghostQueries() {
        this.queryButton.setOpacity(.25);
    }

    private void unghostQueries() {
        this.queryButton.setOpacity(1.0);
    }

    private Boolean areQueriesGhosted() {
        // Any value other than exactly 1.0 counts as ghosted, not just the 0.25 that ghostQueries
        // sets.
        Boolean ghosted = (this.queryButton.getOpacity() != 1.0);
        return ghosted;
    }

    /**
     * Shows the reply's status summary. The label is unflamed only when the outcome status equals
     * WebIf.ok_c, and flamed otherwise.
     */
    private void updateDisposition(Response response) {
        this.queryDisposition.setText(response == null
                ? "Response not received"
                : response.getStatusSummary());
        if (response.getOutcome().getStatus() == WebIf.ok_c) {
            ControllerIf.fgFlameOff(this.queryDisposition);
        } else {
            ControllerIf.fgFlameOn(this.queryDisposition);
        }
    }

    /**
     * Turns one page of search results into rows, keeping only foods that report the chosen
     * nutrient. Page 1 clears the table first. After that, show-all-hits adds each page's rows,
     * while otherwise each page replaces the table. For example, with three pages, show-all-hits
     * ends with all three pages' rows and the other mode ends with only page 3's rows.
     */
    private void refreshTableForFoods(SearchResponse response) {
        if (this.gotFdcQueryResultsForCurrentItem) {
            updateDisposition(response);

            this.nutrientHitCount = 0;
            this.nutrientMissCount = 0;
            if (response.getPageNumber() == 1) {
                this.componentQueryTableView.getItems().clear();
            }

            ObservableList<ComponentQueryLine> cqls = FXCollections.observableArrayList();
            List<SearchResultFood> foods = response.getFoods();
            if (foods != null) {

                // The nutrient is looked up by the descriptor chosen in the component selector.
                // Its id is compared against each food nutrient's id below.
                Nutrient nutrient = Nutrient.get(this.queryComponent);
                Integer nutrientId = nutrient.getId();
                Integer foodCount = response.getNumFoods();
                if (logger.isDebugEnabled()) {
                    logger.debug("For component, {}: id = {}, nutrientNumber = {}, foodCount = {}, responseClass = {}",
                            this.queryComponent,
                            nutrientId,
                            nutrient.getNutrientNumber(),
                            foodCount,
                            response.getClass().getSimpleName());
                }
                // Set from the first matching nutrient on this page and then kept for all foods,
                // so the three amount headers show one unit. If nothing matches, it falls back to
                // "g".
                String unitName = null;
                // Walks getNumFoods() entries of the foods list in order.
                for (Integer i = 0; i < foodCount; i++) {

                    boolean found = FALSE;
                    Float quantity = -1.0f;

                    SearchResultFood f = foods.get(i);
                    // Non-branded foods keep the default portion weight in grams and a null
                    // serving-size text. Branded foods use their label serving. Blank household
                    // text is built from weight and unit, for example 28.0 and "g" giving "28.0
                    // g". Non-blank text is lowercased.
                    Float servingWeight = Fdc.defaultPortionQuantityInBaseUnit_c;
                    String servingSizeWeightUnit = "g";
                    String servingSize = null;
                    if (f.isDataTypeBranded()) {
                        servingWeight = f.getServingSize();
                        servingSizeWeightUnit = f.getServingSizeUnit();
                        servingSize = f.getHouseholdServingFullText();
                        if (Strings.isBlank(servingSize)) {
                            servingSize = servingWeight + " " + servingSizeWeightUnit;
                        } else {
                            servingSize = servingSize.toLowerCase();
                        }
                    }

                    List<NutrientIf> ns = f.getFoodNutrientIfs();
                    Integer nutrientCount = f.getNutrientCount();
                    // Stops at the first nutrient whose id matches. If none matches, quantity
                    // stays -1, and the food is counted as a miss and gets no row.
                    for (Integer j = 0; j < nutrientCount && !found; j++) {
                        NutrientIf n = ns.get(j);
                        if (nutrientId.equals(n.getId_i())) {
                            quantity = n.getValue_i();
                            if (unitName == null) {
                                unitName = n.getUnitName_i().toLowerCase();
                            }
                            found = TRUE;
                        }
                    }

                    String dataType = f.getDataType();
                    if (found) {
                        this.nutrientHitCount++;
                        cqls.add(new ComponentQueryLine(
                                f.getFdcId(),
                                dataType,
                                f.getEdibleId(),
                                f.getDescription(),
                                servingWeight,
                                servingSizeWeightUnit,
                                servingSize,
                                quantity));
                    } else {
                        this.nutrientMissCount++;
                        if (logger.isDebugEnabled()) {
                            logger.debug("Selected component, {}, not found for {} food, {}, given a nutrient set size = {}",
                                    this.queryComponent,
                                    dataType,
                                    f.getDescription(), nutrientCount);
                        }
                    }
                }
                if (Strings.isBlank(unitName)) {
                    unitName = "g";
                }
                this.perServingSizeCol.setText(String.format(colHdrFormatPerServingSize, unitName));
                this.per100UnitServingCol.setText(String.format(colHdrFormatPer100UnitServing, unitName));
                this.perDesiredPortionCol.setText(String.format(colHdrFormatPerDesiredPortion, unitName));
            }

            if (response.getShowAllHits()) {
                this.componentQueryTableView.getItems().addAll(cqls);
            } else {
                this.componentQueryTableView.getItems().setAll(cqls);
            }
            if (!cqls.isEmpty()) {
                refreshTableForDesiredPortion();
            }

            // Adds the page's counts to the status text, for example "…, # Component[hits=12,
            // misses=3]". This is skipped when the page had no foods.
            if (this.nutrientHitCount > 0 || this.nutrientMissCount > 0) {
                String componentStats = String.format("# %s[hits=%d, misses=%d]",
                        "Component",
                        this.nutrientHitCount, this.nutrientMissCount);
                StringBuffer sb = new StringBuffer(this.queryDisposition.getText());
                sb.append(", ").append(componentStats);
                this.queryDisposition.setText(sb.toString());
            }
        } else {
            // Reached when no reply has been recorded yet. The table is emptied only if no
            // description filter is typed.
            if (Strings.isBlank(this.descriptionFilterTextField.getText())) {
                this.componentQueryTableView.getItems().clear();
            }
        }

    }

    /**
     * Handles a portion-detail reply. Each food that reports the chosen nutrient has its existing
     * row (matched by fdcId) replaced by one row per portion, built from the gram weight and a
     * serving text that depends on the data type. Foods with no matching row, no matching nutrient
     * or no portions leave the table unchanged and are only logged.
     */
    private void refreshTableForFoodDetail(FdcIdsResponse response) {
        if (this.gotFdcQueryResultsForCurrentItem) {
            updateDisposition(response);

            ObservableList<ComponentQueryLine> cqls = this.componentQueryTableView.getItems();

            List<FoodItem> foods = response.getFoods();
            if (foods != null) {

                Nutrient nutrient = Nutrient.get(this.queryComponent);
                Integer nutrientId = nutrient.getId();
                Integer foodCount = response.getNumFoods();
                if (logger.isDebugEnabled()) {
                    logger.debug("For component, {}, nutrient: id = {}, number = {}, foodCount = {}",
                            this.queryComponent,
                            nutrientId,
                            nutrient.getNutrientNumber(),
                            foodCount);
                }

                for (Integer i = 0; i < foodCount; i++) {

                    FoodItem f = foods.get(i);

                    Integer fdcId = f.getFdcId();
                    String dataType = f.getDataType();
                    Fdc.DataTypeEnum dataTypeEnum = Fdc.DataTypeEnum.from(dataType);
                    List<FoodNutrient> ns = f.getFoodNutrients();
                    Integer nutrientCount = f.getNutrientCount();

                    if (logger.isDebugEnabled()) {
                        logger.debug("For food, {}: fdcId = {}, dataType = {}, class = {}, nutrientCount = {},",
                                f.getDescription(), fdcId, dataType, f.getClass().getSimpleName(), nutrientCount);
                    }

                    boolean found = FALSE;
                    // This value comes from the nutrient's amount, and the unit is forced to "g"
                    // because the portion rows below are given in gram weights.
                    Float per100gQuantity = -1.0f;
                    String unitName = "";

                    for (Integer j = 0; j < nutrientCount && !found; j++) {
                        FoodNutrient fn = ns.get(j);
                        if (nutrientId.equals(fn.getId_i())) {
                            per100gQuantity = fn.getAmount();
                            unitName = "g";
                            found = TRUE;
                        }
                    }

                    if (found) {
                        // The scan stops at the first row with the same fdcId. baselineCql is used
                        // only when update becomes true, and it then points at that row.
                        LinkedList<ComponentQueryLine> newCqls = new LinkedList<>();
                        boolean update = false;
                        ComponentQueryLine baselineCql = null;
                        ListIterator<ComponentQueryLine> it = cqls.listIterator();
                        while (it.hasNext() && !update) {
                            baselineCql = it.next();
                            if (fdcId.equals(baselineCql.getFdcId())) {
                                update = TRUE;
                            }
                        }

                        if (update) {
                            List<FoodPortion> ps = f.getFoodPortions();
                            Integer portionCount = f.getNumFoodPortions();
                            // case null together with default covers a data-type string that
                            // DataTypeEnum.from does not recognise. That case adds no rows, so the
                            // existing row is kept.
                            switch (dataTypeEnum) {
                                case BRANDED -> {

                                    // A branded food with no portions gets one row from its label
                                    // serving. The gram weight is used only when the lowercased
                                    // unit starts with "g" or "ml", so "grm" or "mlt" keep the
                                    // serving size and "oz" gives -1.0. Blank household text
                                    // becomes, for example, "30.0 GRM".
                                    if (portionCount == 0) {
                                        String servingSizeUnitName = f.getServingSizeUnit();
                                        String servingSizeUnitNameLc = servingSizeUnitName.toLowerCase();
                                        Float gramWeight = (servingSizeUnitNameLc.startsWith("g")) || servingSizeUnitNameLc.startsWith("ml")
                                                ? f.getServingSize().floatValue()
                                                : -1.0f;
                                        String servingSize = f.getHouseholdServingFullText();
                                        if (Strings.isBlank(servingSize)) {
                                            servingSize = gramWeight.toString() + " " + servingSizeUnitName;
                                        } else {
                                            servingSize = servingSize.toLowerCase();
                                        }
                                        newCqls.add(new ComponentQueryLine(baselineCql,
                                                gramWeight,
                                                servingSizeUnitNameLc,
                                                servingSize,
                                                per100gQuantity));
                                    } else {
                                        // One row per portion, with the text made from amount and
                                        // modifier, for example "1.0" and "cup" giving "1.0 cup".
                                        for (Integer j = 0; j < portionCount; j++) {
                                            FoodPortion p = ps.get(j);
                                            String servingSize = p.getAmount().toString() + " " + p.getModifier();
                                            newCqls.add(new ComponentQueryLine(baselineCql,
                                                    p.getGramWeight(),
                                                    unitName,
                                                    servingSize,
                                                    per100gQuantity));
                                        }
                                    }
                                }

                                // The modifier is preferred. When it is blank, the measure unit's
                                // name is used, so amount 1.0 with unit "cup" gives "1.0 cup".
                                case FOUNDATION -> {
                                    for (Integer j = 0; j < portionCount; j++) {
                                        FoodPortion p = ps.get(j);
                                        String servingSizeUnitName = p.getModifier();
                                        if (Strings.isBlank(servingSizeUnitName)) {
                                            servingSizeUnitName = p.getMeasureUnit().getName();
                                        }
                                        String servingSize = p.getAmount().toString() + " " + servingSizeUnitName;
                                        newCqls.add(new ComponentQueryLine(
                                                baselineCql,
                                                p.getGramWeight(),
                                                unitName,
                                                servingSize,
                                                per100gQuantity));
                                    }
                                }

                                case SR_LEGACY -> {
                                    for (Integer j = 0; j < portionCount; j++) {
                                        FoodPortion p = ps.get(j);
                                        String servingSize = p.getAmount().toString() + " " + p.getModifier();
                                        newCqls.add(new ComponentQueryLine(
                                                baselineCql,
                                                p.getGramWeight(),
                                                unitName,
                                                servingSize,
                                                per100gQuantity));
                                    }
                                }

                                // Survey portions already carry a full description, which becomes
                                // the serving text unchanged.
                                case SURVEY_FNDDS -> {
                                    for (Integer j = 0; j < portionCount; j++) {
                                        FoodPortion p = ps.get(j);
                                        newCqls.add(new ComponentQueryLine(
                                                baselineCql,
                                                p.getGramWeight(),
                                                unitName,
                                                p.getPortionDescription(),
                                                per100gQuantity));
                                    }
                                }

                                case null, default -> {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Unknown dataType, {}, for food, {} (fdcId = {}), not updated in component table because no food portion provided",
                                                dataType,
                                                f.getDescription(),
                                                fdcId);
                                    }
                                }
                            }

                            // The old row is removed and the new rows are put at index 0, so the
                            // expanded food is at the top. Only the new rows get a desired-portion
                            // value, and the view scrolls up to show them.
                            if (newCqls.size() > 0) {
                                cqls.remove(baselineCql);
                                cqls.addAll(0, newCqls);
                                refreshTableForDesiredPortion(newCqls);
                                this.componentQueryTableView.scrollTo(0);
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Food, {} (fdcId = {}, dataType = {}), not updated in component table because no food portion provided",
                                            f.getDescription(), fdcId, dataType);
                                }
                            }

                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Food, {} (fdcId = {}, dataType = {}), not found nor updated in component table",
                                        f.getDescription(), fdcId, dataType);
                            }
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Selected component, {}, not found for food, {} (fdcId = {}, dataType = {}), given a nutrient set size = {}",
                                    this.queryComponent,
                                    f.getDescription(), fdcId, dataType,
                                    nutrientCount);
                        }
                    }
                }
            }
        } else {
            if (Strings.isBlank(this.descriptionFilterTextField.getText())) {
                this.componentQueryTableView.getItems().clear();
            }
        }
    }

    /**
     * Recomputes the desired-portion column for every row after the portion changes or new search
     * rows arrive. With no portion selected, every cell is blanked and the table redrawn once.
     */
    private void refreshTableForDesiredPortion() {
        ObservableList<ComponentQueryLine> cqls = this.componentQueryTableView.getItems();
        if (this.lastSelectedQuantity == null || Strings.isBlank(this.lastSelectedUnitName)) {
            cqls.forEach(cql -> cql.setPerDesiredPortionText(""));
            this.componentQueryTableView.refresh();
        } else {
            ListIterator<ComponentQueryLine> it = cqls.listIterator();
            while (it.hasNext()) {
                ComponentQueryLine cql = it.next();
                refreshTableForDesiredPortion(cql);
            }
        }
    }

    /**
     * Same as the version above, but limited to the rows just added by a portion-detail reply.
     */
    private void refreshTableForDesiredPortion(LinkedList<ComponentQueryLine> cqls) {
        if (this.lastSelectedQuantity == null || Strings.isBlank(this.lastSelectedUnitName)) {
            cqls.forEach(cql -> cql.setPerDesiredPortionText(""));
            this.componentQueryTableView.refresh();
        } else {
            cqls.forEach(cql -> refreshTableForDesiredPortion(cql));
        }
    }

    /**
     * The desired amount is quantityPer100UnitServing × portion ÷
     * Fdc.defaultPortionQuantityInBaseUnit_c. For example, 12.0 per 100 units with a 250 g portion
     * on a "g" row gives 12.0 × 250 ÷ that constant. The table is redrawn after each row.
     */
    private <Q extends Quantity<Q>> void
    refreshTableForDesiredPortion(ComponentQueryLine cql) {

        if (this.lastSelectedQuantity == null || Strings.isBlank(this.lastSelectedUnitName)) {
            cql.setPerDesiredPortionText("");
        } else {

            String ssWeightUnitName = cql.getServingSizeWeightUnit();
            String ssWeightUnitNameLc = ssWeightUnitName.toLowerCase();
            Float quantityPer100UnitServing = cql.getQuantityPer100UnitServing();
            // A prefix test, so a selected "g" also matches a row unit such as "grm", and "ml"
            // matches "mlt". Such rows use the portion without any unit conversion.
            if (ssWeightUnitNameLc.startsWith(this.lastSelectedUnitName)) {
                Float desiredQuantity =
                        quantityPer100UnitServing * this.lastSelectedQuantity / Fdc.defaultPortionQuantityInBaseUnit_c;
                cql.setPerDesiredPortion(desiredQuantity);
            } else {
                // For other units, the portion is converted into the row's unit when UnitHelper
                // knows both and reports them compatible. Mass against volume, or an unknown unit,
                // blanks the cell, and an unknown unit is also logged.
                Unit<Q> selectedUnit = UnitHelper.getUnit(this.lastSelectedUnitName);
                Unit<Q> componentUnit = UnitHelper.getUnit(ssWeightUnitName);
                if (selectedUnit != null && componentUnit != null) {
                    if (UnitHelper.isCompatible(selectedUnit, componentUnit)) {
                        Float quantityInNewUnit = UnitHelper.convertTo(this.lastSelectedQuantity, selectedUnit, componentUnit);
                        Float desiredQuantity =
                                quantityPer100UnitServing * quantityInNewUnit / Fdc.defaultPortionQuantityInBaseUnit_c;
                        cql.setPerDesiredPortion(desiredQuantity);
                    } else {
                        cql.setPerDesiredPortionText("");
                    }
                } else {
                    cql.setPerDesiredPortionText("");
                    if (logger.isDebugEnabled()) {
                        logger.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"),
                                "selectedUnit", Utility.out(selectedUnit),
                                "componentUnit", Utility.out(componentUnit)));
                    }
                }
            }
        }
        this.componentQueryTableView.refresh();
    }

    /**
     * Maps a selector phrase to a source and refreshes the controls. It returns FALSE when the
     * phrase is unknown. A null value returns TRUE and leaves the source unchanged.
     */
    private Boolean processQuerySourceComboBox(String value) {
        Boolean success = TRUE;
        if (value != null) {
            this.querySource = SourceIdEnum.from(value);
            if (this.querySource != null) {
                updateButtons();
                switch (this.querySource) {
                    case FDC -> {
                    }
                    case NUTRITION_PROFILE_GENERIC -> {
                    }
                    default -> {
                        success = FALSE;
                        logger.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
                                "querySource", Utility.out(this.querySource)));
                    }
                }
            } else {
                success = FALSE;
            }
        }
        return success;
    }

    private Boolean processQueryComponentComboBox(String value) {
        Boolean success = TRUE;
        if (value != null) {
            this.queryComponent = value;
            boolean wasSelected = this.queryOnChangeRadioButton.isSelected();
            if (value.isBlank()) {
                setQueryOnChange(FALSE);
            } else {
                setQueryOnChange(TRUE);
            }
            this.queryOnChangeRadioButton.setSelected(isQueryOnChange());
            if (wasSelected && !value.isBlank()) {
                success = getFoodsByComponent();
            }
        }
        return success;
    }

    /**
     * Stores the chosen category, which may be blank for no filter, and searches at once only when
     * query-on-change is on.
     */
    private Boolean processQueryCategoryComboBox(String value) {
        Boolean success = TRUE;
        if (value != null) {
            this.queryCategory = value;
            if (isQueryOnChange()) {
                success = getFoodsByComponent();
            }
        }
        return success;
    }

    /**
     * A primary-button double-click on the table asks for portion detail on every selected row's
     * fdcId. These can include rows already split into portions, whereas the query action sends
     * only baseline rows.
     */
    public void processMouseClickOnTableRow(MouseEvent event) {

        if (event.getButton().equals(MouseButton.PRIMARY)) {
            if (this.componentQueryTableView.equals(event.getSource())) {
                int numClicks = event.getClickCount();
                if (numClicks == 2) {
                    List<Integer> fdcIds = this.componentQueryTableView.getSelectionModel()
                            .getSelectedItems()
                            .stream()
                            .map(ComponentQueryLine::getFdcId)
                            .collect(Collectors.toList());
                    getFoodPortions(fdcIds);
                }
            }
        }
    }

    /**
     * "Gram" in any case becomes "g", "Milliliter" becomes "ml", and other names pass through. The
     * column is recomputed only when the quantity or unit differs from the last one. For example,
     * 250 "Gram" after 250 "g" changes nothing, while clearing the quantity after 250 blanks the
     * column. It returns TRUE in every case.
     */
    private Boolean processAmountChange(Float selectedQuantity, String selectedUnitName) {
        String selectedUnitNameLc = null;

        if (selectedUnitName != null) {
            if (selectedUnitName.equalsIgnoreCase(FoodUnitReference.unitNameGramCap_c)) {
                selectedUnitNameLc = "g";
            } else if (selectedUnitName.equalsIgnoreCase("Milliliter")) {
                selectedUnitNameLc = "ml";
            } else {
                selectedUnitNameLc = selectedUnitName;
            }
        }
        if ((((selectedQuantity == null) && (this.lastSelectedQuantity != null))
                ||
                ((selectedQuantity != null) && !selectedQuantity.equals(this.lastSelectedQuantity)))
                ||
                ((Strings.isBlank(selectedUnitNameLc))
                        && Strings.isNotBlank(this.lastSelectedUnitName))
                ||
                ((selectedUnitNameLc != null)
                        && !selectedUnitNameLc.equals(this.lastSelectedUnitName))) {
            this.lastSelectedQuantity = selectedQuantity;
            this.lastSelectedUnitName = selectedUnitNameLc;
            refreshTableForDesiredPortion();
        }
        return TRUE;
    }

    /**
     * Starts a nutrient search for FDC only. It needs a non-blank component, no request in flight
     * and an API key, and the user is prompted for a key first. It returns TRUE only when WebFdc
     * accepted the request. On acceptance the button is ghosted until addData or removeData sees
     * the reply or cancellation. A rejection flames the label and shows the request's error text.
     */
    private Boolean getFoodsByComponent() {
        Boolean success = FALSE;
        if (Strings.isNotBlank(this.queryComponent)) {

            switch (this.querySource) {
                case FDC -> {
                    UiUtility.promptUserForApiKey();
                    if (!areQueriesGhosted() && UiUtility.isFdcApiKeyAvailable()) {
                        SearchResponse searchResponseMomento = (SearchResponse) this.searchResponseTemplate.clone();
                        LinkedList<Response.QueryTagRecord> queryBodyTags = searchResponseMomento.getQueryBodyTags();

                        // The filter is split as CSV, with surrounding spaces trimmed by the CSV
                        // tokenizer, and blank tokens are dropped. So "apple, green ,,pie" is sent
                        // as "apple green pie". The field name is the description field only when
                        // description-only is on, otherwise "".
                        if (Strings.isNotBlank(this.queryDescriptionFilterText)) {
                            StringBuilder queryValue = new StringBuilder();
                            List<String> tokens = StringTokenizer.getCSVInstance(this.queryDescriptionFilterText).getTokenList();
                            tokens.forEach(token -> {
                                if (Strings.isNotBlank(token)) {
                                    if (queryValue.length() > 0) {
                                        queryValue.append(" ");
                                    }
                                    queryValue.append(token);
                                }
                            });
                            if (queryValue.length() > 0) {
                                String fieldName = isDescriptionFieldOnly()
                                        ? Fdc.fieldDescription_c
                                        : "";
                                queryBodyTags.add(new Response.QueryTagRecord(
                                        fieldName,
                                        queryValue.toString()));
                            }
                        }

                        if (Strings.isNotBlank(this.queryCategory)) {
                            // The category is wrapped in single quotes, so "Fruit" is sent as
                            // 'Fruit'.
                            queryBodyTags.add(new Response.QueryTagRecord(
                                    Fdc.fieldFoodCategoryFoSr_c, "'" + this.queryCategory + "'"));
                        }

                        if (Strings.isNotBlank(this.queryComponent)) {
                            Nutrient n = Nutrient.get(this.queryComponent);
                            Integer nutrientNumber = n != null ? n.getNumber() : null;
                            if (nutrientNumber != null) {
                                queryBodyTags.add(new Response.QueryTagRecord(
                                        Fdc.fieldNutrientNumber_c, nutrientNumber.toString()));
                            }
                        }
                        // Turning off require-all-words means a food can match without containing
                        // every filter word. Show-all-hits is copied from the template onto the
                        // clone.
                        searchResponseMomento.setRequireAllWords(FALSE);
                        searchResponseMomento.setShowAllHits(this.searchResponseTemplate.getShowAllHits());

                        WebFdc webFdc = WebFdc.getInstance();
                        // WebFdc's own getFoodsByComponent is stored as the paged callback on the
                        // clone, so WebFdc can request further pages of the same search.
                        searchResponseMomento.setPagedCallback(webFdc::getFoodsByComponent);
                        success = webFdc.getFoodsByComponent(searchResponseMomento, this.currentRequestProgressBar);
                        if (success) {
                            ghostQueries();
                        } else {
                            flameOn();
                            this.queryDisposition.setText(searchResponseMomento.postInvalidRequestCondition());
                        }
                    }
                }
                case NUTRITION_PROFILE_GENERIC -> {
                }
                default -> {
                    success = FALSE;
                    logger.error(MessageFormat.format(
                            TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
                            "querySource", Utility.out(this.querySource)));
                }
            }
        }
        return success;
    }

    /**
     * Requests full detail for the given FDC ids, sending the squashed id list and the full-format
     * value as header tags. It needs a non-blank component, at least one id, FDC as the source, no
     * request in flight and an API key. It ghosts the button on acceptance and shows the error
     * text on rejection.
     */
    private Boolean getFoodPortions(List<Integer> fdcIds) {
        Boolean success = FALSE;
        if (Strings.isNotBlank(this.queryComponent) && fdcIds.size() > 0) {

            switch (this.querySource) {
                case FDC -> {
                    if (!areQueriesGhosted() && UiUtility.isFdcApiKeyAvailable()) {
                        FdcIdsResponse fdcIdResponseMomento = (FdcIdsResponse) this.fdcIdResponseTemplate.clone();
                        LinkedList<Response.QueryTagRecord> queryHeaderTags = fdcIdResponseMomento.getQueryHeaderTags();
                        queryHeaderTags.add(new Response.QueryTagRecord(
                                Fdc.fieldFdcIds_c,
                                Utility.squash(fdcIds.toString())));
                        queryHeaderTags.add(new Response.QueryTagRecord(
                                Fdc.fieldFormat_c,
                                Fdc.fieldValueFull_c));

                        success = WebFdc.getInstance().getFoodsByFdcId(fdcIdResponseMomento, this.currentRequestProgressBar);
                        if (success) {
                            ghostQueries();
                        } else {
                            flameOn();
                            this.queryDisposition.setText(fdcIdResponseMomento.postInvalidRequestCondition());
                        }
                    }
                }

                case NUTRITION_PROFILE_GENERIC -> {
                }

                default -> {
                    success = FALSE;
                    logger.error(MessageFormat.format(
                            TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
                            "querySource", Utility.out(this.querySource)));
                }
            }
        }
        return success;
    }

    /**
     * Clears the selection whenever the table is sorted.
     */
    protected void processTableColumnSort(SortEvent<TableView<ComponentQueryLine>> event) {
        this.componentQueryTableView.getSelectionModel().clearSelection();
    }

    public void processInputTextField(KeyEvent event, Method getAccessor, Method setAccessor) {
        logger.debug("Ignored queryTags key event: {}", event);
    }

    /**
     * The second argument is the old focus value, so TRUE here means the field has just lost
     * focus. The comparison ignores case, so changing "Apple" to "apple" does not start a new
     * search.
     */
    private void processDescriptionFilterText(ObservableValue<? extends Boolean> observable, Boolean lostFocus,
            Boolean hasFocus) {
        if (lostFocus) {
            String newFilterText = this.descriptionFilterTextField.getText().strip();
            if (!newFilterText.equalsIgnoreCase(this.queryDescriptionFilterText)) {
                this.queryDescriptionFilterText = newFilterText;
                if (isQueryOnChange()) {
                    getFoodsByComponent();
                }
            }
        }
    }

    @FXML
    public void querySource(ActionEvent event) {
        String text = this.sourceComboBox.getSelectionModel().getSelectedItem();
        Set<String> queryTags = new HashSet<>();
        // The selected source phrase is split into capitalised words. Only the
        // NUTRITION_PROFILE_GENERIC branch reads them.
        if (Strings.isNotBlank(text)) {
            queryTags = LanguageReference.getInstance().getWordsPerWhitespace(text, LanguageReference.CaseEnum.capitalize_c);
        }
        if (!event.isConsumed()) {
            event.consume();

            switch (this.querySource) {
                case FDC -> {
                    Provision.getInstance();
                    try {
                        if (!areQueriesGhosted()) {
                            ArrayList<Integer> fdcIds = new ArrayList<>();
                            ObservableList<ComponentQueryLine> cqls = this.componentQueryTableView.getSelectionModel().getSelectedItems();
                            cqls.forEach(cql -> {
                                if (cql.isBaseline()) {
                                    fdcIds.add(cql.getFdcId());
                                }
                            });
                            getFoodPortions(fdcIds);
                        }
                    } catch (Exception e) {
                        Utility.logException(e);
                    }
                }

                case NUTRITION_PROFILE_GENERIC -> {
                    if (!queryTags.isEmpty()) {
                        ObservableList<ComponentQueryLine> fqls = this.componentQueryTableView.getItems();
                        ObservableList<ComponentQueryLine> filteredFqls = FXCollections.observableArrayList();
                        for (String tag : queryTags) {
                            tag.toUpperCase();
                        }
                        this.componentQueryTableView.getItems().setAll(filteredFqls);
                    }
                }

                default -> {
                    if (logger.isErrorEnabled()) {
                        logger.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
                                "querySource", Utility.out(this.querySource)));
                    }
                }
            }
        }
    }

    @Override
    @FXML
    public void close(Event event) {
        try {
            event.consume();
            this.close();

        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    @Override
    public String getHelpReference() {
        return "#Component Query Panel";
    }

    @Override
    public String getResourceName() {
        return ControllerComponentQuery.resourceName();
    }

    @Override
    @FXML
    public void help(ActionEvent event) {
        ControllerHelp.launch(getHelpReference());
    }

    /**
     * Order of teardown: release the embedded amount controller, cancel every request owned by
     * this controller through WebFdc, stop receiving app events, unregister the window by name,
     * then close the stage.
     */
    @Override
    public void close() {

        if (this.amountController != null) {
            this.amountController.close();
            this.amountController = null;
        }

        WebFdc webFdc = WebFdc.getInstance();
        Response.getMomentos(this).forEach(m -> webFdc.handleCancelledRequest(m));
        removeEventHandlers();
        String instanceName = getInstanceName();
        ResourceManager.removeWindow(instanceName);
        closeStage();
    }

    static String resourceName() {
        return ProvisionIf.getComponentQueryResourceName();
    }

    /**
     * Opens a new window only when none is active for this resource. Otherwise it posts an
     * in-progress notice and brings the existing window to the front.
     */
    @SuppressWarnings("empty-statement")
    static void launch() {
        String resource = resourceName();
        if (!ResourceManager.isWindowActive(resource)) {
            final Stage stage = ControllerIf.create(
                    controllerClass,
                    title,
                    resource,
                    null,
                    null,
                    null,
                    null);
            ControllerComponentQuery controller = (ControllerComponentQuery) stage.getUserData();
            stage.show();
        } else {
            ResourceManager.postActivityInProgress("Nutrition construction");
            ControllerIf.toFront(resource);
        }
    }

    static ControllerComponentQuery getController() {
        return (ControllerComponentQuery) ControllerIf.getController(resourceName());
    }

    /**
     * Moves the work to the FX thread. Replies owned by another controller are ignored. A search
     * reply rebuilds the list, and a detail reply expands existing rows.
     */
    private void processFoodsResponse(Response response) {
        Platform.runLater(() -> {
            if (this.equals(response.getOwner())) {
                this.gotFdcQueryResultsForCurrentItem = TRUE;
                if (response instanceof SearchResponse sResponse) {
                    refreshTableForFoods(sResponse);
                } else if (response instanceof FdcIdsResponse fResponse) {
                    refreshTableForFoodDetail(fResponse);
                }
            }
        }
        );
    }

    /**
     * Subscribes to database events (profile changes) and product-response events (web replies and
     * cancellations). removeEventHandlers must mirror these same two types.
     */
    @Override
    public void addEventHandlers() {
        Lighthouse lh = Lighthouse.getInstance();
        lh.addEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
        lh.addEventHandler(AppEvent.PRODUCT_RESPONSE_EVENT_TYPE, this::processEvent);
    }

    @Override
    public void removeEventHandlers() {
        Lighthouse lh = Lighthouse.getInstance();
        lh.removeEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
        lh.removeEventHandler(AppEvent.PRODUCT_RESPONSE_EVENT_TYPE, this::processEvent);
    }

    /**
     * Events without a collection are ignored. Replies go to addData and cancellations to
     * removeData. Each profile event is handled only if not yet marked processed under
     * ControllerEnum.FoodQuery_c, and is then marked, so a repeat delivery of the same event under
     * that key is skipped. Unknown types are logged at debug level.
     */
    @Override
    public void processEvent(AppEvent e) {
        EventType<? extends Event> eventType = e.getEventType();
        Collection<?> ms = e.getCollection();
        if (ms != null) {

            if (logger.isDebugEnabled()) {
                logger.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size()));
            }

            AppEventEnum type = AppEventEnum.get(eventType.getName());
            switch (type) {
                case ProductResponseReceived_c -> {
                    ms.stream()
                            .filter(m -> Response.class.isAssignableFrom(m.getClass()))
                            .forEach(m -> addData(m));
                }
                case ProductResponseCancelled_c -> {
                    ms.stream()
                            .filter(m -> Response.class.isAssignableFrom(m.getClass()))
                            .forEach(m -> removeData(m));
                }

                case ProfileAdded_c -> {
                    if (!e.isProcessed(ControllerEnum.FoodQuery_c)) {
                        ms.stream()
                                .filter(m -> m instanceof NutritionProfile)
                                .forEach(m -> addData(m));
                        e.setProcessed(ControllerEnum.FoodQuery_c, TRUE);
                    }
                }

                case ProfileChanged_c -> {
                    if (!e.isProcessed(ControllerEnum.FoodQuery_c)) {
                        ms.stream()
                                .filter(m -> m instanceof NutritionProfile)
                                .forEach(m -> updateData(m));
                        e.setProcessed(ControllerEnum.FoodQuery_c, TRUE);
                    }
                }

                case ProfileDescriptorChanged_c -> {
                    if (!e.isProcessed(ControllerEnum.FoodQuery_c)) {
                        ms.forEach(wo -> {
                            if (WorkOrder.class.isAssignableFrom(wo.getClass())) {
                                updateData((WorkOrder) wo);
                            }
                        });
                        e.setProcessed(ControllerEnum.FoodQuery_c, TRUE);
                    }
                }

                case ProfileRemoved_c -> {
                    if (!e.isProcessed(ControllerEnum.FoodQuery_c)) {
                        ms.stream()
                                .filter(m -> m instanceof NutritionProfile)
                                .forEach(m -> removeData(m));
                        e.setProcessed(ControllerEnum.FoodQuery_c, TRUE);
                    }
                }

                default -> {
                    if (logger.isDebugEnabled()) {
                        logger.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType));
                    }
                }
            }
        }
    }

    /**
     * A reply is queued for the FX thread and the query button is unghosted at once, before the
     * table refresh runs. A NutritionProfile is accepted without changing anything. Other objects
     * return FALSE.
     */
    @Override
    public <M> Boolean addData(M m) {
        Boolean success = FALSE;
        if (m instanceof Response response) {
            processFoodsResponse(response);
            success = TRUE;
            unghostQueries();
        } else if (m instanceof NutritionProfile np) {
            success = TRUE;
        }
        return success;
    }

    /**
     * Under the generic profile source, rows whose description equals the profile's user
     * descriptor are dropped. It returns TRUE for any NutritionProfile.
     */
    @Override
    public <M> Boolean updateData(M m) {
        Boolean success = FALSE;
        if (m instanceof NutritionProfile np) {
            if (this.querySource == SourceIdEnum.NUTRITION_PROFILE_GENERIC) {
                ObservableList<ComponentQueryLine> fqls = this.componentQueryTableView.getItems();
                fqls.removeIf(l -> l.getDescription().equals(np.getUserDescriptor()));
            }
            success = TRUE;
        }
        return success;
    }

    /**
     * A cancelled reply unghosts the query button so new requests can be sent. A removed profile
     * drops its rows under the generic profile source.
     */
    @Override
    public <M> Boolean removeData(M m) {
        Boolean success = FALSE;
        if (m instanceof Response) {
            success = TRUE;
            unghostQueries();
        } else if (m instanceof NutritionProfile np) {
            if (this.querySource == SourceIdEnum.NUTRITION_PROFILE_GENERIC) {
                this.componentQueryTableView.getItems().removeIf(l -> l.getDescription().equals(np.getUserDescriptor()));
            }
            success = TRUE;
        }
        return success;
    }

    /**
     * Under the generic profile source, rows whose description equals the work order's old
     * descriptor are removed.
     */
    @Override
    public Boolean updateData(WorkOrder wo) {
        Boolean success = FALSE;
        if ((wo != null) && (wo.getObject() instanceof NutritionProfile)) {
            if (this.querySource == SourceIdEnum.NUTRITION_PROFILE_GENERIC) {
                String oldDescriptor = wo.getOldDescriptor();
                this.componentQueryTableView.getItems().removeIf(l -> l.getDescription().equals(oldDescriptor));
            }
        }
        return success;
    }
}
