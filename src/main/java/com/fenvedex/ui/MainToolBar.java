/*
 * Builds a fixed, non-floating toolbar of command buttons in three groups split by separator
 * labels, and keeps each button's enabled state current by polling. A Swing timer fires every 500
 * ms on the event dispatch thread and calls refreshButtons, which asks each BTN child to refresh
 * itself. Separator labels and other components are skipped.
 */
package com.fenvedex.ui;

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
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
            BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        setFloatable(false);
        // Only the 35 pixel height is a real preference here; the toolbar's width is left to its
        // container.
        setPreferredSize(new Dimension(0, 35));
        add(CMD.FILE_OPEN_EMBEDDED.createToolButton());
        add(CMD.FILE_OPEN_CLIENT.createToolButton());
        add(CMD.FILE_SAVE.createToolButton());
        add(new JLabel(EditorUtil.getSeparatorIcon()));
        add(CMD.WINDOW_TILE_HOR.createToolButton());
        add(CMD.WINDOW_TILE_VER.createToolButton());
        add(CMD.WINDOW_CLOSE_ALL.createToolButton());
        add(CMD.WINDOW_LIST.createToolButton());
        add(new JLabel(EditorUtil.getSeparatorIcon()));
        add(CMD.WINDOW_FOCUS.createToolButton());
        add(CMD.WINDOW_TREE.createToolButton());
        add(CMD.WINDOW_TABLE.createToolButton());

        // Refresh the buttons periodically
        new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                refreshButtons();
            }
        }).start();
    }

    void refreshButtons() {
        for (Component c : getComponents()) if (c instanceof BTN) ((BTN) c).refreshEnabled();
    }
}
