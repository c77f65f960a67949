/*
 * Turns a CommandAction into a flat toolbar button whose border reacts to hover and press, and
 * whose status-bar text follows the pointer. Mouse events set or clear two state bits, and
 * setState picks a border from stateBorders and shows or clears the action's help key. setBorder
 * is overridden to ignore outside calls, so only setState, through super.setBorder, changes the
 * border. MainToolBar's timer calls updateEnabled so enablement follows canExecute.
 */
package com.fenvedex.ui.mainwindow;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.ui.CommonUtil;
import com.fenvedex.ui.action.CommandAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public final class ToolButton extends JButton implements MouseListener {

    private final static Border emptyBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);
    private final static Border hoverBorder = new BevelButtonBorder(BevelBorder.RAISED);
    private final static Border pressedBorder = new BevelButtonBorder(BevelBorder.LOWERED);

    // Indexed by state: bit 0 = mouse over, bit 1 = pressed
    private final static Border[] stateBorders = {
        emptyBorder,
        hoverBorder,
        hoverBorder,
        pressedBorder
    };

    private int state;
    private CommandAction action;

    public ToolButton(final CommandAction action) {

        this.action = action;
        addActionListener(action);

        final ImageIcon icon = action.getIcon();
        // The shared empty icon counts as no icon, so such actions show their name as text
        // instead.
        if (icon != null && icon != CommonUtil.getEmptyIcon()) {
            setIcon(icon);
        } else {
            setText(action.getName());
        }

        final ImageIcon iconOver = action.getIconOver();
        if (iconOver != null) {
            setDisabledIcon(iconOver);
        }

        String label = action.getLabel();
        if (label != null) {
            // A trailing ellipsis is dropped from the tooltip, so "Options..." shows as "Options".
            if (label.endsWith("...")) {
                label = label.substring(0, label.length() - 3);
            }
            setToolTipText(label);
        }
        super.setBorder(emptyBorder);
        setFocusPainted(false);
        setDefaultCapable(false);

        addMouseListener(this);
    }

    @Override
    public void mouseEntered(final MouseEvent e) {
        // Each handler sets or clears one bit and keeps the other, so pressing while over gives 3
        // (lowered) and dragging out while pressed gives 2 (still raised).
        setState(state | 1);
    }

    @Override
    public void mouseExited(final MouseEvent e) {
        setState(state & ~1);
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        setState(state | 2);
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
        setState(state & ~2);
    }

    @Override
    public void mouseClicked(final MouseEvent e) {}

    public void updateEnabled() {
        setEnabled(action.canExecute());
    }

    /**
     * The border index is the full state, 0 to 3; any nonzero state shows the help key if the
     * action has one, otherwise the default status text returns.
     */
    private void setState(final int newState) {
        super.setBorder(stateBorders[newState]);
        if (ExplorerWindow.instance != null) {
            final StatusLabel statusLabel = ExplorerWindow.instance.getToolbar();
            final String helpKey = action.getHelpKey();
            if (newState != 0 && helpKey != null) {
                statusLabel.setMessage(helpKey);
            } else {
                statusLabel.resetMessage();
            }
        }
        state = newState;
    }

    /**
     * Ignores every outside border change so only the borders chosen by setState are shown.
     */
    public void setBorder(final Border border) {}

    /**
     * Draws a one-pixel bevel: raised uses highlight on top and left and shadow on bottom and
     * right; lowered swaps the colours.
     */
    private static class BevelButtonBorder extends BevelBorder {
        BevelButtonBorder(final int bevelType) {
            super(bevelType);
        }
        @Override
        public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
            final Color oldColor = g.getColor();
            // Translating to the border origin lets the lines use zero-based coordinates.
            g.translate(x, y);
            if (bevelType == RAISED) {
                g.setColor(getHighlightOuterColor(c));
                g.drawLine(0, 0, width - 2, 0);
                g.drawLine(0, 0, 0, height - 2);
                g.setColor(getShadowOuterColor(c));
                g.drawLine(1, height - 1, width, height - 1);
                g.drawLine(width - 1, 1, width - 1, height - 1);
            } else { // LOWERED
                g.setColor(getShadowOuterColor(c));
                g.drawLine(0, 0, width - 2, 0);
                g.drawLine(0, 0, 0, height - 2);
                g.setColor(getHighlightOuterColor(c));
                g.drawLine(1, height - 1, width - 1, height - 1);
                g.drawLine(width - 1, 1, width - 1, height - 1);
            }
            g.translate(-x, -y);
            g.setColor(oldColor);
        }
        @Override
        public Insets getBorderInsets(final Component c) {
          // Same 3-pixel insets as emptyBorder, so switching borders never changes the button's
          // size or shifts its icon.
          return new Insets(3, 3, 3, 3);
        }
    }
}
