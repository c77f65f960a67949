/*
 * Edits a table cell through a combo box, optionally with a typed text editor. Focus loss on the
 * combo or its text field is deferred to ComboFocusLostTask, which stops editing only when the new
 * focus owner is outside the combo. getTableCellEditorComponent selects the value and later
 * focuses the text field, selecting its text unless shouldSelectCell set skipSelectAll just
 * before. On stop, typed text is pushed into the selection before the superclass finishes the
 * edit.
 */
package com.fenvedex.editor;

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

// =============================================================================
// Implements an editor that is associated with a combo box widget.
// =============================================================================
//
public final class ComboCellEditor extends ObjectCellEditor {

	EditableComboBox comboBox; // shortcut for getComponent
	/**
	 * Set by shouldSelectCell and reset to false by the deferred task in
	 * getTableCellEditorComponent, so it affects one activation only.
	 */
	private boolean skipSelectAll;

	public ComboCellEditor(Object[] items, boolean editable) {
		super(new EditableComboBox(items, editable));
		comboBox = (EditableComboBox)getComponent();
		comboBox.owner = this;
		// One adapter serves both the combo and its text field, since focus may sit on either.
		ComboFocusAdapter focusListener = new ComboFocusAdapter(this);
		comboBox.addFocusListener(focusListener);
		JTextField text = (JTextField)comboBox.getEditor().getEditorComponent();
		text.addFocusListener(focusListener);
		// Escape anywhere inside the combo cancels the edit instead of committing it.
		comboBox.registerKeyboardAction(new EscapeAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	static class ComboFocusAdapter extends FocusAdapter {

		final ComboCellEditor owner;

		ComboFocusAdapter(ComboCellEditor editor) {
			owner = editor;
		}

		public void focusLost(FocusEvent e) {
			// Deferred so the focus owner has settled before ComboFocusLostTask checks whether it
			// is still inside the combo.
			SwingUtilities.invokeLater(new ComboFocusLostTask(this));
		}

	}

	class EscapeAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			cancelCellEditing();
		}
	}

	public boolean shouldSelectCell(EventObject eo) {
		skipSelectAll = true;
		return true;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		comboBox.setSelectedItem(value);
		// Runs after the current event has been handled, then focuses the text field and clears
		// the one-shot skipSelectAll flag.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JTextField field = (JTextField)comboBox.getEditor().getEditorComponent();
				field.requestFocus();
				if (!skipSelectAll) {
					field.selectAll();
				}
				skipSelectAll = false;
			}
		});
		return comboBox;
	}

	public boolean stopCellEditing() { // support text input
		if (comboBox.isEditable()) {
			JTextField text = (JTextField)comboBox.getEditor().getEditorComponent();
			// Without this, an editable combo would keep the last chosen item rather than the text
			// the user typed.
			comboBox.setSelectedItem(text.getText()); // need to update combo content
		}
		return super.stopCellEditing();
	}

// *****************************************************************************
// Combo box that passes typed keys to the owner editor and clears the
// text when Delete is pressed.
// *****************************************************************************
//
    static class EditableComboBox extends JComboBox {

    	ComboCellEditor owner;

    	EditableComboBox(Object[] items, boolean editable) {
			super(items);
			setEditable(editable);
		}

    	/**
    	 * Typed keys are forwarded to the owner's startEditingWithKey, and Delete clears the text
    	 * in a later event; either way the key still goes on to the normal JComboBox binding.
    	 */
    	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
    		switch (e.getID()) {
    		case KeyEvent.KEY_TYPED:
				owner.startEditingWithKey(e, this);
				break;
    		case KeyEvent.KEY_PRESSED:
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JTextField field = (JTextField)getEditor().getEditorComponent();
							field.setText("");
							field.requestFocus();
						}
					});
				}
    			break;
			}
	    	return super.processKeyBinding(ks, e, condition, pressed);
	    }

		/**
		 * While the popup list is open, action events are not passed to JComboBox, so moving
		 * through the list does not trigger the combo's own action handling.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!isPopupVisible()) {
				super.actionPerformed(e);
			}
		}

    }

}
