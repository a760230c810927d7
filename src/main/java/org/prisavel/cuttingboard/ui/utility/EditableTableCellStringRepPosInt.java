package org.prisavel.cuttingboard.ui.utility;

/**
 * String table cell whose text must represent a positive integer (e.g. a row number).
 * Commits a valid entry on Enter, Tab or focus loss; Esc or an invalid entry on focus loss cancels.
 *
 * @param <S> - row type
 */
public class EditableTableCellStringRepPosInt<S> extends EditableTableCellParsed<S, String> {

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
	protected String parse(String text) {
		return toPositiveInteger(text);
	}

	@Override
	protected String toText(String item) {
		return item;
	}
}
