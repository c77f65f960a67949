/*
 * Builds a small form for user, password, host, port and an SSL flag. The three combo boxes are
 * filled from the lists in EnvironmentSettings. Each edit of the user text looks that text up in
 * the stored password map and fills the password field when a match exists. Callers read the
 * entered values back through the getters.
 */
package com.fenvedex.ui;

import com.fenvedex.settings.EnvironmentSettings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Registered as a DocumentListener on the user editor only, so typing a user name can bring up
 * that user's stored password.
 */
public final class ConnectionPanel extends JPanel implements DocumentListener {

    public ConnectionPanel() {
        initComponents();

        EnvironmentSettings nm = EnvironmentSettings.getInstance();

        // A DefaultComboBoxModel built from a non-empty array selects its first item, so each box
        // starts with the first stored entry.
        userBox.setModel(new DefaultComboBoxModel(nm.getUsers().toArray()));
        hostBox.setModel(new DefaultComboBoxModel(nm.getHosts().toArray()));
        portBox.setModel(new DefaultComboBoxModel(nm.getPorts().toArray()));

        passwordField.setFont(passwordField.getFont().deriveFont(10.0f));

        // Listening to the editor's document, not to combo selection, reacts to each keystroke
        // before the typed text is committed as the selected item.
        JTextField userField = (JTextField) userBox.getEditor().getEditorComponent();
        userField.getDocument().addDocumentListener(this);

        // Runs once at startup so the password for the initially shown user is filled in before
        // any typing.
        updatePassword();
    }

    public String getUser() {
        // In an editable box this can be text the user entered rather than a list entry; the cast
        // assumes every item is a String.
        return (String) userBox.getSelectedItem();
    }

    public String getPassword() {
        // Copies the field's char array into a new String.
        return new String(passwordField.getPassword());
    }

    public String getHost() {
        return (String) hostBox.getSelectedItem();
    }

    public String getPort() {
        return (String) portBox.getSelectedItem();
    }

    public boolean isSslEnabled() {
        return sslBox.isSelected();
    }

    /**
     * All three document callbacks go to updatePassword, so insertions, removals and attribute
     * changes all trigger the lookup.
     */
    public void changedUpdate(DocumentEvent e) {
        updatePassword();
    }

    public void insertUpdate(DocumentEvent e) {
        updatePassword();
    }

    public void removeUpdate(DocumentEvent e) {
        updatePassword();
    }

    private void updatePassword() {
        // Reads the editor's live text because the combo's selected item is not updated while the
        // user is still typing.
        String text = ((JTextField) userBox.getEditor().getEditorComponent()).getText();
        String password = (String) EnvironmentSettings.getInstance().getPasswords().get(text);
        // With no stored password for the text, the field keeps whatever it already held, so a
        // password filled for an earlier user stays visible.
        if (password != null) {
            passwordField.setText(password);
        }
    }

    /**
     * Two-column GridBagLayout: labels sit in column 0 anchored west, inputs sit in column 1 and
     * stretch horizontally with weightx 1.
     */
    private void initComponents() {
        JLabel jLabel1 = new JLabel();
        userBox = new JComboBox<>();
        JLabel jLabel2 = new JLabel();
        passwordField = new JPasswordField();
        JSeparator jSeparator1 = new JSeparator();
        JLabel jLabel3 = new JLabel();
        hostBox = new JComboBox<>();
        JLabel jLabel4 = new JLabel();
        portBox = new JComboBox<>();
        sslBox = new JCheckBox();

        setLayout(new GridBagLayout());

        jLabel1.setText("Username:");
        // gridx and gridy are left at RELATIVE, so this label takes row 0 column 0 and the user
        // box added next lands beside it.
        GridBagConstraints gb1 = new GridBagConstraints();
        gb1.insets = new Insets(3, 0, 0, 0);
        gb1.anchor = GridBagConstraints.WEST;
        add(jLabel1, gb1);

        userBox.setEditable(true);
        // A preferred width of 0 means the column width comes from fill and weight, not from the
        // item text, while the height is fixed at 22.
        userBox.setPreferredSize(new Dimension(0, 22));
        GridBagConstraints gb2 = new GridBagConstraints();
        gb2.fill = GridBagConstraints.HORIZONTAL;
        gb2.insets = new Insets(0, 8, 0, 0);
        gb2.weightx = 1.0;
        add(userBox, gb2);

        jLabel2.setText("Password:");
        GridBagConstraints gb3 = new GridBagConstraints();
        gb3.gridx = 0;
        gb3.gridy = 1;
        gb3.insets = new Insets(8, 0, 0, 0);
        gb3.anchor = GridBagConstraints.WEST;
        add(jLabel2, gb3);

        passwordField.setPreferredSize(new Dimension(0, 22));
        GridBagConstraints gb4 = new GridBagConstraints();
        gb4.gridx = 1;
        gb4.gridy = 1;
        gb4.fill = GridBagConstraints.HORIZONTAL;
        gb4.insets = new Insets(8, 8, 0, 0);
        gb4.weightx = 1.0;
        add(passwordField, gb4);

        GridBagConstraints gb5 = new GridBagConstraints();
        gb5.gridx = 0;
        // Row 2 is never used; GridBagLayout gives empty rows no height, so only the row order
        // matters. The separator spans both columns.
        gb5.gridy = 3;
        gb5.gridwidth = 2;
        gb5.fill = GridBagConstraints.HORIZONTAL;
        gb5.insets = new Insets(8, 0, 0, 0);
        add(jSeparator1, gb5);

        jLabel3.setText("Host:");
        GridBagConstraints gb6 = new GridBagConstraints();
        gb6.gridx = 0;
        gb6.gridy = 4;
        gb6.insets = new Insets(12, 0, 0, 0);
        gb6.anchor = GridBagConstraints.WEST;
        add(jLabel3, gb6);

        hostBox.setEditable(true);
        hostBox.setPreferredSize(new Dimension(0, 22));
        GridBagConstraints gb7 = new GridBagConstraints();
        gb7.gridx = 1;
        gb7.gridy = 4;
        gb7.fill = GridBagConstraints.HORIZONTAL;
        gb7.insets = new Insets(12, 8, 0, 0);
        gb7.weightx = 1.0;
        add(hostBox, gb7);

        jLabel4.setText("Port:");
        GridBagConstraints gb8 = new GridBagConstraints();
        gb8.gridx = 0;
        gb8.gridy = 5;
        gb8.insets = new Insets(8, 0, 0, 0);
        gb8.anchor = GridBagConstraints.WEST;
        add(jLabel4, gb8);

        portBox.setEditable(true);
        portBox.setPreferredSize(new Dimension(0, 22));
        GridBagConstraints gb9 = new GridBagConstraints();
        gb9.gridx = 1;
        gb9.gridy = 5;
        gb9.fill = GridBagConstraints.HORIZONTAL;
        gb9.insets = new Insets(8, 8, 0, 0);
        gb9.weightx = 1.0;
        add(portBox, gb9);

        sslBox.setText("Use SSL");
        GridBagConstraints gb10 = new GridBagConstraints();
        // The checkbox sits under the port field in the input column, with no label.
        gb10.gridx = 1;
        gb10.gridy = 6;
        gb10.fill = GridBagConstraints.HORIZONTAL;
        gb10.insets = new Insets(8, 6, 0, 0);
        add(sslBox, gb10);
    }

    private JComboBox hostBox;
    private JComboBox portBox;
    private JComboBox userBox;
    private JPasswordField passwordField;
    JCheckBox sslBox;
}
