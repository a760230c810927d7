package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;

/**
 * A row with editable edible columns: the type ("R" recipe or "F" food) and the descriptor of the edible.
 * @param <M> the presented type
 * @param <D> the data request edited through the row
 */
public interface EdibleLineIf<M, D extends DataRequestIf> extends LineIf<M> {
    D getDataRequest();

    void setDataRequest(D dataRequest);

    StringProperty edibleTypeProperty();

    StringProperty edibleDescriptorProperty();

    default String getEdibleType() { return edibleTypeProperty().get(); }

    default void setEdibleType(String type) { edibleTypeProperty().set(type); }

    default String getEdibleDescriptor() { return edibleDescriptorProperty().get(); }

    default void setEdibleDescriptor(String descriptor) { edibleDescriptorProperty().set(descriptor); }
}
