/*
 * Runs one JavaFX window per nutrition profile, where the user edits the descriptor, the
 * equivalent portions and the nutrient amounts, then saves, deletes or closes. Each window holds
 * the profile and its data request, and does its editing through three nested controllers that it
 * fetches from the user data of embedded panes. The static side shares a Stock of open windows
 * with every instance and hosts one event handler on the Lighthouse. That handler hands keyword
 * and profile events to each open window's instance handler. New windows must be opened through
 * launch, which keys each window by an instance name built from the descriptor and brings an
 * existing window to the front instead of opening a duplicate.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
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
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.contexts.requests.NutritionData;
import org.prisavel.cuttingboard.contexts.requests.NutritionProfileData;
import org.prisavel.cuttingboard.contexts.view.NutrientLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionProfileCoIf;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.nutrition.NrIf;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.ui.artifact.Stock;
import org.prisavel.cuttingboard.ui.definitions.ControllerAmountDef;
import org.prisavel.cuttingboard.ui.definitions.ControllerDescriptorDef;
import org.prisavel.cuttingboard.ui.definitions.ControllerNutritionDef;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerManagedObjectIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.ui.utility.ManagedIdEnum;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerNutritionProfile implements ControllerIf, ControllerEventReceiverIf, ControllerManagedObjectIf{
    /**
     * Resolved through MethodHandles, so it always names this class; it feeds the logger, the
     * window title and the stage creation in launch.
     */
    private static final Class<?>   class_c = MethodHandles.lookup().lookupClass();
    //------------------------------- Logger  ----------------------------------
    private static final Logger     logger_c = LoggerFactory.getLogger(class_c);
    //------------------------------- Logger getter ---------------------------
    @Override
    public Logger getLogger() {
        return logger_c;
    }
    //------------------------------- Root getter -----------------------------
    @Override
    public Parent getRoot() {
        return nutritionProfileRootPane;
    }

    //------------------------------- Constants  -------------------------------
    private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
    /**
     * Placed back on the portion descriptor field whenever that field is cleared or a portion is
     * rejected as incomplete.
     */
    private static final String selectDescriptorPromptText_c = "Add unique portion descriptor";
    /**
     * Added to the offset that the stock computes for each new window in launch.
     */
    public static final Double firstPanelOffset_c = 300d;

    /**
     * Static, so every open profile window shares it: launch and close add and remove entries
     * keyed by instance name, and processEventStatic walks its managed entries to find controllers
     * for events.
     */
    protected static Stock<NutritionProfileCoIf, String, Object> stock = new Stock();

    /**
     * Stays FALSE until the deferred initialize body has finished, so moChanged ignores any
     * changes fired while the controls are being filled.
     */
    private Boolean initialized;
    //------------------------------- Default button handling ------------------
    private final ObjectProperty<Button> defaultButton_c = new SimpleObjectProperty<>();
    @Override
    public ObjectProperty<Button> defaultButtonProperty() {
        return defaultButton_c;
    }

    /**
     * Set to null in the constructor, in reset and in initializeProfile, so a stale style from an
     * earlier state is not carried over.
     */
    private final StringProperty defaultButtonPreviousStyle_c = new SimpleStringProperty();
    @Override
    public StringProperty defaultButtonPreviousStyleProperty() {
        return defaultButtonPreviousStyle_c;
    }
    //------------------------------- Managed objects  -------------------------
    private NutritionProfile profile = null;
    /**
     * The working copy that all edits go into; setUserData keeps it paired with profile, and reset
     * sets both to null.
     */
    private NutritionProfileData dr;
    //------------------------------- Other member variables -------------------
    Float lastSelectedQuantity = null;
    /**
     * Holds the unit name from the amount controller, paired with the quantity above; both are
     * written only by processAmountChange and read by processAddPortion.
     */
    String lastSelectedUnitName = null;
    //------------------------------- Controller variables  --------------------
    private ControllerDescriptorDef descriptorDefController = null;
    /**
     * The only nested controller that reset closes; the other two are only dereferenced.
     */
    private ControllerAmountDef amountController = null;
    private ControllerNutritionDef nutritionDefController = null;
    //------------------------------- Setup methods -------------------------------
    public ControllerNutritionProfile() {
        this.initialized = Boolean.FALSE;
        setDefaultButtonPreviousStyle(null);
    }
    //------------------------------- Controller Specific Getter/Setters  -------------------------------
    public ControllerDescriptorDef getControllerDescriptorDef() {
        // Each nested controller is stored as the user data of its FXML pane, and the cast assumes
        // that this is so.
        return (ControllerDescriptorDef) descriptorDef.getUserData();
    }
    public ControllerAmountDef getAmountController() {
        return (ControllerAmountDef) amountDefPane.getUserData();
    }
    public ControllerNutritionDef getNutritionDefController() {
        return (ControllerNutritionDef) nutritionDef.getUserData();
    }
    //------------------------------- Instance methods  --------------------------------
    @Override
    public void setUserData(Object data) {
        // Null clears the window; a profile brings its own data request, while a data request
        // brings its managed object as the profile. Any other type leaves the state unchanged.
        if (data == null) {
            reset();
        } else if (data instanceof NutritionProfile np) {
            this.profile = np;
            this.dr = (NutritionProfileData) profile.getDataRequest();
        } else if (data instanceof NutritionProfileData rd) {
            this.dr = rd;
            this.profile = (NutritionProfile) dr.getManaged();
        }
    }
    /**
     * The profile's pending data request is discarded before the references are dropped.
     * Afterwards getMo returns null and isMoChanged returns false.
     */
    private void reset() {
        if (this.profile != null) {
            this.profile.discardDataRequest();
        }
        this.descriptorDefController = null;
        if (this.amountController != null) {
            this.amountController.close();
            this.amountController = null;
        }
        this.nutritionDefController = null;
        this.profile = null;
        this.dr = null;
        setDefaultButtonPreviousStyle(null);
    }
    //------------------------------- Initializing and updating methods  --------------------------------
    public static void initializeStatic() {
        // Must run once before any open profile window can receive application events, since
        // instances register no handlers of their own.
        addEventHandlersStatic();
    }
    @Override
    public void addEventHandlers() {
    }
    @Override
    public void removeEventHandlers() {
    }
    @FXML
    public void initialize() {
        // The body runs later on the FX thread, after initialize returns. It reads dr, so
        // setUserData must have supplied the data request by then. initialized is set last so that
        // setup does not mark the profile changed.
        Platform.runLater(() -> {
            if(logger_c.isDebugEnabled())
                logger_c.debug("Initializing ...");
            //------------- Set controls ------------
            newButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())));
            newButton.setTooltip(new Tooltip("New Nutrition Profile"));
            saveButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.SAVE.getDescription())));
            saveButton.setTooltip(new Tooltip("Save Nutrition Profile"));
            setDefaultButton(saveButton);
            deleteButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.TRASH.getDescription())));
            deleteButton.setTooltip(new Tooltip("Delete Nutrition Profile"));
            //------------- Initialize sub-controllers ------------
            descriptorDefController = getControllerDescriptorDef();
            // The descriptor controller receives this window and the data request, so descriptor
            // edits go straight into dr.
            descriptorDefController.register(this, dr);
            amountController = getAmountController();
            // processAmountChange becomes the amount controller's callback, and it records each
            // quantity and unit the user selects.
            amountController.initialize(title_c + ".Unit", ManagedIdEnum.foodUnitId_c, this::processAmountChange, Boolean.TRUE);
            // Portions in the text area are separated by " == ", and every key press in it goes to
            // processTextAreaKeyEvent.
            ControllerIf.addTextAreaHighlighter(equivalentPortionsTextArea, " == ", this::processTextAreaKeyEvent, logger_c);
            nutritionDefController = getNutritionDefController();
            nutritionDefController.registerOwner(this);
            // When the user clears the nutrition section, clearNutrients also wipes the portion
            // inputs and the nutrition data.
            nutritionDefController.registerClearHandler(this::clearNutrients);
            //-------------- Initialize data --------------------------
            initializeProfile();
            initialized = Boolean.TRUE;
        });
    }
    /**
     * Copies dr into the controls and nested controllers. setChanged(false) comes last so that the
     * loading steps do not leave the request flagged as changed.
     */
    private void initializeProfile() {
        setDefaultButtonPreviousStyle(null);
        String descriptor = dr.getDescriptor();
        descriptorDefController.setDescriptor(descriptor);
        descriptorPortionField.clear();
        descriptorPortionField.setPromptText(selectDescriptorPromptText_c);
        // The cast assumes that the request's nutrition is a NutritionData; this holds in every
        // method that reads it.
        NutritionData nData = (NutritionData) dr.getNutrition();
        equivalentPortionsTextArea.setText(nData.getPortionsDemarcated());
        nutritionDefController.initializeNutritionData(nData.getNutrientAmounts());
        nutritionDefController.refreshNutrientComboBox();
        nutritionDefController.resetNutritionProfileComboBox();
        dr.setChanged(false);
    }
    /**
     * Copies every nutrient line into dr. A line's name is swapped for the specific name that
     * NrIf.resolve finds for its name and unit; when resolve returns null, the name is kept as
     * typed.
     */
    private void saveNutrientsToProfile() {
        ObservableList<NutrientLine> nutrientLines = nutritionDefController.getNutrientLines();
        Iterator<NutrientLine> it = nutrientLines.iterator();
        while (it.hasNext()) {
            NutrientLine nl = it.next();
            String name = nl.getDescriptor();
            String unitNameAbbr = nl.getUnitName();
            NrIf.ResolvedName rn = NrIf.resolve(name, unitNameAbbr);
            if (rn != null)
                name = rn.specificName();
            dr.getNutrition().addNutrient(name, nl.getQuantity(), unitNameAbbr);
        }
    }
    /**
     * Does nothing without a profile. Commit and close run only when profile.discard reports
     * success, so a failed discard leaves the window open.
     */
    private void deleteProfile() {
        if (profile != null)
            if (profile.discard(Boolean.FALSE)) {
                commit();
                close();
            }
    }
    //------------------------------- Profile handlers --------------------------------
    private Boolean processAmountChange(Float selectedQuantity, String selectedUnitName) {
        lastSelectedQuantity = selectedQuantity;
        lastSelectedUnitName = selectedUnitName;
        return Boolean.TRUE;
    }
    @FXML
    public void processAddPortion(ActionEvent event) {
        try {
            Boolean valid = Boolean.TRUE;
            if (lastSelectedQuantity != null) {
                Float quantity = lastSelectedQuantity;
                String unitName = lastSelectedUnitName;
                String descriptor = descriptorPortionField.getText().strip();
                // A blank unit falls back to "UNITLESS", which then has to resolve through
                // FoodUnit.getBaseUnit like any other unit name.
                if (Strings.isBlank(unitName))
                    unitName = "UNITLESS";
                if (Strings.isNotBlank(descriptor)) {
                    NutritionData nData = (NutritionData) dr.getNutrition();
                    // A duplicate descriptor only highlights the field. valid stays TRUE, so no
                    // incomplete-portion alert follows.
                    if (nData.getPortionViaDescriptor(descriptor) == null) {
                        ControllerIf.fgFlameOff(descriptorPortionField);
                        Unit<?> unit = FoodUnit.getBaseUnit(unitName);
                        if (unit != null) {
                            // Each unit may appear in only one portion; reusing one raises an
                            // error alert and adds nothing.
                            Boolean unitAlreadyUsed = nData.getPortionViaUnitName(unitName) != null;
                            if (!unitAlreadyUsed) {
                                nData.addPortion(descriptor, unitName, quantity);
                                equivalentPortionsTextArea.setText(nData.getPortionsDemarcated());
                                // Marked changed before the inputs are cleared, so that the window
                                // shows unsaved edits.
                                moChanged();
                                amountController.clear();
                                descriptorPortionField.clear();
                            } else {
                                String msg = MessageFormat.format(TextI18n.getString("ControllerProfile.UNIT_REUSE"), unitName);
                                logger_c.debug(msg);
                                UiUtility.issueUserAlert(msg, NutritionProfile.title_c, "Reuse of existing unit", Alert.AlertType.ERROR);
                            }
                        } else if (logger_c.isErrorEnabled())
                            logger_c.error("Unable to lookup unit keyword for unit name, {}", unitName);
                    } else
                        ControllerIf.fgFlameOn(descriptorPortionField);
                } else
                    valid = Boolean.FALSE;
            } else
                valid = Boolean.FALSE;
            // Reached only when no quantity has been selected or the descriptor is blank.
            if (!valid) {
                descriptorPortionField.setPromptText(selectDescriptorPromptText_c);
                String msg = TextI18n.getString("ControllerProfile.INCOMPLETE_PORTION");
                logger_c.debug(msg);
                UiUtility.issueUserAlert(msg, NutritionProfile.title_c, "A portion component is missing", Alert.AlertType.ERROR);
            }
        } catch (Exception e) {
            Utility.logException(e);
        }
    }
    //------------------------------- Event handling  --------------------------------
    private static void addEventHandlersStatic() {
        // A single static handler is registered for both keyword and profile event types.
        Lighthouse lh = Lighthouse.getInstance();

        lh.addEventHandler(AppEvent.KEYWORD_EVENT_TYPE, profileEventHandler);
        lh.addEventHandler(AppEvent.PROFILE_EVENT_TYPE, profileEventHandler);

    }
    private static EventHandler<AppEvent> profileEventHandler = ControllerNutritionProfile::processEventStatic;
    /**
     * The event is skipped entirely when it is already marked processed for nutrition profiles.
     * Otherwise each window in the stock that still has a controller gets it. The processed flag
     * is not checked again inside the loop, so every open window sees the event, even after the
     * first marks it processed.
     */
    private static void processEventStatic(AppEvent e) {
        EventType<? extends Event> eventType = e.getEventType();
        if (!e.isProcessed(ControllerEnum.NutritionProfile_c)) {
            Iterator<NutritionProfileCoIf> iterator = stock.getManaged().iterator();
            while (iterator.hasNext()) {
                ControllerNutritionProfile c = getController(iterator.next());
                if (c != null)
                    c.processEvent(e);
            }
            if (!e.isProcessed(ControllerEnum.NutritionProfile_c))
                if (logger_c.isDebugEnabled())
                    logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType));
        }
    }
    @Override
    public void processEvent(AppEvent e) {
        EventType<? extends Event> eventType = e.getEventType();
        // Events without a collection are ignored and stay unmarked, so processEventStatic logs
        // them as unhandled.
        Collection<?> ms = e.getCollection();
        if (ms != null)
            switch (AppEventEnum.get(eventType.getName())) {
                // A removed food unit is purged from this window's portions through removeData.
                case KeywordRemoved_c:
                    ms.stream()
                            .filter(m -> m instanceof FoodUnit)
                            .forEach(m -> this.removeData(m));
                    e.setProcessed(ControllerEnum.NutritionProfile_c, Boolean.TRUE);
                    break;
                // addData and updateData return TRUE and change nothing, so these events are only
                // marked processed.
                case ProfileAdded_c:
                    ms.stream()
                            .filter(m -> m instanceof NutritionProfile)
                            .forEach(this::addData);
                    e.setProcessed(ControllerEnum.NutritionProfile_c, Boolean.TRUE);
                    break;
                case ProfileChanged_c:
                    ms.stream()
                            .filter(m -> m instanceof NutritionProfile)
                            .forEach(m -> this.updateData(m));
                    e.setProcessed(ControllerEnum.NutritionProfile_c, Boolean.TRUE);
                    break;
                // The event is marked processed whether or not removeData matched this window's
                // profile.
                case ProfileRemoved_c:
                    ms.stream()
                            .filter(m -> m instanceof NutritionProfileCoIf)
                            .forEach(m -> this.removeData(m));
                    e.setProcessed(ControllerEnum.NutritionProfile_c, Boolean.TRUE);
                    break;
                default:
                    break;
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
    @Override
    public <M> Boolean removeData(M m) {
        Boolean success = Boolean.FALSE;
        // A removed profile closes this window only when its descriptor equals dr's old
        // descriptor. reset runs before close, so the window no longer holds the profile or
        // request when it closes.
        if (m instanceof NutritionProfileCoIf npIf) {
            if (npIf != null && profile != null)
                if (dr != null) {
                    String oldDescriptor = dr.getOldDescriptor();
                    if (npIf.getDescriptor().equals(oldDescriptor)) {
                        reset();
                        close();
                        success = Boolean.TRUE;
                    }
                }
        } else if (m instanceof FoodUnit fu) {
            if (dr != null) {
                NutritionData nData = (NutritionData) dr.getNutrition();
                Set<Utility.PortionComponents> purgedPortions = nData.purgePortion(fu.getDescriptor());
                if (purgedPortions != null) {
                    nData.setPortionComponents(purgedPortions);
                    equivalentPortionsTextArea.setText(nData.getPortionsDemarcated());
                }
            }
        }
        return success;
    }
    @Override
    public Boolean updateData(WorkOrder wo) {
        return Boolean.TRUE;
    }
    //------------------------------- Utilities ---------------------------------------------
    private void processTextAreaKeyEvent(KeyEvent event) {
        TextArea textArea = (TextArea) event.getSource();
        if (textArea == equivalentPortionsTextArea) {
            KeyCode key = event.getCode();
            NutritionData nData = (NutritionData) dr.getNutrition();
            switch (key) {
                case DELETE, BACK_SPACE:
                    boolean ignore = false;
                    String oldText = "";
                    String portionText = textArea.getText();
                    // A DELETE that removes only the first character of the stored text is undone.
                    // For example, with stored "x == y", the text " == y" equals its substring
                    // from index 1, so the stored text is restored. Stored text of one character
                    // or less is never matched.
                    if (key == KeyCode.DELETE) {
                        oldText = nData.getPortionsDemarcated();
                        if (oldText.length() > 1)
                            if (oldText.substring(1).equals(portionText))
                                ignore = true;
                    }
                    if (ignore) {
                        textArea.clear();
                        textArea.setText(oldText);
                    } else {
                        // The edited text is parsed back into portion components and redrawn from
                        // nData, so the display shows the portions as parsed rather than the raw
                        // keystrokes.
                        nData.setPortionComponents(UiUtility.getPortions(portionText));
                        textArea.setText(nData.getPortionsDemarcated());
                        moChanged();
                    }
                    break;
                default:
                    textArea.setText(nData.getPortionsDemarcated());
                    if (key == KeyCode.TAB) {
                        if (event.isShiftDown())
                            focusOnPrevious(textArea);
                        else
                            focusOnNext(textArea);
                    }
                    break;
            }
            event.consume();
        } else if (logger_c.isErrorEnabled()) {
            // Key events from any other text area are only logged.
            logger_c.error("No logic implemented for textAreaName={}; KeyEvent={}", textArea.getId(), event);
        }
    }
    /**
     * Called through the clear handler registered on the nutrition controller; it also empties
     * dr's nutrition data, not just the controls.
     */
    public void clearNutrients() {
        amountController.clear();
        descriptorPortionField.clear();
        descriptorPortionField.setPromptText(selectDescriptorPromptText_c);
        equivalentPortionsTextArea.clear();
        dr.getNutrition().clear();
    }
    //------------------------------- Managed Object Manager ---------------------------------------------
    @Override
    public DbVertex getMo() {
        // Null after reset or close, and when the window was opened for a new profile.
        return profile;
    }
    @Override
    public void setMo(DbVertex mo) {
        // The cast requires a NutritionProfile; any other vertex type throws.
        profile = (NutritionProfile) mo;
    }
    @Override
    public String getMoTitle() {
        return "Nutrition Profile";
    }
    @Override
    public EventType<AppEvent> getMoDescriptorChangedEvent() {
        return AppEvent.PROFILE_DESCRIPTOR_CHANGED;
    }
    @Override
    public <D extends MoData> D getMoDataRequest() {
        // Unchecked cast: the caller's type parameter is trusted to match NutritionProfileData.
        return (D) dr;
    }
    @Override
    public DbVertex createMo() {
        // Builds a fresh profile named after the current descriptor, passing 0 as the second
        // argument, and attaches the working request to it.
        NutritionProfile np = NutritionProfile.create(dr.getDescriptor(), Integer.valueOf(0));
        np.setDataRequest(dr);
        return np;
    }
    @Override
    public void moChanged() {
        // Ignored until the deferred initialize finishes, so loading values never marks the
        // request changed.
        if (initialized) {
            dr.setChanged(Boolean.TRUE);
            flameOn();
        }
    }
    @Override
    public Boolean isMoChanged() {
        // False whenever there is no request, for example after reset.
        return dr != null && dr.isChanged();
    }
    @Override
    public Boolean isMoValid(Boolean notify) {
        // No request counts as invalid. An unchanged request is valid without running validation,
        // and only a changed request runs dr.isValid, which may notify the user.
        Boolean valid = Boolean.FALSE;
        if (dr != null)
            if (dr.isChanged())
                valid = dr.isValid(notify);
            else
                valid = Boolean.TRUE;
        return valid;
    }
    //---------------------------------- Finishing methods ------------------------------------
    @Override
    @FXML
    public void createMo(ActionEvent event) {
        try {
            // Opens a separate window for a brand-new profile; this window is not affected.
            launch(null);
        } catch (Exception e) {
            Utility.logException(e);
        }
    }
    @Override
    @FXML
    public void deleteMo(ActionEvent event) {
        try {
            // Exceptions are logged rather than passed back to the FX event thread.
            deleteProfile();
        } catch (Exception e) {
            Utility.logException(e);
        }
    }
    @Override
    @FXML
    public void editMo(ActionEvent event) {
        // Only logs a debug message; no editing happens here.
        logger_c.debug(TextI18n.getString("Development.UNIMPLEMENTED"));
    }
    @Override
    @FXML
    public void saveMo(ActionEvent event) {
        try {
            // Nutrient lines must be copied into dr before saveNonKeyword runs. On success the
            // window resets and closes; on failure, a request that is still changed is
            // highlighted.
            saveNutrientsToProfile();
            Boolean success = saveNonKeyword(Boolean.TRUE, Boolean.FALSE);
            if (success) {
                reset();
                close();
            } else if (isMoChanged()) {
                enflame();
            }
        } catch (Exception e) {
            Utility.logException(e);
        }
    }
    @Override
    @FXML
    public void close(Event event) {
        // Consumed so that the default window close does not happen, and the request is marked for
        // closure before close decides whether to save.
        event.consume();
        dr.setMarkedForClosure(Boolean.TRUE);
        close();
    }
    @Override
    public void close() {
        // A saveable request is saved; otherwise the request is rolled back. The window is then
        // removed from the resource manager and the stock.
        Boolean saveable = isMoSaveable(Boolean.FALSE, Boolean.FALSE);
        if (saveable)
            saveMo(null);
        else
            rollback();
        String instanceName = getInstanceName();
        ResourceManager.removeWindow(instanceName);
        stock.removeArtifact(instanceName);
        // Once the last window is gone, the stock's last position is reset, so the next window
        // opens at the first offset.
        if (stock.artifactCount() == 0)
            stock.resetLast();
        this.profile = null;
        closeStage();
    }
    @Override
    public String getHelpReference() {
        return "#Nutrition Profile Panel";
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
    //------------------------------- FXML controls  --------------------------------
    @FXML private Parent nutritionProfileRootPane;
    @FXML private SplitPane nutritionProfileSplitPane;
    @FXML private Menu nutritionProfileMenu;
    @FXML private MenuItem saveMenuItem;
    @FXML private MenuItem deleteMenuItem;
    @FXML private MenuItem newMenuItem;
    @FXML private MenuItem closeMenuItem;
    @FXML private MenuItem helpMenuItem;

    @FXML private Button saveButton;
    @FXML private Button newButton;
    @FXML private Button deleteButton;

    @FXML private AnchorPane profilePane;

    @FXML protected AnchorPane descriptorDef;

    @FXML private Label portionsLabel;
    @FXML private Button addPortionButton;
    @FXML private AnchorPane amountDefPane;
    @FXML private TextField descriptorPortionField;
    @FXML private TextArea equivalentPortionsTextArea;

    @FXML private AnchorPane nutritionDef;
    //------------------------------- Static getters and setters  ----------------------------------------
    public static String createInstanceName(NutritionProfileCoIf npIf) {
        // Instance names come from the profile's current descriptor, or from a data request's old
        // descriptor. Any other type or null gives a null descriptor.
        String descriptor_c = (npIf == null) ? null :
                npIf instanceof NutritionProfile np ? np.getDescriptor()
                        : npIf instanceof NutritionProfileData dr ? dr.getOldDescriptor()
                        : null;
        return ControllerIf.createInstanceName(resourceName(), descriptor_c);
    }
    public static String resourceName() {
        return ProvisionIf.getNutritionProfileResourceName();
    }
    //------------------------------- New profiles must be launched from this class  ----------------------
    static void launch(NutritionProfile profile) {
        // A null profile gets a new empty data request. Otherwise the profile's own request is
        // used, and its descriptor names the window.
        NutritionProfileData dr = (profile == null) ? NutritionProfile.createDataRequest(null) : (NutritionProfileData) profile.getDataRequest();
        String descriptor = dr.getDescriptor();
        String instanceName_c = ControllerIf.createInstanceName(resourceName(), descriptor);
        // One window per instance name: launching an already open profile only brings its window
        // to the front.
        if (!ResourceManager.isWindowActive(instanceName_c)) { // make sure it's not already up
            stock.addArtifact(instanceName_c, dr, descriptor);
            Integer instanceCount = stock.artifactCount();
            // The stock offset for the new count is shifted by firstPanelOffset_c; if the stock
            // returned 20, the window would be placed at 320.
            Double offset = stock.getOffset(instanceCount) + firstPanelOffset_c;
            Stage stage = ControllerIf.create(class_c, NutritionProfile.title_c, resourceName(), instanceName_c, null, dr, offset);
            stage.show();
            stock.snapLast(instanceCount, stage);
        } else
            ControllerIf.toFront(instanceName_c);
    }
    /**
     * Returns null for a null argument or when no controller is registered under the derived
     * instance name.
     */
    public static ControllerNutritionProfile getController(NutritionProfileCoIf npIf) {
        ControllerNutritionProfile c = null;
        if (npIf != null) {
            String instanceName_c = createInstanceName(npIf);
            if (instanceName_c != null) {
                c = (ControllerNutritionProfile) ResourceManager.getController(instanceName_c);
            }
        }
        return c;
    }
}
