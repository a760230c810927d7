/*
 * Runs a JavaFX dialog that edits one keyword through its KeywordData request, keyed to one window
 * per resource name and descriptor. The static launch method gets or creates the request, records
 * it in the shared Stock, and opens a stage with the request as user data. setUserData links the
 * tag and dr fields, and initialize, deferred with Platform.runLater, sets up buttons, the type
 * selector, the embedded descriptor editor and the plural/alternate field for the keyword type.
 * Edits flag the request through moChanged, and save, delete and close all end in close(), which
 * saves or rolls back, unregisters the window and clears state.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;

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
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.KeywordData;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.KeywordCoIf;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.KeywordEnum;
import org.prisavel.cuttingboard.model.keywords.KeywordIf;
import org.prisavel.cuttingboard.model.keywords.Tag;
import org.prisavel.cuttingboard.ui.artifact.Stock;
import org.prisavel.cuttingboard.ui.definitions.ControllerDescriptorDef;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerManagedObjectIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.ManagedIdEnum;
import org.prisavel.cuttingboard.ui.utility.SuperComboBox;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Controller for managing all of the Tags.
 */
public final class ControllerKeyword
        implements ControllerIf, ControllerEventReceiverIf, ControllerManagedObjectIf {
    /**
     * A reference to the class for static methods and logging.
     */
    private final static Class<?> class_c = MethodHandles.lookup().lookupClass();
    /**
     * Logger
     */
    private final static Logger logger_c = LoggerFactory.getLogger(class_c);
    /**
     * Panel name for user.
     */
    public final static String title_c = "Tag";
    /**
     * Simple class name of Keyword. It is used in the New, Save and Delete tooltips and returned
     * by getMoTitle, so those texts follow the class name, not title_c.
     */
    public final static String managedObject_c = Keyword.class.getSimpleName();
    /**
     * Offset from main window to position a newly created window.
     */
    public final static Double firstPanelOffset_c = 400d;
    /**
     * The artifact collection of the UI controller via their dialog stages.
     */
    protected static Stock<KeywordCoIf, String, Object> stock = new Stock<>();
    /**
     * Controller initialized?
     */
    private Boolean initialized;
    /**
     * Button used to default a save operation.
     */
    private final ObjectProperty<Button> defaultButton_c = new SimpleObjectProperty<>();
    /**
     * String to capture the button's style so it can be restored later.
     */
    private final StringProperty defaultButtonPreviousStyle_c = new SimpleStringProperty();
    /**
     * The current managed object being edited.
     */
    private Keyword tag;
    /**
     * Data request holding the edit state of tag. setUserData derives each of the pair from the
     * other, and reset clears both. Change tracking, validation, deletion and the setup in
     * initialize all read it, so it must be set before the deferred initialize runnable runs.
     */
    KeywordData dr;
    /**
     * Editor for the Descriptor portion of this keyword
     * (i.e. name, code).
     */
    private ControllerDescriptorDef descriptorDefController;

    /////////// GUI Fields ///////////
    @FXML
    private AnchorPane tagPane;
    @FXML
    private SplitPane splitPane;
    @FXML
    private Menu tagMenu;
    @FXML
    private MenuItem addMenuItem;
    @FXML
    private MenuItem saveMenuItem;
    @FXML
    private MenuItem deleteMenuItem;
    @FXML
    private MenuItem closeMenuItem;
    @FXML
    private Menu helpMenu;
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
    /**
     * Keyword type selector. Picking a different type reopens the editor for that type through
     * processType.
     */
    @FXML
    private SuperComboBox<String> type;
    @FXML
    private Label statusLabel;
    /**
     * Embedded descriptor editor pane. Its user data holds the ControllerDescriptorDef used for
     * the name.
     */
    @FXML
    protected AnchorPane descriptorDef;
    @FXML
    private Label pluralLabel;
    /**
     * Shown only for Rating and Source keywords, where it holds the alternate value or name. clear
     * hides it for the other types.
     */
    @FXML
    private TextField pluralField;

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    @Override
    public Parent getRoot() {
        return tagPane;
    }

    /**
     * Starts uninitialized so that moChanged ignores changes made while the view is being built.
     * The descriptor controller is fetched later, inside initialize.
     */
    public ControllerKeyword() {
        initialized = false;
        setDefaultButtonPreviousStyle(null);
        this.descriptorDefController = null;
    }

    /**
     * Reset the controller data within the controller instance.
     */
    private void reset() {
        this.descriptorDefController = null;
        // The keyword gets to discard its data request before both references are dropped. After
        // reset, getMo and getMoDataRequest return null and isMoChanged returns false.
        if (tag!=null) {
            tag.discardDataRequest();
        }
        this.dr = null;
        tag = null;
    }

    public ControllerDescriptorDef getControllerDescriptorDef() {
        // The cast fails with ClassCastException if the pane's user data holds something other
        // than a ControllerDescriptorDef. It returns null if the pane has no user data.
        return (ControllerDescriptorDef)descriptorDef.getUserData();
    }

    /**
     * A reference to the managed data object to maintain
     * editing state of this mo via a dataRequest.
     * NOTE: Call at the appropriate time depending
     * on if the mo data will be brand new, or
     * existing in the db.
     * @param uod either a Keyword instance or a KeywordData instance
     */
    @Override
    public void setUserData(Object uod) {
        // A Keyword supplies its own data request, and a KeywordData supplies its managed keyword,
        // so both fields end up set either way. Null clears them through reset, and any other type
        // leaves them unchanged.
        if (uod == null) {
            reset();
        } else if (uod instanceof Keyword k) {
            tag = k;
            dr = (KeywordData) tag.getDataRequest();
        } else if (uod instanceof KeywordData d) {
            dr = d;
            tag = (Keyword) dr.getManaged();
        }
        // Only the last dotted segment of the request's toString is logged.
        if (logger_c.isDebugEnabled()) {
            logger_c.debug("existingKeyword = {}, dr = {}, descriptor = {}",
                    tag, dr != null ? Utility.getLastDotted(dr.toString()) : null,
                    dr != null ? dr.getDescriptor() : null);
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
     * Initialize class related context.
     */
    public static void initializeStatic() {
        // Registers the shared Lighthouse handlers. Instances register none, because
        // addEventHandlers is empty.
        addEventHandlersStatic();
    }

    /**
     * This method is automatically invoked once the FXML is 'fully' loaded,
     * but isn't; at least with embedded uis.
     * We use the context of the Platform runnable to properly execute code
    * after the window is fully realized.
     */
    @FXML
    public void initialize() {
        // Setup is queued on the FX thread so that it runs after loading completes.
        // initializeKeywordData needs the pane's scene window to resize the stage.
        Platform.runLater(() -> {
            if(logger_c.isDebugEnabled()) {
                logger_c.debug("Initializing ...");
            }
            // Clears any saved style before setDefaultButton marks the save button as the default.
            setDefaultButtonPreviousStyle(null);
            newButton.setGraphic(
                    FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription()))
            );
            newButton.setTooltip(new Tooltip("New " + managedObject_c));
            saveButton.setGraphic(
                    FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.SAVE.getDescription()))
            );
            saveButton.setTooltip(new Tooltip("Save " + managedObject_c));
            setDefaultButton(saveButton);
            deleteButton.setGraphic(
                    FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.TRASH.getDescription()))
            );
            deleteButton.setTooltip(new Tooltip("Delete " + managedObject_c));
            type.setTooltip(typeSyntaxTooltip_c);
            // Routes type selections to processType through an EventHandlerScb that logs to this
            // controller's logger.
            type.initialize(ManagedIdEnum.typeId_c.getName(), ManagedIdEnum.typeId_c,
                    new EventHandlerScb<>(logger_c, this::processType, true));
            // Preselects the current keyword class by its simple name, so dr must already be set
            // here.
            type.getSelectionModel().select(dr.getMoClass().getSimpleName());
            descriptorDefController = getControllerDescriptorDef();
            // Hands this controller and the request to the descriptor editor, which edits the
            // keyword name.
            descriptorDefController.register(this, dr);
            // The listener receives the old and new focus values. processNamePluralInput stores
            // the text when the old value is true, that is, when focus leaves the field.
            pluralField.focusedProperty()
                    .addListener((observable, oldValue, newValue) ->
                            processNamePluralInput(observable, oldValue, newValue));
            pluralField.setEditable(true);
            // initializeKeywordData calls clear, which sets initialized to false, and sets it back
            // to true once the fields are filled.
            initializeKeywordData();
            initialized = true;
        });
    }

    private void initializeKeywordData() {
        // Restores every control to its neutral state first, so that type-specific settings from
        // an earlier run do not carry over.
        clear();
        //alter application by context
        double preferredHeight = 100; // default
        String descriptor = dr.getDescriptor();
        // A blank descriptor is shown as an empty string.
        descriptorDefController.setDescriptor(Strings.isNotBlank(descriptor) ? descriptor : "");
        KeywordEnum type = KeywordEnum.get(dr.getMoClass().getSimpleName());

        switch (type) {
            // These plain types keep the plural field hidden, as clear left it, and use a 90 px
            // pane.
            case Attribute_c:
            case Category_c:
            case CookingStyle_c:
            case Course_c:
            case Cuisine_c:
            case Custom_c:
            case Diet_c:
            case DishType_c:
            case Effect_c:
            case Occasion_c:
            case Seasonal_c:
                preferredHeight = 90;
                break;
            // Rating reuses the plural field for an alternate value. processNamePluralInput only
            // stores it when it is a positive integer.
            case Rating_c:
                pluralLabel.setText("Alternate Value");
                pluralLabel.setVisible(true);
                pluralField.setVisible(true);
                pluralField.setPromptText("the keyword alternate value is ...");
                String alternate = dr.getAlternate();
                pluralField.setText(Strings.isNotBlank(alternate) ? alternate : "");
                preferredHeight = 123;
                break;
            // Source names are URL-like, and the plural field holds an alternate name such as a
            // title.
            case Source_c:
                descriptorDefController.setPromptText("the keyword name is ... (e.g. a URL)");
                pluralLabel.setText("Alternate Name");
                pluralLabel.setVisible(true);
                pluralField.setVisible(true);
                pluralField.setPromptText("the keyword alternate name is ... (e.g. a title or phrase)");
                alternate = dr.getAlternate();
                pluralField.setText(Strings.isNotBlank(alternate) ? alternate : "");
                preferredHeight = 123;
                break;
            // Any other type keeps the 100 px default height and the cleared fields, and only a
            // warning is logged.
            default:
                if (logger_c.isWarnEnabled()) {
                    logger_c.warn("No action performed for unknown keyword class name, {}",
                            dr.getMoClass().getSimpleName());
                }
                break;
        }
        // The pane height is set before sizeToScene so the stage shrinks or grows to the chosen
        // layout.
        keywordPane.setPrefHeight(preferredHeight);
        ((Stage) tagPane.getScene().getWindow()).sizeToScene();
        initialized = true;
    }

    private void clear() {
        // initialized stays false while fields are reset, so any moChanged triggered by these
        // updates does not flag the request.
        initialized = false;
        saveButton.setDisable(false);
        deleteButton.setDisable(false);
        descriptorDef.setDisable(false);
        pluralField.setDisable(false);
        statusLabel.setVisible(false);
        descriptorDefController.setPromptText("the keyword name is ...");
        descriptorDefController.setDescriptor("");
        pluralLabel.setVisible(false);
        pluralField.setPromptText("the keyword plural is ...");
        pluralField.setText("");
        pluralField.setVisible(false);
        pluralField.setTooltip(pluralSyntaxTooltip_c);
        // Removes the changed indicator that flameOn turns on in moChanged.
        flameOff();
    }

    /**
     * Returns TRUE on every path. For example, choosing Food_c opens a blank food dialog and
     * closes this one. Choosing a keyword class other than dr's opens a blank editor for that
     * class and closes this one. Choosing the same class does nothing.
     */
    private Boolean processType(String className) {
        Boolean success = Boolean.TRUE;
        if (Strings.isNotBlank(className)) {
            KeywordEnum e = KeywordEnum.get(className);
            switch (e) {
                case Food_c:
                    ControllerFood.launch(null);
                    // close(Event) consumes the throwaway event, marks dr for closure, and then
                    // runs close(), which saves or rolls back.
                    close(new ActionEvent());
                    break;
                case FoodUnit_c:
                    ControllerFoodUnit.launch(null);
                    close(new ActionEvent());
                    break;
                case Nutrient_c:
                    ControllerNutrient.launch(null);
                    close(new ActionEvent());
                    break;
                default:
                    Class<? extends Keyword> newClass = e.getClazz();
                    if (dr!=null && !dr.getKeywordClass().equals(newClass)) {
                        launch(newClass, null);
                        close(new ActionEvent());
                    }
                    break;
            }
        }
        return success;
    }

    /**
     * Focus listener for the plural/alternate field.
     * Stores the entered value once the field loses focus.
     * @param observable observable value
     * @param lostFocus true if the component lost focus
     * @param hasFocus true if the component has focus
     */
    private void processNamePluralInput(ObservableValue<? extends Boolean> observable,
                                  Boolean lostFocus, Boolean hasFocus) {
        // lostFocus carries the old focus value, so true means focus is leaving the field.
        if (lostFocus) {
            String value = pluralField.getText();
            if (value != null) {
                // The text is stripped, and blank text is ignored, so emptying the field never
                // overwrites a stored value.
                value = value.strip();
                if (Strings.isNotBlank(value)) {
                    // Source stores the text as the alternate, and Rating does so only for a
                    // positive integer. For example, "3" is stored while "-1" or "abc" is dropped.
                    // Every other type stores it as the plural.
                    KeywordEnum type = KeywordEnum.get(dr.getMoClass().getSimpleName());
                    if(type != null) {
                        if (type == KeywordEnum.Source_c) {
                            dr.setAlternate(value);
                        } else if (type == KeywordEnum.Rating_c) {
                            if (Utility.isPositiveInteger(value)) {
                                dr.setAlternate(value);
                            }
                        } else {
                            dr.setPlural(value);
                        }
                        // Also reached when a Rating value is dropped, so the change flag is set
                        // whenever a non-blank value was entered.
                        moChanged();
                    }
                }
            }
        }
    }

    private static void addEventHandlersStatic() {
        Lighthouse lh = Lighthouse.getInstance();
        // Tag and keyword events share one handler, which fans each event out to every open
        // editor.
        lh.addEventHandler(AppEvent.TAG_EVENT_TYPE, tagEventHandler);
        lh.addEventHandler(AppEvent.KEYWORD_EVENT_TYPE, tagEventHandler);
    }

    /**
     * Left empty because event handling is registered statically through initializeStatic.
     */
    @Override
    public void addEventHandlers() {
        // unused since we implement static methods
    }

    @Override
    public void removeEventHandlers() {
        // unused since we implement static methods
    }

    /**
     * Event handler for receiving Tag and Keyword events.
     */
    private static EventHandler<AppEvent> tagEventHandler =
            ControllerKeyword::processEventStatic;
    /**
     * Handle a storage related event by invoking processEvent()
     * for the target controller and record.
     * @param e App event to process
     */
    private static void processEventStatic(AppEvent e) {
        EventType<? extends Event> eventType = e.getEventType();

        // Skips events already marked processed for Keyword_c. Otherwise it offers the event to
        // each open editor found through the Stock artifacts, and logs it at debug if none handled
        // it.
        if (!e.isProcessed(ControllerEnum.Keyword_c)) {
            for (KeywordCoIf m : stock.getManaged()) {
                // A null result means no window is registered under that keyword's instance name.
                ControllerKeyword c = getController(m);
                if (c!=null) {
                    c.processEvent(e);
                }
            }
            if (!e.isProcessed(ControllerEnum.Keyword_c) && logger_c.isDebugEnabled()) {
                logger_c.debug(MessageFormat
                        .format(TextI18n.getString("Event.UNHANDLED"), eventType));
            }
        }
    }

    @Override
    public void processEvent(AppEvent e) {
        EventType<? extends Event> eventType = e.getEventType();
        Collection<?> ms = e.getCollection();
        // Events without a collection are ignored.
        if (ms != null) {
            // The event type name is mapped to AppEventEnum. For the three keyword types, the
            // event is marked processed even if no element matched the filter.
            AppEventEnum type = AppEventEnum.get(eventType.getName());
            switch (type) {
                case KeywordAdded_c:
                    ms.stream()
                            .filter(m -> m instanceof Keyword)
                            .forEach(m -> addData(m));
                    e.setProcessed(ControllerEnum.Keyword_c, true);
                    break;
                case KeywordChanged_c:
                    // updateData only returns TRUE, so changed keywords leave this dialog
                    // untouched.
                    ms.stream()
                            .filter(m -> m instanceof Keyword)
                            .forEach(m -> updateData((Object) m));
                    e.setProcessed(ControllerEnum.Keyword_c, true);
                    break;
                case KeywordRemoved_c:
                    // Removal accepts any KeywordCoIf, including data requests, not only Keyword
                    // instances.
                    ms.stream()
                            .filter(m -> m instanceof KeywordCoIf)
                            .forEach(m -> removeData((Object) m));
                    e.setProcessed(ControllerEnum.Keyword_c, true);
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

    @Override
    public <M> Boolean removeData(M m) {
        // Closes this dialog when the removed item's descriptor equals the descriptor the request
        // was opened with. For example, a dialog opened for "Vegan" and renamed to "Plant" still
        // closes when "Vegan" is removed.
        Boolean success = Boolean.FALSE;
        if (m instanceof KeywordCoIf kIf) {
            if (kIf!=null && tag!=null && dr!=null) {
                String oldDescriptor = dr.getOldDescriptor();
                if (kIf.getDescriptor().equals(oldDescriptor)) {
                    // reset runs first, so close() then works on a controller with no tag or
                    // request.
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

    @Override
    public DbVertex getMo() {
        return tag;
    }

    @Override
    public void setMo(DbVertex mo) {
        // Same dispatch as setUserData, so a null argument clears the controller.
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

    @Override
    public <D extends MoData> D getMoDataRequest() {
        // Unchecked cast. The caller's expected type must accept a KeywordData, or a
        // ClassCastException occurs where the result is used.
        return (D) dr;
    }

    @Override
    public void moChanged() {
        // Changes made before initialization finishes are ignored, including those from clear and
        // the initial field filling.
        if (initialized) {
            if (dr != null) {
                dr.setChanged(true);
            }
            flameOn();
        }
    }

    /**
     * Returns true if the data record changed.
     *
     * @return true if the data record changed
     */
    @Override
    public Boolean isMoChanged() {
        return dr != null && dr.isChanged();
    }

    /**
     * Validate the internal data object that will be persisted.
     * An unchanged data object is considered valid.
     *
     * @param notify false to just return the validation code
     * @return true if valid
     */
    @Override
    public Boolean isMoValid(Boolean notify) {
        // No request means invalid, and an unchanged request is valid without checking. Only a
        // changed request runs dr.isValid, which may notify the user depending on the flag.
        Boolean valid = Boolean.FALSE;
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
            // Passing no descriptor makes launch create a fresh data request of the same keyword
            // class. Failures are only logged.
            launch(dr.getKeywordClass(), null);
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    @Override
    @FXML
    public void deleteMo(ActionEvent event) {
        try {
            // Failures are logged, and the dialog stays open.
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
        // On success the state is cleared and the window closed. On failure with pending changes,
        // enflame flags the dialog and it stays open for correction.
        Boolean success = saveKeyword();
        if (success) {
            reset();
            close();
        } else if (isMoChanged()) {
            enflame();
        }
    }

    /**
     * Delete the managed tag.
     */
    private void deleteKeyword() {
        Keyword keyword;
        // Stays false when no persisted keyword matches the class and original descriptor, for
        // example a keyword that was never saved.
        boolean resident = false; // no persisted unmanaged data, nor active keyword instance
        Class<? extends Keyword> clazz = dr.getKeywordClass();
        String descriptor = dr.getOldDescriptor();
        if (clazz != null && Strings.isNotBlank(descriptor)) {
            // Looks up by the original descriptor, so a rename in progress still finds the stored
            // keyword.
            keyword = (Keyword)KeywordIf.get(clazz, descriptor);
            if (keyword != null) {
                resident = true;
                // If the keyword is not deletable or discard fails, the dialog stays open and
                // nothing is marked.
                if (isDeletable(keyword) && keyword.discard()) {
                    reset();
                    close();
                }
            }
        }
        if (!resident) {
            // With no stored keyword, the request is only marked for deletion and the window is
            // closed.
            dr.setMarkedForDeletion(Boolean.TRUE);
            close();
        }
    }

    @Override
    @FXML
    public void close(Event event) {
        try {
            // Consume the event so the window isn't closed by default;
            // close() handles saving and closing the stage.
            event.consume();
            // Marking the request for closure comes before close(), which decides whether to save
            // or roll back.
            if (dr != null) {
                dr.setMarkedForClosure(Boolean.TRUE);
            }
            close();
        } catch (Exception e) {
            Utility.logException(e);
        }
    }
    @Override
    public void close() {
        // Saves through saveMo when the request is saveable, and otherwise rolls back the edits.
        // Both flag arguments are FALSE.
        Boolean saveable = isMoSaveable(Boolean.FALSE, Boolean.FALSE);
        if (saveable) {
            saveMo(new ActionEvent());
        } else {
            rollback();
        }
        // The instance name is read before reset clears tag and dr, and it unregisters both the
        // window and the Stock artifact.
        String instanceName = getInstanceName();
        ResourceManager.removeWindow(instanceName);
        stock.removeArtifact(instanceName);
        // Once the last editor closes, resetLast lets the next window start again from the base
        // offset.
        if (stock.artifactCount() == 0) {
            stock.resetLast();
        }
        reset();
        closeStage();
    }

    @Override
    public String getHelpReference() {
        // Anchor in the help text that ControllerHelp opens for this panel.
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

    public static String createInstanceName(KeywordCoIf kIf) {
        // A Keyword uses its current descriptor, while a KeywordData uses its old descriptor. This
        // way a request being renamed still maps to the window opened under its original name, and
        // null yields a null descriptor.
        String descriptor_c = kIf == null ? null
                : kIf instanceof Keyword k ? k.getDescriptor() :
                  kIf instanceof KeywordData dr ? dr.getOldDescriptor() : null;
        return ControllerIf.createInstanceName(resourceName(), descriptor_c);
    }
    public static String resourceName() {
        return ProvisionIf.getKeywordResourceName();
    }

    /**
     * Launch a dialog stage, initialized by the given arguments.
     * @param clazz Keyword class or null for unknown class type
     * @param descriptor the Keyword record key for this mo
     */
    static void launch(Class<? extends Keyword> clazz, String descriptor) {
        // Initialize the record description
        Keyword k = (Strings.isNotBlank(descriptor)) ? Keyword.get(descriptor, clazz) : null;
        // Without a descriptor, or when no keyword matches, a new data request for clazz comes
        // from the Tag singleton. Otherwise the existing keyword's own request is reused.
        KeywordData dr = k == null ? Tag.getInstance().createDataRequest(clazz) : (KeywordData) k.getDataRequest();
        String moDescriptor = dr.getDescriptor();
        // Window key built from the resource name and descriptor. Two blank new requests of any
        // class therefore share one key.
        String instanceName_c = ControllerIf.createInstanceName(resourceName(), moDescriptor);

        // An already open editor for the same key is brought to the front instead of opening a
        // second window.
        if (!ResourceManager.isWindowActive(instanceName_c)) {
            stock.addArtifact(instanceName_c, dr, moDescriptor);
            Integer instanceCount = stock.artifactCount();
            // The position comes from the Stock offset for the current count plus 400. For
            // example, the first window sits at its Stock offset plus 400.
            Double offset = stock.getOffset(instanceCount) + firstPanelOffset_c;
            Stage stage = ControllerIf.create(class_c,
                    title_c,
                    resourceName(),
                    instanceName_c,
                    ProvisionIf.getManagedObjectCssResourceName(),
                    dr, /* user data */
                    offset
            );
            stage.show();
            stage.toFront();
            // Records the new stage as the latest artifact so later windows can be placed relative
            // to it.
            stock.snapLast(instanceCount, stage);
        } else {
            ControllerIf.toFront(instanceName_c);
        }
    }

    /**
     * Return the keyword controller of the given keyword.
     * @param kIf the keyword or keyword data
     * @return ControllerKeyword instance or null
     */
    private static ControllerKeyword getController(KeywordCoIf kIf) {
        // Returns null for a null keyword, a null instance name, or no window registered under
        // that name.
        ControllerKeyword c = null;
        if (kIf != null) {
            String instanceName_c = createInstanceName(kIf);
            if (instanceName_c != null) {
                c = (ControllerKeyword) ResourceManager.getController(instanceName_c);
            }
        }
        return c;
    }
}
