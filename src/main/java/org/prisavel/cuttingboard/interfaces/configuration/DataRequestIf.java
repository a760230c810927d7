package org.prisavel.cuttingboard.interfaces.configuration;

import org.prisavel.cuttingboard.io.database.DbMutableIf;

/**
 * Data request: the edit buffer that goes with a managed vertex.
 */
public interface DataRequestIf {

	Boolean isChanged();

	void setChanged(Boolean changed);

	<M extends DbMutableIf> M getManaged();

	<M extends DbMutableIf> void setManaged(M managed);

	Boolean isMarkedForClosure();

	void setMarkedForClosure(Boolean closure);

	Boolean isMarkedForDeletion();

	void setMarkedForDeletion(Boolean deletion);

	void resetMarkedFor();
}
