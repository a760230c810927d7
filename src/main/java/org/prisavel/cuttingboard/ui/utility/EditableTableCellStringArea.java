package org.prisavel.cuttingboard.ui.utility;

import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;

/**
 * Multi-line String table cell: shows wrapped text, edits in a {@link TextArea}.
 * Ctrl+Enter, Tab or focus loss commits; Enter inserts a new line; Esc cancels.
 *
 * @param <S> - row type
 */
public class EditableTableCellStringArea<S> extends EditableTableCellStringEditor<S, TextArea> {

	private static final double textInset_c = 10.0;
	private static final int editorRowCount_c = 4;

	private final Text text = new Text();

	public EditableTableCellStringArea() {
		super();
		text.wrappingWidthProperty().bind(widthProperty().subtract(textInset_c));
		text.getStyleClass().add("text");
	}

	@Override
	protected TextArea createControl() {
		TextArea ta = new TextArea();
		ta.setWrapText(true);
		ta.setPrefRowCount(editorRowCount_c);
		return ta;
	}

	/** Ctrl+Enter commits; Enter alone inserts a new line. */
	@Override
	protected boolean isCommitKey(KeyEvent event) {
		return event.getCode() == KeyCode.ENTER && event.isControlDown();
	}

	@Override
	protected void configureCellAsText() {
		setText(null);
		if (isEmpty() || getItem() == null) {
			setGraphic(null);
		} else {
			text.setText(getItem());
			setGraphic(text);
		}
	}
}
