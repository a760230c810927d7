package org.prisavel.cuttingboard.ui.utility;

import java.lang.invoke.MethodHandles;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text field table cell that commits on Enter, on Tab and on focus loss (also when the table moves the
 * edit to another cell); Esc cancels.
 *
 * @param <S> - row type
 */
public class TextField3TableCell<S> extends TableCell<S, String> {

	// Logging
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	private TextField textField;
	private boolean escapePressed = false;

	public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn() {
		return column -> new TextField3TableCell<S>();
	}

	public TextField3TableCell() {
		super();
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
			configureCellAsEditor();
			textField.selectAll();
			textField.requestFocus();
		}
	}

	/** Cancels on Esc; otherwise (the table moved the edit elsewhere) commits the entered text. */
	@Override
	public void cancelEdit() {
		if (isEditing() && !escapePressed && textField != null) {
			commitEdit(textField.getText());
		} else {
			super.cancelEdit();
			configureCellAsText();
		}
	}

	@Override
	public void commitEdit(String newValue) {
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("newValue = {}, currentCellValue = {}", newValue, getItem());
		}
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
			configureCellAsEditor();
		} else {
			configureCellAsText();
		}
	}

	private TextField createTextField() {
		TextField tf = new TextField();
		tf.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
				commitEdit(tf.getText());
				event.consume();
			} else if (event.getCode() == KeyCode.ESCAPE) {
				escapePressed = true;
				cancelEdit();
				event.consume();
			}
		});
		tf.focusedProperty().addListener((ov, was, now) -> {
			if (was && !now && isEditing()) {
				commitEdit(tf.getText());
			}
		});
		return tf;
	}

	private void configureCellAsText() {
		setText(isEmpty() ? null : getItem());
		setGraphic(null);
	}

	private void configureCellAsEditor() {
		setText(null);
		setGraphic(textField);
	}
}
