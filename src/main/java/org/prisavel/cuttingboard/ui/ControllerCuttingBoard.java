package org.prisavel.cuttingboard.ui;

import dorkbox.version.Version;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SortEvent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.NoteNode;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.WorkOutcome;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.contexts.requests.RecipeData;
import org.prisavel.cuttingboard.contexts.view.AmountLineIf;
import org.prisavel.cuttingboard.contexts.view.NoteLine;
import org.prisavel.cuttingboard.contexts.view.NutritionSearchLine;
import org.prisavel.cuttingboard.contexts.view.RecipeLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf.NutritionSearch;
import org.prisavel.cuttingboard.interfaces.configuration.RecipeCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.link.ComposedOf;
import org.prisavel.cuttingboard.io.database.link.Owns;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable.ImportStatus;
import org.prisavel.cuttingboard.io.network.WebIf;
import org.prisavel.cuttingboard.io.network.WebScrape;
import org.prisavel.cuttingboard.io.network.schema.Schema;
import org.prisavel.cuttingboard.model.cooking.CookingReference;
import org.prisavel.cuttingboard.model.cooking.RetentionFactor;
import org.prisavel.cuttingboard.model.cooking.YieldFactor;
import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.keywords.Tag;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.model.meal.Serving;
import org.prisavel.cuttingboard.model.nutrition.NutrientReference;
import org.prisavel.cuttingboard.model.nutrition.NutritionSummary;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.model.supplemental.Note;
import org.prisavel.cuttingboard.model.supplemental.Quote;
import org.prisavel.cuttingboard.test.Exploration;
import org.prisavel.cuttingboard.test.Regression;
import org.prisavel.cuttingboard.ui.artifact.Artifact;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.ui.utility.EditableTableCellNumeric;
import org.prisavel.cuttingboard.utility.Installation;
import org.prisavel.cuttingboard.utility.Log;
import org.prisavel.cuttingboard.utility.ManagedObject;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.UpdateClient;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.fxmisc.richtext.StyleClassedTextArea;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.schema.model.impl.RecipeImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class <b>ControllerCuttingBoard</b> is the specialized controller class for the main application window.
 */
public class ControllerCuttingBoard implements ControllerIf, ControllerEventReceiverIf {
	/**
	 * Chooses which of two roles the single import button plays: opening a file to import, or
	 * saving the rows selected in the import table. initializeImportButton swaps icon, tooltip and
	 * handler to match, and updateImportTab picks the role from whether the import table holds any
	 * entries.
	 */
	protected enum ImportButtonRole { IMPORT, SAVE_SELECTED }

	// Logging
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	/**
	 * A log4j logger for the same class, kept beside the SLF4J one because postStatus needs
	 * log4j's Level type to compare the configured level with a posted level and to log at that
	 * exact level.
	 */
	private static final org.apache.logging.log4j.Logger rawLogger_c = org.apache.logging.log4j.LogManager.getLogger(class_c.getName());

	// Constants
	public static final String managedObject_c = class_c.getSimpleName().replace("Controller", ""); //$NON-NLS-1$
	/**
	 * Tooltip texts, each attached once by the initialize method of the tab or control it
	 * describes.
	 */
	private static final String searchTabDescription_c = "Search for recipes whose descriptor, classifiers, and / or source contain the specified tags"; //$NON-NLS-1$
	private static final String searchNutritionTabDescription_c = "Search for recipes whose constructed nutrition have at least the amount of the nutrient(s) specified"; //$NON-NLS-1$
	private static final String browseTabDescription_c = "Lists all recipes that may be used / modified"; //$NON-NLS-1$
	private static final String importTabDescription_c = "Lists imported recipes that may be selected and saved"; //$NON-NLS-1$
	private static final String nutritionQuantityDescription_c = "Specify the quantity desired for the nutrient(s) of interest, then: right-click > search"; //$NON-NLS-1$
	private static final String scrapeTabDescription_c = "Scrape recipes from a web site that supports the https://schema.org/Recipe type."; //$NON-NLS-1$
	private static final String scrapeUrlDescription_c = "Specify a recipe's fully-qualified web site URL that supports the https://schema.org/Recipe type."; //$NON-NLS-1$
	private static final String scrapeFileDescription_c = "Specify a recipe's fully-qualified filename that contains HTML and supports the https://schema.org/Recipe type."; //$NON-NLS-1$
	private static final String scrapeRequestStateDescription_c = "Disposition of last scrape request."; //$NON-NLS-1$
	private static final String currentRequestProgressBarDescription_c = "Indication of progress for an outstanding scrape request."; //$NON-NLS-1$
	private static final String initializationStateDescription_c = "State of scrape function readiness (non-trivial initialization time required before first use)."; //$NON-NLS-1$
	private static final String initializationProgressBarDescription_c = "Indication of progress one-time scrape initialization (required before first use)."; //$NON-NLS-1$
	private static final String characterSetDescription_c = "Specify the character set used to interpret the retrieved data. The latest HTML specification uses UTF-8; however, some sites may still have remnants of ISO-8859-1."; //$NON-NLS-1$

	// Class variables
	private static final int minimumStatusLineCount_c = 4;
	
	/* Controller variables (ordinary) */
	private String userData;

    /* Controller 'by interface' variables */
	private Boolean initialized;
    /**
     * Backs defaultButtonProperty(); initializeButtons points it at the import button, whose icon
     * and action later change with ImportButtonRole while the property keeps holding the same
     * button.
     */
    private final ObjectProperty<Button> defaultButton_c = new SimpleObjectProperty<Button>();
    /**
     * Backs defaultButtonPreviousStyleProperty(); initializeButtons sets it to null before the
     * first import button role is applied.
     */
    private final StringProperty defaultButtonStyle_c = new SimpleStringProperty();

    /**
     * Static, so it is shared by every instance of the class. Each of the three recipe tables is
     * registered twice, once by its table id and once by its tab id, so getRecipeLines (by table)
     * and getSelectedArtifact (by selected tab) reach the same Artifact. A lookup returns null for
     * any id that was never registered, such as the nutrition search, scrape and notes tabs.
     */
    private static Map<String, Artifact<RecipeCoIf, RecipeLine>> artifactMap = new TreeMap<String, Artifact<RecipeCoIf, RecipeLine>>();
	/**
	 * Starts true and is kept in step with matchAllRadioButton by the listener set in
	 * initializeSearchTab; processSearchTags passes it on to DbGraphIf.getRecipes as the match-all
	 * flag.
	 */
	private Boolean matchAllInSearch = true;
	private ContextMenu nutritionSearchContextMenu;
    /**
     * Cache of the nutrition search criteria read from NutrientReference; updateNutritionSearchTab
     * fills it only when it is empty, so quantities the user typed survive switching tabs.
     */
    private ObservableList<NutritionSearchLine> nutritionSearchLines;

    /**
     * Shared by the search and browse tables, so both offer the same actions, and every action
     * resolves its targets through the currently selected tab rather than through the table that
     * opened the menu.
     */
    private ContextMenu recipeTableContextMenu;
    /**
     * Holds the browse table's total-time and time-unit columns; processTableColumnSort uses it to
     * widen a sort on either one into a sort on both.
     */
    private static Set<TableColumn<RecipeLine, ?>> timeColsB = new HashSet<TableColumn<RecipeLine, ?>>();
    /**
     * Menu for the import table, limited to edit, view and nutrition facts; removing import rows
     * goes through the DELETE key in processKeystroke instead.
     */
    private ContextMenu recipeTableContextMenuI;
    /**
     * Same role as timeColsB, for the import table's total-time and time-unit columns.
     */
    private static Set<TableColumn<RecipeLine, ?>> timeColsI = new HashSet<TableColumn<RecipeLine, ?>>();
    /**
     * Created in initializeNotesTab with this controller as its host; it reads the notes controls
     * through the public getters below and receives NotesChanged updates from processEvent.
     */
    private ControllerNoteTree noteController;

    /* References to JavaFX controls */
    @FXML private MenuBar cuttingBoardMenuBar;

    @FXML private Menu cbRecipeMenu;
    @FXML private MenuItem addMenuItem;
    @FXML private MenuItem editMenuItem;
    @FXML private MenuItem deleteMenuItem;
    @FXML private MenuItem deleteAllMenuItem;
    @FXML private MenuItem viewMenuItem;
    @FXML private MenuItem printMenuItem;
    @FXML private MenuItem importMenuItem;
    @FXML private MenuItem exportMenuItem;
    @FXML private MenuItem exportGroupMenuItem;
    @FXML private MenuItem saveMenuItem;
    @FXML private MenuItem closeMenuItem;
    
    @FXML private Menu showMenu;
    @FXML private MenuItem tagsMenuItem;
    @FXML private MenuItem foodsMenuItem;
    @FXML private MenuItem nutrientsMenuItem;
    @FXML private MenuItem profilesMenuItem;
    @FXML private MenuItem substitutesMenuItem;
    @FXML private MenuItem quotesMenuItem;
    @FXML private MenuItem shoppingListMenuItem;
    @FXML private MenuItem cookingReferenceMenuItem;
    @FXML private MenuItem dietaryReferenceMenuItem;
    @FXML private MenuItem foodUnitReferenceMenuItem;
    @FXML private MenuItem mealsMenuItem;
    @FXML private MenuItem calendarMenuItem;
    @FXML private MenuItem graphMenuItem;
    @FXML private MenuItem webMenuItem;
    @FXML private MenuItem consoleMenuItem;

    @FXML private Menu toolsMenu;
    @FXML private MenuItem importDataMenuItem;
    @FXML private MenuItem importAllDataMenuItem;
    @FXML private MenuItem exportRecipesMenuItem;
    @FXML private MenuItem exportMealsMenuItem;
    @FXML private MenuItem exportFoodsMenuItem;
    @FXML private MenuItem exportFoodUnitsMenuItem;
    @FXML private MenuItem exportNutrientsMenuItem;
    @FXML private MenuItem exportTagsMenuItem;
    @FXML private MenuItem exportConversionRecipeMenuItem;
    @FXML private MenuItem exportNutritionRecipeMenuItem;
    @FXML private MenuItem exportCookingReferenceMenuItem;
    @FXML private MenuItem exportDietaryReferenceMenuItem;
    @FXML private MenuItem exportNutrientReferenceMenuItem;
    @FXML private MenuItem exportNotesMenuItem;
    @FXML private MenuItem exportQuotesMenuItem;
    @FXML private MenuItem exportAllMenuItem;
    @FXML private MenuItem componentQueryMenuItem;
    @FXML private MenuItem nutritionConstructionMenuItem;
    @FXML private MenuItem nutritionFactsMenuItem;
    @FXML private MenuItem statisticsMenuItem;
    @FXML private MenuItem preferencesMenuItem;
    @FXML private MenuItem flushLogMenuItem;
    /**
     * First of the separators whose visibility, together with the items that follow each one, is
     * set from a system property in initializeDeveloperMode.
     */
    @FXML private SeparatorMenuItem toolsSeparatorMenuItem3;
    @FXML private MenuItem dumpSystemMenuItem;
    @FXML private MenuItem dumpCoreMenuItem;
    @FXML private MenuItem dumpControllerMapMenuItem;
    @FXML private SeparatorMenuItem toolsSeparatorMenuItem4;
    @FXML private MenuItem dumpDatabaseSchemaMenuItem;
    @FXML private MenuItem dumpDatabaseMenuItem;
    @FXML private MenuItem clearDatabaseMenuItem;
    @FXML private MenuItem clearNutritionSummariesMenuItem;
    @FXML private MenuItem clearServingsMenuItem;
    @FXML private SeparatorMenuItem toolsSeparatorMenuItem5;
    @FXML private MenuItem validateFoodUnitsMenuItem;
    @FXML private MenuItem validateNutrientsMenuItem;
    @FXML private SeparatorMenuItem toolsSeparatorMenuItem6;
    @FXML private MenuItem discardMalformedTransactionMenuItem;
    @FXML private MenuItem commitTransactionMenuItem;
    @FXML private SeparatorMenuItem toolsSeparatorMenuItem7;
    @FXML private MenuItem testExplorationMenuItem;
    @FXML private MenuItem testRegressionMenuItem;

    @FXML private Menu helpMenu;
    @FXML private MenuItem helpMenuItem;
    @FXML private MenuItem theoryMenuItem;
    @FXML private MenuItem faqMenuItem;
    @FXML private MenuItem tipsMenuItem;
    @FXML private MenuItem updateMenuItem;
    @FXML private MenuItem aboutMenuItem;
    
    @FXML private Button addRecipeButton; 		// new recipe
    @FXML private Button viewRecipeCardButton; 	// view selected recipe cards
    /**
     * Its icon, tooltip and action are not fixed: initializeImportButton switches it between
     * importing a file and saving the selected import rows.
     */
    @FXML private Button importButton;			// import recipe
    @FXML private Button viewProfilesButton; 	// view profiles 
    @FXML private Button viewMealsButton; 		// view meals
    @FXML private Button calendarButton;		// view meals in calendar
    @FXML private Button viewShoppingListButton;// view shopping list

	/**
	 * Written only by postAppState, which sets its text, color and visibility from a small set of
	 * known state strings.
	 */
	@FXML private Label appStateLabel;

    @FXML private AnchorPane cuttingBoardRootPane;
    /**
     * The selected tab of this pane decides how addData, updateData, removeData, deleteRecipe,
     * saveRecipe and the print and export actions behave, and every change of selection is routed
     * to processTabChange once initialization has added the listener.
     */
    @FXML private TabPane explorePane;

    @FXML private AnchorPane searchTabPane;
    @FXML private Tab searchTab;
    @FXML private Label byTagLabel;
    @FXML private TextField searchTags;
    @FXML private RadioButton matchAllRadioButton;
   
    @FXML private AnchorPane recipesPane;
    /**
     * These initializers create objects that the FXML loader overwrites when it injects controls
     * with matching ids; the other tables rely on injection alone.
     */
    @FXML private TableView<RecipeLine> recipeTableViewS = new TableView<RecipeLine>();
    @FXML private TableColumn<RecipeLine,String> descriptorColS = new TableColumn<RecipeLine,String>();
    @FXML private TableColumn<RecipeLine,String> descriptionColS = new TableColumn<RecipeLine,String>();
    @FXML private TableColumn<RecipeLine,Integer> ratingColS = new TableColumn<RecipeLine,Integer>();
    @FXML private TableColumn<RecipeLine,String> timeColS = new TableColumn<RecipeLine,String>();

    @FXML private Tab nutritionSearchTab;
    @FXML private AnchorPane nutritionSearchPane;
    @FXML private TableView<NutritionSearchLine> nutritionSearchTableView;
    @FXML private TableColumn<NutritionSearchLine,String> categoryColNs;
    @FXML private TableColumn<NutritionSearchLine,String> descriptorColNs;
    /**
     * Typed on AmountLineIf rather than NutritionSearchLine so that the cell factory from
     * ControllerIf.createQuantityCellFactory and the processQuantityCellEdit handler, which work
     * on that type, can be attached to it.
     */
    @FXML private TableColumn<AmountLineIf<?,?>, Number> quantityColNs;
    @FXML private TableColumn<AmountLineIf<?,?>, String> unitNameColNs;

    @FXML private Tab browseTab;
    @FXML private AnchorPane browseTabPane;
    @FXML private TableView<RecipeLine> recipeTableViewB;
    @FXML private TableColumn<RecipeLine,String> descriptorColB;
    @FXML private TableColumn<RecipeLine,String> descriptionColB;
    @FXML private TableColumn<RecipeLine,Integer> ratingColB;
    @FXML private TableColumn<RecipeLine,Number> totalTimeColB;
    @FXML private TableColumn<RecipeLine,String> timeUnitColB;
    @FXML private TableColumn<RecipeLine,String> nutritionColB;
    @FXML private TableColumn<RecipeLine,String> categoryColB;
    @FXML private TableColumn<RecipeLine,String> occasionColB;
    @FXML private TableColumn<RecipeLine,String> cuisineColB;
    @FXML private TableColumn<RecipeLine,String> cookingStyleColB;

    @FXML private Tab importTab;
    @FXML private AnchorPane importTabPane;
    @FXML private TableView<RecipeLine> recipeTableViewI;
    /**
     * Shows each imported row's errors property, a column only the import table has.
     */
    @FXML private TableColumn<RecipeLine,String> errorsColI;
    @FXML private TableColumn<RecipeLine,String> descriptorColI;
    @FXML private TableColumn<RecipeLine,String> descriptionColI;
    @FXML private TableColumn<RecipeLine,Integer> ratingColI;
    @FXML private TableColumn<RecipeLine,Number> totalTimeColI;
    @FXML private TableColumn<RecipeLine,String> timeUnitColI;
    @FXML private TableColumn<RecipeLine,String> categoryColI;
    @FXML private TableColumn<RecipeLine,String> occasionColI;
    @FXML private TableColumn<RecipeLine,String> cuisineColI;
    @FXML private TableColumn<RecipeLine,String> cookingStyleColI;

    @FXML private Tab scrapeTab;
    @FXML private AnchorPane scrapeTabPane;
    @FXML private Label byUrlLabel;
    @FXML private TextField scrapeUrlText;
    @FXML private Label byFileLabel;
    @FXML private TextField scrapeFileText;
    @FXML private Label scrapeRequestStateLabel;
    @FXML private ProgressBar scrapeRequestProgressBar;
    @FXML private Label initializationStateLabel;
    @FXML private ProgressBar initializationProgressBar;
    @FXML private Label characterSetLabel;
    /**
     * Filled from WebScrape.getCharsets() in initializeScrapeTab with the current WebScrape
     * charset preselected, and not editable by typing; processCharsetSelection passes a new choice
     * back to WebScrape.
     */
    @FXML private ComboBox<String> characterSetComboBox;
    @FXML private Separator characterSetSeparator;


    @FXML private Tab notesTab;
    @FXML private AnchorPane notesTabPane;
	@FXML private AnchorPane treePane;
    /**
     * The notes controls are declared here but driven by ControllerNoteTree through the public
     * getters.
     */
    @FXML private TreeView<NoteNode> notesTreeView;
    @FXML private AnchorPane notesTablePane;
    @FXML private TableView<NoteLine> notesTableView;

    @FXML private AnchorPane statusAnchorPane;
    @FXML private ScrollPane statusScrollPane;
    /**
     * postStatus relies on this RichTextFX area's setStyleClass to style only the level marker
     * inside a line, over a character range, which a plain TextArea cannot do.
     */
    @FXML private StyleClassedTextArea statusTextArea;

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	@Override
	public Parent getRoot() {
		return cuttingBoardRootPane;
	}

	/**
	 * Marks the controller uninitialized; initializeAppStatus and later populate set the flag to
	 * true, and processEvent ignores RecipesChanged and NotesChanged data until then.
	 */
	public ControllerCuttingBoard() {
		this.initialized = false;
	}
    
    /*
     * Get / Set routines for variables that use encapsulation
     */
    @Override // Controller by interface
	public void setUserData(Object data) {
		// Casts the argument to String, so any non-String value throws ClassCastException; null is
		// accepted.
		this.userData = (String)data;
	}

    @Override // Controller by interface
    public ObjectProperty<Button> defaultButtonProperty() {
        return defaultButton_c;
    }

    @Override // Controller by interface
    public StringProperty defaultButtonPreviousStyleProperty() {
        return defaultButtonStyle_c;
    }

    /**
     * Returns null when no artifact was registered under the key.
     */
    private static Artifact<RecipeCoIf, RecipeLine> getArtifact(String key) {
    	return artifactMap.get(key);
    }
    
    /**
     * Replaces any artifact already stored under the same key.
     */
    private static void addArtifact(String key, Artifact<RecipeCoIf, RecipeLine> artifact) {
    	artifactMap.put(key, artifact);
    }

    /**
     * Looked up by table id; returns null until initializeSearchTab has run in the deferred part
     * of initialize().
     */
    private Artifact<RecipeCoIf, RecipeLine> getSearchTableArtifact() {
    	return getArtifact(recipeTableViewS.getId());
    }

    private Artifact<RecipeCoIf, RecipeLine> getBrowseTableArtifact() {
    	return getArtifact(recipeTableViewB.getId());
    }

    private Artifact<RecipeCoIf, RecipeLine> getImportTableArtifact() {
    	return getArtifact(recipeTableViewI.getId());
    }
    
    /**
     * Keys on the selected tab's id, so it returns the search, browse or import artifact and null
     * for the nutrition search, scrape and notes tabs; callers that dereference it on those tabs
     * end in their catch blocks, which log the exception.
     */
    private Artifact<RecipeCoIf, RecipeLine> getSelectedArtifact() {
    	return getArtifact(explorePane.getSelectionModel().getSelectedItem().getId());
    }
    
    // Accommodate ControllerNoteTree
    public AnchorPane getRootPane() {
    	// Getters used by ControllerNoteTree, which receives this controller in initializeNotesTab
    	// and wires the notes tab through these controls.
    	return this.cuttingBoardRootPane;
    }

    public Tab getNotesTab() {
    	return this.notesTab;
    }

    public AnchorPane getNotesTabPane() {
    	 return this.notesTabPane;
    }

    public AnchorPane getTreePane() {
    	 return this.treePane;
    }

    public TreeView<NoteNode> getNotesTreeView() {
    	 return this.notesTreeView;
    }

    public AnchorPane getNotesTablePane() {
    	 return this.notesTablePane;
    }

    public TableView<NoteLine> getNotesTableView() {
    	 return this.notesTableView;
    }

	/**
	 * Package-private; processEvent checks it before handling RecipesChanged and NotesChanged, so
	 * such data arriving before initializeAppStatus has run is dropped.
	 */
	Boolean isInitialized() {
		return this.initialized;
    }
	
	public void setScrapeTab() {
		// Selecting the scrape tab fires processTabChange, which calls processWorkStarted with the
		// Schema singleton and so starts the one-time scrape initialization if it has not begun.
		this.explorePane.getSelectionModel().select(this.scrapeTab);
	}
	
	public void injectScrapeUrl(String urlText) {
		// The text is set first because the synthetic key event that follows carries no text of
		// its own; the field's own Enter handling then reads it, as if the user had typed the
		// address and pressed Enter.
		this.scrapeUrlText.setText(urlText);
		this.scrapeUrlText.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
	}

    /**
     * <br>This method is executed just after the FXML file is loaded.
     */
    @FXML 
	public void initialize() {
		if(logger_c.isDebugEnabled()) { logger_c.debug("Initializing ..."); } //$NON-NLS-1$
		
		// Runs synchronously, so the status area and the "Initializing" state exist before the
		// deferred steps below.
		initializeAppStatus();
		
		// The remaining setup is queued on the JavaFX event loop rather than run inside
		// initialize(), so it happens after the FXML load has returned and after the status area
		// above is ready.
		Platform.runLater(() -> {
			ResourceManager.postStatusNote(TextI18n.getString("Fun.WAIT_FOR_IT"));

		    // Must precede the tab initializers: initializeSearchTab and initializeBrowseTab
		    // attach recipeTableContextMenu and initializeImportTab attaches
		    // recipeTableContextMenuI, which would still be null otherwise.
		    initializeRecipeContextMenu();
	    	initializeSearchTab();
	    	initializeBrowseTab();
	        initializeImportTab();
	    	initializeNutritionSearchTab();
	        initializeScrapeTab();
	    	// Creates the ControllerNoteTree, which takes its controls from this controller's
	    	// getters.
	    	initializeNotesTab();
	    	
			// Initialize runtime behavior for tab changes
			this.explorePane.getSelectionModel().select(browseTab);
	        // Added only after the browse tab has been selected, so that initial selection does
	        // not run processTabChange before the buttons and event handlers are in place.
	        this.explorePane.getSelectionModel().selectedItemProperty().addListener(this::processTabChange);
	        
	        // Runs after the tabs exist; it makes the import button the default button and gives
	        // it the IMPORT role.
	        initializeButtons();
	        // Registered after all tables and artifacts exist, because the handlers reach into
	        // them as soon as an event arrives.
	        addEventHandlers();

	        // Announces the launched window, passing this controller as the single member of the
	        // event collection.
	        ControllerIf.fireEvent(AppEvent.APPLICATION_LAUNCHED, new ArrayList<ControllerCuttingBoard>(Arrays.asList(this)));
		});
    }
	
	private void initializeAppStatus() { 
		// Called with null because clearStatus ignores its event; it leaves the padding line
		// breaks that postStatus measures against.
		clearStatus(null);		// Initialize log text area
		// postStatus later applies style classes named after the lower-cased level, so those names
		// are looked up in this stylesheet; the resource is resolved relative to this class.
		this.statusTextArea.getStylesheets().add(class_c.getResource(ProvisionIf.getStatusCssResourceName()).toExternalForm());
		this.statusTextArea.setAutoHeight(true);
		// Binding the scroll position to the text height keeps the view at the bottom: each growth
		// sets vvalue to a pixel height, normally far above the default vmax of 1, so the pane
		// shows the newest message.
		this.statusScrollPane.vvalueProperty().bind(this.statusTextArea.heightProperty());
		this.statusScrollPane.setTooltip(new Tooltip("View " + managedObject_c + " status messages"));

		// Refresh posts a random quote through refreshStatus; Clear wipes the area back to its
		// padding lines.
		MenuItem refreshMenuItem = new MenuItem("Refresh");
		refreshMenuItem.setOnAction(this::refreshStatus);
		MenuItem clearMenuItem = new MenuItem("Clear");
		clearMenuItem.setOnAction(this::clearStatus);
		
		ContextMenu statusContextMenu = new ContextMenu();
		statusContextMenu.getItems().addAll(clearMenuItem, refreshMenuItem);
		
		this.statusTextArea.setContextMenu(statusContextMenu);
		
		// postAppState defers its label change to the event loop, so the label shows
		// "Initializing" shortly after this call rather than during it.
		postAppState("Initializing");
		// Set here as well as in populate(), so isInitialized() turns true before the tables are
		// wired; no event reaches processEvent before then, because the handlers are registered
		// only at the end of the deferred block.
		this.initialized = true;
	}

	/**
	 * Builds two context menus: the full one shared by search and browse, and a reduced one for
	 * the import table; each item's handler works on the selection of whichever tab is selected
	 * when it fires.
	 */
	private void initializeRecipeContextMenu() {
		MenuItem addRecipeMenuItem = new MenuItem("Add");
		addRecipeMenuItem.setOnAction(this::addRecipe);
		
		MenuItem editRecipeMenuItem = new MenuItem("Edit");
		editRecipeMenuItem.setOnAction(this::editRecipe);
		
		MenuItem deleteRecipeMenuItem = new MenuItem("Delete");
		deleteRecipeMenuItem.setOnAction(this::deleteRecipe);
		
		MenuItem viewRecipeMenuItem = new MenuItem("View");
		viewRecipeMenuItem.setOnAction(this::viewRecipeCard);
		
		MenuItem printRecipeMenuItem = new MenuItem("Print");
		printRecipeMenuItem.setOnAction(this::printRecipes);
		
		MenuItem exportRecipeMenuItem = new MenuItem("Export");
		exportRecipeMenuItem.setOnAction(this::exportRecipe);
		
		MenuItem exportGroupRecipeMenuItem = new MenuItem("Export as Group");
		exportGroupRecipeMenuItem.setOnAction(this::exportRecipes);
		
		MenuItem constructNutritionMenuItem = new MenuItem("Construct Nutrition");
		constructNutritionMenuItem.setOnAction(this::constructRecipeNutrition);
		
		MenuItem viewNutritionMenuItem = new MenuItem("View Nutrition Facts");
		viewNutritionMenuItem.setOnAction(this::viewRecipeNutrition);
		
		MenuItem addRecipeToShoppingListMenuItem = new MenuItem("Add to Shopping List");
		// Wired to viewShoppingList, which only posts a status note.
		addRecipeToShoppingListMenuItem.setOnAction(this::viewShoppingList);
		
		
		this.recipeTableContextMenu = new ContextMenu();
		this.recipeTableContextMenu.getItems().addAll(addRecipeMenuItem, editRecipeMenuItem, deleteRecipeMenuItem, 
				new SeparatorMenuItem(), viewRecipeMenuItem, printRecipeMenuItem, 
				new SeparatorMenuItem(), exportRecipeMenuItem, exportGroupRecipeMenuItem, 
				new SeparatorMenuItem(), constructNutritionMenuItem, viewNutritionMenuItem,
				new SeparatorMenuItem(), addRecipeToShoppingListMenuItem);

		MenuItem editRecipeMenuItemI = new MenuItem("Edit");
		editRecipeMenuItemI.setOnAction(this::editRecipe);
		
		MenuItem viewRecipeMenuItemI = new MenuItem("View");
		viewRecipeMenuItemI.setOnAction(this::viewRecipeCard);
			
		MenuItem viewNutritionMenuItemI = new MenuItem("View Nutrition Facts");
		viewNutritionMenuItemI.setOnAction(this::viewRecipeNutrition);
		
		
		this.recipeTableContextMenuI = new ContextMenu();
		this.recipeTableContextMenuI.getItems().addAll(editRecipeMenuItemI, new SeparatorMenuItem(),
				viewRecipeMenuItemI, new SeparatorMenuItem(), viewNutritionMenuItemI);
	}
    
	/**
	 * Called from initializeNutritionSearchTab: Reset zeros the quantities of the selected lines,
	 * Reset All zeros every line, and Search runs searchNutrition over the lines with non-zero
	 * quantities.
	 */
	private void initializeNutritionSearchContextMenu() {
		MenuItem resetNutritionSearchMenuItem = new MenuItem("Reset");
		resetNutritionSearchMenuItem.setOnAction(this::resetNutritionSearch);
		
		MenuItem resetAllNutritionSearchMenuItem = new MenuItem("Reset All");
		resetAllNutritionSearchMenuItem.setOnAction(this::resetAllNutritionSearch);
		
		MenuItem nutritionSearchMenuItem = new MenuItem("Search");
		nutritionSearchMenuItem.setOnAction(this::searchNutrition);
		
		this.nutritionSearchContextMenu = new ContextMenu();
		this.nutritionSearchContextMenu.getItems().addAll(resetNutritionSearchMenuItem, resetAllNutritionSearchMenuItem, nutritionSearchMenuItem);
		
		this.nutritionSearchTableView.setContextMenu(this.nutritionSearchContextMenu);
	}
	
	private void initializeSearchTab() {
    	// Initialize the searchable info
		// Initialize the recipe line table view
		TableView<RecipeLine> tView = this.recipeTableViewS;
		Tab tab = this.searchTab;

		// One Artifact per table, built with the table and its tab; the handlers below use it for
		// the managed recipes, their lines, the selection and the sort order, and it is registered
		// under both ids.
		Artifact<RecipeCoIf, RecipeLine> artifact = new Artifact<RecipeCoIf, RecipeLine>(RecipeCoIf.class, RecipeLine.class, RecipeCoIf.class, logger_c, tView, tab);
		addArtifact(tView.getId(), artifact);
		addArtifact(tab.getId(), artifact);

		this.searchTags.setTooltip(UiUtility.commaSeparatedTagSequence_c);

		// Seeds the button from matchAllInSearch; the listener then copies every later change back
		// into the field, which nothing else writes.
		this.matchAllRadioButton.setSelected(this.matchAllInSearch);
		this.matchAllRadioButton.selectedProperty().addListener(new ChangeListener<Boolean>() {
		    @Override 
		    public void changed(ObservableValue<? extends Boolean> obs, Boolean wasPreviouslySelected, Boolean isNowSelected) {
		    	matchAllInSearch = isNowSelected;
		    }
		});
		
		// One may delete entries but not edit, this is just a search / display result
		this.recipeTableViewS.setRowFactory(tv -> produceTableRow(tv));
		// DELETE here discards the selected recipes from the database and removes them from both
		// the search and browse tables; see processKeystroke and deleteRecipe(RecipeCoIf).
		this.recipeTableViewS.setOnKeyPressed(event -> processKeystroke(event));
		// Each user sort clears the selection; see processTableColumnSort.
		this.recipeTableViewS.setOnSort(event -> processTableColumnSort(event));
		this.recipeTableViewS.setContextMenu(this.recipeTableContextMenu);

		// Set up the columns in the table
		this.descriptorColS.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("descriptor"));
		this.descriptionColS.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("description"));
		this.ratingColS.setCellValueFactory(new PropertyValueFactory<RecipeLine,Integer>("rating"));
		// Reads the read-only time text that processSearchTags writes in the form "time (unit)",
		// so this table needs no separate unit column.
		this.timeColS.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("totalTimeRo"));

		// The four width fractions 0.4, 0.4, 0.06 and 0.14 add up to the full table width and
		// follow it on resize.
		this.descriptorColS.prefWidthProperty().bind(this.recipeTableViewS.widthProperty().multiply(0.4));
		this.descriptionColS.prefWidthProperty().bind(this.recipeTableViewS.widthProperty().multiply(0.4));
		this.ratingColS.prefWidthProperty().bind(this.recipeTableViewS.widthProperty().multiply(0.06));
		this.timeColS.prefWidthProperty().bind(this.recipeTableViewS.widthProperty().multiply(0.14));

		this.recipeTableViewS.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Cells are read-only here; changes go through the recipe editor opened by double-click or
		// the context menu.
		this.recipeTableViewS.setEditable(false);					// cell contents are not directly editable
		this.recipeTableViewS.setVisible(true);

		// Sorted by descriptor until the user picks another column.
		artifact.addSortOrder(this.descriptorColS); // default sort
		
		// Now that things are wired, load the data
		updateSearchTab();
		this.searchTab.setTooltip(new Tooltip(searchTabDescription_c));
	}

	/**
	 * Only redraws the rows; the search table's contents are changed through the search artifact
	 * elsewhere.
	 */
	private void updateSearchTab() {
		this.recipeTableViewS.refresh();
	}
	
	private void initializeBrowseTab() {
    	// Initialize the searchable info
		// Initialize the recipe line table view
		TableView<RecipeLine> tView = this.recipeTableViewB;
		Tab tab = this.browseTab;

		Artifact<RecipeCoIf, RecipeLine> artifact = new Artifact<RecipeCoIf, RecipeLine>(RecipeCoIf.class, RecipeLine.class, RecipeCoIf.class, logger_c, tView, tab);
		addArtifact(tView.getId(), artifact);
		addArtifact(tab.getId(), artifact);

		// One may delete entries but not edit, this is just a search / display result
		this.recipeTableViewB.setRowFactory(tv -> produceTableRow(tv));
		this.recipeTableViewB.setOnKeyPressed(event -> processKeystroke(event));
		this.recipeTableViewB.setOnSort(event -> processTableColumnSort(event));
		this.recipeTableViewB.setContextMenu(this.recipeTableContextMenu);

		// Set up the columns in the table
		this.descriptorColB.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("descriptor"));
		this.descriptionColB.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("description"));
		this.ratingColB.setCellValueFactory(new PropertyValueFactory<RecipeLine,Integer>("rating"));
		this.totalTimeColB.setCellValueFactory(new PropertyValueFactory<RecipeLine,Number>("totalTime"));
		// Shows the total time in the numeric editable cell, with emptyZero true, integerOnly
		// false and completeParse true passed to createTimeQuantityCellFactory.
		this.totalTimeColB.setCellFactory(createTimeQuantityCellFactory(true, false, true));
		// Registered with timeUnitColB so a sort on either time column becomes a sort on both.
		timeColsB.add(totalTimeColB);
		this.timeUnitColB.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("timeUnit"));
		timeColsB.add(timeUnitColB);
		this.nutritionColB.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("nutrition"));
		this.categoryColB.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("category"));
		this.occasionColB.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("occasion"));
		this.cuisineColB.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("cuisine"));
		this.cookingStyleColB.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("cookingStyle"));

		// The ten width fractions add up to 0.979 of the table width, leaving a small share
		// unassigned.
		this.descriptorColB.prefWidthProperty().bind(this.recipeTableViewB.widthProperty().multiply(0.309));
		this.descriptionColB.prefWidthProperty().bind(this.recipeTableViewB.widthProperty().multiply(0.15));
		this.ratingColB.prefWidthProperty().bind(this.recipeTableViewB.widthProperty().multiply(0.06));
		this.totalTimeColB.prefWidthProperty().bind(this.recipeTableViewB.widthProperty().multiply(0.05));
		this.timeUnitColB.prefWidthProperty().bind(this.recipeTableViewB.widthProperty().multiply(0.04));
		this.nutritionColB.prefWidthProperty().bind(this.recipeTableViewB.widthProperty().multiply(0.04));
		this.categoryColB.prefWidthProperty().bind(this.recipeTableViewB.widthProperty().multiply(0.09));
		this.occasionColB.prefWidthProperty().bind(this.recipeTableViewB.widthProperty().multiply(0.08));
		this.cuisineColB.prefWidthProperty().bind(this.recipeTableViewB.widthProperty().multiply(0.08));
		this.cookingStyleColB.prefWidthProperty().bind(this.recipeTableViewB.widthProperty().multiply(0.08));

		// Multiple selection lets edit, view, print, export and delete act on several recipes at
		// once.
		this.recipeTableViewB.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		this.recipeTableViewB.setEditable(false);					// cell contents are not directly editable

		this.browseTab.setTooltip(new Tooltip(browseTabDescription_c));
		// The browse table is not loaded here; populate() fills it after the
		// APPLICATION_INITIALIZED event.
		artifact.addSortOrder(this.descriptorColB); // default sort
	}

	/**
	 * Has no body; browse lines change through the browse artifact in addData, updateData,
	 * removeData and clearDatabase instead.
	 */
	private void updateBrowseTab() {
	}

	private void initializeNutritionSearchTab() {
		// Initialize the searchable info
		this.nutritionSearchLines = FXCollections.observableArrayList();
		
		// DELETE here reaches processKeystroke, but with the nutrition search tab selected none of
		// its branches act, so rows cannot be removed this way.
		this.nutritionSearchTableView.setOnKeyPressed(event -> processKeystroke(event));

		// Set up the columns in the table
		this.categoryColNs.setCellValueFactory(new PropertyValueFactory<NutritionSearchLine,String>("category"));
		this.descriptorColNs.setCellValueFactory(new PropertyValueFactory<NutritionSearchLine,String>("descriptor"));
		this.quantityColNs.setCellValueFactory(new PropertyValueFactory<AmountLineIf<?,?>, Number>("quantity"));
		this.unitNameColNs.setCellValueFactory(new PropertyValueFactory<AmountLineIf<?,?>, String>("unitName"));
		// The quantity cell uses the shared numeric factory with emptyZero true, integerOnly false
		// and completeParse true; committed edits go to processQuantityCellEdit.
		this.quantityColNs.setCellFactory(ControllerIf.createQuantityCellFactory(true, false, true));
		this.quantityColNs.setOnEditCommit(this::processQuantityCellEdit);

		// A Label graphic serves as the column header instead of plain text so that the header can
		// carry a tooltip explaining the right-click search.
		Label label = new Label("Quantity");
		label.setTooltip(new Tooltip(nutritionQuantityDescription_c));
		this.quantityColNs.setGraphic(label);

		this.categoryColNs.prefWidthProperty().bind(this.nutritionSearchTableView.widthProperty().multiply(0.20));
		this.descriptorColNs.prefWidthProperty().bind(this.nutritionSearchTableView.widthProperty().multiply(0.50));
		this.quantityColNs.prefWidthProperty().bind(this.nutritionSearchTableView.widthProperty().multiply(0.15));
		this.unitNameColNs.prefWidthProperty().bind(this.nutritionSearchTableView.widthProperty().multiply(0.13));
		
		this.nutritionSearchTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// The table is editable but only the quantity column is, so category, descriptor and unit
		// stay fixed.
		this.nutritionSearchTableView.setEditable(true); // cell contents are editable
		this.categoryColNs.setEditable(false);
		this.descriptorColNs.setEditable(false);
		this.quantityColNs.setEditable(true);
		this.unitNameColNs.setEditable(false);

		initializeNutritionSearchContextMenu();

		this.nutritionSearchTab.setTooltip(new Tooltip(searchNutritionTabDescription_c));
	}
	
	/**
	 * With reset true the cached criteria are dropped first; the criteria are then reloaded only
	 * when the cache is empty. processTabChange passes false, so after the first load a tab visit
	 * neither reloads nor discards the quantities the user entered.
	 */
	private void updateNutritionSearchTab(Boolean reset) {
		if(reset) {
			this.nutritionSearchLines.clear();
		}
		
		if(this.nutritionSearchLines.isEmpty()) {
			// Retrieve and render the nutrition search criteria (this will be a nominal use case)
			this.nutritionSearchLines.addAll(NutrientReference.getInstance().getNutritionSearchCriteria());
			// The same line objects go into the table items, so quantity edits made in the table
			// are the values searchNutrition later reads from those items.
			this.nutritionSearchTableView.getItems().addAll(this.nutritionSearchLines);
		}
	}

	private void initializeImportTab() {
		// Initialize the searchable info
		// Initialize the recipeData line table view
		TableView<RecipeLine> tView = this.recipeTableViewI;
		Tab tab = this.importTab;

		// The import artifact holds imported rows, which saveRecipe treats as RecipeData, until
		// they are saved or removed.
		Artifact<RecipeCoIf, RecipeLine> artifact = new Artifact<RecipeCoIf, RecipeLine>(RecipeCoIf.class, RecipeLine.class, RecipeCoIf.class, logger_c, tView, tab);
		addArtifact(tView.getId(), artifact);
		addArtifact(tab.getId(), artifact);

		this.recipeTableViewI.setRowFactory(tv -> produceTableRow(tv));
		// DELETE here only drops rows from the import table; nothing is removed from the database.
		// See deleteRecipe(RecipeCoIf).
		this.recipeTableViewI.setOnKeyPressed(event -> processKeystroke(event));
		this.recipeTableViewI.setOnSort(event -> processTableColumnSort(event));
		// Multiple selection lets the SAVE_SELECTED role of the import button save several
		// imported recipes in one action.
		this.recipeTableViewI.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		this.recipeTableViewI.setContextMenu(this.recipeTableContextMenuI);

		// Set up the columns in the table
		this.errorsColI.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("errors"));
		this.descriptorColI.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("descriptor"));
		this.descriptionColI.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("description"));
		this.ratingColI.setCellValueFactory(new PropertyValueFactory<RecipeLine,Integer>("rating"));
		this.totalTimeColI.setCellValueFactory(new PropertyValueFactory<RecipeLine,Number>("totalTime"));
		// Same numeric time cell as the browse table.
		this.totalTimeColI.setCellFactory(createTimeQuantityCellFactory(true, false, true));
		timeColsI.add(totalTimeColI);
		this.timeUnitColI.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("timeUnit"));
		timeColsI.add(timeUnitColI);
		this.categoryColI.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("category"));
		this.occasionColI.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("occasion"));
		this.cuisineColI.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("cuisine"));
		this.cookingStyleColI.setCellValueFactory(new PropertyValueFactory<RecipeLine,String>("cookingStyle"));
		
		// The ten width fractions add up to 0.99 of the table width.
		this.errorsColI.prefWidthProperty().bind(this.recipeTableViewI.widthProperty().multiply(0.05));
		this.descriptorColI.prefWidthProperty().bind(this.recipeTableViewI.widthProperty().multiply(0.3));
		this.descriptionColI.prefWidthProperty().bind(this.recipeTableViewI.widthProperty().multiply(0.14));
		this.ratingColI.prefWidthProperty().bind(this.recipeTableViewI.widthProperty().multiply(0.06));
		this.totalTimeColI.prefWidthProperty().bind(this.recipeTableViewI.widthProperty().multiply(0.05));
		this.timeUnitColI.prefWidthProperty().bind(this.recipeTableViewI.widthProperty().multiply(0.04));
		this.categoryColI.prefWidthProperty().bind(this.recipeTableViewI.widthProperty().multiply(0.09));
		this.occasionColI.prefWidthProperty().bind(this.recipeTableViewI.widthProperty().multiply(0.09));
		this.cuisineColI.prefWidthProperty().bind(this.recipeTableViewI.widthProperty().multiply(0.09));
		this.cookingStyleColI.prefWidthProperty().bind(this.recipeTableViewI.widthProperty().multiply(0.08));

		// One may delete entries but not edit, this is just a search / display result
		this.recipeTableViewI.setEditable(false);					// cell contents are not directly editable
		this.importTab.setTooltip(new Tooltip(importTabDescription_c));
	}

	private void updateImportTab() {
		// Rebuilds the import lines from the artifact's managed entries before counting, so the
		// button role and the message reflect the current contents.
		Artifact<RecipeCoIf, RecipeLine> artifact = getImportTableArtifact();
		artifact.repopulateLines();
		Integer numberOfRecipes = artifact.getManagedCount();
		
		// Example: after every imported row has been saved the count is 0 and the button returns
		// to IMPORT; with 3 rows left while another tab is shown, the button becomes SAVE_SELECTED
		// and a status message reports 3.
		if(numberOfRecipes == 0) {			
			initializeImportButton(ImportButtonRole.IMPORT);
		} else {
			initializeImportButton(ImportButtonRole.SAVE_SELECTED);
			if(this.explorePane.getSelectionModel().getSelectedItem() != this.importTab) {
				String msg = MessageFormat.format(TextI18n.getString("Controller.IMPORTED_SAVEABLE_COUNT"), ProvisionIf.getRecipesXmlDocType(), numberOfRecipes.toString()); //$NON-NLS-1$
				ResourceManager.postStatusHello(msg);
			}
		}
		// Selecting the tab re-enters this method once through processTabChange; the second pass
		// finds the import tab selected, so it neither posts the count again nor reselects.
		if(this.explorePane.getSelectionModel().getSelectedItem() != this.importTab) {
			this.explorePane.getSelectionModel().select(importTab);			
		}
	}

	/**
	 * Sets only tooltips and the charset list; scraping itself starts in processScrapeURL and
	 * schema initialization in processWorkStarted.
	 */
	private void initializeScrapeTab() {
		this.scrapeTab.setTooltip(new Tooltip(scrapeTabDescription_c));
		this.scrapeUrlText.setTooltip(new Tooltip(scrapeUrlDescription_c));
		this.scrapeFileText.setTooltip(new Tooltip(scrapeFileDescription_c));
		this.scrapeRequestStateLabel.setTooltip(new Tooltip(scrapeRequestStateDescription_c));
		this.scrapeRequestProgressBar.setTooltip(new Tooltip(currentRequestProgressBarDescription_c));
		this.initializationStateLabel.setTooltip(new Tooltip(initializationStateDescription_c));
		this.initializationProgressBar.setTooltip(new Tooltip(initializationProgressBarDescription_c));

		// Clearing selection and items first means the list holds exactly the charsets WebScrape
		// reports, and the current one is then reselected by its display name.
		this.characterSetComboBox.getSelectionModel().clearSelection();
		this.characterSetComboBox.getItems().clear();
		this.characterSetComboBox.getItems().setAll(WebScrape.getCharsets());
		this.characterSetComboBox.getSelectionModel().select(WebScrape.getInstance().getCharsetDisplayName());
		this.characterSetComboBox.setEditable(false);
		this.characterSetComboBox.setTooltip(new Tooltip(characterSetDescription_c));
		
		// Now that things are wired, load the data
		updateScrapeTab();
	}

	private void updateScrapeTab() {
		
	}

    private void initializeNotesTab() {
		// Passes this controller so the note controller can reach the notes controls through the
		// public getters above.
		this.noteController = new ControllerNoteTree(this);
		this.noteController.initializeNotesTab();
    }

    private void initializeImportButton(ImportButtonRole role) {
		// IMPORT gives the arrow-up icon, runs importData and calls flameOff; SAVE_SELECTED gives
		// the save icon, runs saveRecipe on the selected import rows and calls flameOn. A null
		// role leaves the button as it was.
		if(role == ImportButtonRole.IMPORT) {
			this.importButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.ARROW_UP.getDescription())));
			this.importButton.setTooltip(new Tooltip("Import Any Cutting Board Object"));
			this.importButton.setOnAction(event -> importData(event));
			flameOff();
		}
		else if(role == ImportButtonRole.SAVE_SELECTED) {
			this.importButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.SAVE.getDescription())));
			this.importButton.setTooltip(new Tooltip("Save Selected Imported Recipes"));
			this.importButton.setOnAction(event -> saveRecipe(event));
			flameOn();
		}
		
	}
    
	/**
	 * Each call returns a factory that builds a fresh EditableTableCellNumeric per cell, using the
	 * default-locale NumberFormat, so number separators follow the user's locale; the three flags
	 * are passed through unchanged.
	 */
	public static Callback<TableColumn<RecipeLine, Number>, TableCell<RecipeLine, Number>> createTimeQuantityCellFactory(
			boolean emptyZero, boolean integerOnly, boolean completeParse) {
		return new Callback<TableColumn<RecipeLine, Number>, TableCell<RecipeLine, Number>>() {
			@Override
			public TableCell<RecipeLine, Number> call(TableColumn<RecipeLine, Number> p) {
				return new EditableTableCellNumeric<RecipeLine, Number>(NumberFormat.getInstance(), 
						emptyZero, integerOnly, completeParse);
			}
		};
	}

	private void initializeButtons() {
		this.addRecipeButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())));
		this.addRecipeButton.setTooltip(new Tooltip("New " + Recipe.title_c));
		
		this.viewRecipeCardButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.STETHOSCOPE.getDescription())));
		this.viewRecipeCardButton.setTooltip(new Tooltip("View Recipe Card"));

		// The import button becomes the default button before its role is set, and the saved
		// previous style starts as null.
		setDefaultButton(this.importButton);
		setDefaultButtonPreviousStyle(null);
		initializeImportButton(ImportButtonRole.IMPORT);
		
		this.viewProfilesButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.FILE_TEXT_O.getDescription())));
		this.viewProfilesButton.setTooltip(new Tooltip("View Profiles"));

		this.viewMealsButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.CUTLERY.getDescription())));
		this.viewMealsButton.setTooltip(new Tooltip("View Meals"));

		this.calendarButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.CALENDAR.getDescription())));
		this.calendarButton.setTooltip(new Tooltip("View " + org.prisavel.cuttingboard.ui.ControllerCalendar.managedObject_c));

		// Shopping list is shown dimmed
		this.viewShoppingListButton.setOpacity(0.25);
		this.viewShoppingListButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.CART_PLUS.getDescription())));
		this.viewShoppingListButton.setTooltip(new Tooltip("View ShoppingList"));
}

	private void initializeDeveloperMode() {
		// Boolean.getBoolean reads the system property "calendarfx.developer" and is true only
		// when its value equals "true", ignoring case; an absent property or any other value hides
		// every item below.
		boolean visable = Boolean.getBoolean("calendarfx.developer");
		
		this.toolsSeparatorMenuItem3.setVisible(visable);
		this.dumpSystemMenuItem.setVisible(visable);
		this.dumpCoreMenuItem.setVisible(visable);
		this.dumpControllerMapMenuItem.setVisible(visable);
		
		this.toolsSeparatorMenuItem4.setVisible(visable);
		this.dumpDatabaseSchemaMenuItem.setVisible(visable);
		this.dumpDatabaseMenuItem.setVisible(visable);
		this.clearDatabaseMenuItem.setVisible(visable);
		this.clearNutritionSummariesMenuItem.setVisible(visable);
		this.clearServingsMenuItem.setVisible(visable);
		
		this.toolsSeparatorMenuItem5.setVisible(visable);
		this.validateFoodUnitsMenuItem.setVisible(visable);
		this.validateNutrientsMenuItem.setVisible(visable);
		
		this.toolsSeparatorMenuItem6.setVisible(visable);
		this.discardMalformedTransactionMenuItem.setVisible(visable);
		this.commitTransactionMenuItem.setVisible(visable);

		this.toolsSeparatorMenuItem7.setVisible(visable);
		this.testExplorationMenuItem.setVisible(visable);
		this.testRegressionMenuItem.setVisible(visable);
		}

	/**
	 * Runs once initialization succeeds: it reloads the nutrition criteria, fills the notes tree
	 * and the browse table, posts a quote, marks the controller initialized, sets the window title
	 * and finally calls rollback() after all these reads.
	 */
	private void populate() {
		// true drops any cached criteria before they are reloaded.
		updateNutritionSearchTab(true);
		this.noteController.updateNotesTab();
		// The returned lines are not used; the call is made for its side effect of adding every
		// stored recipe from Recipe.getAll() to the browse artifact.
		getRecipeLines(this.recipeTableViewB);
		refreshStatus(null);
		this.initialized = true;
		getStage().setTitle(managedObject_c);
		rollback();
	}
	
	/**
	 * Only known descriptors change the label: blank hides it, the in-progress states show in one
	 * color, "Failed" and "Regeneration failed" show in red. Any other text leaves text null, so
	 * the label keeps its previous state; postAppState("Done"), for example, changes nothing. The
	 * work is queued with runLater, so background threads such as the one running processUpdate
	 * can call it.
	 */
	public void postAppState(String descriptor) {
		Platform.runLater(() -> {
			String text = null;
			String color = " -fx-text-fill: rgb(0,0,0); ";
			boolean visable = false;
			
			if(Strings.isBlank(descriptor)) 													{ text = ""; visable = false; }
			else if("Initializing".equals(descriptor)) 											{ text = descriptor; color = " -fx-text-fill: rgb(218,162,0); "; visable = true; }
			else if("Import All operation in-progress".equals(descriptor))						{ text = descriptor; color = " -fx-text-fill: rgb(218,162,0); "; visable = true; }
			else if("Update initiated".equals(descriptor)) 										{ text = descriptor; color = " -fx-text-fill: rgb(218,162,0); "; visable = true; }
			else if("Regenerating".equals(descriptor)) 											{ text = descriptor; color = " -fx-text-fill: rgb(218,162,0); "; visable = true; }
			else if("Regeneration preparation".equals(descriptor)) 								{ text = descriptor; color = " -fx-text-fill: rgb(218,162,0); "; visable = true; }
			else if("Regeneration pending restart".equals(descriptor)) 							{ text = descriptor; color = " -fx-text-fill: rgb(218,162,0); "; visable = true; }
			else if("Failed".equals(descriptor) || "Regeneration failed".equals(descriptor)) 	{ text = descriptor; color = " -fx-text-fill: rgb(255,0,0); "; visable = true; }

			if(text != null) {
				this.appStateLabel.setText(text);
				this.appStateLabel.setStyle(color);
				this.appStateLabel.setVisible(visable);
			}
		});
	}
	
	/**
	 * Appends a status message to the status area, styling the level marker.
	 * On the JavaFX thread the update runs directly; otherwise it is submitted to the JavaFX event loop.
	 * 
	 * @param postLevel
	 * @param message
	 */
	public void postStatus(String postLevel, String message) {
		// Nothing is logged or shown unless both the level name and the message are non-blank.
		if(Strings.isNotBlank(postLevel) && Strings.isNotBlank(message)) {
			Level level = ResourceManager.getLogLevel(postLevel);
			// Logs through log4j only when the configured level is at least as verbose as the
			// posted one: with the logger at DEBUG an INFO post passes, since
			// DEBUG.isLessSpecificThan(INFO) is true; with the logger at WARN an INFO post is
			// skipped.
			if(rawLogger_c.getLevel().isLessSpecificThan(level)) { // this log level is sufficiently less specific to output to system console
				rawLogger_c.log(level, message);
			}
			// The prefix is computed once, outside the runnable, so its time stamp reflects when
			// the message was posted rather than when the event loop gets to it.
			String prefix = ProvisionIf.getCurrentTimeHmsQualifier(postLevel);
			Runnable runnable = new Runnable() {
				@Override 
				public void run() {
					StringBuffer sb = new StringBuffer();
					int previousLength = statusTextArea.getLength();
					// A line break is prepended only when the area holds more than
					// minimumStatusLineCount_c characters, a character count rather than a line
					// count, so the first message after clearStatus follows the padding directly;
					// previousLength is then bumped by one to count that break, making it the
					// offset at which the prefix starts.
					if(previousLength > minimumStatusLineCount_c) { sb.append(Lit.eol_c); previousLength++; }
					sb.append(prefix);
					String salutation = Preference.getInstance().getSalutation();
					if(Strings.isNotBlank(salutation)) { sb.append(salutation); sb.append(": "); }
					sb.append(message);
					
					statusTextArea.appendText(sb.toString());
					// The level name is located inside the prefix and shifted by the old text
					// length to get its absolute position. Example: previousLength 120 plus one
					// for the break is 121; if "INFO" sits at index 9 of the prefix, characters
					// 130 to 134 get the style class "info". If the prefix does not contain the
					// level, nothing is styled.
					int levelPos = prefix.indexOf(postLevel);
					if(levelPos >= 0) {
						levelPos += previousLength;
						String styleClass = postLevel.toLowerCase();
						statusTextArea.setStyleClass(levelPos, levelPos + postLevel.length(), styleClass);
					}
				}
			};

			// The JavaFX thread can execute this without waiting then placing on the event loop
			// Otherwise, submit to the JavaFX event loop
			if(Platform.isFxApplicationThread()) {
				runnable.run();
			} else {
				Platform.runLater(runnable);
			}
		}
	}

    /**
     * Specialized gather methods.
     */
	private List<Recipe> getSelected(Tab selectedTab) {
		// Only concrete Recipe objects survive the filter, so other RecipeCoIf implementations in
		// the tab's selection are dropped; the print and export actions call this only for the
		// search and browse tabs.
		return getArtifact(selectedTab.getId()).getSelectedManaged().stream()
		.filter(rIf -> Recipe.class.isAssignableFrom(rIf.getClass()))
		.map(rIf -> (Recipe)rIf).collect(Collectors.toList());
	}
	
	/**
	 * Only the browse table is loaded from the database; for any other table rs stays null and the
	 * current lines are returned unchanged.
	 */
	private List<RecipeLine> getRecipeLines(TableView<RecipeLine> tv) {
		List<Recipe> rs = null;
		Artifact<RecipeCoIf, RecipeLine> artifact = getArtifact(tv.getId());
		if(artifact != null) {
			// Identity comparison: the table passed in must be the injected browse table itself.
			if(tv == this.recipeTableViewB) { rs = Recipe.getAll(); }
			if(rs != null) { rs.forEach(r -> artifact.addManaged(r)); }
	    }
		return artifact.getLines();
	}

	// Double-click on a non-empty row opens the selected recipes for editing
	private TableRow<RecipeLine> produceTableRow(TableView<RecipeLine> tv) {
        TableRow<RecipeLine> row = new TableRow<RecipeLine>();

        // Only a primary double-click on a row that holds data triggers editing; editRecipe opens
        // every selected row of the current tab, which after a plain double-click is this row.
        row.setOnMouseClicked(event -> {
            if (! row.isEmpty() ) {
            	int numClicks = event.getClickCount();
            	if ( event.getButton() == MouseButton.PRIMARY && numClicks == 2 ){
                	try	{
                		editRecipe(new ActionEvent());
                	} catch (Exception e) { 
                        Utility.logException(e); 
					}
                }
            }
        });

        return row ;
    }
	
	/**
	 * Toggle colored sort arrows between two sorting profiles for the browse tab.
	 * 
	 * @param event
	 */
	private void processTableColumnSort(SortEvent<TableView<RecipeLine>> event) {
		// The table id decides the branch; whichever table was sorted, its selection is cleared
		// afterwards.
		String tvId = ((TableView<?>)event.getSource()).getId();

		if(tvId == this.recipeTableViewS.getId()) {
			this.recipeTableViewS.getSelectionModel().clearSelection();
		} else if(tvId == this.recipeTableViewB.getId()) {
			ObservableList<TableColumn<RecipeLine, ?>> sortOrder = this.recipeTableViewB.getSortOrder();
			// When the sort order is a single time column, it is replaced by both time columns and
			// sorted again. That sort() raises another sort event, which reaches this method with
			// two columns in the order, so the branch is not taken a second time. The order of the
			// two columns follows the HashSet's iteration.
			if(sortOrder.size() == 1 && timeColsB.contains(sortOrder.get(0))) {
				// Sorting by a single time column: sort by all time columns together
				this.recipeTableViewB.getSortOrder().clear();
				this.recipeTableViewB.getSortOrder().addAll(timeColsB);
				this.recipeTableViewB.sort();
			}
			this.recipeTableViewB.getSelectionModel().clearSelection();
		} else if(tvId == this.recipeTableViewI.getId()) {
			ObservableList<TableColumn<RecipeLine, ?>> sortOrder = this.recipeTableViewI.getSortOrder();
			if(sortOrder.size() == 1 && timeColsI.contains(sortOrder.get(0))) {
				// Sorting by a single time column: sort by all time columns together
				this.recipeTableViewI.getSortOrder().clear();
				this.recipeTableViewI.getSortOrder().addAll(timeColsI);
				this.recipeTableViewI.sort();
			}
			this.recipeTableViewI.getSelectionModel().clearSelection();
		}		
	}
	

    /* Event handling code */
	@Override // registerEventHandlers()
	public void addEventHandlers() {
		// Subscribes processEvent to each event type this controller consumes; removeEventHandlers
		// lists the same types so that close() detaches them all.
		Lighthouse lh = Lighthouse.getInstance();
		
		// Application-level events
		lh.addEventHandler(AppEvent.APPLICATION_INITIALIZED, this::processEvent);
		lh.addEventHandler(AppEvent.APPLICATION_PROVISIONED, this::processEvent);

		// Add the event handlers for the events that are consumed
		lh.addEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
		lh.addEventHandler(AppEvent.IMPORT_EVENT_TYPE, this::processEvent);
		lh.addEventHandler(AppEvent.NOTE_EVENT_TYPE, this::processEvent);
		lh.addEventHandler(AppEvent.RECIPE_EVENT_TYPE, this::processEvent);
		lh.addEventHandler(AppEvent.RECIPE_DESCRIPTOR_CHANGED, this::processEvent);
		lh.addEventHandler(AppEvent.WORK_COMPLETE_EVENT_TYPE, this::processEvent);
		lh.addEventHandler(AppEvent.WORK_FAILURE_EVENT_TYPE, this::processEvent);

	}

	@Override // unregisterEventHandlers()
	public void removeEventHandlers() {
		Lighthouse lh = Lighthouse.getInstance();
		
		// Application-level events
		lh.removeEventHandler(AppEvent.APPLICATION_INITIALIZED, this::processEvent);
		lh.removeEventHandler(AppEvent.APPLICATION_PROVISIONED, this::processEvent);

		// Remove the event handlers for the events that are consumed
		lh.removeEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler(AppEvent.IMPORT_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler(AppEvent.NOTE_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler(AppEvent.RECIPE_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler(AppEvent.RECIPE_DESCRIPTOR_CHANGED, this::processEvent);
		lh.removeEventHandler(AppEvent.WORK_COMPLETE_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler(AppEvent.WORK_FAILURE_EVENT_TYPE, this::processEvent);

	}

	@Override 
	public void processEvent(AppEvent e) { // eventAdded / eventChanged / eventRemoved
		EventType<? extends Event> eventType = e.getEventType();
		// Each event carries a processed flag per controller; once this controller has set its
		// flag, later deliveries of the same event are ignored here while other controllers can
		// still handle it.
		if(e.isProcessed(ControllerEnum.CuttingBoard_c)) {
			// Ignore if event is already processed
		} else {
			Collection<?> ms = e.getCollection(); // note that the functionality of the Collection interface is exposed
			// An event without a collection is skipped entirely, whatever its type.
			if(ms != null) {
				if(logger_c.isDebugEnabled()) { logger_c.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size())); } //$NON-NLS-1$
				AppEventEnum type = AppEventEnum.get(eventType.getName());
				switch(type) { 
				// Non-recipe members of the collection are skipped without notice; the same
				// filtering applies to the changed, restored and removed cases below.
				case RecipeAdded_c:
					// Only recipe objects are processed
					ms.forEach(m -> { if(Recipe.class.isAssignableFrom(m.getClass())) { addData(m); } } );
					e.setProcessed(ControllerEnum.CuttingBoard_c, true);
					break;
				case RecipeChanged_c:
				case RecipeRestored_c:
					// Only recipe objects are processed
					ms.forEach(m -> { if(Recipe.class.isAssignableFrom(m.getClass())) { updateData(m); } } );
					e.setProcessed(ControllerEnum.CuttingBoard_c, true);
					break;
				case RecipeRemoved_c:
					// Only recipe objects are processed
					// Note that one may remove an entry without actually discarding it from the database
					ms.forEach(m -> { if(Recipe.class.isAssignableFrom(m.getClass())) { removeData(m); } } );
					e.setProcessed(ControllerEnum.CuttingBoard_c, true);
					break;
				// Data is handled only after isInitialized(), yet the processed flag is set either
				// way, so an early event is not retried. During regeneration or resleeve the
				// recipes are listed and saved at once on the current thread; otherwise the
				// listing is queued on the event loop.
				case RecipesChanged_c:
					if(isInitialized()) {
						@SuppressWarnings("unchecked")
						List<RecipeCoIf> rs = ms.stream()
								.filter(m -> m instanceof RecipeCoIf)
								.map(m -> (RecipeCoIf)m).collect(Collectors.toList());
						// If this is a regeneration or resleeve, save right away
						if(Provision.isRegeneration() || Provision.isResleeve()) {
							// saveImportedRecipes selects the import tab and saves every row.
							populateImportedRecipes(rs);
							saveImportedRecipes();
						} else {
							Platform.runLater(() -> populateImportedRecipes(rs));
						}
					}
					e.setProcessed(ControllerEnum.CuttingBoard_c, true);
					break;
				// Only WorkOrder members are used; updateData(WorkOrder) matches table lines by
				// the work order's old descriptor.
				case RecipeDescriptorChanged_c:
					// Only work orders are processed
					ms.forEach(wo -> { if(WorkOrder.class.isAssignableFrom(wo.getClass())) { updateData((WorkOrder)wo); } } );
					e.setProcessed(ControllerEnum.CuttingBoard_c, true);
					break;
				case NotesChanged_c:
					if(isInitialized()) {
						@SuppressWarnings("unchecked")
						List<Note> ns = ms.stream().filter(n -> n instanceof Note).map(n -> (Note)n).collect(Collectors.toList());
						this.noteController.updateData(ns);
					}
					e.setProcessed(ControllerEnum.CuttingBoard_c, true);
					break;
				case ImportEventType_c:
					// The first element is taken as the ImportStatus; an empty collection gives
					// null, which processImportEvent treats as a missing status and, during
					// regeneration, as the cue to start the next importable.
					ImportStatus completedIs = ms.isEmpty() ? null : (ImportStatus)ms.iterator().next();
					processImportEvent(completedIs);
					e.setProcessed(ControllerEnum.CuttingBoard_c, true);
					break;
				case ApplicationInitialized_c:
					Boolean success = false;
					// success stays false unless the first element is a Boolean true.
					if(ms != null && !ms.isEmpty()) { success = (Boolean)ms.iterator().next(); }
					
					// consume() marks the event, so a later delivery finds it consumed and leaves
					// the current application state untouched.
					if(e.isConsumed()) { /* Already in process of an operation, do not undo existing status */ } 
					else { 
						e.consume();
						
						// On success the developer menu is set up and the tables populated, then
						// either a pending regeneration starts or the app state is cleared. On
						// failure the user is alerted, the database is flagged for removal and
						// shutdown is requested through close(Event).
						if(success) { // presume a successful conclusion to initialization 
							initializeDeveloperMode();
							populate();
							if(Provision.getInstance().detectRegeneration()) {
								postAppState("Regenerating");
								startRegeneration();
							} else {
								postAppState("");
							}
						} else {
							postAppState("Failed");
							Provision p = Provision.getInstance();
							String msg = TextI18n.getString("Controller.CATASTROPHIC_FAILURE"); //$NON-NLS-1$
							UiUtility.issueUserAlert(msg, ProvisionIf.getApplicationName(), "Potential loss of data", Alert.AlertType.ERROR); //$NON-NLS-1$
							p.setRemoveDatabase(true);
							close(new ActionEvent());
						}
					}
					e.setProcessed(ControllerEnum.CuttingBoard_c, true);
					break;
				case ApplicationProvisioned_c:
					// Only after the database has been cleaned are the notes repopulated and the
					// empty-database note posted.
					if(DbGraphIf.getInstance().isCleaned()) {
						this.noteController.populate();
						ResourceManager.postStatusNote(TextI18n.getString("Fun.EMPTINESS"));
					}
					e.setProcessed(ControllerEnum.CuttingBoard_c, true);
					break;
				case WorkCompleteEventType_c:
					// Work completion and failure events do not set this controller's processed
					// flag.
					ms.forEach(o -> processWorkComplete(o));
					break;
				case WorkFailureEventType_c:
					// Only work outcomes are processed
					ms.forEach(wo -> { if(WorkOutcome.class.isAssignableFrom(wo.getClass())) { processWorkFailure((WorkOutcome)wo); } } );
					break;
			    default:
			    	if(logger_c.isDebugEnabled()) { logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType)); } //$NON-NLS-1$
			    	break;
				}
			}
		}
	}
	
	public void processWorkStarted(Object o) {
		// For a scrape, the request label and progress bar are reset and WebScrape drives the bar.
		// For the schema, initialization starts only when it has neither finished nor begun, so
		// revisiting the scrape tab while it runs or after it finished does nothing.
		if(o instanceof WebScrape) {
			WebScrape webScrape = (WebScrape)o;
			this.scrapeRequestStateLabel.setText("Scrape request initiated.");
			this.scrapeRequestProgressBar.setOpacity(1);
			webScrape.startScrapeProgressTracker(this.scrapeRequestProgressBar);
		} else if(o instanceof Schema) {
			Schema schema = (Schema)o;
			if(!schema.isInitialized() && !schema.isInitializing())
			{
				this.initializationStateLabel.setText("Scrape function initialization has been started.");
				this.initializationProgressBar.setOpacity(1);
				schema.initialize(this.initializationProgressBar);
			}
		}
	}

	public void processWorkComplete(Object o) {
		// Compared against the singletons, so only the WebScrape and Schema instances update their
		// labels; the matching bar goes back to 0.25 opacity from the 1 that processWorkStarted
		// set.
		if(WebScrape.getInstance().equals(o)) {
			this.scrapeRequestStateLabel.setText("The scrape request completed.");
			this.scrapeRequestProgressBar.setOpacity(0.25);
		} else if(Schema.getInstance().equals(o)) {
			this.initializationStateLabel.setText("The scrape function is initialized.");
			this.initializationProgressBar.setOpacity(0.25);
		}
	}

	public void processWorkFailure(WorkOutcome wo) {
		Object worker = wo.getWorker();
		Integer status = wo.getStatus();
		
		boolean failure = false;
		// Any failure of the scrape worker is reported; a Schema failure is reported unless its
		// status equals WebIf.requestTimeout_c, which only updates the initialization label;
		// outcomes from other workers are ignored.
		if(WebScrape.getInstance().equals(worker)) {
			failure = true;
		} else if(Schema.getInstance().equals(worker)) {
			if(status == WebIf.requestTimeout_c) { // timeout
				this.initializationStateLabel.setText("The scrape function took longer than expected to initialize.");
				this.initializationProgressBar.setOpacity(0.25);
			} else {
				failure = true;
			}
		}
		
		if(failure) {
			// The text comes from the outcome's message id, filled with the status, the addendum
			// and the URI text as arguments 0 to 2; it is shown on the scrape request label even
			// for a Schema failure.
			String message = MessageFormat.format(TextI18n.getString(wo.getMessageId()), 
					status, wo.getMessageAddendum(), wo.getUriText());
			this.scrapeRequestStateLabel.setText(message);
			this.scrapeRequestProgressBar.setOpacity(0.25);
		}
	}

	/**
	 * Runs in two phases. The first interprets the completed status: one with no document type and
	 * an empty message is the start marker from importAllData; otherwise it is a finished import
	 * whose outcome decides rollback or commit. The second phase runs only during regeneration or
	 * resleeve: it folds the outcome into the rebuild status and imports the next importable, or
	 * wraps up when none remain.
	 */
	public void processImportEvent(ImportStatus completedIs) {
		Provision p = Provision.getInstance();
		Boolean isResleeve = Provision.isResleeve();
		Boolean isRegeneration = Provision.isRegeneration();
		
		if(completedIs != null) { // != null may be true for both regeneration and resleeve
			String docType = completedIs.documentType();
			String message = completedIs.message();
			Boolean success = completedIs.success();
			
			// Example: importAllData passes new ImportStatus(true, null, ""), which lands here,
			// rolls back any open transaction and shows the import-all state.
			if(docType == null && Strings.isEmpty(message)) { // start import all => this import status is some kind of initializer
				// Free up any accumulating transaction used to get to this point
				rollback();
				
				// Spotlight the resleeve operation in the status area bottom
				postAppState("Import All operation in-progress");
				if(logger_c.isDebugEnabled()) { logger_c.debug("Starting resleeve (an import all) operation", Provision.isResleeve(), completedIs.success(), docType, message); //$NON-NLS-1$
				}
			} else { // normal import (not an import all operation)
				ResourceManager.postStatusNote(completedIs.message());
				if(logger_c.isDebugEnabled()) { logger_c.debug("completedIs: isRegeneration = {}, isResleeve = {}, success = {}, docType = {}, message = {}", isRegeneration, isResleeve, success, docType, message); } //$NON-NLS-1$
				
				// A failed import posts its error and rolls back its changes.
				if(!success) {
					ResourceManager.postStatusError(message);

					// Back out any error-like changes
					rollback();
				} else {
					// Outside regeneration and resleeve a successful recipes document is rolled
					// back, as the comment below explains; every other successful document type is
					// committed.
					if(docType.equalsIgnoreCase(ProvisionIf.getRecipesXmlDocType())) {
						// Do not discard a transaction that contains schema initialization operations
						if(!isRegeneration && !isResleeve) {
							rollback();
						}
					} else {
						// Validate / make permanent the later stage database transactions that may have occurred
						commit();
					}
				}
			}
		} else {
			// A null status is expected at the start of regeneration, from startRegeneration, so
			// it is logged as an error only outside regeneration.
			if(!isRegeneration) {
				if(logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "completedIs")); } //$NON-NLS-1$ //$NON-NLS-2$
			}	
		}
		
		if(isRegeneration || isResleeve) { 
			if(completedIs != null) {
				String docType = completedIs.documentType();
				String message = completedIs.message();
				Boolean success = completedIs.success();
				
				if(logger_c.isDebugEnabled()) { logger_c.debug("Completed import status = {} for doc type = {}", success, docType); } //$NON-NLS-1$
				// Folds this import's success into the overall rebuild status that gates each next
				// import.
				Provision.compoundRebuildStatus(success);
			}

			// During regeneration the file names are qualified with the regeneration version; a
			// resleeve uses an empty qualifier.
			String qualifier = isRegeneration ? Provision.getRegenerationVersion() : "";
			// Move on to the next importable in the sequence
			XmlAbled instance = Provision.getNextImportable();
			if(instance != null) {
				// The next importable is imported only while the rebuild status is still good; a
				// resleeve reads the importable's import-all file name, regeneration its
				// export-all file name.
				if(Provision.getRebuildStatus()) { 
						// Use the all-file naming for the next importable
						String importFileName = (isResleeve ? instance.getImportAllFilename(qualifier) : instance.getExportAllFilename(qualifier));
						ImportStatus is = ControllerIf.super.importDataViaPath(importFileName);
						// If the next file fails to import, the resleeve is cleaned up and, when
						// the database had been cleaned beforehand, the partial load is rolled
						// back and the database is cleared again.
						if(!is.success()) {
							Provision.compoundRebuildStatus(is.success());
							ResourceManager.postStatusError(MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.RESLEEVE_FILE_FAILURE"), importFileName));
							postAppState("");
							Provision.cleanupResleeve();
							if(DbGraphIf.getInstance().isCleaned()) {
								rollback();
								ResourceManager.postStatusError(TextI18n.getString("ControllerCuttingBoard.RESLEEVE_RECOVERY"));
								clearDatabase(null);
							}
						}
				}
				if(logger_c.isDebugEnabled()) { logger_c.debug("Initiated import status = {} for class = {}", Provision.getRebuildStatus(), instance.getClass().getSimpleName()); } //$NON-NLS-1$
			} 
			else {
				// No importables remain. Regeneration posts its completion note, with "un"
				// inserted when the rebuild status is false, and cleans up; a resleeve also resets
				// the cleaned flag and commits everything loaded.
				if(isRegeneration) {
					// Finished the cycle through all defined exportables (and their associated import counterparts)
					ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.REGENERATION_COMPLETE"), Provision.getRebuildStatus() ? "" : "un", p.getRegenVersion(qualifier), p.getVersion())); //$NON-NLS-1$
					Provision.cleanupRenegeration();
				} else {											
					// Finished the resleeve cycle of import
					ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.RESLEEVE_COMPLETE"), Provision.getRebuildStatus() ? "" : "un")); //$NON-NLS-1$
					Provision.cleanupResleeve();
					DbGraphIf.getInstance().setCleaned(false);
					commit();
				}
				postAppState("");
			}
		}
	}

	/**
	 * saveRecipe acts only while the import tab is selected, so the tab is selected first; every
	 * row is then selected so the whole list is saved.
	 */
	private void saveImportedRecipes() {
		this.explorePane.getSelectionModel().select(this.importTab);
		this.getImportTableArtifact().selectAll();
		saveRecipe(new ActionEvent());
	}
	
	
    /* Controller object manipulation helper methods */
	 @Override // Add a managed object to the display and memory sets
	public <M> Boolean addData(M m) {
		Boolean success = Boolean.FALSE;
		if(m instanceof Recipe) {
		    Recipe recipe = (Recipe)m;
		    if(recipe != null) {
		    	// The target follows the selected tab. From browse or scrape, the recipe is added
		    	// to the browse table, which is re-sorted and scrolled to the new line. From
		    	// import, the recipe also goes to browse, any editor window open for it is closed
		    	// and its import row is removed by descriptor. Other tabs only log a warning and
		    	// return false.
		    	Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
		    	if(selectedTab == this.browseTab || selectedTab == this.scrapeTab) { 	// new, added, or noted
		    		Artifact<RecipeCoIf, RecipeLine> artifact = getBrowseTableArtifact();
		    		RecipeLine l = artifact.addManaged(recipe);
		    		artifact.sort();
		    		artifact.scrollTo(l);
		    		if(l != null) { success = Boolean.TRUE; }
		    	} else if(selectedTab == this.importTab) {
		    		getBrowseTableArtifact().addManaged(recipe); // explicitly add entry into Browse
		    		ControllerRecipe c = ControllerRecipe.getController(recipe);
		    		if(c != null) { c.close(new ActionEvent()); } // close recipe details window that was opened from the import tab to create recipe
		    		getImportTableArtifact().removeManaged(recipe.getDescriptor());
		    		success = Boolean.TRUE;
		    	} else {
		    		if(logger_c.isWarnEnabled()) { logger_c.warn("No recipe add processed given tab selection, {}", selectedTab.getText());} //$NON-NLS-1$
		    	}
		    }
		}
	    return success;
    }

 	@Override
	public <M> Boolean updateData(M m) {
		Boolean success = Boolean.FALSE;
		if(m instanceof Recipe) {
			Recipe recipe = (Recipe)m;
			if(recipe != null) {
				Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
				// From search, browse or scrape, both the search and browse lines are refreshed.
				// From import, saveRecipe reaches this branch after each successful save: the
				// browse artifact gets the recipe through updateManaged, its editor window closes
				// and its import row is removed by descriptor.
				if(selectedTab == this.searchTab || selectedTab == this.browseTab || selectedTab == this.scrapeTab) { 
					getSearchTableArtifact().updateLine(recipe);
					getBrowseTableArtifact().updateLine(recipe);
				success = Boolean.TRUE;
				} else if(selectedTab == this.importTab) {							// explicitly update entry in Browse
					getBrowseTableArtifact().updateManaged(recipe);
		    		ControllerRecipe c = ControllerRecipe.getController(recipe);
		    		if(c != null) { c.close(new ActionEvent()); } // close recipe details window that was opened from the import tab to create recipe
		    		getImportTableArtifact().removeManaged(recipe.getDescriptor());
					success = Boolean.TRUE;
				} else {
		    		if(logger_c.isWarnEnabled()) { logger_c.warn("No recipe update processed given tab selection, {}", selectedTab);} //$NON-NLS-1$
				}
			}
		}
		return success;
	}
	
 	// Note that one may remove an entry without actually discarding it from the database
	@Override
	public <M> Boolean removeData(M m) {
		Boolean success = Boolean.FALSE;
		Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
		// A Recipe is removed from the search and browse tables only when search, browse or scrape
		// is selected; a RecipeData row is removed only when the import tab is selected. Other
		// combinations return false.
		if(m instanceof Recipe) {
		    Recipe recipe = (Recipe)m; 
		    if(recipe != null) {
				if(selectedTab == this.searchTab || selectedTab == this.browseTab || selectedTab == this.scrapeTab) { 
					getSearchTableArtifact().removeManaged(recipe);
					getBrowseTableArtifact().removeManaged(recipe);
			    	success = Boolean.TRUE;
				}
		    }
		} else if(m instanceof RecipeData) {
			RecipeData recipeData = (RecipeData)m;
		    if(recipeData != null) {
		    	if(selectedTab == this.importTab) {
		    		String removedDescriptor = recipeData.getDescriptor();
		    		Artifact<RecipeCoIf, RecipeLine> artifact = getImportTableArtifact();
					artifact.removeManaged(recipeData);
					
					// Purge from canceled import list any referencing recipes
					List<RecipeCoIf> cloned = new ArrayList<RecipeCoIf>(artifact.getAllManaged());
					// Iterates over a copy so removals do not disturb the loop; any imported row
					// whose data references the removed descriptor is dropped as well.
					cloned.forEach(r -> {
						if(r.referencesRecipe(removedDescriptor)) {
							artifact.removeManaged(r);
						}
					});
					success = Boolean.TRUE;
				}
		    }
		}
	    return success;
    }
		
 	/* Keeps the recipe tables consistent after a recipe descriptor change.
 	 * In the search / browse tabs the line under the old descriptor is replaced;
 	 * in the import tab the recipe is moved to the browse table.
	 */
	@Override
	public Boolean updateData(WorkOrder workOrder) {
		// Called for RecipeDescriptorChanged work orders. The recipe already carries its new
		// descriptor, so the search and browse lines are found by the old one and replaced; from
		// import, the recipe moves to browse as in updateData(M), with its import row removed by
		// object.
		Boolean success = Boolean.FALSE;
		
		// Recipe and association are already updated by the work order; this is a UI table consistency issue.
		String oldDescriptor = workOrder.getOldDescriptor();
		Recipe recipe = (Recipe)workOrder.getObject();
		
		Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
		if(selectedTab == this.searchTab || selectedTab == this.browseTab || selectedTab == this.scrapeTab) { 
			getSearchTableArtifact().replaceLine(oldDescriptor, recipe);
			getBrowseTableArtifact().replaceLine(oldDescriptor, recipe);
			success = Boolean.TRUE;
		} else if(selectedTab == this.importTab) {
			getBrowseTableArtifact().updateManaged(recipe);
    		ControllerRecipe c = ControllerRecipe.getController(recipe);
    		if(c != null) { c.close(new ActionEvent()); } // close recipe details window that was opened from the import tab to create recipe
    		getImportTableArtifact().removeManaged(recipe);
			success = Boolean.TRUE;
		} else {
    		if(logger_c.isWarnEnabled()) { logger_c.warn("No recipe update processed given tab selection, {}", selectedTab);} //$NON-NLS-1$
		}
		return success;
	}

	/* Event processing helper methods */
	private void processKeystroke(KeyEvent event) 
	{
		KeyCode key = event.getCode();
		Object source = event.getSource();
        // Only DELETE on a table acts. Both the search/browse and the import branch call the same
        // deleteRecipe, whose own tab check decides between discarding from the database and
        // dropping import rows; the matching tab is then refreshed, and updateImportTab resets the
        // button role when the import table is empty.
        if (source instanceof TableView && key == KeyCode.DELETE) {
			Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
			if(selectedTab == this.searchTab || selectedTab == this.browseTab) { 
		    	deleteRecipe(new ActionEvent());
			} else if(selectedTab == this.importTab) {
		    	deleteRecipe(new ActionEvent());
			}
			
			if(selectedTab == this.searchTab) {
				updateSearchTab();
			} else if(selectedTab == this.browseTab) {
				updateBrowseTab();
			} else if(selectedTab == this.importTab) {
				updateImportTab();
			}
        }
	}

	/**
	 * Each tab refreshes on selection; choosing the scrape tab starts schema initialization if
	 * needed, and the notes tab needs nothing.
	 */
	private void processTabChange(ObservableValue<? extends Tab> observable, Tab oldTab, Tab newTab) 
	{
		if(newTab == this.searchTab) {
			updateSearchTab();
		} else if(newTab == this.browseTab) {
			updateBrowseTab();
		} else if(newTab == this.nutritionSearchTab) {
			updateNutritionSearchTab(false);
		} else if(newTab == this.importTab) {
			updateImportTab();
		} else if(newTab == this.scrapeTab) {
			processWorkStarted(Schema.getInstance());
		} else if(newTab == this.notesTab) {
			// no action required
		}
	}

	/**
	 * Leaves minimumStatusLineCount_c line breaks as padding, which postStatus then counts as
	 * existing text.
	 */
	@FXML private void clearStatus(ActionEvent event) {
		this.statusTextArea.clear();
		// Show some white space to make things look cleaner and less cluttered
		for(int i = 1; i <= minimumStatusLineCount_c; i++) {
			this.statusTextArea.appendText(Lit.eol_c);
		}
	}
	
	@FXML private void refreshStatus(ActionEvent event) {
		// Posts a randomly chosen quote; used by the Refresh menu item and at the end of
		// populate().
		ResourceManager.postStatusHello(Quote.getRandomQuoteForDisplay());
	}

	@FXML public void saveAllEdits(ActionEvent event) {
		try {
			Provision.getInstance().waitForIt("Application-wide Save Edits"); //$NON-NLS-1$
		} catch (Exception e) {
			Utility.logException(e);
		}	
	}

    /* Action methods */
	@FXML private void addRecipe(ActionEvent event) 
	{
		try {
			// The browse tab is selected before the editor opens so that, when the new recipe is
			// added, addData puts it into the browse table; null asks the editor for a new recipe.
			this.explorePane.getSelectionModel().select(this.browseTab);
			ControllerRecipe.launch(null); // pass null for a new Recipe context
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	@FXML private void editRecipe(ActionEvent event) {
		try {
			// Opens an editor for every selected RecipeCoIf in the current tab, including unsaved
			// import rows.
			getSelectedArtifact().getSelectedManaged().stream().filter(m -> m instanceof RecipeCoIf)
					.forEach(m -> ControllerRecipe.launch(m));
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	private void constructRecipeNutrition(ActionEvent event) {
		try {
			// Only Recipe objects are passed to the food query window.
			getSelectedArtifact().getSelectedManaged().stream().filter(m -> m instanceof Recipe)
					.forEach(m -> ControllerFoodQuery.launch((Recipe)m));
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	// When read from the import table, the recipe data is first converted into a recipe
	@FXML private void saveRecipe(ActionEvent event) {
		// Saves the selected import rows in two stages. The first pass saves each row that
		// validates; a failure is queued for retry when its data marks it as a compound recipe,
		// otherwise noted as ill-conceived. The retry loop then picks up compound recipes whose
		// dependencies were saved meanwhile. Leftovers are discarded and listed in one alert, and
		// the bulk-import flag suppresses per-recipe notifications for the run.
		try {
			Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
			if(selectedTab == this.importTab) {
				MoData.setBulkImport(Boolean.TRUE);
				
				// Walk the incoming list of recipeData items.
				// If one fails and may be a compound recipe, queue it for later processing
				Artifact<RecipeCoIf, RecipeLine> artifact = getArtifact(selectedTab.getId());
				List<RecipeCoIf> rs = artifact.getSelectedManaged();

				List<Recipe> compoundRecipes = new ArrayList<Recipe>();
				List<Recipe> illconceivedRecipes = new ArrayList<Recipe>();
				for(RecipeCoIf r : rs) {
					if(r instanceof RecipeData) {
						RecipeData dr = (RecipeData)r;
						// A new Recipe is created per row and carries the row as its data request,
						// which saveRecipe(Recipe) validates.
						Recipe recipe = Recipe.create(dr.getDescriptor());
						recipe.setDataRequest(dr);
						if(saveRecipe(recipe)) {
							// Recipe import completed successfully; add to Browse tab and delete from Import tab
							updateData(recipe);
						} else {
							if(dr.isCompoundRecipe() && !compoundRecipes.contains(recipe)) {
								// Recipe data has indication of possibly being a compound recipe; queue for later processing
								compoundRecipes.add(recipe);
							} else {
								if(!illconceivedRecipes.contains(recipe)) {
									illconceivedRecipes.add(recipe);
								}
							}
						}
					}
				}
				
				// Retry the compound recipes while each pass saves at least one of them
				Boolean diminished = compoundRecipes.size() > 0; 
				// Repeats while a pass saves at least one queued recipe. Example: queued A needs
				// B, and B's own dependency was saved in the first pass; retry pass one saves B
				// while A still fails, pass two saves A, and pass three finds the list empty and
				// stops.
				while (diminished) {
					int startingSize = compoundRecipes.size();
					for(Recipe r : new ArrayList<Recipe>(compoundRecipes)) {
						if(saveRecipe(r)) {
							// Recipe import completed successfully; add to Browse tab and remove from dependent recipe list
							compoundRecipes.remove(r);
							updateData(r);
						}
					}
					diminished = compoundRecipes.size() < startingSize; 
				}
				
				// Recipes still unsaved are discarded before the import tab is refreshed, and
				// their descriptors are joined with commas into one missing-item alert.
				for(Recipe r : new ArrayList<Recipe>(compoundRecipes)) {
					r.discard(false);
				}
				for(Recipe r : new ArrayList<Recipe>(illconceivedRecipes)) {
					r.discard(false);
				}

				// Display removals (integrity check)
				updateImportTab();
				if(compoundRecipes.size() > 0 || illconceivedRecipes.size() > 0) {
					StringBuffer sb = new StringBuffer();
					if(compoundRecipes.size() > 0) {
						for(Recipe r : compoundRecipes) {
							if(!sb.isEmpty()) { sb.append(", "); } //$NON-NLS-1$
							sb.append(r.getDescriptor());
						}
					}
					if(illconceivedRecipes.size() > 0) {
						for(Recipe r : illconceivedRecipes) {
							if(!sb.isEmpty()) { sb.append(", "); } //$NON-NLS-1$
							sb.append(r.getDescriptor());
						}
					}
					UiUtility.issueUserAlertMissingItem("ControllerRecipe.MISSING_ITEM", Recipe.title_c, sb.toString()); //$NON-NLS-1$
				}				
				MoData.setBulkImport(Boolean.FALSE);
			} else {
				if(logger_c.isDebugEnabled()) { logger_c.debug("Save recipe request only available for import tab. Current tab = {}.", selectedTab); }
			}
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/**
	 * Works only on the import tab. The row is validated without notification during a bulk
	 * import; a missing or invalid row returns false without touching the database. A failed save
	 * discards the partial recipe; a successful one posts a saved note and drops the row from the
	 * import table.
	 */
	private Boolean saveRecipe(Recipe recipe) 
	{
		Boolean success = false;
		Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
		if(selectedTab == this.importTab) {
	    	RecipeData dr = (RecipeData)recipe.getDataRequest();
			Boolean notify = !RecipeData.isBulkImport(); // no notification during a bulk import
			if(dr != null && dr.isValid(notify)) {
				success = recipe.save(false);
				if(success) {
					// post status and delete from the import table
					ResourceManager.postSaved(Recipe.title_c, recipe.getDescriptor());
					
					getArtifact(selectedTab.getId()).removeManaged(dr);
				} else {
					// Clean up the partial changes
					recipe.discard(false);
				}
			}
		} else {
			if(logger_c.isDebugEnabled()) { logger_c.debug("Save recipe request only available for import tab."); }
		}
		return success;
	}

	/* Conditions: 
	 * 
	 * 1) if the selected tab is search, delete from database, search table and browse table
	 * 2) if the selected tab is browse, delete from database (ignore if not exists), search table and browse table
	 * 3) if the selected tab is import, delete from import table
	 */
	@FXML private void deleteRecipe(ActionEvent event) {
		try {
			// Each selected entry of the current tab is deleted in turn; the overload below
			// decides what deleting means per tab.
			getSelectedArtifact().getSelectedManaged().stream().forEach(m -> deleteRecipe(m));
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/**
	 * On search, browse or scrape the recipe is discarded from the database and removed from the
	 * tables only if that discard succeeds; on import it is only removed from the import table,
	 * together with any rows referencing it.
	 */
	private void deleteRecipe(RecipeCoIf recipe) {
		Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
		if(selectedTab == this.searchTab || selectedTab == this.browseTab || selectedTab == this.scrapeTab) { 
			if(((Recipe)recipe).discard(false)) {
				removeData(recipe);
			}
		} else if(selectedTab == this.importTab) {
			removeData(recipe);
		}
	}

	@FXML public void deleteAllRecipes(ActionEvent event) {
		try {
			Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
			Artifact<RecipeCoIf, RecipeLine> artifact = getSelectedArtifact();
			if(selectedTab == this.browseTab) {
				// Asks for confirmation first; the managed list is copied because each deletion
				// removes entries from the browse artifact through removeData.
				if(UiUtility.deleteOrIgnoreQuery(managedObject_c, Recipe.class, "all recipes")) {
					List<RecipeCoIf> recipes = new ArrayList<RecipeCoIf>();
					artifact.getAllManaged().forEach(r -> recipes.add(r)); // get a cloned ArrayList
					recipes.forEach(r -> deleteRecipe(r));
					artifact.clearAllManaged();
				}
			} else if(selectedTab == this.importTab) {
				// On import the rows are simply cleared and the button returns to IMPORT; other
				// tabs do nothing.
				artifact.clearAllManaged();
				initializeImportButton(ImportButtonRole.IMPORT);
			}
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	@FXML private void viewRecipeCard(ActionEvent event) {
		try {
			getSelectedArtifact().getSelectedManaged().stream().forEach(m -> ControllerRecipeCard.launch(m));
		} catch (Exception e) { 
			Utility.logException(e);
	    }
	}

	@FXML private void viewRecipeNutrition(ActionEvent event) {
		try {
			// Accepts any RecipeCoIf, so saved recipes and import rows both open the nutrition
			// facts window.
			getSelectedArtifact().getSelectedManaged().stream().filter(m -> m instanceof RecipeCoIf)
					.forEach(m -> ControllerNutritionFacts.launch(m));
		} catch (Exception e) { 
			Utility.logException(e);
	    }
	}

	@FXML public void multiFunction(ActionEvent event) {
		try {
			ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("Controller.NOT_YET_IMPLEMENTED"), "multiFunction button"));
		} catch (Exception e) { 
			Utility.logException(e);
	    }
	}

    /* Fine-grained action methods */
	private Integer populateImportedRecipes(List<RecipeCoIf> recipes) {
		// Lists incoming recipes on the import tab unless either table already has them. Example:
		// of 5 incoming, 2 already in browse and 1 already in import, 2 are added and 2 is
		// returned, while the 2 browse entries are updated in place. Whether the none-imported
		// note or updateImportTab follows depends on the import table's total count, not on how
		// many were added now.
		Integer numberAvailableForImport = 0;
		
		if(recipes != null) {
			Artifact<RecipeCoIf, RecipeLine> aB = getBrowseTableArtifact();
			Artifact<RecipeCoIf, RecipeLine> aI = getImportTableArtifact();
			for(RecipeCoIf recipe : recipes) {
				// Ignore any recipe that is already listed in the browse or import table
		    	Boolean found = aB.exists(recipe) || aI.exists(recipe);
				if(!found) { 
					aI.addManaged(recipe);
					numberAvailableForImport++;
				} else {
					// Recipes already in the Browse tab are updated but not imported
					if(aB.exists(recipe)) { aB.updateManaged(recipe); }
				}
			}
			if(aI.getManagedCount() == 0) {
				ResourceManager.postStatusNote(TextI18n.getString("Controller.NONE_IMPORTED"));
			} else {
				updateImportTab();
			}
		}
		return numberAvailableForImport;
	}

	@FXML private void resetNutritionSearch(ActionEvent event) {
		Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
		if(selectedTab == this.nutritionSearchTab) { 
			// Only the selected lines are zeroed, and only on the nutrition search tab; the table
			// is redrawn either way.
			this.nutritionSearchTableView.getSelectionModel().getSelectedItems().forEach(nsl -> nsl.setQuantity(0f));
		}
		this.nutritionSearchTableView.refresh();
	}
	
	@FXML private void resetAllNutritionSearch(ActionEvent event) {
		Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
		if(selectedTab == this.nutritionSearchTab) { 
			this.nutritionSearchTableView.getItems().forEach(nsl -> nsl.setQuantity(0f));
		}
		this.nutritionSearchTableView.refresh();
	}

	@FXML private void searchNutrition(ActionEvent event) {
		Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
		if(selectedTab == this.nutritionSearchTab) { 
			List<NutritionSearch> nsc = new LinkedList<NutritionSearch>();
			ObservableList<NutritionSearchLine> nsls = this.nutritionSearchTableView.getItems();
			for(NutritionSearchLine nsl : nsls) {
				Float quantity = nsl.getQuantity();
				String unitName = nsl.getUnitName();
				// A zero quantity leaves the nutrient out of the search; every other line becomes
				// a NutritionSearch whose amount is built from the quantity and the line's unit.
				if(quantity != 0f) 															// a non-zero quantity was specified
				{
					nsc.add(new NutritionSearch(
							nsl.getDescriptor(),
							AmountFactory.createAmount(quantity, unitName, UnitHelper.getUnit(unitName)),
							nsl.getSourceDescriptor()
							)
					);
				}
			}
			
			// With no criteria the database is not queried and the result is empty.
			List<Recipe> recipes = !nsc.isEmpty() ? Recipe.getFulfillingRecipes(nsc) : new ArrayList<Recipe>();
			// The identity map only widens the element type from Recipe to RecipeCoIf for
			// setAllManaged.
			List<RecipeCoIf> rIfs = recipes.stream().map(r -> r).collect(Collectors.toList());
			if(logger_c.isDebugEnabled()) { logger_c.debug("nutrition search criteria = {}, count of fulfilling recipes = {}", nsc, rIfs.size()); }

			// Replaces the search table contents with the results even when they are empty, so a
			// search with no hits clears earlier results.
			getSearchTableArtifact().setAllManaged(rIfs);
			if(recipes.isEmpty()) {
				ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("Controller.NO_SEARCH_RESULTS"), ProvisionIf.getCurrentDateTimeQualifier()));
			} else { 
				// The tag field is reused as a caption; selecting the search tab then refreshes
				// it.
				this.searchTags.setText("The results from a nutrition search are: "); //$NON-NLS-1$ 
				this.explorePane.getSelectionModel().select(this.searchTab);
			}
		}
	}

	@FXML public void importRecipes(ActionEvent event) 
	{
		// A cancelled chooser yields null, which importRecipes(File) logs as an error.
		File file = getUserSelectedImportFile("Recipe");
		importRecipes(file);
    }

	/**
	 * Returns how many recipes were newly listed on the import tab; 0 when the file is null or an
	 * exception is logged.
	 */
	public Integer importRecipes(File file)
    {
		Integer importableCount = 0;
		try	{
			if(file != null) {
				String fileName = file.getAbsolutePath();
				// The XML is read by the Recipe singleton, and the resulting recipes go through
				// populateImportedRecipes, which skips duplicates.
				importableCount = populateImportedRecipes(Recipe.getInstance().importRecipesXml(fileName));
			} else { 
				if(logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "file")); } //$NON-NLS-1$ //$NON-NLS-2$
			}				
        } catch (Exception e) { 
        	Utility.logException(e);
        }
		return importableCount;
    }

    /*
     * This method sends the selected recipes to the system print facility.
     * If the selected recipe tab is not 'search' or 'browse' then this action is ignored.
     */
	@FXML private void printRecipes(ActionEvent event) {
		try {
			Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
			if(selectedTab == this.searchTab || selectedTab == this.browseTab) { 
				List<Recipe> rs = getSelected(selectedTab);
				// Only Recipe objects from search or browse are sent to the printer; the
				// consolidated-file preference is passed along.
				Pdfable.create(rs, UiUtility.DestinationEnum.PRINTER, null, Preference.getInstance().isOutputConsolidatedPdfFile());
			}
		} catch (Exception e) { 
			Utility.logException(e);
        }				
	}

	/**
     * This method writes the selected recipes to a file.
     * If the selected recipe tab is not 'search' or 'browse' then this action is ignored.
     */
	@FXML private void exportRecipe(ActionEvent event) {
		try {
			Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
			if(selectedTab == this.searchTab || selectedTab == this.browseTab) { 
				// The second argument is null here and true in exportRecipes, the "Export as
				// Group" entry.
				Exportable.write(getSelected(selectedTab), null);
			}
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}
    
	@FXML private void exportRecipes(ActionEvent event) 
	{
		try {
			Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
			if(selectedTab == this.searchTab || selectedTab == this.browseTab) { 
				Exportable.write(getSelected(selectedTab), true);
			}
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}
    
	/*
	 * Shopping list: not yet implemented
	 */
	@FXML private void viewShoppingList(ActionEvent event) {
		try {
			ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("Controller.NOT_YET_IMPLEMENTED"), "view shopping list"));
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}
	
	/**
	 * This method is called when a new character set selection is made.
	 * 
	 * @param event
	 */
	@FXML private void processCharsetSelection(ActionEvent event) {
		
		// Only a non-blank selection from characterSetComboBox is passed to WebScrape; other
		// sources and empty selections are ignored.
		Object source = event.getSource();
		if(source != null && (source instanceof ComboBox<?>)) {
			ComboBox<?> cb = (ComboBox<?>)source;
			String value = null;
			Object selected = cb.getSelectionModel().getSelectedItem();
			if(selected != null) {
				value = selected.toString();
			}
			
			if(source == this.characterSetComboBox && Strings.isNotBlank(value)) { 
				WebScrape.getInstance().setCharset(value); 
			}
		}
	}
	
	/* File|Exit / Exit button */

	/**
	 * Close the Cutting Board Controller (presumably at exit)
	 */
	@Override
	@FXML public void close(Event event) {
		try {
			// The same shutdown runs when the window's close request fires; see launch().
			Provision.getInstance().shutDown();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	@Override
	public void close() {
		// Logged at debug when enabled, otherwise printed to standard output.
		String msg = "Controller last log";
		if(logger_c.isDebugEnabled()) {
			logger_c.debug(msg);
		} else {
			System.out.println(msg);
		}
		// Detaches the event handlers first, then drops this window from the ResourceManager
		// registry and closes the stage.
		removeEventHandlers();
		ResourceManager.removeWindow(getInstanceName());

		closeStage();
	}

	/* Tools|Console */
	@FXML public void viewConsole(ActionEvent event) 
	{
		try	{
			ControllerConsole.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|System Properties */
	@FXML public void dumpSystem(ActionEvent event) 
	{
		try	{
			Provision.getInstance().dumpSystemProperties();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Core Properties */
	@FXML public void dumpCore(ActionEvent event) 
	{
		try	{
			FoodUnitReference.getInstance().dumpCore();
			DietaryReference.getInstance().dumpCore();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Controller Map */
	@FXML public void dumpControllerMap(ActionEvent event) 
	{
		try	{
			ResourceManager.dumpControllerMap();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Database Properties */
	@FXML public void dumpDatabaseSchema(ActionEvent event) 
	{
		try	{
			DbGraphIf dbGraphIf = DbGraphIf.getInstance();
			dbGraphIf.dumpDatabaseProperties();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Dump Database */
	@FXML public void dumpDatabase(ActionEvent event) 
	{
		try 
		{
			DbGraphIf dbGraphIf = DbGraphIf.getInstance();
			dbGraphIf.dumpDatabase();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Clear Database */
	@FXML public void clearDatabase(ActionEvent event) 
	{
		try 
		{
			// Clears the view first and then the data: both recipe tables and the notes tree are
			// emptied and the browse tab is selected; the importables are cleared around the
			// database wipe and reinitialized, the notes are rebuilt, and the cleaned flag is set
			// before committing. processImportEvent also calls this with null to recover from a
			// failed resleeve.
			Artifact<RecipeCoIf, RecipeLine> iArtifact = getImportTableArtifact();
			iArtifact.clearAllManaged();
			updateImportTab();
			Artifact<RecipeCoIf, RecipeLine> bArtifact = getBrowseTableArtifact();
			bArtifact.clearAllManaged();
			updateBrowseTab();
			this.explorePane.getSelectionModel().select(this.browseTab);
			this.noteController.depopulate();

			Provision p = Provision.getInstance();
			p.clearImportables();
			DbGraphIf dbIf = DbGraphIf.getInstance();
			dbIf.clear();
			p.initializeImportables();
			this.noteController.populate();
			// Read back by the APPLICATION_PROVISIONED handler and by the resleeve paths in
			// processImportEvent.
			dbIf.setCleaned(true);
			dbIf.commitTransaction();

			ResourceManager.postStatusNote("Database clear operation complete.");
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Clear Nutrition Summaries */
	@FXML public void clearNutritionSummaries(ActionEvent event) {
		try {
			// Removes every stored NutritionSummary; clearServings below does the same for
			// Serving.
			DbGraphIf.getInstance().clear(NutritionSummary.class);
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Clear Servings */
	@FXML public void clearServings(ActionEvent event) {
		try {
			DbGraphIf.getInstance().clear(Serving.class);
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Generate Database | Validate database food units */
	@FXML public void validateFoodUnits(ActionEvent event) 
	{
		try 
		{
			File file = UiUtility.getUserSelectedFile("foodunit validation");
			if(file != null) {
				FoodUnit.validateFdc(file.getCanonicalPath());
			}
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Generate Database | Validate database nutrients */
	@FXML public void validateNutrients(ActionEvent event) 
	{
		try 
		{
			File file = UiUtility.getUserSelectedFile("nutrient validation");
			if(file != null) {
				Nutrient.validateFdc(file.getCanonicalPath());
			}
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Discard Malformed Transaction */
	@FXML public void discardMalformedTransaction(ActionEvent event) 
	{
		// The first two calls remove vertices lacking each property; the next three, reading their
		// arguments in order, remove meals with no ComposedOf link to a serving, servings with no
		// ComposedOf link from a meal, and nutrition summaries with no Owns link from a source.
		try 
		{	
			// Removes database objects that lack required properties or links
			DbVertex.discardAllWoProperty("descriptor");
			DbVertex.discardAllWoProperty("ferma_type");
			DbVertex.discardAllWoTarget(Meal.class, ComposedOf.class, Serving.class);
			DbVertex.discardAllWoSource(Serving.class, ComposedOf.class, Meal.class);
			DbVertex.discardAllWoSource(NutritionSummary.class, Owns.class);

		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Commit Transaction */
	@FXML public void commitTransaction(ActionEvent event) 
	{
		try 
		{	
			commit();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Exploration ... */
	@FXML public void testExploration(ActionEvent event) {
		try {
			Exploration.explore();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Tools|Regression ... */
	@FXML public void testRegression(ActionEvent event) {
		try {
			Regression.regress();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Show|Tags dialog */
	@FXML public void viewTags(ActionEvent event) {
		try {
			ControllerTags.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Show|Foods dialog */
	@FXML public void viewFoods(ActionEvent event) {
		try	{
			ControllerFoods.launch();
		} catch (Exception e) { 
			Utility.logException(e);
		}
	}
	
	/* Show|Profiles dialog */
	@FXML public void viewProfiless(ActionEvent event) {
		try	{
			ControllerProfiles.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Show|Meals dialog */
	@FXML public void viewMeals(ActionEvent event) {
		try	{
			ControllerMeals.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Show|Nutrients dialog */
	@FXML public void viewNutrients(ActionEvent event) {
		try	{
			ControllerNutrients.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Show|Profiles dialog */
	@FXML public void viewProfiles(ActionEvent event) {
		try	{
			ControllerProfiles.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Show|Substitutes dialog */
	@FXML public void viewSubstitutes(ActionEvent event) {
		try	{
			ControllerSubstitutes.launch(null, null);
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Show|Quotes dialog */
	@FXML public void viewQuotes(ActionEvent event) {
		try	{
			ControllerQuotes.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Show|Cooking Reference dialog */
	@FXML public void viewCookingReference(ActionEvent event) {
		try	{
			ControllerCookingReference.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Show|Dietary Reference dialog */
	@FXML public void viewDietaryReference(ActionEvent event) {
		try	{
			ControllerDietaryReference.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Show|Food Unit Reference dialog */
	@FXML public void viewFoodUnitReference(ActionEvent event) {
		try	{
			ControllerFoodUnitReference.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

 	/* Show|Calendar dialog */
	@FXML public void viewCalendar(ActionEvent event) {
		try	{
			ControllerCalendar.launch();
		} catch (Exception e) { 
			Utility.logException(e);
       }
	}

 	/* Show|Graph dialog */
	@FXML public void viewGraph(ActionEvent event) {
		try	{
			ControllerGraph.launch(ManagedObject.ManagedObjectEnum.CUTTING_BOARD);
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Show|Statistics dialog */
	@FXML public void viewStatistics(ActionEvent event) {
		try	{
			ControllerStatistics.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}
	
	/* Tools|Component Query dialog */
	@FXML public void viewComponentQuery(ActionEvent event) 
    {
		ControllerComponentQuery.launch();
    }

	/* Show|Nutrition dialog */
	@FXML public void viewNutrition(ActionEvent event) {
		try	{
			// Only the first selected browse recipe is used; other tabs or an empty selection open
			// the window with null.
			Recipe recipe = null;
			Food food = null;
			Tab selectedTab = this.explorePane.getSelectionModel().getSelectedItem();
			if(selectedTab == this.browseTab) { 
				List<RecipeCoIf> rs = getBrowseTableArtifact().getSelectedManaged();
				if(!rs.isEmpty()) {
					recipe = (Recipe)rs.get(0);
				}
			}
			ControllerFoodQuery.launch(recipe); // View food query 
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

	/* Show|Web dialog */
	@FXML public void viewWeb(ActionEvent event) {
		try	{
			ControllerWebBrowser.launch(null);
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}
	
	@FXML public void modifyKeyword(ActionEvent event) 
	{
		try	{
			Provision.getInstance().waitForIt("modifyKeyword");
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}
	
	/* Tools|Import Data */
	@FXML public void importData(ActionEvent event) {
		// Delegates to the generic import of ControllerIf with no preset path.
		ControllerIf.super.importDataViaUi(null);
	}

	/* Tools|Import All Data */
	@FXML public void importAllData(ActionEvent event) {
		// Ignored during regeneration. Cancelling the directory chooser leaves the resleeve flag
		// false, and importAllData(null) then only logs an error.
		if(!Provision.isRegeneration()) {
			File directory = XmlImportable.getUserSelectedImportDirectory(null);
			Provision.setResleeve(directory != null);
			importAllData(directory);
		}
	}

	public ImportStatus importAllData(File directory) {
		// This status is the start marker that processImportEvent recognizes by its null document
		// type and empty message; the same object is returned whether or not the directory is
		// usable.
		ImportStatus is = new ImportStatus(true, null, "");
		try	{
			if(directory != null) {
				String path = directory.getCanonicalFile().getCanonicalPath();
				if(logger_c.isTraceEnabled()) { logger_c.trace("User selected directory, {}, for import all operation", path); }
				// Remembered as the last import directory, which getUserSelectedImportFile also
				// uses as its starting folder.
				Provision.getInstance().setLastImportDirectory(path);
				processImportEvent(is);
			} else { 
				if(getLogger().isErrorEnabled()) { getLogger().error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "file")); } //$NON-NLS-1$ //$NON-NLS-2$
			}				
        } catch (Exception e) { 
    		Utility.logException(e);
        }
		return is;
	}

    /* Show|Export all recipes */
	@FXML public void exportAllRecipes(ActionEvent event) 
	{
		try	{
			String initialFileName = Provision.defRecipes_c;
	        File selectedFile = UiUtility.getUserSelectedExportFile(Provision.defRecipes_c, initialFileName, UiUtility.FormatEnum.XML);
	        String selectedFileName = null;
	        String selectedFileNameExtension = null;
	        if(selectedFile != null) {
		        selectedFileName = selectedFile.getCanonicalPath();
		        selectedFileNameExtension = FilenameUtils.getExtension(selectedFileName);
		        
		        // Requires the application's XML extension, compared ignoring case;
		        // FilenameUtils.getExtension returns an empty string for a name without one, which
		        // is rejected with an unable-to-save message.
		        if( selectedFileNameExtension != null 
		        	&& selectedFileNameExtension.equalsIgnoreCase(ProvisionIf.getAppXmlFilenameExtension())) 
		        {
					Exportable.ExportStatus status = Recipe.getInstance().exportAll(selectedFileName);
					ResourceManager.postStatusNote(status.message());
		        } else {
		        	String msg = ResourceManager.postUnableToSave(Recipe.title_c, Utility.out(selectedFileNameExtension));
		    		logger_c.error(msg);
		        }
	        }
		} catch (Exception e) { 
			Utility.logException(e);
		}
			
	}
   
    /* Show|Export all meals */
	@FXML public void exportMeals(ActionEvent event) 
	{
		// Same flow as exportAllRecipes, except the result is posted with postStatusHello.
		try	{
			String initialFileName = ProvisionIf.defMeals_c;
	        File selectedFile = UiUtility.getUserSelectedExportFile(ProvisionIf.defMeals_c, initialFileName, UiUtility.FormatEnum.XML);
	        String selectedFileName = null;
	        String selectedFileNameExtension = null;
	        if(selectedFile != null) {
		        selectedFileName = selectedFile.getCanonicalPath();
		        selectedFileNameExtension = FilenameUtils.getExtension(selectedFileName);
		        
		        if( selectedFileNameExtension != null 
		        	&& selectedFileNameExtension.equalsIgnoreCase(ProvisionIf.getAppXmlFilenameExtension())) 
		        {
					Exportable.ExportStatus status = Meal.getInstance().exportAll(selectedFileName);
					ResourceManager.postStatusHello(status.message());
		        } else {
		        	String msg = ResourceManager.postUnableToSave(Meal.title_c, Utility.out(selectedFileNameExtension));
		    		logger_c.error(msg);
		        }
	        }
		} catch (Exception e) { 
			Utility.logException(e);
		}
			
	}

    /* Show|Export all conversion profiles */
	@FXML public void exportConversionProfiles(ActionEvent event) 
	{
		try	{
			// An empty file name is passed, as exportAllMos does for a blank qualifier.
			Exportable.ExportStatus status = ConversionProfile.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) { 
			Utility.logException(e);
		}
	}

    /* Show|Export all foods */
	@FXML public void exportFoods(ActionEvent event) 
	{
		try	{
			Exportable.ExportStatus status = Food.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) { 
			Utility.logException(e);
		}
	}
	
    /* Show|Export all foodUnits */
	@FXML public void exportFoodUnits(ActionEvent event) 
	{
		try	{
			Exportable.ExportStatus status = FoodUnit.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) { 
			Utility.logException(e);
		}
	}
	
    /* Show|Export all nutrients */
	@FXML public void exportNutrients(ActionEvent event) 
	{
		try	{
			Exportable.ExportStatus status = Nutrient.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) { 
			Utility.logException(e);
		}
	}

    /* Show|Export all tags */
	@FXML public void exportTags(ActionEvent event) 
	{
		try	{
			Exportable.ExportStatus status = Tag.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) { 
			Utility.logException(e);
		}
	}

 
   /* Show|Export all nutrition profiles */
	@FXML public void exportNutritionProfiles(ActionEvent event) 
	{
		try	{
			Exportable.ExportStatus status = NutritionProfile.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) { 
			Utility.logException(e);
		}
	}

   /* Show|Export all cooking references */
	@FXML public void exportCookingReference(ActionEvent event) 
	{
		try	{
			Exportable.ExportStatus status = CookingReference.exportAllComponents("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) { 
			Utility.logException(e);
		}
	}
	
   /* Show|Export all dietaryReferences */
	@FXML public void exportDietaryReference(ActionEvent event) 
	{
		try	{
			Exportable.ExportStatus status = DietaryReference.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) { 
			Utility.logException(e);
		}
	}
	
   /* Show|Export all nutrientReferences */
	@FXML public void exportNutrientReference(ActionEvent event) 
	{
		try	{
			Exportable.ExportStatus status = NutrientReference.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) { 
			Utility.logException(e);
		}
	}
	
   /* Show|Export all note references */
	@FXML public void exportNotes(ActionEvent event) 
	{
		try	{
			Exportable.ExportStatus status = Note.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) { 
			Utility.logException(e);
		}
	}
	
   /* Show|Export all quotes */
	@FXML public void exportQuotes(ActionEvent event) 
	{
		try	{
			Exportable.ExportStatus status = Quote.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) { 
			Utility.logException(e);
		}
	}

	@FXML public void exportAllMos(ActionEvent event) 
	{
		exportAllMos("");
	}
	
	/**
	 * Pairs an exportable singleton with whether a qualifier must be turned into its own
	 * export-all file name or can be passed as given.
	 */
	private record ExportControl(XmlExportable singleton, boolean isFilenameRequired) { }
	private static ArrayList<ExportControl> getExportControls() {
		// A new list each call; the fifteen entries export in this order.
		return new ArrayList<ExportControl>(Arrays.asList(
				new ExportControl(Recipe.getInstance(), true),
				new ExportControl(Meal.getInstance(), true),
				new ExportControl(Food.getInstance(), false),
				new ExportControl(FoodUnit.getInstance(), true),
				new ExportControl(Nutrient.getInstance(), true),
				new ExportControl(Tag.getInstance(), true),
				new ExportControl(ConversionProfile.getInstance(), true),
				new ExportControl(NutritionProfile.getInstance(), true),
				new ExportControl(LanguageReference.getInstance(), true),
				new ExportControl(RetentionFactor.getInstance(), false),
				new ExportControl(YieldFactor.getInstance(), false),
				new ExportControl(DietaryReference.getInstance(), true),
				new ExportControl(NutrientReference.getInstance(), true),
				new ExportControl(Note.getInstance(), true),
				new ExportControl(Quote.getInstance(), false)
		));
	}
	
	/** 
	 * Export a comprehensive export of all exportable objects.
	 * 
	 * @param qualifier - blank for default file names; otherwise used to build each export file name
	 * @return true when all exports succeed
	 */
	public static Boolean exportAllMos(String qualifier) {
		// With a blank qualifier every exporter gets an empty file name; with qualifier q, entries
		// marked true get instance.getExportAllFilename(q) and the others get q unchanged.
		// Template files are initialized first, every exporter runs even after an earlier failure,
		// and compoundStatus appends to the report while carrying the combined result. An
		// exception makes the result false.
		Boolean success = false;
		try	{
			Boolean compoundedSuccess = true;
			Boolean useDefaultFileNames = Strings.isBlank(qualifier) ? true : false;
			StringBuffer sb = new StringBuffer("Export report:");
			
			Provision.getInstance().initializeTemplateFiles();
			for(ExportControl ec : getExportControls()) {
				XmlExportable instance = ec.singleton();
				String fileName = useDefaultFileNames ? "" : (ec.isFilenameRequired() ? instance.getExportAllFilename(qualifier) : qualifier);
				Exportable.ExportStatus status = instance.exportAll(fileName);
				compoundedSuccess = Exportable.compoundStatus(sb, compoundedSuccess, status);
			}
			ResourceManager.postStatusNote(sb.toString());
			success = compoundedSuccess;
		} catch (Exception e) { 
			Utility.logException(e);
		}
		return success;
	}

	/**
	 * Exports all database content in preparation for regeneration.
	 * 
	 * @return Boolean true when the process was a success
	 */
	public Boolean prepareForRegeneration() {
		// Runs on the executor from processRegeneration. Exports everything with the regeneration
		// suffix; on success the database is flagged to be moved, otherwise an update-failure note
		// names the pending update version.
		Provision p = Provision.getInstance();
		
		postAppState("Regeneration preparation");
		ResourceManager.postStatusNote(TextI18n.getString("ControllerCuttingBoard.REGENERATION_START"));
		String regenSuffix = p.getRegenSuffix();
		Boolean success = exportAllMos(regenSuffix);
		if(success) {
			ResourceManager.postStatusNote(TextI18n.getString("ControllerCuttingBoard.EXPORTS_COMPLETED"));
			p.setMoveDatabase(true);
		} else {
			ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UPDATE_FAILURE"), UpdateClient.getInstance().getUpdateVersion(), "Unable to export database content in preparation for regeneration."));
		}
		return success;
	}
	
	/**
	 * Starts the regeneration import chain by passing no status: processImportEvent skips its null
	 * error log while regenerating and goes straight to the first importable.
	 */
	public void startRegeneration() {
		// Initial regeneration activity is an import all
		processImportEvent(null);
	}

	/* Tools|Preferences */
	@FXML public void processPreferences(ActionEvent event) 
	{		
		try
		{
			ControllerPreferences.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }				     
	}

	/* Tools|Flush Log */
	@FXML public void processFlushLog(ActionEvent event) 
	{
		try {
			if(logger_c.isInfoEnabled()) { logger_c.info("User initiated a flush log action"); }
			Log.flush();
		} catch (Exception e) { 
			Utility.logException(e);
        }
	}

    /* Help|Theory */
    @FXML public void viewTheory(ActionEvent event) {
		ControllerHelp.launch("#CuttingBoard Application"); //$NON-NLS-1$
    }

    /* Help|FAQs */
    @FXML public void viewFaq(ActionEvent event) {
		ControllerHelp.launch("#FAQs"); //$NON-NLS-1$
    }
    
    /* Help|Tips */
    @FXML public void viewTips(ActionEvent event) {
		ControllerHelp.launch("#General Tips"); //$NON-NLS-1$
    }

	@Override
	public String getHelpReference() { return "#CuttingBoard Panel"; } //$NON-NLS-1$ 

	@Override
	public String getResourceName() { return ControllerCuttingBoard.resourceName(); }

	@Override // Help|Help
	@FXML public void help(ActionEvent event) {
		ControllerHelp.launch(getHelpReference());
	}
	
    /* Help|Check Update */
    @FXML public void checkUpdate(ActionEvent event) {

		// Runs on the JavaFX thread; only the update itself moves to a background thread.
		Provision p = Provision.getInstance();
		UpdateClient uc = UpdateClient.getInstance();
		String currentVersion = p.getVersion();
		
		Boolean available = uc.isUpdateAvailable(currentVersion);
		if(logger_c.isDebugEnabled()) { logger_c.debug("Update available = {}", available); }

		// The update itself runs in a background thread
    	if(available) {
    		String updateMessage = uc.getUpdateMessage();
    		// A regeneration requirement is read from the update message's prefix; when it is
    		// required but server direction is off, a note is appended, since processUpdate then
    		// skips regeneration.
    		Boolean regenerationRequired = updateMessage.startsWith("Regeneration Required!");
	    	String serverDirectionStatus = regenerationRequired && !Preference.getInstance().getServerDirection() ? 
	    			"  Server direction is currently disabled within the application." : "";
	    	String userMessage = Strings.isNotBlank(updateMessage) ? updateMessage + serverDirectionStatus : ""; //$NON-NLS-1$

	    	// With an invalid configuration only an alert is shown.
	    	if(p.isInvalidConfiguration()) {
	    		UpdateClient.issueInvalidConfigAlert(userMessage);
	    	} else {
	        	Installation.TypeEnum t = Installation.getInstallationType();
	        	Version updateVersion = uc.getUpdateVersion();
	    		// A system installation only gets an information alert naming the installer file,
	    		// .msi on Windows and .deb elsewhere; for update version V the name is
	    		// cuttingboard_vV.msi. A user installation is asked yes or no, and a yes runs
	    		// processUpdate on a new thread.
	    		if(t.equals(Installation.TypeEnum.System_c)) {
	    			// Note that the different installer technologies have different names / versioning conventions for OS-specific filenames
	    			String msg = null;
    				if(SystemUtils.IS_OS_WINDOWS) { 
    					String fileDescriptor = "cuttingboard_v" + updateVersion + ".msi"; //$NON-NLS-1$ //$NON-NLS-2$
    					msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UPDATE_AVAILABLE_AS_MSI"), //$NON-NLS-1$
    		        			p.getVersion(), updateVersion, Strings.isNotBlank(userMessage) ? userMessage : "", fileDescriptor); //$NON-NLS-1$
    				} else { 
    					String fileDescriptor = "cuttingboard_v" + updateVersion + ".deb"; //$NON-NLS-1$ //$NON-NLS-2$
    					msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UPDATE_AVAILABLE_AS_DEB"), //$NON-NLS-1$
    		        			p.getVersion(), updateVersion, Strings.isNotBlank(userMessage) ? userMessage : "", fileDescriptor, fileDescriptor); //$NON-NLS-1$
    				}
	    			UiUtility.issueUserAlert(msg, UpdateClient.title_c, "Client Configuration", Alert.AlertType.INFORMATION); //$NON-NLS-1$
	    			
	    		} else if(t.equals(Installation.TypeEnum.User_c)) {
	    			String msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UPDATE_AVAILABLE"), //$NON-NLS-1$
	        			p.getVersion(), updateVersion, Strings.isNotBlank(userMessage) ? userMessage : ""); //$NON-NLS-1$
	    			Boolean yes = UiUtility.yesOrNoQuery(managedObject_c, class_c, msg);
	    			if(yes) {
    	    			Runnable r = () -> processUpdate(regenerationRequired, userMessage); 
	    				Thread thread = new Thread(r); 
	    	        	thread.start();
	    			}
	    		}
	    	}
    	} else {
    		String msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.NO_UPDATE_AVAILABLE"), currentVersion);
    		ResourceManager.postStatusNote(msg);
    	}
    }

    /**
     * Runs on the thread started by checkUpdate. After applyUpdate succeeds, regeneration starts
     * only when it is required and server direction is on, and processRegeneration then sets the
     * app state; otherwise success shows the pending-restart state and posts the restart note on
     * the event loop, and failure clears the state.
     */
    public Boolean processUpdate(Boolean regenerationRequired, String userMessage) {
		Provision p = Provision.getInstance();
		UpdateClient uc = UpdateClient.getInstance();
		boolean initiatedDbRegeneration = false; 
		
		postAppState("Update initiated");
		Boolean success = uc.applyUpdate();
		if(success && regenerationRequired && Preference.getInstance().getServerDirection()) {
			String restartMessage = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UPDATE_RESTART"), p.getVersion(), uc.getUpdateVersion(), p.getUpdateInProgressDirectory(), userMessage); //$NON-NLS-1$
    		success = processRegeneration(uc.getUpdateVersion().toString(), restartMessage);
    		initiatedDbRegeneration = true;
		}

		if(!initiatedDbRegeneration) {
	    	if(success) {
	    		postAppState("Regeneration pending restart");
	    		Platform.runLater(() -> ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UPDATE_RESTART"), p.getVersion(), uc.getUpdateVersion(), p.getUpdateInProgressDirectory(), userMessage)));
	    	} else {
	    		postAppState("");
	    	}
		}

		return success;
    }

    /**
     * Runs prepareForRegeneration on Provision's fixed executor and blocks the calling thread
     * until it returns. Any caught exception turns the result into false, with a note naming the
     * caught exception's class.
     */
    public Boolean processRegeneration(String newVersion, String restartMessage) {
		Boolean success = true;

		Provision p = Provision.getInstance();
		
		try {
			CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> prepareForRegeneration(), p.getFixedExecutorService());
			success = future.get(); // waits for the preparation to finish
    	} catch (Exception e) {
    		success = false;
    		String disposition = "Exception, " + e.getClass().getSimpleName() + ", occurred during regeneration preparation.";
    		ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UPDATE_FAILURE"), newVersion, disposition));
    	}

		if(success) {
    		postAppState("Regeneration pending restart");
    		Platform.runLater(() -> ResourceManager.postStatusNote(restartMessage));
    	} else {
    		postAppState("");
    	}
		return success;
	}
	
	/**
	 * Static entry for a database-version regeneration: builds the restart message from the
	 * current database version and the new one and runs it through the registered window's
	 * controller.
	 */
	public static boolean initiateDbRegeneration(String newVersion) {
		String restartMessage = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.DB_UPDATE_RESTART"), 
    			DbGraphIf.getInstance().getVersion(), newVersion); //$NON-NLS-1$
    	return getController().processRegeneration(newVersion, restartMessage);
	}

	/* Help|About */
    @FXML public void viewAbout(ActionEvent event) {
		try	{
			ControllerAbout.launch();
		} catch (Exception e) { 
			Utility.logException(e);
        }
    }

    /* Special action methods */
	@FXML public void processSearchTags(ActionEvent event) {
		try {
			Artifact<RecipeCoIf, RecipeLine> artifact = getSearchTableArtifact();
			// Previous results are cleared before the query, so a search with no hits leaves the
			// table empty.
			artifact.clearAllManaged();
	    	
	    	String tags = this.searchTags.getText();
	    	// The field is shown with non-escaping backslashes removed, while the keyword parsing
	    	// below still uses the text as entered.
	    	this.searchTags.setText(RegExp.removeNonEscapingBackslash(tags));
	    	Map<Class<? extends Object>, Set<? extends Object>> queryConditions = Keyword.getKeywordsFromCsString(tags);
			List<? extends Recipe> rs = DbGraphIf.getRecipes(queryConditions, this.matchAllInSearch);
			
			if(rs.isEmpty()) {
				String msg = MessageFormat.format(TextI18n.getString("Controller.UNABLE_TO_RETRIEVE_NONE_FOUND"), Recipe.title_c);
				ResourceManager.postStatusNote(msg);
			} else {
				for(Recipe r : rs) {
					RecipeLine rl = artifact.addManaged(r);
					rl.setRatingRo(r.getRatingPresentable(false));
					// Fills the read-only cells the search table shows; for example, a total time
					// whose text is 45 with the unit name minutes reads "45 (minutes)".
					rl.setTotalTimeRo(r.getTotalTime().toString() + " (" + r.getTimeUnitNameDisplayable() + ")"); //$NON-NLS-1$
				}
			}
		} catch (Exception e) {
			Utility.logException(e);
        }
	}
	
	@FXML public void processScrapeURL(ActionEvent event) {
		TextField tf = (TextField)event.getSource();
		// Only the URL and file fields are handled. A URL for which Utility.toUrl returns null
		// leaves the text in place, while any non-blank file name is accepted.
		boolean isUrl_c = this.scrapeUrlText.equals(tf);
		boolean isFile_c = this.scrapeFileText.equals(tf);
		
		if(!isUrl_c && !isFile_c) { 
			if(logger_c.isDebugEnabled()) { logger_c.debug("Ignored descriptor key event, {}, from unknown source, {}", event, tf); }
		} else {
			event.consume(); // stop this event from being propagated further
			String resourceName = tf.getText().strip();
			
			if(Strings.isBlank(resourceName)) { 
				tf.clear(); // just get rid of any extraneous whitespace
			} else {
				URL url_c = isUrl_c ? Utility.toUrl(resourceName) : null;
				File file_c = isFile_c ? new File(resourceName) : null;

				if(!(url_c == null && file_c == null)) {
					// Clearing the field shows that the request was taken.
					tf.clear(); // let the calling component know that consumption has begun
					
					// Scraping needs the schema interpreter; without it the failure is reported
					// through Schema.handleFailure and nothing starts.
					if(Schema.getInstance().isInitialized()) {
						WebScrape webScrape = WebScrape.getInstance();
						processWorkStarted(webScrape);
						
						// Start a thread to run the scrape request
				        Runnable initRunner = new Runnable() { 
							@Override 
							public void run() {
								// The scrape and schema deserialization run on this worker thread;
								// only importSchema and the editor launch are handed to the event
								// loop. WORK_COMPLETE fires only when a RecipeData came back, and
								// the progress task is discarded whether or not text was
								// retrieved.
								String recipeSchemaText = isUrl_c ? webScrape.scrape(url_c) : isFile_c ? webScrape.scrape(file_c) : null;
								if(recipeSchemaText != null) {
									// The import into the UI runs on the JavaFX thread
									RecipeImpl jdr = Recipe.deserializeSchema(recipeSchemaText, isUrl_c, resourceName);
									Platform.runLater(() -> {
										RecipeData dr = Recipe.importSchema(url_c, jdr, resourceName);
										if(dr != null) {
										    ControllerRecipe.launch(dr);
										    ControllerIf.fireEvent(AppEvent.WORK_COMPLETE_EVENT_TYPE, new ArrayList<WebScrape>(Arrays.asList(webScrape)));
										} 
									});
								} else {
									if(logger_c.isDebugEnabled()) { logger_c.debug("recipeSchemaText is null for URL, {}", url_c); } //$NON-NLS-1$
								}
								webScrape.discardScrapeProgressTask();
							}
					    };
				  	    Thread t = new Thread(initRunner);
						if(logger_c.isDebugEnabled()) { logger_c.debug("{} scrape request started: {}", isUrl_c ? "URL" : "File", ProvisionIf.getCurrentDateTimeLogger()); }
					    t.start();
					} else {
						Schema.handleFailure(isUrl_c, 420, "Schema interpreter is not yet initialized", resourceName);
					}
				}
			}
		}
	}

    /* Utility and behavior modification methods required of any ControllerIf.class concrete class */
    static String resourceName() { return ProvisionIf.getCuttingBoardResourceName(); }
    
	// Required static method that creates an instance of the controller, creates the default scene, and populates that scene
    public static void launch(HostServices hostServices) {
        // Records the host services, then either builds, decorates and shows the main stage or,
        // when the window is already active, brings it to front. Closing the window by its frame
        // runs Provision.shutDown.
        logger_c.debug("Application start"); //$NON-NLS-1$
		Provision p = Provision.getInstance();
        p.setHostServices(hostServices); // the HostServices object is used to launch default web URLs 
		String resourceName_c = ControllerCuttingBoard.resourceName();
        
		if(!ResourceManager.isWindowActive(resourceName_c)) {
	        Stage stage = ControllerIf.create(class_c, managedObject_c, resourceName_c, null, ProvisionIf.getAppCssResourceName(), null, null);
	        stage.setOnCloseRequest((event) -> { p.shutDown(); });
	        // Five icon sizes are supplied so the platform can pick one per context.
	        stage.getIcons().addAll(
	    			new Image(class_c.getClassLoader().getResourceAsStream(ProvisionIf.getCuttingBoard16ImageResourceName())),
	    			new Image(class_c.getClassLoader().getResourceAsStream(ProvisionIf.getCuttingBoard32ImageResourceName())),
	    			new Image(class_c.getClassLoader().getResourceAsStream(ProvisionIf.getCuttingBoard48ImageResourceName())),
	    			new Image(class_c.getClassLoader().getResourceAsStream(ProvisionIf.getCuttingBoard128ImageResourceName())),
	    			new Image(class_c.getClassLoader().getResourceAsStream(ProvisionIf.getCuttingBoard256ImageResourceName())) );
	        stage.centerOnScreen();
	        stage.show();
		} else {
			bringToFront(null);
		}
	}
    
    public static void bringToFront(String requestedTab) {
		ControllerCuttingBoard controller = getController(); 
		ControllerIf.toFront(resourceName());
		// Only the literal "NOTES" switches tabs; null or any other text just raises the window.
		if(requestedTab != null && requestedTab.equals("NOTES")) {
			controller.explorePane.getSelectionModel().select(controller.notesTab);
		}
    }

    public static ControllerCuttingBoard getController() {
    	// Looks up the controller registered under this window's resource name and casts it.
    	return (ControllerCuttingBoard)ControllerIf.getController(resourceName());
    }
    
    /* Class Specific Special Methods */
    private File getUserSelectedImportFile(String importedArtifactName) {
    	// Starts in the last import directory and offers two filters, the application XML
    	// extension and the one from getGrmtXmlFilenameExtension; a chosen file's parent directory
    	// becomes the new last import directory. For importRecipes the title suffix reads "Recipe
    	// Import".
    	File selectedFile = null;
        String titleSuffix_c = importedArtifactName + " Import";
		Provision p = Provision.getInstance();
        File initialDirectory = new File(p.getLastImportDirectory());

        List<FileChooser.ExtensionFilter> extensionFilters = new LinkedList<FileChooser.ExtensionFilter>(Arrays.asList(
			new FileChooser.ExtensionFilter(ProvisionIf.getApplicationName() + " XML Files", "*." + ProvisionIf.getAppXmlFilenameExtension()),
			new FileChooser.ExtensionFilter("Gourmet Recipe Manager XML Files", "*." + ProvisionIf.getGrmtXmlFilenameExtension())
			));
		selectedFile = UiUtility.getUserSelectedFile(titleSuffix_c, null, initialDirectory, extensionFilters, true);
        if(selectedFile != null) {
        	p.setLastImportDirectory(selectedFile.getAbsoluteFile().getParent());
        }
        return selectedFile;
    }
 
}
