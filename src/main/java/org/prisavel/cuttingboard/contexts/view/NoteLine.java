package org.prisavel.cuttingboard.contexts.view;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.configuration.NoteCoIf;
import org.prisavel.cuttingboard.utility.Matrix;

/**
 * A table row presenting one data row of a note's matrix. Row 0 of the matrix holds the column titles and
 * column 0 the row number, shown in the "Row #" column. The table columns follow the matrix of the note last
 * presented (see {@link #create(NoteCoIf)}).
 */
public final class NoteLine {
    public static final String rowColumnTitle_c = "Row #";
    private static final List<TableColumn<NoteLine, String>> tableColumns_c = new ArrayList<>();

    private final Integer rowId;
    private final List<StringProperty> points = new ArrayList<>();
    private final NoteCoIf note;

    private NoteLine(NoteCoIf note, Integer rowId, List<String> points) {
        this.note = note;
        this.rowId = rowId;
        points.forEach(p -> this.points.add(new SimpleStringProperty(p)));
    }

    /** Builds one line per data row of the note's matrix and the table columns for its titles. */
    public static ObservableList<NoteLine> create(NoteCoIf note) {
        ObservableList<NoteLine> lines = FXCollections.observableArrayList();
        tableColumns_c.clear();
        Matrix<String> m = note == null ? null : note.getMatrix();
        if (m != null) {
            int columnCount = m.getNumberOfColumns();
            for (int col = 0; col < columnCount; col++) {
                final int c = col;
                TableColumn<NoteLine, String> tc = new TableColumn<>(col == 0 ? rowColumnTitle_c : m.getTitle(col));
                tc.setId(String.valueOf(col));
                tc.setCellValueFactory(cdf -> cdf.getValue().pointProperty(c));
                tableColumns_c.add(tc);
            }
            int rowCount = m.getNumberOfRows();
            for (int row = 1; row < rowCount; row++) {
                List<String> rowPoints = new ArrayList<>();
                for (int col = 0; col < columnCount; col++) {
                    String point = m.getPoint(row, col);
                    if (col == 0 && Strings.isBlank(point)) point = String.valueOf(row);
                    rowPoints.add(point == null ? "" : point);
                }
                lines.add(new NoteLine(note, row, rowPoints));
            }
        }
        return lines;
    }

    /** @return the table columns of the note last presented; the first is the "Row #" column. */
    public static List<TableColumn<NoteLine, String>> getTableColumns() { return tableColumns_c; }

    public static TableColumn<NoteLine, String> getTableColumn(int index) {
        return index >= 0 && index < tableColumns_c.size() ? tableColumns_c.get(index) : null;
    }

    /** @return the matrix row of this line. */
    public Integer getRowId() { return rowId; }

    public String getPoint(int col) { return col >= 0 && col < points.size() ? points.get(col).get() : null; }

    public void setPoint(int col, String value) {
        if (col >= 0 && col < points.size()) points.get(col).set(value);
    }

    public StringProperty pointProperty(int col) {
        return col >= 0 && col < points.size() ? points.get(col) : new SimpleStringProperty("");
    }

    public NoteCoIf getNote() { return note; }
}
