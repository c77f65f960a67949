/*
 * Wraps a CommandAction as a menu item that takes its label, icon, mnemonic and accelerator from
 * the action, runs the action when chosen, and mirrors the item's change events onto the status
 * label. AppMenu calls updateEnabled when its menu opens, so the item's enablement follows
 * canExecute.
 */
package com.fenvedex.ui.mainwindow;

import java.awt.Insets;

import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.ui.action.CommandAction;

public final class ActionMenuItem extends JMenuItem implements ChangeListener {

    public final static Insets menuMargin = new Insets(2, -10, 2, 4);

    private CommandAction action;
    /**
     * Flips on each change event; false means the next event shows the help key, true means it
     * restores the default text.
     */
    private boolean selected;

    public ActionMenuItem(final CommandAction action) {
        super(action.getName());
        setMargin(menuMargin);
        setIcon(action.getIcon());
        setMnemonic(action.getMnemonic());
        setAccelerator(action.getKeyStroke());
        this.action = action;
        addActionListener(action);
        addChangeListener(this);
    }

    @Override
    public void stateChanged(final ChangeEvent e) {
        if (ExplorerWindow.instance != null) {
            final StatusLabel statusLabel = ExplorerWindow.instance.getToolbar();
            if (selected) {
                statusLabel.resetMessage();
            } else {
                statusLabel.setMessage(this.action.getHelpKey());
            }
            selected = !selected;
        }
    }

    void updateEnabled() {
        setEnabled(action.canExecute());
    }
}
