/*
 * Base dialog that closes itself on ESC and on action events whose command is "ESC", "OK" or
 * "Cancel", and hides then disposes when closed from the window frame. Subclasses register their
 * buttons with this object as the action listener to reuse that handling. The whole JVM exits when
 * the window closes, but only when the default close operation is EXIT_ON_CLOSE.
 */
package com.fenvedex.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class AbstractDialog extends JDialog implements WindowListener, ActionListener {

	public AbstractDialog(Frame owner, boolean modal) {
		super(owner, modal);
		initialize();
	}

	private void initialize() {
		// trap window close events
		addWindowListener(this);

		// register ESC to close the dialog
		JComponent pane = (JComponent)getContentPane();
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires the binding while focus is on any child
		// control; the "ESC" command is what actionPerformed matches.
		pane.registerKeyboardAction(this, "ESC", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		// Matching is by command string only, so any source with one of these commands closes the
		// dialog, whatever component sent it.
		if("ESC".equals(action) || "OK".equals(action) || "Cancel".equals(action)) {
			dispose();
		}
	}

	// --------------------------------------------------------------
	// Implementation of the WindowListener interface

	public void windowActivated(WindowEvent windowEvent) {
	}

	public void windowClosed(WindowEvent windowEvent) {
		// Runs after dispose has released the window and ends the process with status 0 only for
		// EXIT_ON_CLOSE.
		if(getDefaultCloseOperation() == WindowConstants.EXIT_ON_CLOSE) {
			System.exit(0);
		}
	}

	public void windowClosing(WindowEvent windowEvent) {
		setVisible(false);
		dispose();
	}

	public void windowDeactivated(WindowEvent windowEvent) {
	}

	public void windowDeiconified(WindowEvent windowEvent) {
	}

	public void windowIconified(WindowEvent windowEvent) {
	}

	public void windowOpened(WindowEvent windowEvent) {
	}
	// End of WindowListener implementation
	// --------------------------------------------------------------

	private void initComponents() {
	}

}
