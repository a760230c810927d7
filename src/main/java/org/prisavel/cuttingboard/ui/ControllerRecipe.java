/*
 * Drives one recipe editing window in JavaFX: it loads a recipe data request (dr) into
 * description, timing, yield and serving, conversion-profile, rating, tag, reference-link,
 * ingredient-table and directions controls. Edits are written into dr when the user presses Enter,
 * leaves a field or commits a table cell, and each accepted edit calls moChanged. The static side
 * opens one window per descriptor through launch and keeps every open window in the shared stock.
 * A static Lighthouse handler hands application events to each open controller's processEvent,
 * which routes them to addData, updateData or removeData. setUserData must bind a recipe or data
 * request before the deferred initialize body runs, and close saves or rolls back before it
 * unregisters the window.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.controlsfx.control.SearchableComboBox;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.IngredientData;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.contexts.requests.NutritionData;
import org.prisavel.cuttingboard.contexts.requests.RecipeData;
import org.prisavel.cuttingboard.contexts.view.AmountLineIf;
import org.prisavel.cuttingboard.contexts.view.AnnotatedLineIf;
import org.prisavel.cuttingboard.contexts.view.AttributesLineIf;
import org.prisavel.cuttingboard.contexts.view.EdibleLineIf;
import org.prisavel.cuttingboard.contexts.view.IngredientLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.configuration.RecipeCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Profiled;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.KeywordEnum;
import org.prisavel.cuttingboard.model.keywords.Rating;
import org.prisavel.cuttingboard.model.keywords.Tag;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.ui.artifact.Stock;
import org.prisavel.cuttingboard.ui.definitions.ControllerDescriptorDef;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerManagedObjectIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.ManagedIdEnum;
import org.prisavel.cuttingboard.ui.utility.SuperCheckComboBox;
import org.prisavel.cuttingboard.ui.utility.SuperComboBox;
import org.prisavel.cuttingboard.ui.utility.TableCellSuperComboBox;
import org.prisavel.cuttingboard.ui.utility.TextAreaX;
import org.prisavel.cuttingboard.ui.utility.TextField3TableCell;
import org.prisavel.cuttingboard.utility.ManagedObject;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller class
 */
public final class ControllerRecipe implements ControllerIf, ControllerEventReceiverIf, ControllerManagedObjectIf {
    /**
     * Looked up once; it names the logger and is the controller class that launch hands to
     * ControllerIf.create when it builds a window.
     */
    private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    /**
     * Shown in the profile status label whenever no conversion profile applies. removeData
     * compares the label against a removed profile's descriptor and falls back to this text.
     */
    private static final String noConversionProfile_c = "No profile assigned";
    private static final String unitStateToolTip_c = "Identifies whether the selected yield and serving size units may be converted for portion calculations";
    private static final String cpStatusToolTip_c = "Identifies the descriptor of the Conversion Profile, if any, used by portion calculations " +
            "(i.e. nutrition data calculations).";
    private static final String cpComboBoxToolTip_c = "Specify which Conversion Profile should be used for nutrition data portion calculations " +
            "(involving yield and serving size).";
    private static final String linkToolTip_c = "Identifies a clickable link (in the form of a URL) to associate with the " +
            "recipe. Examples: http://www.example.com or file://C:/path/filename";
    /**
     * Added to the stock offset in launch when a new window is placed; at zero it leaves the
     * stock's offset unchanged.
     */
    public  final static Double firstPanelOffset_c = Double.valueOf(0);
    /**
     * Pairs a remove button with the hyperlink it clears. The position of a pair in referenceLinks
     * is the URL index used with dr.getUrlString and dr.removeUrl.
     */
    protected static final record ReferenceLink(Button button, Hyperlink hyperlink) {}
    /**
     * Shared by every recipe window. launch adds an artifact per instance name, close removes it
     * and resets the last position once the count reaches zero, and processEventStatic walks
     * getManaged() to reach each open controller.
     */
    protected static Stock<RecipeCoIf,String,Object> stock = new Stock<>();

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    @Override
    public Parent getRoot() {
        return recipeRootPane;
    }
    /**
     * Row styles in stage order: the first colour is stage 1. Each colour name is also the CSS
     * pseudo-class name that is toggled on ingredient rows.
     */
    private static final List<String> stageBackgroundColors_c = new LinkedList<String>(Arrays.asList("white","azure","yellow","lavender","khaki","pink","green"));
    /**
     * Number of stages that can be applied to rows, seven with the list as given.
     */
    public static final Integer stageCount_c = stageBackgroundColors_c.size();
    /**
     * Maps context-menu text such as "Style 2 (azure)" to its stage number. Because it is a
     * TreeMap, the menu items come out sorted by text, and with single-digit stages that is stage
     * order.
     */
    private static Map<String,Integer> contextMenuItemStageMap = new TreeMap<>();
    /**
     * Holds each pseudo-class twice: under its menu text and under its Integer stage. The row
     * listener can then look a class up straight from a stage value.
     */
    private static Map<Object,PseudoClass> pseudoClassMap = new HashMap<>();
    {
        // This instance initializer fills the static maps each time a controller is built. The
        // keys are the same every time, so the puts overwrite entries instead of adding more.
        // Trace for the second colour: stage becomes 2, the text "Style 2 (azure)" maps to 2, and
        // both that text and the Integer 2 map to the azure pseudo-class.
        Integer stage = 0;
        for (String color : stageBackgroundColors_c) {
            stage++;
            PseudoClass pc = PseudoClass.getPseudoClass(color);
            StringBuffer sb = new StringBuffer("Style"); sb.append(" "); sb.append(stage.toString()); sb.append(" ("); sb.append(color); sb.append(")");
            String contextMenuItemText = sb.toString();
            contextMenuItemStageMap.put(contextMenuItemText, stage);
            pseudoClassMap.put(contextMenuItemText, pc);
            pseudoClassMap.put(stage, pc);
        }
    }

    /**
     * Reported through defaultButtonProperty; initialize makes the save button the default.
     */
    private final     ObjectProperty<Button> defaultButton_c          = new SimpleObjectProperty<>();
    private final StringProperty defaultButtonPreviousStyle_c = new SimpleStringProperty();

    /**
     * Stays false until the deferred initialize body has finished. Until then moChanged does
     * nothing, so filling the controls cannot mark the recipe as edited.
     */
    private Boolean                initialized;
    /**
     * Kept paired with dr by setUserData and setMo. Edits go into dr, and the recipe itself is
     * used for discard, refresh, nutrition and profile actions.
     */
    Recipe                         recipe;
    RecipeData                     dr;
    /**
     * Bumped once per added ingredient and reset to dr's ingredient count after each removal.
     */
    private Integer                ingredientIndex;
    /**
     * Zero-based table rows captured by snapshotSelection. Ctrl+Up and Ctrl+Down move these rows,
     * not the live selection, and the list is shifted after a successful move.
     */
    private List<Integer>          lastSelectedIndices;
    /**
     * Backing list of the ingredient table. refreshIngredientTable rebuilds it from dr and does
     * not patch lines in place.
     */
    ObservableList<IngredientLine> iLines;
    /**
     * Filled in initialize with three button and hyperlink pairs, in the order link1, link2,
     * link3.
     */
    private List<ReferenceLink>    referenceLinks;

    /**
     * The nested descriptor editor, read from the descriptorDef pane during initialize and cleared
     * by reset.
     */
    private ControllerDescriptorDef descriptorDefController;

    /**
     * The embedded descriptor pane carries its controller as user data; the cast fails if anything
     * else is stored there.
     */
    public ControllerDescriptorDef getControllerDescriptorDef() {
        return (ControllerDescriptorDef) descriptorDef.getUserData();
    }
    public RecipeCoIf getUserData() { return recipe; }
    /**
     * A Recipe brings its data request with it, and a RecipeData brings its managed Recipe, so
     * recipe and dr always come from the same pair. Null performs a full reset. Any other type
     * leaves the current binding as it is.
     */
    @Override
    public void setUserData(Object data) {
        if (data == null)                            reset();
        else if (data instanceof Recipe             r) { recipe = r; dr = (RecipeData) recipe.getDataRequest();}
        else if (data instanceof RecipeData        rd) { dr = rd; recipe = (Recipe) dr.getManaged(); }
    }
    @Override
    public ObjectProperty<Button>  defaultButtonProperty() { return defaultButton_c; }

    @Override
    public StringProperty defaultButtonPreviousStyleProperty() {
        return defaultButtonPreviousStyle_c;
    }

    /**
     * Registers the class-wide event handler. Single windows receive events through it, so the
     * per-instance addEventHandlers and removeEventHandlers have nothing to do.
     */
    public static void initializeStatic() {
        addEventHandlersStatic();
    }
    /**
     * Initializes the controller class.
     */
    public ControllerRecipe() {
        // The controller starts unbound: recipe and dr stay null until setUserData.
        // lastSelectedIndices starts as the shared immutable empty list and is only ever replaced,
        // never modified.
        super();

        initialized           = false;
        recipe                = null;
        dr                    = null;
        setDefaultButtonPreviousStyle(null);
        ingredientIndex       = 0;
        lastSelectedIndices   = Collections.EMPTY_LIST;
        iLines                = FXCollections.observableArrayList();
        referenceLinks        = new ArrayList<>();
        descriptorDefController = null;
    }
    /**
     * Drops the binding to the recipe. discardDataRequest runs while recipe is still set, so the
     * recipe can release its pending data request. iLines and referenceLinks are left as they are.
     */
    private void reset() {
        descriptorDefController = null;
        if (recipe != null) recipe.discardDataRequest();
        recipe                = null;
        dr                    = null;
        setDefaultButtonPreviousStyle(null);
        ingredientIndex       = 0;
        lastSelectedIndices   = Collections.EMPTY_LIST;
    }
    /**
     * The whole setup is queued with Platform.runLater, so it runs after FXML loading has
     * returned. Almost every step reads dr, which must be bound by then or the task fails with a
     * null dereference.
     */
    @FXML
    public void initialize() {
        Platform.runLater( () -> {
            if (logger_c.isDebugEnabled()) { logger_c.debug("Initializing ..."); }

            addRecipeButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())));
            addRecipeButton.setTooltip(new Tooltip("New "+Recipe.title_c));

            saveRecipeButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.SAVE.getDescription())));
            saveRecipeButton.setTooltip(new Tooltip("Save "+Recipe.title_c));
            setDefaultButton(saveRecipeButton);

            undoButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.UNDO.getDescription())));
            undoButton.setTooltip(new Tooltip("Undo "+Recipe.title_c));
            undoButton.setOpacity(.25);

            viewRecipeCardButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.STETHOSCOPE.getDescription())));
            viewRecipeCardButton.setTooltip(new Tooltip("View Recipe Card"));

            viewNutritionFactsButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.APPLE.getDescription())));
            viewNutritionFactsButton.setTooltip(new Tooltip("View Nutrition Facts"));

            // DESCRIPTION TAB
            descriptionAccordian.setExpandedPane(aboutThatPane);
            // The sub-controller is registered with this controller and dr before its descriptor
            // is set, so it can report descriptor edits back.
            descriptorDefController = this.getControllerDescriptorDef();
            descriptorDefController.register(this, dr);
            descriptorDefController.setDescriptor(dr.getDescriptor());
            description.setText(dr.getDescription());
            description.setOnKeyPressed(this::processInputTextArea);
            description.focusedProperty().addListener(this::processTextAreaFocusChange);

            // The selection is cleared before the items are replaced, so no old selection
            // survives. The stored unit's display name is then selected before the handler is
            // attached.
            timeUnit.getSelectionModel().clearSelection();
            timeUnit.getItems().setAll(UnitHelper.getTimeUnitsDisplayable());
            String defUnit = dr.getTimeUnitNameDisplayable();
            timeUnit.getSelectionModel().select(defUnit);
            timeUnit.setOnAction(new EventHandlerScb<>(logger_c, this::processTimeUnitSelection));
            // Total time is bound one way from dr, so the field only shows a value derived there.
            // The four component times below are bound both ways and are also committed on focus
            // loss.
            TextFormatter<Float> formatter = new TextFormatter<>(new UiUtility.FormattedFloatStringConverter(),
                    0F,
                    new UiUtility.FloatFilter());
            formatter.valueProperty().bind(dr.totalTimeProperty());
            totalTime.setTextFormatter(formatter);

            formatter = new TextFormatter<>(new UiUtility.FormattedFloatStringConverter(),
                    0F,
                    new UiUtility.FloatFilter());
            formatter.valueProperty().bindBidirectional(dr.preparationTimeProperty());
            preparationTime.setTextFormatter(formatter);
            // Set explicitly right after binding, so the stored value shows at once instead of the
            // formatter default of 0.
            preparationTime.setText(dr.getPreparationTime().toString());
            preparationTime.focusedProperty().addListener(this::processTextFieldFocusChange);

            formatter = new TextFormatter<>(new UiUtility.FormattedFloatStringConverter(),
                    0F,
                    new UiUtility.FloatFilter());
            formatter.valueProperty().bindBidirectional(dr.mixTimeProperty());
            mixTime.setTextFormatter(formatter);
            mixTime.setText(dr.getMixTime().toString());
            mixTime.focusedProperty().addListener(this::processTextFieldFocusChange);

            formatter = new TextFormatter<>(new UiUtility.FormattedFloatStringConverter(),
                    0F,
                    new UiUtility.FloatFilter());
            formatter.valueProperty().bindBidirectional(dr.passiveTimeProperty());
            passiveTime.setTextFormatter(formatter);
            passiveTime.setText(dr.getPassiveTime().toString());
            passiveTime.focusedProperty().addListener(this::processTextFieldFocusChange);

            formatter = new TextFormatter<>(new UiUtility.FormattedFloatStringConverter(),
                    0F,
                    new UiUtility.FloatFilter());
            formatter.valueProperty().bindBidirectional(dr.cookTimeProperty());
            cookTime.setTextFormatter(formatter);
            cookTime.setText(dr.getCookTime().toString());
            cookTime.focusedProperty().addListener(this::processTextFieldFocusChange);

            // The text fields hold the numbers and the combo boxes hold the units. The combo
            // values are set before their initialize calls attach the selection handlers.
            yieldTextField.setText(dr.getYieldAsFloat().toString());
            yieldTextField.setOnKeyPressed(this::processInputTextField);
            yieldTextField.focusedProperty().addListener(this::processTextFieldFocusChange);
            yieldUnitComboBox.setValue(dr.getYieldUnitName());
            yieldFactor.setText(dr.getYieldFactorText(Boolean.TRUE));

            servingSizeTextField.setText(dr.getServingSizeAsFloat().toString());
            servingSizeTextField.setOnKeyPressed(this::processInputTextField);
            servingSizeTextField.focusedProperty().addListener(this::processTextFieldFocusChange);
            servingSizeUnitComboBox.setValue(dr.getServingSizeUnitName());

            yieldUnitComboBox.initialize(Recipe.title_c+".Yield",ManagedIdEnum.foodUnitId_c, new EventHandlerScb<>(logger_c, this::processYieldUnitSelection));
            servingSizeUnitComboBox.initialize(Recipe.title_c+".Serving Size",ManagedIdEnum.foodUnitId_c, new EventHandlerScb<>(logger_c, this::processServingSizeUnitSelection));

            conversionProfileComboBox.setTooltip(new Tooltip(cpComboBoxToolTip_c));
            conversionProfileComboBox.setOnAction(new EventHandlerScb<>(logger_c, this::processCpCbSelection));
            // A single pass with a null event sets the compatibility labels and the profile
            // choices for the loaded units.
            queryConversionProfile(null);
            unitCompatibilityLabel.setTooltip(new Tooltip(unitStateToolTip_c));
            conversionProfileStatusLabel.setTooltip(new Tooltip(cpStatusToolTip_c));

            // RATING CONTROL
            EventHandlerScb<ActionEvent> eventHandlerTag = new EventHandlerScb<>(logger_c, this::processRatingSelection, Boolean.TRUE);
            // The items and the stored selection are loaded before setOnAction attaches the
            // handler, so this first selection does not reach processRatingSelection.
            initializeRatingComboBox();
            ratingComboBox.setOnAction(eventHandlerTag);

            // NUTRITION AND FACTS CONTROL
            initializeNutritionData();
            
            // TAGGING CONTROLS
            category.initialize(ManagedObject.ManagedObjectEnum.RECIPE, ManagedIdEnum.categoryId_c, this::processTagSelection);
            initializeSelections(category);
            cookingStyle.initialize(ManagedObject.ManagedObjectEnum.RECIPE, ManagedIdEnum.cookingStyleId_c, this::processTagSelection);
            initializeSelections(cookingStyle);
            course.initialize(ManagedObject.ManagedObjectEnum.RECIPE, ManagedIdEnum.courseId_c, this::processTagSelection);
            initializeSelections(course);
            cuisine.initialize(ManagedObject.ManagedObjectEnum.RECIPE, ManagedIdEnum.cuisineId_c, this::processTagSelection);
            initializeSelections(cuisine);
            custom.initialize(ManagedObject.ManagedObjectEnum.RECIPE, ManagedIdEnum.customId_c, this::processTagSelection);
            initializeSelections(custom);
            diet.initialize(ManagedObject.ManagedObjectEnum.RECIPE, ManagedIdEnum.dietId_c, this::processTagSelection);
            initializeSelections(diet);
            dishType.initialize(ManagedObject.ManagedObjectEnum.RECIPE, ManagedIdEnum.dishTypeId_c, this::processTagSelection);
            initializeSelections(dishType);
            effect.initialize(ManagedObject.ManagedObjectEnum.RECIPE, ManagedIdEnum.effectId_c, this::processTagSelection);
            initializeSelections(effect);
            occasion.initialize(ManagedObject.ManagedObjectEnum.RECIPE, ManagedIdEnum.occasionId_c, this::processTagSelection);
            initializeSelections(occasion);
            seasonal.initialize(ManagedObject.ManagedObjectEnum.RECIPE, ManagedIdEnum.seasonalId_c, this::processTagSelection);
            initializeSelections(seasonal);

            // REFERENCES
            source.setText(LanguageReference.capitalizeAll(dr.getSource()));
            source.setOnKeyPressed(this::processInputTextField);
            source.focusedProperty().addListener(this::processTextFieldFocusChange);
            // A new link is committed by the field's action and again when the field loses focus,
            // both through addReferenceLinkAction.
            newLink.setOnAction(this::addReferenceLinkAction);
            newLink.focusedProperty().addListener(this::processTextFieldFocusChange);
            newLink.setTooltip(new Tooltip(linkToolTip_c));
            referenceLinks.clear();
            referenceLinks.add(new ReferenceLink(link1Button, link1));
            referenceLinks.add(new ReferenceLink(link2Button, link2));
            referenceLinks.add(new ReferenceLink(link3Button, link3));
            // Each hyperlink opens whatever text it holds at click time through the application's
            // host services. The handler therefore needs no rebinding when refreshReferenceLinks
            // changes the text.
            for (ReferenceLink rf : referenceLinks) {
                Hyperlink hyperlink = rf.hyperlink();
                hyperlink.setOnAction((e) -> { Provision.getInstance().getHostServices().showDocument(hyperlink.getText()); });
            }
            refreshReferenceLinks();

            // INGREDIENTS TABLE
            quantityCol.setCellValueFactory(new PropertyValueFactory<>("quantity"));// IngredientLine.quantityProperty
            quantityCol.setCellFactory(ControllerIf.createQuantityCellFactory(Boolean.TRUE, Boolean.FALSE, Boolean.TRUE));
            quantityCol.setOnEditCommit(this::processQuantityCellEdit);

            unitCol.setCellValueFactory(new PropertyValueFactory<>("unitName"));
            unitCol.setCellFactory(TableCellSuperComboBox.forTableColumn(ManagedIdEnum.foodUnitId_c, Recipe.title_c));
            unitCol.setOnEditCommit(this::processUnitCellEdit);

            edibleTypeCol.setCellValueFactory(new PropertyValueFactory<>("edibleType"));
            edibleTypeCol.setCellFactory(TableCellSuperComboBox.forTableColumn(ManagedIdEnum.edibleId_c, Recipe.title_c));
            edibleTypeCol.setOnEditCommit(this::processEdibleTypeCellEdit);

            edibleDescriptorCol.setCellValueFactory(new PropertyValueFactory<>("edibleDescriptor"));
            // The descriptor picker is built over both food and recipe identifiers, so an
            // ingredient line may name another recipe. The discardIngredient overloads rely on
            // isRecipe to tell the two apart.
            edibleDescriptorCol.setCellFactory(TableCellSuperComboBox.forTableColumn(ManagedIdEnum.foodId_c, ManagedIdEnum.recipeId_c, Recipe.title_c, edibleDescriptorCol.getId()));
            edibleDescriptorCol.setOnEditCommit(this::processEdibleDescriptorCellEdit);

            varietyCol.setCellValueFactory(new PropertyValueFactory<>("variety"));
            varietyCol.setCellFactory(TextField3TableCell.forTableColumn());
            varietyCol.setOnEditCommit(this::processVarietyCellEdit);

            attributesCol.setCellValueFactory(new PropertyValueFactory<>("attributes"));
            attributesCol.setCellFactory(TextField3TableCell.forTableColumn());
            attributesCol.setOnEditCommit(this::processAttributesCellEdit);

            annotationCol.setCellValueFactory(new PropertyValueFactory<>("annotation"));
            annotationCol.setCellFactory(TextField3TableCell.forTableColumn());
            annotationCol.setOnEditCommit(this::processAnnotationCellEdit);

            optionalCol.setCellValueFactory(new PropertyValueFactory<>("optional"));
            optionalCol.setCellFactory(CheckBoxTableCell.forTableColumn(this::processOptionalCellEdit));

            // Each width is a fraction of the table width, and the fractions add up to 1.0
            // (0.1+0.15+0.045+0.2+0.15+0.15+0.15+0.055). The columns therefore fill the table and
            // follow it as it resizes.
            quantityCol.prefWidthProperty().bind(             ingredientTableView.widthProperty().multiply(0.1));
            unitCol.prefWidthProperty().bind(                 ingredientTableView.widthProperty().multiply(0.15));
            edibleTypeCol.prefWidthProperty().bind(           ingredientTableView.widthProperty().multiply(0.045));
            edibleDescriptorCol.prefWidthProperty().bind(     ingredientTableView.widthProperty().multiply(0.2));
            varietyCol.prefWidthProperty().bind(              ingredientTableView.widthProperty().multiply(0.15));
            attributesCol.prefWidthProperty().bind(           ingredientTableView.widthProperty().multiply(0.15));
            annotationCol.prefWidthProperty().bind(           ingredientTableView.widthProperty().multiply(0.15));
            optionalCol.prefWidthProperty().bind(             ingredientTableView.widthProperty().multiply(0.055));

            // Only Enter triggers an add. Shift+Enter still reaches addIngredient here, because
            // this handler does not check the shift key.
            ingredientText.setOnKeyPressed(event -> { if(event.getCode() == KeyCode.ENTER) addIngredientKey(event); });
            ingredientTableView.setRowFactory(this::processIngredientTableViewRowEvent);
            ingredientTableView.setOnKeyPressed(this::processIngredientTableViewKeyEvent);
            ingredientTableView.setEditable(true);
            // Multiple selection lets Delete, the stage menu and Ctrl+Up/Down act on several rows
            // at once.
            ingredientTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            refreshIngredientTable();

            directionsAccordian.setExpandedPane(instructionsPane);
            instructions.setText(dr.getInstructions());
            instructions.setOnKeyPressed(this::processInputTextArea);
            instructions.focusedProperty().addListener(this::processTextAreaFocusChange);
            modifications.setText(dr.getModifications());
            modifications.setOnKeyPressed(this::processInputTextArea);
            modifications.focusedProperty().addListener(this::processTextAreaFocusChange);
            notes.setText(dr.getNotes());
            notes.setOnKeyPressed(this::processInputTextArea);
            notes.focusedProperty().addListener(this::processTextAreaFocusChange);

            // EXTRAS
            flameOff();
            // Clears any changed flag raised while the controls were being filled, so a freshly
            // opened window starts clean. initialized is switched on only after this.
            dr.setChanged(Boolean.FALSE);

            this.initialized = true;
            // A web-scraped recipe is marked as changed as soon as the window is ready, so it is
            // treated as unsaved from the start.
            if (dr.isWebScrape()) this.moChanged();
        });
    }
    /**
     * Sets the status text and the clear button from dr's nutrition. With no nutrition the button
     * is dimmed and disabled. A catalog with 12 nutrients reads "Nutrition has 12 nutrients
     * defined", and one with 0 reports an empty catalog.
     */
    private void initializeNutritionData() {
        String nutritionStatusText = "";
        NutritionData nData = (NutritionData) dr.getNutrition();
        if (nData == null) {
            nutritionStatusText = "No nutrition defined";
            clearNutritionButton.setOpacity(.25);
            clearNutritionButton.setDisable(true);
        } else {
            Integer nutrientCount = dr.getNutrition().getNutrientCount();
            if (nutrientCount > 0) {
                nutritionStatusText = String.format("Nutrition has %d nutrients defined", nutrientCount);
            } else {
                nutritionStatusText = "Empty nutrition catalog";
            }
            clearNutritionButton.setOpacity(1.0);
            clearNutritionButton.setDisable(false);           
        }
        nutritionStatus.setText(nutritionStatusText);
    }
    /**
     * The recipe refreshes its data request before the nutrition is read again, so nutrition built
     * in another window shows here.
     */
    private void refreshNutritionData() {
        recipe.refreshDataRequest();
        initializeNutritionData();
    }

    /**
     * Finds the box by equality with each field. A tag box gets every tag dr holds for that group
     * checked, and the rating box gets dr's presentable rating selected. Nothing happens when dr
     * is null or the control matches no field.
     */
    private void initializeSelections(Control comboBox) {
        if (dr != null) {
            if (category.equals(comboBox)) {
                dr.getCategory().forEach(t -> category.check(t));
            } else if (cookingStyle.equals(comboBox)) {
                dr.getCookingStyle().forEach(t -> cookingStyle.check(t));
            } else if (course.equals(comboBox)) {
                dr.getCourse().forEach(t -> course.check(t));
            } else if (cuisine.equals(comboBox)) {
                dr.getCuisine().forEach(t -> cuisine.check(t));
            } else if (custom.equals(comboBox)) {
                dr.getCustom().forEach(t -> custom.check(t));
            } else if (diet.equals(comboBox)) {
                dr.getDiet().forEach(t -> diet.check(t));
            } else if (dishType.equals(comboBox)) {
                dr.getDishType().forEach(t -> dishType.check(t));
            } else if (effect.equals(comboBox)) {
                dr.getEffect().forEach(t -> effect.check(t));
            } else if (occasion.equals(comboBox)) {
                dr.getOccasion().forEach(t -> occasion.check(t));
            } else if (ratingComboBox.equals(comboBox)) {
                ratingComboBox.getSelectionModel().select(dr.getRatingPresentable(Boolean.valueOf(false)));
            } else if (seasonal.equals(comboBox)) {
                dr.getSeasonal().forEach(t -> seasonal.check(t));
            }
        }
    }
    /**
     * Reloads the selectable ratings and then reselects dr's rating; updateData reuses this when a
     * rating keyword changes.
     */
    private void initializeRatingComboBox() {
      ratingComboBox.getItems().setAll(Rating.getSelectableValues());
      initializeSelections(ratingComboBox);
    }
    /**
     * Called from close before the window is unregistered.
     */
    private void removeFocusListeners() {
        description.focusedProperty().removeListener(this::processTextAreaFocusChange);
        preparationTime.focusedProperty().removeListener(this::processTextFieldFocusChange);
        mixTime.focusedProperty().removeListener(this::processTextFieldFocusChange);
        passiveTime.focusedProperty().removeListener(this::processTextFieldFocusChange);
        cookTime.focusedProperty().removeListener(this::processTextFieldFocusChange);
        yieldTextField.focusedProperty().removeListener(this::processTextFieldFocusChange);
        servingSizeTextField.focusedProperty().removeListener(this::processTextFieldFocusChange);
        source.focusedProperty().removeListener(this::processTextFieldFocusChange);
        newLink.focusedProperty().removeListener(this::processTextFieldFocusChange);
        instructions.focusedProperty().removeListener(this::processTextAreaFocusChange);
        modifications.focusedProperty().removeListener(this::processTextAreaFocusChange);
        notes.focusedProperty().removeListener(this::processTextAreaFocusChange);
    }
    /**
     * Rebuilds the table in the iteration order of dr's ingredient set. Existing lines get a blank
     * unit name, the list is cleared and the view refreshed, then one IngredientLine is created
     * per entry. A null entry is logged, removed from the recipe, and ingredientIndex is reset to
     * the remaining count. Callers need this after any reorder or removal.
     */
    private void refreshIngredientTable() {
        iLines.forEach(i -> i.setUnitName(""));
        iLines.clear();
        ingredientTableView.refresh();
        Integer id           = null;
        IngredientData data  = null;
        Set<Map.Entry<Integer,IngredientData>>
                      entries = dr.getIngredientSet();
        for (Map.Entry<Integer,IngredientData> entry : entries) {
            id   = entry.getKey();
            data = entry.getValue();
            if (data != null) {
                iLines.add(IngredientLine.create(data));
            } else {
                // this shouldn't happen
                if (logger_c.isErrorEnabled()) { logger_c.error("Ingredient number {} is null (of {}) and has been removed", id, entries.size());}
                recipe.removeIngredient(id);
                ingredientIndex = dr.getIngredientCount();
            }
            
        }
        ingredientTableView.setItems(iLines);
    }
    @Override
    public DbVertex getMo()                                                   { return recipe; }
    @Override
    public void setMo(DbVertex mo)                                            { recipe = (Recipe) mo; }
    @Override
    public String getMoTitle()                                                { return Recipe.title_c; };
    @Override
    public EventType<AppEvent> getMoDescriptorChangedEvent()                  { return AppEvent.RECIPE_DESCRIPTOR_CHANGED; }    
    @Override
    public <D extends MoData> D getMoDataRequest()                            { return (D) dr; }    
    /**
     * Builds a new Recipe from the current descriptor and attaches dr, so the edited data goes
     * with the new vertex.
     */
    @Override
    public DbVertex createMo()                                                { Recipe r = Recipe.create(dr.getDescriptor());
                                                                                r.setDataRequest(dr); return r; }
    /**
     * Every accepted edit in the controller funnels through here. It sets dr's changed flag and
     * switches on the window's change indicator, but only after initialization.
     */
    @Override
    public void moChanged()                                                   {
                                                                                if (initialized) {
                                                                                                     dr.setChanged(Boolean.TRUE); flameOn();}
                                                                              }
    /**
     * False when no data request is bound.
     */
    @Override
    public Boolean isMoChanged()                                              { return dr != null && dr.isChanged(); }
    /**
     * With no data request the result is false. An unchanged request counts as valid without a
     * check, and only a changed one is validated, with notify passed through.
     */
    @Override
    public Boolean isMoValid(Boolean notify)                                  { Boolean valid = Boolean.FALSE;
                                                                                if (dr != null) 
                                                                                    if (dr.isChanged()) valid = dr.isValid(notify); else valid = Boolean.TRUE;
                                                                                return valid; }
    /**
     * launch(null) creates a fresh data request and opens a separate window for it; this window is
     * not affected.
     */
    @Override
    @FXML
    public void createMo(ActionEvent event) {
        try { launch(null); } catch (Exception e) { Utility.logException(e); }
    }
    /**
     * Discards the recipe with the flag FALSE and then closes the window. Exceptions are logged,
     * not rethrown.
     */
    @Override
    @FXML
    public void deleteMo(ActionEvent event) {
        try {
            if (recipe != null) recipe.discard(Boolean.FALSE);
            close();
        } catch (Exception e) { Utility.logException(e); }
    }
    @Override
    @FXML
    public void editMo(ActionEvent event) {
        logger_c.debug(TextI18n.getString("Development.UNIMPLEMENTED"));
    }
    /**
     * On success reset runs before close, so recipe is null inside close and close skips its own
     * save-or-rollback step. On failure the window stays open, and enflame is called when changes
     * are still pending.
     */
    @Override
    @FXML
    public void saveMo(ActionEvent event) {
        try { 
            Boolean success = this.saveNonKeyword(Boolean.TRUE, Boolean.FALSE);
            if (success) {
                reset();
                close();                    
            } else {
                // add logic to try and ping the user as to the problem
                if (isMoChanged()) enflame();
            }
        } catch (Exception e) { Utility.logException(e); }
    }

    /**
     * Shows a confirmation with three choices plus Cancel at the application screen's minimum x.
     * It posts a status note, warning or error depending on the choice and changes no recipe data.
     */
    public void undo(ActionEvent event) {
        try {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirmation Dialog with Custom Actions");
                alert.setHeaderText("Look, a Confirmation Dialog with Custom Actions");
                alert.setContentText("Choose your option.");
                
                ButtonType buttonTypeOne   = new ButtonType("One");
                ButtonType buttonTypeTwo   = new ButtonType("Two");
                ButtonType buttonTypeThree = new ButtonType("Three");
                ButtonType buttonTypeCancel= new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                
                alert.getButtonTypes().setAll(buttonTypeOne,buttonTypeTwo, buttonTypeThree,buttonTypeCancel);
                alert.setX(ControllerIf.getMinXAppScreen());
                
                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == buttonTypeOne){ ResourceManager.postStatusNote(TextI18n.getString("Fun.DONT_DO_THAT")); } 
                else if (result.get() == buttonTypeTwo) { ResourceManager.postStatusWarn(TextI18n.getString("Fun.ENCRYPTED_MELTDOWN")); } 
                else if (result.get() == buttonTypeThree) { ResourceManager.postStatusError(TextI18n.getString("Fun.BOMB_ACTIVATED")); } 
                else { ResourceManager.postStatusNote(TextI18n.getString("Fun.NORMALITY_RESTORED")); } 
        } catch (Exception e) { Utility.logException(e); }
    }

    ///
    /// CONTROLLER MANAGED CONTROLS
    ///
    @FXML
    public void editConversionProfile(ActionEvent event) {
        // Opens the profile editor with the recipe's current profile; nothing happens when no
        // recipe is bound.
        try {
            if (recipe != null) {
                ConversionProfile cp = recipe.getConversionProfile();
                ControllerConversionProfile.launch(cp);
            }
        } catch (Exception e) { Utility.logException(e); }
    }
    @FXML
    public void constructNutrition(ActionEvent event) {
        try {
            // The food query window opens only when recipe.isResident() is true; otherwise the
            // click is ignored.
            if (recipe != null && recipe.isResident())
                ControllerFoodQuery.launch(recipe);
        } catch (Exception e) { Utility.logException(e); }
    }
    @FXML
    public void viewRecipeCard(ActionEvent event) throws Exception {
        try {
            // Any exception is logged here, so despite the throws clause nothing is rethrown to
            // FXML.
            ControllerRecipeCard.launch(dr);
        } catch (Exception e) {Utility.logException(e); }
        
    }
    @FXML
    public void viewNutritionFacts(ActionEvent event) throws Exception {
        try {
            ControllerNutritionFacts.launch(dr);
        } catch (Exception e) {Utility.logException(e); }
        
    }
    @FXML
    public void viewSubstitutes(ActionEvent event) {
        try {
            viewSubstitutes(recipe);
        } catch (Exception e) {Utility.logException(e); }
    }
    /**
     * Opens the substitutes window only when the recipe has at least one substitute. The title is
     * built as " for " + Recipe.title_c + ", " + the descriptor. A null recipe or an empty
     * collection does nothing.
     */
    public static void viewSubstitutes(RecipeCoIf recipe) {
            if (recipe != null) {
                Collection<? extends Substitute> substitutes = recipe.getSubstitutes();
                if (substitutes.size() > 0) {
                    StringBuffer sbTitle = new StringBuffer(" for "); sbTitle.append(Recipe.title_c); sbTitle.append(", "); sbTitle.append(recipe.getDescriptor());
                    ControllerSubstitutes.launch(sbTitle.toString(), substitutes);
                }
            }
        
    }
    /**
     * Consuming a window close request stops JavaFX from closing the stage on its own; close()
     * then saves, unregisters and closes it.
     */
    @Override
    @FXML 
    public void close(Event event) {
        try { event.consume(); close(); } catch (Exception e) { Utility.logException(e); }
    }
    /**
     * A bound recipe is first marked for closure and then saved with the flags (FALSE, FALSE).
     * Success resets the controller, and failure rolls back. After that the window leaves
     * ResourceManager and the stock under its instance name, and the stock's last position is
     * reset once no recipe windows remain.
     */
    @Override
    public void close() {
        if (recipe != null) {
            dr.setMarkedForClosure(Boolean.TRUE);
            Boolean success = this.saveNonKeyword(Boolean.FALSE, Boolean.FALSE);
            if (success) reset(); else rollback();
        }
       removeFocusListeners();
       String instanceName = getInstanceName();
       ResourceManager.removeWindow(instanceName);
       stock.removeArtifact(instanceName);
        if (stock.artifactCount() == 0) stock.resetLast();
        reset();
        closeStage();
        
    }
    /**
     * Subscribes the single shared handler to six event families: database, food, keyword, keyword
     * descriptor, profile and recipe.
     */
    private static void addEventHandlersStatic() {
        Lighthouse lh = Lighthouse.getInstance();
        lh.addEventHandler(AppEvent.DATABASE_EVENT_TYPE, recipeEventHandler);
        lh.addEventHandler(AppEvent.FOOD_EVENT_TYPE, recipeEventHandler);
        lh.addEventHandler(AppEvent.KEYWORD_EVENT_TYPE, recipeEventHandler);
        lh.addEventHandler(AppEvent.KEYWORD_DESCRIPTOR_CHANGED, recipeEventHandler);
        lh.addEventHandler(AppEvent.PROFILE_EVENT_TYPE, recipeEventHandler);
        lh.addEventHandler(AppEvent.RECIPE_EVENT_TYPE, recipeEventHandler);
    }
    /**
     * Left empty because each instance is reached through the static handler.
     */
    @Override
    public void addEventHandlers() {
        
    }

    @Override
    public void removeEventHandlers() {
        
    }

    /**
     * One handler object is used for every registration, so all six event families arrive at
     * processEventStatic.
     */
    private static EventHandler<AppEvent> recipeEventHandler = ControllerRecipe::processEventStatic;
    /**
     * Events already marked processed for recipes are skipped entirely. Only a profile change is
     * handled at class level: for each changed ConversionProfile in the collection, the owners
     * that are Recipes are gathered and a RECIPES_CHANGED event is fired with them. The event is
     * then passed to the controller of every recipe in the stock, whether or not the class-level
     * step marked it.
     */
    private static void processEventStatic(AppEvent e) {
        EventType<? extends Event> eventType = e.getEventType();
            if (!e.isProcessed(ControllerEnum.Recipe_c)) {
                Collection<?> ms = e.getCollection();
                if (ms != null) {
                    if (logger_c.isDebugEnabled()) { logger_c.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size())); }
                    AppEventEnum type = AppEventEnum.get(eventType.getName());
                    switch (type) {
                        case ProfileChanged_c:
                            // map recipes affected
                            for (Object o : ms) {
                                if (ConversionProfile.class.isAssignableFrom(o.getClass())) {
                                    ConversionProfile changedCp = (ConversionProfile) o;
                                    if (changedCp != null) {
                                        // Only owners that are Recipe instances are kept; the
                                        // event is fired only when at least one such owner exists.
                                        List<Recipe> recipes = changedCp.getOwners().stream().filter(v -> v instanceof Recipe).map(v -> (Recipe) v).collect(Collectors.toList());
                                        if (!recipes.isEmpty()) ControllerIf.fireEvent(AppEvent.RECIPES_CHANGED, recipes);
                                    }
                                }
                            }
                            e.setProcessed(ControllerEnum.Recipe_c, true);
                            break;
                        default: break;
                    }
                }
                for (RecipeCoIf r : stock.getManaged()) {
                    // Null when no window is registered under the recipe's instance name; those
                    // recipes are skipped.
                    ControllerRecipe c = getController(r);
                    if (c != null) c.processEvent(e);
                }
                if (!e.isProcessed(ControllerEnum.Recipe_c) && logger_c.isDebugEnabled()) { logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType)); }
            }
    }
    /**
     * Routes one event by type. Each matching element of the collection is filtered by class and
     * passed to addData, updateData or removeData, and the event is then marked processed for
     * recipes. An event with no collection, or a type not listed, is ignored.
     */
    @Override
    public void processEvent(AppEvent e) {
        EventType<? extends Event> eventType = e.getEventType();
        Collection<?> ms = e.getCollection();
        if (ms != null) {
            if (logger_c.isDebugEnabled()) { logger_c.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size())); }
            AppEventEnum type = AppEventEnum.get(eventType.getName());
            switch (type) {
                case FoodRemoved_c:
                    ms.stream().filter(f -> Food.class.isAssignableFrom(f.getClass())).forEach(
                            f -> removeData((Object) f)); 
                    e.setProcessed(ControllerEnum.Recipe_c, true);
                    break;
                case KeywordAdded_c:
                    ms.stream().filter(k -> Keyword.class.isAssignableFrom(k.getClass())).forEach(
                            k -> addData(k)); // not sure this is necessary ... why not nec for vertices?
                    e.setProcessed(ControllerEnum.Recipe_c, true);
                    break;
                case KeywordChanged_c:
                    // TODO: instead, should cause keyword data to be reloaded
                    ms.stream().filter(k -> Keyword.class.isAssignableFrom(k.getClass())).forEach(
                            k -> updateData((Object) k));
                    e.setProcessed(ControllerEnum.Recipe_c, true);
                    break;
                case KeywordRemoved_c:
                    ms.stream().filter(k -> Keyword.class.isAssignableFrom(k.getClass())).forEach(
                            k -> removeData((Object) k));
                    e.setProcessed(ControllerEnum.Recipe_c, true);
                    break;
                case KeywordDescriptorChanged_c:
                    // Here the elements are WorkOrders, not keywords, so the WorkOrder overload of
                    // updateData is used.
                    ms.forEach((wo) -> {
                        if (WorkOrder.class.isAssignableFrom(wo.getClass())) updateData((WorkOrder) wo);
                    });
                    e.setProcessed(ControllerEnum.Recipe_c, true);
                    break;
                case ProfileAdded_c:
                case ProfilesChanged_c:
                    // An added or changed profile is forwarded to addData, where a
                    // ConversionProfile leads to a new compatibility query.
                    ms.forEach((p) -> {
                        if (Profiled.class.isAssignableFrom(p.getClass())) addData(p);
                    });
                    e.setProcessed(ControllerEnum.Recipe_c, true);
                    break;
                case ProfileRemoved_c:
                    ms.forEach((p) -> {
                        if (Profiled.class.isAssignableFrom(p.getClass())) removeData((Object) p);
                    });
                    e.setProcessed(ControllerEnum.Recipe_c, true);
                    break;
                case RecipeChanged_c:
                    ms.stream().filter(r -> Recipe.class.isAssignableFrom(r.getClass())).forEach(
                            r -> updateData((Object) r));
                    e.setProcessed(ControllerEnum.Recipe_c, true);
                    break;
                case RecipeRemoved_c:
                    ms.stream().filter(r -> Recipe.class.isAssignableFrom(r.getClass())).forEach(
                            r -> removeData((Object) r));
                    e.setProcessed(ControllerEnum.Recipe_c, true);
                    break;
                default:
                    // consume the event
            }
            
        }
    }

    
    /**
     * The second argument is the previous focus state, so true means the field has just lost
     * focus. A time is stored only when it parses to a number of zero or more that differs from
     * dr; otherwise the typed text is left alone. Yield and serving size go through helpers that
     * restore rejected text.
     */
    private void processTextFieldFocusChange(ObservableValue<? extends Boolean> observable, Boolean lostFocus, Boolean isNowFocused) {
        if(lostFocus && dr != null) {
            if (observable.equals(yieldTextField.focusedProperty())) 
                processYieldQuantity();
            else if (observable.equals(servingSizeTextField.focusedProperty())) 
                processServingSizeQuantity();
            else if (observable.equals(preparationTime.focusedProperty())) {
                Float quantity = Utility.toFloat(preparationTime.getText());
                if (quantity != null && quantity >= 0 && !quantity.equals(dr.getPreparationTime())) {
                    dr.setPreparationTime(quantity);
                    moChanged();
                }
            }
            else if (observable.equals(mixTime.focusedProperty())) {
                Float quantity = Utility.toFloat(mixTime.getText());
                if (quantity != null && quantity >= 0 && !quantity.equals(dr.getMixTime())) {
                    dr.setMixTime(quantity);
                    moChanged();
                }
            }
            else if (observable.equals(passiveTime.focusedProperty())) {
                Float quantity = Utility.toFloat(passiveTime.getText());
                if (quantity != null && quantity >= 0 && !quantity.equals(dr.getPassiveTime())) {
                    dr.setPassiveTime(quantity);
                    moChanged();
                }
            }
            else if (observable.equals(cookTime.focusedProperty())) {
                Float quantity = Utility.toFloat(cookTime.getText());
                if (quantity != null && quantity >= 0 && !quantity.equals(dr.getCookTime())) {
                    dr.setCookTime(quantity);
                    moChanged();
                }
            }
            else if (observable.equals(source.focusedProperty())) {
                // The comparison ignores case after chomping, so changing only the case of the
                // source is not saved. For example, "book" against a stored "Book" leaves dr
                // untouched.
                String enteredText = Utility.chomp(source.getText());
                if(!dr.getSource().equalsIgnoreCase(enteredText)) { dr.setSource(enteredText); moChanged(); }
            }
            else if (observable.equals(newLink.focusedProperty()))
                addReferenceLinkAction(null);
            else
                if (logger_c.isErrorEnabled()) logger_c.error("Called for unsupported javafx node: {} {} {}", observable, lostFocus, isNowFocused);
        }
    }

    /**
     * Same pattern for the four text areas: the text is chomped, compared with dr ignoring case,
     * and stored with moChanged only when it differs.
     */
    private void processTextAreaFocusChange(ObservableValue<? extends Boolean> observable, Boolean lostFocus, Boolean isNowFocused) {
        if(lostFocus && dr != null) {
            if (observable.equals(description.focusedProperty())) {
                String enteredText = Utility.chomp(description.getText());
                 if(!dr.getDescription().equalsIgnoreCase(enteredText)) { dr.setDescription(enteredText); moChanged(); }
            }
            else if (observable.equals(instructions.focusedProperty())) {
                String enteredText = Utility.chomp(instructions.getText());
                if(!dr.getInstructions().equalsIgnoreCase(enteredText)) { dr.setInstructions(enteredText); moChanged(); }
            }
            else if (observable.equals(modifications.focusedProperty())) {
                String enteredText = Utility.chomp(modifications.getText());
                if(!dr.getModifications().equalsIgnoreCase(enteredText)) { dr.setModifications(enteredText); moChanged(); }
            }
            else if (observable.equals(notes.focusedProperty())) {
                String enteredText = Utility.chomp(notes.getText());
                if(!dr.getNotes().equalsIgnoreCase(enteredText)) { dr.setNotes(enteredText); moChanged(); }
            }
            else {
                if (logger_c.isErrorEnabled()) logger_c.error("processTextAreaFocusChange called for unsupported javafx node: {} {} {}", observable, lostFocus, isNowFocused);
            } 
        }
    }
    /**
     * Enter is consumed. With Shift held, Enter appends the line separator. An empty entry
     * restores the stored value, and for yield also the factor label. Any other text is committed.
     * Escape restores the stored value, but for source without the capitalization used elsewhere.
     * Any IllegalArgumentException is logged.
     */
    private void processInputTextField(KeyEvent event) {
        TextField tf = (TextField) event.getSource();
        try {
            if (event.getCode() == KeyCode.ENTER) {
                String enteredText = Utility.chomp(tf.getText());
                event.consume();
                if (event.isShiftDown())
                    tf.appendText(Lit.eol_c);
                else if (enteredText.isEmpty()) {
                    if (tf == source) {
                        tf.setText(LanguageReference.capitalizeAll(dr.getSource())); 
                    } else if (tf == yieldTextField) { 
                        tf.setText(dr.getYieldAsFloat().toString());
                        yieldFactor.setText(dr.getYieldFactorText(Boolean.TRUE));
                    } else if (tf == servingSizeTextField) { 
                        tf.setText(dr.getServingSizeAsFloat().toString());
                    } 
                } else { // UPDATE THE DATA
                    if (tf == source) {                      
                        if(!dr.getSource().equalsIgnoreCase(enteredText)) { dr.setSource(enteredText); moChanged(); }
                    } else if (tf == yieldTextField) {                     
                        processYieldQuantity();                  
                    } else if (tf == servingSizeTextField) {                      
                        processServingSizeQuantity();                       
                    }
                }
            } else if (event.getCode() == KeyCode.ESCAPE) {
                                if (tf == source) {
                    tf.setText(dr.getSource()); 
                } else if (tf == yieldTextField) { 
                    tf.setText(dr.getYieldAsFloat().toString());
                } else if (tf == servingSizeTextField) { 
                    tf.setText(dr.getServingSizeAsFloat().toString());
                }
            }
        } catch (IllegalArgumentException e) {
            Utility.logException(e);
        }
    }
    /**
     * Enter commits the text area's content to dr, and Shift+Enter appends the system line
     * separator. Tab is left alone, and Escape restores the stored text.
     */
    private void processInputTextArea(KeyEvent event) {
        TextArea ta = (TextArea) event.getSource();
        String eol  = System.getProperty("line.separator");
        try {
            if (event.getCode() == KeyCode.ENTER) {
                String enteredText = Utility.chomp(ta.getText());
                event.consume();
                if (event.isShiftDown())
                    ta.appendText(eol);
                else { 
                    if (ta == description) {
                        if(!dr.getDescription().equalsIgnoreCase(enteredText)) { dr.setDescription(enteredText); moChanged(); }
                    } else if (ta == instructions) { 
                        if(!dr.getInstructions().equalsIgnoreCase(enteredText)) { dr.setInstructions(enteredText); moChanged(); }
                    } else if (ta == modifications) { 
                        if(!dr.getModifications().equalsIgnoreCase(enteredText)) { dr.setModifications(enteredText); moChanged(); }
                    } else if (ta == notes) {
                        if(!dr.getNotes().equalsIgnoreCase(enteredText)) { dr.setNotes(enteredText); moChanged(); }
                    }
                }
            } else if (event.getCode() == KeyCode.TAB) { 
                // TAB is ignored
            } else if (event.getCode() == KeyCode.ESCAPE) {
                if (ta == description)
                    ta.setText(dr.getDescription());
                else if (ta == instructions)
                    ta.setText(dr.getInstructions());
                else if (ta == modifications)
                    ta.setText(dr.getModifications());
                else if (ta == notes)
                    ta.setText(dr.getNotes());
                } 
        } catch (IllegalArgumentException e) {
            Utility.logException(e);
        }
    }
    /**
     * Example: text "2.5" with a stored yield of 2.0 calls updateYieldQuantity(2.5), refreshes the
     * factor label and marks the recipe changed. A negative value, text that does not parse, or
     * the same value puts the stored yield back into the field.
     */
    private void processYieldQuantity() {
        Float quantity = Utility.toFloat(yieldTextField.getText());
        if (quantity != null && quantity >= 0 && !dr.getYieldAsFloat().equals(quantity)) {
            dr.updateYieldQuantity(quantity);
            yieldFactor.setText(dr.getYieldFactorText(Boolean.TRUE));
            moChanged();
        } else yieldTextField.setText(dr.getYieldAsFloat().toString());
    }
    /**
     * Same rule as the yield: the value is accepted only when it is non-negative and differs from
     * the stored one; otherwise the stored serving size is shown again.
     */
    private void processServingSizeQuantity() {
        Float quantity = Utility.toFloat(servingSizeTextField.getText());
        if (quantity != null && quantity >= 0 && !dr.getServingSizeAsFloat().equals(quantity)) {
            dr.updateServingSizeQuantity(quantity);
            moChanged();
        } else servingSizeTextField.setText(dr.getServingSizeAsFloat().toString());

    }
    /**
     * Blank selections are ignored. When dr.updateTimeUnit reports a change, the four time fields
     * are re-read from dr so they show dr's values in the new unit. The method returns true in
     * every case.
     */
    private Boolean processTimeUnitSelection(String descriptor) {
        Boolean success = true;
        if (Strings.isNotBlank(descriptor)) {
            if (dr.updateTimeUnit(descriptor)) {
                preparationTime.setText(dr.getPreparationTime().toString());
                mixTime.setText(dr.getMixTime().toString());
                passiveTime.setText(dr.getPassiveTime().toString());
                cookTime.setText(dr.getCookTime().toString());
                moChanged();
            }
        }
        return success;
    }
    /**
     * A null descriptor resets the yield. Otherwise a new amount is built from the field text and
     * the unit, with an empty unit name becoming "UNITLESS". The factor label and the profile
     * query are then refreshed. moChanged runs on both paths.
     */
    private Boolean processYieldUnitSelection(String descriptor) {
        Boolean success = true;
        if (descriptor == null) {
            dr.resetYield();
        } else {
            dr.setYield(AmountFactory.createAmount(yieldTextField.getText(), (descriptor.isEmpty()?"UNITLESS":descriptor)));
            yieldFactor.setText(dr.getYieldFactorText(Boolean.TRUE));
            this.queryConversionProfile(new ActionEvent());
        }
        
        moChanged();
        return success;
    }
    /**
     * Mirrors the yield handler, but has no factor label to refresh.
     */
    private Boolean processServingSizeUnitSelection(String descriptor) {
        Boolean success = true;
        if (descriptor == null) {
            dr.resetServingSize();
        } else {
            dr.setServingSize(AmountFactory.createAmount(servingSizeTextField.getText(), (descriptor.isEmpty()?"UNITLESS":descriptor)));
            this.queryConversionProfile(new ActionEvent());
        }
        moChanged();
        return success;
    }
    /**
     * Only the rating box writes to dr: a blank value resets the rating and any other value sets
     * it. moChanged is still called for any SearchableComboBox source.
     */
    private Boolean processRatingSelection(Control comboBox, String value) {
       Boolean success = Boolean.TRUE;
       if (logger_c.isTraceEnabled()) { logger_c.trace("comboBox.id = {}, value = {}", comboBox.getId(), value); }
       if (comboBox instanceof SearchableComboBox<?> scb) {
            if (scb == ratingComboBox)
                if (Strings.isBlank(value))                       dr.resetRating();
                else                                              dr.setRating(value);
            moChanged();
        }
        return success;
    }
    /**
     * Only additions and removals reach dr: removed tags are taken out first, then added ones are
     * put in, and each such change calls moChanged. Permutations and updates are only traced. One
     * call can carry several sub-changes, and all are walked with next().
     */
    @SuppressWarnings("unchecked")
    private <T extends Tag> Boolean processTagSelection(ListChangeListener.Change<T> change) {
        Boolean success = Boolean.TRUE;
        while (change.next()) {            
            if (logger_c.isTraceEnabled()) { logger_c.trace("comboBox.id = {}, source list = {}, change = {}", custom.getId(), change.getList(), change); }
            if (change.wasPermutated()) {
                if (logger_c.isTraceEnabled()) { logger_c.trace("Permutated: comboBox.id = {}, source list = {}, change = {}, from = {}, to = {}", custom.getId(), change.getList(), change, change.getFrom(), change.getTo()); }
                for (int i = change.getFrom(); i < change.getTo(); i++) {
                  //permutate
                }
            }
            else if (change.wasUpdated()) {
                if (logger_c.isTraceEnabled()) { logger_c.trace("Updated: comboBox.id = {}, source list = {}, change = {}, from = {}, to = {}", custom.getId(), change.getList(), change, change.getFrom(), change.getTo()); }
                for (int i = change.getFrom(); i < change.getTo(); i++) {
                  //update item
                }
            }
            else if (change.wasAdded() || change.wasRemoved()) {
                change.getRemoved().forEach(t -> dr.remove(t));
                change.getAddedSubList().forEach(t -> dr.add(t));
                moChanged();
            }
        }
        return success;
    }
    /**
     * A descriptor with no matching profile clears dr's profile. A match stores its descriptor,
     * updates the status label and refreshes the yield-factor text with FALSE. Null descriptors
     * are ignored.
     */
    private Boolean processCpCbSelection(String descriptor) {
       Boolean success = false;
       if (descriptor != null) {
           ConversionProfile cp = ConversionProfile.get(descriptor);
           if (cp == null)
               dr.setConversionProfileDescriptor(null);
           else {
               dr.setConversionProfileDescriptor(cp.getDescriptor());
               conversionProfileStatusLabel.setText(cp == null? noConversionProfile_c : cp.getDescriptor());
               yieldFactor.setText(dr.getYieldFactorText(Boolean.FALSE));
           }
           moChanged();
       }
       return success;
    }
    /**
     * Does nothing when nothing is set; the status text and the clear button are refreshed either
     * way.
     */
    @FXML
    public void clearNutrition(ActionEvent event) {
        if (dr.getNutrition() != null) {
            dr.setNutrition(null);
            moChanged();
        }
        initializeNutritionData();
    }
    /**
     * Enter adds a parseable URL, refreshes the links and clears the field. Text that does not
     * parse stays in place. Escape and Tab clear the field, and other keys are only logged.
     */
    public void processNewLinkInput(KeyEvent event) {
        TextField tf = (TextField) event.getSource();
        if (event.getCode() == KeyCode.ENTER) {
            event.consume();
            if (tf.getText().isEmpty())
                tf.clear();
            else {
                URL url = Utility.toUrl(tf.getText());
                if (url != null) {
                    tf.clear();
                    dr.addUrl(url);
                    refreshReferenceLinks();
                }
            }
        } else if (event.getCode() == KeyCode.ESCAPE || event.getCode() == KeyCode.TAB) {
            tf.clear();
        } else
            if (logger_c.isDebugEnabled()) logger_c.debug("Ignored descriptor key event: {}", event);
    }
    /**
     * Updates the Conversion Profile controls based on whether the recipe
     * yield and serving size units are compatible for portion calculations.
     * @param event that initiated this action
     */
    @FXML
    private void queryConversionProfile(ActionEvent event)  {
        // When both the serving size and the yield factor are compatible, the profile label and
        // combo box are hidden. Otherwise a profile is needed, and the unit names it has to cover
        // are collected below.
        Boolean compatibleServingSize = dr.isPortionCompatible();
        Boolean compatibleYieldFactor = dr.isYieldFactorCompatible();
        if (logger_c.isDebugEnabled()) { logger_c.debug("compatible: servingSize|yield = {}, yield|unprepared = {}", compatibleServingSize, compatibleYieldFactor); }
        if (compatibleServingSize && compatibleYieldFactor) {
            unitCompatibilityLabel.setText("Compatible");
            conversionProfileStatusLabel.setVisible(false);
            conversionProfileComboBox.setVisible(false);
        } else {
            ObservableList<String> compatibleCps = FXCollections.observableArrayList();
            // The yield unit is always included. The serving-size unit is added when portions are
            // incompatible, and the unprepared-yield unit when the yield factor is incompatible.
            // Example: a yield in cups and a serving in grams gives [cup, gram] when only portions
            // are incompatible.
            LinkedList<String> unitNamesToMatch = new LinkedList<>(Arrays.asList(dr.getYieldUnitName()));
            if (!compatibleServingSize) {
                unitNamesToMatch.add(dr.getServingSizeUnitName());
            }
            if (!compatibleYieldFactor) {
                Amount yieldUnprepared = dr.getYieldUnprepared();
                if (yieldUnprepared != null) unitNamesToMatch.add(yieldUnprepared.getUnitName());
            }
            compatibleCps = ConversionProfile.getDisplayable(unitNamesToMatch);
            this.setConversionProfileStatus(compatibleCps);
            int cpCount = compatibleCps.size();
            // With no profile covering those units, dr's profile descriptor is cleared so no stale
            // choice stays in place.
            if (cpCount == 0) {
                dr.setConversionProfileDescriptor(null);
                // TODO: figure out update of UOM with CP change
            }
            if (logger_c.isDebugEnabled()) { logger_c.debug("unitNamesToMatch = {}, cpCount = {}", unitNamesToMatch, cpCount); }
        }
    }
    
    /**
     * Fills the combo box with the compatible profiles and sets the labels. Zero profiles gives
     * "Incompatible". Otherwise the label reads "Convertible" when yield and serving units convert
     * directly and "Convertible via:" when they don't, and dr's current profile is preselected if
     * it is in the list. It returns the descriptor shown, or the no-profile text.
     */
    private String setConversionProfileStatus(ObservableList<String> compatibleCps) {
        String userDescriptor = noConversionProfile_c;
        conversionProfileComboBox.setItems(compatibleCps);
        Integer compatibleCpCount = compatibleCps.size();
        if (compatibleCpCount == 0) { // there are no compatible conversion profiles
            unitCompatibilityLabel.setText("Incompatible");
        } else {
            if (UnitHelper.isCompatible(dr.getYieldUnit(), dr.getServingSizeUnit()))
                unitCompatibilityLabel.setText("Convertible");
            else
                unitCompatibilityLabel.setText("Convertible via:");
            ConversionProfile cp = dr.getConversionProfile();
            if (cp != null) {
                userDescriptor = cp.getDescriptor();
            }
            if (compatibleCps.contains(userDescriptor) && cp != null) {
                conversionProfileComboBox.getSelectionModel().select(userDescriptor);
            }
        }
        conversionProfileStatusLabel.setText(userDescriptor);
        conversionProfileStatusLabel.setVisible(true);
        conversionProfileComboBox.setVisible(true);
        return userDescriptor;
    }
    //===== REFERENCE LINKS METHODS
    @FXML
    private void addReferenceLinkAction(ActionEvent event) {
        try {
            String urlText = newLink.getText().strip();
            if (Strings.isNotBlank(urlText)) {
                Utility.UrlDisposition disp = Utility.validateUrl(urlText,"http://");
                Boolean valid     = disp.valid();
                String resource  = disp.resource();
                if (valid) {
                    URL url = Utility.toUrlEx(resource);
                    if (url != null) {
                        newLink.clear();
                        dr.addUrl(url);
                        refreshReferenceLinks();
                    }
                } else {
                    String msg = MessageFormat.format(TextI18n.getString("Controller.INVALID_URL"), urlText);
                    ResourceManager.postStatusError(msg);
                }
            }
        }
        catch (Exception e) {Utility.logException(e);}
    }
    @FXML
    public void removeReferenceLinkAction(ActionEvent event) {
        try {
            // The clicked button is found by identity in referenceLinks, and its position is the
            // URL index removed from dr. Example: the second button removes URL 1. With no URLs
            // stored, the mismatch is logged instead.
            Integer positionToGhost = dr.getUrlCount()-1;
            if (positionToGhost >= 0) {
                Button buttonSelected = (Button) event.getSource();
                Integer i = 0, indexToRemove = 0;
                ListIterator<ReferenceLink> it = referenceLinks.listIterator(i);
                while (it.hasNext()) {
                    if (it.next().button() == buttonSelected) {
                        indexToRemove = i;
                        break;
                    }
                    i++;
                }
                dr.removeUrl(indexToRemove);
                refreshReferenceLinks();
            } else {
                // TODO: decide on handling of errors like this against all managed Dbs
                if (logger_c.isErrorEnabled()) logger_c.error("Unsynchronized hyperlink value and removal button: URL sequence={}", dr.getUrls());
            }
  
        } catch (Exception e) {Utility.logException(e);}
    }
    /**
     * Slot i shows dr.getUrlString(i). An empty string blanks the hyperlink and hides its remove
     * button. Only the first three URLs have slots. The closing moChanged does nothing during
     * initialization.
     */
    private void refreshReferenceLinks() {
        Integer i = 0;
        for (ReferenceLink rf : referenceLinks) {
            Button    button    = rf.button();
            Hyperlink hyperlink = rf.hyperlink();
            String    url       = dr.getUrlString(i);
            if (url.isEmpty()) {
                hyperlink.setText("");
                button.setVisible(false);
            } else {
                hyperlink.setText(url);
                button.setVisible(true);
            }
            i++;
        }
        this.moChanged();
    }
    // ==== INGREDIENT METHODS
    @FXML
    private void addIngredientKey(KeyEvent event) {
        // Shares addIngredient with the add button.
        this.addIngredient();
    }
    @FXML
    public void addIngredientAction(ActionEvent event) {
        this.addIngredient();
    }
    /**
     * The entry text is cleared first and then split on newlines, and each line goes to
     * IngredientData.create on its own. For example, two lines give two attempts. Each parsed line
     * is added to dr, appended to the table, scrolled into view and marked as changed. A line that
     * does not parse posts a status note naming it and does not stop the rest.
     */
    @FXML
    private void addIngredient() {
        try {
             IngredientData iData = null;
             String ingredientBlob = ingredientText.getText();
             ingredientText.clear();
             String[] ingredientLines = ingredientBlob.split("\\n");
             for (String ingredientLine : ingredientLines) {
                iData = IngredientData.create(ingredientLine);
                if (iData != null) {
                    ingredientIndex++;
                    dr.addIngredient(iData);
                    IngredientLine iLine = IngredientLine.create(iData);
                    iLines.add(iLine);
                    ingredientTableView.scrollTo(iLine);
                    moChanged();
                } else {
                    ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("ControllerRecipe.UNPARSABLE_INGREDIENT"), ingredientLine));
                }
                 
             }

            
        } catch (Exception e) { Utility.logException(e); }
    }
    /**
     * For the given row, an IngredientLine backed by IngredientData gets its displayed edible
     * descriptor refreshed from the ingredient's edible. The local dr here is the line's request
     * and hides the field of the same name.
     */
    @Override
    public void update(TableView<EdibleLineIf<?,?>> tableView, int rowNumber) {
        if (tableView != null) {
            EdibleLineIf<?,?> eLine       = tableView.getItems().get(rowNumber);
            if (eLine instanceof IngredientLine iLine) {
                DataRequestIf dr      = iLine.getDataRequest(); // is it an IngredientData?            
                if (dr instanceof IngredientData) {
                    iLine.setEdibleDescriptor(iLine.getIngredient().getEdible().getDescriptor());
                }
            }
        }
    }
    /**
     * The new text is split into tokens, and characters outside the A–z range are stripped from
     * each one. Tokens that keep more than one character are capitalized, kept in an ordered set
     * and joined with ", " for display. For example, a token "red," becomes "Red". The ingredient
     * is updated only when the set differs from its stored varieties, and the table is refreshed
     * in every case.
     */
    private void processVarietyCellEdit(TableColumn.CellEditEvent<IngredientLine, String> t) {
      int rowNumber = t.getTablePosition().getRow();
      String varietyText      = t.getNewValue();
      LinkedHashSet<String> newVarietySet = new LinkedHashSet<>();
      StringBuilder    words  = new StringBuilder();
      Boolean          firstWord = true;
      Matcher m = RegExp.patternWhitespaceSeparatedTokens_c.matcher(varietyText);
      while (m.find()) {          
          for (int i = 1; i <= m.groupCount(); i++) {
              if (logger_c.isDebugEnabled()) { logger_c.debug("matched text: {} match start: {} match end: {}", m.group(i), m.start(i), m.end(i)); };
              String word = m.group(i).replaceAll("[^A-z]",""); // strip characters outside the letter range
              if (word.length() > 1) { // filter single letters ... should be an option
                  word = LanguageReference.capitalize(word);
                  newVarietySet.add(word);
                  if (firstWord) {
                      words.append(word);
                      firstWord = false;
                  } else {
                      words.append(", "+word);
                  }
                }
            }
        }
        IngredientLine iLine = t.getTableView().getItems().get(rowNumber);
        if (!newVarietySet.equals(iLine.getIngredient().getVarieties())) {
            iLine.setVarieties(words.toString());
            iLine.getIngredient().setVarieties(newVarietySet);
            moChanged();
        }
        t.getTableView().refresh();
    }
    /**
     * Callback for the checkbox cell: given a row index, it returns the row's optional property
     * for the checkbox to show. It also copies the line's flag into the ingredient when the two
     * differ and the row is within dr's ingredient count.
     */
    private ObservableValue<Boolean> processOptionalCellEdit(Integer rowNumber) {
        
        IngredientLine iLine = iLines.get(rowNumber);
        if (rowNumber < dr.getIngredientCount()) {
            Boolean opt = iLine.getOptional();
            if (!opt.equals(iLine.getIngredient().getOptional())) { 
                iLine.getIngredient().setOptional(opt);
                this.moChanged();
            }
        }
        return iLine.optionalProperty();
    }

    /**
     * A null row means a keyboard-driven snapshot, and a non-empty row means a click on a real
     * line; clicks on empty filler rows keep the previous snapshot. The indices are copied so
     * later selection changes don't alter them.
     */
    private void snapshotSelection(TableRow<IngredientLine> row) {
        if (row == null || !row.isEmpty()) {
            lastSelectedIndices = new LinkedList<>(ingredientTableView.getSelectionModel().getSelectedIndices());
            if (logger_c.isDebugEnabled()) { logger_c.debug("lastSelectedIndices(0-based) = {}", lastSelectedIndices); }
        }
    }
    /**
     * Builds each table row with three behaviours: a primary click snapshots the selection, a
     * context menu applies a style stage, and a listener on the row item's stage switches the
     * row's pseudo-class.
     */
    private TableRow<IngredientLine> processIngredientTableViewRowEvent(TableView<IngredientLine> tv) {
        TableRow<IngredientLine> row = new TableRow<>();
        row.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                snapshotSelection(row);
            }
        });
        ContextMenu menu = new ContextMenu();
        contextMenuItemStageMap.keySet().forEach(option -> {
            MenuItem mItem = new MenuItem(option);
            menu.getItems().add(mItem);
            mItem.setOnAction((e) -> {
                Object eventSource = e.getSource();
                if (eventSource instanceof MenuItem mi) {
                    String selection = mi.getText();
                    Integer stage    = contextMenuItemStageMap.get(selection);
                    // Every selected line gets the stage on both the display line and its data
                    // request, so the choice is saved. The selection is then cleared.
                    ingredientTableView.getSelectionModel().getSelectedItems().forEach(iLine -> { iLine.setStage(stage); iLine.getDataRequest().setStage(stage); moChanged();});
                    ingredientTableView.getSelectionModel().clearSelection();
                }
            });
        });
        row.setContextMenu(menu);
        // An empty row reports stage 1. When the stage changes, the old stage's pseudo-class is
        // removed and the new one applied; stages with no entry in pseudoClassMap are skipped.
        row.itemProperty().flatMap(IngredientLine::stageProperty).orElse(1).addListener((obs, oldValue, newValue) -> {
            int index = row.getIndex();
            if (index > -1) {
                PseudoClass pc = null;
                if ((pc =  pseudoClassMap.get(oldValue)) != null) { row.pseudoClassStateChanged(pc, false); }
                if ((pc =  pseudoClassMap.get(newValue)) != null) { row.pseudoClassStateChanged(pc, true);  }
            }
        });
        

        return row;
    }
    /**
     * Ctrl+Up and Ctrl+Down move the snapshotted rows in dr, and Delete removes every selected
     * line using a copy of the selection. Any key pressed without Ctrl takes a fresh selection
     * snapshot.
     */
    private void processIngredientTableViewKeyEvent(KeyEvent event) {
        boolean moved = false;
        ObservableList<IngredientLine> lines = ingredientTableView.getItems();
        int lineCount = lines.size();
        KeyCode key = event.getCode();
        if (key == KeyCode.DOWN) {
            // allMatch stops at the first move that does not return TRUE, so later rows stay where
            // they are and moved stays false; the table is then not rebuilt.
            if (event.isControlDown() && !lastSelectedIndices.isEmpty()) {
                // the order has to be reversed so that movement does not cause collisions of desired moves when resorting
                moved = lastSelectedIndices.reversed().stream()
                            .map(i -> ingredientTableView.getItems().get(i).getIngredient())
                            .allMatch(iData -> dr.moveIngredient(iData, true) == Boolean.TRUE);
            }
        } else if (key == KeyCode.UP) {
            if (event.isControlDown() && !lastSelectedIndices.isEmpty()) {
                moved = lastSelectedIndices.stream()
                            .map(i -> ingredientTableView.getItems().get(i).getIngredient())
                            .allMatch(iData -> dr.moveIngredient(iData, false) == Boolean.TRUE);
            }
        } else if (key == KeyCode.DELETE) {
            (new LinkedList<>(ingredientTableView.getSelectionModel().getSelectedItems())).forEach(iLine -> discardIngredient(iLine));
        }
        if (event.isControlDown()) {
            if (moved) {
                if (key == KeyCode.DOWN) {
                    // The indices follow the rows: with 5 lines, [1, 3] moved down become [2, 4],
                    // and with the same lines, [0, 2] moved up become [1]. Indices pushed past
                    // either end are dropped.
                    lastSelectedIndices = lastSelectedIndices.stream().map(i -> i+1).filter(i -> i < lineCount).collect(Collectors.toList());
                } else if (key == KeyCode.UP) {
                    lastSelectedIndices = lastSelectedIndices.stream().map(i -> i-1).filter(i -> i >= 0).collect(Collectors.toList());
                }
                this.refreshIngredientTable();
                moChanged();
                int count = lastSelectedIndices.size();
                int[] is = new int[count];
                for (int i = 0; i < count; i++) { is[i] = lastSelectedIndices.get(i).intValue(); }
                if (is.length > 0) {
                    // The table is rebuilt and the moved rows are selected again, so the user can
                    // keep moving them. The snapshot then refers to the selection model's index
                    // list.
                    ingredientTableView.getSelectionModel().selectIndices(is[0],is);
                    lastSelectedIndices = ingredientTableView.getSelectionModel().getSelectedIndices();
                }
            }
        } else
            snapshotSelection(null);
    }
    
    @FXML
    public void addInstructions(ActionEvent event) {
        try {
            // Stores the raw area text without chomping and does not call moChanged.
            dr.setInstructions(instructions.getText());
        } catch (Exception e) { Utility.logException(e); }
    }
    @FXML
    public void addModifications(ActionEvent event) {
        try {
            dr.setModifications(modifications.getText());
        } catch (Exception e) {Utility.logException(e); }
    }
    @FXML
    public void addNotes(ActionEvent event) {
        try {
            dr.setNotes(notes.getText());
        } catch (Exception e) {Utility.logException(e); }
    }

    @Override
    public String getHelpReference() {
        return "#Recipe Panel";
    }
    @Override
    public String getResourceName() {
        return resourceName();
    }

    @Override
    @FXML
    public void help(ActionEvent event) {
        ControllerHelp.launch(this.getHelpReference());
    }

    /**
     * A new ConversionProfile leads to a fresh compatibility query. A rating keyword reloads and
     * sorts the rating items, then reselects dr's rating. The result is TRUE only for these
     * handled cases; other keyword types are ignored.
     */
    @Override
    public <M> Boolean addData(M m) {
        Boolean success = Boolean.FALSE;
        if (m instanceof ConversionProfile) { // a conversion profile has been added
            this.queryConversionProfile(null);
            success = Boolean.TRUE;
        } else if (m instanceof Keyword k) {
            KeywordEnum type = KeywordEnum.get(k.getClass().getName());
            if (type != null) {
                switch (type) {
                    case Rating_c:
                        ratingComboBox.getItems().setAll(Rating.getSelectableValues());
                        ratingComboBox.getItems().sort(null);
                        if (dr != null) {
                            ratingComboBox.getSelectionModel().select(dr.getRatingPresentable(Boolean.valueOf(false)));
                            success = Boolean.TRUE;
                        }
                        break;
                    default: break; // consume event with no action
                }
            }
        }
        return success;
    }

    @Override
    public <M> Boolean updateData(M m) {
        Boolean success = Boolean.FALSE;
        if (m instanceof Keyword k) {
            if (k instanceof Rating) {
                this.initializeRatingComboBox(); // TODO: this should be selective
                success = Boolean.TRUE;
            }
        } else if (m instanceof Recipe) {
            this.refreshNutritionData();
            success = Boolean.TRUE;
        }

        return success;
    }

    /**
     * Reacts to something being deleted elsewhere. A removed profile is taken off the combo box,
     * and when it was the one shown, dr's profile is cleared. A food or food unit removes the
     * ingredient lines that use it. A rating keyword reloads the box. A recipe closes this window
     * if it is this recipe, and otherwise removes the lines that use it.
     */
    @Override
    public <M> Boolean removeData(M m) { // remove data in eliminated controlled items
        Boolean success = Boolean.FALSE;
        if (m instanceof ConversionProfile cp) {
            String descriptor = cp.getDescriptor();
            conversionProfileComboBox.getSelectionModel().clearSelection();
            // The item is removed on a later event-loop pass, after the selection has been
            // cleared.
            Platform.runLater( () -> conversionProfileComboBox.getItems().remove(descriptor));
            if (conversionProfileStatusLabel.getText().equalsIgnoreCase(descriptor)) {
                conversionProfileStatusLabel.setText(noConversionProfile_c);
                dr.setConversionProfileDescriptor(null);
                moChanged();
                success = Boolean.TRUE;
            }
        } else if (m instanceof Food f) { // remove any ingredients that are f
            discardIngredient(f);
        } else if (m instanceof Keyword k) {
            KeywordEnum type = KeywordEnum.get(k.getClass().getName());
            if (type != null) {
                switch (type) {
                    case Rating_c:
                        ratingComboBox.getItems().setAll(Rating.getSelectableValues());
                        if (dr != null) {
                            ratingComboBox.getSelectionModel().select(dr.getRatingPresentable(Boolean.valueOf(false)));
                            success = Boolean.TRUE;
                        }
                        break;
                    case FoodUnit_c: // TODO: let me think about this as for most units, it should be allowable ... unless we want to catagorize units by role
                        discardIngredient((FoodUnit)k);
                        break;
                    default: // consume event with no action
                }
            }
            
        } else if (m instanceof Recipe r) {
            // if selected -- removed via discardIngredient in data
            // if saved as ingredient -- removed via discardIngredient in data
            // if referenced in undo stack ... we can drop this
            if ( recipe != null && r.equals(recipe) ) {
                this.reset();
                this.close();
            } else {
                discardIngredient(r); // TODO: [hack] bug in picker that does not pick up change in recipe
            }
        }
        return success;
    }

    /**
     * Refreshes ingredient data when the keyword in a work order changes. The work order's object
     * is taken as a Keyword, and only known keyword classes are handled. Attribute keywords update
     * dr's ingredients. Every known type then rebuilds the table.
     */
    @Override
    public Boolean updateData(WorkOrder workOrder) {
        Boolean success = Boolean.FALSE;
        Keyword keyword = (Keyword) workOrder.getObject();
        if (keyword != null && KeywordEnum.contains(keyword.getClass())) {
            KeywordEnum type = KeywordEnum.get(keyword.getClass().getName());
            switch (type) {
                case Attribute_c: // some of our ingredient attributes may have been changed, updated or removed
                    // TODO: attributes could be handled by background coloring keyed from book to background
                    // and old_attibutes[]; then, when changed, per row, add/remove background fill for each features
                    dr.updateIngredients(workOrder);
                    success = Boolean.TRUE;
                    break;
                default:
            }
            this.refreshIngredientTable();
        }
        return success;
    }
    /**
     * Iterates over a copy because each removal rebuilds the table's list. Only non-recipe lines
     * whose edible descriptor equals the food's descriptor are removed. The result holds the last
     * removal's outcome and stays FALSE when nothing matched.
     */
    private Boolean discardIngredient(Food food) {
        Boolean success = Boolean.FALSE;
        for (IngredientLine l : new LinkedList<IngredientLine>(ingredientTableView.getItems())) {
            if (!l.isRecipe() && food.getDescriptor().equals(l.getEdibleDescriptor())) {
                success = discardIngredient(l.getIngredient());
            }
        }
        return success;
    }
    /**
     * Removes every line whose unit name equals the unit's descriptor, iterating over a copy for
     * the same reason.
     */
    private Boolean discardIngredient(FoodUnit fu) {
        Boolean success = Boolean.FALSE;
        for (IngredientLine l : new LinkedList<IngredientLine>(ingredientTableView.getItems())) {
            if (fu.getDescriptor().equals(l.getUnitName())) {
                success = discardIngredient(l.getIngredient());
            }
        }
        return success;
    }
    /**
     * Like the food overload, but matches only lines that refer to a recipe.
     */
    private Boolean discardIngredient(RecipeCoIf recipe) {
        Boolean success = Boolean.FALSE;
        for (IngredientLine l : new LinkedList<IngredientLine>(ingredientTableView.getItems())) {
            if (l.isRecipe() && recipe.getDescriptor().equals(l.getEdibleDescriptor())) {
                success = discardIngredient(l.getIngredient());
            }
        }
        return success;
    }
    /**
     * Negative row numbers are ignored; a row past the end of iLines throws.
     */
    private Boolean discardIngredient(Integer rowNumber) {
        Boolean success = Boolean.FALSE;
        if (rowNumber >= 0) {
            IngredientData ingredient = iLines.get(rowNumber).getIngredient();           
            success = discardIngredient(ingredient);
        }
        return success;
    }
    private Boolean discardIngredient(IngredientLine iLine) {
        Boolean success = Boolean.FALSE;
        if (iLine != null) {
            IngredientData ingredient = iLine.getIngredient();
            success = discardIngredient(ingredient);
        }
        return success;
    }
    /**
     * All removals end here. The ingredient is taken out of dr, ingredientIndex is reset to the
     * remaining count, and the whole table is rebuilt before the change is flagged.
     */
    private Boolean discardIngredient(IngredientData ingredient) {
        Boolean success = Boolean.FALSE;
        if (ingredient != null) {
            dr.removeIngredient(ingredient);
            ingredientIndex = dr.getIngredientCount();
            this.refreshIngredientTable(); // could potentially be slow for large tables
            moChanged();
            success = Boolean.TRUE;
        }
        return success;        
    }
    //== FXML
    /**
     * FXML link back to the root node.
     */
    @FXML private  Parent                                recipeRootPane;
    @FXML private  SplitPane                             splitPane;

    @FXML private  Menu                                  recipeMenu;
    @FXML private  MenuItem                              closeMenuItem;
    @FXML private  MenuItem                              editCpMenuItem;
    @FXML private  Button                                addRecipeButton;
    @FXML private  Button                                saveRecipeButton;
    @FXML private  Button                                undoButton;
    @FXML private  Button                                viewRecipeCardButton;
    @FXML private  Button                                viewNutritionFactsButton;
    
    @FXML private  Tab                                   descriptionTab;
    @FXML private  AnchorPane                            descriptionPane;
    @FXML private  Accordion                             descriptionAccordian;
    @FXML private  TitledPane                            aboutThatPane;
    /**
     * Not private: it hosts the embedded descriptor editor, whose controller is stored in its user
     * data.
     */
    @FXML protected  AnchorPane                          descriptorDef;
    @FXML private  TextAreaX                             description;
    @FXML private  TitledPane                            greatExpectationsTitledPane;    
    @FXML private  AnchorPane                            greatExpectationsAnchorPane;
    @FXML private  TextField                             totalTime;
    @FXML private  SearchableComboBox<String>            timeUnit;
    @FXML private  TextField                             preparationTime;
    @FXML private  TextField                             mixTime;
    @FXML private  TextField                             passiveTime;
    @FXML private  TextField                             cookTime;
    @FXML private  TextField                             yieldTextField;
    @FXML private  SuperComboBox<String>                 yieldUnitComboBox;
    @FXML private  Label                                 yieldFactor;
    @FXML private  TextField                             servingSizeTextField;
    @FXML private  SuperComboBox<String>                 servingSizeUnitComboBox;
    @FXML private  Label                                 unitCompatibilityLabel;
    @FXML private  Label                                 conversionProfileStatusLabel;
    @FXML private  SearchableComboBox<String>            conversionProfileComboBox;
    @FXML private  SearchableComboBox<String>            ratingComboBox;
    @FXML private  Label                                 nutritionStatus;
    @FXML private  Button                                clearNutritionButton;
    
    @FXML private  TitledPane                            classyPane;
    @FXML private  SuperCheckComboBox<Tag>               category;
    @FXML private  SuperCheckComboBox<Tag>               cuisine;
    @FXML private  SuperCheckComboBox<Tag>               cookingStyle;
    @FXML private  SuperCheckComboBox<Tag>               course;
    @FXML private  SuperCheckComboBox<Tag>               custom;
    @FXML private  SuperCheckComboBox<Tag>               diet;
    @FXML private  SuperCheckComboBox<Tag>               dishType;
    @FXML private  SuperCheckComboBox<Tag>               effect;
    @FXML private  SuperCheckComboBox<Tag>               occasion;
    @FXML private  SuperCheckComboBox<Tag>               seasonal;
    
    @FXML private  TitledPane                            referencesPane;
    @FXML private  TextField                             source;
    @FXML private  TextField                             newLink;
    @FXML private  Button                                link1Button;
    /**
     * The field initializers run at construction, and FXML injection replaces these hyperlinks
     * when the layout declares matching ids.
     */
    @FXML private  Hyperlink                             link1 = new Hyperlink();
    @FXML private  Button                                link2Button;
    @FXML private  Hyperlink                             link2 = new Hyperlink();
    @FXML private  Button                                link3Button;
    @FXML private  Hyperlink                             link3 = new Hyperlink();
    
    @FXML private Tab                                    ingredientsTab;
    @FXML private  AnchorPane                            ingredientPane;
    @FXML private  Button                                addButton;
    @FXML private  TextArea                              ingredientText;
    @FXML private  TableView<IngredientLine>             ingredientTableView;
    @FXML private  TableColumn<AmountLineIf<?,?>,Number> quantityCol;
    @FXML private  TableColumn<AmountLineIf<?,?>,String> unitCol;
    @FXML private  TableColumn<EdibleLineIf<?,?>,String> edibleTypeCol;
    @FXML private  TableColumn<EdibleLineIf<?,?>,String> edibleDescriptorCol;
    @FXML private  TableColumn<IngredientLine,String>    varietyCol;
    @FXML private  TableColumn<AttributesLineIf<?,?>,String>  attributesCol;
    @FXML private  TableColumn<AnnotatedLineIf<?,?>,String>   annotationCol;
    @FXML private  TableColumn<IngredientLine,Boolean>   optionalCol;
    
    @FXML private  Tab                                   directionsTab;
    @FXML private  AnchorPane                            directionsPane;
    @FXML private  Accordion                             directionsAccordian;
    @FXML private  TitledPane                            instructionsPane;
    @FXML private  TextAreaX                             instructions;
    @FXML private  TitledPane                            modificationsPane;
    @FXML private  TextAreaX                             modifications;
    @FXML private  TitledPane                            notesPane;
    @FXML private  TextAreaX                             notes;

    /**
     * Builds the window key from the resource name and a descriptor. A Recipe uses its current
     * descriptor, and a RecipeData uses getOldDescriptor. A null or other input passes a null
     * descriptor.
     */
    public static String createInstanceName(RecipeCoIf rIf) {
        String descriptor_c = rIf == null                                                                    ? null
                            : rIf instanceof Recipe     r  ? r.getDescriptor()
                            : rIf instanceof RecipeData rd ? rd.getOldDescriptor()
                            : null;
        return ControllerIf.createInstanceName(resourceName(), descriptor_c);
    }
    public static String resourceName() {
        //TODO: this is not context sensitive -- so wait to see if we need it
        return ProvisionIf.getRecipeResourceName();
    }
    /**
     * A null recipe gets a brand new data request. The window key comes from the data request's
     * descriptor, so each descriptor has at most one window. A new window is registered in the
     * stock first, so its offset reflects the new count, and is then shown and snapped into place.
     * A window already open under that key is only brought to the front.
     */
    public static void launch(RecipeCoIf recipe) {
        RecipeData dr             = (recipe == null)? Recipe.createDataRequest(null)
                                                     : (RecipeData) recipe.getDataRequest();
        String     descriptor     = dr.getDescriptor();    
        String     instanceName_c = ControllerIf.createInstanceName(resourceName(),descriptor);
        if (!ResourceManager.isWindowActive(instanceName_c)) {
            stock.addArtifact(instanceName_c, dr, descriptor);
            Integer instanceCount = stock.artifactCount();
            Double offset = stock.getOffset(instanceCount) + firstPanelOffset_c;
            Stage stage = ControllerIf.create(class_c, Recipe.title_c, resourceName(), instanceName_c, ProvisionIf.getRecipeCssResourceName(), dr, offset);
            stage.show();
            stock.snapLast(instanceCount, stage);
        } else { ControllerIf.toFront(instanceName_c); }
    }
    /**
     * Finds the controller of an open window through ResourceManager by instance name; null input
     * or an unregistered name gives null.
     */
    static ControllerRecipe getController(RecipeCoIf rIf) {      
        ControllerRecipe c = null;
        if (rIf != null) {
            String instanceName_c = createInstanceName(rIf);
            if ( instanceName_c != null) c = (ControllerRecipe) ResourceManager.getController(instanceName_c);
        }
       return c;
    }
}
