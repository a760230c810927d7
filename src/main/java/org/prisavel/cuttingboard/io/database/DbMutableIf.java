package org.prisavel.cuttingboard.io.database;

import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;

/**
 * Editable managed object: a data request (edit buffer) attached to a vertex, and its discard.
 */
public interface DbMutableIf {

	<D extends DataRequestIf> D getDataRequest();

	<D extends DataRequestIf> void setDataRequest(D request);

	<D extends DataRequestIf> D createDataRequest();

	/**
	 * Remove the managed object from the database.
	 * @param notify True if the user may be notified
	 * @return True if successful
	 */
	Boolean discard(Boolean notify);

	/**
	 * Detach the data request from the managed object.
	 */
	default void discardDataRequest() {
		setDataRequest(null);
	}

	/**
	 * @return True if changes to the managed object are worth a status note to the user
	 */
	default Boolean isNotable() {
		return Boolean.TRUE;
	}
}
