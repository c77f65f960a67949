/*
 * Single-line status bar: a label in an etched panel whose text can be replaced and later reset to
 * the text given at construction.
 */
package com.fenvedex.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Status bar component.
 *
 * The status bar displays one line of text inside an etched border.
 */
public final class StatusBar extends JPanel {

    private final JLabel statusLabel = new JLabel();
    private final String initialText;

    public StatusBar(String initialText) {
        this.initialText = initialText;

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());

        add(statusLabel, BorderLayout.CENTER);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        statusLabel.setText(initialText);

        // A preferred width of 0 keeps long text from widening the bar, and the height is fixed at
        // 24 pixels.
        statusLabel.setPreferredSize(new Dimension(0, 24));
    }

    public void setText(String text) {
        statusLabel.setText(text);
    }

    public void reset() {
        statusLabel.setText(initialText);
    }
}
