/*
 * Connects a descriptor text field to an editor's data request. initialize wires Enter and loss of
 * focus to processDescriptor, and register must come before input counts, since processDescriptor
 * does nothing while controller or dr is null. A valid descriptor that differs from the request's
 * current one is written to dr and reported through moChanged; an unchanged or blank one leaves dr
 * untouched.
 */
package org.prisavel.cuttingboard.ui.definitions;

import java.lang.invoke.MethodHandles;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerManagedObjectIf;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nested controller of the descriptor (name) row of the managed-object editors:
 * a label and a text field whose input is scrubbed, checked for duplicates and stored in the data request.
 */
public class ControllerDescriptorDef {
    private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
    private Logger logger = LoggerFactory.getLogger(thisClass);

    /**
     * Prompt shown while the field is empty; setPromptText can replace it per editor.
     */
    public static final String descriptorPromptText_c = "the name is ...";

    @FXML
    public AnchorPane descriptorDefPane;
    @FXML
    public Label descriptorLabel;
    @FXML
    public TextField descriptorField;

    private ControllerManagedObjectIf controller;
    private MoData dr;

    @FXML
    public void initialize() {
        if (logger.isDebugEnabled()) logger.debug("Initializing ...");
        descriptorField.setTooltip(ControllerIf.descriptorSyntaxTooltip_c);
        descriptorField.setPromptText(descriptorPromptText_c);
        descriptorField.setOnKeyPressed(this::processKeystroke);
        descriptorField.focusedProperty().addListener(this::processFocusChange);
        // The pane's user data points back to this controller, so code holding only the pane can
        // reach it.
        descriptorDefPane.setUserData(this);
    }

    /**
     * Registers the owning editor and its data request, which receives the entered descriptor.
     */
    public void register(ControllerManagedObjectIf controller, MoData dr) {
        this.controller = controller;
        this.dr = dr;
    }

    public void setDescriptor(String descriptor) {
        // a new object's placeholder descriptor (no user part) shows empty
        descriptorField.setText(DemarcatedDescriptor.extract(descriptor).userTag().isEmpty() ? "" : descriptor);
        ControllerIf.fgFlameOff(descriptorField);
    }

    /**
     * Returns the raw field text, which is not yet scrubbed or stored in dr unless Enter was
     * pressed or focus left the field.
     */
    public String getDescriptor() {
        return descriptorField.getText();
    }

    public void setPromptText(String text) {
        descriptorField.setPromptText(text);
    }

    //-----------------------------------
    private void processKeystroke(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            processDescriptor();
        }
    }

    /**
     * Runs only on a change from focused to unfocused; gaining focus does nothing.
     */
    private void processFocusChange(ObservableValue<? extends Boolean> ov, Boolean was, Boolean now) {
        if (was && !now) {
            processDescriptor();
        }
    }

    /**
     * Scrubs and validates the entered descriptor; when valid and new, stores it in the data request
     * and tells the owner that its managed object changed.
     */
    private Boolean processDescriptor() {
        Boolean success = Boolean.FALSE;
        // Blank text is ignored, so the field can never clear a descriptor already in dr.
        if (controller != null && dr != null && Strings.isNotBlank(descriptorField.getText())) {
            DbVertex mo = controller.getMo();
            // The request's class takes precedence over the object's class; a class is used only
            // when there is no object with a descriptor.
            Class<? extends DbVertex> moClass = dr.getMoClass() != null ? dr.getMoClass() :
                (mo != null ? mo.getClass() : null);
            // An existing object with a descriptor is validated against itself, a new one against
            // its class; with neither, the text is only scrubbed and taken as valid.
            if (mo != null && mo.getDescriptor() != null) {
                success = ControllerIf.validateDescriptor(mo, descriptorField);
            } else if (moClass != null) {
                success = ControllerIf.validateDescriptor(moClass, descriptorField);
            } else {
                descriptorField.setText(ControllerIf.scrubDescriptor(descriptorField.getText()));
                success = Boolean.TRUE;
            }
            if (success) {
                // Read after validation, since validation may have rewritten the field's text.
                String descriptor = descriptorField.getText();
                // Comparing with dr keeps Enter followed by loss of focus, with the same text,
                // from calling moChanged twice.
                if (!descriptor.equals(dr.getDescriptor())) {
                    dr.setDescriptor(descriptor);
                    controller.moChanged();
                    if (logger.isDebugEnabled()) logger.debug("Descriptor set to: {}", descriptor);
                }
            }
        }
        return success;
    }
}
