/*
 * A JMenu that refreshes the enabled state of its ActionMenuItem children each time it is opened,
 * with helpers that append an action's menu item, optionally relabeled.
 */
package com.fenvedex.ui.mainwindow;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import com.fenvedex.ui.action.CommandAction;

public class AppMenu extends JMenu implements MenuListener {

    public AppMenu(final String name, final int mnemonic, final Font font) {
        super(name);
        // Zero means no mnemonic, so it is not passed to setMnemonic.
        if (mnemonic != 0) {
            setMnemonic(mnemonic);
        }
        addMenuListener(this);
    }

    public void addAction(final CommandAction action) {
        this.add(action.createMenuItem());
    }

    public void addActionWithText(final CommandAction action, final String text) {
        final JMenuItem mi = action.createMenuItem();
        mi.setText(text);
        this.add(mi);
    }

    public void menuSelected(final MenuEvent e) {
        updateItems();
    }

    public void menuDeselected(final MenuEvent e) {}

    public void menuCanceled(final MenuEvent e) {}

    public void updateItems() {
        final Component[] items = getMenuComponents();
        int i = items.length;
        // Walks children from last to first; separators, submenus and other items are skipped, and
        // only ActionMenuItem instances ask their action canExecute.
        while (i-- > 0) {
            if (items[i] instanceof ActionMenuItem) {
                ((ActionMenuItem) items[i]).updateEnabled();
            }
        }
        validate();
    }
}
