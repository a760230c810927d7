package org.prisavel.cuttingboard.ui.utility;

import java.lang.invoke.MethodHandles;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javafx.scene.control.TextField;

import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Numeric table cell edited in a text field, parsed with the given {@link NumberFormat}.
 * Commits on Enter, Tab or focus loss; Esc cancels; invalid input is flagged and not committed.
 *
 * @param <S> - row type
 * @param <T> - number type
 */
public class EditableTableCellNumeric<S, T extends Number> extends EditableTableCellParsed<S, T> {

	// Logging
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	private final NumberFormat format;
	private final boolean emptyZero;
	private final boolean integerOnly;
	private final boolean completeParse;

	/**
	 * @param format - parses and displays the value
	 * @param emptyZero - zero is displayed as an empty cell, and an empty entry means zero
	 * @param integerOnly - fractional entries are rejected
	 * @param completeParse - the whole entry must parse as a number
	 */
	public EditableTableCellNumeric(NumberFormat format, boolean emptyZero, boolean integerOnly, boolean completeParse) {
		super();
		this.format = format != null ? format : NumberFormat.getInstance();
		this.emptyZero = emptyZero;
		this.integerOnly = integerOnly;
		this.completeParse = completeParse;
	}

	@Override
	protected void attemptCommit(TextField tf) {
		T value = parse(tf.getText());
		if (value != null) {
			ControllerIf.fgFlameOff(tf);
			commitEdit(value);
		} else {
			ControllerIf.fgFlameOn(tf);
			if (logger_c.isDebugEnabled()) {
				logger_c.debug("Invalid number: {}", tf.getText());
			}
		}
	}

	/**
	 * @return the parsed number, or null if the text is not acceptable
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected T parse(String text) {
		Number number = null;
		String trimmed = text != null ? text.strip() : "";
		if (trimmed.isEmpty()) {
			number = emptyZero ? (integerOnly ? (Number) Integer.valueOf(0) : (Number) Double.valueOf(0.0)) : null;
		} else {
			ParsePosition position = new ParsePosition(0);
			Number parsed = format.parse(trimmed, position);
			if (parsed != null && position.getErrorIndex() < 0
					&& (!completeParse || position.getIndex() == trimmed.length())) {
				if (integerOnly) {
					if (parsed.doubleValue() == Math.rint(parsed.doubleValue())) {
						number = Integer.valueOf(parsed.intValue());
					}
				} else {
					number = Double.valueOf(parsed.doubleValue());
				}
			}
		}
		return (T) number;
	}

	@Override
	protected String toText(T item) {
		String text = "";
		if (item != null && !(emptyZero && item.doubleValue() == 0.0)) {
			text = format.format(item);
		}
		return text;
	}
}
