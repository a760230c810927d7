package org.prisavel.cuttingboard.ui.interfaces;

import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.event.AppEvent;

/**
 * A controller that receives application events from the Lighthouse and applies the data they carry.
 */
public interface ControllerEventReceiverIf {
	/** Registers this receiver's handlers with the Lighthouse. */
	void addEventHandlers();
	/** Unregisters this receiver's handlers from the Lighthouse. */
	void removeEventHandlers();
	/** Handles one application event. */
	void processEvent(AppEvent e);
	/** Applies an added object. @return true when applied */
	<M> Boolean addData(M m);
	/** Applies a changed object. @return true when applied */
	<M> Boolean updateData(M m);
	/** Applies a removed object. @return true when applied */
	<M> Boolean removeData(M m);
	/** Applies a descriptor change. @return true when applied */
	Boolean updateData(WorkOrder wo);
}
