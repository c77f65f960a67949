/*
 * Shows a cell as a text field and edits its value in a modal dialog placed next to that field.
 * The dialog opens from shouldSelectCell or when the field gains focus, and a non-null dialog
 * field keeps a second call from opening another. Subclasses supply the dialog body and setValue.
 * OK queues stopCellEditing and disposes the dialog, while Cancel, Escape and the close box only
 * dispose it; in every case the window adapter then cancels editing and clears the dialog
 * reference.
 */
package com.fenvedex.editor;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.ui.VerticalLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

//
// ===========================================================================
// Table cell editors that use a dialog.
// ===========================================================================
//
abstract class DialogCellEditor extends ObjectCellEditor {

	/**
	 * Reused across dialogs, which is why showDialog detaches okAction before attaching it again,
	 * so each click fires it once.
	 */
	JButton okButton = new JButton("OK");
	JTextField textField; // shortcut for getComponent
	/**
	 * Non-null while a dialog is built or open; cleared by the window adapter on close and by the
	 * failure path in showDialog.
	 */
	private JDialog dialog;
	private String title;
	private Object pendingValue;
	private final OkAction okAction = new OkAction();

	DialogCellEditor(String title) {
		super(new JTextField());
		textField = (JTextField)editorComponent;
		textField.setBorder(UIManager.getBorder("Tree.editorBorder"));
		// Focus on the cell field opens the dialog through DialogFocusListener, which swallows the
		// exception showDialog rethrows when the field is not on screen.
		textField.addFocusListener(new DialogFocusListener(this));
		this.title = title;
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		showDialog();
		return true;
	}

	public void showDialog() {
		if (dialog != null) { // handles another focusGained call
			return;
		}

		//
		// Create the Dialog with BorderLayout.
		//
		dialog = new JDialog(ExplorerWindow.getFrame(), title, true);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// The adapter turns every close into cancelCellEditing and resets dialog, so the next
		// showDialog builds a fresh dialog.
		dialog.addWindowListener(new DialogWindowAdapter(this));
		//
		JPanel layoutPanel = new JPanel();
		layoutPanel.setLayout(new BorderLayout());
		//
		layoutPanel.registerKeyboardAction( // Esc button cancel edit
				new CancelAction(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		layoutPanel.setLayout(new BorderLayout());

		//
		// Add the layout panel to the dialog.
		//
		dialog.getContentPane().add(layoutPanel);

		//
		// Create the dialog's main content panel.
		//
		JComponent editorComponent = createEditorComponent();
		// createEditorComponent is called on every showDialog, so each dialog gets its own
		// component.
		layoutPanel.add(editorComponent, BorderLayout.CENTER);
		// Puts a 10-pixel margin in the dialog's background colour around a lowered bevel.
		editorComponent.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(10, 10, 10, 10, dialog.getBackground()),
				BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.lightGray, Color.black, Color.gray)));
		layoutPanel.setBackground(editorComponent.getBackground());

		//
		// Create the right buttons panel.
		//
		JPanel buttonsPanel = new JPanel();
		layoutPanel.add(buttonsPanel, BorderLayout.EAST);
		buttonsPanel.setLayout(new VerticalLayout(5));
		//
		buttonsPanel.add(okButton);
		okButton.removeActionListener(okAction);
		okButton.addActionListener(okAction);
		//
		JButton cancelButton = new JButton("Cancel");
		buttonsPanel.add(cancelButton);
		cancelButton.addActionListener(new CancelAction());
		//
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		//
		// Activates the specific dialog content.
		//
		if (fieldRef != null) {
			// When fieldRef is set, its value is loaded into the dialog body before pack, so
			// sizing sees the content.
			setValue(fieldRef.getValue());
		}

		//
		// Display the dialog (after adjusting its size).
		//
		dialog.pack();

		//
		// Calculate the dialog location.
		//
		Dimension dialogSize = dialog.getSize();
		Point ls;
		try {
			// Throws when the text field is not showing; the catch discards the unshown dialog and
			// rethrows.
			ls = textField.getLocationOnScreen();
		} catch (IllegalComponentStateException e) {
			JDialog unshown = dialog;
			dialog = null;
			// Listeners are removed before dispose so closing this never-shown dialog does not
			// reach DialogWindowAdapter and cancel the edit.
			java.awt.event.WindowListener[] listeners = unshown.getWindowListeners();
			for (int i = 0; i < listeners.length; i++) {
				unshown.removeWindowListener(listeners[i]);
			}
			unshown.dispose();
			throw e;
		}
		Dimension lsize = textField.getSize();
		int x = ls.x;
		// Default spot is 2 pixels below the field, with left edges aligned.
		int y = ls.y + lsize.height + 2; // 2 is for extra space
		//
		if (ExplorerWindow.instance != null) {
			Frame frame = ExplorerWindow.getFrame(); // Explorer
			Point fs = frame.getLocationOnScreen();
			Dimension fsize = frame.getSize();
			//
			if (y + dialogSize.height > fs.y + fsize.height) { // would pass the frame bottom - place above the text field
				y = ls.y - dialogSize.height - 2; // 2 is for extra space
				if (y < 0) {
					y = 0;
				}
			}
			if (x + dialogSize.width > fs.x + fsize.width) {
				// Right-aligns the dialog with the field's right edge, clamped at the screen's
				// left edge.
				x = ls.x + lsize.width - dialogSize.width;
				if (x < 0) {
					x = 0;
				}
			}
		}

		//
		// "Show" the Dialog.
		//
		dialog.setBounds(x, y, dialogSize.width, dialogSize.height);
		// The dialog is modal, so this call returns only after it is closed.
		dialog.show();
	}

	abstract JComponent createEditorComponent();

	/**
	 * Typing in the cell opens no dialog; the focus listener and shouldSelectCell do that.
	 */
	public void startEditingWithKey(KeyEvent anEvent, Component component) {
		// show dialog is handled by shouldSelectCell after gaining focus
	}

	public abstract void setValue(Object value);

// ===========================================================================
// Inner class that tracks Ok button.
// ===========================================================================
//
	class OkAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The stop is queued, so it runs after this handler, including the dispose below, has
			// returned.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					DialogCellEditor.this.stopCellEditing();
				}
			});
			dialog.dispose();
		}
	}

// ===========================================================================
// Inner class that tracks Cancel button.
// ===========================================================================
//
	class CancelAction implements ActionListener {
		public void actionPerformed(ActionEvent anEvent) {
			dialog.dispose();
		}
	}

// ===========================================================================
// Listener that handles closing dialog using button or the window close box.
// ===========================================================================
//
	static class DialogWindowAdapter extends java.awt.event.WindowAdapter {
		private final DialogCellEditor cellEditor;
		DialogWindowAdapter(DialogCellEditor field) {
			cellEditor = field;
		}
		public void windowClosed(java.awt.event.WindowEvent we) {
			// Reached for every way of closing; clearing dialog lets a later showDialog create a
			// new one.
			cellEditor.cancelCellEditing();
			cellEditor.dialog = null;
		}
	}

}
