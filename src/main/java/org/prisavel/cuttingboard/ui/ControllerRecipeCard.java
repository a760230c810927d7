/*
 * Shows one recipe in a read-only JavaFX card window, where the reader can rescale the yield and
 * switch units and number format. The static launch method opens at most one card for each
 * instance name, which is built from the recipe descriptor. It records each open card in the
 * shared stock so that new windows cascade. The deferred initialize block fills the static text
 * once, subscribes to profile and recipe events, and then calls refresh. After that, spinner and
 * combo box changes, and matching events, refresh or close the card, and close undoes the
 * registration that launch and initialize made.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.RecipeCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Profiled;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.ui.artifact.Stock;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.MeasurementReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class ControllerRecipeCard implements ControllerIf,ControllerEventReceiverIf {
	/**
	 * Resolves to this class. It is used for the logger, the window title and the window created
	 * in launch.
	 */
	private static final Class<?> controllerClass = MethodHandles.lookup().lookupClass();
	private static final Logger logger = LoggerFactory.getLogger(controllerClass);
	private static final String title = UiUtility.getTitleFromUiClassName(controllerClass);
	
	static final String managedObject_c = "Recipe Card";
	/**
	 * Added to every cascade offset in launch, so even the first card sits 50 units past the
	 * stock's own offset.
	 */
	final static public Double recipeCardFirstPanelOffset_c = 50d;
	
	/**
	 * Shared by all open cards and keyed by instance name. Its artifact count drives the cascade
	 * offset, and it is reset in close once no card remains.
	 */
	protected static Stock<RecipeCoIf,String,Object> stock = new Stock<RecipeCoIf,String,Object>();
	
	/**
	 * Stays false until the deferred initialize block ends, so refresh does nothing for spinner or
	 * combo box events that fire while the card is still being filled.
	 */
	private Boolean initialized;
	private RecipeCoIf recipeOfInterest;
	private MeasurementReference.System measurementSystem;
	private MeasurementReference.NumberRepresentation numberRepresentation;

	@FXML private Parent rootPane;
	@FXML private Parent recipePane;
	@FXML private Label descriptor;
	@FXML private TextArea description;
	@FXML private Label tags;
    @FXML private Label timeToMake;
	@FXML private Label rating;
	@FXML private Label conversionProfile;
	@FXML private Spinner<Double> yieldSpinner;
	@FXML private Label yieldUnit;
	@FXML private Label yieldFactor;
	@FXML private Label servingSize;
	@FXML private ComboBox<String> unitsCb;
	@FXML private ComboBox<String> numberRepresentationCb;
	@FXML private VBox vBoxII;
	@FXML private SplitPane splitPaneII;
	@FXML private TextArea ingredients;
	@FXML private TextArea instructions;
	@FXML private VBox vBoxRef;
	@FXML private Label nutritionSummary;
	@FXML private Label source;
	@FXML private Hyperlink link1 = new Hyperlink();
	@FXML private Hyperlink link2 = new Hyperlink();
	@FXML private Hyperlink link3 = new Hyperlink();
	
	@Override public Logger getLogger() { return logger; }
	@Override public Parent getRoot() { return rootPane; }
	
	
	public ControllerRecipeCard() {
		this.initialized = false;
	}
	
	@Override
	public void setUserData(Object data) {
		// Any object that is not a RecipeCoIf throws ClassCastException here. Null is allowed and
		// leaves the field null, which initialize later replaces with a blank recipe.
		this.recipeOfInterest = (RecipeCoIf)data;
	}
	
	@FXML public void initialize() {
		// The body runs later on the FX thread, after the current pass finishes, so user data set
		// after FXML loading in that pass is already in place before the null check below.
		Platform.runLater(()->{
			if (logger.isDebugEnabled()) logger.debug("Initializing ...");
			Preference preference = Preference.getInstance();
			
			if (recipeOfInterest == null) recipeOfInterest=Recipe.create("");
			// The preference strings become the working enums, and initializeRecipe selects the
			// same strings in the two combo boxes so the display and the state agree.
			measurementSystem = MeasurementReference.System.getEnum(preference.getDisplayUnits());
			numberRepresentation = MeasurementReference.NumberRepresentation.getEnum(preference.getDisplayNumberRepresentation());
			
			description.setEditable(false);
			yieldSpinner.setEditable(false);
			// Registered before initializeRecipe, so setting the spinner's value there already
			// fires the listener. Its refresh call is skipped because initialized is still false.
			yieldSpinner.getEditor().textProperty().addListener(this::processSpinnerChange);
			ingredients.setEditable(false);
			instructions.setEditable(false);instructions.setWrapText(true);
		
			initializeRecipe(Double.valueOf(1d), measurementSystem, numberRepresentation);
			
			addEventHandlers();
			
			// The flag must be set before refresh, or the yield, serving size and ingredients
			// labels would stay empty until the first user change.
			initialized = true;
			
			refresh();
		});
	}
	
	/**
	 * Fills the parts that never change with the yield factor or units. Call it only once per
	 * controller, because addAll appends the unit and number selections again on every call.
	 */
	private void initializeRecipe(Double yieldFactor, MeasurementReference.System system, MeasurementReference.NumberRepresentation numberRepresentation) {
		Provision p = Provision.getInstance();
		Preference preference = Preference.getInstance();
		
		descriptor.setText("Recipe: "+recipeOfInterest.getDescriptor());
		
		description.setText(recipeOfInterest.getDescriptionPresentable(true));
		
		refreshTags();
		
		yieldSpinner.setValueFactory(
				new SpinnerValueFactory.DoubleSpinnerValueFactory(1d, 100d));
		yieldSpinner.getValueFactory().setValue(Double.valueOf(1.0));
		
		unitsCb.getItems().addAll(p.getDisplayUnitSelections()); 
		unitsCb.getSelectionModel().select(preference.getDisplayUnits());
		unitsCb.setOnAction(this::processComboBoxSelection);
		numberRepresentationCb.getItems().addAll(p.getDisplayNumberRepresentationSelections()); 
		numberRepresentationCb.getSelectionModel().select(preference.getDisplayNumberRepresentation());
		numberRepresentationCb.setOnAction(this::processComboBoxSelection);
		
		refreshConversionProfile(recipeOfInterest.getConversionProfile());

		rating.setText(recipeOfInterest.getRatingPresentable(true));
				
		timeToMake.setText(recipeOfInterest.getTimesPresentable(true));
		
		// Joins the non-empty sections in the order Instructions, Modifications, Notes, with two
		// line ends before each later section. For example, if only Notes has text, the area
		// begins with two empty lines and then "Notes".
		StringBuilder instructionsText = new StringBuilder();
		String s = recipeOfInterest.getDirections().getInstructions();
		
		if (!s.isEmpty()) instructionsText.append("Instructions" + Lit.tagSuffixEol_c + s);
		s = recipeOfInterest.getDirections().getModifications();
		if (!s.isEmpty()) instructionsText.append(Lit.eol_c+Lit.eol_c + "Modifications" + Lit.tagSuffixEol_c + s);
		s = recipeOfInterest.getDirections().getNotes();
		if (!s.isEmpty()) instructionsText.append(Lit.eol_c+Lit.eol_c + "Notes" + Lit.tagSuffixEol_c + s);
		instructions.setText(instructionsText.toString());
		
		// Starts the nutrition summary at factor 1; processSpinnerChange recomputes it whenever
		// the yield changes.
		refreshNutritionSummary(Float.valueOf(1f));
		
		String sourceText = LanguageReference.capitalizeAll(recipeOfInterest.getSource());
		source.setText("Source: "+sourceText);

		String url = recipeOfInterest.getUrlString(0);
		// A blank URL clears both the text and the handler of its link, so an empty link opens
		// nothing. Otherwise clicking the link hands its text to host services to open.
		if (url.isBlank()) {
			link1.setText("");
			link1.setOnAction(null);
		} else {
			link1.setText(url);
			link1.setOnAction(event -> { Provision.getInstance().getHostServices().showDocument(link1.getText()); });
		}
		url = recipeOfInterest.getUrlString(1);
		if (url.isBlank()) {
			link2.setText("");
			link2.setOnAction(null);
		} else {
			link2.setText(url);
			link2.setOnAction(event -> { Provision.getInstance().getHostServices().showDocument(link2.getText()); });
		}
		url = recipeOfInterest.getUrlString(2);
		if (url.isBlank()) {
			link3.setText("");
			link3.setOnAction(null);
		} else {
			link3.setText(url);
			link3.setOnAction(event -> { Provision.getInstance().getHostServices().showDocument(link3.getText()); });
		}
		// Opens a card for each dependant recipe. If that recipe's card is already active, launch
		// brings it to the front instead.
		recipeOfInterest.getDependants().forEach(r->launch(r));
	}
		
	/**
	 * Recomputes every label that depends on the units, the number format or the yield factor; the
	 * description, links and instructions are left as they are.
	 */
	private void refresh() {
		if (initialized) {
			refreshTags();
			refreshYield();
			refreshServingSize();
			refreshIngredients();
		}
	}
	
	private void refreshTags() {
		tags.setText(recipeOfInterest.getTagsPresentable(true));
	}
	
	private void refreshYield() {
		Double factor = yieldSpinner.getValueFactory().getValue();
		yieldUnit.setText(recipeOfInterest.getYieldPresentable("", measurementSystem, numberRepresentation, factor));
		// Unlike the yield label, this text does not read the spinner value.
		yieldFactor.setText(recipeOfInterest.getYieldFactorText(Boolean.TRUE));
	}
	
	private void refreshServingSize() {
		servingSize.setText(recipeOfInterest.getServingSizePresentable(true, measurementSystem, numberRepresentation));
	}
	
	private void refreshIngredients() {
		Double factor = yieldSpinner.getValueFactory().getValue();
		ingredients.setText(recipeOfInterest.getIngredientsPresentable(factor, measurementSystem, numberRepresentation));
	}
	
	private void refreshConversionProfile(ConversionProfile cp) {
		StringBuffer sb = new StringBuffer("Conversion: ");
		// The text always reflects the recipe's current conversion profile at call time.
		sb.append(recipeOfInterest.getConversionProfilePresentable(Boolean.FALSE));
		conversionProfile.setText(sb.toString());
	}

	private void refreshNutritionSummary(Float factor) {
		nutritionSummary.setText(recipeOfInterest.getNutritionMetricSummary(factor, "Yield Nutrition: "));
	}

	@Override
	public <M> Boolean addData(M m) {
		Boolean success = Boolean.FALSE;
		ConversionProfile rcp = recipeOfInterest.getConversionProfile();
		if (m instanceof ConversionProfile cp && (rcp != null && rcp.equals(cp))) {
			refreshConversionProfile(cp);
			success = Boolean.TRUE;
		}
		return success;
	}
	@Override
	public <M> Boolean updateData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof RecipeCoIf rIf && (recipeOfInterest != null && recipeOfInterest.equals(rIf))) {
			refresh();
			((Stage)rootPane.getScene().getWindow()).toFront();
			success = Boolean.TRUE;
		}
		return success;
	}
	@Override
	public <M> Boolean removeData(M m) {
		Boolean success = Boolean.FALSE;
		ConversionProfile rcp = null;
		if (m instanceof RecipeCoIf rIf && (recipeOfInterest != null && recipeOfInterest.equals(rIf))) {
			close();
			success = Boolean.TRUE;
		}
		else if (m instanceof ConversionProfile cp && ((rcp=recipeOfInterest.getConversionProfile()) != null && rcp.equals(cp))) {
			refreshConversionProfile(null);
			success = Boolean.TRUE;
		}
		return success;
	}
	
	@Override
	public Boolean updateData(WorkOrder wo) {
		return Boolean.TRUE;
	}
	
	/**
	 * Identifies which combo box fired by identity and updates only that setting before
	 * refreshing. A blank selection logs a warning and keeps both settings unchanged.
	 */
	private void processComboBoxSelection(ActionEvent event) {
		Object source = event.getSource();
		if (source != null && source instanceof ComboBox) {
			String s = null;
			Boolean units = false, numRep = false;
			
			if (source == unitsCb) {
				s = unitsCb.getSelectionModel().getSelectedItem();
				units = true;
			}
			else if (source == numberRepresentationCb) {
				s = numberRepresentationCb.getSelectionModel().getSelectedItem();
				numRep = true;
			}
		
			if (Strings.isNotBlank(s)) {
				if (units) {
					measurementSystem = MeasurementReference.System.getEnum(s);
				}
				else if (numRep) {
					numberRepresentation = MeasurementReference.NumberRepresentation.getEnum(s);
				}
				refresh();
			}
			else 
				if (logger.isWarnEnabled()) logger.warn("ComboxBox, {}: no item was selected", source.toString());
		}
		else 
			if (logger.isWarnEnabled()) logger.warn("ComboxBox, {}, has no implementation", source.toString());
	}
	
	/**
	 * Parses the editor text, which comes from the value factory because the spinner is not
	 * editable; text that is not a number throws NumberFormatException. For example, "2.0" doubles
	 * the ingredients and scales nutrition by 2.0f.
	 */
	private void processSpinnerChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		Double value = Double.valueOf(newValue);
		yieldSpinner.getValueFactory().setValue(value);
		refresh();
		// Called outside refresh, so the nutrition summary is updated even while initialized is
		// false.
		refreshNutritionSummary(Float.valueOf(newValue));
	}
		
	@Override
	public void addEventHandlers() {
		// Subscribes to both profile and recipe events on the shared Lighthouse instance;
		// processEvent dispatches them by name.
		Lighthouse lh = Lighthouse.getInstance();
		lh.addEventHandler(AppEvent.PROFILE_EVENT_TYPE, this::processEvent);
		lh.addEventHandler(AppEvent.RECIPE_EVENT_TYPE, this::processEvent);
	}

	@Override
	public void removeEventHandlers() {
		Lighthouse lh = Lighthouse.getInstance();
		// Run from close so that a closed card stops reacting to events.
		lh.removeEventHandler(AppEvent.PROFILE_EVENT_TYPE, this::processEvent);
		lh.removeEventHandler(AppEvent.RECIPE_EVENT_TYPE, this::processEvent);
	}
	
	@Override
	public void processEvent(AppEvent e) {
		// Events with a null collection are ignored. Otherwise the event name chooses the case,
		// and each item is filtered by type before it is passed to addData, updateData or
		// removeData.
		EventType<? extends Event> eventType = e.getEventType();
		
		Collection<?> ms = e.getCollection();
		if (ms != null) {
			if (logger.isDebugEnabled()) logger.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size()));
			AppEventEnum type = AppEventEnum.get(eventType.getName());
			switch (type) {
			case ProfileAdded_c:
			case ProfileChanged_c:
			case ProfilesChanged_c:
				ms.forEach(p->{
					// Only Profiled items pass here, and addData further requires a
					// ConversionProfile equal to the recipe's own.
					if (Profiled.class.isAssignableFrom(p.getClass())) addData(p);
				});
				break;
						
			case ProfileRemoved_c:
				ms.forEach(p->{
					if (Profiled.class.isAssignableFrom(p.getClass())) removeData(p);
				});
				break;
			case RecipeChanged_c:
				ms.forEach(r->{
					if (RecipeCoIf.class.isAssignableFrom(r.getClass())) updateData(r);
				});
				break;
			case RecipeRemoved_c:
				ms.forEach(r->{
					if (RecipeCoIf.class.isAssignableFrom(r.getClass())) removeData(r);
				});
				break;
			default:
				if (logger.isDebugEnabled()) logger.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"),eventType));
				break;
			}
		}
	}
	
	@FXML public void print(ActionEvent event) {
		try {
    		// Any failure is logged and the card stays open.
    		recipeOfInterest.printPdf(Preference.getInstance().isOutputConsolidatedPdfFile());
		}
		catch (Exception e) {
			Utility.logException(e);
		} 
	}

	@FXML public void export(ActionEvent event) {
		try {
			// A concrete Recipe writes itself; any other RecipeCoIf is exported as a PDF.
			if (recipeOfInterest instanceof Recipe) {
				Recipe r = (Recipe) recipeOfInterest;
				r.write();
			}
			else {
				recipeOfInterest.writePdf(Boolean.valueOf(true));
			}
		}
		catch (Exception e) {
			Utility.logException(e);
		} 
	}
	
	@FXML @Override
	public void close(Event event) {
		try {
			// Consumes the close request so the default handling does not close the window first;
			// close() then removes the handlers, window and stock entry before it closes the
			// stage.
			event.consume();
			close();
		}
		catch (Exception e) {
			Utility.logException(e);
		} 
	}
	
	@Override 
	public void close() {
		// With a non-blank name, drops the event handlers, the window record and the stock entry.
		// Once no card remains, the stock is reset so the next card starts at the first cascade
		// offset. The stage is closed in every case.
		String instanceName = getInstanceName();
		if (Strings.isNotBlank(instanceName)) {
         	removeEventHandlers();
			ResourceManager.removeWindow(instanceName);
			stock.removeArtifact(instanceName);
		}
		if (stock.artifactCount() == 0) {
			stock.resetLast();
		}
		closeStage();
	}
	
	private static void closeIt(final String instanceName) {
		// Closes the card registered under that name, if one is found.
		ControllerRecipeCard controller = (ControllerRecipeCard)ControllerIf.getController(instanceName);
		if (controller != null) controller.close();
	}
	
	@FXML public void viewNutritionFacts(ActionEvent event) {
		try {
			ControllerNutritionFacts.launch(recipeOfInterest);
		}
		catch (Exception e) {
			Utility.logException(e);
		} 
	}
	
	@FXML public void viewSubstitutes(ActionEvent event) {
		try {
             ControllerRecipe.viewSubstitutes(recipeOfInterest);
		}
		catch (Exception e) {
			Utility.logException(e);
		} 
	}
	
	@Override
	public String getHelpReference() { return "#Recipe Card Panel"; }
	
	@Override
	public String getResourceName() {
		return resourceName();
	}
	
	@Override
	@FXML
	public void help(ActionEvent event) {
		ControllerHelp.launch(getHelpReference());
	}
	
	static public String getInstanceName(RecipeCoIf recipe) {
		// The descriptor alone identifies the recipe, so two recipes with the same descriptor
		// share one card.
		return ControllerIf.createInstanceName(resourceName(), recipe == null ? null : recipe.getDescriptor());
	}
	
	static String resourceName() {
		return ProvisionIf.getRecipeCardResourceName();
	}
	
	
	static void launch(RecipeCoIf recipe) {
		// Null recipes are ignored. The artifact is added before counting, so the offset already
		// includes this card, and snapLast then records the new stage at that count.
		if (recipe != null) {
			String instanceName = getInstanceName(recipe);
			
			if (!ResourceManager.isWindowActive(instanceName)) {
				stock.addArtifact(instanceName, recipe, recipe.getDescriptor());
				Integer instanceCount = stock.artifactCount();
				Double offset = stock.getOffset(instanceCount)+recipeCardFirstPanelOffset_c;
				Stage stage = ControllerIf.create(controllerClass, title, resourceName(), instanceName, null, recipe, offset);
				stage.show();
				stock.snapLast(instanceCount, stage);
			}
			else if (recipe != null) {
				ControllerIf.toFront(instanceName);
			}
		}
	}
	
	static ControllerRecipeCard getController(RecipeCoIf recipe) {
		String instanceName = getInstanceName(recipe);
		// Looks the controller up through ResourceManager under the same instance name that launch
		// uses.
		return ((ControllerRecipeCard)ResourceManager.getController(instanceName));
	}
}
