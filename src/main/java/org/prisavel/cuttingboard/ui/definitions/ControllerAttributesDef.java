/*
 * Backs an FXML-defined attribute editor made of a label, a searchable combo box of attribute
 * names and a text area listing chosen attributes. On load, initialize() fills the combo box from
 * Attribute.getDescriptors() and stores the controller as the pane's user data. A non-blank combo
 * selection is scrubbed by LanguageReference, looked up as an Attribute and passed to the
 * processSelectionMethod callback, whose answer becomes the handler's result. The text area's
 * contents are read back by getAttributeSet, which splits them on "; " into a set.
 */
package org.prisavel.cuttingboard.ui.definitions;

import java.lang.invoke.MethodHandles;
import java.util.LinkedHashSet;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import org.apache.logging.log4j.util.Strings;
import org.controlsfx.control.SearchableComboBox;
import org.prisavel.cuttingboard.model.keywords.Attribute;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.ManagedIdEnum;
import org.prisavel.cuttingboard.ui.utility.SuperComboBox;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerAttributesDef {
    private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
    private Logger logger = LoggerFactory.getLogger(thisClass);

    public static final String attributesCbPromptText_c = "Select Attributes";
    static final Tooltip attributesSyntaxTooltip = new Tooltip(
            "Select any number of attributes that describe the form of the keyword.");

    @FXML
    public AnchorPane attributesDefPane;
    @FXML
    public Label attributesLabel;
    @FXML
    public SuperComboBox<String> attributesComboBox;
    @FXML
    public TextArea attributesTextArea;

    /**
     * Callback receiving the Attribute looked up from a combo selection and returning whether it
     * was handled; set by initialize(descriptor, ...) or setAttributesComboBoxHandler.
     */
    Function<Attribute, Boolean> processSelectionMethod;

    /**
     * Runs after FXML injection, so the injected fields are already set when the combo box is
     * filled with the attribute descriptors.
     */
    @FXML
    public void initialize() {
        if (logger.isDebugEnabled()) logger.debug("Initializing ...");
        attributesComboBox.setTooltip(attributesSyntaxTooltip);
        setAttributesComboBox(FXCollections.<String> observableArrayList(Attribute.getDescriptors()));
        attributesDefPane.setUserData(this);
    }

    public Label getAttributesLabel() {
        return attributesLabel;
    }
    public void setAttributesLabel(String text) { attributesLabel.setText(text); }

    public SearchableComboBox<String> getAttributesComboBox() {
        return attributesComboBox;
    }

    /**
     * Sets the callback and gives the combo box an EventHandlerScb that routes selections to
     * processComboBoxSelection; returns this for chaining.
     */
    public ControllerAttributesDef initialize(String descriptor, ManagedIdEnum id,
                                              Function<Attribute, Boolean> processSelectionMethod, Boolean historyEnabled) {
        this.processSelectionMethod = processSelectionMethod;
        attributesComboBox.initialize(descriptor, id, new EventHandlerScb<>(logger, this::processComboBoxSelection, historyEnabled));
        return this;
    }
    public void setAttributesComboBox(ObservableList<String> attributes) {
        attributesComboBox.setItems(attributes);
    }
    public void setAttributesComboBoxPrompt(String text) {
        attributesComboBox.setPromptText(text);
    }

    public TextArea getAttributesTextArea() {
        return attributesTextArea;
    }
    public String getAttributesText() {
        return attributesTextArea.getText();
    }
    public void setAttributesText(String attributeText) {
        attributesTextArea.setText(attributeText);
    }
    /**
     * The names are sorted by LanguageReference.sort before DemarcatedDescriptor joins them, so
     * the text shows them sorted whatever the set's insertion order.
     */
    public void setAttributesText(LinkedHashSet<String> attributes) {
        setAttributesText(DemarcatedDescriptor.toDemarcatedString(LanguageReference.sort(attributes)));
    }
    /**
     * Reads the text area back as a set, using "; " as the separator and keeping each word's case;
     * being a LinkedHashSet, it holds no duplicates.
     */
    public LinkedHashSet<String> getAttributeSet() {
        return LanguageReference.getInstance()
                .getWordsPerDelineator(getAttributesText(), "; ", LanguageReference.CaseEnum.keep_c);
    }
    public Skin<?> getAttributesTextAreaSkin() {
        return attributesTextArea.getSkin();
    }

    /**
     * Resets both controls: no combo selection, the default prompt restored and an empty text
     * area.
     */
    public void clear() {
        attributesComboBox.getSelectionModel().clearSelection();
        setAttributesComboBoxPrompt(attributesCbPromptText_c);
        attributesTextArea.setText("");
    }

    /**
     * Replaces the combo box's action handler directly, without calling SuperComboBox.initialize
     * as initialize(descriptor, ...) does.
     */
    public void setAttributesComboBoxHandler(Function<Attribute, Boolean> processSelectionMethod, Boolean historyEnabled) {
        this.processSelectionMethod = processSelectionMethod;
        attributesComboBox.setOnAction(new EventHandlerScb<>(logger, this::processComboBoxSelection, historyEnabled));
    }

    /**
     * Hands the text area, separator sequence, key listener and logger to
     * ControllerIf.addTextAreaHighlighter.
     */
    public void setAttributeTextAreaListener(String delimiterSeq, EventHandler<? super KeyEvent> keyListener) {
        ControllerIf.addTextAreaHighlighter(attributesTextArea, delimiterSeq, keyListener, logger);
    }

    //-----------------------------------
    private Boolean processComboBoxSelection(SearchableComboBox<?> comboBox, String selected) {
        // Starts at true, so a blank selection on this combo box counts as handled without calling
        // the callback; only a selection from another combo box returns false.
        Boolean success = true;
        if (comboBox == attributesComboBox) {
            // Attributes ComboBox
            if (Strings.isNotBlank(selected)) {
                // The selected text is scrubbed with capitalization before Attribute.get looks it
                // up, and the callback's answer becomes the result.
                String propertyName = LanguageReference.getInstance().scrub(selected, LanguageReference.CaseEnum.capitalize_c);
                Attribute attribute = Attribute.get(propertyName);
                success = processSelectionMethod.apply(attribute);
            }
        } else {
            success = false;    // not handling a specific combo box here
        }
        return success;
    }

}
