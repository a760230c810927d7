/*
 * Backs a JavaFX window for editing one Food keyword: its descriptor, plural, category, varieties,
 * attributes, conversions, substitutes with their ingredients, and a nutrition portion with its
 * nutrient amounts. The FoodData held in dr is the working copy. UI handlers write each edit into
 * it and call moChanged, which marks it changed and lights the window once initialization has
 * finished. The static launch opens one window per descriptor, or brings an open one forward, and
 * records it in the shared stock. A single static Lighthouse handler passes application events to
 * every open controller. Closing copies the nutrient table into dr, then saves if saveable or
 * rolls back, and finally drops the window from stock.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import javax.measure.Quantity;

import org.apache.logging.log4j.util.Strings;
import org.controlsfx.control.SearchableComboBox;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.FoodData;
import org.prisavel.cuttingboard.contexts.requests.IngredientData;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.contexts.requests.NutritionData;
import org.prisavel.cuttingboard.contexts.requests.SubstituteData;
import org.prisavel.cuttingboard.contexts.view.AmountLineIf;
import org.prisavel.cuttingboard.contexts.view.AnnotatedLineIf;
import org.prisavel.cuttingboard.contexts.view.AttributesLineIf;
import org.prisavel.cuttingboard.contexts.view.CookingStylesLineIf;
import org.prisavel.cuttingboard.contexts.view.IngredientLine;
import org.prisavel.cuttingboard.contexts.view.LineIf;
import org.prisavel.cuttingboard.contexts.view.NutrientLine;
import org.prisavel.cuttingboard.contexts.view.SubstituteLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.FoodCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.SubstituteCoIf;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.Attribute;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.KeywordEnum;
import org.prisavel.cuttingboard.model.nutrition.NrIf;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.ui.artifact.Stock;
import org.prisavel.cuttingboard.ui.definitions.ControllerAmountDef;
import org.prisavel.cuttingboard.ui.definitions.ControllerAttributesDef;
import org.prisavel.cuttingboard.ui.definitions.ControllerDescriptorDef;
import org.prisavel.cuttingboard.ui.definitions.ControllerNutritionDef;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerManagedObjectIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.ManagedIdEnum;
import org.prisavel.cuttingboard.ui.utility.SuperComboBox;
import org.prisavel.cuttingboard.ui.utility.TableCellSuperComboBox;
import org.prisavel.cuttingboard.ui.utility.TextField3TableCell;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the window controller, the receiver of routed application events, and the editor of
 * one managed Food at a time; each open window has its own instance, found through ResourceManager
 * by instance name.
 */
public final class ControllerFood implements ControllerIf, ControllerEventReceiverIf, ControllerManagedObjectIf {
	/**
	 * Resolved through MethodHandles so the logger and the derived title follow this class without
	 * a class literal.
	 */
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	
	@Override
	public Logger getLogger() {
		return logger_c;
	}
	
	/**
	 * Derived from this class's name by UiUtility; it also prefixes the two combo box ids below
	 * and is passed when initializing the conversion profile combo box.
	 */
	public static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
	private static final String attributesComboBoxId_c = title_c + ".Unit.Attributes";
	private static final String portionComboBoxId_c = title_c + ".Unit.Portion";
	/**
	 * Added to the stock's per-window offset in launch, so every Food window is placed at least
	 * this far along from the stock's base position.
	 */
	public static final Double firstPanelOffset_c = 450D;
	
	/**
	 * Shared by every open Food window: launch adds an artifact per instance name together with
	 * its FoodData, close removes it, and processEventStatic walks its managed objects to reach
	 * each open controller.
	 */
	protected static Stock<FoodCoIf, String, Object> stock = new Stock<>();
	
	protected static final String addConversionProfileLabel_c="Add Conversion Profile";
	private static Tooltip categorySyntaxTooltip_c = new Tooltip("Select the category of the keyword.");
	private static Tooltip conversionsSemanticsTooltip_c = new Tooltip("A collection of equivalent amounts (e.g. volume, weight) that define conversion ratios for a food.");
	private static Tooltip conversionsClearSyntaxTooltip_c = new Tooltip("Remove the conversions applicable to this food.");
	private static Tooltip conversionsEditSyntaxTooltip_c = new Tooltip("Edit the conversions applicable to this food.");
	private static Tooltip substitutesAddSyntaxTooltip_c = new Tooltip("Add a substitute to the collection. Then specify an optional annotation.");
	private static Tooltip substituteIngredientsAddSyntaxTooltip_c = new Tooltip("Add an ingredient to the current substitute's collection. "
			+ "Then specify a quantity, unit name, and optional annotation.");
	private static Tooltip nutritionSemanticsTooltip_c = new Tooltip("A collection of nutrient amounts that the specified portion of food contains.");
	private static Tooltip nutritionPortionSyntaxTooltip_c = new Tooltip("Specify the food portion (i.e. the amount of food) for which the nutrition data applies.");
	
	/**
	 * Gates moChanged: it is false from construction and during clear(), and true once
	 * initializeFoodData has filled the widgets, so listeners fired by programmatic population do
	 * not mark the food as changed.
	 */
	private Boolean initialized;

	private final ObjectProperty<Button> 		defaultButton_c = new SimpleObjectProperty<>();
	private final StringProperty						defaultButtonPreviousStyle_c = new SimpleStringProperty();

	@Override
	public Parent getRoot() { return foodPane; };
	@Override
	public ObjectProperty<Button> defaultButtonProperty() { return defaultButton_c; }
	@Override
	public StringProperty defaultButtonPreviousStyleProperty() { return defaultButtonPreviousStyle_c;}
	
	private Food									food;
	/**
	 * Working FoodData for this window; setUserData keeps it paired with food, and nearly every
	 * handler reads or writes through it.
	 */
	FoodData											dr;
	Double												shimWidth;
	Double												vScrollBarWidth;
	
	/**
	 * Index of the substitute whose ingredients fill the lower table; 0 means no substitute is
	 * selected, and updateSelection keeps it in step with the selected substitute row.
	 */
	Integer											substituteOfInterestId;
	protected EventHandlerScb<ActionEvent> eventHandlerCp;
	
	/**
	 * Portion most recently chosen in the portion controller; dr's own amount is not changed on
	 * selection, and this value is copied into the nutrition data only by snapshotUiData, and only
	 * when nutrients exist.
	 */
	Amount lastSelectedPortion;
	
	private ControllerDescriptorDef descriptorDefController;
	private ControllerAttributesDef attributeController;
	private ControllerAmountDef portionController;
	private ControllerNutritionDef nutritionDefController;
	
	@FXML
	private AnchorPane foodPane;
	@FXML
	private SplitPane splitPane;
	@FXML
	private MenuItem foodMenu;
	@FXML
	private MenuItem newMenuItem;
	@FXML
	private MenuItem saveMenuItem;
	@FXML
	private MenuItem deleteMenuItem;
	@FXML
	private MenuItem closeMenuItem;
	@FXML
	private MenuItem toolsMenu;
	@FXML
	private MenuItem nutritionMenuItem;
	@FXML
	private MenuItem helpMenu;
	@FXML
	private MenuItem helpMenuItem;
	@FXML
	private Button newButton;
	@FXML
	private Button saveButton;
	@FXML
	private Button deleteButton;
	@FXML
	private AnchorPane keywordPane;
	@FXML
	private SuperComboBox<String> type;
	@FXML
	protected AnchorPane descriptorDef;
	@FXML
	private Label pluralLabel;
	@FXML
	private TextField pluralField;
	@FXML
	private Label categoryLabel;
	@FXML
	private SearchableComboBox<String> categoryComboBox;
	@FXML
	private Label varietiesLabel;
	@FXML
	private ComboBox<String> varietiesComboBox;
	@FXML
	private TextArea varietiesTextArea;
	@FXML
	private AnchorPane attributesDefPane;
	@FXML
	private Label conversionsLabel;
	@FXML
	private SuperComboBox<String> conversionProfileComboBox;
	@FXML
	private Button clearConversionsButton;
	@FXML
	private Button editConversionsButton;
	@FXML
	private TextArea conversionsTextArea;
	@FXML
	private Label substitutesLabel;
	@FXML
	private Button addSubstituteButton;
	@FXML
	private ScrollPane substitutesScrollPane;
	@FXML
	private TableView<SubstituteLine> substitutesTableView;
	@FXML
	private TableColumn<SubstituteLine,Integer> sIdCol;
	@FXML
	private TableColumn<AmountLineIf<?, ?>,Number> sQuantityCol;
	@FXML
	private TableColumn<AmountLineIf<?, ?>,String> sUnitNameCol;
	@FXML
	private TableColumn<AttributesLineIf<?, ?>,String> sAttributesCol;
	@FXML
	private TableColumn<CookingStylesLineIf<?, ?>,String> sCookingStylesCol;
	@FXML
	private TableColumn<AnnotatedLineIf<?, ?>,String> sAnnotationCol;
	@FXML
	private TableColumn<SubstituteLine,String> sDescriptionCol;
	@FXML
	private Label substituteXLabel;
	@FXML
	private Button addSubstituteIngredientButton;
	@FXML
	private ScrollPane substituteIngredientsScrollPane;
	@FXML
	private TableView<IngredientLine> substituteIngredientsTableView;
	@FXML
	private TableColumn<IngredientLine,Integer> siIdCol;
	@FXML
	private TableColumn<AmountLineIf<?, ?>,Number> siQuantityCol;
	@FXML
	private TableColumn<AmountLineIf<?, ?>,String> siUnitNameCol;
	@FXML
	private TableColumn<IngredientLine,String> siFoodNameCol;
	@FXML
	private TableColumn<AnnotatedLineIf<?, ?>,String> siAnnotationCol;
	@FXML
	private Label nutritionLabel;
	@FXML
	private Label forPortionLabel;
	@FXML
	private AnchorPane portionPane;
	@FXML
	private AnchorPane nutritionDef;
	
	/**
	 * Starts with no substitute of interest and no sub-controllers; those are fetched from the
	 * FXML panes in initialize.
	 */
	public ControllerFood(){
		this.initialized = false;
		this.setDefaultButtonPreviousStyle(null);
		
		this.substituteOfInterestId = 0;
		
		this.descriptorDefController = null;
		this.attributeController = null;
		this.portionController = null;
		this.nutritionDefController = null;
		lastSelectedPortion = null;
		
		this.shimWidth = 2D;
		this.vScrollBarWidth = 0D;
	}
	
	/**
	 * Each of these four getters reads the controller that an included FXML pane stores as its
	 * user data, so the cast depends on that pane's FXML naming the matching controller class.
	 */
	public ControllerDescriptorDef getControllerDescriptorDef() { return (ControllerDescriptorDef)descriptorDef.getUserData(); };
	public ControllerAttributesDef getAttributeController() { return (ControllerAttributesDef)attributesDefPane.getUserData(); }
	public ControllerAmountDef getPortionController() { return (ControllerAmountDef)portionPane.getUserData(); };
	public ControllerNutritionDef getNutritionDefController() { return (ControllerNutritionDef)nutritionDef.getUserData(); };
	
	/**
	 * Discards food's pending data request, closes the portion controller, and nulls food and dr;
	 * afterwards handlers guarded by dr != null do nothing, and close() skips its save-or-rollback
	 * step.
	 */
	private void reset() {
		if(food != null) {
			food.discardDataRequest();
		}
		descriptorDefController = null;
		if(portionController != null) {
			portionController.close();
			portionController = null;
			lastSelectedPortion = null;
		}
		nutritionDefController = null;
		dr = null;
		food = null;
	}
	
	public Food getUserData() { return food; }
	
	@Override
	public void setUserData(Object data) {
		if(data == null) {
			reset();
		} else if(data instanceof Food) {
			food = (Food)data;
			dr = (FoodData)food.getDataRequest();
		} else if(data instanceof FoodData) {
			dr = (FoodData)data;
			food = (Food)dr.getManaged();
		}
	}
	
	/**
	 * Registers the static Lighthouse handler; per-window registration methods are empty, so this
	 * is the only route by which events reach Food controllers.
	 */
	public static void initializeStatic() {
		addEventHandlersStatic();
	}
	
	@FXML
	public void initialize() {
		Platform.runLater(new Runnable() {
		  @Override public void run() {
			if(logger_c.isDebugEnabled()) {
				logger_c.debug("Initializing ...");
			}
	
			// Menu and Button Action Handling
			newButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())));
			newButton.setTooltip(new Tooltip("New "+Food.title_c));
			saveButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.SAVE.getDescription())));
			saveButton.setTooltip(new Tooltip("Save "+Food.title_c));
			// Makes the save button this window's default button.
			setDefaultButton(saveButton);
			deleteButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.TRASH.getDescription())));
			deleteButton.setTooltip(new Tooltip("Delete "+Food.title_c));
			
			// Descriptor Definition
			descriptorDefController = getControllerDescriptorDef();
			// Hands this controller and dr to the descriptor sub-controller, which then edits the
			// descriptor held in dr.
			descriptorDefController.register(ControllerFood.this, dr);
	
			// Keyword type
			type.setTooltip(ControllerKeyword.typeSyntaxTooltip_c);
			// Choosing another keyword type here runs processType, which opens that type's editor
			// and closes this window.
			type.initialize(ManagedIdEnum.typeId_c.getName(), ManagedIdEnum.typeId_c, new EventHandlerScb<>(logger_c, ControllerFood.this::processType, true));
			
			// Portion, nutrition and plural
			conversionsLabel.setTooltip(conversionsSemanticsTooltip_c);
			portionController = getPortionController();
			// The portion sub-controller reports quantity and unit edits to processPortionChange.
			portionController.initialize(portionComboBoxId_c, ManagedIdEnum.foodUnitId_c, ControllerFood.this::processPortionChange, true);
			nutritionDefController = getNutritionDefController();
			// The nutrition sub-controller gets this controller as owner and clearNutrients as its
			// clear handler, then fills its nutrient choices.
			nutritionDefController.registerOwner(ControllerFood.this);
			nutritionDefController.registerClearHandler(ControllerFood.this::clearNutrients);
			nutritionDefController.refreshNutrientComboBox();
			pluralField.setTooltip(pluralSyntaxTooltip_c);
			// The listener's (observable, oldValue, newValue) map to (observable, lostFocus,
			// hasFocus): an old value of true means the field had focus and has just lost it.
			pluralField.focusedProperty().addListener((observable, oldValue, newValue) -> processNamePluralInput(observable, oldValue, newValue));
			
			// Categories
			categoryComboBox.setItems(FXCollections.observableArrayList(Category.getDescriptors()));
			categoryComboBox.setTooltip(categorySyntaxTooltip_c);
			categoryComboBox.setOnAction(new EventHandlerScb<>(logger_c, ControllerFood.this::processCategoryCbSelection, true));
		
			// Varieties
			varietiesComboBox.getItems().add("");
			varietiesComboBox.setTooltip(varietiesSyntaxTooltip_c);
			varietiesComboBox.setOnAction(ControllerFood.this::processVarietiesCbSelection);
			varietiesComboBox.setEditable(true);
	
			attributeController = getAttributeController();
			// Attributes and varieties text areas share processTextAreaKeyEvent and the "; "
			// delimiter, so both are edited only by deletion and filled from the combo boxes.
			attributeController.setAttributeTextAreaListener("; ", ControllerFood.this::processTextAreaKeyEvent);
			attributeController.initialize(attributesComboBoxId_c, ManagedIdEnum.attributeId_c, ControllerFood.this::processAttributeSelection, true);
			ControllerIf.addTextAreaHighlighter(varietiesTextArea, "; ", ControllerFood.this::processTextAreaKeyEvent, logger_c);
			
			// Conversions
			conversionProfileComboBox.setTooltip(conversionsCopySyntaxTooltip_c);
			// Kept in a field so the same handler instance serves the conversion profile combo box
			// for the window's lifetime.
			eventHandlerCp = new EventHandlerScb<>(logger_c, ControllerFood.this::processCpCbSelection, true);
			conversionProfileComboBox.initialize(title_c, ManagedIdEnum.conversionProfileId_c, eventHandlerCp);
			// Preselects the food's stored conversion profile, but only when its descriptor is
			// non-blank and resolves to an existing ConversionProfile.
			ConversionProfile cp = null;
			String cpDescriptor = dr.getConversionProfileDescriptor();
			if(Strings.isNotBlank(cpDescriptor)) {
				cp = ConversionProfile.get(cpDescriptor);
			}
			if(cp != null) {
				conversionProfileComboBox.getSelectionModel().select(cp.getUserDescriptor());
			}
			clearConversionsButton.setTooltip(conversionsClearSyntaxTooltip_c);
			editConversionsButton.setTooltip(conversionsEditSyntaxTooltip_c);
			
			// Substitute Table
			addSubstituteButton.setTooltip(substitutesAddSyntaxTooltip_c);
			
			sIdCol.setCellValueFactory(new PropertyValueFactory<SubstituteLine,Integer>("index"));
			sDescriptionCol.setCellValueFactory(new PropertyValueFactory<SubstituteLine,String>("description"));
			
			// Multiple cell selection lets the Delete key remove several substitutes at once in
			// processTableViewKeystroke.
			substitutesTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
			substitutesTableView.getSelectionModel().setCellSelectionEnabled(true);
			// Selecting a different substitute row makes it the substitute of interest and reloads
			// the ingredient table.
			substitutesTableView.getSelectionModel().selectedItemProperty().addListener(ControllerFood.this::processTableRowSelectionChange);
			
			// The quantity, unit, attribute, cooking-style and annotation columns below take edits
			// through shared ControllerIf handlers, and the overrides further down refresh the
			// substitute line after ingredient edits.
			sQuantityCol.setCellValueFactory(new PropertyValueFactory<AmountLineIf<?, ?>,Number>("quantity"));
			sQuantityCol.setCellFactory(ControllerIf.createQuantityCellFactory(true, false, true));
			sQuantityCol.setOnEditCommit(ControllerFood.this::processQuantityCellEdit);
			
			sUnitNameCol.setCellValueFactory(new PropertyValueFactory<AmountLineIf<?, ?>,String>("unitName"));
			sUnitNameCol.setCellFactory(TableCellSuperComboBox.forTableColumn(ManagedIdEnum.foodUnitId_c, Substitute.title_c));
			sUnitNameCol.setOnEditCommit(ControllerFood.this::processUnitCellEdit);
			
			sAttributesCol.setCellValueFactory(new PropertyValueFactory<AttributesLineIf<?, ?>,String>("attributes"));
			sAttributesCol.setCellFactory(TextField3TableCell.forTableColumn());
			sAttributesCol.setOnEditCommit(ControllerFood.this::processAttributesCellEdit);
			
			sCookingStylesCol.setCellValueFactory(new PropertyValueFactory<CookingStylesLineIf<?, ?>,String>("cookingStyles"));
			sCookingStylesCol.setCellFactory(TextField3TableCell.forTableColumn());
			sCookingStylesCol.setOnEditCommit(ControllerFood.this::processCookingStylesCellEdit);
			
			sAnnotationCol.setCellValueFactory(new PropertyValueFactory<AnnotatedLineIf<?, ?>,String>("annotation"));
			sAnnotationCol.setCellFactory(TextField3TableCell.forTableColumn());
			sAnnotationCol.setOnEditCommit(ControllerFood.this::processAnnotationCellEdit);
			// Sorting on the index column keeps rows in substitute index order, which the row
			// arithmetic in processAdd and updateSelection depends on.
			final TableColumn<SubstituteLine,Integer> currentSubstituteCol = sIdCol;
		    substitutesTableView.getSortOrder().add(currentSubstituteCol);
		    // Only the Delete key is acted on; see processTableViewKeystroke.
		    substitutesTableView.setOnKeyPressed(event -> processTableViewKeystroke(event));
		    
		    // Substitute Ingredients table
		    addSubstituteIngredientButton.setTooltip(substituteIngredientsAddSyntaxTooltip_c);
		    
			siIdCol.setCellValueFactory(new PropertyValueFactory<IngredientLine,Integer>("index"));
			
			siQuantityCol.setCellValueFactory(new PropertyValueFactory<AmountLineIf<?, ?>,Number>("quantity"));
			siQuantityCol.setCellFactory(ControllerIf.createQuantityCellFactory(true, false, true));
			siQuantityCol.setOnEditCommit(ControllerFood.this::processQuantityCellEdit);
			
			siUnitNameCol.setCellValueFactory(new PropertyValueFactory<AmountLineIf<?, ?>,String>("unitName"));
			siUnitNameCol.setCellFactory(TableCellSuperComboBox.forTableColumn(ManagedIdEnum.foodUnitId_c, Ingredient.title_c));
			siUnitNameCol.setOnEditCommit(ControllerFood.this::processUnitCellEdit);
			
			// The food name column edits through processDescriptorCellEdit, which resolves the
			// typed name to a Food.
			siFoodNameCol.setCellValueFactory(new PropertyValueFactory<IngredientLine,String>("edibleDescriptor"));
			siFoodNameCol.setCellFactory(TableCellSuperComboBox.forTableColumn(ManagedIdEnum.foodId_c, Food.title_c));
			siFoodNameCol.setOnEditCommit(ControllerFood.this::processDescriptorCellEdit);
			
			siAnnotationCol.setCellValueFactory(new PropertyValueFactory<AnnotatedLineIf<?, ?>,String>("annotation"));
			siAnnotationCol.setCellFactory(TextField3TableCell.forTableColumn());
			siAnnotationCol.setOnEditCommit(ControllerFood.this::processAnnotationCellEdit);
			
			substituteIngredientsTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
			substituteIngredientsTableView.getSelectionModel().setCellSelectionEnabled(true);
			
			final TableColumn<IngredientLine,Integer> currentIngredientCol = siIdCol;
		    // Sorted by ingredient index for the same row arithmetic as the substitute table.
		    substituteIngredientsTableView.getSortOrder().add(currentIngredientCol);
		    substituteIngredientsTableView.setOnKeyPressed(event -> processTableViewKeystroke(event));
		    
		    nutritionLabel.setTooltip(nutritionSemanticsTooltip_c);
			forPortionLabel.setTooltip(nutritionPortionSyntaxTooltip_c);
			
			// Controller initialization
			initializeFoodData();
			
			initialized = true;
		  }
		});
	}

	/**
	 * Clears the widgets, which sets initialized to false, then fills every field from dr and sets
	 * initialized back to true, so none of the population counts as a user change.
	 */
	private void initializeFoodData() {
		clear();
		Class<? extends Keyword> keywordClass = dr.getKeywordClass();
		String simpleClassName = keywordClass.getSimpleName();
		// Selects the keyword class's simple name; processType's Food_c case does nothing, so a
		// Food selection leaves this window open.
		type.getSelectionModel().select(simpleClassName);
		String descriptor = dr.getDescriptor();
		// Blank values from dr become empty strings, so the fields never show a null.
		descriptorDefController.setDescriptor(Strings.isNotBlank(descriptor) ? descriptor : "");
		String plural = dr.getPlural();
		pluralField.setText(Strings.isNotBlank(plural) ? plural : "");
		String categoryDescriptor = dr.getCategoryDescriptor();
		if(Strings.isNotBlank(categoryDescriptor)) { categoryComboBox.getSelectionModel().select(categoryDescriptor); }
		
		// Populate sub-controllers
		varietiesTextArea.setText(DemarcatedDescriptor.toDemarcatedString(dr.getVarieties()));
		
		attributeController.setAttributesText(dr.getAttributes());
		
		conversionsTextArea.setText(dr.getAmountsDemarcated());
		// The substitute table goes first because it sets substituteOfInterestId, which the
		// ingredient table then reads.
		populateSubstituteTable();
		populateSubstituteIngredientTable();
		
		initializeNutritionData();
		
		initialized = true;
	}
	
	/**
	 * Rebuilds the substitute rows from dr. Only SubstituteData entries become rows, and the first
	 * row becomes the substitute of interest.
	 */
	private void populateSubstituteTable() {
		substitutesTableView.getItems().clear();
		substitutesTableView.refresh();
		
		Collection<? extends SubstituteCoIf> substitutes = dr.getSubstituteCollection();
		// Pre-setting the id to 1 lets updateSelection below skip reloading ingredients when the
		// first row's index is also 1; callers then call populateSubstituteIngredientTable
		// themselves.
		substituteOfInterestId = substitutes.isEmpty() ? 0 : 1;
		
		substitutes.stream()
		  .filter(s -> SubstituteData.class.isAssignableFrom(s.getClass()))
		  .map(s -> (SubstituteData)s)
		  .forEach( (sData) -> {
		    if(sData != null) {
		        substitutesTableView.getItems().add(SubstituteLine.create(sData));
		    } else if(logger_c.isErrorEnabled()) {
		        logger_c.error("Unable to retrieve SubstituteData for substitute of interest");
		    }
		});
	    	
	    // Row 0 is clamped and selected by updateSelection; with no rows the id becomes 0 and the
	    // label reads "Substitute 0 Ingredients:".
	    updateSelection(substitutesTableView, 0);
	}
	
	/**
	 * Fills the ingredient table from the substitute of interest. If no substitute matches the id,
	 * the table is left empty.
	 */
	private <Q extends Quantity<Q>> void populateSubstituteIngredientTable() {
		SubstituteData sData = (SubstituteData)dr.getSubstitute(substituteOfInterestId);
		substituteIngredientsTableView.getItems().clear();
		
		if(sData != null) {
		    Set<Map.Entry<Integer, IngredientData>> entries = sData.getIngredientSet();
		    for(Map.Entry<Integer, IngredientData> entry : entries) {
			  	Integer index = entry.getKey();
		        IngredientData iData = entry.getValue();
		        // A null ingredient entry is removed from the substitute's data and logged with
		        // its index and the count before removal, instead of being shown.
		        if(iData != null) {
		            substituteIngredientsTableView.getItems().add(IngredientLine.create(iData));
		        } else {
		            Integer iCount = sData.getIngredientCount();
		            sData.removeIngredient(index);
		            if(logger_c.isErrorEnabled()) {
		              	logger_c.error("Ingredient number {} is null (of {}) and has been removed", index, iCount);
		            }
		        }
		    }
		}
		substituteIngredientsTableView.refresh();
	}
	
	/**
	 * After an ingredient cell edit, re-reads the substitute of interest into its SubstituteLine
	 * so the substitute row, such as its description, reflects the change; iLine only guards
	 * against a null row.
	 */
	public void refreshSubstituteOfInterest(IngredientLine iLine) {
		if(iLine != null) {
		    SubstituteData sData = (SubstituteData)dr.getSubstitute(substituteOfInterestId);
		    if(sData != null) {
		    	Optional<SubstituteLine> optSl = substitutesTableView.getItems().stream()
		    		.filter(line -> line.getIndex().equals(substituteOfInterestId))
		    		.findFirst();
				if(optSl.isPresent()) {
					SubstituteLine sl = optSl.get();
					sl.update(sData);
					substitutesTableView.refresh();
				}
		    }
		}
	}
	
	/**
	 * With id 2 the label reads "Substitute 2 Ingredients:"; with a null id it reads just
	 * "Substitute".
	 */
	private void populateSubstituteXLabel() {
		StringBuffer sb = new StringBuffer("Substitute");
		if(substituteOfInterestId != null) {
			sb.append(" ");
			sb.append(substituteOfInterestId.toString());
			sb.append(" ");
			sb.append("Ingredients");
			sb.append(":");
		}
		substituteXLabel.setText(sb.toString());
	}
	
	/**
	 * Loads the portion quantity and unit and the nutrient list from dr. With no portion the
	 * quantity text is empty and no unit is selected; with no nutrition an empty set is passed so
	 * the nutrient table is emptied.
	 */
	private void initializeNutritionData() {
		Amount portion = dr.getAmount();
		String quantityText = portion != null ? String.valueOf(portion.getValue()) : "";
		portionController.setQuantityText(quantityText);
		
		String unitName = portion != null ? portion.getUnitName() : "";
		if(Strings.isNotBlank(unitName))  { portionController.selectUnitName(unitName); }
		
		NutritionCoIf nutrition = dr.getNutrition();
		Set<Utility.DescribedAmount> nutrientData = nutrition != null ? nutrition.getNutrientAmounts() : new LinkedHashSet<>();
		nutritionDefController.initializeNutritionData(nutrientData);
	}
	
	// Refresh 
	private void refreshAdjacentData() {
		food.refreshDataRequest();
		populateSubstituteTable();
		populateSubstituteIngredientTable();	
		initializeNutritionData();
	}

	// UI event processing
	private void clear() {
		this.initialized = false;
		descriptorDefController.setDescriptor("");
		pluralField.setText("");
		categoryComboBox.getSelectionModel().clearSelection();
		varietiesComboBox.getSelectionModel().clearSelection();
		varietiesTextArea.setText("");
		attributeController.clear();
		conversionsTextArea.setText("");
		portionController.clear();
		flameOff();
	}
	
	/**
	 * Always returns true. A blank name does nothing, and Food_c keeps this window. Every other
	 * type launches its own editor with no descriptor and closes this window through close(Event),
	 * which marks dr for closure and then saves or rolls back.
	 */
	private Boolean processType(String className) {
		Boolean success = true;
		if(Strings.isNotBlank(className)) {
			KeywordEnum e = KeywordEnum.get(className);
			switch(e) {
			case Food_c:
				break;
			case FoodUnit_c:
				ControllerFoodUnit.launch(null);
				ControllerFood.this.close(new ActionEvent());
				break;
			case Nutrient_c:
				ControllerNutrient.launch(null);
				ControllerFood.this.close(new ActionEvent());
				break;
			default:
				ControllerKeyword.launch(KeywordEnum.getClazz(className), null);
				ControllerFood.this.close(new ActionEvent());
				break;
			}
		}
		return success;
	}
	
	/**
	 * Acts only when focus is lost; the value is stripped, and a blank value is ignored, so the
	 * plural cannot be cleared from this field.
	 */
	private void processNamePluralInput(ObservableValue<? extends Boolean> observable, Boolean lostFocus, Boolean hasFocus) {
		if(lostFocus) {
			String value = pluralField.getText();
			if(value != null) {
				value = value.strip();
				if(Strings.isNotBlank(value)) {
					dr.setPlural(value);
					moChanged();
				}
			}
		}
	}
	
	/**
	 * A blank descriptor clears the conversions and returns false. An unknown descriptor changes
	 * nothing and returns false. A known profile is applied as a user selection and returns true.
	 */
	public Boolean processCpCbSelection(String descriptor) {
		Boolean success = false;
		if(Strings.isNotBlank(descriptor)) {
			ConversionProfile cp = ConversionProfile.get(descriptor);
			if(cp != null) {
				updateConversions(cp, true);
			    success = true;
			}
		} else {
			updateConversions(null, true);
		}
		
		return success;
	}
	
	/**
	 * Compares each edit against dr's stored amount, not the last selection, and records a changed
	 * portion only in lastSelectedPortion. With a quantity and a unit, an uncreatable or negative
	 * amount puts the stored portion back, or clears the UI when none is stored. With a quantity
	 * alone, the stored unit is kept: stored 100 g and typed 50 gives 50 g. With no quantity, the
	 * stored portion is put back.
	 */
	private Boolean processPortionChange(Float selectedQuantity, String selectedUnitName) {
		Boolean success = false;
		
		Amount currentAmount = dr.getAmount();
		if(selectedQuantity != null) {
			if(Strings.isNotBlank(selectedUnitName)) {
				if(dr != null) {
					Amount newAmount = AmountFactory.createAmount(selectedQuantity, selectedUnitName);
					if(newAmount == null || selectedQuantity < 0) {
						if(currentAmount == null) {
							portionController.clear();
						} else {
							portionController.initialize(currentAmount);
						}
					} else if(currentAmount == null || !currentAmount.equals(newAmount)) {
						lastSelectedPortion = newAmount;
						moChanged();
						success = true;
					}
				}
			} else if(selectedQuantity >= 0) {
				if(currentAmount != null) {
					if(selectedQuantity.floatValue() != currentAmount.getValue().floatValue()) {
						lastSelectedPortion = AmountFactory.createAmount(selectedQuantity, currentAmount.getUnitName());
						moChanged();
					}
				} else {
					// With no stored amount and no unit, the change is flagged but no portion is
					// recorded.
					moChanged();
				}
				success = true;
			}
		} else {
			if(currentAmount != null) {
				portionController.initialize(currentAmount);
			} else {
				portionController.clear();
			}
		}
		return success;
	}
	
	@FXML
	public void clearConversions(ActionEvent event) {
		if(dr != null) {
			dr.updateForCp(null);
			conversionsTextArea.setText("");
			conversionProfileComboBox.getSelectionModel().select("");
			moChanged();
		}
	}
	
	@FXML
	public void editConversions(ActionEvent event) {
		if(dr != null) {
			String descriptor = dr.getConversionProfileDescriptor();
			if(Strings.isBlank(descriptor)) {
				descriptor = dr.getDescriptor();
				dr.setConversionProfileDescriptor(descriptor);
			}
			ConversionProfile cp = ConversionProfile.get(descriptor);
			if(cp != null) {
				ControllerConversionProfile.launch(cp);
			} else {
				ControllerConversionProfile.launch(descriptor);
			}
		}
	}
	
	/**
	 * Resolves the stripped cell text to a Food. The food being edited cannot be its own
	 * substitute ingredient, and that case posts a status error. A name equal to the current one,
	 * ignoring case, is ignored. An unknown name refreshes the table so the cell shows its old
	 * value again.
	 */
	private void processDescriptorCellEdit(TableColumn.CellEditEvent<IngredientLine,String> t){
		int rowNumber = t.getTablePosition().getRow();
		TableView<IngredientLine> tv = t.getTableView();
		IngredientLine iLine = tv.getItems().get(rowNumber);
	    String token = t.getNewValue();
	    if(token != null) {
	    	token = token.strip();
	    	Food f = Food.get(token);
		    if(f != null) {
		    	if(!f.equals(food)) {
			    	IngredientData iData = iLine.getIngredient();
			    	if(!token.equalsIgnoreCase(iData.getEdibleDescriptor())) {
			    		iData.setEdible(f);
				    	iLine.setEdibleDescriptor(token);
				    	moChanged();
			    	}
		    	} else {
		    		String msg = MessageFormat.format(TextI18n.getString("ControllerFood.INVALID_SUBSTITUTE"), token);
			    	ResourceManager.postStatusError(msg);
		    	}
		    } else {
		    	tv.refresh();
		    	if(logger_c.isWarnEnabled()) {
		    		logger_c.warn("Selection does not map to a {}: value={}, at row {}", "Food: ", token, rowNumber);
		    	}
		    }
	    }
	}
	
	@FXML
    public void processAdd(ActionEvent event) {
	  	try {
	  		Object o = event.getSource();
	  		if(o instanceof Button) {
	  			Button b = (Button)o;
	  			if(addSubstituteButton.equals(b)) {
    	    		Integer lastSIndex = dr.getSubstituteCount();
    	    		Integer nextIndex = lastSIndex + 1;
    	    		SubstituteData sData = SubstituteData.create(nextIndex);
    	    		dr.addSubstitute(sData);
    	    		SubstituteLine sl = SubstituteLine.create(sData);
    	    		substitutesTableView.getItems().add(sl);
    	    		updateSelection(substitutesTableView, lastSIndex);
    	    		moChanged();
	  			} else if(addSubstituteIngredientButton.equals(b)) {
    	    		// An ingredient is only added when a substitute of interest exists; otherwise
    	    		// the button does nothing.
    	    		SubstituteData sData = (SubstituteData)dr.getSubstitute(substituteOfInterestId);
    	    		if(sData != null) {
    	    		    Integer lastIIndex = sData.getIngredientCount();
    	    		    Integer nextIndex = lastIIndex + 1;
    	    		    IngredientData iData = IngredientData.create(nextIndex);
    	    		    sData.addIngredient(iData);
    	    		    IngredientLine il = IngredientLine.create(iData);
    	    		    substituteIngredientsTableView.getItems().add(il);
    	    		    updateSelection(substituteIngredientsTableView, lastIIndex);
    	    		    moChanged();
    	    		    substituteIngredientsTableView.refresh();
    	    		    substituteIngredientsTableView.requestFocus();
    	    		    substituteIngredientsTableView.getSelectionModel().selectFirst();
    	    		}
	  			} else if(logger_c.isWarnEnabled()) {
  	    			logger_c.warn("UI widget is not handled: {}", b);
  	    		}
	  		}
	  	} catch(Exception e) {
			Utility.logException(e);
		}
	}
	
	// Event processing and propagation
	private static void addEventHandlersStatic() {
		final Lighthouse lh = Lighthouse.getInstance();
		lh.addEventHandler(AppEvent.FOOD_EVENT_TYPE, foodEventHandler);
		lh.addEventHandler(AppEvent.KEYWORD_EVENT_TYPE, foodEventHandler);
		lh.addEventHandler(AppEvent.PROFILE_EVENT_TYPE, foodEventHandler);
	}

	@Override
	public void addEventHandlers() {
	}
	
	@Override
	public void removeEventHandlers() {
	}

	/**
	 * Forwards every registered event to processEventStatic.
	 */
	private static EventHandler<AppEvent> foodEventHandler = (e) -> ControllerFood.processEventStatic(e);
		/**
		 * Skips events another Food controller has already marked processed. Otherwise it offers
		 * the event to every open window's controller, without stopping once one marks it
		 * processed. Events still unprocessed afterwards are only logged at debug level.
		 */
		private static void processEventStatic(AppEvent e) {
		EventType<? extends Event> eventType = e.getEventType();
	
		if(!e.isProcessed(ControllerEnum.Food_c)) {
			for(FoodCoIf m : stock.getManaged()) {
				ControllerFood c = getController(m);
				if(c != null) {
					c.processEvent(e);
				}
			}
			if(!e.isProcessed(ControllerEnum.Food_c)) {
				if(logger_c.isDebugEnabled()) {
					logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType));
				}
			}
		}
	}
	@Override
	public void processEvent(AppEvent e) {
		EventType<? extends Event> eventType = e.getEventType();
		Collection<?> ms = e.getCollection();
		if(ms != null) {
			AppEventEnum type = AppEventEnum.get(eventType.getName());
			switch(type) {
			
			// For removed keywords only Attributes are acted on; the attribute is taken out of
			// this food.
			case KeywordRemoved_c: 
				ms.stream()
				  .filter(m -> m instanceof Attribute)
				  .forEach((m) -> removeData(m)
				);
				e.setProcessed(ControllerEnum.Food_c, true);
				break;
			case ProfileAdded_c:
				ms.stream()
				  .filter(m -> m instanceof ConversionProfile)
				  .forEach((m) -> addData(m)
				);
				e.setProcessed(ControllerEnum.Food_c, true);
				break;
			case ProfileChanged_c:
				ms.stream()
				  .filter(m -> m instanceof ConversionProfile)
				  .forEach((m) -> updateData(m)
				);
				e.setProcessed(ControllerEnum.Food_c, true);
				break;
			case ProfileRemoved_c:
				ms.stream()
				  .filter(m -> m instanceof ConversionProfile)
				  .forEach((m) -> removeData(m)
				);
				e.setProcessed(ControllerEnum.Food_c, true);
				break;
			// Food add and change events are marked processed, but addData and updateData do
			// nothing for foods.
			case FoodAdded_c: 
				ms.stream()
				  .filter(m -> m instanceof Food)
				  .forEach((m) -> addData(m)
				);
				e.setProcessed(ControllerEnum.Food_c, true);
				break;
			case FoodChanged_c:
				ms.stream()
				  .filter(m -> m instanceof Food)
				  .forEach((m) -> updateData(m)
				);
				e.setProcessed(ControllerEnum.Food_c, true);
				break;
			case FoodRemoved_c:
				ms.stream()
				  .filter(m -> m instanceof FoodCoIf)
				  .forEach((m) -> removeData(m)
				);
				e.setProcessed(ControllerEnum.Food_c, true);
				break;
			case SubstituteRemoved_c:
				ms.stream()
				  .filter(m -> m instanceof SubstituteCoIf)
				  .forEach((m) -> removeData(m)
				);
				e.setProcessed(ControllerEnum.Food_c, true);
				break;
			default: break;
			}
		}
	}

	@Override
	public <M> Boolean addData(M m) {
		if(m instanceof ConversionProfile) {
			ConversionProfile cp = (ConversionProfile)m;
			if(cp != null) {
				updateConversions(cp, false);
			}
		} else if(m instanceof FoodCoIf) {
			FoodCoIf fIf = (FoodCoIf)m;
		}
		return true;
	}

	@Override
	public <M> Boolean updateData(M m) {
		if(m instanceof ConversionProfile) {
			ConversionProfile cp = (ConversionProfile)m;
			if(cp != null) {
				updateConversions(cp, false);
			}
		} else if(m instanceof SubstituteCoIf) {
			SubstituteCoIf sIf = (SubstituteCoIf)m;
			if(sIf != null) {
				refreshAdjacentData();
			}
		} else if(m instanceof FoodCoIf) {
			FoodCoIf fIf = (FoodCoIf)m;
		}
		return true;
	}

	@Override
	public <M> Boolean removeData(M m) {
		Boolean success = false;
		
		if(m instanceof ConversionProfile) {
			ConversionProfile cp = (ConversionProfile)m;
			if(cp != null && dr != null && isThisFoodsProfile(cp)) {
				updateConversions(null, false);
			}
		} else if(m instanceof SubstituteCoIf) {
			SubstituteCoIf sIf = (SubstituteCoIf)m;
			if(sIf != null) {
				refreshAdjacentData();
			}
		} else if(m instanceof FoodCoIf && food != null) {
			FoodCoIf fIf = (FoodCoIf)m;
			if(fIf != null) {
				if(dr != null) {
					String oldDescriptor = dr.getOldDescriptor();
					if(fIf.getDescriptor().equals(oldDescriptor)) {
						reset();
						ControllerFood.this.close();
						success = true;
					}
				}
			}
		} else if(m instanceof Attribute) {
			// The attribute text is re-rendered from dr so the text area matches the stored list.
			Attribute a = (Attribute)m;
			if(dr != null) {
				dr.removeAttribute(a.getDescriptor());
				attributeController.setAttributesText(dr.getAttributes());
			    moChanged();
			    success = true;
			}
		}
		return success;
	}
	
	@Override
	public Boolean updateData(WorkOrder wo) { return true; }

	/**
	 * A profile belongs to this food when it is dr's named profile or when it shares the food's
	 * descriptor, which is also the name editConversions gives a new profile. Requires dr to be
	 * non-null.
	 */
	private Boolean isThisFoodsProfile(ConversionProfile cp) {
		return cp.getDescriptor().equals(dr.getConversionProfileDescriptor()) || (food != null && cp.getDescriptor().equals(food.getDescriptor()));
	}

	/**
	 * A null profile clears everything. This food's profile is applied on a later FX pulse, along
	 * with selecting it in the combo box. A foreign profile is applied only when the user chose
	 * it, and a foreign profile from an event is ignored. The text area is emptied first whenever
	 * the profile is null or user-chosen.
	 */
	private void updateConversions(ConversionProfile cp, Boolean userSelected) {
		if(dr != null) {
			if(cp == null || userSelected) {
				conversionsTextArea.clear();
			}
			if(cp == null) {
				clearConversions(null);
			} else if(isThisFoodsProfile(cp)) {
				// The combo box selection and conversion text are updated inside runLater, so they
				// happen after the current event has finished.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						conversionProfileComboBox.getSelectionModel().select(cp.getDescriptor());
				
						dr.updateForCp(cp);
						String newAmounts = dr.getAmountsDemarcated();
						conversionsTextArea.setText(newAmounts);
						
						moChanged();
					}
				});
			} else if(userSelected) {
				dr.updateForCp(cp);
				String newAmounts = dr.getAmountsDemarcated();
				conversionsTextArea.setText(newAmounts);
				
				moChanged();
			}
		}
	}
	
	/**
	 * Negative indexes, such as -1 when nothing is selected, are ignored. Larger indexes are
	 * clamped to the last row: with 3 rows, index 5 selects row 2. For the substitute table, the
	 * selected row's SubstituteData index becomes the substitute of interest, or 0 with no rows.
	 * The label is always refreshed, but ingredients are reloaded only when that id changes.
	 */
	private void updateSelection(TableView<?> tv, Integer selectedRowIndex) {
		if(tv != null && selectedRowIndex >= 0) {
	    	ObservableList<?> items = tv.getItems();
		    int rowCount = items.size();
		    
	    	if(substitutesTableView.equals(tv)) {
	    	    Integer previousId = substituteOfInterestId;
	    	    
	    	    if(rowCount > 0) {
	    	    	int rowIndex = (selectedRowIndex >= rowCount) ? (rowCount - 1): selectedRowIndex;
				    tv.getSelectionModel().clearAndSelect(rowIndex);
				    tv.scrollTo(rowIndex);
				    substituteOfInterestId = ((SubstituteLine)items.get(rowIndex)).getSubstituteData().getIndex();
	    	    } else {
	    	    	substituteOfInterestId = 0;
	    	    	tv.getSelectionModel().clearSelection();
	    	    }
			    populateSubstituteXLabel();
			    if(previousId != substituteOfInterestId) {
			        populateSubstituteIngredientTable();
			    }
		    } else if(substituteIngredientsTableView.equals(tv)) {
		        if(rowCount > 0) {
		        	int rowIndex = (selectedRowIndex >= rowCount) ? (rowCount - 1) : selectedRowIndex;
				    tv.getSelectionModel().clearAndSelect(rowIndex);
				    tv.scrollTo(rowIndex);
		        } else {
		        	tv.getSelectionModel().clearSelection();
		        }
		    }
		}
	}
	
	/**
	 * Acts only on DELETE in the two tables. With several rows, every selected line is removed.
	 * With a single row, that row is removed whether or not it is selected. The previous selection
	 * index is then clamped: deleting row 2 of 3 selects row 1.
	 */
	private void processTableViewKeystroke(KeyEvent event) {
    	Object source = event.getSource();
    	if(source instanceof TableView) {
    		@SuppressWarnings("unchecked")
			TableView<LineIf<?>> tv = (TableView<LineIf<?>>)source;
    		if(tv != null) {
		    	KeyCode key = event.getCode();
		    	logger_c.error("key = {}, event = {}", key.toString(), event.toString());
		    	if(key == KeyCode.DELETE) {
		    	    ObservableList<?> items = tv.getItems();
		    	    int rowCount = items.size();
		    	    int rowIndex = tv.getSelectionModel().selectedIndexProperty().get();
		    	    	      	
		    	    if(substitutesTableView.equals(tv) || substituteIngredientsTableView.equals(tv)) {
		    	    	if(rowCount > 1) {
		    	    		// The selection is copied first, because each remove changes the
		    	    		// table's items and the live selection list follows them.
		    	    		new ArrayList<>(tv.getSelectionModel().getSelectedItems()).stream()
		    	    			.filter(item -> item instanceof LineIf)
		    	    			.map(item -> (LineIf<?>)item)
		    	    			.forEach(line -> remove(substituteOfInterestId, line));
	    	    		} else if(rowCount == 1) {
	    	    			Object o = items.get(0);
	    	    			if(o instanceof LineIf) {
	    	    				LineIf<?> l = (LineIf<?>)o;
	    	    				remove(substituteOfInterestId, l);
	    	    			}
	    	    		}

			    	    updateSelection(tv, rowIndex);
		    	    } else {
		    	    	if(logger_c.isWarnEnabled()) {
		    	    		logger_c.warn("Table view, {}, is not properly handled for keystroke, {}", tv, key);
		    	    	}
		    	    }
		    	}
	    	}
	    }
    }

	@Override
	public void processQuantityCellEdit(TableColumn.CellEditEvent<AmountLineIf<?, ?>, Number> t) {
	    ControllerIf.processQuantityCellEdit(t, this);
	    AmountLineIf<?,?> qLine = t.getRowValue();
	    if(qLine instanceof IngredientLine) {
	    	IngredientLine iLine = (IngredientLine)qLine;
	    	refreshSubstituteOfInterest(iLine);
	    }
	}
	
	@Override
	public void processUnitCellEdit(TableColumn.CellEditEvent<AmountLineIf<?, ?>, String> t) {
		ControllerIf.super.processUnitCellEdit(t);
		AmountLineIf<?,?> qLine = t.getRowValue();
	    if(qLine instanceof IngredientLine) {
	    	IngredientLine iLine = (IngredientLine)qLine;
	    	refreshSubstituteOfInterest(iLine);
	    }
	}
	
	@Override
	public void processAnnotationCellEdit(TableColumn.CellEditEvent<AnnotatedLineIf<?, ?>, String> t)  {
		ControllerIf.super.processAnnotationCellEdit(t);
		AnnotatedLineIf<?,?> aLine = t.getRowValue();
	    if(aLine instanceof IngredientLine) {
	    	IngredientLine iLine = (IngredientLine)aLine;
	    	refreshSubstituteOfInterest(iLine);
	    }
	}
	
	@SuppressWarnings("unused")
	private void processContextMenuEvent(ContextMenuEvent event) {
		if(logger_c.isDebugEnabled()) {
			logger_c.debug("Event: {}", event.toString());
			logger_c.debug("selected text: {}", varietiesTextArea.selectedTextProperty().getValue());
		}
	}
	
	/**
	 * Keeps the text area as a view of dr. On BACK_SPACE or DELETE the remaining text is split on
	 * "; ", with case kept, and replaces the varieties or attributes. Any other key puts back the
	 * text rebuilt from dr, so typing is discarded, and TAB moves focus. Every key event is
	 * consumed.
	 */
	private void processTextAreaKeyEvent(KeyEvent event) {
		LanguageReference lr = LanguageReference.getInstance();
		KeyCode key = event.getCode();
		TextArea textArea = (TextArea)event.getSource();
		String textAreaName = textArea.getId();
		String oldText = "";
		if(textArea == varietiesTextArea) {
			oldText = DemarcatedDescriptor.toDemarcatedString(dr.getVarieties());
		} else if(textArea == attributeController.getAttributesTextArea()) {
			oldText = DemarcatedDescriptor.toDemarcatedString(dr.getAttributes());
		} else if(logger_c.isErrorEnabled()) {
			logger_c.error("No logic implemented for textAreaName={}; KeyEvent={}", textAreaName, event);
		}
		
		switch(key) {
		case BACK_SPACE: 
		case DELETE:
			boolean ignore = false;
			String remainingText = textArea.getText();
			// When DELETE leaves exactly the old text minus its first character, for example "Red;
			// Green" becoming "ed; Green", the old text is put back instead of being stored.
			if(key == KeyCode.DELETE && oldText.length() > 1 && oldText.substring(1).equals(remainingText))
			{
				ignore = true;
			}
			if(ignore) {
				textArea.clear();
				textArea.setText(oldText);
			} else {
				String text = remainingText.strip();
				if(textArea == varietiesTextArea) {
					dr.clearVarieties();
					dr.addVarieties(lr.getWordsPerDelineator(text, "; ", LanguageReference.CaseEnum.keep_c));
				} else if(textArea == attributeController.getAttributesTextArea()) {
					dr.clearAttributes();
					dr.addAttributes(lr.getWordsPerDelineator(text, "; ", LanguageReference.CaseEnum.keep_c));
				}
				textArea.setText(text);
			    moChanged();
			}
			event.consume();
			break;
		default:
			textArea.setText(oldText);
			if(key == KeyCode.TAB) {
				if(event.isShiftDown()) {
					focusOnPrevious(textArea);
				} else {
					focusOnNext(textArea);
				}
			}
			event.consume();
			break;
		}		
	}

	/**
	 * A blank selection is ignored. A combo box other than the category one returns false. With no
	 * dr the method returns true and does nothing.
	 */
	private Boolean processCategoryCbSelection(SearchableComboBox<?> comboBox, String selected) {
		Boolean success = true;
		if(dr != null) {
			if(comboBox == categoryComboBox) {
				if(Strings.isNotBlank(selected)) {
					dr.setCategoryDescriptor(selected);
					moChanged();
				}
			} else {
				success = false;
			}
		}
    	return success;
    }
	
	/**
	 * Adds the attribute's descriptor to dr and re-renders the text from dr; returns false for a
	 * null attribute or when there is no dr.
	 */
	public Boolean processAttributeSelection(Attribute attribute) {
		Boolean success = false;
    	if(attribute != null) {
    		if(dr != null) {
    			dr.addAttribute(attribute.getDescriptor());
    			attributeController.setAttributesText(dr.getAttributes());
    			moChanged();
    			success = true;
    		} else if(logger_c.isErrorEnabled()) {
    			logger_c.error("No data request is available for the {}, when {}, {}, was selected", class_c.getSimpleName(), attribute.getClass().getSimpleName(), attribute);
    		}
    	}
    	return success;
    }
    
	private void processTableRowSelectionChange(ObservableValue<? extends SubstituteLine> obs, SubstituteLine oldSelection, SubstituteLine newSelection) {
    	// Fires only for a newly selected row whose index differs from the current substitute of
    	// interest, so reselecting the same substitute does not reload ingredients.
    	if(newSelection != null && substituteOfInterestId != newSelection.getIndex()) {
    		int tvRowIndex = substitutesTableView.getSelectionModel().getSelectedIndex();
    		updateSelection(substitutesTableView, tvRowIndex);
    	}
    }
    
    /**
     * Normalizes the picked variety with capitalize_c, adds it to dr and re-renders the text area.
     * A new value is also added to the combo box's sorted items, and the box is then reset to its
     * blank entry.
     */
    private void processVarietiesCbSelection(ActionEvent event) {
    	Object source = event.getSource();
    	if(dr != null && source instanceof ComboBox<?>) {
    		@SuppressWarnings("unchecked")
			ComboBox<String> comboBox = (ComboBox<String>)source;
    		String value =  comboBox.getSelectionModel().getSelectedItem();
    		if(Strings.isNotBlank(value)) {
        		String propertyName = null;
        		LanguageReference lr = LanguageReference.getInstance();
        		if(comboBox == varietiesComboBox) {
    				propertyName = lr.scrub(value, LanguageReference.CaseEnum.capitalize_c);
    				dr.addVariety(propertyName);
    				varietiesTextArea.setText(DemarcatedDescriptor.toDemarcatedString(dr.getVarieties()));
    				moChanged();
        		
	        		final String variety = propertyName;
	        		ObservableList<String> varieties = null;
	
	        		varieties = varietiesComboBox.getItems();
	        		if(!varieties.contains(variety)) {
		        		// The action handler is detached while the items and selection change, so
		        		// those changes do not re-enter this method, and it is reattached
		        		// afterwards.
		        		varietiesComboBox.setOnAction(null);
		        		varietiesComboBox.getSelectionModel().clearSelection();
						varieties.add(variety);
						varieties.sort(null);
						varietiesComboBox.setItems(varieties);
						varietiesComboBox.setOnAction(ControllerFood.this::processVarietiesCbSelection);
					}
					varietiesComboBox.setPromptText(null);
					// Selecting the blank entry added in initialize fires the handler again, but a
					// blank value is ignored.
					varietiesComboBox.getSelectionModel().select("");
        		}
    		}
    	}
    }
    
	/**
	 * Copies the nutrient table into dr. With no rows, dr's nutrition is set to null. Otherwise
	 * the existing NutritionData is cleared, or a new one created, and refilled. A name that NrIf
	 * can resolve with its unit is stored under its specific name. The last selected portion is
	 * attached only when at least one nutrient was added.
	 */
	private <Q extends Quantity<Q>> void snapshotUiData() {
		if(dr != null) {
			ObservableList<NutrientLine> nutrientLines = nutritionDefController.getNutrientLines();
			Integer nutrientCount = nutrientLines.size();
			if(nutrientCount > 0) {
				NutritionData nData = (NutritionData)dr.getNutrition();
				if(nData == null) {
					nData = NutritionData.create();
					dr.setNutrition(nData);
				} else {
					nData.clearNutrientMap();
				}
				Iterator<NutrientLine> it = nutrientLines.iterator();
				while(it.hasNext()) {
					NutrientLine nl = it.next();
					String name = nl.getDescriptor();
					String unitNameAbbr = nl.getUnitName();
					NrIf.ResolvedName rn = NrIf.resolve(name, unitNameAbbr);
					if(rn != null) {
						name = rn.specificName();
					}
					
					nData.addNutrient(name, nl.getQuantity(), unitNameAbbr);
				}
				if(lastSelectedPortion != null && nData.getNutrientCount() > 0) {
					nData.setPortion(lastSelectedPortion);
				}
			} else {
				dr.setNutrition(null);
			}
		}
	}
    
    @FXML
    public void clearNutrients() {
    	portionController.clear();
		dr.setNutrition(null);
	}
	
	// ControllerManagedObjectIf
	@Override
	public DbVertex getMo() { return (DbVertex)food; }
	@Override
	public void setMo(DbVertex mo) { setUserData(mo); }
	@Override
	public String getMoTitle() { return Food.title_c; }
	@Override
	public EventType<AppEvent> getMoDescriptorChangedEvent() {return AppEvent.KEYWORD_DESCRIPTOR_CHANGED; };
	@SuppressWarnings("unchecked")
	@Override
	public <D extends MoData> D getMoDataRequest() { return (D)dr; }
	@Override
	public void moChanged() {
		if(initialized) {
			if(dr != null) {
				dr.setChanged(true);
			}
			flameOn();
		}
	}
	@Override
	public Boolean isMoChanged() {
		return (dr != null && dr.isChanged());
	}
	@Override
	public Boolean isMoValid(Boolean notify) {
		Boolean valid = false;
		if(dr != null) {
			if(dr.isChanged()) {
				valid = dr.isValid(notify);
			} else {
				valid = true;
			}
		}
		return valid;
	}
	@Override
	public Boolean isMoSaveable(Boolean notifyInvalid, Boolean notifyUnsaveable) {
		snapshotUiData();
		return ControllerManagedObjectIf.super.isMoSaveable(notifyInvalid, notifyUnsaveable);
	}
	
	// Menu and button action handling
	@Override
	@FXML
	public void createMo(ActionEvent event) {
		try {
			launch(null);
		} catch(Exception e) {
			Utility.logException(e);
		}
	}
	
	@Override
	@FXML
	public void deleteMo(ActionEvent event) {
		try {
			deleteKeyword();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}
	
	@Override
	@FXML
	public void editMo(ActionEvent event) {
		logger_c.debug(TextI18n.getString("Development.UNIMPLEMENTED"));
	}
	
	@Override
	@FXML
	public void saveMo(ActionEvent event) {
		Boolean success = saveKeyword();
		if(success) {
			reset();
			ControllerFood.this.close();
		} else {
			if(this.isMoChanged()) {
				enflame();
			}
		}
	}
	
	@FXML
	private void constructNutrition(ActionEvent event) {
		try {
			ControllerFoodQuery.launch(food);
		} catch(Exception e) {
			Utility.logException(e);
		}
	}
	
	/**
	 * A SubstituteLine is removed from dr and its table. An IngredientLine is removed from the
	 * substitute at substituteIndex, when that substitute exists, and from the ingredient table.
	 * Both mark the food changed.
	 */
	private void remove(Integer substituteIndex, LineIf<?> line) {
		if(line != null) {
			String className = line.getClass().getSimpleName();
			String descriptor = line.getDescriptor();
			if(logger_c.isDebugEnabled()) {
				logger_c.debug("Removing selected {}, descriptor is: {}", className, descriptor);
			}
			
			if(line instanceof SubstituteLine) {
				SubstituteLine sl = (SubstituteLine)line;
				dr.removeSubstitute(sl.getSubstituteData());
				substitutesTableView.getItems().remove(line);
				moChanged();
			
			} else if(line instanceof IngredientLine) {
				IngredientLine il = (IngredientLine)line;
				SubstituteData s = (SubstituteData)dr.getSubstitute(substituteIndex);
				if(s != null) {
					s.removeIngredient(il.getIngredient());
				}
				substituteIngredientsTableView.getItems().remove(line);
				moChanged();
			} else if(logger_c.isWarnEnabled()) {
				logger_c.warn("{} is not properly handled upon removal", className);
			}
		}
	}
	
	/**
	 * A stored food closes only if it is deletable and discard succeeds; otherwise the window
	 * stays open. With no stored food, dr is marked for deletion and the window closes.
	 */
	private void deleteKeyword() {
		boolean resident = false;
		if(food != null) {
			resident = true;
			if(isDeletable(food)) {
				if(food.discard()) {
					reset();
					close();
				}
			}
		} 
		if(!resident) {
			dr.setMarkedForDeletion(Boolean.TRUE);
			close();
		}
	}
	
	@Override
	@FXML
	public void close(Event event) {
		try {
			event.consume();
			if(dr != null) {
				dr.setMarkedForClosure(Boolean.TRUE);
			}
			close();
		} catch(Exception e) {
			Utility.logException(e);
		}
	}
	
	@Override
	public void close() {
		if(food != null || dr != null) {
			Boolean saveable = isMoSaveable(false, false);
			if(saveable) {
				saveMo(new ActionEvent());
			} else {
				rollback();
			}
		}
		String instanceName = getInstanceName();
		ResourceManager.removeWindow(instanceName);
		stock.removeArtifact(instanceName);
		if(stock.artifactCount() == 0) {
			stock.resetLast();
		}
		reset();
		closeStage();
	}
	
	// Help-related methods
	@Override
	public String getHelpReference() {
		// Anchor passed to the help window by help().
		return "#Keyword Panel";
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
	
	// Customized methods for launching and processing this controller
	public static String createInstanceName(FoodCoIf fIf) {
		String descriptor_c = fIf == null ? null :
					fIf instanceof Food ? ((Food)fIf).getDescriptor() :
					fIf instanceof FoodData ? ((FoodData)fIf).getOldDescriptor() : null;
		return ControllerIf.createInstanceName(resourceName(), descriptor_c);
	}
	
	public static String resourceName() {
		return ProvisionIf.getFoodResourceName();
	}
	
	/**
	 * A blank or unknown descriptor opens a window on a new FoodData. If a window with the same
	 * instance name is active, it is brought to the front instead. Otherwise the artifact is
	 * recorded before the stage is created, so artifactCount includes the new window when its
	 * offset is computed.
	 */
	static void launch(String descriptor) {
		Food f = Strings.isNotBlank(descriptor) ? Food.get(descriptor): null;
		FoodData dr = f == null? Food.getInstance().createDataRequest() : (FoodData)f.getDataRequest();
		String moDescriptor = dr.getDescriptor();
		String instanceName_c = ControllerIf.createInstanceName(resourceName(), moDescriptor);
		if(!ResourceManager.isWindowActive(instanceName_c)) {
			stock.addArtifact(instanceName_c, dr, moDescriptor);
			
			Integer instanceCount = stock.artifactCount();
			Double offset = stock.getOffset(instanceCount) + firstPanelOffset_c;
			Stage stage = ControllerIf.create(class_c, Food.title_c, resourceName(), instanceName_c, null, dr, offset);
			stage.show();
			stage.toFront();
			stock.snapLast(instanceCount, stage);
		} else {
			ControllerIf.toFront(instanceName_c);
		}
	}
	
	/**
	 * Returns null for a null food or when no controller is registered under its instance name;
	 * processEventStatic skips such entries.
	 */
	private static ControllerFood getController(FoodCoIf fIf) {
		ControllerFood c = null;
		if(fIf != null) {
			String instanceName_c = createInstanceName(fIf);
			if(instanceName_c != null) {
				c = (ControllerFood)ResourceManager.getController(instanceName_c);
			}
		}
		return c;
	}
}
