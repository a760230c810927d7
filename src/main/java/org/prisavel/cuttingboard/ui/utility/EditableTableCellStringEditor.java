package org.prisavel.cuttingboard.ui.utility;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * String table cell edited in a text control; the commit key, Tab or focus loss (also when the table
 * moves the edit to another cell) commits the entered text; Esc cancels.
 *
 * @param <S> - row type
 * @param <E> - editor type
 */
public abstract class EditableTableCellStringEditor<S, E extends TextInputControl> extends TableCell<S, String> {

	private E editor;
	private boolean escapePressed = false;

	/** @return a new, unconnected editor */
	protected abstract E createControl();

	/** @return true if the key (Tab aside) commits the entry */
	protected abstract boolean isCommitKey(KeyEvent event);

	/** Shows the item when not editing. */
	protected abstract void configureCellAsText();

	@Override
	public void startEdit() {
		if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
			return;
		}
		super.startEdit();
		if (isEditing()) {
			if (editor == null) {
				editor = createEditor();
			}
			escapePressed = false;
			editor.setText(getItem());
			configureCellAsEditor();
			editor.selectAll();
			editor.requestFocus();
		}
	}

	/** Cancels on Esc; otherwise (the table moved the edit elsewhere) commits the entered text. */
	@Override
	public void cancelEdit() {
		if (isEditing() && !escapePressed && editor != null) {
			commitEdit(editor.getText());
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
		} else if (isEditing() && editor != null) {
			editor.setText(item);
			configureCellAsEditor();
		} else {
			configureCellAsText();
		}
	}

	private E createEditor() {
		E e = createControl();
		e.setOnKeyPressed(event -> {
			if (isCommitKey(event) || event.getCode() == KeyCode.TAB) {
				commitEdit(e.getText());
				event.consume();
			} else if (event.getCode() == KeyCode.ESCAPE) {
				escapePressed = true;
				cancelEdit();
				event.consume();
			}
		});
		e.focusedProperty().addListener((ov, was, now) -> {
			if (was && !now && isEditing()) {
				commitEdit(e.getText());
			}
		});
		return e;
	}

	private void configureCellAsEditor() {
		setText(null);
		setGraphic(editor);
	}
}
