package org.prisavel.cuttingboard.ui.utility;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;

/**
 * String table cell whose text must represent a positive integer (e.g. a row number).
 * Commits a valid entry on Enter, Tab or focus loss; Esc or an invalid entry on focus loss cancels.
 *
 * @param <S> - row type
 */
public class EditableTableCellStringRepPosInt<S> extends TableCell<S, String> {

	private TextField textField;
	private boolean escapePressed = false;

	public EditableTableCellStringRepPosInt() {
		super();
	}

	/**
	 * @return the entry normalised as a positive integer, or null if it is not one
	 */
	private static String toPositiveInteger(String entry) {
		String value = null;
		if (entry != null) {
			try {
				int i = Integer.parseInt(entry.strip());
				if (i > 0) {
					value = String.valueOf(i);
				}
			} catch (NumberFormatException e) {
				value = null;
			}
		}
		return value;
	}

	@Override
	public void startEdit() {
		if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
			return;
		}
		super.startEdit();
		if (isEditing()) {
			if (textField == null) {
				textField = createTextField();
			}
			escapePressed = false;
			textField.setText(getItem());
			ControllerIf.fgFlameOff(textField);
			setText(null);
			setGraphic(textField);
			textField.selectAll();
			textField.requestFocus();
		}
	}

	/** Cancels on Esc; otherwise (the table moved the edit elsewhere) commits a valid entry. */
	@Override
	public void cancelEdit() {
		String value = isEditing() && !escapePressed && textField != null ? toPositiveInteger(textField.getText()) : null;
		if (value != null) {
			commitEdit(value);
		} else {
			super.cancelEdit();
			configureCellAsText();
		}
	}

	@Override
	public void commitEdit(String newValue) {
		super.commitEdit(newValue);
		configureCellAsText();
	}

	@Override
	public void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText(null);
			setGraphic(null);
		} else if (isEditing() && textField != null) {
			textField.setText(item);
			setText(null);
			setGraphic(textField);
		} else {
			configureCellAsText();
		}
	}

	private TextField createTextField() {
		TextField tf = new TextField();
		tf.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
				String value = toPositiveInteger(tf.getText());
				if (value != null) {
					commitEdit(value);
				} else {
					ControllerIf.fgFlameOn(tf);
				}
				event.consume();
			} else if (event.getCode() == KeyCode.ESCAPE) {
				escapePressed = true;
				cancelEdit();
				event.consume();
			}
		});
		tf.focusedProperty().addListener((ov, was, now) -> {
			if (was && !now && isEditing()) {
				String value = toPositiveInteger(tf.getText());
				if (value != null) {
					commitEdit(value);
				} else {
					escapePressed = true;
					cancelEdit();
				}
			}
		});
		return tf;
	}

	private void configureCellAsText() {
		setText(isEmpty() ? null : getItem());
		setGraphic(null);
	}
}
