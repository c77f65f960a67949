/*
 * Table model whose rows are the children of a root DataTreeNode. Column 0 shows the row number,
 * and the other columns come from a ResultColumnMapper built from tuple elements or from the root
 * node. Cell values are child nodes. Edits go back through the node's setValue, and the controller
 * then refreshes and takes focus.
 */
package com.fenvedex.ui;

import javax.persistence.TupleElement;
import javax.swing.table.AbstractTableModel;

final class NodeTableModel extends AbstractTableModel {

    private final ObjectTablePanel controller;
    private DataTreeNode root;
    ResultColumnMapper columns;

    NodeTableModel(ObjectTablePanel panel, DataTreeNode top, TupleElement[] fields) {
        this.controller = panel;
        root = top;
        // Without tuple elements, column names are derived from the top node itself.
        if (fields == null)
            columns = new ResultColumnMapper(top);
        else
            columns = new ResultColumnMapper(fields);
    }

    DataTreeNode getRoot() {
        return root;
    }

    public int getRowCount() {
        return root == null ? 0 : root.getChildCount();
    }

    public int getColumnCount() {
        // Adds one for the row-number column.
        return columns.getColumnNames().length + 1;
    }

    public String getColumnName(int column) {
        return column == 0 ? " " : columns.getColumnNames()[column - 1];
    }

    public Object getValueAt(int row, int column) {
        // Row numbers start at zero.
        if (column == 0)
            return String.valueOf(row);
        // Shifts to a data-column index. A row node with no children is returned for every data
        // column; otherwise model column 3 maps to child 2.
        column--;
        DataTreeNode dit = root.getChildAt(row);
        if (dit.getChildCount() == 0) {
            return dit;
        } else
            return dit.getChildAt(column);
    }

    /**
     * Check if selected cell(s) is editable
     */
    public boolean isCellEditable(int row, int column) {
        // Nothing is editable on a read-only connection, and the row-number column is never
        // editable. Otherwise a cell needs both canEdit and an editor.
        if (!controller.getConnection().isReadOnly() && column != 0) {
            DataTreeNode dit = (DataTreeNode) getValueAt(row, column);
            return (dit.canEdit() && dit.getEditor() != null);
        }
        return false;
    }

    /**
     * Applies an edited value to the node of the cell.
     */
    public void setValueAt(Object value, int row, int column) {
        try {
            DataTreeNode dit = (DataTreeNode) getValueAt(row, column);
            // An unchanged value skips setValue, and refreshAfterEdit runs only when setValue
            // returns true. Any exception, including one from a null value, is shown as an Edit
            // Error.
            if (!value.equals(dit.getOriginalValue())) {
                if (dit.setValue(value))
                    controller.refreshAfterEdit();
            }
            controller.requestFocus();
        } catch (Exception e) {
            Explorer.showError("Edit Error", e);
        }
    }
}
