package org.prisavel.cuttingboard.contexts.view;

import javafx.scene.text.Text;

import org.prisavel.cuttingboard.model.cooking.CrFactor;

/** A table row presenting a cooking-reference factor (food group, retention or yield factor). */
public interface CrFactorIf extends LineIf<CrFactor> {
    /** @return the text as a JavaFX Text node (empty for null), for wrapping table cells. */
    default Text toText(String text) {
        return new Text(text == null ? "" : text);
    }
}
