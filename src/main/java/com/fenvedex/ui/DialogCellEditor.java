/*
 * Cell editor that shows a text field in the cell and edits the value in a modal dialog. The
 * dialog opens when the field gains focus or when the cell is selected, wraps the editor component
 * supplied by the subclass, and adds OK and Cancel buttons. It is placed just below the field and
 * kept inside the main frame. The dialog field marks an open dialog: OK stops editing, and any
 * close of the dialog cancels editing and clears the field so that a new dialog can open.
 */
package com.fenvedex.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import javax.swing.border.BevelBorder;

abstract @SuppressWarnings("serial")
class DialogCellEditor extends ValueCellEditor {

    /**
     * Non-null while a dialog is open or being built; showDialog refuses to build a second one.
     */
    JDialog dialog;

    private String title;
    
    /**
     * One button is reused by every dialog this editor opens.
     */
    JButton okButton = new JButton("OK");

    private final OkListener okListener = new OkListener();

    JTextField textField;
    
    DialogCellEditor(String title) {
        super(new JTextField());
        textField = (JTextField) editorComponent;
        textField.setBorder(UIManager.getBorder("Tree.editorBorder"));
        // Opening on focus can fail while the field is not on screen; showDialog then rethrows
        // IllegalComponentStateException, which is swallowed here so that focus handling goes on.
        textField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                try {
                    showDialog();
                } catch (IllegalComponentStateException icse) {
                    // ignored
                }
            }
        });
        this.title = title;
    }
    
    /**
     * Any exception from showDialog reaches the caller here, unlike in the focus handler.
     */
    @Override
    public final boolean shouldSelectCell(EventObject selection) {
        showDialog();
        return true;
    }
    
    public final void showDialog() {
        // At most one dialog at a time. The field is cleared again by DialogCloseListener, or here
        // when the dialog cannot be placed.
        if (dialog != null) return;
        
        // The dialog is modal, so setVisible(true) at the end blocks until it is disposed.
        dialog = new JDialog(Explorer.getMainFrame(), title, true);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        dialog.addWindowListener(new DialogCloseListener());
        
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        // Escape closes the dialog from any focused component inside the panel.
        panel.registerKeyboardAction(
            new CancelListener(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );
        
        panel.setLayout(new BorderLayout());
        dialog.getContentPane().add(panel);
        
        final JComponent content = createEditorComponent();
        panel.add(content, BorderLayout.CENTER);
        
        content.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(10, 10, 10, 10, dialog.getBackground()),
                BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.lightGray, Color.black, Color.gray)
            )
        );
        panel.setBackground(content.getBackground());
        
        JPanel okPnl = new JPanel();
        panel.add(okPnl, BorderLayout.EAST);
        okPnl.setLayout(new VerticalLayout(5));
        okPnl.add(okButton);
        // Removing before adding keeps a single OK listener on the shared button across repeated
        // showDialog calls.
        okButton.removeActionListener(okListener);
        okButton.addActionListener(okListener);
        
        JButton cancelButton = new JButton("Cancel");
        okPnl.add(cancelButton);
        cancelButton.addActionListener(new CancelListener());

        okPnl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // The editor starts from the original value of the edited node, when one is set.
        if (node != null) setEditorValue(node.getOriginalValue());
        
        dialog.pack();
        
        Dimension dialogSize = dialog.getSize();
        Point textLoc;
        // getLocationOnScreen throws when the field is not showing. The half-built dialog is then
        // taken apart before the exception is rethrown.
        try {
            textLoc = textField.getLocationOnScreen();
        } catch (IllegalComponentStateException e) {
            JDialog unshown = dialog;
            dialog = null;
            // Listeners are removed before dispose so that DialogCloseListener does not cancel
            // editing for a dialog that was never shown.
            java.awt.event.WindowListener[] listeners = unshown.getWindowListeners();
            for (int i = 0; i < listeners.length; i++) {
                unshown.removeWindowListener(listeners[i]);
            }
            unshown.dispose();
            throw e;
        }
        Dimension textSize = textField.getSize();

        // The dialog opens 2 px below the field. It flips above the field when it would pass the
        // main frame's bottom edge, and aligns with the field's right edge when it would pass the
        // frame's right edge; both are clamped at 0.
        int x = textLoc.x;
        int y = textLoc.y + textSize.height + 2;
        if (Explorer.instance != null) {
            Frame mainFrame = Explorer.getMainFrame();
            Point mainLoc = mainFrame.getLocationOnScreen();
            Dimension mainSize = mainFrame.getSize();
            // Example: a field at y 500 with height 20, a 300 px dialog and a frame ending at y
            // 600 give y 522; 822 > 600, so y becomes 500 - 300 - 2 = 198.
            if (y + dialogSize.height > mainLoc.y + mainSize.height) {
                y = textLoc.y - dialogSize.height - 2;
                if (y < 0) y = 0;
            }
            if (x + dialogSize.width > mainLoc.x + mainSize.width) {
                x = textLoc.x + textSize.width - dialogSize.width;
                if (x < 0) x = 0;
            }
        }
        dialog.setBounds(x, y, dialogSize.width, dialogSize.height);

        dialog.setVisible(true);
    }
    
    abstract JComponent createEditorComponent();

    /**
     * Typing into the cell does nothing here; editing happens only in the dialog.
     */
    @Override
    public void typeToEdit(KeyEvent ke, Component cmp) {
    }

    /**
     * stopCellEditing is queued on the event thread rather than called inline, and the dialog is
     * disposed right away, which also fires DialogCloseListener.
     */
    final class OkListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        stopCellEditing();
                    }
                }
            );
            dialog.dispose();
        }
    }
    
    final class CancelListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            dialog.dispose();
        }
    }
   
    /**
     * Runs however the dialog closes (OK, Cancel, Escape or the window control): it cancels
     * editing and clears the field so that the next showDialog can open a dialog.
     */
    final class DialogCloseListener extends WindowAdapter {
        @Override
        public void windowClosed(WindowEvent e) {
            cancelCellEditing();
            dialog = null;
        }
    }

}
