/*
 * Runs a window that lists profiles in four tabbed tables: tag search, conversion, nutrition and
 * shopping list. Each table is wrapped in an Artifact, which is registered under three keys: the
 * managed class's simple name, the table id and the tab id. Incoming objects, tables and the
 * selected tab therefore all resolve to the same artifact. Setup in initialize is deferred to the
 * FX thread: it builds the shared context menu, then the tabs, loads the conversion and nutrition
 * tables, selects the conversion tab and only then subscribes to application events. Events for
 * added, changed or removed profiles and descriptor work orders are routed to the artifact that
 * matches the object's class. Menu, button, key and double-click actions work on the selected
 * tab's artifact, and close unsubscribes, releases the window and closes the stage.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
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
import javafx.stage.Stage;

import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.view.ProfileLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.interfaces.operation.Profiled;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.profiles.ShoppingListProfile;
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

/**
 * Plays two roles: it is a window controller, and it receives AppEvents from Lighthouse through
 * processEvent.
 */
public final class ControllerProfiles
	implements ControllerIf, ControllerEventReceiverIf {

	@Override
	public Logger getLogger() {
		return logger;
	}
	@Override
	public Parent getRoot() {
		return profilesRootPane;
	}
	
	/**
	 * Resolves to this class without naming it as a literal; it feeds the logger, the window
	 * title, the replace dialog and ControllerIf.create in launch.
	 */
	private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
	private static final Logger logger = LoggerFactory.getLogger(thisClass);
	
	/**
	 * Derived from the class name by UiUtility; it is used as the window title and as the title of
	 * the replaceQuery dialog.
	 */
	private static final String title = UiUtility.getTitleFromUiClassName(thisClass);

	public static final String managedObject_c = "Profiles";
	
	/**
	 * Static, so every instance of this controller shares it. Each artifact appears under three
	 * keys, so a later initialize overwrites the entries under the same keys. Being a TreeMap, a
	 * lookup with a null key throws rather than returning null.
	 */
	private static Map<String, Artifact<Profiled, ProfileLine>> artifactMap = new TreeMap<>();

	// =================================================================================================================
	// Context fields

	private Boolean initialized;
	/**
	 * Filled only by setUserData; a non-String argument there fails with ClassCastException.
	 */
	private String userData;	
	/**
	 * One menu instance is shared by all four tables. It must be built before any initializeXTab
	 * runs, because those methods pass this field to setContextMenu.
	 */
	private ContextMenu profileTableContextMenu;
	/**
	 * Starts true and is kept in step with matchAllRadioButton by a listener. processSearchTags
	 * passes it to Profiled.getProfiles as the match flag.
	 */
	private Boolean matchAllInSearch;
	
	// =================================================================================================================
	// UI bindings

	 @FXML
	 private Label myMessage;
	 
	 @FXML
	 private Menu profileMenu;
	 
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
	 private MenuItem exportAsGroupMenuItem;
	 
	 @FXML
	 private MenuItem calculateMenuItem;
	 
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
	 private Parent profilesRootPane;
	 
	 @FXML
	 private TabPane explorePane;
	 
	 @FXML
	 private Tab searchTab;
	 
	 @FXML
	 private AnchorPane searchParentTabPane;
	 
	 @FXML
	 private Label byTagLabel;
	 
	 @FXML
	 private TextField searchTags;
		
	 @FXML
	 private RadioButton matchAllRadioButton;
	 
	 @FXML
	 private AnchorPane searchTabPane;
	 
	 /**
	  * When the FXML defines an element with this fx:id, FXMLLoader injects it after construction
	  * and replaces these initializer objects. The same holds for the column fields below.
	  */
	 @FXML
	 private TableView<ProfileLine> profileTableViewS = new TableView<>();

	 @FXML
	 private TableColumn<ProfileLine, Integer> idColS = new TableColumn<>();

	 @FXML
	 private TableColumn<ProfileLine, String> descriptorColS = new TableColumn<>();

	 @FXML
	 private TableColumn<ProfileLine, String> typeColS = new TableColumn<>();

	 @FXML
	 private Tab conversionTab;
	 
	 @FXML
	 private AnchorPane conversionTabPane;
	 
	 @FXML
	 private TableView<ProfileLine> profileTableViewC;

	 @FXML
	 private TableColumn<ProfileLine, String> descriptorColC = new TableColumn<>();

	 @FXML
	 private TableColumn<ProfileLine, String> equivAmountsColC = new TableColumn<>();

	 @FXML
	 private TableColumn<ProfileLine, String> sourceColC = new TableColumn<>();

	 @FXML
	 private Tab nutritionTab;
	 
	 @FXML
	 private AnchorPane nutritionTabPane;
	 
	 @FXML
	 private TableView<ProfileLine> profileTableViewN;

	 @FXML
	 private TableColumn<ProfileLine, Integer> idColN = new TableColumn<>();

	 @FXML
	 private TableColumn<ProfileLine, String> descriptorColN = new TableColumn<>();

	 @FXML
	 private TableColumn<ProfileLine, String> portionsColN = new TableColumn<>();

	 @FXML
	 private TableColumn<ProfileLine, String> dataTypeColN = new TableColumn<>();

	 @FXML
	 private TableColumn<ProfileLine, String> ingredientsColN = new TableColumn<>();

	 @FXML
	 private TableColumn<ProfileLine, String> brandOwnerColN = new TableColumn<>();

	 @FXML
	 private TableColumn<ProfileLine, String> gtinUpcColN = new TableColumn<>();

	 @FXML
	 private Tab shoppingTab;
	 
	 @FXML
	 private AnchorPane shoppingTabPane;
	 
	 @FXML
	 private TableView<ProfileLine> profileTableViewSh;

	 @FXML
	 private TableColumn<ProfileLine, String> descriptorColSh = new TableColumn<>();

	 @FXML
	 private TableColumn<ProfileLine, String> sourceColSh = new TableColumn<>();

	
	// =================================================================================================================
	// Constructor

	public ControllerProfiles() {
		// The fields are set here rather than at declaration, so their starting state is explicit:
		// initialized stays false until the deferred setup in initialize finishes.
		super();

		// =============================================================================================================
		// Context fields
		
		initialized = false;
		userData = null;
		matchAllInSearch = true;

	}

	@Override
	public void setUserData(Object data) {
		// The cast throws for any data that is not a String, so only strings may be passed.
		this.userData = (String) data;
	}
	
	// =================================================================================================================
	// Artifact management
	
	private static Artifact<Profiled, ProfileLine> getArtifact(String key) {
		// Returns null for a key that was never registered. addData, updateData, removeData,
		// exists and the profile getters check for that; the other callers dereference the result
		// directly.
		return artifactMap.get(key);
	}
	
	
	private static void addArtifact(String key,
			                        Artifact<Profiled, ProfileLine> a) {
		artifactMap.put(key, a);
	}
	
	
	private Artifact<Profiled, ProfileLine> getSearchTableArtifact() {
		// The table's fx:id is the key, so it must match the id that initializeSearchTab
		// registered.
		return getArtifact( profileTableViewS.getId() );
	}
	
	
	private Artifact<Profiled, ProfileLine> getConversionTableArtifact() {
		return getArtifact( profileTableViewC.getId() );
	}
	
	
	private Artifact<Profiled, ProfileLine> getNutritionTableArtifact() {
		return getArtifact( profileTableViewN.getId() );
	}
	
	
	/**
	 * Unlike its three siblings this accessor is protected; it resolves the shopping artifact the
	 * same way, by the table id.
	 */
	protected Artifact<Profiled, ProfileLine> getShoppingTableArtifact() {
		return getArtifact( profileTableViewSh.getId() );
	}
	
	
	private Artifact<Profiled, ProfileLine> getSelectedArtifact() {
		// Keyed by the selected tab's id. It assumes a tab is selected, which initialize arranges
		// by selecting conversionTab.
		return getArtifact( explorePane.getSelectionModel().getSelectedItem().getId() );
	}
	
	// =================================================================================================================
	// Initialization methods
	
	@FXML
	public void initialize() {
		// Runs later on the FX application thread, after the loader has injected every field and
		// returned. Until this body ends, initialized stays false and no Lighthouse handler is
		// registered.
		Platform.runLater( () -> {
			if (logger.isDebugEnabled()) logger.debug("Initializing ...");
			
			// The menu must exist first: each initializeXTab below attaches
			// profileTableContextMenu, and with the order reversed every table would get null.
			initializeProfileContextMenu();

			initializeSearchTab();
			initializeConversionTab();
			initializeNutritionTab();
			initializeShoppingTab();
			
			// Only the conversion and nutrition tables are loaded at start-up. The search table is
			// filled by processSearchTags, and nothing here loads the shopping table.
			getProfileLines( profileTableViewC );
			getProfileLines( profileTableViewN );
			// The listener is attached before select, so that if the selection actually changes,
			// processTabChange runs updateConversionTab and sets the Add item and New button
			// state.
			explorePane.getSelectionModel().selectedItemProperty().addListener(this::processTabChange);
			explorePane.getSelectionModel().select(conversionTab);
			
			// FontAwesome icons
			newButton.setOpacity(1.0);
			// Each icon is resolved from its FontAwesome description through the ikonli handler
			// and then wrapped as a FontIcon graphic.
			newButton.setGraphic(FontIcon.of( new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())));
			newButton.setTooltip(new Tooltip("New Profiles"));
			editButton.setGraphic(FontIcon.of( new FontAwesomeIkonHandler().resolve(FontAwesome.WRENCH.getDescription())));
			editButton.setTooltip(new Tooltip("Edit Profiles"));
			viewButton.setGraphic(FontIcon.of( new FontAwesomeIkonHandler().resolve(FontAwesome.STETHOSCOPE.getDescription())));
			viewButton.setTooltip(new Tooltip("View Profiles"));
			printButton.setGraphic(FontIcon.of( new FontAwesomeIkonHandler().resolve(FontAwesome.PRINT.getDescription())));
			printButton.setTooltip(new Tooltip("Print Profiles"));
			
			// Handlers are registered last, so an event cannot reach processEvent before every
			// artifact and table is set up.
			addEventHandlers();
			initialized = true;
		});
	}
	
	
	/**
	 * The search table holds profiles of any type, so its artifact is keyed by the Profiled
	 * interface name. addData and updateData look up concrete class names, so they never reach
	 * this artifact; removeData reaches it explicitly.
	 */
	private void initializeSearchTab() {
		Class<Profiled> mClass = Profiled.class;
		Class<ProfileLine> lClass = ProfileLine.class;
		Class<?> managedObjectClass = Profiled.class;
		TableView<ProfileLine> tv = profileTableViewS;
		Tab tab = searchTab;

		Artifact<Profiled, ProfileLine> a = new Artifact<>(mClass, lClass, managedObjectClass, logger, tv, tab, true);
		
		// Registering one artifact under three keys lets class-, table- and tab-based lookups
		// share it.
		addArtifact(mClass.getSimpleName(), a);
		addArtifact(tv.getId(), a);
		addArtifact(tab.getId(), a);

		searchTags.setTooltip(UiUtility.commaSeparatedTagSequence_c);
		
		profileTableViewS.setRowFactory(
				v -> produceTableRow(v)
		);
		profileTableViewS.setOnMouseClicked( event -> processMouseClick(event) );
		profileTableViewS.setOnKeyPressed( event -> processKeystroke(event) );
		profileTableViewS.setOnSort( event -> processTableColumnSort(event) );
		// PropertyValueFactory finds the "id" property or getter on ProfileLine by reflection; a
		// name that does not match leaves the cells empty.
		idColS.setCellValueFactory( new PropertyValueFactory<>("id") );
		descriptorColS.setCellValueFactory( new PropertyValueFactory<>("descriptor") );
		typeColS.setCellValueFactory( new PropertyValueFactory<>("type") );
		// The bound fractions, 0.09 + 0.70 + 0.20, add up to 0.99 of the table width, so the
		// columns resize together with the table.
		idColS.prefWidthProperty().bind( profileTableViewS.widthProperty().multiply( 0.09));
		descriptorColS.prefWidthProperty().bind( profileTableViewS.widthProperty().multiply( 0.70));
		typeColS.prefWidthProperty().bind( profileTableViewS.widthProperty().multiply( 0.20));
		// Single selection here, against multiple on the other tabs, means delete, print, export
		// and calculate from the search tab act on at most one profile.
		profileTableViewS.getSelectionModel().setSelectionMode( SelectionMode.SINGLE );
		profileTableViewS.setEditable(false);
		profileTableViewS.setContextMenu(profileTableContextMenu);
		// The descriptor column is handed to the artifact as its sort column.
		a.addSortOrder( descriptorColS );
		
		matchAllRadioButton.setSelected(matchAllInSearch);
		// Copies every toggle into matchAllInSearch, so the next processSearchTags uses the
		// current choice.
		matchAllRadioButton.selectedProperty().addListener( 
				new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> obs,
						Boolean wasPreviouslySelected,
						Boolean isNowSelected) {
						matchAllInSearch = isNowSelected;
					}
				}
			);
		
	}

	
	/**
	 * Keyed as "ConversionProfile", so events carrying ConversionProfile objects are routed to
	 * this table.
	 */
	private void initializeConversionTab() {
		Class<? extends Profiled> mClass = ConversionProfile.class;
		Class<ProfileLine> lClass = ProfileLine.class;
		Class<?> managedObjectClass = Profiled.class;
		TableView<ProfileLine> tv = profileTableViewC;
		Tab tab = conversionTab;

		Artifact<Profiled, ProfileLine> a = new Artifact<>(mClass, lClass, managedObjectClass, logger, tv, tab, true);
		
		addArtifact(mClass.getSimpleName(), a);
		addArtifact(tv.getId(), a);
		addArtifact(tab.getId(), a);

		profileTableViewC.setRowFactory(
				v -> produceTableRow(v)
		);
		profileTableViewC.setOnMouseClicked( event -> processMouseClick(event) );
		profileTableViewC.setOnKeyPressed( event -> processKeystroke(event) );
		profileTableViewC.setOnSort( event -> processTableColumnSort(event) );
		descriptorColC.setCellValueFactory( new PropertyValueFactory<>("descriptor") );
		equivAmountsColC.setCellValueFactory( new PropertyValueFactory<>("equivAmounts") );
		sourceColC.setCellValueFactory( new PropertyValueFactory<>("source") );
		// The fractions 0.25 + 0.50 + 0.24 add up to 0.99 of the table width.
		descriptorColC.prefWidthProperty().bind( profileTableViewC.widthProperty().multiply( 0.25));
		equivAmountsColC.prefWidthProperty().bind( profileTableViewC.widthProperty().multiply( 0.50));
		sourceColC.prefWidthProperty().bind( profileTableViewC.widthProperty().multiply( 0.24));
		profileTableViewC.getSelectionModel().setSelectionMode( SelectionMode.MULTIPLE );
		profileTableViewC.setEditable(false);
		profileTableViewC.setContextMenu(profileTableContextMenu);
		a.addSortOrder( descriptorColC );
		
	}

	
	/**
	 * Keyed as "NutritionProfile"; it is built like the conversion tab, but with seven columns.
	 */
	private void initializeNutritionTab() {
		Class<? extends Profiled> mClass = NutritionProfile.class;
		Class<ProfileLine> lClass = ProfileLine.class;
		Class<?> managedObjectClass = Profiled.class;
		TableView<ProfileLine> tv = profileTableViewN;
		Tab tab = nutritionTab;

		Artifact<Profiled, ProfileLine> a = new Artifact<>(mClass, lClass, managedObjectClass, logger, tv, tab, true);
		
		addArtifact(mClass.getSimpleName(), a);
		addArtifact(profileTableViewN.getId(), a);
		addArtifact(tab.getId(), a);

		profileTableViewN.setRowFactory(
				v -> produceTableRow(v)
		);
		profileTableViewN.setOnMouseClicked( event -> processMouseClick(event) );
		profileTableViewN.setOnKeyPressed( event -> processKeystroke(event) );
		profileTableViewN.setOnSort( event -> processTableColumnSort(event) );
		idColN.setCellValueFactory( new PropertyValueFactory<>("id") );
		descriptorColN.setCellValueFactory( new PropertyValueFactory<>("descriptor") );
		portionsColN.setCellValueFactory( new PropertyValueFactory<>("portions") );
		dataTypeColN.setCellValueFactory( new PropertyValueFactory<>("dataType") );
		ingredientsColN.setCellValueFactory( new PropertyValueFactory<>("ingredients") );
		brandOwnerColN.setCellValueFactory( new PropertyValueFactory<>("brandOwner") );
		gtinUpcColN.setCellValueFactory( new PropertyValueFactory<>("gtinUpc") );
		// The fractions 0.03 + 0.25 + 0.22 + 0.10 + 0.10 + 0.15 + 0.10 add up to 0.95 of the table
		// width.
		idColN.prefWidthProperty().bind( profileTableViewN.widthProperty().multiply( 0.03));
		descriptorColN.prefWidthProperty().bind( profileTableViewN.widthProperty().multiply( 0.25));
		portionsColN.prefWidthProperty().bind( profileTableViewN.widthProperty().multiply( 0.22));
		dataTypeColN.prefWidthProperty().bind( profileTableViewN.widthProperty().multiply( 0.10));
		ingredientsColN.prefWidthProperty().bind( profileTableViewN.widthProperty().multiply( 0.10));
		brandOwnerColN.prefWidthProperty().bind( profileTableViewN.widthProperty().multiply( 0.15));
		gtinUpcColN.prefWidthProperty().bind( profileTableViewN.widthProperty().multiply( 0.10));
		profileTableViewN.getSelectionModel().setSelectionMode( SelectionMode.MULTIPLE );
		profileTableViewN.setEditable(false);
		profileTableViewN.setContextMenu(profileTableContextMenu);
		a.addSortOrder( descriptorColN );
		
	}

	
	/**
	 * Keyed as "ShoppingListProfile". It is built like the other tabs, and its two columns each
	 * take half the width, 0.5 + 0.5 = 1.0.
	 */
	private void initializeShoppingTab() {
		Class<? extends Profiled> mClass = ShoppingListProfile.class;
		Class<ProfileLine> lClass = ProfileLine.class;
		Class<?> managedObjectClass = Profiled.class;
		TableView<ProfileLine> tv = profileTableViewSh;
		Tab tab = shoppingTab;

		Artifact<Profiled, ProfileLine> a = new Artifact<>(mClass, lClass, managedObjectClass, logger, tv, tab, true);
		
		addArtifact(mClass.getSimpleName(), a);
		addArtifact(profileTableViewSh.getId(), a);
		addArtifact(tab.getId(), a);

		profileTableViewSh.setRowFactory(
				v -> produceTableRow(v)
		);
		profileTableViewSh.setOnMouseClicked( event -> processMouseClick(event) );
		profileTableViewSh.setOnKeyPressed( event -> processKeystroke(event) );
		profileTableViewSh.setOnSort( event -> processTableColumnSort(event) );
		descriptorColSh.setCellValueFactory( new PropertyValueFactory<>("descriptor") );
		sourceColSh.setCellValueFactory( new PropertyValueFactory<>("source") );
		descriptorColSh.prefWidthProperty().bind( profileTableViewSh.widthProperty().multiply( 0.5));
		sourceColSh.prefWidthProperty().bind( profileTableViewSh.widthProperty().multiply( 0.5));
		profileTableViewSh.getSelectionModel().setSelectionMode( SelectionMode.MULTIPLE );
		profileTableViewSh.setEditable(false);
		profileTableViewSh.setContextMenu(profileTableContextMenu);
		a.addSortOrder( descriptorColSh );
		
	}

	
	/**
	 * Each item calls the same handler as the matching menu-bar action, so a right click on any
	 * table behaves like the window menu for the selected tab.
	 */
	private void initializeProfileContextMenu() {

		MenuItem addManagedMenuItem = new MenuItem("Add");
		addManagedMenuItem.setOnAction( this::createMo );

		MenuItem editProfileMenuItem = new MenuItem("Edit");
		editProfileMenuItem.setOnAction( this::editMo );
		 
		MenuItem deleteProfileMenuItem = new MenuItem("Delete");
		deleteProfileMenuItem.setOnAction( this::deleteMo );
		 
		MenuItem viewProfileMenuItem = new MenuItem("View");
		viewProfileMenuItem.setOnAction( this::viewProfileCard );
		 
		MenuItem printProfileMenuItem = new MenuItem("Print");
		printProfileMenuItem.setOnAction( this::printProfiles );
		 
		MenuItem exportProfileMenuItem = new MenuItem("Export");
		exportProfileMenuItem.setOnAction( this::exportProfile );
		 
		MenuItem exportGroupProfileMenuItem = new MenuItem("Export as Group");
		exportGroupProfileMenuItem.setOnAction( this::exportProfiles );
		 
		MenuItem calculateProfileMenuItem = new MenuItem("Calculate");
		calculateProfileMenuItem.setOnAction( this::calculateMo );

		profileTableContextMenu = new ContextMenu();
		profileTableContextMenu.getItems().addAll(
				addManagedMenuItem,
				editProfileMenuItem,
				deleteProfileMenuItem,
				new SeparatorMenuItem(),
				viewProfileMenuItem,
				printProfileMenuItem,
				new SeparatorMenuItem(),
				exportProfileMenuItem,
				exportGroupProfileMenuItem,
				new SeparatorMenuItem(),
				calculateProfileMenuItem
		);

	}
	
	// =================================================================================================================
	// Processing
	
	private void updateSearchTab() {
		// refresh only re-renders the visible cells and does not reload data; Add is hidden and
		// New is dimmed while this tab is shown.
		profileTableViewS.refresh();
		addMenuItem.setVisible(false);
		newButton.setOpacity(0.25);
	}

	
	private void updateConversionTab() {
		profileTableViewS.refresh();
		Artifact<Profiled, ProfileLine> a = getConversionTableArtifact();
		// Rebuilds the conversion lines from the artifact each time the tab is shown.
		a.repopulateLines();
		addMenuItem.setVisible(true);
		newButton.setOpacity(1.0);
	}

	
	private void updateNutritionTab() {
		profileTableViewS.refresh();
		Artifact<Profiled, ProfileLine> a = getNutritionTableArtifact();
		// Rebuilds the nutrition lines from the artifact each time the tab is shown.
		a.repopulateLines();
		addMenuItem.setVisible(true);
		newButton.setOpacity(1.0);
	}

	
	private void updateShoppingTab() {
		// Like the search tab, the shopping tab only re-renders its rows, and it also hides Add
		// and dims New.
		profileTableViewSh.refresh();
		addMenuItem.setVisible(false);
		newButton.setOpacity(0.25);
	}

	
	// =================================================================================================================
	// Listeners / Handlers

	@Override
	public void addEventHandlers() {
		// All three event types go to the single processEvent, which switches on the event name.
		Lighthouse lh = Lighthouse.getInstance();
		lh.addEventHandler( AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
		lh.addEventHandler( AppEvent.PROFILE_EVENT_TYPE, this::processEvent);
		lh.addEventHandler( AppEvent.PROFILE_DESCRIPTOR_CHANGED, this::processEvent);
	}


	@Override
	public void removeEventHandlers() {
		// Called first by close, so that a closing window stops reacting to application events.
		Lighthouse lh = Lighthouse.getInstance();
		lh.removeEventHandler( AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler( AppEvent.PROFILE_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler( AppEvent.PROFILE_DESCRIPTOR_CHANGED, this::processEvent);
	}
	
	// =================================================================================================================
	// Implemented ControllerEventReceiverIf methods
	
	@Override
	public void processEvent(AppEvent e) {
		EventType<? extends Event> eventType = e.getEventType();
		// The per-controller processed flag lets one event pass through several receivers; this
		// controller acts only once per event. A null collection is skipped and the event is left
		// unmarked.
		if (! e.isProcessed(ControllerEnum.Profiles_c)) {
			Collection<?> ms = e.getCollection();
			if (ms != null) {
				if (logger.isDebugEnabled()) logger.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size()));
				// Maps the event type's name to its AppEventEnum constant, which the switch cases
				// below are matched against.
				AppEventEnum type = AppEventEnum.get( eventType.getName() );
				switch ( type ) {
				case ProfileAdded_c:
					// Elements that are not Profiled are skipped silently; the event is still
					// marked processed.
					ms.forEach( 
							p -> {
								if (Profiled.class.isAssignableFrom( p.getClass() )) {
									addData(p); 
								}
							}
						);
					e.setProcessed(ControllerEnum.Profiles_c, true);
					break;

				case ProfileRestored_c:
					// NOTE: this is subtle: no break: also want the handler of simply changed() case
				case ProfileChanged_c:
					// NOTE: this is subtle: no break: also want the handler of simply changed() case
				case ProfilesChanged_c:
					ms.forEach( 
							p -> {
								if (Profiled.class.isAssignableFrom( p.getClass() )) {
									updateData( p ); 
								}
							}
						);
					e.setProcessed(ControllerEnum.Profiles_c, true);
					break;

				case ProfileRemoved_c:
					// removeData also clears each matching profile from the search table, because
					// that table holds every type.
					ms.forEach( 
							p -> {
								if (Profiled.class.isAssignableFrom( p.getClass() )) {
									removeData( p ); 
								}
							}
						);
					e.setProcessed(ControllerEnum.Profiles_c, true);
					break;

				// The elements here are WorkOrders. The cast selects the updateData(WorkOrder)
				// overload; without it, the generic updateData would be called.
				case ProfileDescriptorChanged_c:
					ms.forEach( 
							wo -> {
								if (WorkOrder.class.isAssignableFrom( wo.getClass() )) {
									updateData( (WorkOrder) wo ); 
								}
							}
						);
					e.setProcessed(ControllerEnum.Profiles_c, true);
					break;

				// Event names with no case are only logged, and the event stays unprocessed for
				// other receivers.
				default:
					if (logger.isDebugEnabled())
						logger.debug( MessageFormat.format( TextI18n.getString("Event.UNHANDLED"),
								    eventType ) );
					break;
					
				}
			}
		}
	}

	// =======================================================================

	@Override
	public <M> Boolean addData(M m) {
		// Routes by the concrete class name. For example, a NutritionProfile goes to the nutrition
		// artifact, which adds a line, redraws, re-sorts and scrolls to the new line. A class with
		// no registered tab returns FALSE.
		Boolean success = Boolean.FALSE;
		Artifact<Profiled, ProfileLine> a = getArtifact( m.getClass().getSimpleName() );
		if (a != null) {
			ProfileLine l = a.addManaged( (Profiled) m );
			a.refreshAll();
			a.sort();
			a.scrollTo(l);
			success = Boolean.TRUE;
		}
		return success;
	}

	
	@Override
	public <M> Boolean updateData(M m) {
		// Same class-name routing as addData, but it only updates the line and redraws, with no
		// re-sort or scroll.
		Boolean success = Boolean.FALSE;
		Artifact<Profiled, ProfileLine> a = getArtifact( m.getClass().getSimpleName() );
		if (a != null) {
			a.updateManaged( (Profiled) m );
			a.refreshAll();
			success = Boolean.TRUE;
		}
		return success;
	}

	
	@Override
	public <M> Boolean removeData(M m) {
		// Removes the profile from its own tab and then from the search table, so a removed
		// ShoppingListProfile disappears from both. The result is TRUE if either artifact was
		// found.
		Boolean success = Boolean.FALSE;
		Artifact<Profiled, ProfileLine> a = getArtifact( m.getClass().getSimpleName() );
		if (a != null) {
			a.removeManaged( (Profiled) m );
			success =  Boolean.TRUE;
		}
		a = getSearchTableArtifact();
		if (a != null) {
			a.removeManaged( (Profiled) m );
			success =  Boolean.TRUE;
		}
		return success;
	}

	
	@Override
	public Boolean updateData(WorkOrder workOrder) {
		// Handles a descriptor rename. The old descriptor locates the line in both the search
		// table and the type table, and each line is replaced with one for the renamed profile.
		// Only the table on the selected tab scrolls to its new line. Class equality is exact, so
		// a subclass or a ShoppingListProfile takes the else branch and returns FALSE.
		Boolean success = Boolean.FALSE;
		
		Artifact<Profiled, ProfileLine> a = null;
		String oldDescriptor = workOrder.getOldDescriptor();
		Profiled profileIf = (Profiled) workOrder.getObject();
		Class<?> profileClass = profileIf.getClass();
		if (logger.isDebugEnabled()) logger.warn("Profile work order: class = {}, object = {}, newDescriptor = {}, oldDescriptor = {}",
				profileClass, profileIf, workOrder.getNewDescriptor(), oldDescriptor);
		Tab selectedTab = explorePane.getSelectionModel().getSelectedItem();
		ProfileLine l = null;
		if (profileClass == ConversionProfile.class) {
			
			a = getSearchTableArtifact();
			l = a.replaceLine(oldDescriptor, profileIf);
			if (selectedTab == searchTab) {
				a.scrollTo(l);
			}
			
			a = getConversionTableArtifact();
			l = a.replaceLine(oldDescriptor, profileIf);
			if (selectedTab == conversionTab) {
				a.scrollTo(l);
			}
			
			success = Boolean.TRUE;
			
		} else if (profileClass == NutritionProfile.class) {
			
			a = getSearchTableArtifact();
			l = a.replaceLine(oldDescriptor, profileIf);
			if (selectedTab == searchTab) {
				a.scrollTo(l);
			}
			
			a = getNutritionTableArtifact();
			l = a.replaceLine(oldDescriptor, profileIf);
			if (selectedTab == nutritionTab) {
				a.scrollTo(l);
			}
			
			success = Boolean.TRUE;
			
		} else {
			if (logger.isWarnEnabled()) logger.warn("No profile work order processed given: class = {}, object = {}, oldDescriptor = {}",
					profileClass, profileIf, oldDescriptor);
		}
		
		return success;
		
	}

	// =================================================================================================================
	// User-driven methods

	private List<Pdfable> getSelected(final Tab selectedTab) {
		// Keeps only the selected objects that are Pdfable; others are dropped without notice. The
		// result feeds both printing and export.
		return getArtifact( selectedTab.getId() )
				.getSelectedManaged().stream()
				.filter( p -> (Pdfable.class.isAssignableFrom( p.getClass() )))
				.map( p -> ((Pdfable) p))
		        .collect(Collectors.toList());
	}

	
	private ObservableList<ProfileLine> getProfileLines(TableView<ProfileLine> tv) {
		// Compares by identity, so only the conversion table gets the equivalent-amount filter
		// below.
		Boolean isCp = (tv == profileTableViewC);
		Artifact<Profiled, ProfileLine> a = getArtifact( tv.getId() );
		if (a != null) {
			// Loads every stored profile of the artifact's managed class. In the conversion branch
			// the cast assumes each element is a ConversionProfile.
			List<Profiled> ps = Profiled.getProfiles( a.getManagedClass() );
			ListIterator<Profiled> it = ps.listIterator();
			while (it.hasNext()) {
				Profiled p = it.next();
	    	    if (isCp){
	    	    	// Conversion profiles are only listed when they hold equivalent amounts
	    	    	if (((ConversionProfile) p).getEquivalentAmountCount() > 0) {
		    			a.addManaged(p);
	    	    	}
	    	    } else {
	    			a.addManaged(p);
	    	    }
			}
		}
		return a.getLines();
	}
	
	// =================================================================================================================
	// Handlers
	
	private void processTabChange(ObservableValue<? extends Tab> observable,
		                          Tab oldTab,
		                          Tab newTab) {
		// Tabs are compared by identity; a newTab that matches none of them, null included,
		// changes nothing.
		if (newTab == searchTab) {
			updateSearchTab();
		} else if (newTab == conversionTab) {
			updateConversionTab();
		} else if (newTab == nutritionTab) {
			updateNutritionTab();
		} else if (newTab == shoppingTab) {
			updateShoppingTab();
		}
	}
	
	
	/**
	 * A row reacts only to a primary double click on a non-empty row, and opens the profile card
	 * through viewProfileCard. A click on an empty filler row does nothing.
	 */
	private TableRow<ProfileLine> produceTableRow(TableView<ProfileLine> tv) {
	    final TableRow<ProfileLine> row = new TableRow<>();
		row.setOnMouseClicked(  event -> {
			    if (! row.isEmpty() )  {
			        if (event.getButton() == MouseButton.PRIMARY)  {
			            int numClicks = event.getClickCount();
			            if (numClicks == 2) {
			    		    viewProfileCard( new ActionEvent() );
			            }
			        }
			    }
			}
	    );
	    return row;
	}
	
	
	private void processMouseClick(MouseEvent event) {
		Object source = event.getSource();
		if (source instanceof TableView<?>) {
		}
	}
	
		
	/**
	 * Delete works on the selected tab's artifact, through deleteSelectedProfiles, and not on
	 * whichever table raised the key event.
	 */
	private void processKeystroke(KeyEvent event) {
		Object source = event.getSource();
	    if (source instanceof TableView) {
			TableView<?> tv = (TableView<?>) source;
			if (tv != null) {
				KeyCode key = event.getCode();
				if (key == KeyCode.DELETE) {
					deleteSelectedProfiles();
				}
			}
	    }
	}

	
	private void processTableColumnSort(SortEvent<TableView<ProfileLine>> event) {

	}
	
	
	/**
	 * Each selected profile is checked with removalValidated, and only those that pass are
	 * discarded with FALSE. A single commit then follows all the discards, whether or not any were
	 * removed.
	 */
	private void deleteSelectedProfiles() {
		getSelectedArtifact()
				.getSelectedManaged()
				.forEach( p -> {
						if (removalValidated(p)) {
							p.discard(Boolean.FALSE);
						}
					}
				)
		;
		commit(); // do commit here, in the controller
	}

	
	private Boolean removalValidated(Profiled p) {
		return p.removalValidated();
	}

	
	/**
	 * FALSE both when no tab manages this class and when the artifact does not contain the
	 * profile.
	 */
	public Boolean exists(Profiled profile) {
		Boolean exists = false;
		Artifact<Profiled, ProfileLine> a = getArtifact( profile.getClass().getSimpleName() );
		if (a != null) {
			exists = a.exists(profile);
		}
		return exists;
	}

	
	/**
	 * Returns null when the artifact is absent. The start-up load skips conversion profiles with
	 * no equivalent amounts, so those are found only if an add event later inserts them.
	 */
	public Profiled getConversionProfile(String descriptor) {
		Profiled profile = null;
		Artifact<Profiled, ProfileLine> a = getConversionTableArtifact();
		if (a != null) {
			profile = a.getManaged(descriptor);
		}
		return profile;
	}
	
	
	public Profiled getNutritionProfile(String descriptor) {
		Profiled profile = null;
		Artifact<Profiled, ProfileLine> a = getNutritionTableArtifact();
		if (a != null) {
			profile = a.getManaged(descriptor);
		}
		return profile;
	}
	
	
	/**
	 * Builds a localized data-loss warning that names the profile's class, and returns the user's
	 * answer from UiUtility's dialog.
	 */
	public Boolean replaceQuery(Profiled profile) {
		String userMsg = MessageFormat.format( TextI18n.getString("ControllerProfile.PROFILE_POTENTIAL_DATA_LOSS"),
				profile.getClass().getSimpleName() );
		return UiUtility.replaceQuery(title, thisClass, userMsg);
	}

	
	private void launchProfilePanel() {
		// Only the first selected profile is opened, even in the multi-select tables.
		Profiled profile = getSelectedArtifact().getFirstSelectedManaged();
		if (profile != null) {
			Tab selectedTab = explorePane.getSelectionModel().getSelectedItem();
			// The editor depends on both the tab and the runtime type. On the search tab, the type
			// alone chooses the conversion or nutrition editor.
			if (selectedTab == conversionTab && (profile instanceof ConversionProfile)) {
				ControllerConversionProfile.launch( (ConversionProfile) profile);
			} else if (selectedTab == nutritionTab && (profile instanceof NutritionProfile)) {
				ControllerNutritionProfile.launch( (NutritionProfile) profile);
			} else if (selectedTab == searchTab) {
				if (profile instanceof ConversionProfile) {
					ControllerConversionProfile.launch( (ConversionProfile) profile);
				} else if (profile instanceof NutritionProfile){
					ControllerNutritionProfile.launch( (NutritionProfile) profile);
				}
			} else if (selectedTab == shoppingTab) {
			}
		} else {
			if (logger.isDebugEnabled()) logger.debug("No profile(s) selected for operation");
		}

	}

	// =================================================================================================================
	// Create/edit/delete managed operations
	
	@FXML
	private void createMo(ActionEvent event) {
		// A typed null asks the matching editor for a new profile; only the conversion and
		// nutrition tabs launch one. Exceptions are logged and not rethrown, so a failure does not
		// escape into the FX event dispatch.
		try {
			Tab selectedTab = explorePane.getSelectionModel().getSelectedItem();
			if (selectedTab == conversionTab) {
				ControllerConversionProfile.launch( (ConversionProfile) null);
			} else if (selectedTab == nutritionTab) {
				ControllerNutritionProfile.launch( (NutritionProfile) null);
			} else if (selectedTab == searchTab) {
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
	}
	
	
	@FXML
	private void editMo(ActionEvent event) {
		try {
			launchProfilePanel();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}
	
	
	@FXML
	private void deleteMo(ActionEvent event) {
		try {
			deleteSelectedProfiles();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}
	
	
	@FXML
	private void viewProfileCard(ActionEvent event) {
		try {
			launchProfilePanel();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	// =================================================================================================================
	// Import/export operations
	
	@FXML
    public void printProfiles(ActionEvent event) {
		try {
			Tab selectedTab = explorePane.getSelectionModel().getSelectedItem();
			// The shopping tab is skipped. For the other tabs the selected Pdfable profiles go to
			// the printer, and the preference decides whether one consolidated file is produced.
			if (selectedTab != shoppingTab ) {
				Pdfable.create(getSelected(selectedTab),
						UiUtility.DestinationEnum.PRINTER,
						null,
						Preference.getInstance().isOutputConsolidatedPdfFile()
						);
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
	}


	@FXML
    public void importProfiles(ActionEvent event) {
		try {
			importDataViaUi(null);
		} catch (Exception e) {
			Utility.logException(e);
		}
	}
	

	@FXML
    public void exportProfile(ActionEvent event) {
		try {
			Tab selectedTab = explorePane.getSelectionModel().getSelectedItem();
			if (selectedTab != shoppingTab ) {
				// Passes null as the flag, while exportProfiles ("Export as Group") passes TRUE
				// for the same selection.
				Exportable.write(getSelected(selectedTab), null);
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
	}
	

	@FXML
    private void exportProfiles(ActionEvent event) {
		try {
			Tab selectedTab = explorePane.getSelectionModel().getSelectedItem();
			if (selectedTab != shoppingTab ) {
				Exportable.write(getSelected(selectedTab), Boolean.TRUE);
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	// =================================================================================================================
	// Other menu operations
	
	@FXML
	private void calculateMo(ActionEvent event) {
		try {
			// Opens one calculator per selected ConversionProfile. For example, with three rows
			// selected, two of them conversion profiles, two calculator windows open.
			getSelectedArtifact().getSelectedManaged().forEach(
				p -> {
					if (p instanceof ConversionProfile) {
						ControllerConversionCalculator.launch( (ConversionProfile) p);
					}
				}
			);
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	
	@Override
	@FXML
	public void close(Event event) {
		try {
			// The event is consumed so that its default handling does not close the window by
			// itself; close() then performs the teardown in order.
			event.consume();
			close();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	
	@FXML
	public void processSearchTags(ActionEvent event) {
		try {
			Artifact<Profiled, ProfileLine> a = getSearchTableArtifact();
			// The search table is emptied first, so a failed query leaves it empty rather than
			// stale.
			a.clearLines();
			String tags = searchTags.getText();
			// The field is rewritten through RegExp.removeNonEscapingBackslash, but the query
			// words below are built from tags, the text read before that rewrite.
			searchTags.setText( RegExp.removeNonEscapingBackslash(tags) );
			// Splits the text on commas into a set of words capitalized by LanguageReference, so
			// repeated tags collapse into one.
			Set<String> queryWords = LanguageReference.getInstance().getWordsPerDelineator( tags, ",", LanguageReference.CaseEnum.capitalize_c);
			List<Profiled> profiles = Profiled.getProfiles(queryWords, matchAllInSearch);
			a.setAllManaged(profiles);
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	// =================================================================================================================
	// Cleanup/finalize
	
	@Override
	public void close() {

		// Remove event handlers
		removeEventHandlers();

		// Release window reference
		String instanceName = getInstanceName();
		// Releasing the window entry lets the next launch() create a fresh controller, instead of
		// trying to bring a closed window to the front.
		ResourceManager.removeWindow(instanceName);
		
		// Actually close the window
		closeStage();
		
	}

	// =================================================================================================================
	// Implemented ControllerIf methods

	@Override
	public String getHelpReference() {
		// This anchor is passed to ControllerHelp by help.
		return "#Profiles Panel";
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

	// =================================================================================================================
	// Static utility methods
	
	static String resourceName() {
		// A single resource name identifies this window in launch, getController and
		// getResourceName.
		return ProvisionIf.getProfilesResourceName();
	}
	
	
	static void launch() {
		String resource = resourceName();
		// Keeps at most one active window per resource: it creates and shows a new stage, or it
		// brings the running one to the front.
		if (! ResourceManager.isWindowActive(resource)) {
			// No controller, so create it.
			Stage stage = ControllerIf.create(thisClass, title, resource, null, null, null, null);

			stage.show();
		
		} else { // Controller already running
			
			ControllerIf.toFront(resource);
		
		}
	}

	
	public static ControllerProfiles getController() {
		// Looks up the controller registered under resourceName and casts it to this class.
		return (ControllerProfiles) ControllerIf.getController( resourceName() );
	}

}
