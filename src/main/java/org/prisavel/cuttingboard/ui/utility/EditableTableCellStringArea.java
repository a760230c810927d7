package org.prisavel.cuttingboard.ui.utility;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;

/**
 * Multi-line String table cell: shows wrapped text, edits in a {@link TextArea}.
 * Ctrl+Enter, Tab or focus loss commits; Enter inserts a new line; Esc cancels.
 *
 * @param <S> - row type
 */
public class EditableTableCellStringArea<S> extends TableCell<S, String> {

	private static final double textInset_c = 10.0;
	private static final int editorRowCount_c = 4;

	private TextArea textArea;
	private final Text text = new Text();
	private boolean escapePressed = false;

	public EditableTableCellStringArea() {
		super();
		text.wrappingWidthProperty().bind(widthProperty().subtract(textInset_c));
		text.getStyleClass().add("text");
	}

	@Override
	public void startEdit() {
		if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
			return;
		}
		super.startEdit();
		if (isEditing()) {
			if (textArea == null) {
				textArea = createTextArea();
			}
			escapePressed = false;
			textArea.setText(getItem());
			setText(null);
			setGraphic(textArea);
			textArea.selectAll();
			textArea.requestFocus();
		}
	}

	/** Cancels on Esc; otherwise (the table moved the edit elsewhere) commits the entered text. */
	@Override
	public void cancelEdit() {
		if (isEditing() && !escapePressed && textArea != null) {
			commitEdit(textArea.getText());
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
		} else if (isEditing() && textArea != null) {
			textArea.setText(item);
			setText(null);
			setGraphic(textArea);
		} else {
			configureCellAsText();
		}
	}

	private TextArea createTextArea() {
		TextArea ta = new TextArea();
		ta.setWrapText(true);
		ta.setPrefRowCount(editorRowCount_c);
		ta.setOnKeyPressed(event -> {
			if ((event.getCode() == KeyCode.ENTER && event.isControlDown()) || event.getCode() == KeyCode.TAB) {
				commitEdit(ta.getText());
				event.consume();
			} else if (event.getCode() == KeyCode.ESCAPE) {
				escapePressed = true;
				cancelEdit();
				event.consume();
			}
		});
		ta.focusedProperty().addListener((ov, was, now) -> {
			if (was && !now && isEditing()) {
				commitEdit(ta.getText());
			}
		});
		return ta;
	}

	private void configureCellAsText() {
		setText(null);
		if (isEmpty() || getItem() == null) {
			setGraphic(null);
		} else {
			text.setText(getItem());
			setGraphic(text);
		}
	}
}
