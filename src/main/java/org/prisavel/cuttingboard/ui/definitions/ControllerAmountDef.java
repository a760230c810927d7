/*
 * Builds and drives a small quantity-and-unit editor: a text field for a number beside a
 * searchable unit combo box inside an anchor pane, made either in code by build() or by FXML
 * injection. Once the controls exist, the no-argument initialize() wires the field's Enter key and
 * focus loss to processQuantityChange. initialize(descriptor, ...) or setComboBoxHandler routes
 * combo selections to processComboBoxSelection. Both paths end in the shared amountSelectionMethod
 * callback, which gets the parsed quantity and the selected unit name and reports success. close()
 * detaches the focus listener and drops the callback.
 */
package org.prisavel.cuttingboard.ui.definitions;

import java.lang.invoke.MethodHandles;
import java.util.function.BiFunction;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import org.apache.logging.log4j.util.Strings;
import org.controlsfx.control.SearchableComboBox;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.ManagedIdEnum;
import org.prisavel.cuttingboard.ui.utility.SuperComboBox;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerAmountDef {
    private final static Class<?> thisClass = MethodHandles.lookup().lookupClass();
    private Logger logger = LoggerFactory.getLogger(thisClass);
    private static final Tooltip amountUnitSyntaxTooltip = new Tooltip(
            "Select the desired unit (with describing attributes if defined).");

    @FXML
    private AnchorPane amountDefPane;

    @FXML
    private TextField quantityField;

    @FXML
    private SuperComboBox<String> unitComboBox;

    /**
     * Callback receiving (quantity, unit name) and returning whether the amount was accepted;
     * while it is null, text commits and combo selections report false without calling anything.
     */
    BiFunction<Float, String, Boolean> amountSelectionMethod = null;
    /**
     * When true, a blank quantity is forwarded as null and a blank combo selection is still
     * forwarded; when false, both are dropped.
     */
    Boolean blankAllowed = false;

    // Kept as a single instance so that close() can remove the same listener it added.
    private final ChangeListener<Boolean> quantityFocusListener = this::processQuantityChange;

    /**
     * Creates the controls in code instead of through FXML: a pane 48 high holding an HBox at left
     * 2, top 12, with a 75-wide quantity field and the unit combo box 10 to its right. It wires no
     * handlers; those come from the initialize methods.
     */
    public ControllerAmountDef build() {
        amountDefPane = new AnchorPane();
        amountDefPane.setPrefHeight(48);

        HBox hBox = new HBox();

        quantityField = new TextField();
        quantityField.setPrefWidth(75);

        unitComboBox = new SuperComboBox<>();

        final ObservableList<Node> paneChildren = amountDefPane.getChildren();
        final ObservableList<Node> boxChildren = hBox.getChildren();
        paneChildren.add(hBox);
        boxChildren.add(quantityField);
        boxChildren.add(unitComboBox);

        AnchorPane.setLeftAnchor(hBox, 2.0);
        AnchorPane.setTopAnchor(hBox, 12.0);
        HBox.setMargin(unitComboBox, new Insets(0.0, 0.0, 0.0, 10.0));

        return this;
    }

    /**
     * Must run after the controls exist, whether FXMLLoader injected them or build() made them.
     * Storing this controller as the pane's user data lets code holding only the pane get back to
     * it.
     */
    @FXML
    public void initialize() {
        if (logger.isDebugEnabled()) logger.debug("Initializing ...");
        setQuantityText("");
        quantityField.setPromptText("quantity?");
        quantityField.setEditable(true);
        // Enter commits the typed quantity the same way losing focus does.
        quantityField.setOnKeyPressed(this::processTextFieldKey);
        quantityField.focusedProperty().addListener(quantityFocusListener);

        unitComboBox.setTooltip(amountUnitSyntaxTooltip);
        amountDefPane.setUserData(this);
    }

    public void setQuantityToolTip(String tip) {
        quantityField.setTooltip(new Tooltip(tip));
    }

    public void clear() {
        // Puts the literal text "quantity?" in the field, as failed commits do, whereas
        // initialize() starts with an empty field so the prompt text shows.
        setQuantityText("quantity?");
        clearUnitNameSelection();
    }

    public void setVisable(boolean visible) {
        amountDefPane.setVisible(visible);
        quantityField.setVisible(visible);
        unitComboBox.setVisible(visible);
    }

    public AnchorPane getAmountDefPane() {
        return amountDefPane;
    }

    public TextField getQuantityField() {
        return quantityField;
    }

    public SuperComboBox<String> getUnitComboBox() {
        return unitComboBox;
    }

    /**
     * Surrounding whitespace is removed, so "  3 " yields "3".
     */
    public String getQuantityText() {
        return quantityField.getText().strip();
    }
    public void setQuantityText(String text) {
        quantityField.setText(text);
    }

    public String getUnitName() {
        return unitComboBox.getSelectionModel().getSelectedItem();
    }
    /**
     * Any exception from the selection model is logged and ends in a cleared selection instead of
     * propagating.
     */
    public void selectUnitName(String unitName) {
        try {
            unitComboBox.getSelectionModel().select(unitName);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) logger.error("Exception upon combo box selection of unit name = {}", unitName);
            Utility.logException(e);
            clearUnitNameSelection();
        }
    }
    public void clearUnitNameSelection() {
        unitComboBox.getSelectionModel().clearSelection();
    }

    /**
     * A null amount leaves the editor unchanged; the value is shown in its float form, so 2
     * becomes "2.0".
     */
    public void initialize(Amount amount) {
        if (amount != null) {
            setQuantityText(String.valueOf(amount.getValue().floatValue()));
            selectUnitName(amount.getUnitName());
        }
    }

    /**
     * Sets the callback and gives the unit combo box an EventHandlerScb that routes its selections
     * to processComboBoxSelection; returns this so it chains after build(), as create() does.
     */
    public ControllerAmountDef initialize(String descriptor, ManagedIdEnum id,
                                          BiFunction<Float, String, Boolean> processSelectionMethod, Boolean historyEnabled) {
        amountSelectionMethod = processSelectionMethod;
        unitComboBox.initialize(descriptor, id, new EventHandlerScb<>(logger, this::processComboBoxSelection, historyEnabled));
        return this;
    }

    public void setComboBoxItems(ObservableList<String> units) {
        unitComboBox.setItems(units);
    }

    /**
     * Installs the handler directly as the combo box's action handler, replacing any earlier one,
     * instead of going through SuperComboBox.initialize.
     */
    public void setComboBoxHandler(BiFunction<Float, String, Boolean> processSelectionMethod, Boolean historyEnabled) {
        amountSelectionMethod = processSelectionMethod;
        unitComboBox.setOnAction(new EventHandlerScb<>(logger, this::processComboBoxSelection, historyEnabled));
    }
    public void setComboBoxHandler(BiFunction<Float, String, Boolean> processSelectionMethod, Boolean historyEnabled,
                                   Boolean blankAllowed) {
        // blankAllowed is read each time a quantity commit or combo selection runs, so this
        // setting affects both.
        this.blankAllowed = blankAllowed;
        setComboBoxHandler(processSelectionMethod, historyEnabled);
    }

    public Boolean isBlankAllowed() {
        return this.blankAllowed;
    }
    public void setBlankAllowed(Boolean v) {
        this.blankAllowed = v;
    }

    /**
     * Commits the quantity field. Non-blank text is forwarded only if it parses to a number of at
     * least zero and a callback is set; otherwise, or when the callback returns false, the field
     * is reset to "quantity?". Example: "2.5" calls the callback with (2.5, selected unit); "-1"
     * never reaches it and the field is reset.
     */
    private Boolean processQuantityChange() {
        Boolean success = false;
        String quantityText = quantityField.getText().strip();
        // The unit is null when nothing is selected and is passed on as is.
        String selectedUnitAttrText = unitComboBox.getSelectionModel().getSelectedItem();
        if (Strings.isNotBlank(quantityText)) {
            Float selectedQuantity = Utility.toFloat(quantityText);
            if (selectedQuantity != null && selectedQuantity >= 0 && amountSelectionMethod != null) {
                success = amountSelectionMethod.apply(selectedQuantity, selectedUnitAttrText);
            }
            if (!success) {
                setQuantityText("quantity?");
            }
        } else {
            // Blank text is also replaced by "quantity?", and the callback hears of it, with a
            // null quantity, only when blankAllowed is set.
            setQuantityText("quantity?");
            if (this.blankAllowed && amountSelectionMethod != null)
                success = amountSelectionMethod.apply(null, selectedUnitAttrText);
        }
        return success;
    }

    private void processTextFieldKey(KeyEvent event) {
        // Every key press on the field is consumed, not only Enter; the source check limits the
        // commit to quantityField.
        event.consume();
        TextField tf = (TextField) event.getSource();
        if ((tf == quantityField) &&
                (event.getCode() == KeyCode.ENTER)) {
            processQuantityChange();
        }
    }

    /**
     * Focus listener: the old value is true when the field is losing focus, so the commit runs on
     * focus loss and not on focus gain.
     */
    private void processQuantityChange(ObservableValue<? extends Boolean> observable, Boolean lostFocus,
                                       Boolean hasFocus) {
        if (lostFocus) {
            processQuantityChange();
        }
    }

    /**
     * Forwards a selection from the unit combo box when it is non-blank or blankAllowed is set,
     * pairing it with the field text as parsed by Utility.toFloat. Unlike the text commit, the
     * text is not stripped first, the quantity is not checked for null or sign, and the field is
     * not reset on failure.
     */
    private Boolean processComboBoxSelection(SearchableComboBox<?> comboBox, String selectedUnitAttrText) {
        Boolean success = false;
        if (comboBox == unitComboBox && (Strings.isNotBlank(selectedUnitAttrText) || this.blankAllowed)) {
            Float selectedQuantity = Utility.toFloat(quantityField.getText());
            if (amountSelectionMethod != null) {
                success = amountSelectionMethod.apply(selectedQuantity, selectedUnitAttrText);
            }
        }
        return success;
    }

    /**
     * After this, Enter commits and combo selections still run but report false, since the
     * callback is gone.
     */
    public void close() {
        quantityField.focusedProperty().removeListener(quantityFocusListener);
        amountSelectionMethod = null;
    }

    //-----------------------------------
    // Static Methods

    public static ControllerAmountDef create(String descriptor, ManagedIdEnum id,
                                             BiFunction<Float, String, Boolean> processSelectionMethod, Boolean historyEnabled) {
        // Chains build() with the callback wiring; the no-argument initialize() is not part of
        // this chain.
        return new ControllerAmountDef().build().initialize(descriptor, id, processSelectionMethod, historyEnabled);
    }
}
