/*
 * Edits two path and password pairs, one for the client keystore and one for the server
 * truststore, held in DisplaySettings. The constructor builds the widgets and then loads the
 * current values: the first pair from getFirstPath and getFirstName, the second from getSecondPath
 * and getSecondName. saveSettings writes the fields back in the same pairing; edits are not stored
 * until a caller invokes it.
 */
package com.fenvedex.encoding;

import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.filechooser.PathPicker;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class SslSettingsPanel extends JPanel {
    public SslSettingsPanel() {
        // buildUi must run first, because it is the only place the four fields are assigned.
        buildUi();

        DisplaySettings displaySettings = DisplaySettings.getInstance();
        keystorePath.setLabelText("Keystore Path:");
        keystorePath.setFilter(null);
        keystorePath.setPath(displaySettings.getFirstPath());
        keystorePassword.setText(displaySettings.getFirstName());

        truststorePath.setLabelText("Truststore Path:");
        truststorePath.setFilter(null);
        truststorePath.setPath(displaySettings.getSecondPath());
        truststorePassword.setText(displaySettings.getSecondName());
    }

    /**
     * Writes each field to the same setting it was loaded from, storing the text exactly as typed.
     */
    void saveSettings() {
        DisplaySettings displaySettings = DisplaySettings.getInstance();
        displaySettings.setFirstPath(keystorePath.getPath());
        displaySettings.setFirstName(keystorePassword.getText());
        displaySettings.setSecondPath(truststorePath.getPath());
        displaySettings.setSecondName(truststorePassword.getText());
    }

    /**
     * The widgets are built as locals and copied into the fields only at the end, so the
     * constructor may touch them only after this method returns.
     */
    private void buildUi() {

        JPanel clientStorePanel = new JPanel();
        PathPicker keystorePath = new PathPicker();
        JLabel clientStorePasswordLabel = new JLabel();
        JTextField keystorePassword = new JTextField();
        JPanel serverStorePanel = new JPanel();
        PathPicker truststorePath = new PathPicker();
        JLabel serverStorePasswordLabel = new JLabel();
        JTextField truststorePassword = new JTextField();

        setLayout(new GridBagLayout());

        clientStorePanel.setLayout(new GridBagLayout());
        clientStorePanel.setBorder(new TitledBorder("Client Keystore"));
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(8, 8, 8, 8);
        clientStorePanel.add(keystorePath, gridBagConstraints);

        clientStorePasswordLabel.setText("Keystore Password:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 8, 2, 8);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        clientStorePanel.add(clientStorePasswordLabel, gridBagConstraints);

        // With horizontal fill and weightx 1 the width comes from the panel; the preferred size
        // mainly fixes the height at 22.
        keystorePassword.setPreferredSize(new Dimension(4, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 8, 8, 8);
        gridBagConstraints.weightx = 1.0;
        clientStorePanel.add(keystorePassword, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(8, 8, 0, 8);
        gridBagConstraints.weightx = 1.0;
        // With no gridy set, the client panel lands in the first row of the outer grid.
        this.add(clientStorePanel, gridBagConstraints);

        serverStorePanel.setLayout(new GridBagLayout());
        serverStorePanel.setBorder(new TitledBorder("Server Truststore"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(8, 8, 8, 8);
        serverStorePanel.add(truststorePath, gridBagConstraints);

        serverStorePasswordLabel.setText("Truststore Password:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(8, 8, 2, 8);
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        serverStorePanel.add(serverStorePasswordLabel, gridBagConstraints);

        truststorePassword.setPreferredSize(new Dimension(4, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 8, 8, 8);
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        // Vertical weight on the last row of the truststore panel, together with the NORTH anchor,
        // keeps the password field at the top when the panel grows.
        gridBagConstraints.weighty = 1.0;
        serverStorePanel.add(truststorePassword, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(12, 8, 8, 8);
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        // The truststore panel takes all vertical slack, so both panels stay packed at the top of
        // this panel.
        gridBagConstraints.weighty = 1.0;
        this.add(serverStorePanel, gridBagConstraints);

        // Without these assignments the fields stay null, and the constructor's loading calls
        // would fail.
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.truststorePath = truststorePath;
        this.truststorePassword = truststorePassword;
    }
    /**
     * Set only by buildUi, and read by the constructor and saveSettings.
     */
    JTextField keystorePassword;
    JTextField truststorePassword;

    PathPicker keystorePath;
    PathPicker truststorePath;
}
