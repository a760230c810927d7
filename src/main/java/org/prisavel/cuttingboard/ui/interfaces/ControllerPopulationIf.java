package org.prisavel.cuttingboard.ui.interfaces;

import javafx.event.ActionEvent;

/**
 * A controller that populates a tree of managed objects; the edit and delete events carry the descriptor as source.
 */
public interface ControllerPopulationIf {
	void createMo(ActionEvent event);
	void editMo(ActionEvent event);
	void deleteMo(ActionEvent event);
	/** The table line of the object (or group) of the given descriptor. */
	<L> L createLine(String descriptor);
}
