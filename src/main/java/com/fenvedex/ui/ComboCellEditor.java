/*
 * Provides a JTable cell editor built on a combo box, optionally editable, that commits when focus
 * leaves the combo and cancels on Escape. The combo and the editor refer to each other: the editor
 * reads its component back as an EditorComboBox, and the combo's owner field lets typed keys reach
 * the editor's typeToEdit. Several steps go through SwingUtilities.invokeLater so they run after
 * the current focus or mouse event has been fully processed.
 */
package com.fenvedex.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public final class ComboCellEditor extends ValueCellEditor {

    /**
     * Field initializers run after the super constructor, so getComponent already returns the
     * EditorComboBox passed to it.
     */
    final EditorComboBox comboBox = (EditorComboBox) getComponent();

    public ComboCellEditor(final Object[] items, final boolean editable) {
        super(new EditorComboBox(items, editable));
        // Must be set before any key reaches the combo, since processKeyBinding calls
        // owner.typeToEdit.
        comboBox.owner = this;

        // One handler watches both the combo and its text editor, because focus can sit on either.
        final FocusLostHandler focusLostHandler = new FocusLostHandler();
        comboBox.addFocusListener(focusLostHandler);
        ((JTextField) comboBox.getEditor().getEditorComponent())
            .addFocusListener(focusLostHandler);

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work while the inner text field has
        // focus.
        comboBox.registerKeyboardAction(new CancelKeyListener(),
                                        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    final class FocusLostHandler extends FocusAdapter {
        public void focusLost(final FocusEvent e) {
            // Deferred so the new focus owner is known; checking inside focusLost could still see
            // the old one.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    final Component focusedComponent =
                        Explorer.getMainFrame().getFocusOwner();
                    // Focus moving between the combo and its own children keeps editing; a null
                    // owner also ends editing because isAncestorOf(null) is false.
                    if (!comboBox.isAncestorOf(focusedComponent)) {
                        stopCellEditing();
                    }
                    if (focusedComponent != null) {
                        // Focus is requested again after editing stops, so it stays on the
                        // component the user moved to.
                        focusedComponent.requestFocus();
                    }
                }
            });
        }
    }

    final class CancelKeyListener implements ActionListener {
        public void actionPerformed(final ActionEvent e) {
            cancelCellEditing();
        }
    }

    /**
     * Set by shouldSelectCell and cleared by the deferred task in getTableCellEditorComponent.
     */
    boolean cellSelectedByClick;
    
    public boolean shouldSelectCell(EventObject anEvent) {
    	// JTable calls this when editing starts from a mouse press; the flag lets the deferred
    	// task tell a click from a keystroke.
    	cellSelectedByClick = true;
    	return true;
    }

    public Component getTableCellEditorComponent(final JTable table, final Object value,
            final boolean isSelected, final int row, final int column) {

        comboBox.setSelectedItem(value);

        // Deferred so it runs after shouldSelectCell, which may be called after this method
        // returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final JTextField tf = (JTextField) comboBox.getEditor()
                                                           .getEditorComponent();
                tf.requestFocus();
                // Text is selected only when editing did not start by a click, so typing replaces
                // the old value while a click keeps the caret where it landed.
                if (!cellSelectedByClick) {
                	tf.selectAll();
                }
                cellSelectedByClick = false;
            }
        });

        return comboBox;
    }

    public boolean stopCellEditing() {
        if (comboBox.isEditable()) {
            final JTextField tf = (JTextField) comboBox.getEditor()
                                                       .getEditorComponent();
            // Copies typed but unconfirmed text into the selection, so the superclass ends editing
            // with what the user typed.
            comboBox.setSelectedItem(tf.getText());
        }
        return super.stopCellEditing();
    }

    static final class EditorComboBox extends JComboBox {
        ComboCellEditor owner;

        EditorComboBox(final Object[] items, final boolean editable) {
            super(items);
            setEditable(editable);
        }

        protected boolean processKeyBinding(final KeyStroke stroke,
                                            final KeyEvent e, final int condition,
                                            final boolean pressed) {
            switch (e.getID()) {
                case KeyEvent.KEY_TYPED:
                    // Each typed character is passed to the owning editor before normal key
                    // handling runs.
                    owner.typeToEdit(e, this);
                    break;
                case KeyEvent.KEY_PRESSED:
                    if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                        // Clearing is deferred so the Delete press is fully handled first, then
                        // the text field is emptied and focused.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                final JTextField tf = (JTextField) getEditor()
                                                                  .getEditorComponent();
                                tf.setText("");
                                tf.requestFocus();
                            }
                        });
                    }
                    break;
            }
            // Always falls through, so the combo's standard key bindings still apply.
            return super.processKeyBinding(stroke, e, condition, pressed);
        }

        public void actionPerformed(final ActionEvent e) {
            // While the drop-down list is open, editor actions are ignored, so the list is neither
            // closed nor its selection replaced by the editor text.
            if (!isPopupVisible()) {
                super.actionPerformed(e);
            }
        }
    }
}
