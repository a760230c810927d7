package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;

/**
 * A row with an editable cooking styles (cooking-style tags as text) column.
 * @param <M> the presented type
 * @param <D> the data request edited through the row
 */
public interface CookingStylesLineIf<M, D extends DataRequestIf> extends LineIf<M> {
    D getDataRequest();

    void setDataRequest(D dataRequest);

    String getCookingStyles();

    void setCookingStyles(String cookingStyles);

    StringProperty cookingStylesProperty();
}
