/*
 * JTable over a NodeTableModel whose cells are DataTreeNode objects, with model column 0 reserved
 * as a row-number header. The constructor wires four behaviours: cell selection, a rule that
 * selecting the row-number column selects every column, double-click to open a table view of a
 * cell's node, and header clicks that select everything or show the controller's context menu.
 * setModel reapplies widths and the row-number renderer whenever a model is installed.
 * prepareRenderer and getCellEditor pass styling and editor creation to each DataTreeNode and to
 * the ObjectTablePanel controller. getSelectedNodes turns the current selection into nodes for
 * other actions.
 */
package com.fenvedex.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

final class CellTable extends JTable {

    private final ObjectTablePanel controller;

    CellTable(ObjectTablePanel controller, TableModel model) {
        this.controller = controller;

        this.setModel(model);

        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(true);
        setCellSelectionEnabled(true);

        // Focus changes are reported to the application's shared event router.
        this.addFocusListener(Explorer.instance.getEventRouter());

        // Manage row number column selection policy
        final TableColumnModel colModel = this.getColumnModel();
        ListSelectionModel csm = colModel.getSelectionModel();

        // The row number column is found in view order wherever it was moved.
        csm.addListSelectionListener(new ListSelectionListener() {
            // Uses the view position of model column 0, so the rule still applies after the user
            // drags the row-number column elsewhere.
            public void valueChanged(ListSelectionEvent e) {
                // Selecting the row number column selects all columns
                if (csm.isSelectedIndex(convertColumnIndexToView(0)))
                    csm.setSelectionInterval(0, getColumnCount() - 1);
            }
        });

        this.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {

                // ON double click on column (non-selector) cell --> open table view
                if (me.getClickCount() >= 2) {
                    Point p = me.getPoint();
                    int row = rowAtPoint(p);
                    int col = columnAtPoint(p);
                    if (row >= 0 && col >= 0) {
                        Object obj = getValueAt(row, col);
                        if (obj instanceof DataTreeNode) {
                            DataTreeNode dit = (DataTreeNode) obj;
                            if (dit.hasObject(false)) {
                                Explorer.instance.openView(CMD.WINDOW_TABLE, null, dit);
                            }
                        }
                    }
                }
            }
        });

        // Handle selecting (and operating) all rows using row number column header
        this.getTableHeader().addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent me) {
                // The x position maps first to a view column and then to a model column. A click
                // past the last column gives -1, which JTable passes through unchanged, so nothing
                // is selected.
                int mei = colModel.getColumnIndexAtX(me.getX());
                int modCol = CellTable.this.convertColumnIndexToModel(mei);
                // Client selected row number column header: select all rows and columns
                if (me.getClickCount() == 1 && modCol == 0) {
                    // A single click on the row-number header selects every row and every column.
                    CellTable.this.getSelectionModel().setSelectionInterval(0, getRowCount() - 1);
                    csm.setSelectionInterval(0, getColumnCount() - 1);
                }

                // User right clicked or command clicked on table header
                if (me.isPopupTrigger() || me.isMetaDown()) {
                    CellTable.this.requestFocus();
                    CellTable.this.controller.showContextMenu(me.getLocationOnScreen());
                }
            }
        });
    }

    /**
     * Runs on every model change, including from the JTable constructor, because columns rebuilt
     * from a new model lose their widths and renderers. Column 0 gets width 40, and each data
     * column gets 200.
     */
    public void setModel(TableModel model) {
        super.setModel(model);

        TableColumnModel columnModel = getColumnModel();
        int columns = columnModel.getColumnCount();

        if (columns > 0) {
            TableColumn col0 = columnModel.getColumn(0);
            // Left most column is reserved for row number
            col0.setPreferredWidth(40);
            for (int i = 1; i < columns; i++)
                columnModel.getColumn(i).setPreferredWidth(200);

            // The centered, bevelled renderer makes the row-number column look like a row header.
            DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer();
            cellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
            cellRenderer.setBorder(BorderFactory.createLoweredBevelBorder());

            col0.setCellRenderer(cellRenderer);
        }
    }

    /**
     * Returns the selected nodes. If the column selection spans all data columns,
     * the nodes of the selected rows are returned, otherwise the selected cell nodes.
     */
    DataTreeNode[] getSelectedNodes() {
        ListSelectionModel csm = getColumnModel().getSelectionModel();
        int[] sr = getSelectedRows();

        DataTreeNode copyTargets[];
        // Row mode applies when the selection reaches the last column and starts at column 0 or 1.
        // For example, with 5 columns, selecting 1..4 returns one node per selected row, while
        // 2..4 returns individual cells.
        if (csm.getMinSelectionIndex() <= 1 && csm.getMaxSelectionIndex() == getColumnCount() - 1) {
            NodeTableModel model = (NodeTableModel) getModel();
            copyTargets = new DataTreeNode[sr.length];
            for (int r = sr.length; r-- > 0; )
                copyTargets[r] = model.getRoot().getChildAt(sr[r]);
        } else {
            int[] sc = getSelectedColumns();
            // Cell mode fills the array row-major at r * columns + c. For example, with 2 rows and
            // 3 columns, row 1 column 2 lands at index 5.
            copyTargets = new DataTreeNode[sr.length * sc.length];
            for (int r = sr.length; r-- > 0; )
                for (int c = sc.length; c-- > 0; )
                    copyTargets[r * sc.length + c] = (DataTreeNode) getValueAt(sr[r], sc[c]);
        }

        return copyTargets;
    }

    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        // Row-number cells are drawn with selected false, so they never show selection
        // highlighting, and they are wrapped in a panel with an etched border.
        if (convertColumnIndexToModel(column) == 0) {
            // If the first column render it like a row header
            JComponent c =
                    (JComponent) renderer.getTableCellRendererComponent(
                            this, getValueAt(row, column), false, false, row, column);
            ExplorerConfig.getSessionSettings().getRowHeaderStyle().applyToComponent(c);
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            c.setBorder(SwingHelper.getEtchedBorder());
            panel.add(c, BorderLayout.CENTER);
            return panel;
        } else {
            DataTreeNode dit = (DataTreeNode) getValueAt(row, column);
            DefaultTableCellRenderer lrend = (DefaultTableCellRenderer) renderer;
            boolean selected = isCellSelected(row, column);
            // Apply custom font and color from DataTreeNode.
            ViewStyle sty = dit.getCellStyle(controller.isMonospaced());
            sty.applyToComponent(lrend);
            String tx = dit.toString();
            // Null, empty or "{}" text falls back to the node's full name.
            if (tx == null || tx.length() == 0 || "{}".equals(tx))
                tx = dit.getFullName();
            Component cc = renderer.getTableCellRendererComponent(this, tx, selected, false, row, column);
            // The font is set again on the returned component so the style's font wins over the
            // renderer's defaults.
            cc.setFont(sty.getFont());
            if (cc instanceof JComponent) {
                ((JComponent) cc).setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
            }
            return cc;
        }
    }

    public TableCellEditor getCellEditor(int row, int column) {
        // Each call builds a fresh editor for the cell's node. Its owner is set to this table so
        // Enter and arrow keys return focus here, and focus is requested on a later event-queue
        // pass.
        DataTreeNode dit = (DataTreeNode) getValueAt(row, column);
        ValueCellEditor editor = controller.createEditor(dit);
        editor.setOwner(this);
        editor.focusEditor();
        return editor;
    }
}
