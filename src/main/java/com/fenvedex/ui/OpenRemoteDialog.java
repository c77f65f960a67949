/*
 * Collects a server host and port, an SSL flag, credentials, a database path and a read-only flag,
 * builds a database URL from them and asks the main explorer window to open it. The constructor
 * builds the layout, links the path picker to the connection panel, restores the last used path
 * from the environment settings and places the dialog 100 pixels right of and below its parent.
 * Pressing Open assembles the URL, and the dialog closes only if opening succeeds. Any other
 * action is passed to the base dialog.
 */
package com.fenvedex.ui;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.filechooser.PathPicker;
import com.fenvedex.settings.EnvironmentSettings;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class OpenRemoteDialog extends AbstractDialog {


    public OpenRemoteDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

        // Both panels are created in initComponents, so this link must come after that call.
        urlPanel.setConnectionInfo(connectionPanel);

        // The saved path is optional; when none is stored, the picker keeps its own default.
        String path = (String) EnvironmentSettings.getInstance().getValue(EnvironmentSettings.LAST_REMOTE_PATH_KEY);
        if (path != null)
            urlPanel.setPath(path);

        // With no parent, as when launched from main, the offset is measured from the screen
        // origin.
        Point location =
            (getParent() != null ? getParent().getLocation() : new Point(0, 0));
        setLocation(100 + location.x, 100 + location.y);

        openButton.addActionListener(this);
        cancelButton.addActionListener(this);
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == openButton) {
            String host = connectionPanel.getHost();
            String port = connectionPanel.getPort();
            boolean ssl = connectionPanel.isSslEnabled();
            String user = connectionPanel.getUser();
            String password = connectionPanel.getPassword();
            String path = urlPanel.getPath();

            // Makes the path start with a slash so it follows the port directly; an empty path
            // becomes "/".
            if (path.length() == 0 || path.charAt(0) != '/')
                path = "/" + path;

            StringBuilder sb = new StringBuilder(64);
            // Example: with SSL off, host h, port 1234 and path data, the URL is the plain scheme
            // followed by //h:1234/data. Enabling SSL only switches to the scheme that ends in s.
            sb.append(ssl ? "objectdbs://" : "objectdb://");
            sb.append(host).append(':').append(port).append(path);
            String url = sb.toString();

            boolean readOnly = readOnlyBox.isSelected();

            // Without a main window instance nothing happens. A failed open also leaves the dialog
            // on screen, so the user can correct the input and try again.
            if (ExplorerWindow.instance != null)
                if (ExplorerWindow.instance.openDatabase(url, readOnly, user, password, false))
                    dispose();
        } else
            super.actionPerformed(e);
    }


    /**
     * Standalone launch: the dialog is modal, so setVisible blocks until the dialog closes, and
     * the JVM exits after that.
     */
    public static void main(String args[]) {
        OpenRemoteDialog dialog = new OpenRemoteDialog(null, true);
        // Replaces the DO_NOTHING_ON_CLOSE set in initComponents, so in this launch the window
        // close button disposes the dialog.
        dialog.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
        System.exit(0);
    }


    private void initComponents() {
        connectionPanel = new ConnectionPanel();
        urlPanel = new PathPicker();
        JPanel buttonPanel = new JPanel();
        openButton = new JButton();
        cancelButton = new JButton();
        readOnlyBox = new JCheckBox();

        getContentPane().setLayout(new GridBagLayout());

        // The window close button does nothing by default, so only the buttons end the dialog.
        // Cancel is passed on to the base class's actionPerformed.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setTitle("Open Remote Database");
        setBackground((Color)UIManager.getDefaults().get("Panel.background"));
        // The connection panel receives all extra space through its weights of 1.0, but it
        // stretches only horizontally and stays anchored at the top.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        getContentPane().add(connectionPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(16, 12, 0, 0);
        getContentPane().add(urlPanel, gridBagConstraints);

        buttonPanel.setLayout(new GridBagLayout());

        openButton.setText("Open");
        openButton.setFocusPainted(false);
        GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
        gridBagConstraints_1.fill = GridBagConstraints.HORIZONTAL;
        buttonPanel.add(openButton, gridBagConstraints_1);

        cancelButton.setText("Cancel");
        cancelButton.setFocusPainted(false);
        GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
        gridBagConstraints_2.gridx = 0;
        gridBagConstraints_2.gridy = 1;
        gridBagConstraints_2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_2.insets = new Insets(8, 0, 0, 0);
        buttonPanel.add(cancelButton, gridBagConstraints_2);

        // Open and Cancel sit stacked in their own panel, anchored north with a 12 pixel right
        // margin.
        GridBagConstraints gridBagConstraints_3 = new GridBagConstraints();
        gridBagConstraints_3.anchor = GridBagConstraints.NORTH;
        gridBagConstraints_3.insets = new Insets(12, 16, 0, 12);
        getContentPane().add(buttonPanel, gridBagConstraints_3);

        readOnlyBox.setText("Read Only");
        GridBagConstraints gridBagConstraints_4 = new GridBagConstraints();
        gridBagConstraints_4.gridx = 0;
        gridBagConstraints_4.gridy = 2;
        gridBagConstraints_4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_4.insets = new Insets(8, 12, 12, 0);
        getContentPane().add(readOnlyBox, gridBagConstraints_4);

        // Sizes the dialog to its preferred layout before the constructor positions it.
        pack();
    }


    /**
     * All these fields are assigned in initComponents; the constructor and actionPerformed rely on
     * that call having run first.
     */
    JButton cancelButton;
    JButton openButton;
    JCheckBox readOnlyBox;
    ConnectionPanel connectionPanel;
    PathPicker urlPanel;
}
