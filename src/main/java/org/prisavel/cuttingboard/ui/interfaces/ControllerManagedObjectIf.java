package org.prisavel.cuttingboard.ui.interfaces;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.event.ActionEvent;
import javafx.event.EventType;

import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.language.TextI18n;

/**
 * A controller that edits one managed object (a vertex) through its data request, and saves it:
 * validate, create or update the vertex from the data request, commit, fire the change events, post the outcome.
 * It does not extend ControllerIf, because the implementers name ControllerIf directly and call ControllerIf.super.
 */
public interface ControllerManagedObjectIf {
	DbVertex getMo();
	void setMo(DbVertex mo);
	String getMoTitle();
	/** The event fired (with a WorkOrder) when a save renames the managed object. */
	EventType<AppEvent> getMoDescriptorChangedEvent();
	<D extends MoData> D getMoDataRequest();
	/** Records that the user changed the managed object's data. */
	void moChanged();
	Boolean isMoChanged();
	Boolean isMoValid(Boolean notify);
	void createMo(ActionEvent event);
	void deleteMo(ActionEvent event);
	void editMo(ActionEvent event);
	void saveMo(ActionEvent event);
	
	/** Creates the managed object from the data request; by default a keyword of the request's class. */
	default DbVertex createMo() {
		MoData dr = getMoDataRequest();
		return dr != null ? Keyword.create(dr) : null;
	}
	
	/**
	 * @param notifyInvalid tell the user why the data are invalid
	 * @param notifyUnsaveable tell the user that changed data cannot be saved
	 * @return true when the data request changed, is valid, and is not marked for deletion
	 */
	default Boolean isMoSaveable(Boolean notifyInvalid, Boolean notifyUnsaveable) {
		Boolean saveable = false;
		MoData dr = getMoDataRequest();
		if ((dr == null || !dr.isMarkedForDeletion()) && isMoChanged()) {
			saveable = isMoValid(notifyInvalid);
			if (!saveable && notifyUnsaveable) {
				DbVertex mo = getMo();
				String descriptor = dr != null ? dr.getDescriptor() : (mo != null ? mo.getDescriptor() : "");
				ResourceManager.postStatusWarn(MessageFormat.format(TextI18n.getString("Controller.NOT_SAVED"), getMoTitle(),
						DemarcatedDescriptor.extract(descriptor).userTag()));
			}
		}
		return saveable;
	}
	
	/**
	 * Saves a keyword: renames the existing keyword when its descriptor changed, creates or updates it from the data
	 * request, commits, and fires the keyword (and food) added/changed and descriptor-changed events.
	 * @return true when saved, or when there was nothing to save
	 */
	default Boolean saveKeyword() {
		Boolean success = false;
		MoData dr = getMoDataRequest();
		if (dr == null || dr.isMarkedForDeletion()) return success;
		if (!isMoChanged()) return true;
		if (!isMoSaveable(true, true)) return success;
		
		DbVertex mo = getMo();
		Boolean existing = mo != null && mo.exists();
		String oldDescriptor = existing ? mo.getDescriptor() : null;
		String newDescriptor = dr.getDescriptor();
		Boolean renamed = existing && newDescriptor != null && oldDescriptor != null && !newDescriptor.equals(oldDescriptor);
		Keyword k = null;
		if (!renamed || mo.setDescriptor(newDescriptor))
			k = existing && mo instanceof Keyword ek ? (ek.update(dr) ? ek : null) : Keyword.create(dr); // an existing one updates in place
		if (k != null) {
			commitTransaction();
			dr.setChanged(false);
			ArrayList<Keyword> ks = new ArrayList<>(Arrays.asList(k));
			ControllerIf.fireEvent(existing ? AppEvent.KEYWORD_CHANGED : AppEvent.KEYWORD_ADDED, ks);
			if (k instanceof Food) ControllerIf.fireEvent(existing ? AppEvent.FOOD_CHANGED : AppEvent.FOOD_ADDED, ks);
			if (renamed) ControllerIf.fireEvent(getMoDescriptorChangedEvent(), new ArrayList<>(Arrays.asList(new WorkOrder(k, oldDescriptor, k.getDescriptor()))));
			ResourceManager.postSaved(getMoTitle(), k.getDescriptor());
			success = true;
		}
		else {
			rollbackTransaction();
			ResourceManager.postUnableToSave(getMoTitle(), newDescriptor);
		}
		return success;
	}
	
	/**
	 * Saves a non-keyword managed object: creates it from the data request if new, saves it (the object fires its own
	 * added/changed events), commits, and fires the descriptor-changed event when it was renamed.
	 * @return true when saved, or when there was nothing to save
	 */
	default Boolean saveNonKeyword(Boolean notifyInvalid, Boolean notifyUnsaveable) {
		Boolean success = false;
		MoData dr = getMoDataRequest();
		if (dr != null && dr.isMarkedForDeletion()) return success;
		if (!isMoChanged()) return true;
		if (!isMoSaveable(notifyInvalid, notifyUnsaveable)) return success;
		
		DbVertex mo = getMo();
		Boolean existing = mo != null && mo.exists();
		String oldDescriptor = existing ? mo.getDescriptor() : null;
		if (mo == null) {
			mo = createMo();
			if (mo != null) setMo(mo);
		}
		if (mo != null) {
			dr = getMoDataRequest();
			if (dr != null && mo.getDataRequest() == null) mo.setDataRequest(dr);
			success = mo.save();
			if (success) {
				commitTransaction();
				if (dr != null) dr.setChanged(false);
				String newDescriptor = mo.getDescriptor();
				if (oldDescriptor != null && newDescriptor != null && !oldDescriptor.equals(newDescriptor)) 
					ControllerIf.fireEvent(getMoDescriptorChangedEvent(), new ArrayList<>(Arrays.asList(new WorkOrder(mo, oldDescriptor, newDescriptor))));
				ResourceManager.postSaved(getMoTitle(), newDescriptor);
			}
		}
		if (!success) ResourceManager.postUnableToSave(getMoTitle(), dr != null ? dr.getDescriptor() : "");
		return success;
	}
	
	private static void commitTransaction() { if (DbGraphIf.isOpen()) DbGraphIf.getInstance().commitTransaction(); }
	private static void rollbackTransaction() { if (DbGraphIf.isOpen()) DbGraphIf.getInstance().rollbackTransaction(); }
	
	/** Detaches derived data (e.g. nutrition) from the managed object before the window closes. */
	default Boolean decouple() { return true; }
}
