package org.prisavel.cuttingboard.contexts.view;

import org.prisavel.cuttingboard.interfaces.property.Named;

/**
 * A table row presenting a managed object (or its configuration) of type M.
 * @param <M> the presented type
 */
public interface LineIf<M> extends Named {
    @Override
    String getDescriptor();

    @Override
    Boolean setDescriptor(String descriptor);

    M getManaged();

    void setManaged(M managed);

    /** Refreshes the row from the object. */
    void update(M managed);
}
