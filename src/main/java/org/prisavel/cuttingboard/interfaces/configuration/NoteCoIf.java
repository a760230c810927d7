package org.prisavel.cuttingboard.interfaces.configuration;

import javafx.scene.control.Alert;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.property.Named;
import org.prisavel.cuttingboard.model.supplemental.Note;
import org.prisavel.cuttingboard.utility.Matrix;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.language.MessageIf;
import org.prisavel.cuttingboard.utility.language.TextI18n;

/**
 * Node of the note tree, holding a table (matrix).
 */
public interface NoteCoIf extends Named {

	@Override
	String getDescriptor();

	@Override
	Boolean setDescriptor(String descriptor);

	String getParentDescriptor();

	void setParentDescriptor(String descriptor);

	String getSource();

	void setSource(String source);

	Matrix<String> getMatrix();

	void setMatrix(Matrix<String> matrix);

	<D extends DataRequestIf> D getDataRequest();

	Boolean discard(Boolean notify);

	/**
	 * A note is valid when it has a descriptor.
	 *
	 * @param notify Notify the user if the note is not valid
	 * @return True if valid
	 */
	default Boolean isValid(Boolean notify) {
		Boolean valid = Strings.isNotBlank(getDescriptor());
		if (!valid && notify) {
			UiUtility.issueUserAlert(TextI18n.getString(MessageIf.udDetailTagInvalidDescriptor_c), Note.title_c, MessageIf.udHdrMissingItem_c,
					Alert.AlertType.INFORMATION);
		}
		return valid;
	}
}
