package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;

/**
 * A row with an editable amount: quantity and unit name columns.
 * @param <M> the presented type
 * @param <D> the data request edited through the row (may be null)
 */
public interface AmountLineIf<M, D extends DataRequestIf> extends LineIf<M> {
    D getDataRequest();

    void setDataRequest(D dataRequest);

    FloatProperty quantityProperty();

    StringProperty unitNameProperty();

    default Float getQuantity() { return quantityProperty().get(); }

    default void setQuantity(Float quantity) { quantityProperty().set(quantity == null ? 0.0f : quantity); }

    default String getUnitName() { return unitNameProperty().get(); }

    default void setUnitName(String unitName) { unitNameProperty().set(unitName); }
}
