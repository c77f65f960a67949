/*
 * Swing cell editor over a text field or combo box for DataTreeNode values in both tables and
 * trees. Both editor-component methods replace a DataTreeNode with its original value before
 * delegating to DefaultCellEditor, then select all text so typing replaces it. For text fields,
 * Enter commits and returns focus to the owner, and Up and Down commit and then move the owner's
 * selection by one row. setOwner must be called before editing, since every key handler uses the
 * owner.
 */
package com.fenvedex.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ValueCellEditor extends DefaultCellEditor {

    /**
     * Receives focus after a commit; whether it is a JTree or a JTable decides how arrow keys move
     * the selection.
     */
    JComponent owner;
    DataTreeNode node;

    ValueCellEditor(JTextField tf) {
        super(tf);
        configure();
    }

    ValueCellEditor(JComboBox cb) {
        super(cb);
        configure();
    }

    private void configure() {
        // Editing starts on a double click rather than DefaultCellEditor's per-component default.
        clickCountToStart = 2;
        editorComponent.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
                        BorderFactory.createEmptyBorder(0, 1, 0, 0)));

        if (editorComponent instanceof JTextField) {
            JTextField editor = (JTextField) editorComponent;
            // Handle Enter and arrows key for most text editors
            editor.addActionListener(new EnterKeyListener());
            // Bound with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the keys act while the text field
            // or its children have focus, and they fire on key press.
            editor.registerKeyboardAction(new UpArrowAction(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false),
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

            editor.registerKeyboardAction(new DownArrowAction(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false),
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }

    public final void setOwner(JComponent owner) {
        this.owner = owner;
    }

    public final void setNode(DataTreeNode node) {
        this.node = node;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void setEditorValue(Object value) {
    }

    /**
     * Starts editing with the typed character in the given editor component.
     */
    public void typeToEdit(final KeyEvent pendingkey, final Component target) {
        // Deferred so the editor component is in place first. A combo box is reduced to its editor
        // component, any previous text is replaced by the single typed character, and other
        // component types are ignored.
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                Component control = target;
                if (control instanceof JComboBox) {
                    control = ((JComboBox) control).getEditor().getEditorComponent();
                }

                if (control instanceof JTextField) {
                    ((JTextField) control).setText(String.valueOf(pendingkey.getKeyChar()));
                    control.requestFocus();
                }
            }
        });
    }

    public final void focusEditor() {
        // Deferred because CellTable calls this before the table has installed the editor
        // component.
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                getComponent().requestFocus();
            }
        });
    }


    public Component getTreeCellEditorComponent(JTree tree,
                                                Object object,
                                                boolean isSelected,
                                                boolean expanded,
                                                boolean leaf,
                                                int row) {
        // Edit the node's underlying value
        if (object instanceof DataTreeNode)
            object = ((DataTreeNode) object).getOriginalValue();
        Component cc = super.getTreeCellEditorComponent(tree, object, isSelected, expanded, leaf, row);
        if (cc instanceof JTextField)
            ((JTextField) cc).selectAll();
        return cc;
    }

    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column) {
        // Edit the node's underlying value
        if (value instanceof DataTreeNode)
            value = ((DataTreeNode) value).getOriginalValue();
        Component cc = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        if (cc instanceof JTextField)
            ((JTextField) cc).selectAll();
        return cc;
    }

    class EnterKeyListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // stopCellEditing commits the value through the owner's editor listener before focus
            // leaves the editor.
            stopCellEditing();
            ValueCellEditor.this.owner.requestFocus();
        }
    }

    // Commit and go to previous row
    final class UpArrowAction extends EnterKeyListener {
        public void actionPerformed(ActionEvent e) {
            super.actionPerformed(e);

            // A tree moves up from its first selected row, and row 0 stays put; for example, row 3
            // becomes row 2.
            if (owner instanceof JTree) {
                JTree tree = (JTree) owner;
                int[] tix = tree.getSelectionRows();
                if (tix != null && tix.length > 0) {
                    int up = tix[0];
                    if (up > 0)
                        tree.setSelectionRow(up - 1);
                }
            } else if (owner instanceof JTable) {
                JTable table = (JTable) owner;
                int rows[] = table.getSelectedRows();
                if (rows.length > 0) {
                    // A table changes only its row selection, so the column selection is left as
                    // it was.
                    int up = rows[0] - 1;
                    if (up >= 0)
                        table.getSelectionModel().setSelectionInterval(up, up);
                }
            }
        }
    }

    // Commit and go to next row
    final class DownArrowAction extends EnterKeyListener {
        public void actionPerformed(ActionEvent e) {
            super.actionPerformed(e);

            if (owner instanceof JTree) {
                JTree tree = (JTree) owner;
                int[] tix = tree.getSelectionRows();
                if (tix != null && tix.length > 0) {
                    // Down is bounded by the row count; for example, in a 10-row tree row 9 stays
                    // selected.
                    int down = tix[0] + 1;
                    if (down < tree.getRowCount())
                        tree.setSelectionRow(down);
                }
            }
            else if (owner instanceof JTable) {
                JTable table = (JTable) owner;
                int rows[] = table.getSelectedRows();
                if (rows.length > 0) {
                    // For example, with 10 rows a selection on row 9 stays, and row 4 moves to 5.
                    int down = rows[0] + 1;
                    if (down < table.getRowCount())
                        table.getSelectionModel().setSelectionInterval(down, down);
                }
            }
        }
    }
}
