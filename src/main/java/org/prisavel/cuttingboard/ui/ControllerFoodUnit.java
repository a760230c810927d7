/*
 * Drives a JavaFX panel for viewing and editing one food unit: its name, plural, category,
 * abbreviations, alternate names, varieties and derivation (source unit, operation, factor). Each
 * window is bound to one FoodUnitData, held in dr. The deferred work in initialize reads dr, so dr
 * must be set through setUserData before that work runs. Edits are written straight into dr and
 * flagged through moChanged, which does nothing until initialized is true. The static launch opens
 * one window per descriptor or brings an existing one forward, tracking windows in the shared
 * stock. Static handlers pass keyword events to each open controller, and successful saves,
 * deletions and close requests all funnel into close.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashSet;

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
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import javax.measure.Unit;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.util.Strings;
import org.controlsfx.control.SearchableComboBox;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.FoodUnitData;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.FoodUnitCoIf;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.KeywordEnum;
import org.prisavel.cuttingboard.ui.artifact.Stock;
import org.prisavel.cuttingboard.ui.definitions.ControllerDescriptorDef;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerManagedObjectIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.ManagedIdEnum;
import org.prisavel.cuttingboard.ui.utility.SuperComboBox;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ControllerFoodUnit implements ControllerIf, ControllerEventReceiverIf, ControllerManagedObjectIf {
	/**
	 * The lookup yields this class without naming it, and the result feeds the logger, the title
	 * and ControllerIf.create in launch.
	 */
	private static final Class<?>	class_c		= MethodHandles.lookup().lookupClass();
	private static final Logger		logger_c	= LoggerFactory.getLogger(class_c);
	public static final String		title_c		= UiUtility.getTitleFromUiClassName(class_c);

	/**
	 * Keyword.class.getSimpleName() is "Keyword", so the button tooltips read "New Keyword", "Save
	 * Keyword" and "Delete Keyword", and getMoTitle returns "Keyword".
	 */
	public static final String managedObject_c = Keyword.class.getSimpleName();

	private static Tooltip					alternateNameSyntaxTooltip_c	= new Tooltip("Enter each alternate name separately.");
	private static Tooltip					abbreviationSyntaxTooltip_c		= new Tooltip("Enter each abbreviation separately.");
	/**
	 * The same form text appears in the varieties tooltip and is posted as the expected form when
	 * processComboBoxChange rejects a variety.
	 */
	private static String					varietyForm_c					= "`<number> <source unit name>`";
	private static Tooltip					unitVarietiesSyntaxTooltip_c	= new Tooltip("Enter each unit variety separately in the form, " + varietyForm_c + ".");
	private static Tooltip					derivationSemanticsTooltip_c	= new Tooltip(
			"A derivation specifies how the food unit equates to its selected source unit.");
	private static Tooltip					derivationSyntaxTooltip_c		= new Tooltip(
			"If defining a standalone, underived unit (e.g. 1 egg), all derivation controls must be empty; otherwise, specify the desired relationship to an existing unit (e.g. in the US, a cup is a gallon divided by 16).");
	/**
	 * Added to the stock's per-count offset in launch, so every new window is shifted a further
	 * 500 pixels.
	 */
	final public static Double				firstPanelOffset_c				= 500.0d;
    /**
     * Shared by every instance and keyed by instance name. launch adds an entry, close removes it,
     * and the offset bookkeeping is reset once no windows remain.
     */
    protected static Stock<FoodUnitCoIf, String, Object> stock = new Stock<>();


	/**
	 * Gates moChanged. clear sets it false and initializeFoodUnitData sets it true only at the
	 * end, so selections made while loading fire their handlers without marking the food unit as
	 * changed.
	 */
	private				Boolean			initialized;
	private final ObjectProperty<Button>								defaultButton_c				= new SimpleObjectProperty<>();
	private final StringProperty										defaultButtonPreviousStyle_c= new SimpleStringProperty();

	/**
	 * Stays null for a food unit that does not exist yet. When it is non-null, the name, plural
	 * and derivation controls are disabled.
	 */
	private FoodUnit						foodUnit;
	FoodUnitData dr;
	ControllerDescriptorDef descriptorDefController;

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	@Override
	public Parent getRoot() {
		return foodUnitRootPane;
	}

	@FXML
	private AnchorPane foodUnitRootPane;
	@FXML
	private SplitPane splitPane;
	@FXML
	private MenuItem saveMenuItem;
	@FXML
	private MenuItem deleteMenuItem;
	@FXML
	private MenuItem newMenuItem;
	@FXML
	private MenuItem closeMenuItem;
	@FXML
	private MenuItem helpMenuItem;

	@FXML
	private Button newButton;
	@FXML
	private Button saveButton;
	@FXML
	private Button deleteButton;

	@FXML private AnchorPane keywordPane;
	@FXML private SuperComboBox<String> type;
	@FXML private Label statusLabel;

	@FXML
	protected AnchorPane descriptorDef;

	@FXML private TextField pluralField;
	@FXML private SearchableComboBox<String> categoryComboBox;
	@FXML private ComboBox<String> abbreviationsComboBox;
	@FXML private TextArea abbreviationsTextArea;
	@FXML private ComboBox<String> alternatesComboBox;
	@FXML private TextArea alternatesTextArea;
	@FXML private ComboBox<String> varietiesComboBox;
	@FXML private TextArea varietiesTextArea;
	@FXML private Label derivationLabel;
	@FXML private SuperComboBox<String> unitComboBox;
	@FXML private ComboBox<String> operationComboBox;
	@FXML private TextField factorTextField;

	/**
	 * All state starts empty; the food unit and its FoodUnitData arrive later through setUserData
	 * or setMo.
	 */
	public ControllerFoodUnit() {
		initialized = false;

		setDefaultButtonPreviousStyle(null);
		dr = null;
		foodUnit = null;
		descriptorDefController = null;
	}

	/**
	 * The FoodUnit's data request is discarded before the references are dropped, because once
	 * foodUnit is null it can no longer be reached.
	 */
	private void reset() {
		descriptorDefController = null;
		if (foodUnit != null) {
			foodUnit.discardDataRequest();
		}
		dr = null;
		foodUnit = null;
	}

	/**
	 * The embedded descriptor-definition pane carries its controller as user data. A pane with no
	 * user data yields null here.
	 */
	public ControllerDescriptorDef getControllerDescriptorDef() {
		return (ControllerDescriptorDef) descriptorDef.getUserData();
	}

	/**
	 * A null argument clears the state. A FoodUnit or a FoodUnitData each resolves to both
	 * foodUnit and dr, and any other type leaves both fields as they were.
	 */
	@Override
	public void setUserData(Object data) {
		if (data == null) {
			reset();
		} else {
			if (data instanceof FoodUnit fu) {
				// it's the underlying keyword
				foodUnit = fu;
				dr = (FoodUnitData) foodUnit.getDataRequest();
			} else if (data instanceof FoodUnitData d) {
				// it's the data request
				dr = d;
				foodUnit = (FoodUnit) dr.getManaged();
			}
			if (logger_c.isDebugEnabled()) {
				logger_c.debug("existingKeyword = {}, data.class = {}, dr.hash = {}, dr.descriptor = {}", foodUnit, data.getClass().getSimpleName(), Integer.toHexString(dr.hashCode()),
						dr.getDescriptor());
			}
		}
	}

	@Override
	public ObjectProperty<Button> defaultButtonProperty() {
		return defaultButton_c;
	}

	@Override
	public StringProperty defaultButtonPreviousStyleProperty() {
		return defaultButtonPreviousStyle_c;
	}

	/**
	 * Registers the class-wide event handlers. It must run before food unit or keyword events are
	 * expected to reach any open panel.
	 */
	public static void initializeStatic() {
		addEventHandlersStatic();
	}

	@FXML
	public void initialize() {
		// Deferred to a later FX pulse. The body reads dr and the injected controls, and it sets
		// initialized to true only when it finishes.
		Platform.runLater(() -> {
			if (logger_c.isDebugEnabled()) {
				logger_c.debug("Initializing ...");
			}

			setDefaultButtonPreviousStyle(null);

			newButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())));
			newButton.setTooltip(new Tooltip("New " + managedObject_c));
			saveButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.SAVE.getDescription())));
			saveButton.setTooltip(new Tooltip("Save " + managedObject_c));
			setDefaultButton(saveButton);
			deleteButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.TRASH.getDescription())));
			deleteButton.setTooltip(new Tooltip("Delete " + managedObject_c));

			type.setTooltip(typeSyntaxTooltip_c);
			// Choosing another keyword type in this box opens that type's panel and closes this
			// one (see processType).
			type.initialize(ManagedIdEnum.typeId_c.getName(), ManagedIdEnum.typeId_c, new EventHandlerScb<>(logger_c, this::processType, true));
			type.getSelectionModel().select(FoodUnit.title_c);

			descriptorDefController = getControllerDescriptorDef();
			// Registration must come before initializeFoodUnitData, which calls setDescriptor on
			// this controller.
			descriptorDefController.register(this, dr);

			pluralField.setTooltip(pluralSyntaxTooltip_c);
			// The listener's old value is passed as lostFocus, so true means the field had focus
			// and is now losing it.
			pluralField.focusedProperty().addListener((observable, oldValue, newValue) -> processNamePluralInput(observable, oldValue, newValue));
			pluralField.setEditable(true);

			categoryComboBox.setTooltip(categorySyntaxTooltip_c);
			// The leading empty entry lets the user pick "no category". Categories and dimension
			// descriptors are merged, and the control shows a sorted view of the list.
			ObservableList<String> categories = FXCollections.observableArrayList(new String[] { "" });
			categories.addAll(FoodUnitReference.getdisplayableCategories());
			categories.addAll(FoodUnitReference.getDimensionDescriptors());
			categoryComboBox.setItems(categories.sorted());

			abbreviationsComboBox.setTooltip(abbreviationSyntaxTooltip_c);
			abbreviationsComboBox.setEditable(true);

			alternatesComboBox.setTooltip(alternateNameSyntaxTooltip_c);
			alternatesComboBox.setEditable(true);

			varietiesComboBox.setTooltip(unitVarietiesSyntaxTooltip_c);
			varietiesComboBox.setEditable(true);

			// The category box goes through EventHandlerScb, which supplies the box and its value.
			// The three list boxes receive the raw ActionEvent.
			categoryComboBox.setOnAction(new EventHandlerScb<>(logger_c, this::processComboBoxSelection, true));
			abbreviationsComboBox.setOnAction(this::processComboBoxChange);
			alternatesComboBox.setOnAction(this::processComboBoxChange);
			varietiesComboBox.setOnAction(this::processComboBoxChange);

			// "; " matches the separator used when processTextAreaKeyEvent parses a text area back
			// into words.
			ControllerIf.addTextAreaHighlighter(abbreviationsTextArea, "; ", this::processTextAreaKeyEvent, logger_c);
			ControllerIf.addTextAreaHighlighter(alternatesTextArea, "; ", this::processTextAreaKeyEvent, logger_c);
			ControllerIf.addTextAreaHighlighter(varietiesTextArea, "; ", this::processTextAreaKeyEvent, logger_c);

			// The items loaded here are the list that initializeFoodUnitData searches when it
			// selects the derivation unit.
			unitComboBox.initialize(FoodUnit.title_c, ManagedIdEnum.foodUnitId_c, new EventHandlerScb<>(logger_c, this::processComboBoxSelection, true));
			// The blank entry means no operation; processComboBoxChange stores a blank choice as
			// null.
			operationComboBox.getItems().addAll(new String[] { "", "*", "/", "**" });

			derivationLabel.setTooltip(derivationSemanticsTooltip_c);
			unitComboBox.setTooltip(derivationSyntaxTooltip_c);
			operationComboBox.setTooltip(derivationSyntaxTooltip_c);
			factorTextField.setTooltip(derivationSyntaxTooltip_c);

			initializeFoodUnitData();
			// The operation and factor handlers are attached only after the data load, so loading
			// the stored operation and factor does not reach them.
			operationComboBox.setOnAction(this::processComboBoxChange);
			factorTextField.focusedProperty().addListener((observable, oldValue, newValue) -> processFactorInput(observable, oldValue, newValue));

			initialized = true;
		});
	}

	/**
	 * Starts from clear and then copies every stored property of dr into the controls. Blank text
	 * becomes "", and a blank category leaves the selection cleared.
	 */
	private void initializeFoodUnitData() {
		clear();
		String descriptor = dr.getDescriptor();
		descriptorDefController.setDescriptor(Strings.isNotBlank(descriptor) ? descriptor : "");

		String plural = dr.getPlural();
		pluralField.setText(Strings.isNotBlank(plural) ? plural : "");

		String value = dr.getUnitDimension();
		if (Strings.isNotBlank(value)) {
			categoryComboBox.getSelectionModel().select(value);
		}

		// The "" item gives processComboBoxChange a blank entry to select again after each
		// addition.
		abbreviationsComboBox.getItems().add("");
		abbreviationsTextArea.setText(DemarcatedDescriptor.toDemarcatedString(dr.getAbbreviations()));

		alternatesComboBox.getItems().add("");
		alternatesTextArea.setText(DemarcatedDescriptor.toDemarcatedString(dr.getAlternates()));

		varietiesComboBox.getItems().add("");
		varietiesTextArea.setText(DemarcatedDescriptor.toDemarcatedString(dr.getVarieties()));

		FoodUnitReference fus = FoodUnitReference.getInstance();
		ObservableList<String> descriptors = unitComboBox.getItems();
		String unitDescriptor = dr.getDerivationUnitName();
		// Resolves the stored source unit in three steps: the name as stored, then the keyword
		// name for that alternate name, then the capitalized form of that result. If none of these
		// is listed, nothing is selected.
		if (!descriptors.contains(unitDescriptor)) {
			unitDescriptor = fus.getKeywordNameFromAlternateName(dr.getDerivationUnitName());
			if (!descriptors.contains(unitDescriptor)) {
				unitDescriptor = Inflector.getInstance().capitalize(unitDescriptor);
				if (!descriptors.contains(unitDescriptor)) {
					unitDescriptor = null;
				}
			}
		}
		if (unitDescriptor != null) {
			unitComboBox.getSelectionModel().select(unitDescriptor);
		}
		operationComboBox.getSelectionModel().select(dr.getDerivationOperation());
		ControllerIf.fgFlameOff(factorTextField);
		// A null factor shows as empty text; otherwise Double.toString is used, so 16 shows as
		// "16.0".
		factorTextField.setText((dr.getDerivationFactor() == null) ? "" : dr.getDerivationFactor().toString());

		/**
		 * For an existing foodUnit, the name, plural and derivation controls are disabled; they stay enabled for a
		 * yet-to-be-created foodUnit.
		 */
		if (foodUnit != null) {
			descriptorDef.setDisable(true);
			pluralField.setDisable(true);
			unitComboBox.setDisable(true);
			operationComboBox.setDisable(true);
			factorTextField.setDisable(true);
		}
		// Only user-defined units can be deleted, and the status label follows the same flag.
		boolean disabled = !dr.isUserDefined();
		deleteButton.setDisable(disabled);

		String statusText = dr.isUserDefined() ? "User-defined" : "System-defined";
		statusLabel.setText(statusText);
		initialized = true;
	}

	private void clear() {
		// Set false first, so that clearing selections below does not count as a user change.
		initialized = false;
		// Re-enables the controls that an earlier load of an existing unit may have disabled.
		descriptorDef.setDisable(false);
		pluralField.setDisable(false);
		unitComboBox.setDisable(false);
		operationComboBox.setDisable(false);
		factorTextField.setDisable(false);

		descriptorDefController.setPromptText("the keyword name is ...");
		descriptorDefController.setDescriptor("");

		pluralField.setPromptText("the keyword plural is ...");
		pluralField.setText("");

		categoryComboBox.getSelectionModel().clearSelection();
		categoryComboBox.setEditable(false);

		abbreviationsComboBox.getItems().clear();
		abbreviationsTextArea.setText("");

		alternatesComboBox.getItems().clear();
		alternatesTextArea.setText("");

		varietiesComboBox.getItems().clear();
		varietiesTextArea.setText("");

		unitComboBox.getSelectionModel().clearSelection();
		operationComboBox.getSelectionModel().clearSelection();
		factorTextField.setText("");
		ControllerIf.fgFlameOff(factorTextField);

		flameOff();
	}

	@SuppressWarnings("unused")
	private Boolean processType(String className) {
		Boolean success = true;
		if (Strings.isNotBlank(className)) {
			KeywordEnum e = KeywordEnum.get(className);
			switch (e) {
				case Attribute_c:
				case Category_c:
				case Course_c:
				case Cuisine_c:
				case Custom_c:
				case Seasonal_c:
				case Source_c:
				case Effect_c:
				case Occasion_c:
				case Diet_c:
				case DishType_c:
				case CookingStyle_c:
				case Rating_c:
					ControllerKeyword.launch(e.getClazz(), null);
					close(new ActionEvent());
					break;
				case Food_c:
					ControllerFood.launch(null);
					close(new ActionEvent());
					break;
				case Nutrient_c:
					ControllerNutrient.launch(null);
					close(new ActionEvent());
					break;
			}
		}
		return success;
	}

	/**
	 * The input is stripped and then stored only if it is non-blank, since the double negation
	 * reduces to a non-blank test. For example, "  cups " is stored as "cups", while clearing the
	 * field leaves the stored plural unchanged.
	 */
	private void processNamePluralInput(ObservableValue<? extends Boolean> observable, Boolean lostFocus, Boolean hasFocus) {
		if (lostFocus) {
			String value = pluralField.getText();
			if (value != null) {
				value = value.strip();
				if (!Strings.isNotBlank(value) == false) {
					dr.setPlural(value);
					moChanged();
				}
			}
		}
	}

	private void processFactorInput(ObservableValue<? extends Boolean> observable, Boolean lostFocus, Boolean hasFocus) {
		if (lostFocus) {
			String value = factorTextField.getText();
			if (value != null) {
				value = value.strip();
				if (Strings.isNotBlank(value) == true) {
					Double d = NumberUtils.toDouble(value);
					if (d > 0) {
						dr.setDerivationFactor(d);
						moChanged();
						ControllerIf.fgFlameOff(factorTextField);
					} else {
						dr.setDerivationFactor(null);
						ControllerIf.fgFlameOn(factorTextField);
					}
				} else {
					dr.setDerivationFactor(null);
				}
			} else {
				dr.setDerivationFactor(null);
			}
		}
	}


	/** Controller Event Receiver Interface */
	@Override
	public void addEventHandlers() {
	}

	@Override
	public void removeEventHandlers() {
	}

	/**
	 * A single handler instance is held here so that the same object is registered for both event
	 * types.
	 */
	private static EventHandler<AppEvent> foodUnitEventHandler = ControllerFoodUnit::processEventStatic;

	private static void addEventHandlersStatic() {
		Lighthouse lh = Lighthouse.getInstance();
		lh.addEventHandler(AppEvent.FOOD_UNIT_EVENT_TYPE, foodUnitEventHandler);
		lh.addEventHandler(AppEvent.KEYWORD_EVENT_TYPE, foodUnitEventHandler);
	}

	/**
	 * Skips events already handled by a FoodUnit controller. Otherwise it hands the event to the
	 * controller of each managed object in stock. The loop does not stop once an event is marked
	 * processed, so every open controller sees it.
	 */
	private static void processEventStatic(AppEvent e) {
		EventType<? extends Event> eventType = e.getEventType();

		if (e.isProcessed(ControllerEnum.FoodUnit_c) == false) {
			for (FoodUnitCoIf m : stock.getManaged()) {
				ControllerFoodUnit c = getController(m);
				if (c != null) {
					c.processEvent(e);
				}
			}
			if ((e.isProcessed(ControllerEnum.FoodUnit_c) == false) && (logger_c.isDebugEnabled())) {
				logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType));
			}
		}
	}

	@Override
	public void processEvent(AppEvent e) {
		EventType<? extends Event> eventType = e.getEventType();

		Collection<?> ms = e.getCollection();
		if (ms != null) {
			AppEventEnum type = AppEventEnum.get(eventType.getName());
			switch (type) {
				case KeywordAdded_c:
					ms.stream().filter(m -> m instanceof FoodUnit).forEach(m -> {
						addData(m);
					});
					e.setProcessed(ControllerEnum.FoodUnit_c, true);
					break;
				case KeywordChanged_c:
					ms.stream().filter(m -> m instanceof FoodUnit).forEach(m -> {
						updateData(m);
					});
					e.setProcessed(ControllerEnum.FoodUnit_c, true);
					break;
				case KeywordRemoved_c:
					ms.stream().filter(m -> m instanceof FoodUnitCoIf).forEach(m -> {
						removeData(m);
					});
					e.setProcessed(ControllerEnum.FoodUnit_c, true);
					break;
			}
		}
	}

	@Override
	public <M> Boolean addData(M m) {
		return true;
	}

	@Override
	public <M> Boolean updateData(M m) {
		return true;
	}

	@Override
	public <M> Boolean removeData(M m) {
		Boolean success = false;
		if (m instanceof FoodUnitCoIf) {
			FoodUnitCoIf fIf = (FoodUnitCoIf) m;
			if ((fIf != null) && (foodUnit != null) && (dr != null)) {
				String oldDescriptor = dr.getOldDescriptor();
				if (fIf.getDescriptor().equals(oldDescriptor)) {
					// this keywordIf corresponds to this controller
					reset();
					close();
					success = true;
				}
			}
		}
		return success;
	}

	@Override
	public Boolean updateData(WorkOrder wo) {
		return true;
	}

	private void processContextMenuEvent(ContextMenuEvent event) {
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("Event: {}", event.toString());
			logger_c.debug("selected text: {}", abbreviationsTextArea.selectedTextProperty().getValue());
		}
	}

	/**
	 * The text areas cannot be typed into. Any key other than Delete or Backspace restores the
	 * text built from dr, and Tab or Shift+Tab moves focus. An area with no known mapping is
	 * treated as an empty set. The event is always consumed.
	 */
	private void processTextAreaKeyEvent(KeyEvent event) {
		LanguageReference lr = LanguageReference.getInstance();
		KeyCode key = event.getCode();

		TextArea textArea = (TextArea) event.getSource();
		String textAreaName = textArea.getId();

		LinkedHashSet<String> properties = new LinkedHashSet<>();
		if (textArea == abbreviationsTextArea) {
			properties = dr.getAbbreviations();
		} else if (textArea == alternatesTextArea) {
			properties = dr.getAlternates();
		} else if (textArea == varietiesTextArea) {
			properties = dr.getVarieties();
		} else {
			if (logger_c.isErrorEnabled()) {
				logger_c.error("No logic implemented for textAreaName={}; KeyEvent={}", textAreaName, event);
			}
		}
		String oldText = DemarcatedDescriptor.toDemarcatedString(properties);
		switch (key) {
			case DELETE:
			case BACK_SPACE:
				/**
				 * A delete key press that removed only the first character of the text is ignored and the previous
				 * text is restored.
				 */
				boolean ignore = false;
				String remainingText = textArea.getText();
				// Example: with old text "tbsp; T", a Delete that leaves "bsp; T" equals
				// oldText.substring(1), so the old text is restored. Any other deletion re-parses
				// the remaining text into dr.
				if ((key == KeyCode.DELETE) && (oldText.length() > 1) && (oldText.substring(1).equals(remainingText))) {
					// delete key removed only the first character, so ignore
					ignore = true;
				}
				if (ignore) {
					textArea.clear();
					textArea.setText(oldText);
				} else {
					String text = remainingText.strip();
					if (textArea == abbreviationsTextArea) {
						dr.clearAbbreviations();
						dr.addAbbreviations(lr.getWordsPerDelineator(text, "; ", LanguageReference.CaseEnum.keep_c));
					} else if (textArea == alternatesTextArea) {
						dr.clearAlternates();
						// Only alternates skip re-adding when the text is blank. Abbreviations and
						// varieties are always passed through getWordsPerDelineator.
						if (text.isBlank() == false) {
							dr.addAlternates(lr.getWordsPerDelineator(text, "; ", LanguageReference.CaseEnum.keep_c));
						}
					} else if (textArea == varietiesTextArea) {
						dr.clearVarieties();
						dr.addVarieties(lr.getWordsPerDelineator(text, "; ", LanguageReference.CaseEnum.keep_c));
					}
					textArea.setText(text);
					moChanged();
				}
				event.consume();
				break;
			default:
				textArea.setText(oldText);
				if (key == KeyCode.TAB) {
					if (event.isShiftDown()) {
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
	 * Always returns true. Null values and values equal to the stored one are ignored. A blank
	 * category is stored as is, which clears it, while a non-blank one is scrubbed first. Changing
	 * the source unit also selects that unit's dimension in the category box.
	 */
	private Boolean processComboBoxSelection(SearchableComboBox<?> comboBox, String value) {
		Boolean success = true;

		if (dr != null) {
			String propertyName = null;
			if (comboBox == categoryComboBox) {
				if (value != null) {
					String oldValue = dr.getCategoryDescriptor();
					if (value.equals(oldValue) == false) {
						if (Strings.isNotBlank(value)) {
							propertyName = LanguageReference.getInstance().scrub(value, LanguageReference.CaseEnum.keep_c);
						} else {
							propertyName = value;
						}
						dr.setCategoryDescriptor(propertyName);
						moChanged();
					}
				}
			} else if (comboBox == unitComboBox) {
				if (value != null) {
					String oldValue = dr.getDerivationUnitName();
					if (value.equals(oldValue) == false) {
						dr.setDerivationUnitName(value);
						String category = FoodUnit.getUnitDimension(FoodUnit.get(value));
						categoryComboBox.getSelectionModel().select(category);
						moChanged();
					}
				}
			}
		}
		return success;
	}

	@SuppressWarnings("unchecked")
	private void processComboBoxChange(ActionEvent event) {
		Object source = event.getSource();

		if (dr != null) {
			if (source instanceof ComboBox<?>) {
				ComboBox<String> sourceBox = (ComboBox<String>) source;
				ComboBox<String> comboBox = sourceBox;
				String value = comboBox.getSelectionModel().getSelectedItem();
				LanguageReference lr = LanguageReference.getInstance();
				String propertyName = null;
				if (comboBox == abbreviationsComboBox) {
					if (Strings.isNotBlank(value)) {	// cursor has selected one of the possible abbreviations for the name
						propertyName = lr.scrub(value, LanguageReference.CaseEnum.keep_c);
						dr.addAbbreviation(propertyName);
						abbreviationsTextArea.setText(DemarcatedDescriptor.toDemarcatedString(dr.getAbbreviations()));
						comboBox.getItems().add(propertyName);
						comboBox.setPromptText("");
						moChanged();
					}
					comboBox.getSelectionModel().select("");
				} else if (comboBox == alternatesComboBox) {
					if (Strings.isNotBlank(value)) {	// cursor has selected one of the possible alternate names
						propertyName = lr.scrub(value, LanguageReference.CaseEnum.keep_c);
						dr.addAlternate(propertyName);
						alternatesTextArea.setText(DemarcatedDescriptor.toDemarcatedString(dr.getAlternates()));
						comboBox.getItems().add(propertyName);
						comboBox.setPromptText("");
						moChanged();
					}
					comboBox.getSelectionModel().select("");
				} else if (comboBox == varietiesComboBox) {
					if (Strings.isNotBlank(value)) {	// cursor has selected one of the possible varieties for the foodUnit
						propertyName = lr.scrub(value, LanguageReference.CaseEnum.keep_c);
						// needs to be in form <quantity> <source unit descriptor>
						int index = propertyName.indexOf(" ") + 1;
						if ((index > 0) && (index < propertyName.length())) {
							String quantityText = propertyName.substring(0, index - 1);
							String sourceUnitDescriptor = propertyName.substring(index);
							boolean parseable = NumberUtils.isNumber(quantityText);
							Unit<?> unit = FoodUnit.getUnit(sourceUnitDescriptor);
							if (parseable && (unit != null)) {
								// the variety appears to conform with proper form
								dr.addVariety(propertyName);
								varietiesTextArea.setText(DemarcatedDescriptor.toDemarcatedString(dr.getVarieties()));
								comboBox.getItems().add(propertyName);
								comboBox.setPromptText("");
								moChanged();
							} else {
								// doesn't conform to expected form, so report invalid input
								if (logger_c.isDebugEnabled()) {
									logger_c.debug("Invalid variety: <{}>. Either malformed number, <{}>, or unable to lookup source unit descriptor, <{}>", propertyName, quantityText,
											sourceUnitDescriptor);
								}
								ResourceManager.postInvalidUserInput(dr.getKeywordClass().getSimpleName(), dr.getDescriptor(), "variety", varietyForm_c);
							}
						}
					}
					comboBox.getSelectionModel().select("");
				} else if (comboBox == operationComboBox) {
					// Unlike the list boxes, this one calls moChanged on every action, including a
					// blank choice, which stores null.
					if (Strings.isNotBlank(value)) {
						dr.setDerivationOperation(value);
					} else {
						dr.setDerivationOperation(null);
					}
					moChanged();
				}
			}
		}
	}

	@Override
	public DbVertex getMo() {
		// Returns null while the food unit is new.
		return foodUnit;
	}

	@Override
	public void setMo(DbVertex mo) {
		setUserData(mo);
	}

	@Override
	public String getMoTitle() {
		return managedObject_c;
	}

	@Override
	public EventType<AppEvent> getMoDescriptorChangedEvent() {
		return AppEvent.KEYWORD_DESCRIPTOR_CHANGED;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <D extends MoData> D getMoDataRequest() {
		// The unchecked cast lets each caller choose the data type; a mismatch surfaces as a
		// ClassCastException at the caller.
		return (D) dr;
	}

	@Override
	public void moChanged() {
		// Has no effect before initialization completes. After that, the highlight is turned on
		// even when dr is null.
		if (initialized == true) {
			if (dr != null) {
				dr.setChanged(true);
			}
			flameOn();
		}
	}

	@Override
	public Boolean isMoChanged() {
		// False when no dr is bound.
		return (dr != null) && dr.isChanged();
	}

	@Override
	public Boolean isMoValid(Boolean notify) {
		// A missing dr is invalid. An unchanged dr counts as valid without running validation;
		// only a changed dr is validated, passing notify along.
		Boolean valid = false;
		if (dr != null) {
			if (dr.isChanged() == true) {
				valid = dr.isValid(notify);
			} else {
				valid = true;
			}
		}
		return valid;
	}

	@Override
	@FXML
	public void createMo(ActionEvent event) {
		// Opens a window for a new, blank food unit; exceptions are logged rather than rethrown.
		try {
			launch(null);
		} catch (Exception e) {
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
		// On success the state is reset before closing. On failure the window stays open, and it
		// is highlighted only if there are unsaved changes.
		Boolean success = saveKeyword();
		if (success == true) {
			reset();
			close();
		} else {
			if (isMoChanged() == true) {
				enflame();
			}
		}
	}

	/**
	 * Looks up the stored unit by the old descriptor. A stored unit is discarded only if it is
	 * deletable, and the window closes only if the discard succeeds; otherwise it stays open. An
	 * unsaved unit is instead marked for deletion and its window is closed.
	 */
	private void deleteKeyword() {
		boolean resident = false;
		String descriptor = dr.getOldDescriptor();
		if (Strings.isNotBlank(descriptor)) {
			FoodUnit fu = FoodUnit.get(descriptor);
			if (fu != null) {
				resident = true;
				if (isDeletable(fu)) {
					if (fu.discard()) {
						reset();
						close();
					}
				}
			}
		}
		if (resident == false) {
			dr.setMarkedForDeletion(true);
			close();
		}
	}

	@Override
	@FXML
	public void close(Event event) {
		// The event is consumed and dr is marked for closure before close runs; exceptions are
		// logged.
		try {
			event.consume();
			if (dr != null) {
				dr.setMarkedForClosure(true);
			}
			close();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void close() {
		// Saves when saveable and rolls back otherwise. It then unregisters the window and its
		// stock entry by instance name, resets the stock offsets when this was the last window,
		// and finally clears the state and closes the stage.
		Boolean saveable = isMoSaveable(false, false);
		if (saveable == true) {
			saveMo(new ActionEvent());
		} else {
			rollback();
		}
		String instanceName = getInstanceName();
		ResourceManager.removeWindow(instanceName);
		stock.removeArtifact(instanceName);
		if (stock.artifactCount() == 0) {
			stock.resetLast();
		}
		reset();
		closeStage();
	}

	@Override
	public String getHelpReference() {
		// Anchor passed to ControllerHelp by help.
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


	/** Class section: Static **/
	public static String createInstanceName(FoodUnitCoIf fuIf) {
		// A FoodUnit contributes its current descriptor and a FoodUnitData its old descriptor;
		// null or any other type contributes null.
		String descriptor_c = 	(fuIf == null) 					? null :
								(fuIf instanceof FoodUnit fu)	? fu.getDescriptor() :
								(fuIf instanceof FoodUnitData dr) ? dr.getOldDescriptor() : null;
		return ControllerIf.createInstanceName(resourceName(), descriptor_c);
	}

	static String resourceName() {
		return ProvisionIf.getFoodUnitResourceName();
	}

	static void launch(String descriptor) {
		// A blank or unknown descriptor yields a new FoodUnitData from FoodUnit.getInstance(). If
		// a window for the descriptor is already active, it is brought forward instead of opening
		// another.
		FoodUnit fu = (Strings.isNotBlank(descriptor)) ? FoodUnit.get(descriptor) : null;
		FoodUnitData dr = (fu == null) ? FoodUnit.getInstance().createDataRequest() : (FoodUnitData) fu.getDataRequest();
		String moDescriptor = dr.getDescriptor();
		String instanceName_c = ControllerIf.createInstanceName(resourceName(), moDescriptor);
		if (ResourceManager.isWindowActive(instanceName_c) == false) {
			stock.addArtifact(instanceName_c, dr, moDescriptor);
			Integer instanceCount = stock.artifactCount();
			// The window's position is the stock's offset for the new count plus
			// firstPanelOffset_c, and dr is handed to ControllerIf.create as the window's data.
			Double offset = stock.getOffset(instanceCount) + firstPanelOffset_c;
			Stage stage = ControllerIf.create(class_c, FoodUnit.title_c, resourceName(), instanceName_c, ProvisionIf.getManagedObjectCssResourceName(), dr, offset);
			stage.show();
			stage.toFront();
			stock.snapLast(instanceCount, stage);
		} else {
			ControllerIf.toFront(instanceName_c);
		}
	}

	/**
	 * Returns null for null input or when no instance name results. Otherwise the controller
	 * registered under that name is cast to this class.
	 */
	private static ControllerFoodUnit getController(FoodUnitCoIf fuIf) {
		ControllerFoodUnit c = null;
		if (fuIf != null) {
			String instanceName_c = createInstanceName(fuIf);
			if (instanceName_c != null) {
				c = (ControllerFoodUnit) ResourceManager.getController(instanceName_c);
			}
		}
		return c;
	}
}
