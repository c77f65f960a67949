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

/**
 * A base JDialog 
 */
public class BaseDialog extends JDialog implements WindowListener, ActionListener {

    /**
     * Constructs a dialog with specified parent frame and modality.
     */
    public BaseDialog(Frame parent, boolean modal) {
        super(parent, modal);

        // Register events listeners
        addWindowListener(this);
        ((JComponent) getContentPane()).registerKeyboardAction(this, "ESC",
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * ActionListener event implementation - Close the dialog when the ESC 
     * key or the OK or the Cancel button are pressed.
     */
    public void actionPerformed(ActionEvent ev) {
        // The ESC keystroke is registered for any focused component inside the content pane, and
        // arrives here with the command "ESC".
        String command = ev.getActionCommand();

        // Buttons without an explicit action command report their text, so buttons labeled "OK" or
        // "Cancel" close the dialog. Other commands are ignored here.
        if ("ESC".equals(command) || "OK".equals(command) || "Cancel".equals(command)) {
            dispose();
        }
    }

    // WindowListener interface implementation
    public final void windowClosing(WindowEvent ev) {
        setVisible(false);
        // Dispose triggers windowClosed, which may exit the JVM.
        dispose();
    }

    public final void windowClosed(WindowEvent ev) {
        // Only a dialog whose close operation is EXIT_ON_CLOSE ends the JVM when it closes.
        if (getDefaultCloseOperation() == EXIT_ON_CLOSE) {
            System.exit(0);
        }
    }

    public final void windowActivated(WindowEvent ev) {}
    public void windowDeactivated(WindowEvent ev) {}
    public final void windowOpened(WindowEvent ev) {}
    public final void windowIconified(WindowEvent ev) {}
    public final void windowDeiconified(WindowEvent ev) {}

}
