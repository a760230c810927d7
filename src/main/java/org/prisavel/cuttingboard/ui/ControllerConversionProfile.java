/*
 * Runs a JavaFX window for editing one conversion profile, and keeps a record of every such window
 * that is open. On the static side, launch builds or reuses a ConversionProfileData, opens one
 * stage per instance name (or brings the existing one to the front), and records it in the shared
 * stock; processEventStatic passes keyword and profile events from the Lighthouse to the
 * controller of each recorded window. On the instance side, setUserData fills profile and dr, and
 * initialize defers its wiring with Platform.runLater, reading dr inside that task, so dr must be
 * set before the task runs. User edits (adding an amount, choosing an attribute, copying another
 * profile's amounts, deleting text, editing the source) write into dr and call moChanged. close
 * either saves or rolls back, then unregisters the window, drops its stock entry and resets the
 * controller.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.ConversionProfileData;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.ConversionProfileCoIf;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.Attribute;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.ui.artifact.Stock;
import org.prisavel.cuttingboard.ui.definitions.ControllerAmountDef;
import org.prisavel.cuttingboard.ui.definitions.ControllerAttributesDef;
import org.prisavel.cuttingboard.ui.definitions.ControllerDescriptorDef;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerManagedObjectIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.ManagedIdEnum;
import org.prisavel.cuttingboard.ui.utility.SuperComboBox;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class manages the panel used to edit a Conversion Profile.
 */
public class ControllerConversionProfile implements ControllerIf, ControllerEventReceiverIf, ControllerManagedObjectIf {

	/**
	 * Resolves to this class without naming it; it feeds the logger, the title and the stage
	 * created in launch.
	 */
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	public static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
	/**
	 * Derived from the title and passed to attributeController.initialize as the attribute combo
	 * box id.
	 */
	private static final String attributesComboBoxId_c = title_c + ".Unit.Attributes";
	
	// ================= BEGIN private static members ==================
	protected static final String selectProfilePromptText_c = "Select Profile";
	protected static final String addConversionProfileLabel_c = "Add Conversion Profile";
	/**
	 * Added to the stock offset of each window opened by launch.
	 */
	public static final Double firstPanelOffset_c = 250D;
	/**
	 * Shared by all instances and keyed by instance name; processEventStatic walks its managed
	 * objects, launch adds entries and close removes them.
	 */
	protected static Stock<ConversionProfileCoIf, String, Object> stock = new Stock<>();
	
	// The default button and its previous style.
	private final ObjectProperty<Button> defaultButton_c;
	private final StringProperty defaultButtonStyle_c;
	@Override
	public ObjectProperty<Button> defaultButtonProperty() { return defaultButton_c; }
	@Override
	public StringProperty defaultButtonPreviousStyleProperty() { return defaultButtonStyle_c; }
// ============= END private static members ==================

// ============= BEGIN instance members =================
	private Boolean initialized;
	/**
	 * profile and dr are kept as a pair: setUserData derives either one from the other, and reset
	 * clears both.
	 */
	private ConversionProfile profile;
	private ConversionProfileData dr;
	
	// Controllers of the Descriptor, Amount and Attributes panels.
	ControllerDescriptorDef  descriptorDefController;
	ControllerAmountDef      amountController;
	ControllerAttributesDef  attributeController;
	/**
	 * Built in initialize around processCpCbSelection; its history is reset after every accepted
	 * deletion in a text area.
	 */
	protected EventHandlerScb<ActionEvent> eventHandlerCp;
	/**
	 * Filled only by the processAmountChange callback and read by processAddAmount; while the
	 * quantity is null, adding an amount fails with an incomplete-amount alert.
	 */
	Float  lastSelectedQuantity;
	String lastSelectedUnitName;

// ============= BEGIN FXML fields ===========================
//	 Root
	@Override
	public Logger getLogger() { return logger_c; }
	
	@FXML private Parent     conversionProfileRootPane;
	@Override
	public Parent  getRoot() { return conversionProfileRootPane; }

//	Menu
	@FXML private Menu       conversionProfileMenu;
	@FXML private MenuItem   saveMenuItem;
	@FXML private MenuItem   deleteMenuItem;
	@FXML private MenuItem   newMenuItem;
	@FXML private MenuItem   closeMenuItem;
	@FXML private MenuItem   helpMenuItem;
	
//	 Toolbar
	@FXML private Button     newButton;
	@FXML private Button     saveButton;
	@FXML private Button     deleteButton;

//	 Profile Setup
	@FXML private AnchorPane    profilePane;
	@FXML protected AnchorPane     descriptorDef;
	@FXML private Label         amountsLabel;
	@FXML private Button        addAmountButton;
	@FXML private AnchorPane    amountDefPane;
	@FXML private AnchorPane    attributesDefPane;
	@FXML private SuperComboBox<String> conversionProfileComboBox;
	@FXML private TextArea      conversionsTextArea;
	@FXML private TextField     sourceTextField;

	
	// ============= END FXML fields ===========================

	public AnchorPane getComboBoxPane() { return profilePane; }

	/**
	 * dr is not assigned here and stays null until setUserData supplies it.
	 */
	public ControllerConversionProfile() {
		super();
		initialized = false;
		defaultButton_c = new SimpleObjectProperty<>();
		defaultButtonStyle_c = new SimpleStringProperty();
		profile = null;
		descriptorDefController = null;
		amountController = null;
		attributeController = null;
		eventHandlerCp = null;
		lastSelectedQuantity = null;
		lastSelectedUnitName = null;
		setDefaultButtonPreviousStyle(null);
	}
	
	@Override
	public void setUserData(Object data) {
		// A ConversionProfile supplies dr through getDataRequest, and a ConversionProfileData
		// supplies profile through getManaged. Any other non-null type is ignored and leaves the
		// current state unchanged.
		if (data == null) { reset(); }
		else if (data instanceof ConversionProfile) { 
			profile = (ConversionProfile) data;
			dr = (ConversionProfileData) profile.getDataRequest();
		} else if (data instanceof ConversionProfileData) {
			dr = (ConversionProfileData) data;
			profile = (ConversionProfile) dr.getManaged();
		}
	}
	
	// The sub-controllers are stored as user data of their panes.
	public ControllerDescriptorDef getControllerDescriptorDef() { return (ControllerDescriptorDef) descriptorDef.getUserData(); }
	public ControllerAmountDef getAmountController() { return (ControllerAmountDef) amountDefPane.getUserData(); }
	public ControllerAttributesDef getAttributeController() { return (ControllerAttributesDef) attributesDefPane.getUserData(); }
	
	/**
	 * Each release is guarded by a null check, so reset can run again on an already cleared
	 * controller. attributeController is kept, while descriptorDefController and amountController
	 * are dropped.
	 */
	private void reset() {
		if (profile != null) { profile.discardDataRequest(); }
		descriptorDefController = null;
		if (amountController != null) {
			amountController.close();
			amountController = null;
		}
		profile = null;
		dr = null;
		setDefaultButtonPreviousStyle(null);
	}
	
	/**
	 * Per-instance addEventHandlers is empty, so events reach the open windows only through the
	 * static handler registered here.
	 */
	public static void initializeStatic() {
		addEventHandlersStatic();
	}
	
	/**
	 * Called by the FXMLLoader after the FXML fields have been injected.
	 */
	@FXML public void initialize() {
	   // The body runs on a later FX pulse. initialized becomes true only at its end, so any
	   // moChanged call made earlier, including one from initializeProfile, does not mark dr as
	   // changed.
	   Platform.runLater(() -> {
		   if (logger_c.isDebugEnabled()) { logger_c.debug("Initializing ..."); }
		   
		   descriptorDefController = getControllerDescriptorDef();
		   descriptorDefController.register(this, dr);
		   
		   newButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())));
		   newButton.setTooltip(new Tooltip("New Conversion Profile")); 
		   saveButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.SAVE.getDescription())));
		   saveButton.setTooltip(new Tooltip("Save Conversion Profile"));
		   setDefaultButton(saveButton);
		   deleteButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.TRASH.getDescription())));
		   deleteButton.setTooltip(new Tooltip("Delete Conversion Profile"));		   
		   
		   amountController = getAmountController();
		   // Amount selections are only cached by processAmountChange; nothing is added until the
		   // add-amount button fires.
		   amountController.initialize(title_c + ".Unit", ManagedIdEnum.foodUnitId_c, this::processAmountChange, Boolean.TRUE);
		   
		   attributeController = getAttributeController();
		   attributeController.setAttributesLabel("");
		   // Key events in the attributes text area, whose entries are separated by "; ", go to
		   // the same handler as the conversions area, which tells the two apart by identity.
		   attributeController.setAttributeTextAreaListener("; ", this::processTextAreaKeyEvent);
		   attributeController.initialize(attributesComboBoxId_c, ManagedIdEnum.attributeId_c, this::processAttributeSelection, Boolean.TRUE);
		   
		   conversionProfileComboBox.setTooltip(conversionsCopySyntaxTooltip_c);
		   // Choosing a profile in this combo box copies that profile's amounts into dr through
		   // processCpCbSelection.
		   eventHandlerCp = new EventHandlerScb<>(logger_c, this::processCpCbSelection, Boolean.TRUE);
			conversionProfileComboBox.initialize(title_c, ManagedIdEnum.conversionProfileId_c, eventHandlerCp);

			ControllerIf.addTextAreaHighlighter(conversionsTextArea, " == ", this::processTextAreaKeyEvent, logger_c);
			// The listener acts on focus changes, so the source is committed when the field loses
			// focus, not on each keystroke.
			sourceTextField.focusedProperty().addListener(this::processSourceInput);
					   
			// Runs before initialized is set, and ends with dr.setChanged(false), so loaded values
			// never count as user edits.
			initializeProfile();
			initialized = true;
	   });
	}
	
	/**
	 * Copies the descriptor, the demarcated amounts, the source and the attributes from dr into
	 * their controls.
	 */
	private void initializeProfile() {
		setDefaultButtonPreviousStyle(null);
		
		String descriptor = dr.getDescriptor();
		descriptorDefController.setDescriptor(descriptor);
		
		conversionsTextArea.setText(dr.getAmountsDemarcated());
		
		sourceTextField.setText(dr.getSource());

		attributeController.setAttributesText(dr.getAttributes());
		
		dr.setChanged(false);
	}
	
	// ============ BEGIN event handling ===========================
	private static void addEventHandlersStatic() {
		Lighthouse lh = Lighthouse.getInstance();
		lh.addEventHandler(AppEvent.KEYWORD_EVENT_TYPE, profileEventHandler);
		lh.addEventHandler(AppEvent.PROFILE_EVENT_TYPE, profileEventHandler);
	}
	@Override
	public void addEventHandlers() { }
	@Override
	public void removeEventHandlers() { }
	/**
	 * Being a static field, it is set during class initialization, before initializeStatic can
	 * register it.
	 */
	private static EventHandler<AppEvent> profileEventHandler = ControllerConversionProfile::processEventStatic;
	private static void processEventStatic(AppEvent e) {
		EventType<? extends Event> eventType = e.getEventType();
		// The processed flag is checked once, before the loop, so every open window still receives
		// the event after the first marks it processed. getController returns null for managed
		// objects without a live window, and those are skipped.
		if (!e.isProcessed(ControllerEnum.ConversionProfile_c)) {
			for (ConversionProfileCoIf m : stock.getManaged()) {
				ControllerConversionProfile c = getController(m);
				if (c != null) { c.processEvent(e); }
			}
			if (!e.isProcessed(ControllerEnum.ConversionProfile_c) && logger_c.isDebugEnabled()) { logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType)); }
		}
	}
	@Override
	public void processEvent(AppEvent e) {
		EventType<? extends Event> eventType = e.getEventType();
		// Events without a collection are ignored, and so is any event type that falls to the
		// default branch.
		Collection<?> ms = e.getCollection();
		if (ms != null) { 
			AppEventEnum type = AppEventEnum.get(eventType.getName());
			switch (type) {
			// Only FoodUnit and Attribute keywords reach removeData. The event is marked processed
			// even when no element matched.
			case KeywordRemoved_c: {
				ms.stream()
					.filter(m -> (m instanceof FoodUnit || m instanceof Attribute))
					.forEach(m -> removeData(m))
					; 
				e.setProcessed(ControllerEnum.ConversionProfile_c, true);
			} break;
			// addData and updateData change nothing and return true, so this branch and the next
			// only mark the event as processed.
			case ProfileAdded_c: {
				ms.stream()
					.filter(m -> m instanceof ConversionProfile)
					.forEach(m -> addData(m))
					; 
				e.setProcessed(ControllerEnum.ConversionProfile_c, true);
			} break;
			case ProfileChanged_c: {
				ms.stream()
					.filter(m -> m instanceof ConversionProfile)
					.forEach(m -> updateData(m))
					; 
				e.setProcessed(ControllerEnum.ConversionProfile_c, true);
			} break;
			// removeData closes this window only when the removed profile's descriptor matches
			// this window's old descriptor.
			case ProfileRemoved_c: {
				ms.stream()
					.filter(m -> m instanceof ConversionProfileCoIf)
					.forEach(m -> removeData(m))
					; 
				e.setProcessed(ControllerEnum.ConversionProfile_c, true);
			} break;
			default: {
				// Nothing
			} break;
			}
		}
	}
	@Override
	public <M> Boolean addData(M m) {
		// Nothing
		return true;
	}
	@Override
	public <M> Boolean updateData(M m) {
		// Nothing
		return true;
	}
	@Override
	public <M> Boolean removeData(M m) {
		// Success is reported for a matching profile removal and for an Attribute removal with dr
		// present. A FoodUnit removal always returns false and does not call moChanged.
		Boolean success = false;
		if (m instanceof ConversionProfileCoIf && profile != null) {
			ConversionProfileCoIf cpIf = (ConversionProfileCoIf) m;
			if (dr != null) {
				String oldDescriptor = dr.getOldDescriptor();
				// Compared with dr.getOldDescriptor(), the same value createInstanceName uses when
				// naming a window for a ConversionProfileData.
				if (cpIf.getDescriptor().equals(oldDescriptor)) {
					reset();
					close();
					success = true;
				}
			}
		} else if (m instanceof FoodUnit) {
			FoodUnit fu = (FoodUnit) m;
			if (dr != null) {
				Set<AmountComponents> purgedAmounts = dr.purgeAmount(fu.getDescriptor());
				// The text area is rewritten only when purgeAmount returns a set.
				if (purgedAmounts != null) {
					dr.setAmounts(purgedAmounts);
					conversionsTextArea.setText(dr.getAmountsDemarcated());
				}
			}
		} else if (m instanceof Attribute) {
			Attribute a = (Attribute) m;
			if (dr != null) {
				dr.removeAttribute(a.getDescriptor());
				attributeController.setAttributesText(dr.getAttributes());
				moChanged();
				success = true;
			}
		}
		return success;
	}
   @Override
   public Boolean updateData(WorkOrder wo) {
		// Nothing
	   return true;
   }	
    // ============ END event handling ===========================


	// ============ BEGIN action methods ===========================

   private void processSourceInput(ObservableValue<? extends Boolean> observable, Boolean lostFocus, Boolean hasFocus) {
		// In a JavaFX change listener the second argument is the old value, so true here means
		// focus has just been lost. Blank text is not written, so clearing the field leaves the
		// source in dr unchanged.
		if (lostFocus) {
			String source = sourceTextField.getText();
			if (Strings.isNotBlank(source)) {
				dr.setSource(source.strip());
				moChanged();
			}
		}
	}

	/**
	 * Always returns true; it only remembers the latest quantity and unit name for
	 * processAddAmount.
	 */
	private Boolean processAmountChange(Float selectedQuantity, String selectedUnitName) {
		lastSelectedQuantity = selectedQuantity;
		lastSelectedUnitName = selectedUnitName;
		return true;
	}

	@FXML
	public void processAddAmount(ActionEvent event) {
		try {
			Boolean valid = true;
			if (lastSelectedQuantity != null) {
				Float quantity = lastSelectedQuantity;
				String unitName = lastSelectedUnitName;
				if (Strings.isBlank(unitName)) { unitName = "UNITLESS"; }
				LinkedHashSet<String> newAttributes = attributeController.getAttributeSet();
				AmountComponents newAc = new AmountComponents(quantity, unitName, newAttributes);
				// A duplicate raises a unit-reuse error alert and leaves dr untouched.
				boolean exists = newAc.exists(dr.getAmounts());
				if (!exists) {
					dr.addAmount(newAc);
					conversionsTextArea.setText(dr.getAmountsDemarcated());
					moChanged();
					amountController.clear();
					attributeController.clear();
					dr.clearAttributes();
				} else {
					String msg = MessageFormat.format(TextI18n.getString("ControllerProfile.UNIT_REUSE"), unitName);
					logger_c.debug(msg);
					UiUtility.issueUserAlert(msg, ConversionProfile.title_c, "Reuse of existing unit", Alert.AlertType.ERROR);
				}
			} else {
				valid = false;
			}
			// valid turns false only when no quantity has been selected; a duplicate has already
			// been reported above.
			if (!valid) {
				String msg = TextI18n.getString("ControllerCuttingBoard.INCOMPLETE_AMOUNT");
				logger_c.debug(msg);
				UiUtility.issueUserAlert(msg, ConversionProfile.title_c, "An amount component is missing", Alert.AlertType.ERROR);
			}
		} catch (Exception e) { Utility.logException(e); }
	}
	
   /**
    * Both areas can change only through deletion. DELETE or BACK_SPACE rebuilds dr from what
    * remains, while any other key restores the text from dr, discarding typed characters. Tab
    * moves the focus instead. Every event from a known area is consumed.
    */
   private void processTextAreaKeyEvent(KeyEvent event) {
	   TextArea textArea = (TextArea) event.getSource();
	   int taId = 0;
	   if (textArea == conversionsTextArea) { taId = 1; }
	   else if (textArea == attributeController.getAttributesTextArea()) { taId = 2; }
	   if (taId > 0) {
			KeyCode key = event.getCode();
			switch (key) {
			case DELETE: case BACK_SPACE:
				String oldText = (taId == 1) ? dr.getAmountsDemarcated()
									              : taId == 2 ? dr.getAttributesDemarcated()
									              : null;
				String remainingText = textArea.getText();
				boolean ignore = false;
				// A DELETE that removed only the leading character is undone.
				if (key == KeyCode.DELETE && oldText.length() > 1) {
					// Example: with "2 cup == 1 lb" stored in dr, a remaining text of " cup == 1
					// lb" matches substring(1), and the stored text is restored.
					if (oldText.substring(1).equals(remainingText)) { ignore = true; }
				}
				if (ignore) {
					textArea.clear();
					textArea.setText(oldText);
				} else {
					if (taId == 1) {
						// The remaining text is parsed back into a set of amounts, then rewritten
						// from dr, so the display always matches what was parsed.
						dr.setAmounts(UiUtility.getAmountsAsSet(remainingText));
						textArea.setText(dr.getAmountsDemarcated());
					}
					else if (taId == 2) {
						// For the attributes area the new set comes from
						// attributeController.getAttributeSet(), not from remainingText.
						LinkedHashSet<String> remainingAttributes = attributeController.getAttributeSet();
						dr.setAttributes(remainingAttributes);
						attributeController.setAttributesText(dr.getAttributes());
					}
					moChanged();
					eventHandlerCp.resetHistory();
				}
		    	break;
			default:
				if (taId == 1) {
					textArea.setText(dr.getAmountsDemarcated());
				}
				else if (taId == 2) {
					attributeController.setAttributesText(dr.getAttributes());
				}
		    	if (key == KeyCode.TAB) {
			    	if (event.isShiftDown()) { focusOnPrevious(textArea); } 
			    	else { focusOnNext(textArea); }
		    	}
			}
			event.consume();
	   } else {
		   if (logger_c.isErrorEnabled()) { logger_c.error("No logic implemented for textAreaName = {}; KeyEvent = {}", textArea.getId(), event); }
	   }
	}
   
	/**
	 * A profile that was never created (profile null) makes this a no-op. Otherwise the profile is
	 * discarded, committed and the window closed.
	 */
	private void deleteProfile() {
		if (profile != null) {
			profile.discard(false);
			commit();
			close();
		}
	}

	/**
	 * A null attribute returns false without logging. A missing dr is logged as an error and also
	 * returns false.
	 */
	public Boolean processAttributeSelection(Attribute attribute) {
		Boolean success = false;
		if (attribute != null) {
			if (dr != null) {
				dr.addAttribute(attribute.getDescriptor());
				attributeController.setAttributesText(dr.getAttributes());
				moChanged();
				success = true;
			} else {
				if (logger_c.isErrorEnabled()) { logger_c.error("No data request is available for the {}, when {}, {}, was selected", class_c.getSimpleName(), attribute.getClass().getSimpleName(), attribute); }
			}
		}
		return success;
	}
	
	/**
	 * Copies the chosen profile's equivalent amounts into dr as all or nothing. Any unit name
	 * already in dr, compared case-insensitively, stops the scan and raises an alert naming it.
	 * Example: dr holds "cup" and the chosen profile yields "gram", then "Cup"; "gram" is staged,
	 * the clash on "Cup" discards it, and nothing is added.
	 */
	private Boolean processCpCbSelection(String descriptor) {
		Boolean success = false;
		String unitAlreadyUsed = null;
		Collection<AmountComponents> cpAmounts = new ArrayList<>();
		if (Strings.isNotBlank(descriptor)) {
			ConversionProfile cp = ConversionProfile.get(descriptor);
			if (cp != null) {
				Iterator<AmountComponents> cpIt = cp.getEquivalentAmounts().iterator();
				while (cpIt.hasNext() && unitAlreadyUsed == null) {
					AmountComponents cpAmount = cpIt.next();
					Iterator<AmountComponents> drIt = dr.getAmounts().iterator();
					while (drIt.hasNext() && unitAlreadyUsed == null) {
						if (drIt.next().unitName().equalsIgnoreCase(cpAmount.unitName())) {
							unitAlreadyUsed = cpAmount.unitName();
						}
					}
					if (unitAlreadyUsed == null) {
						// Copied amounts carry no attributes; only the quantity and the unit name
						// are taken over.
						cpAmounts.add(new AmountComponents(cpAmount.quantity(), cpAmount.unitName(), null));
					}
				}
				if (unitAlreadyUsed == null) {
					dr.addAmounts(cpAmounts);
					conversionsTextArea.setText(dr.getAmountsDemarcated());
					moChanged();
					success = true;
				} else {
					String msg = MessageFormat.format(TextI18n.getString("ControllerProfile.UNIT_REUSE"), unitAlreadyUsed);
					logger_c.debug(msg);
					UiUtility.issueUserAlert(msg, ConversionProfile.title_c, "Reuse of existing unit", Alert.AlertType.ERROR);
				}
					
			}
		}
		return success;
	}
	
	// ========= END action methods ===================
	
	// =========== BEGIN ControllerManagedObjectIf interface ============================
	@Override
	public DbVertex getMo() { return profile; }
	@Override
	public void setMo(DbVertex mo) { profile = (ConversionProfile) mo; }
	@Override
	public String getMoTitle() { return "Conversion Profile"; }
	@Override
	public EventType<AppEvent> getMoDescriptorChangedEvent() { return AppEvent.PROFILE_DESCRIPTOR_CHANGED; };
	@Override
	public <D extends MoData> D getMoDataRequest() { return (D) dr; }
	@Override
	public DbVertex createMo() { 
		ConversionProfile cp = ConversionProfile.create(dr.getDescriptor());
		cp.setDataRequest(dr);
		return cp;
	}
	@Override
	public void moChanged() {
		// Before initialize has finished, changes are not recorded.
		if (initialized) {
			dr.setChanged(true);
			flameOn();
		}
	}
	@Override
	public Boolean isMoChanged() { return dr != null && dr.isChanged(); }
	@Override
	public Boolean isMoValid(Boolean notify) {
		Boolean valid = false;
		if (dr != null) {
			if (dr.isChanged()) {
				valid = dr.isValid(notify);
			} else {
				// Unchanged data is considered valid
				valid = true;
			}
		}
		return valid;
	}
	
	@Override @FXML
	public void createMo(ActionEvent event) {
		try {
			// The cast selects the launch(ConversionProfile) overload, which opens a window with a
			// fresh data request.
			launch((ConversionProfile) null);
		} catch (Exception e) { Utility.logException(e); }
	}

	@Override @FXML
	public void deleteMo(ActionEvent event) {
		try {
			deleteProfile();
		} catch (Exception e) { Utility.logException(e); }
	}

	@Override @FXML
	public void editMo(ActionEvent event) {
		logger_c.debug(TextI18n.getString("Development.UNIMPLEMENTED"));
	}

	@Override @FXML
	public void saveMo(ActionEvent event) {
		try {
			// On success the controller is reset and closed. On failure the window stays open and
			// is flagged through enflame only if dr still holds changes.
			Boolean success = saveNonKeyword(true, false);
			if (success) {
				reset();
				close();
			} else if (isMoChanged()) {
				enflame();
			}
		} catch (Exception e) { Utility.logException(e); }
	}
	
	@Override @FXML
	public void close(Event event) {
		// Consuming the event stops its default handling, so close() alone decides how the window
		// shuts.
		event.consume();
		dr.setMarkedForClosure(true);
		close();
	}
	
	@Override
	public void close() {
		// Unsaved data is saved when it is saveable and rolled back otherwise. After that the
		// window is unregistered and its stock entry removed, and the stock's last position is
		// reset once no windows remain.
		Boolean saveable = isMoSaveable(false, false);
      if (saveable) {
      	saveMo(null);
      } else {
      	rollback();
      }
      String instanceName = getInstanceName();
      ResourceManager.removeWindow(instanceName);
  		stock.removeArtifact(instanceName);
  		if (stock.artifactCount() == 0) { stock.resetLast(); }
      reset();
      closeStage();
	}
	// =========== END ControllerManagedObjectIf interface ============================
	
	// ====== BEGIN ControllerIf ===============
	@Override
	public String getHelpReference() {
		return "#Conversion Profile Panel";
	}
	
	@Override
	public String getResourceName() { return resourceName(); }

	@Override @FXML
	public void help(ActionEvent event) { ControllerHelp.launch(getHelpReference()); }
	
	public static String createInstanceName(ConversionProfileCoIf cpIf) {
		// A ConversionProfile is named by its current descriptor and a ConversionProfileData by
		// its old descriptor. Null or any other implementation passes a null descriptor.
		String descriptor_c = (cpIf == null) ? null 
					: (cpIf instanceof ConversionProfile) ? ((ConversionProfile) cpIf).getDescriptor()
					: (cpIf instanceof ConversionProfileData) ? ((ConversionProfileData) cpIf).getOldDescriptor()
					: null;
		return ControllerIf.createInstanceName(resourceName(), descriptor_c);
	}
	
	static String resourceName() { return ProvisionIf.getConversionProfileResourceName(); }
	
	static void launch(String descriptor) {
		// A blank descriptor, which includes null, creates a data request for a new profile.
		ConversionProfileData dr = Strings.isBlank(descriptor) ? ConversionProfile.createDataRequest(null) : ConversionProfile.createDataRequest(descriptor);
		launch(dr);
	}
	static void launch(ConversionProfile profile) {
		// An existing profile reuses its own data request, so the window edits that request in
		// place.
		ConversionProfileData dr = (profile == null) ? ConversionProfile.createDataRequest(null)
                                                    : (ConversionProfileData) profile.getDataRequest();
		launch(dr);
	}
	
	/**
	 * At most one window exists per instance name built from dr.getDescriptor(); asking again only
	 * brings it to the front. A new window is placed at stock.getOffset(count) + 250, so the
	 * second window uses getOffset(2) + 250.
	 */
	private static void launch(ConversionProfileData dr) { 
		Stage stage = null;
		String descriptor = dr.getDescriptor();
		String instanceName_c = ControllerIf.createInstanceName(resourceName(), descriptor);
		if (!ResourceManager.isWindowActive(instanceName_c)) {
			stock.addArtifact(instanceName_c, dr, descriptor);
			Integer instanceCount = stock.artifactCount();
			Double offset = stock.getOffset(instanceCount) + firstPanelOffset_c;
			stage = ControllerIf.create(class_c, ConversionProfile.title_c, resourceName(), instanceName_c, null, dr, offset);
			stage.show();
			stock.snapLast(instanceCount, stage);
		} else {
			ControllerIf.toFront(instanceName_c);
		}
	}
	
	
	/**
	 * Returns null for null input or when no controller is registered under the derived instance
	 * name.
	 */
	public static ControllerConversionProfile getController(ConversionProfileCoIf cpIf) {
		ControllerConversionProfile c = null;
		if (cpIf != null) {
			String instanceName_c = createInstanceName(cpIf);
			if (instanceName_c != null) {
				c = (ControllerConversionProfile) ResourceManager.getController(instanceName_c);
			}
		}
		return c;
	}
	// ====== END ControllerIf ===============	
	
}
