package org.prisavel.cuttingboard.contexts.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.prisavel.cuttingboard.ui.ControllerTree;

/**
 * A generic tree-table row: the managed object of the selected tree item (a group or a leaf such as a FoodUnit) and
 * one text cell per column of the table layout, in column order.
 */
public final class Line {
    private final Object managed;
    private final List<String> columnData;
    private final ControllerTree.TableColumnLayout layout;

    private Line(Object managed, List<String> columnData, ControllerTree.TableColumnLayout layout) {
        this.managed = managed;
        this.columnData = columnData == null ? new ArrayList<>() : new ArrayList<>(columnData);
        this.layout = layout;
    }

    public static Line create(Object managed, List<String> columnData, ControllerTree.TableColumnLayout layout) {
        return new Line(managed, columnData, layout);
    }

    public Object getManaged() { return managed; }

    /** @return the cell texts, in column order. */
    public List<String> getColumnData() { return Collections.unmodifiableList(columnData); }

    public ControllerTree.TableColumnLayout getLayout() { return layout; }
}
