/*
 * Runs a JavaFX window that looks up nutrition sources for a single food or for each ingredient of
 * a recipe, lists the hits in a table, and opens the nutrition construction panel when a row is
 * double-clicked. The source is either FDC web search or local generic nutrition profiles, chosen
 * in a combo box and held in querySource, which every branch switches on. An FDC query clones
 * searchResponseTemplate, adds the typed words and submits the request through WebFdc. Results
 * come back as Lighthouse events and flow through processEvent, addData and processFoodsResponse
 * into refreshFoodTable. For recipes, ingredientIndex and selectedProducts track which ingredients
 * have a chosen source, and that progress drives the status label and highlighting.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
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
import javafx.scene.control.SortEvent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.controlsfx.control.SearchableComboBox;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.view.FoodQueryLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionProfileCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.property.NutrientIf;
import org.prisavel.cuttingboard.io.network.WebFdc;
import org.prisavel.cuttingboard.io.network.WebIf;
import org.prisavel.cuttingboard.io.network.fdc.Fdc;
import org.prisavel.cuttingboard.io.network.fdc.model.data.SearchResultFood;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.Response;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.Response.QueryTagRecord;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.SearchResponse;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.Identity;
import org.prisavel.cuttingboard.ui.utility.Identity.SourceIdEnum;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.LanguageReference.CaseEnum;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ControllerIf for the window lifecycle and ControllerEventReceiverIf for application
 * events. launch keeps at most one window per resource name, so a second request only brings the
 * existing window forward.
 */
@SuppressWarnings({"restriction"})
public final class ControllerFoodQuery implements ControllerIf, ControllerEventReceiverIf {
    // lookupClass yields this class itself, so the logger and window title below derive from it
    // without naming the class literally.
    private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
    public static final String managedObject_c = "Food Query";

    @Override
    public Logger getLogger() { return logger_c; }
    @Override
    public Parent getRoot() { return foodQueryPane; }

    // Records compare by value, so selectedProducts.contains and remove match an entry only when
    // both the ingredient index and the source id are equal. For example, (2, idA) and (2, idB)
    // are two separate entries, and each counts toward the retrieved total.
    public record SelectedFood(Integer ingredientIndex, String id){}
    // Groups one Boolean per query option radio button in a single immutable value.
    public record QueryConstraints(Boolean aggregateNutrition, Boolean branded, Boolean foundation, Boolean srLegacy, Boolean surveyFNDDS, 
        Boolean requireAllWords, Boolean requireExactMatch, Boolean showAllHits){}

    // The cast means anything other than a String (or null) passed as user data throws
    // ClassCastException.
    @Override
    public void setUserData(Object data) { userData = (String)data; }
    private String userData;

    // Resets both mode flags before setting at most one of them, so a null or any other Edible
    // type leaves the controller in neither recipe nor food mode. A Recipe also resets
    // ingredientIndex to 0, which setupNextRecipeIngredient reads as "not started": its first step
    // applies the recipe query defaults and moves to ingredient 1.
    public void setEdible(Edible edible) {
        this.edible = edible;
        isFood = Boolean.FALSE;
        isRecipe = Boolean.FALSE;
        if (edible instanceof Recipe) {
            ingredientIndex = 0;
            isRecipe = Boolean.TRUE;
        } else if (edible instanceof Food) {
            isFood = Boolean.TRUE;
        }
    }
    private Edible edible = null;
    private Boolean isFood = Boolean.FALSE;
    private Boolean isRecipe = Boolean.FALSE;
    // One-based position of the recipe ingredient being queried; 0 means no ingredient has been
    // visited yet.
    private Integer ingredientIndex = 0;
    // Set only in the deferred initialize block for recipes, and passed into every retrieval
    // status message.
    private Integer numberOptionalIngredients;
    // Becomes TRUE when a response owned by this controller arrives, and is cleared when stepping
    // to another ingredient while FDC is the selected source. refreshFoodTable rebuilds the table
    // from searchResponse only while this is TRUE.
    private Boolean gotFdcQueryResultsForCurrentItem = Boolean.FALSE;
    private SourceIdEnum querySource = SourceIdEnum.getDefault();
    // Holds the query options that the radio buttons edit and updateButtons reads back. It is
    // built with this controller, and processFoodsResponse accepts only responses whose owner
    // equals this controller. Each query starts from a clone of it.
    private SearchResponse searchResponseTemplate = new SearchResponse(this);
    // Most recent response delivered through processFoodsResponse; refreshFoodTable reads its page
    // number, foods and showAllHits flag.
    private SearchResponse searchResponse = null;
    public Boolean getAggregateNutrientResponses() { return aggregateNutrientResponses; }
    public void setAggregateNutrientResponses(Boolean aggregateNutrientResponses) { this.aggregateNutrientResponses = aggregateNutrientResponses; }
    // Passed to the nutrition panel on launch; updateButtons forces it to true whenever a recipe
    // is loaded.
    private Boolean aggregateNutrientResponses = false;
    // Row most recently clicked with the primary mouse button, kept even when the click does not
    // open the panel.
    private FoodQueryLine foodQueryLine = null;
    // Created in the deferred initialize block; incrementRetrievedNutritionCount and
    // decrementRetrievedNutritionCount add and remove pairs here, and its size is the "retrieved"
    // count in the status text.
    private List<SelectedFood> selectedProducts;

    /*
     * FXML instantiated fields
     */
    @FXML private Parent foodQueryPane;
    @FXML private AnchorPane controlPane;

    @FXML private SearchableComboBox<String> sourceComboBox;
    @FXML private HBox radioButtonHBox;
    @FXML private RadioButton aggregateRadioButton;
    @FXML private RadioButton brandedRadioButton;
    @FXML private RadioButton foundationRadioButton;
    @FXML private RadioButton srLegacyRadioButton;
    @FXML private RadioButton surveyFnddsRadioButton;
    @FXML private RadioButton requireAllWordsRadioButton;
    @FXML private RadioButton requireExactMatchRadioButton;
    @FXML private RadioButton showAllHitsRadioButton;

    @FXML private ImageView helpImage;
    @FXML private Label recipeLabel;
    @FXML private Label recipeDescriptorLabel;
    @FXML private Label retrievalStatus;
    @FXML private Label queryLabel;
    @FXML private TextField queryTagsTextField;
    @FXML private Label ingredientLabel;
    @FXML private Button useNutritionButton;
    @FXML private Label queryDisposition;
    @FXML private ProgressBar currentRequestProgressBar;
    @FXML private Button previousButton;
    @FXML private Button nextButton;
    @FXML private Button queryButton;

    @FXML private AnchorPane dataPane;
    @FXML private TableView<FoodQueryLine> foodQueryTableView;
    @FXML private TableColumn<FoodQueryLine,String> sourceIdCol;
    @FXML private TableColumn<FoodQueryLine,String> descriptionCol;
    @FXML private TableColumn<FoodQueryLine,String> foodCategoryCol;
    @FXML private TableColumn<FoodQueryLine,String> dataTypeCol;
    @FXML private TableColumn<FoodQueryLine,String> publishedDateCol;
    @FXML private TableColumn<FoodQueryLine,String> scientificNameCol;
    @FXML private TableColumn<FoodQueryLine,String> retentionFactoredCol;
    @FXML private TableColumn<FoodQueryLine,String> additionalDescriptionsCol;
    @FXML private TableColumn<FoodQueryLine,String> ingredientsCol;
    @FXML private TableColumn<FoodQueryLine,String> allHighlightFieldsCol;
    @FXML private TableColumn<FoodQueryLine,String> brandOwnerCol;
    @FXML private TableColumn<FoodQueryLine,String> edibleIdCol;
    @FXML private TableColumn<FoodQueryLine,String> edibleIdTypeCol;
    @FXML private TableColumn<FoodQueryLine,String> scoreCol;

    /*
     * Controller methods
     */
    String getFoodName(String entityIdTag) {
        String foodName = "";
        Boolean found = false;
        if (entityIdTag != null) {
            ObservableList<FoodQueryLine> fqls = foodQueryTableView.getItems();
            Iterator<FoodQueryLine> it = fqls.iterator();
            // The found flag stops the scan at the first match, so when ids repeat the earliest
            // row wins.
            while (!found && it.hasNext()) {
                FoodQueryLine fql = it.next();
                if (fql.getEntityId().equals(entityIdTag)) {
                    foodName = fql.getDescription();
                    found = true;
                }
            }
        } else {
            // A null tag logs a warning that names the parameter fdcId and falls through to return
            // the empty string.
            if (logger_c.isWarnEnabled()) { logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "fdcId")); }
        }
        return foodName;
    }

    /**
     * Initializes the controller class.
     * 
     *  The sequencing of these initialization statements requires attention.
     */
    @FXML
    public void initialize() {
        // The whole UI setup runs later on the FX thread, while addEventHandlers below runs at
        // once. Because the block reads edible when it runs, setEdible must have been called by
        // then; launch calls it right after the stage is created.
        Platform.runLater(() -> {
            sourceComboBox.setTooltip(new Tooltip("Food nutrition source may be: FoodData Central, a generic Nutrition Profile, or a Food's Nutrition Profile"));
            // Clearing the selection and items before adding the source descriptors keeps the list
            // free of duplicates if this block runs again.
            sourceComboBox.getSelectionModel().clearSelection();
            sourceComboBox.getItems().clear();
            sourceComboBox.getItems().addAll(0, Identity.SourceIdEnum.getFoodSourceDescriptors());
            // Choosing an entry routes the chosen phrase through processQuerySourceComboBox, which
            // switches the buttons and the table contents to that source.
            sourceComboBox.setOnAction(new EventHandlerScb<>(logger_c, this::processQuerySourceComboBox, Boolean.TRUE));
    
            // The default phrase must be selected before initializeFdc runs, because
            // setupNextRecipeIngredient reads the combo box selection and calls equalsIgnoreCase
            // on it. Only an FDC default attaches the radio button listeners.
            querySource = SourceIdEnum.getDefault();
            sourceComboBox.getSelectionModel().select(querySource.getPhrase());
            if (querySource == SourceIdEnum.FDC) {
                initializeFdc();
            } else {
                // Adjust buttons for default source
                updateButtons();
            }
            // Hiding the button here comes after initializeFdc, so the getFoodStuffName call below
            // decides its final visibility for ingredient 1.
            useNutritionButton.setVisible(false);
            recipeDescriptorLabel.setText("... no recipe selected ...");

            // The list starts empty, so the first status message reports 0 retrieved.
            selectedProducts = new LinkedList<>();
            Edible currentEdible = edible;
            // The explicit case null branch keeps the pattern switch from throwing when no edible
            // was set.
            switch (currentEdible) { 
                case Recipe recipe -> { 
                    recipeDescriptorLabel.setText(edible.getDescriptor());
                    numberOptionalIngredients = recipe.getNumberOptionalIngredients();
                    // The status arguments are: selected count, total ingredient count, and
                    // optional ingredient count.
                    retrievalStatus.setText(TextI18n.getString("ControllerFoodQuery.RETRIEVAL_STATUS", selectedProducts.size(), recipe.getIngredientCount(), numberOptionalIngredients));
                    // Ingredients are fetched with one-based indexes. With an FDC default,
                    // initializeFdc has already stepped to ingredient 1, so this writes the same
                    // query text and label again.
                    Ingredient i = (Ingredient)recipe.getIngredient(1);
                    if (i != null) {
                        queryTagsTextField.setText(getFoodStuffName(i));
                        ingredientLabel.setText(i.toText(1.0, null, null));
                    }
                    }
                case Food f -> { 
                    retrievalStatus.setText("");
                    queryTagsTextField.setText(edible.getDescriptor());
                }
                case null, default -> retrievalStatus.setText("");
            } 
            // In the focused-property listener the second argument is the previous value, so a
            // TRUE there means focus has just left the text field.
            queryTagsTextField.focusedProperty().addListener(this::processQueryTagsText);
            queryTagsTextField.setTooltip(UiUtility.whiteSpaceSeparatedFoodSequence_c);

            // The disposition label stays highlighted until a response clears it in
            // updateDisposition or refreshFoodTableWithProfiles.
            ControllerIf.fgFlameOn(queryDisposition);
            queryDisposition.setText("Nothing yet (enter an edible and push a button, Sherlock)");

            // PropertyValueFactory finds each value reflectively by property name, for example
            // "entityId" through getEntityId(). Renaming a FoodQueryLine accessor without changing
            // the string leaves that column blank without any error.
            sourceIdCol.setCellValueFactory(new PropertyValueFactory<>("entityId"));
            descriptionCol.setCellValueFactory(new PropertyValueFactory<>("description"));
            foodCategoryCol.setCellValueFactory(new PropertyValueFactory<>("foodCategory"));
            dataTypeCol.setCellValueFactory(new PropertyValueFactory<>("dataType"));
            publishedDateCol.setCellValueFactory(new PropertyValueFactory<>("publishedDate"));
            scientificNameCol.setCellValueFactory(new PropertyValueFactory<>("scientificName"));
            retentionFactoredCol.setCellValueFactory(new PropertyValueFactory<>("retentionFactored"));
            additionalDescriptionsCol.setCellValueFactory(new PropertyValueFactory<>("additionalDescriptions"));
            ingredientsCol.setCellValueFactory(new PropertyValueFactory<>("ingredients"));
            allHighlightFieldsCol.setCellValueFactory(new PropertyValueFactory<>("allHighlightFields"));
            brandOwnerCol.setCellValueFactory(new PropertyValueFactory<>("brandOwner"));
            edibleIdCol.setCellValueFactory(new PropertyValueFactory<>("identifier"));
            edibleIdTypeCol.setCellValueFactory(new PropertyValueFactory<>("identifierType"));
            scoreCol.setCellValueFactory(new PropertyValueFactory<>("score"));
    
            // Set column widths based on the size of the table
            ReadOnlyDoubleProperty tvWidth = foodQueryTableView.widthProperty();
            // Each preferred width is bound to a fraction of the table width. The fractions add up
            // to 0.983, leaving about 1.7% slack. For a 1000-pixel table the description column
            // gets 250 pixels and the score column 35.
            sourceIdCol.prefWidthProperty().bind(tvWidth.multiply(0.05));
            descriptionCol.prefWidthProperty().bind(tvWidth.multiply(0.25));
            foodCategoryCol.prefWidthProperty().bind(tvWidth.multiply(0.08));
            dataTypeCol.prefWidthProperty().bind(tvWidth.multiply(0.06));
            publishedDateCol.prefWidthProperty().bind(tvWidth.multiply(0.05));
            scientificNameCol.prefWidthProperty().bind(tvWidth.multiply(0.05));
            retentionFactoredCol.prefWidthProperty().bind(tvWidth.multiply(0.05));
            additionalDescriptionsCol.prefWidthProperty().bind(tvWidth.multiply(0.063));
            ingredientsCol.prefWidthProperty().bind(tvWidth.multiply(0.06));
            allHighlightFieldsCol.prefWidthProperty().bind(tvWidth.multiply(0.06));
            brandOwnerCol.prefWidthProperty().bind(tvWidth.multiply(0.055));
            edibleIdCol.prefWidthProperty().bind(tvWidth.multiply(0.07));
            edibleIdTypeCol.prefWidthProperty().bind(tvWidth.multiply(0.05));
            scoreCol.prefWidthProperty().bind(tvWidth.multiply(0.035));
    
            // attach the model data
            foodQueryTableView.getItems().setAll(FXCollections.observableArrayList());
            foodQueryTableView.setEditable(false);
            // Every row is built by produceTableRow, which attaches the click handling that
            // selects a line and opens the nutrition panel.
            foodQueryTableView.setRowFactory(tv -> produceTableRow(tv));

            // The help image is read from the classpath through the class loader, using the file
            // name that ProvisionIf supplies.
            helpImage.setImage(new Image(getClass().getClassLoader().getResourceAsStream(ProvisionIf.getQuestionMarkImageFileName())));
            helpImage.setOnMouseClicked(e -> processMouseClickOnHelp(e));

            // Ikonli resolves the icon from its FontAwesome description string.
            previousButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.ANGLE_LEFT.getDescription())));
            previousButton.setTooltip(new Tooltip("Go Backward"));
            nextButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.ANGLE_RIGHT.getDescription())));
            nextButton.setTooltip(new Tooltip("Go Forward"));
        });
       // Runs synchronously during initialize, so the event handlers are registered before the
       // deferred setup block above has run.
       addEventHandlers();
}

    // Static, so every instance of this controller shares these two tooltip objects.
    private static Tooltip requireAllWordsTooltip_c = new Tooltip("Include those foods that have each word of the food descriptor phrase somewhere in the food's data record.");
    private static Tooltip requireExactMatchTooltip_c = new Tooltip("Include those foods that have the exact food descriptor phrase somewhere in the food's data record.");

    // Applies the recipe or food query defaults and moves to the first ingredient, syncs the
    // buttons from the template, then attaches tooltips and listeners. The listeners are added
    // after updateButtons, so the initial sync does not fire them. Afterward, each radio button
    // change is written straight into searchResponseTemplate, except aggregate, which goes to the
    // controller field.
    private void initializeFdc() {
        setupNextRecipeIngredient(1);
        updateButtons();
        brandedRadioButton.setTooltip(brandedDataTypeTooltip_c);
        foundationRadioButton.setTooltip(foundationDataTypeTooltip_c);
        srLegacyRadioButton.setTooltip(srLegacyDataTypeTooltip_c);
        surveyFnddsRadioButton.setTooltip(surveyFnddsDataTypeTooltip_c);
        requireAllWordsRadioButton.setTooltip(requireAllWordsTooltip_c);
        requireExactMatchRadioButton.setTooltip(requireExactMatchTooltip_c);
        showAllHitsRadioButton.setTooltip(showAllHitsTooltip_c);

        aggregateRadioButton.selectedProperty().addListener(new ChangeListener<Boolean>() { 
            @Override
            public void changed(ObservableValue<? extends Boolean> obs,  Boolean wasPreviouslySelected, Boolean isNowSelected) { 
                    // A ChangeListener fires only on an actual value change, so calling
                    // setSelected with the current value does not reach here.
                    setAggregateNutrientResponses(isNowSelected);
            } 
        });
        brandedRadioButton.selectedProperty().addListener(new ChangeListener<Boolean>() { 
            @Override
            public void changed(ObservableValue<? extends Boolean> obs,  Boolean wasPreviouslySelected, Boolean isNowSelected) { 
                    searchResponseTemplate.setIncludeFdcBrandedData(isNowSelected);
            } 
        });
        foundationRadioButton.selectedProperty().addListener(new ChangeListener<Boolean>() { 
            @Override
            public void changed(ObservableValue<? extends Boolean> obs,  Boolean wasPreviouslySelected, Boolean isNowSelected) { 
                searchResponseTemplate.setIncludeFdcFoundationData(isNowSelected);
            } 
        });
        srLegacyRadioButton.selectedProperty().addListener(new ChangeListener<Boolean>() { 
            @Override
            public void changed(ObservableValue<? extends Boolean> obs,  Boolean wasPreviouslySelected, Boolean isNowSelected) { 
                    searchResponseTemplate.setIncludeFdcSrLegacyData(isNowSelected);
            } 
        });
        surveyFnddsRadioButton.selectedProperty().addListener(new ChangeListener<Boolean>() { 
            @Override
            public void changed(ObservableValue<? extends Boolean> obs,  Boolean wasPreviouslySelected, Boolean isNowSelected) { 
                    searchResponseTemplate.setIncludeFdcSurveyFnddsData(isNowSelected);
            } 
        });
        requireAllWordsRadioButton.selectedProperty().addListener(new ChangeListener<Boolean>() { 
            @Override
            public void changed(ObservableValue<? extends Boolean> obs, Boolean wasPreviouslySelected, Boolean isNowSelected) { 
                searchResponseTemplate.setRequireAllWords(isNowSelected);
            } 
        });
        requireExactMatchRadioButton.selectedProperty().addListener(new ChangeListener<Boolean>() { 
            @Override
            public void changed(ObservableValue<? extends Boolean> obs,  Boolean wasPreviouslySelected, Boolean isNowSelected) { 
                searchResponseTemplate.setRequireExactMatch(isNowSelected);
            } 
        });
        showAllHitsRadioButton.selectedProperty().addListener(new ChangeListener<Boolean>() { 
            @Override
            public void changed(ObservableValue<? extends Boolean> obs,  Boolean wasPreviouslySelected, Boolean isNowSelected) { 
                searchResponseTemplate.setShowAllHits(isNowSelected);
            } 
        });
    }

    /**
     * Updates button status based on querySource setting.
     */
    @SuppressWarnings("unchecked")
    private void updateButtons() {
        // Always applicable buttons
        aggregateRadioButton.setText("Aggregate Nutrition");
        // Because this runs on every call, a recipe's aggregate flag is set back to true each time
        // the buttons are refreshed, even if the user cleared it.
        if (isRecipe) {
            setAggregateNutrientResponses(true);
        }
        aggregateRadioButton.setSelected(getAggregateNutrientResponses());

        switch (querySource) {
            case FDC -> {
                brandedRadioButton.setVisible(true);
                foundationRadioButton.setVisible(true);
                srLegacyRadioButton.setVisible(true);
                surveyFnddsRadioButton.setVisible(true);
                requireAllWordsRadioButton.setVisible(true);
                requireExactMatchRadioButton.setVisible(true);
                showAllHitsRadioButton.setVisible(true);
                // Reading the selections back from the template keeps the controls consistent
                // after setupNextRecipeIngredient has changed the template directly.
                brandedRadioButton.setSelected(searchResponseTemplate.isIncludeFdcBrandedData());
                foundationRadioButton.setSelected(searchResponseTemplate.isIncludeFdcFoundationData());
                srLegacyRadioButton.setSelected(searchResponseTemplate.isIncludeFdcSrLegacyData());
                surveyFnddsRadioButton.setSelected(searchResponseTemplate.isIncludeFdcSurveyFnddsData());
                requireAllWordsRadioButton.setSelected(searchResponseTemplate.getRequireAllWords());
                requireExactMatchRadioButton.setSelected(searchResponseTemplate.getRequireExactMatch());
                showAllHitsRadioButton.setSelected(searchResponseTemplate.getShowAllHits());
                currentRequestProgressBar.setVisible(true);
                queryButton.setVisible(true);
              }
            // The generic profile source has no query button or progress bar; its table is filled
            // by lookups instead of web requests.
            case NUTRITION_PROFILE_GENERIC -> {
                brandedRadioButton.setVisible(false);
                foundationRadioButton.setVisible(false);
                srLegacyRadioButton.setVisible(false);
                surveyFnddsRadioButton.setVisible(false);
                requireAllWordsRadioButton.setVisible(false);
                requireExactMatchRadioButton.setVisible(false);
                showAllHitsRadioButton.setVisible(false);
                currentRequestProgressBar.setVisible(false);
                queryButton.setVisible(false);
              }
            // An unrecognized source only logs an error and leaves the visibility of the
            // source-specific controls as it was.
            default -> { if (logger_c.isErrorEnabled()) logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "querySource", Utility.out(querySource))); }
        }

        // Previous, next and retrieval status apply only to stepping through recipe ingredients,
        // so they are hidden in food mode.
        if (isRecipe) {
            retrievalStatus.setVisible(true);
            previousButton.setVisible(true);
            nextButton.setVisible(true);
        } else {
            retrievalStatus.setVisible(false);
            previousButton.setVisible(false);
            nextButton.setVisible(false);
        }
    }

    // Highlights the status text and query button while fewer sources have been chosen than the
    // recipe has ingredients; flameOff removes the highlight.
    @Override
    public void flameOn() {
        ControllerIf.fgFlameOn(retrievalStatus);
        ControllerIf.bgFlameOn(queryButton);
    }
    @Override
    public void flameOff() {
        ControllerIf.fgFlameOff(retrievalStatus);
        ControllerIf.bgFlameOff(queryButton);
    }

    // The button's opacity doubles as the in-flight request flag: 0.25 while a web request is
    // outstanding and 1.0 once a response or cancellation arrives.
    private void ghostQueries() {
        queryButton.setOpacity(0.25);
    }

    private void unghostQueries() {
        queryButton.setOpacity(1.0);
    }

    private Boolean areQueriesGhosted() {
        // Any opacity other than exactly 1.0 counts as ghosted, and getFoods then refuses to send
        // another request.
        Boolean ghosted = queryButton.getOpacity() != 1.0;
        return ghosted;
    }

    // Shows the response's status summary, in normal style when the outcome status equals
    // WebIf.ok_c and highlighted otherwise.
    private void updateDisposition(Response response) {
        queryDisposition.setText(response == null ? "Response not received" : response.getStatusSummary());
        if (response.getOutcome().getStatus() == WebIf.ok_c) {
            ControllerIf.fgFlameOff(queryDisposition);
        } else {
            ControllerIf.fgFlameOn(queryDisposition);
        }
    }

    // Rebuilds the table from the last response only after one owned by this controller has
    // arrived. Page 1 clears the table first. With showAllHits the rows of each page are appended,
    // so three pages build one combined list; without it each page replaces the previous one and
    // only the latest is shown.
    private void refreshFoodTable() {
        if (gotFdcQueryResultsForCurrentItem) {
            updateDisposition(searchResponse);
            if (searchResponse.getPageNumber() == 1) {
                foodQueryTableView.getItems().clear();
            }
            ObservableList<FoodQueryLine> fqls = FXCollections.observableArrayList();
            List<SearchResultFood> foods = searchResponse != null ? searchResponse.getFoods() : null;
            if (foods != null) {
                Integer foodCount = foods.size();
                for (Integer i=0; i<foodCount; ++i) {
                    SearchResultFood f = foods.get(i);
                    // FoodQueryLine is built positionally: entity tag, description, category,
                    // scientific name, retention text, additional descriptions, data type,
                    // published date, brand owner, edible id, highlight fields, score,
                    // ingredients. createFoodQueryLine must keep the same order.
                    fqls.add(new FoodQueryLine(Fdc.createFdcTag(f.getFdcId()),
                        f.getDescription(),
                        f.getFoodCategory(),
                        f.getScientificName(),
                        NutrientIf.getRetentionFactoredText(f.getFoodNutrientIfs()),
                        f.getAdditionalDescriptions(),
                        f.getDataType(),
                        f.getPublishedDate(),
                        f.getBrandOwner(),
                        f.getEdibleId(),
                        f.getAllHighlightFields(),
                        f.getScore().toString(),
                        f.getIngredients() ));
                }
            }
            if(searchResponse.getShowAllHits()) {
                foodQueryTableView.getItems().addAll(fqls);
            } else {
                foodQueryTableView.getItems().setAll(fqls);
            }
        } else if (Strings.isBlank(queryTagsTextField.getText())) {
            foodQueryTableView.getItems().clear();
        }
    }

    // Replaces the table with one row per profile. The disposition reads "successful" when at
    // least one profile was supplied.
    private void refreshFoodTableWithProfiles(SourceIdEnum sourceId, Collection<NutritionProfileCoIf> nps) {
        ControllerIf.fgFlameOff(queryDisposition);
        queryDisposition.setText("Nutrition lookup: " + (nps.size() > 0 ? "successful" : "unsuccessful"));
        if (nps != null) {
            ObservableList<FoodQueryLine> fqls = FXCollections.observableArrayList();
            nps.forEach(np -> fqls.add(createFoodQueryLine(sourceId, np)));
            foodQueryTableView.getItems().setAll(fqls);
        }
    }

    //
    //  Event processing...
    //
    private FoodQueryLine createFoodQueryLine(SourceIdEnum sourceId, NutritionProfileCoIf np) {
        DemarcatedDescriptor.ParsedDescriptor pd = DemarcatedDescriptor.extract(np.getDescriptor());
        return new FoodQueryLine(sourceId.craftSourceId(np.getPId()), 
        pd.userTag(), "", "", "", "",
        np.getDataType(), "", np.getBrandOwner(), np.getGtinUpc(), "", "",
        np.getIngredients()
        );
    }

    // Returns TRUE for a null value without changing anything, and FALSE when the phrase maps to
    // no source or to one without a branch. A valid choice refreshes the buttons and then the
    // table. Returning to FDC shows the last response again only if results for the current item
    // were received.
    private Boolean processQuerySourceComboBox(String value) {
        Boolean success = Boolean.TRUE;
        if (value != null) {
            querySource = SourceIdEnum.from(value);
            if (querySource != null) {
                updateButtons();
                switch (querySource) {
                    case FDC -> refreshFoodTable();
                    case NUTRITION_PROFILE_GENERIC -> refreshFoodTableWithProfiles(querySource, NutritionProfile.getNps());
                    default -> { 
                        success = Boolean.FALSE;
                        logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "querySource",  Utility.out(querySource)));
                    }
                }
            } else {
                success = Boolean.FALSE;
            }        
        }
        return success;
    }

    /* 
     * Produces a table row that remembers the clicked line on a primary click
     * and opens the nutrition panel for it on a double click.
     */
    private TableRow<FoodQueryLine> produceTableRow(TableView<FoodQueryLine> tv) {
        TableRow<FoodQueryLine> row = new TableRow<>();
        // Clicks on empty filler rows and non-primary buttons are ignored. Only a click count of
        // exactly 2 opens the panel, so a triple click does not.
        row.setOnMouseClicked(event -> {
            if (!row.isEmpty() && event.getButton() == MouseButton.PRIMARY) {
                foodQueryLine = row.getItem();
                int numClicks = event.getClickCount();
                if (numClicks == 2) {
                    String userText = queryTagsTextField.getText().strip();
                    String id = foodQueryLine.getEntityId();
                    String dataType = foodQueryLine.getDataType();
                    String descriptor = foodQueryLine.getDescription();
                    if (logger_c.isDebugEnabled()) { logger_c.debug("userText = {}, querySource = {}, id = {}, dataType = {}, descriptor = {}", userText, querySource, id, dataType, descriptor); }
                    switch (querySource) {
                        case FDC -> {
                            // For a recipe, the FDC pick is counted only when no nutrition
                            // construction request is outstanding.
                            if (isRecipe && !ControllerNutritionConstruction.isRequestOutstanding()) {
                                incrementRetrievedNutritionCount(ingredientIndex, id);
                            }
                            if (!isRecipe) {
                                // In food mode the edible is replaced by the Food named by the
                                // typed query text, so the panel works on what was searched rather
                                // than on the original edible.
                                setEdible(Food.get(userText));
                            }
                            invokeNutritionPanel(id, dataType);
                        }
                        // Local profile picks are counted for recipes without checking for an
                        // outstanding request.
                        case NUTRITION_PROFILE_GENERIC  -> {
                            if (isRecipe) {
                                incrementRetrievedNutritionCount(ingredientIndex, id);
                            }
                            invokeNutritionPanel(id, dataType);
                        }
                        default -> { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "querySource", Utility.out(querySource))); }
                    }                
                }
            }
        });
        return row;
    }

    /**
     * Clears any selected row in the table whenever the table is sorted.
     * 
     * @param event | a sort of the table happened.
     */
    @SuppressWarnings("unlikely-arg-type")
    protected void processTableColumnSort(SortEvent<TableView<FoodQueryLine>> event) {
        foodQueryTableView.getSelectionModel().clearSelection();
    }

    /**
     * Ignores key events on the query tags text field.
     *
     * @param event | a key event occurred ...
     */
    public void processInputTextField(KeyEvent event, Method getAccessor, Method setAccessor) {
        logger_c.debug("Ignored queryTags key event: {}", event);
    }

    // Listener on the text field's focused property: the middle argument holds the old focus
    // state, so the body acts only when the field loses focus, and only for no edible or a single
    // food.
    private void processQueryTagsText(ObservableValue<? extends Boolean> observable, Boolean lostFocus, Boolean hasFocus) { 
        if (lostFocus)             
        {
            if ((edible == null) || isFood) {
                String ttt = queryTagsTextField.getText().strip();      
            }
        }   
    }

    /**
     * callback for the ingredient 'next' button press action. Walks sequentially forward through the ingredient list.
     *
     * @param event | a 'next Button' action occurred.
     */
    @FXML
    public void nextIngredient(ActionEvent event)
    {
        // Steps one ingredient forward with wrap-around. Any exception is logged rather than
        // passed to the FX event dispatch.
        try {
            setupNextRecipeIngredient(1);
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * callback for the ingredient 'previous' button press action. Walks sequentially backward through the ingredient list.
     *
     * @param event | a 'previous Button' action occurred.
     */
    @FXML
    public void previousIngredient(ActionEvent event)
    {
        // Steps one ingredient back, wrapping from the first ingredient to the last.
        try {
            setupNextRecipeIngredient(-1);
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * callback for the ingredient 'apply nutrition' button press action. Counts the current ingredient as retrieved
     * using its local nutrition and opens the nutrition panel for it.
     *
     * @param event | a 'use nutrition Button' action occurred.
     */
    @FXML
    public void applyNutrition(ActionEvent event)
    {
        // Only a Recipe does anything here. The id is "NPR:" followed by the current ingredient's
        // hash code, so pressing twice for the same ingredient produces an equal SelectedFood and
        // is counted once, as long as that hash code does not change.
        Edible currentEdible = edible;
        switch (currentEdible) { 
            case Recipe recipe -> { 
                Ingredient i = (Ingredient)recipe.getIngredient(ingredientIndex);
                String id = "NPR:" + String.valueOf(i.hashCode());
                String dataType = "Local";
                if (recipe != null) {
                    incrementRetrievedNutritionCount(ingredientIndex, id);
                }
                invokeNutritionPanel(id, dataType);
                }
            case null, default -> { }
        }
    }

    /**
     * callback for the 'getFoods' button press action processing.
     * 
     * Queries to get data and interprets the tags entered in queryTagsTextField.
     *   
     * @param event represents the 'get data' GUI action.
     */
    @FXML
    public void getFoods(ActionEvent event) {
        Set<String> tags = new HashSet<>();
        String text = queryTagsTextField.getText();
        if (Strings.isNotBlank(text)) {
            tags = LanguageReference.getInstance().getWordsPerWhitespace(text, CaseEnum.capitalize_c);
        }
        switch (querySource) {
            case FDC -> {
                // Check for valid FDC API key
                Provision.getInstance(); // lazy sync method initializer
                try {
                    // The user may be prompted for an API key first. A request is then built only
                    // if no other request is in flight and a key is available; otherwise the
                    // method does nothing more.
                    UiUtility.promptUserForApiKey();
                    if (!areQueriesGhosted()) {
                        if (UiUtility.isFdcApiKeyAvailable()) {
                            // Construct find request (query header + query body)
                            SearchResponse searchResponseMomento = (SearchResponse)searchResponseTemplate.clone();
                            StringBuilder queryValue = new StringBuilder();
                            // Joins the non-blank words with single spaces, each capitalized. For
                            // example, "rolled oats" becomes Rolled and Oats joined as "Rolled
                            // Oats", in whatever order the Set yields them.
                            tags.forEach(token -> {  
                                if (Strings.isNotBlank(token)) {
                                    if (queryValue.length() > 0) queryValue.append(" ");
                                    queryValue.append(LanguageReference.capitalize(token));
                                }
                            });
                            if (!queryValue.isEmpty()) {
                                // With exact match on, the phrase is wrapped in double quotes
                                // unless it already starts or ends with one. "Rolled Oats" becomes
                                // "\"Rolled Oats\"", while text that only begins with a quote is
                                // left unwrapped.
                                if (searchResponseTemplate.getRequireExactMatch()) {
                                    char doubleQuote = "\"".charAt(0);
                                    int endIndex = queryValue.length()-1;
                                    if (queryValue.charAt(0)!=doubleQuote && queryValue.charAt(endIndex)!=doubleQuote) {
                                        queryValue.insert(0,"\"").append("\"");
                                    }
                                }
                                // When no usable words remain, no generalSearchInput tag is added
                                // and the request is sent without one.
                                searchResponseMomento.getQueryBodyTags().add(new QueryTagRecord("generalSearchInput", queryValue.toString()));                
                            }
                            searchResponseMomento.setRequireAllWords(searchResponseTemplate.getRequireAllWords());
                            searchResponseMomento.setShowAllHits(searchResponseTemplate.getShowAllHits());
                
                            // Submit the request
                            WebFdc webFdc = WebFdc.getInstance();
                            // Registers WebFdc.getFoods as the request's paged callback before the
                            // first submission.
                            searchResponseMomento.setPagedCallback(webFdc::getFoods);
                            // An accepted request ghosts the query button until addData or
                            // removeData unghosts it for the response or cancellation. A rejected
                            // request shows the invalid-request text, highlighted.
                            if (webFdc.getFoods(searchResponseMomento, currentRequestProgressBar)) {
                                ghostQueries();
                            } else {
                                ControllerIf.fgFlameOn(queryDisposition);
                                queryDisposition.setText(searchResponseMomento.postInvalidRequestCondition());
                            }
                        }
                    }
                } catch (Exception e) {
                    Utility.logException(e);
                }
            }
            // With no words, every profile is listed. Otherwise each word is matched as a
            // case-insensitive substring of each profile descriptor. A profile matching several
            // words is added once per word: with words Oat and Milk, a profile described "Oat
            // Milk" appears twice.
            case NUTRITION_PROFILE_GENERIC -> {
                if (tags.isEmpty()) {
                    refreshFoodTableWithProfiles(querySource, NutritionProfile.getNps());
                } else {
                    // Applying all query terms to the local profiles ...
                    ObservableList<FoodQueryLine> fqls = foodQueryTableView.getItems();
                    ObservableList<FoodQueryLine> filteredFqls = FXCollections.observableArrayList();
                    for (String tag : tags) {
                        String tagU = tag.toUpperCase();
                        NutritionProfile.getNps().forEach(np -> { if (np.getDescriptor().toUpperCase().contains(tagU)) filteredFqls.add(createFoodQueryLine(querySource, np)); });
                    }
                    foodQueryTableView.getItems().setAll(filteredFqls);
                }
            }
            default -> { if (logger_c.isErrorEnabled()) logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "querySource", Utility.out(querySource))); }
        }
    }

    // Recipe mode passes the current ingredient index so the panel knows which ingredient to fill;
    // food mode passes null in its place.
    private void invokeNutritionPanel(String id, String dataType) {
        if (isRecipe) { // pop up nutrition constructor in 'for recipe' mode
            ControllerNutritionConstruction.launch(id,dataType, edible, ingredientIndex, getAggregateNutrientResponses());
        } else { // pop up nutrition constructor in 'stand alone food' mode
            ControllerNutritionConstruction.launch(id,dataType, edible, null, getAggregateNutrientResponses());
        }
    }

    // Returns the text to search for, and as side effects sets the "Food: " or "Recipe: " label
    // and shows the use-nutrition button only when that edible already has nutrition. An
    // ingredient that is neither yields an empty string, the "Food: " label and a hidden button.
    private String getFoodStuffName(Ingredient i) {
        String descriptor = "";
        String labelText = "Food: ";
        Boolean nutritionAvailable = false;
        if (i.isFood()) {
            Food food = (Food)i.getEdible();
            descriptor = i.getQualifiedFoodName();
            nutritionAvailable = food.hasNutritionProfile();
        } else if (i.isRecipe()) {
            Recipe r = (Recipe)i.getEdible();
            descriptor = r.getDescriptor();
            labelText = "Recipe: ";
            nutritionAvailable = r.isNutritionAvailable();
        }
        queryLabel.setText(labelText);
        useNutritionButton.setVisible(nutritionAvailable);
        return descriptor;
    }

    // On the first call for a recipe (index 0), aggregation, all four FDC data types and exact
    // match are switched on and the buttons are resynced. The index then moves by change and wraps
    // within 1 to the ingredient count. With 3 ingredients: 3 plus 1 wraps to 1, 1 minus 1 wraps
    // to 3, and 0 plus 1 gives 1.
    private void setupNextRecipeIngredient(Integer change) {
        switch (edible) { 
            case Recipe recipe -> {
                Integer numberOfIngredients = recipe.getIngredientCount();
                if (ingredientIndex == 0) {
                    setAggregateNutrientResponses(true); 
                    searchResponseTemplate.setIncludeFdcFoundationData(true);
                    searchResponseTemplate.setIncludeFdcSurveyFnddsData(true);
                    searchResponseTemplate.setIncludeFdcBrandedData(true);
                    searchResponseTemplate.setIncludeFdcSrLegacyData(true);
                    searchResponseTemplate.setRequireExactMatch(true);
                    updateButtons();
                }
                ingredientIndex += change;
                if (ingredientIndex < 1) {
                    ingredientIndex = numberOfIngredients;
                } else if (ingredientIndex > numberOfIngredients) {
                    ingredientIndex = 1;
                }
                Ingredient i = (Ingredient)recipe.getIngredient(ingredientIndex);
                // A missing ingredient, such as in a recipe with no ingredients, leaves the query
                // text and label unchanged.
                if (i!=null) {
                    queryTagsTextField.setText(getFoodStuffName(i));
                    ingredientLabel.setText(i.toText(1.0, null, null));
                }
                // The combo box must have a selection here; initialize selects the default before
                // reaching this method.
                String lastSelectedSource = sourceComboBox.getSelectionModel().getSelectedItem();
                if (lastSelectedSource.equalsIgnoreCase(Identity.fdcSourceName_c)) {
                    // Clearing the flag keeps refreshFoodTable from redrawing the previous
                    // ingredient's results for the new ingredient.
                    gotFdcQueryResultsForCurrentItem = false;
                } 
            }
            // For a single food the template defaults are changed without calling updateButtons;
            // the caller syncs the buttons afterward.
            case Food f -> {    // Provide absolutely everything as a potential nutrition contributor to reference
                searchResponseTemplate.setIncludeFdcFoundationData(true);
                searchResponseTemplate.setIncludeFdcSurveyFnddsData(true);
                searchResponseTemplate.setIncludeFdcBrandedData(true);
                searchResponseTemplate.setIncludeFdcSrLegacyData(true);
                searchResponseTemplate.setRequireExactMatch(true);
            }
            case null, default -> {} 
        }
    }

    // The parameter shadows the field; callers pass the field's current value. A pair already
    // present leaves everything unchanged. The count is of distinct (index, id) pairs, compared
    // with the total ingredient count. With 4 ingredients, the third new pair keeps the highlight
    // on and the fourth turns it off.
    private void incrementRetrievedNutritionCount(Integer ingredientIndex, String id) {
        switch (edible) { 
            case Recipe recipe -> {
                Integer numIngredients = recipe.getIngredientCount();
                SelectedFood sf = new SelectedFood(ingredientIndex, id);
                if (logger_c.isDebugEnabled()) { logger_c.debug("ingredientIndex = {}, id = {}", ingredientIndex, id); }
                if (!selectedProducts.contains(sf)) {
                    if (selectedProducts.add(sf)) {
                        Integer numSelectedProducts = selectedProducts.size();
                        retrievalStatus.setText(TextI18n.getString("ControllerFoodQuery.RETRIEVAL_STATUS", numSelectedProducts, numIngredients, numberOptionalIngredients));
                        if (numSelectedProducts >= numIngredients) {
                            flameOff();
                        } else {
                            flameOn();
                        }
                    }
                }               
            }
            case null, default -> { }
        }
    }

    // Removes the exact (index, id) pair. An absent pair changes nothing; otherwise the status is
    // rewritten and the highlight turns back on when the count drops below the ingredient count.
    void decrementRetrievedNutritionCount(Integer ingredientIndex, String id) {
        switch (edible) { 
            case Recipe recipe -> {
                Integer numIngredients = recipe.getIngredientCount();
                SelectedFood sf = new SelectedFood(ingredientIndex, id);
                if (selectedProducts.remove(sf)) {
                    Integer numSelectedProducts = selectedProducts.size();
                    retrievalStatus.setText(TextI18n.getString("ControllerFoodQuery.RETRIEVAL_STATUS", numSelectedProducts, numIngredients, numberOptionalIngredients));
                    if (numSelectedProducts < numIngredients) {
                        flameOn();
                    } else {
                        flameOff();
                    }
                }
            }
            case null, default -> { }
        }
    }

    /*
     * Window control methods
     */

    @Override @FXML
    // javafx standard close request event signature
    public void close(Event event) {
        try {
            event.consume();
            close();
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    @Override
    public String getHelpReference() { return "#Food Query Panel"; }
    @Override
    public String getResourceName() { return resourceName(); }
    @Override @FXML
    public void help(ActionEvent event) {
        ControllerHelp.launch(getHelpReference());
    }
    // Closes any open nutrition construction window, cancels each outstanding request that
    // Response tracks for this controller, unregisters the event handlers and the window, and
    // finally closes the stage.
    @Override
    public void close() {
        ControllerNutritionConstruction controller = ControllerNutritionConstruction.getController();
        if (controller != null) {
            controller.close(new ActionEvent());
        }
        WebFdc webFdc = WebFdc.getInstance();
        Response.getMomentos(this).forEach(m -> webFdc.handleCancelledRequest(m));
        removeEventHandlers();
        String instanceName = getInstanceName();
        ResourceManager.removeWindow(instanceName);
        closeStage();
    }

    /*
     * Window immediates 
     */
    /**
     * Generates the resource name for this controller.
     * 
     * @return a string of the full resource name for this controller.
     */
    static String resourceName() {
        return ProvisionIf.getFoodQueryResourceName();
    }
    
    /**
     * Launches the controller and returns to the caller (does not modally await panel 
     * completion).
     */
    static void launch(Edible edible) {
        String resourceName_c = resourceName(); 
        if (!ResourceManager.isWindowActive(resourceName_c)) {
            Stage stage = ControllerIf.create(class_c, title_c, resourceName_c, null, null, null, null);
            ControllerFoodQuery controller = (ControllerFoodQuery)stage.getUserData();
            controller.setEdible(edible);
            stage.show();
        } else {
            ResourceManager.postActivityInProgress("Nutrition construction");
            ControllerIf.toFront(resourceName_c);
        }
    }

    /**
     * Returns the controller object associated with the scene.
     * 
     * @return the controller object of the scene.
     */
    static ControllerFoodQuery getController() {
        return (ControllerFoodQuery)ControllerIf.getController(resourceName());
    }

    /*
     * Event Handlers
     */

    //
    //  GUI event handler methods
    //
     
    /**
     * processes the data received event notification.
     * 
     * @param response FDC query results
     */
    private void processFoodsResponse(SearchResponse response) {
        searchResponse = response;
        Platform.runLater(() -> {
            if (equals(response.getOwner())) {
                gotFdcQueryResultsForCurrentItem = Boolean.TRUE;
                refreshFoodTable();
            }
        });
    }

    // 
    // ControllerEventReceiverIf interface
    //
    @Override
    public void addEventHandlers() {
        Lighthouse lh = Lighthouse.getInstance();
        lh.addEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
        lh.addEventHandler(AppEvent.PRODUCT_RESPONSE_EVENT_TYPE, this::processEvent);
        lh.addEventHandler(AppEvent.PROFILE_EVENT_TYPE, this::processEvent);
        lh.addEventHandler(AppEvent.PROFILE_DESCRIPTOR_CHANGED, this::processEvent);
    }

    @Override
    public void removeEventHandlers() {
        Lighthouse lh = Lighthouse.getInstance();
        lh.removeEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
        lh.removeEventHandler(AppEvent.PRODUCT_RESPONSE_EVENT_TYPE, this::processEvent);
        lh.removeEventHandler(AppEvent.PROFILE_EVENT_TYPE, this::processEvent);
        lh.removeEventHandler(AppEvent.PROFILE_DESCRIPTOR_CHANGED, this::processEvent);
    }

    // Events without a collection are ignored. Web responses are handled on every delivery, and
    // the owner check in processFoodsResponse filters them. Profile events are handled once per
    // event: the FoodQuery_c processed mark prevents a repeat delivery of the same event from
    // changing the table twice. Descriptor changes use the WorkOrder overload of updateData.
    @Override
    public void processEvent(AppEvent e) {
        EventType<? extends Event> eventType = e.getEventType();
        Collection<?> ms = e.getCollection();
        if (ms!=null) {
            if (logger_c.isDebugEnabled()) { logger_c.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size())); }
            AppEventEnum type = AppEventEnum.get(eventType.getName());
            switch (type) { 
                case ProductResponseReceived_c -> ms.stream().filter(m -> SearchResponse.class.isAssignableFrom(m.getClass())).forEach(m -> this.addData(m));
                case ProductResponseCancelled_c  -> ms.stream().filter(m -> SearchResponse.class.isAssignableFrom(m.getClass())).forEach(m -> this.removeData(m));
                case ProfileAdded_c -> { 
                    if (!e.isProcessed(ControllerEnum.FoodQuery_c)) {
                        ms.stream().filter(m -> m instanceof NutritionProfile).forEach(m -> this.addData(m));
                        e.setProcessed(ControllerEnum.FoodQuery_c, true);
                    }
                }
                case ProfileChanged_c -> { 
                    if (!e.isProcessed(ControllerEnum.FoodQuery_c)) {
                        ms.stream().filter(m -> m instanceof NutritionProfile).forEach(m -> this.updateData(m));
                        e.setProcessed(ControllerEnum.FoodQuery_c, true);
                    }
                }
                case ProfileDescriptorChanged_c -> { 
                    if (!e.isProcessed(ControllerEnum.FoodQuery_c)) {
                        ms.forEach(wo -> { if (WorkOrder.class.isAssignableFrom(wo.getClass())) this.updateData((WorkOrder)wo);});
                        e.setProcessed(ControllerEnum.FoodQuery_c, true);
                    }
                }
                case ProfileRemoved_c -> { 
                    if (!e.isProcessed(ControllerEnum.FoodQuery_c)) {
                        ms.stream().filter(m -> m instanceof NutritionProfile).forEach(m -> this.removeData(m));
                        e.setProcessed(ControllerEnum.FoodQuery_c, true);
                    }
                }
                default -> { if(logger_c.isDebugEnabled()) { logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType)); } }
            }
        }
    }

    // Returns TRUE for a SearchResponse or a NutritionProfile and FALSE for anything else,
    // including null. A profile gets a row only while the generic profile source is showing, but
    // it still returns TRUE otherwise.
    @Override
    public <M> Boolean addData(M m) {
        Boolean success = Boolean.FALSE;
        switch(m) {
            case SearchResponse response -> {
                processFoodsResponse(response);
                success = Boolean.TRUE;
                unghostQueries();
            }
            case NutritionProfile np -> {
                if (querySource == SourceIdEnum.NUTRITION_PROFILE_GENERIC) {
                    foodQueryTableView.getItems().add(createFoodQueryLine(querySource, np));
                }
                success = Boolean.TRUE;
            }
            case null, default -> {}
        }
        return success;
    }

    // Removes rows whose description equals the profile's user descriptor, then appends a fresh
    // row, so an updated profile moves to the end of the table. When nothing matches, the new row
    // is simply added.
    @Override 
    public <M> Boolean updateData(M m) {
        Boolean success = Boolean.FALSE;
        switch(m) {
            case NutritionProfile np -> {
                if (querySource == SourceIdEnum.NUTRITION_PROFILE_GENERIC) {
                    ObservableList<FoodQueryLine> fqls = foodQueryTableView.getItems();
                    fqls.removeIf(l -> l.getDescription().equals(np.getUserDescriptor()));
                    fqls.add(createFoodQueryLine(querySource, np));
                }
                success = Boolean.TRUE;
            }
            case null, default -> {}
        }
        return success;
    }

    // A cancelled web request only unghosts the query button. A removed profile drops every row
    // whose description equals its user descriptor, and only while profiles are shown.
    @Override 
    public <M> Boolean removeData(M m) {
        Boolean success = Boolean.FALSE;
        switch(m) {
            case SearchResponse response -> {
                success = Boolean.TRUE;
                unghostQueries();
            }
            case NutritionProfile np -> {
                if (querySource == SourceIdEnum.NUTRITION_PROFILE_GENERIC) {
                    foodQueryTableView.getItems().removeIf(l -> l.getDescription().equals(np.getUserDescriptor()));
                }
                success = Boolean.TRUE;
            }
            case null, default -> {}
        }
        return success;
    }

    // Handles descriptor renames by dropping rows that still show the old descriptor. No
    // replacement row is added here.
    @Override 
    public Boolean updateData(WorkOrder wo) {
        Boolean success = Boolean.FALSE;
        if (wo!=null && wo.getObject() instanceof NutritionProfile && querySource == SourceIdEnum.NUTRITION_PROFILE_GENERIC) {
            String oldDescriptor = wo.getOldDescriptor();
            foodQueryTableView.getItems().removeIf(l -> l.getDescription().equals(oldDescriptor));
        }
        return success;
    }
}
