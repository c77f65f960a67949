package com.fenvedex.ui;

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

/**
 * A toolbar button associated with a Command.
 */
public final class CommandButton extends JButton implements MouseListener {

    /**
     * Creates a CommandButton for a specified command.
     */
    public CommandButton(Command cmd) {
        command = cmd;
        addActionListener(cmd);

        // Set button icon or text
        ImageIcon icon = cmd.getEnabledIcon();
        // Commands with no icon, or only the shared empty icon, show their menu text instead.
        if (icon == null || icon == EditorUtil.getEmptyIcon()) {
            setText(cmd.getMenuText());
        } else { 
            setIcon(icon);
        }
        icon = cmd.getDisabledIcon();
        if (icon != null) {
            setDisabledIcon(icon);
        }

        // Set button tooltip and label
        String tip = cmd.getToolTip();
        if (tip != null) {
            // A trailing "..." is dropped from the tooltip: "Rename..." becomes "Rename".
            if (tip.endsWith("...")) {
                tip = tip.substring(0, tip.length() - 3);
            }
            setToolTipText(tip);
        }

        // Fix button shape, size and other visual properties
        super.setBorder(emptyBorder);
        setFocusPainted(false);
        setDefaultCapable(false);

        // Add the mouse listener that changes border according to mouse state over the button
        addMouseListener(this);
    }

    // Empty methods implementation to satisfies interface MouseListener
    public void mouseClicked(MouseEvent ev) {}

    public void mouseEntered(MouseEvent ev) {
        // Bit 1 means the mouse is over the button and bit 2 means it is pressed. The field is
        // updated before being passed to update.
        update(state |= 1);
    }

    public void mouseExited(MouseEvent ev) {
        update(state &= ~1);
    }

    public void mousePressed(MouseEvent ev) {
        update(state |= 2);
    }

    public void mouseReleased(MouseEvent ev) {
        update(state &= ~2);
    }

    /**
     * Synchronizes the button "enabled" property with the command's.
     */
    public void refreshEnabled() {
        setEnabled(command.isEnabled());
    }

    /**
     * Updates button's border according to the given state mask
     */
    private void update(int state) {
        // Calls the superclass setBorder, because this class's setBorder ignores changes. The
        // state from 0 to 3 indexes stateBorders.
        super.setBorder(stateBorders[state]);

        // Update the status bar with the command description
        if (ExplorerApp.instance != null) {
            StatusBar status = ExplorerApp.getMainFrame().getStatusBar();
            String desc = command.getDescription();
            // The description shows while the mouse is over or pressing the button, and the status
            // resets when the state returns to 0.
            if (state != 0 && desc != null) {
                status.setText(desc);
            } else {
                status.reset(); // clear command description
            }
        }

        this.state = state;
    }

    /**
     * A compact bevel border used by this button.
     */
    static final class ButtonBorder extends BevelBorder {
        ButtonBorder(int type) {
            super(type);
        }

        /**
         * Paints a thin, single-line bevel border.
         * 
         * @see javax.swing.border.BevelBorder#paintBorder(Component, Graphics, int, int, int, int)
         */
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            Color oldColor = g.getColor();
            g.translate(x, y);

            if (bevelType == RAISED) {
                g.setColor(getHighlightOuterColor(c));
                g.drawLine(0, 0, w - 2, 0);
                g.drawLine(0, 0, 0, h - 2);
                g.setColor(getShadowOuterColor(c));
                g.drawLine(1, h - 1, w, h - 1);
                g.drawLine(w - 1, 1, w - 1, h - 1);
            } else {
                g.setColor(getShadowOuterColor(c));
                g.drawLine(0, 0, w - 2, 0);
                g.drawLine(0, 0, 0, h - 2);
                g.setColor(getHighlightOuterColor(c));
                g.drawLine(1, h - 1, w - 1, h - 1);
                g.drawLine(w - 1, 1, w - 1, h - 1);
            }

            g.translate(-x, -y);
            g.setColor(oldColor);
        }

        /**
         * @return a special compact border insets object.
         */
        @Override
        public Insets getBorderInsets(Component c) {
            // 3 pixels on each side, matching emptyBorder, so the button's size does not change
            // when the borders swap.
            return new Insets(3, 3, 3, 3);
        }
    }

    /**
     * Ignores external border changes; the button sets its own borders.
     */
    @Override
    public void setBorder(Border border) {
    }

    private static final Border emptyBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);
    private static final Border raisedBorder = new ButtonBorder(BevelBorder.RAISED);
    private static final Border loweredBorder = new ButtonBorder(BevelBorder.LOWERED);
    /**
     * Index by state: 0 idle, 1 hovered, 2 pressed with the mouse dragged off, 3 pressed while
     * over the button.
     */
    private static final Border[] stateBorders = { emptyBorder, raisedBorder, raisedBorder, loweredBorder };

    private Command command;
    private int state;
}
