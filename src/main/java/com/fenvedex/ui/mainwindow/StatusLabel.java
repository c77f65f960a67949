/*
 * A bordered panel holding one label that shows a temporary message, such as an action's help key,
 * and falls back to the text given at construction.
 */
package com.fenvedex.ui.mainwindow;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusLabel extends JPanel {

    private JLabel label;
    private String defaultText;

    public StatusLabel(final String defaultText) {
        this.label = new JLabel();
        this.defaultText = defaultText;
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());
        add(this.label, BorderLayout.CENTER);
        // Two pixels of horizontal padding keep the text off the etched border.
        this.label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        this.label.setText(this.defaultText);
    }

    public void setMessage(final String message) {
        this.label.setText(message);
    }

    public void resetMessage() {
        this.label.setText(this.defaultText);
    }
}
