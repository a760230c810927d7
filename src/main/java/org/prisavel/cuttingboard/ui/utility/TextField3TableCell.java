package org.prisavel.cuttingboard.ui.utility;

import java.lang.invoke.MethodHandles;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text field table cell that commits on Enter, on Tab and on focus loss (also when the table moves the
 * edit to another cell); Esc cancels.
 *
 * @param <S> - row type
 */
public class TextField3TableCell<S> extends EditableTableCellStringEditor<S, TextField> {

	// Logging
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn() {
		return column -> new TextField3TableCell<S>();
	}

	public TextField3TableCell() {
		super();
	}

	@Override
	public void commitEdit(String newValue) {
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("newValue = {}, currentCellValue = {}", newValue, getItem());
		}
		super.commitEdit(newValue);
	}

	@Override
	protected TextField createControl() {
		return new TextField();
	}

	@Override
	protected boolean isCommitKey(KeyEvent event) {
		return event.getCode() == KeyCode.ENTER;
	}

	@Override
	protected void configureCellAsText() {
		setText(isEmpty() ? null : getItem());
		setGraphic(null);
	}
}
