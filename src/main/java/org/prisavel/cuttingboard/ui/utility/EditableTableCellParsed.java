package org.prisavel.cuttingboard.ui.utility;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;

/**
 * Table cell edited in a text field whose entry is parsed into the cell's value.
 * Commits a valid entry on Enter, Tab or focus loss; Esc or an invalid entry on focus loss cancels.
 *
 * @param <S> - row type
 * @param <T> - value type
 */
public abstract class EditableTableCellParsed<S, T> extends TableCell<S, T> {

	private TextField textField;
	private boolean escapePressed = false;

	/**
	 * @return the entry as a value, or null if it is not acceptable
	 */
	protected abstract T parse(String text);

	/**
	 * @return the text showing the value
	 */
	protected abstract String toText(T item);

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
			textField.setText(toText(getItem()));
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
		T value = isEditing() && !escapePressed && textField != null ? parse(textField.getText()) : null;
		if (value != null) {
			commitEdit(value);
		} else {
			super.cancelEdit();
			configureCellAsText();
		}
	}

	@Override
	public void commitEdit(T newValue) {
		super.commitEdit(newValue);
		configureCellAsText();
	}

	@Override
	public void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText(null);
			setGraphic(null);
		} else if (isEditing() && textField != null) {
			textField.setText(toText(item));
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
				attemptCommit(tf);
				event.consume();
			} else if (event.getCode() == KeyCode.ESCAPE) {
				escapePressed = true;
				cancelEdit();
				event.consume();
			}
		});
		tf.focusedProperty().addListener((ov, was, now) -> {
			if (was && !now && isEditing()) {
				T value = parse(tf.getText());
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

	/** Enter or Tab: commits a valid entry, flags an invalid one. */
	protected void attemptCommit(TextField tf) {
		T value = parse(tf.getText());
		if (value != null) {
			commitEdit(value);
		} else {
			ControllerIf.fgFlameOn(tf);
		}
	}

	private void configureCellAsText() {
		setText(isEmpty() ? null : toText(getItem()));
		setGraphic(null);
	}
}
