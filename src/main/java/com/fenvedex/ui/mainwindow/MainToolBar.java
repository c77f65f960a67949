/*
 * A fixed toolbar of buttons for opening and saving, desktop window layout, and browser and table
 * views, drawn from ExplorerWindow.instance and the desktop window manager. A Swing timer polls
 * every half second and refreshes each ToolButton's enabled state from its action.
 */
package com.fenvedex.ui.mainwindow;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.ui.CommonUtil;
import com.fenvedex.ui.desktop.DesktopWindowManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.Timer;

public final class MainToolBar extends JToolBar {

    public MainToolBar() {
        setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(),
            BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        setFloatable(false);
        // Zero width leaves the width to the container's layout; only the 35-pixel height is
        // requested.
        setPreferredSize(new Dimension(0, 35));

        add(ExplorerWindow.instance.openLocalAction.createButton());
        add(ExplorerWindow.instance.openRemoteAction.createButton());
        add(ExplorerWindow.instance.saveChangesAction.createButton());
        // Separator icons are plain JLabels, so updateButtonStates passes over them.
        add(new JLabel(CommonUtil.getSeparatorIcon()));

        final DesktopWindowManager manager = ExplorerWindow.getFrame().getSidePanel();
        add(manager.tileHorizontalItem.createButton());
        add(manager.tileVerticalItem.createButton());
        add(manager.closeAllItem.createButton());
        add(manager.windowsItem.createButton());
        add(new JLabel(CommonUtil.getSeparatorIcon()));
        add(ExplorerWindow.instance.focusSelectionAction.createButton());
        add(ExplorerWindow.instance.openBrowserWindowAction.createButton());
        add(ExplorerWindow.instance.openTableWindowAction.createButton());

        addSeparator();
        addSeparator();

        // javax.swing.Timer fires on the event dispatch thread, so updateButtonStates may touch
        // components directly; it repeats every 500 ms from start.
        final Timer buttonTimer = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateButtonStates();
            }
        });
        buttonTimer.start();
    }

    void updateButtonStates() {
        final Component[] components = getComponents();
        int i = components.length;
        // Children that are not ToolButton, such as the separator labels, are skipped.
        while (i-- > 0) {
            if (components[i] instanceof ToolButton) {
                ((ToolButton) components[i]).updateEnabled();
            }
        }
    }
}
