/*
 * Runs a JavaFX editor window for one nutrient keyword. It loads a NutrientData request into the
 * form, and edits flow back into that request on focus loss, key presses or combo selections, with
 * each accepted edit passed through moChanged. The window then saves, deletes or closes the
 * request. On the static side, a shared Stock records every open window, and launch either brings
 * an existing window forward or builds a new offset stage. Static application-event handlers find
 * each open controller through ResourceManager and forward events to it. The data request must be
 * set through setUserData before the deferred body of initialize runs.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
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
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.controlsfx.control.SearchableComboBox;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.Group;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.contexts.requests.NutrientData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.NutrientCoIf;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.KeywordEnum;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.nutrition.NutrientReference;
import org.prisavel.cuttingboard.ui.artifact.Stock;
import org.prisavel.cuttingboard.ui.definitions.ControllerDescriptorDef;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerManagedObjectIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.ManagedIdEnum;
import org.prisavel.cuttingboard.ui.utility.SuperComboBox;
import org.prisavel.cuttingboard.ui.utility.TextAreaX;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerNutrient implements ControllerIf, ControllerEventReceiverIf, ControllerManagedObjectIf {
	/**
	 * Resolves to this class itself; it supplies the logger, the window title and the FXML class
	 * passed to ControllerIf.create.
	 */
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	public static final String title_c = UiUtility.getTitleFromUiClassName(class_c);

	/**
	 * Added to the Stock offset for the current window count, so every new window is placed this
	 * far beyond the Stock's own spacing.
	 */
	public final static Double firstPanelOffset_c = 550.0;
	/**
	 * Shared by every instance: launch adds an artifact per window and close removes it, and
	 * processEventStatic walks its managed objects to reach each open controller.
	 */
	protected static Stock<NutrientCoIf, String, Object> stock = new Stock<>();
	
	private ControllerDescriptorDef descriptorDefController;

	@FXML private AnchorPane nutrientRootPane;
	@FXML private SplitPane splitPane;

	@FXML private MenuItem saveMenuItem;
	@FXML private MenuItem deleteMenuItem;
	@FXML private MenuItem newMenuItem;
	@FXML private MenuItem closeMenuItem;
	@FXML private MenuItem helpMenuItem;

	@FXML private Button newButton;
	@FXML private Button saveButton;
	@FXML private Button deleteButton;

	@FXML private AnchorPane keywordPane;
	@FXML private SuperComboBox<String> type;
	@FXML private Label statusLabel;

	@FXML protected AnchorPane descriptorDef;

	@FXML private SearchableComboBox<String> unitComboBox;
	@FXML private TextField idField;
	@FXML private TextField numberField;
	@FXML private TextField abbreviationField;
	@FXML private TextField alternateField;	
	@FXML private SearchableComboBox<String> categoryComboBox;
	@FXML private ComboBox<String> propertiesComboBox;
	@FXML private TextArea propertiesTextArea;
	@FXML private TextField systemNameField;
	@FXML private TextField commonNameField;
	@FXML private TextAreaX annotationTextArea;

	private String userData;
	/**
	 * Gates moChanged so that filling the form programmatically does not mark the request as
	 * changed; clear sets it false and initializeNutrientData sets it true once every field holds
	 * the loaded values.
	 */
	private Boolean initialized;

	private final ObjectProperty<Button> defaultButton_c = new SimpleObjectProperty<>();
	private final StringProperty defaultButtonPreviousStyle_c = new SimpleStringProperty();

	/**
	 * Null while editing a nutrient that is not yet persisted; dr is then the only state, and
	 * deleteKeyword and removeData take different paths for that case.
	 */
	private Nutrient nutrient;
	private NutrientData dr;
	/**
	 * Backs the properties combo; it starts from the reference property list and grows when a
	 * typed property is not already in it.
	 */
	private ObservableList<String> propertiesObservable = FXCollections.observableArrayList();
	
	public ControllerNutrient() {
		super();
		
		initialized = Boolean.FALSE;
		setDefaultButtonPreviousStyle(null);
		descriptorDefController = null;
	}
	
	/**
	 * Discards the nutrient's data request before dropping both references; afterwards every
	 * handler that checks dr for null does nothing.
	 */
	private void reset() {
		descriptorDefController = null;
		if (nutrient != null) {
			nutrient.discardDataRequest();
		}
		
		dr = null;
		nutrient = null;
	}
	
	public ControllerDescriptorDef getControllerDescriptorDef() {
        // The descriptor sub-panel's controller is reached through the user data of the included
        // pane rather than through an injected field.
        return (ControllerDescriptorDef) descriptorDef.getUserData();
    }
	
	public Nutrient getUserData() {
		return nutrient;
	}
	
	@Override
	public void setUserData(Object o) {
		// Null clears the window's state, a Nutrient brings its own request, and a NutrientData
		// brings the object it manages; any other type leaves the current state untouched.
		if (o == null) {
			reset();
		} else if (o instanceof Nutrient n) {
			nutrient = n;
			dr = (NutrientData) nutrient.getDataRequest();
		} else if (o instanceof NutrientData d) {
			dr = d;
			nutrient = (Nutrient) dr.getManaged();
		}
		
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("existingKeyword = {}, dr = {}, descriptor = {}", nutrient, dr, dr != null ? dr.getDescriptor() : null);
		}
	}
	
	@Override
	public ObjectProperty<Button> defaultButtonProperty(){
		return defaultButton_c;
	}
	
	@Override
	public StringProperty defaultButtonPreviousStyleProperty(){
		return defaultButtonPreviousStyle_c;
	}

	public static void initializeStatic() {
		addEventHandlersStatic();
	}
	@FXML
	public void initialize() {
		// The body is deferred to a later FX pulse; initializeNutrientData dereferences dr there,
		// so it throws NullPointerException if no request has been set by then.
		Platform.runLater(() -> {
			if (logger_c.isDebugEnabled()) {
				logger_c.debug("Initializing ...");
			}
			
			setDefaultButtonPreviousStyle(null);
			newButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())));
			newButton.setTooltip(new Tooltip("New " + Nutrient.title_c));
			saveButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.SAVE.getDescription())));
			saveButton.setTooltip(new Tooltip("Save " + Nutrient.title_c));
			setDefaultButton(saveButton);
			deleteButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.TRASH.getDescription())));
			deleteButton.setTooltip(new Tooltip("Delete " + Nutrient.title_c));
			
			type.setTooltip(typeSyntaxTooltip_c);
			type.initialize(ManagedIdEnum.typeId_c.getName(), ManagedIdEnum.typeId_c, 
					new EventHandlerScb<>(logger_c, this::processType, Boolean.TRUE));
			
			descriptorDefController = getControllerDescriptorDef();
			// The descriptor sub-panel is given this controller and the same request, so both
			// panels edit one shared buffer.
			descriptorDefController.register(this, dr);
			
			ObservableList<String> foodUnits = FoodUnitReference.getInstance().getNutrientUnitNamesDisplayable();
			unitComboBox.setItems(foodUnits);
			
			// Fields are filled before the listeners and combo actions below are attached, so
			// loading values fires none of the change handlers.
			initializeNutrientData();
			
			NutrientReference.getInstance().cloneProperties().stream().forEach(t -> {
				propertiesObservable.add(t);
			});
			
			propertiesComboBox.setItems(propertiesObservable);
			propertiesComboBox.setEditable(true);
			propertiesComboBox.setOnAction(this::processPropertiesCbSelection);
			idField.focusedProperty().addListener(this::processFieldChange);
			numberField.focusedProperty().addListener(this::processFieldChange);
			abbreviationField.focusedProperty().addListener(this::processFieldChange);
			alternateField.focusedProperty().addListener(this::processFieldChange);
			systemNameField.focusedProperty().addListener(this::processFieldChange);
			commonNameField.focusedProperty().addListener(this::processFieldChange);
			annotationTextArea.focusedProperty().addListener(this::processAreaChange);
			annotationTextArea.setOnKeyPressed(this::processAreaKeyEvent);
			
			unitComboBox.setOnAction(new EventHandlerScb<>(logger_c, this::processComboBoxSelection, Boolean.TRUE));
			// Category choices are the descriptors of every Group, and a selection stores one of
			// them as the request's category descriptor.
			categoryComboBox.getItems().addAll(Group.getAll().stream().map(g -> g.getDescriptor()).collect(Collectors.toList()));
			categoryComboBox.setOnAction(new EventHandlerScb<>(logger_c, this::processComboBoxSelection, Boolean.TRUE));
			
			// Properties are shown as one "; "-separated string, and its key presses go to
			// processAreaKeyEvent, which parses that string back into attributes.
			ControllerIf.addTextAreaHighlighter(propertiesTextArea, "; ", this::processAreaKeyEvent, logger_c);
 
			initialized = Boolean.TRUE;
			
		});

	}
	
	/**
	 * clear drops initialized to false, every field is loaded from dr, and the flag is raised
	 * again at the end, so no loaded value counts as an edit.
	 */
	private void initializeNutrientData() {
		clear();
		
		Class<? extends Keyword> kc = dr.getKeywordClass();
		String defKeywordClassName = kc.getSimpleName();
		type.getSelectionModel().select(defKeywordClassName);
		
		String descriptor = dr.getDescriptor();
		descriptorDefController.setDescriptor(Strings.isNotBlank(descriptor) ? descriptor : "");
		
		Integer oid = dr.getOid();
		// A new request has no oid, so the next free one is shown; it reaches dr only when idField
		// loses focus, because its text then differs from "null", the text form of the missing
		// oid.
		if (oid == null) {
			oid = NutrientReference.getInstance().getNextAvailableOid();
		}
		
		idField.setText(oid.toString());

		String value = dr.getUnitName();
		if (Strings.isNotBlank(value)) {
			unitComboBox.getSelectionModel().select(value);
		}
		
		value = dr.getNutrientNumber();
		numberField.setText(Strings.isNotBlank(value) ? value : "");
		
		value = dr.getAbbreviation();
		abbreviationField.setText(Strings.isNotBlank(value) ? value : "");
		
		value = dr.getAlternate();
		alternateField.setText(Strings.isNotBlank(value) ? value : "");

		String categoryDescriptor = dr.getCategoryDescriptor();
		if (Strings.isNotBlank(categoryDescriptor)) {
			categoryComboBox.getSelectionModel().select(categoryDescriptor);
		}
		
		propertiesTextArea.setText(DemarcatedDescriptor.toDemarcatedString(dr.getAttributes()));
		
		value = dr.getSystemName();
		systemNameField.setText(Strings.isNotBlank(value) ? value : "");
		
		value = dr.getCommonName();
		commonNameField.setText(Strings.isNotBlank(value) ? value : "");
		
		value = dr.getComment();
		annotationTextArea.setText(Strings.isNotBlank(value) ? value : "");

		// A window without a persisted nutrient is a new entry, so it is marked user-defined and
		// every field stays editable.
		if (nutrient == null) {
			dr.setUserDefined(Boolean.TRUE);
		}

		// System-defined entries lock the descriptor, id, number, abbreviation, alternate, unit,
		// category and delete controls, while names, properties and the annotation remain
		// editable.
		boolean disabled = !dr.isUserDefined();
		descriptorDef.setDisable(disabled);
		idField.setDisable(disabled);
		numberField.setDisable(disabled);
		abbreviationField.setDisable(disabled);
		alternateField.setDisable(disabled);
		unitComboBox.setDisable(disabled);
		categoryComboBox.setDisable(disabled);
		deleteButton.setDisable(disabled);
		String statusText = dr.isUserDefined() ? "User-defined" : "System-defined";
		statusLabel.setText(statusText);
		
		flameOff();
		initialized = Boolean.TRUE;
	}
	
	private void clear() {
		initialized = Boolean.FALSE;
		
		descriptorDefController.setDescriptor("");
		unitComboBox.getSelectionModel().clearSelection();
		idField.setText("");
		numberField.setText("");
		abbreviationField.setText("");
		alternateField.setText("");
		categoryComboBox.getSelectionModel().clearSelection();
		propertiesComboBox.getSelectionModel().clearSelection();
		propertiesTextArea.setText("");
		systemNameField.setText("");
		commonNameField.setText("");
		annotationTextArea.setText("");
	}
	
	/**
	 * Opens the panel matching the selected keyword type and closes this one, unless the type is Nutrient.
	 * @param className a simple class name used to lookup a Keyword descendant
	 * @return Boolean success - always {@link Boolean#TRUE}
	 */
	private Boolean processType(String className) {
		Boolean success = Boolean.TRUE;
		if (Strings.isNotBlank(className)) {
			KeywordEnum e = KeywordEnum.get(className);
			switch (e) {
			case Food_c: 
				ControllerFood.launch(null);
				// The new panel is launched first, then this window closes through the event path,
				// which also marks its request for closure.
				close(new ActionEvent());
				break;
			case FoodUnit_c: 
				ControllerFoodUnit.launch(null);
				close(new ActionEvent());
				break;
			case Nutrient_c: break; // do nothing;
			default: 
				ControllerKeyword.launch(KeywordEnum.getClazz(className), null);
				close(new ActionEvent());
			}
		}
		
		return success;
	}

	private static void addEventHandlersStatic() {
		Lighthouse lh = Lighthouse.getInstance();
        // Nutrient and general keyword events share one handler, which is registered once for the
        // class and not per window.
        lh.addEventHandler(AppEvent.NUTRIENT_EVENT_TYPE, nutrientEventHandler);
        lh.addEventHandler(AppEvent.KEYWORD_EVENT_TYPE, nutrientEventHandler);
	}

	@Override
	public void addEventHandlers() {
	}

	@Override
	public void removeEventHandlers() {
		// do nothing
	}
	
	private static EventHandler<AppEvent> nutrientEventHandler = event -> {
        ControllerNutrient.processEventStatic(event);
    };

    /**
     * Skips events already marked processed for nutrients. Otherwise it resolves each stocked
     * object to its open controller by instance name and lets each one handle the event, and it
     * logs the event type if no controller marked it processed.
     */
    private static void processEventStatic(AppEvent e) {
		EventType<? extends Event> eventType = e.getEventType();
		if (!e.isProcessed(ControllerEnum.Nutrient_c)) {
			for (NutrientCoIf m : stock.getManaged()) {
				ControllerNutrient c = getController(m);
				if (c != null) {
					c.processEvent(e);
				}
			}
			
			if (!e.isProcessed(ControllerEnum.Nutrient_c) && logger_c.isDebugEnabled()) {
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
				ms.stream().filter(m -> m instanceof Nutrient).forEach(m -> addData(m));
				e.setProcessed(ControllerEnum.Nutrient_c, true);
				break;
			case KeywordChanged_c:
				ms.stream().filter(m -> m instanceof Nutrient).forEach(m -> updateData((Object) m));
				e.setProcessed(ControllerEnum.Nutrient_c, true);
				break;
			case KeywordRemoved_c:
				ms.stream().filter(m -> m instanceof NutrientCoIf).forEach(m -> removeData((Object) m));
				e.setProcessed(ControllerEnum.Nutrient_c, true);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public <M> Boolean addData(M m) {
		return Boolean.TRUE;
	}

	@Override
	public <M> Boolean updateData(M m) {
		return Boolean.TRUE;
	}

	/**
	 * Only a persisted entry with a live request is matched. The removed object's descriptor is
	 * compared with the request's old descriptor, the same value createInstanceName uses, and on a
	 * match the window resets and closes.
	 */
	@Override
	public <M> Boolean removeData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof NutrientCoIf fIf) {
			if (fIf != null && nutrient != null && dr != null) {
				String oldDescriptor = dr.getOldDescriptor();
				if (fIf.getDescriptor().equals(oldDescriptor)) {
					reset();
					close();
					success = Boolean.TRUE;
				}
			}
		}
		
		return success;
	}
	
	@Override
	public Boolean updateData(WorkOrder wo) {
		return Boolean.TRUE;
	}

	/**
	 * Listens on each text field's focused property; the first Boolean is the old focus value, so
	 * it is true exactly when the field loses focus. The field is recovered as the property's
	 * bean, its text is stripped, and the request is updated only if the value differs. For
	 * example, with oid 42, "42" changes nothing while "43" stores 43 and calls moChanged.
	 */
	private void processFieldChange(ObservableValue<? extends Boolean> observable, Boolean lostFocus, Boolean hasFocus) {
		if (lostFocus && dr != null)  {
			LanguageReference lr = LanguageReference.getInstance();
			TextField tf = (TextField) ((ReadOnlyBooleanProperty) observable).getBean();
			String text = tf.getText().strip();
			if (text != null) {
				if (tf.equals(idField) && Strings.isNotBlank(text)) {
					if (! text.equals(String.valueOf(dr.getOid()))) {
						// Integer.valueOf accepts only decimal integer text, and a blank id field
						// is ignored rather than stored.
						dr.setOid(Integer.valueOf(text));
						moChanged();
					}
				} else if (tf.equals(numberField)) {
					if (! text.equals(dr.getNutrientNumber())) {
						dr.setNutrientNumber(text);
						moChanged();
					}
				} else if (tf.equals(abbreviationField)) {
					// Abbreviation and alternate are scrubbed with case kept before the
					// comparison, so the scrubbed form is what gets stored.
					text = lr.scrub(text, LanguageReference.CaseEnum.keep_c);
					if (! text.equals(dr.getAbbreviation())) {
						dr.setAbbreviation(text);
						moChanged();
					}
				} else if (tf.equals(alternateField)) {
					text = lr.scrub(text, LanguageReference.CaseEnum.keep_c);
					if (! text.equals(dr.getAlternate())) {
						dr.setAlternate(text);
						moChanged();
					}
				} else if (tf.equals(systemNameField)) {
					if (! text.equals(dr.getSystemName())) {
						dr.setSystemName(text);
						moChanged();
					}
				} else if (tf.equals(commonNameField)) {
					if (! text.equals(dr.getCommonName())) {
						dr.setCommonName(text);
						moChanged();
					}
				} else {
					if (logger_c.isErrorEnabled()) {
						logger_c.error("Unable to process unknown field = {}", tf);
					}
				}
			}
		}
	}
	
	private void processAreaChange(ObservableValue<? extends Boolean> observable, Boolean lostFocus, Boolean hasFocus) {
		if (lostFocus) {
			captureComment();
		}
	}

	/**
	 * In the annotation area, Enter captures the comment, and Tab strips tab characters and moves
	 * focus backward with Shift or forward without it. The properties area is covered further
	 * down.
	 */
	private void processAreaKeyEvent(KeyEvent event) {
		KeyCode key = event.getCode();
		TextArea textArea = (TextArea) event.getSource();
		if (textArea == annotationTextArea) {
			switch (key) {
				case ENTER:
					captureComment();
					break;
				case TAB:
					textArea.setText(textArea.getText().replaceAll(String.valueOf((char)key.getCode()),""));
					if (event.isShiftDown()) {
						focusOnPrevious(textArea);
					} else {
						focusOnNext(textArea);
					}
				// Tab falls through into this empty default, and every key in the annotation area
				// is then consumed.
				default:
			}
			event.consume();
		} else if (textArea == propertiesTextArea) {
			// DELETE and BACK_SPACE re-parse the remaining text into attributes split on "; " with
			// capitalisation. Any other key restores the stored attributes, so typing cannot
			// change them; only deletions and the properties combo can.
			switch (key) {
				case DELETE:
				case BACK_SPACE:
					LanguageReference lr = LanguageReference.getInstance();
					boolean ignore = false;
					String oldText = "";
					String remainingText = textArea.getText();
					if (key == KeyCode.DELETE) {
						oldText = DemarcatedDescriptor.toDemarcatedString(dr.getAttributes());
						// Undoes a Delete that removed only the first character: with stored
						// "Iron; Zinc" and remaining "ron; Zinc", the stored text is put back and
						// the attributes stay as they are.
						if (oldText.length() > 1 && oldText.substring(1).equals(remainingText)) {
							ignore = true;
						}
					}
					if (ignore) {
						textArea.clear();
						textArea.setText(oldText);
					} else {
						// Attributes are rebuilt from scratch, so a removed property disappears
						// and the set keeps the order of the remaining words.
						dr.clearAttributes();
						String text = remainingText.strip();
						LinkedHashSet<String> properties = lr.getWordsPerDelineator(text, "; ", LanguageReference.CaseEnum.capitalize_c);
						properties.forEach(t -> {
							dr.addAttribute(t);
						});
						textArea.setText(text);
						moChanged();
					}
					break;
				default:
					textArea.setText(DemarcatedDescriptor.toDemarcatedString(dr.getAttributes()));
					if (key == KeyCode.TAB) {
						if (event.isShiftDown()) {
							focusOnPrevious(textArea);
						} else {
							focusOnNext(textArea);
						}
					}
			}
			event.consume();
		}
	}

	/**
	 * Stores the stripped annotation only when it differs from the request's comment, so leaving
	 * the area unchanged marks nothing.
	 */
	private void captureComment() {
		String comment = annotationTextArea.getText();
		if (comment != null && dr != null) {
			comment = comment.strip();
			if (! comment.equals(dr.getComment())) {
				dr.setComment(comment);
				moChanged();
			}
		}
	}
	
	/**
	 * Returns true when there is no request. A non-blank category is stored even if unchanged. A
	 * unit is stored only if it differs and FoodUnit.get finds it, with a blank selection mapped
	 * to "UNITLESS" first, while an unknown unit logs an error and returns false. Any other combo
	 * also returns false.
	 */
	private Boolean processComboBoxSelection(SearchableComboBox<?> comboBox, String selected) {
		Boolean success = Boolean.TRUE;
		if (dr != null) {
			if (comboBox == categoryComboBox) {
				if (Strings.isNotBlank(selected)) {
					dr.setCategoryDescriptor(selected);
					moChanged();
				}
			} else if (comboBox == unitComboBox) {
				if (selected != null && ! selected.equals(dr.getUnitName())) {
					if (Strings.isBlank(selected)) selected = "UNITLESS";
					FoodUnit fu = FoodUnit.get(selected);
					if (fu != null) {
						dr.setUnitName(selected);
						moChanged();
					} else {
						success = Boolean.FALSE;
						if (logger_c.isErrorEnabled()) {
							logger_c.error("Unable to lookup FoodUnit for unitName = {}", selected);
						}
					}
				}
			} else {
				success = Boolean.FALSE;
			}
		}
		
		return success;
	}

	/**
	 * The combo is editable, so the selection may be typed text. It is scrubbed, added as an
	 * attribute, shown again in the text area and marked as a change.
	 */
	private void processPropertiesCbSelection(ActionEvent event) {
		Object source = event.getSource();
        if (dr != null && source instanceof ComboBox && source == propertiesComboBox) {
        	@SuppressWarnings("unchecked")
        	ComboBox<String> cb = (ComboBox<String>) source;
        	String selected = cb.getSelectionModel().getSelectedItem();
        	if (selected != null) {
    			LanguageReference lr = LanguageReference.getInstance();
    			String propertyDescriptor = lr.scrub(selected, LanguageReference.CaseEnum.keep_c);
    			if (!propertyDescriptor.isBlank()) {
    				dr.addAttribute(propertyDescriptor);
    				propertiesTextArea.setText(DemarcatedDescriptor.toDemarcatedString(dr.getAttributes()));
    	            
    				moChanged();
    				
    				if (!propertiesObservable.contains(propertyDescriptor)) {
    					// Clearing the selection and replacing the items would fire onAction
    					// again, so the handler is detached until the new property is added and
    					// the list is sorted in natural order.
    					propertiesComboBox.setOnAction(null); // temporarily disable event-handler
    					
    					propertiesComboBox.getSelectionModel().clearSelection();
    					propertiesObservable.add(propertyDescriptor);
    					propertiesObservable.sort(null);
    					propertiesComboBox.setItems(propertiesObservable);
    					
    					propertiesComboBox.setOnAction(this::processPropertiesCbSelection); // re-enable event-handler
    				}
    			}
        	}
        }
	}
	
	/**
	 * A Nutrient is named by its current descriptor, a NutrientData by its old descriptor, and
	 * anything else, including null, by a null descriptor.
	 */
	public static String createInstanceName(NutrientCoIf nIf) {
		String descriptor_c = nIf == null ? null : nIf instanceof Nutrient fu ? fu.getDescriptor() 
				: nIf instanceof NutrientData dr ? dr.getOldDescriptor() 
						: null;
		return ControllerIf.createInstanceName(resourceName(), descriptor_c);
	}
	
	public static String resourceName() {
		return ProvisionIf.getNutrientResourceName();
	}
	
	/**
	 * A blank descriptor, or a lookup that yields no nutrient, starts a fresh request. If a window
	 * with the same instance name is open, it is brought to the front. Otherwise the request is
	 * stocked, a stage is created at the offset for the new count, then shown and snapped into
	 * place.
	 */
	static void launch(String descriptor) {
		Nutrient n = Strings.isNotBlank(descriptor) ? Nutrient.get(descriptor) : null;
		NutrientData dr = n == null ? Nutrient.getInstance().createDataRequest() : (NutrientData) n.getDataRequest();
		String moDescriptor = dr.getDescriptor();
		String instanceName_c = ControllerIf.createInstanceName(resourceName(), moDescriptor);
		if (ResourceManager.isWindowActive(instanceName_c)) {
			ControllerIf.toFront(instanceName_c);
		} else {
			stock.addArtifact(instanceName_c, dr, moDescriptor);
			Integer instanceCount = stock.artifactCount();
			Double offset = stock.getOffset(instanceCount) + firstPanelOffset_c;
			Stage stage = ControllerIf.create(class_c, Nutrient.title_c, resourceName(), instanceName_c,
					ProvisionIf.getManagedObjectCssResourceName(), dr, offset);
			stage.show();
			stage.toFront();
			stock.snapLast(instanceCount, stage);
		}
    }
	
	/**
	 * Returns null for a null input; otherwise it casts whatever ResourceManager holds under the
	 * derived instance name.
	 */
	private static ControllerNutrient getController(NutrientCoIf nIf) {
		ControllerNutrient c = null;
		if (nIf != null) {
			String instanceName_c = createInstanceName(nIf);
			if (instanceName_c != null) {
				c = (ControllerNutrient) ResourceManager.getController(instanceName_c);
			}
		}
		
		return c;
	}
	
	@Override
	public Logger getLogger() {
		return logger_c;
	}
	
	@Override
	public Parent getRoot() {
		return nutrientRootPane;
	}

	@Override
	public String getHelpReference() {
		// Anchor passed to ControllerHelp.launch by help.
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

	@Override
	public DbVertex getMo() {
		return nutrient;
	}

	@Override
	public void setMo(DbVertex mo) {
		setUserData(mo);
	}

	@Override
	public String getMoTitle() {
		return Nutrient.title_c;
	}

	@Override
	public EventType<AppEvent> getMoDescriptorChangedEvent() {
		// Descriptor changes are announced with the general keyword event and not with a
		// nutrient-specific one.
		return AppEvent.KEYWORD_DESCRIPTOR_CHANGED;
	}

	@Override
	public void moChanged() {
		// Ignored until the form is loaded; after that every accepted edit sets the request's
		// changed flag and calls flameOn.
		if (initialized) {
			dr.setChanged(Boolean.TRUE);
			flameOn();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <D extends MoData> D getMoDataRequest() {
		return (D) dr;
	}

	@Override
	public Boolean isMoChanged() {
		return dr != null && dr.isChanged();
	}
	
	@Override
	public Boolean isMoValid(Boolean notify) {
		// No request means invalid, and an unchanged request is valid without running its own
		// validation; only a changed request is checked, with notify passed through.
		Boolean valid = false;
		if (dr != null) {
			if (dr.isChanged()) {
				valid = dr.isValid(notify);
			} else {
				valid = Boolean.TRUE;
			}
		}
		return valid;
	}

	@Override
	@FXML
	public void createMo(ActionEvent event) {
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
		// A successful save resets and closes the window, while a failed save with pending changes
		// calls enflame and leaves the window open.
		Boolean success = saveKeyword();
		if (success) {
			reset();
			close();
		} else if (isMoChanged()) {
			enflame();
		}
	}
	
	/**
	 * A persisted entry is discarded only when it is user-defined, and the window closes only if
	 * discard returns true, so a system-defined one stays open. A new entry is just marked for
	 * deletion and closed.
	 */
	private void deleteKeyword() {
		boolean resident = false;
		if (nutrient != null) {
			resident = true;
			if (nutrient.isUserDefined()) {
				if (nutrient.discard()) {
					reset();
					close();
				}
			}
		} 
		
		if (!resident) {
			dr.setMarkedForDeletion(Boolean.TRUE);
			close();
		}
	}

	@Override
	@FXML
	public void close(Event event) {
		try {
			// The event is consumed and the request marked for closure before the shared close
			// path runs.
			event.consume();
			if (dr != null) {
				dr.setMarkedForClosure(Boolean.TRUE);
			}
			close();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}
	
	/** Saves or rolls back pending changes, then removes this instance before calling reset.
	 * If no instances remain, resets the placement of the static stock.
	 */
	@Override
	public void close() {
		Boolean saveable = isMoSaveable(Boolean.FALSE, Boolean.FALSE);
		if (saveable) {
			saveMo(new ActionEvent());
		} else {
			rollback();
		}

		// The instance name is read before reset clears the request, and the window leaves both
		// ResourceManager and the Stock before its stage is closed.
		String instanceName = getInstanceName();
		ResourceManager.removeWindow(instanceName);
		stock.removeArtifact(instanceName);
		if (stock.artifactCount() == 0) {
			stock.resetLast();
		}
		
		reset();
		closeStage();
	}
}
