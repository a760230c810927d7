package org.prisavel.cuttingboard.utility;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A note's table. Row 0 holds the column titles and column 0 holds the row ids; a data row's id is its row number.
 * The matrix is stored as a vertex property, so it is serializable.
 *
 * @param <T> type of the points (the titles and row ids are text)
 */
public class Matrix<T> implements Serializable {

	private static final long serialVersionUID = 7310542468104475301L;

	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	public static final String managedName_c = class_c.getName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** Title of the row-id column. */
	public static final String rowIdTitle_c = "Row #";

	private final ArrayList<ArrayList<T>> rows = new ArrayList<>();

	public Matrix() {
	}

	/**
	 * @return the number of rows, including the title row (0 for an empty table)
	 */
	public Integer getNumberOfRows() {
		return rows.size();
	}

	/**
	 * @return the number of columns, including the row-id column (0 for an empty table)
	 */
	public Integer getNumberOfColumns() {
		return rows.isEmpty() ? 0 : rows.get(0).size();
	}

	/**
	 * @return the title row (row 0), created holding only the row-id column title if absent
	 */
	@SuppressWarnings("unchecked")
	public List<T> addTitleRow() {
		if (rows.isEmpty()) {
			final ArrayList<T> titleRow = new ArrayList<>();
			titleRow.add((T) rowIdTitle_c);
			rows.add(titleRow);
		}
		return rows.get(0);
	}

	/**
	 * Append a data row with the next row id and empty points.
	 */
	@SuppressWarnings("unchecked")
	public void addRow() {
		final int columns = addTitleRow().size();
		final ArrayList<T> row = new ArrayList<>(columns);
		row.add((T) String.valueOf(rows.size()));
		for (int col = 1; col < columns; col++) {
			row.add((T) "");
		}
		rows.add(row);
	}

	/**
	 * Add a row.
	 * @param rowIndex 0 for the title row (replacing any), else the id of a data row, which is appended
	 * @param row points of the row, the row id first
	 */
	public void addRow(final Integer rowIndex, final List<T> row) {
		final ArrayList<T> newRow = (row == null) ? new ArrayList<>() : new ArrayList<>(row);
		if (rowIndex != null && rowIndex == 0) {
			if (rows.isEmpty()) {
				rows.add(newRow);
			} else {
				rows.set(0, newRow);
			}
		} else {
			addTitleRow();
			rows.add(newRow);
			renumber();
		}
	}

	/**
	 * Remove a data row; the rows after it move up and are renumbered.
	 * @param rowIndex row number of the data row (1 or more)
	 */
	public void removeRow(final Integer rowIndex) {
		if (rowIndex != null && rowIndex > 0 && rowIndex < rows.size()) {
			rows.remove((int) rowIndex);
			renumber();
		} else if (logger_c.isWarnEnabled()) {
			logger_c.warn("No data row {} to remove in a table of {} rows", rowIndex, rows.size());
		}
	}

	/**
	 * Add a column, with empty points in the data rows.
	 * @param title title of the new column
	 */
	@SuppressWarnings("unchecked")
	public void addTitle(final String title) {
		addTitleRow().add((T) title);
		final int columns = getNumberOfColumns();
		for (int r = 1; r < rows.size(); r++) {
			final ArrayList<T> row = rows.get(r);
			while (row.size() < columns) {
				row.add((T) "");
			}
		}
	}

	/**
	 * Remove the first column (other than the row-id column) with the title, and its points.
	 * @param title title of the column
	 */
	public void removeTitle(final String title) {
		if (!rows.isEmpty()) {
			final int col = rows.get(0).subList(1, rows.get(0).size()).indexOf(title) + 1;
			if (col > 0) {
				for (ArrayList<T> row : rows) {
					if (col < row.size()) {
						row.remove(col);
					}
				}
			} else if (logger_c.isWarnEnabled()) {
				logger_c.warn("No column titled {} to remove", title);
			}
		}
	}

	public T getTitle(final int col) {
		return getPoint(0, col);
	}

	public void setTitle(final Integer col, final T title) {
		setPoint(0, col, title);
	}

	/**
	 * @return the column titles, the row-id column's first
	 */
	public List<T> getTitles() {
		return rows.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(rows.get(0));
	}

	/**
	 * @return the point, or null if outside the table
	 */
	public T getPoint(final int row, final int col) {
		T point = null;
		if (row >= 0 && row < rows.size() && col >= 0 && col < rows.get(row).size()) {
			point = rows.get(row).get(col);
		}
		return point;
	}

	public void setPoint(final Integer row, final int col, final T value) {
		if (row != null && row >= 0 && row < rows.size() && col >= 0 && col < rows.get(row).size()) {
			rows.get(row).set(col, value);
		} else if (logger_c.isWarnEnabled()) {
			logger_c.warn("Point ({}, {}) is outside the table of {} rows and {} columns", row, col, rows.size(), getNumberOfColumns());
		}
	}

	/**
	 * Remove all the rows but the title row.
	 */
	public void clearAllDataRows() {
		while (rows.size() > 1) {
			rows.remove(rows.size() - 1);
		}
	}

	/**
	 * Remove all the rows and columns.
	 */
	public void clearTable() {
		rows.clear();
	}

	@SuppressWarnings("unchecked")
	private void renumber() {
		for (int r = 1; r < rows.size(); r++) {
			final ArrayList<T> row = rows.get(r);
			final T id = (T) String.valueOf(r);
			if (row.isEmpty()) {
				row.add(id);
			} else {
				row.set(0, id);
			}
		}
	}

	@Override
	public String toString() {
		return "Matrix [rows=" + rows + "]";
	}
}
