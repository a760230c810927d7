package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;

/**
 * A row with an editable annotation column.
 * @param <M> the presented type
 * @param <D> the data request edited through the row
 */
public interface AnnotatedLineIf<M, D extends DataRequestIf> extends LineIf<M> {
    D getDataRequest();

    void setDataRequest(D dataRequest);

    StringProperty annotationProperty();

    default String getAnnotation() { return annotationProperty().get(); }

    default void setAnnotation(String annotation) { annotationProperty().set(annotation); }
}
