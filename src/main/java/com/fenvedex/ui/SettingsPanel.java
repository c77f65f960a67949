/*
 * A form for the explorer settings: character encoding, auto-open at startup, table as the default
 * viewer, darker open branches, and a classpath. The constructor builds the components, then loads
 * the current values from ExplorerConfig.getSettings. Encoding and darker branches take effect at
 * once through actionPerformed, which writes them and refreshes the explorer. Auto-open, table
 * view and classpath are written only when saveSettings is called. The listeners are attached
 * after the values are loaded.
 */
package com.fenvedex.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows updatable list of settings.
 */
public final class SettingsPanel extends JPanel
    implements ActionListener {

    /** Centralized references. */
    JPanel displayPanel, generalPanel, classpathPanel;
    JTextField classpathField;
    JComboBox encodingCombo;
    JCheckBox autoOpenCheck, tableViewCheck, darkBranchesCheck;

    /** UI creation. */
    public SettingsPanel() {
        // Must run first: buildLayout creates every component the following lines touch.
        buildLayout();
        Settings set = ExplorerConfig.getSettings();
        // Borders of the check box panels
        generalPanel.setBorder(classpathField.getBorder());
        displayPanel.setBorder(classpathField.getBorder());
        // Show values: encodings
        this.encodingCombo.setModel(
            new DefaultComboBoxModel(EncodingInfo.encodings));
        // The item is chosen by name. In actionPerformed the first entry of encodings means no
        // explicit encoding.
        this.encodingCombo.setSelectedItem(
            EncodingInfo.findByName(set.getEncoding()));
        // Show values: check boxes.
        this.autoOpenCheck.setSelected(set.isAutoLoad());
        this.tableViewCheck.setSelected(set.isDefaultTable());
        this.darkBranchesCheck.setSelected(set.isDarkerOpen());
        // Show values: classpath.
        this.classpathField.setText(set.getClasspath());
        // Enable listeners.
        this.encodingCombo.addActionListener(this);
        this.darkBranchesCheck.addActionListener(this);
    }

    /**
     * React to immediately updatable settings.
     */
    public void actionPerformed(ActionEvent event) {
        // The settings object is fetched again on each event and not kept in a field.
        Settings set = ExplorerConfig.getSettings();
        if (event.getSource() == encodingCombo) {
            // Set encoding.
            EncodingInfo info = (EncodingInfo)
                this.encodingCombo.getSelectedItem();
            // A null selection or the first entry stores null, which clears the encoding. Any
            // other entry stores its name.
            if (info == null || info == EncodingInfo.encodings[0]) {
                set.setEncoding(null);
            } else {
                set.setEncoding(info.getName());
            }
            // The explorer is refreshed so the open views pick up the change at once.
            Explorer.instance.refresh();
        } else if (event.getSource() == darkBranchesCheck) {
            // Change dark branches settings.
            set.setDarkerOpen(darkBranchesCheck.isSelected());
            Explorer.instance.refresh();
        }
    }

    /**
     * Saves updated settings.
     */
    void saveSettings() {
        // Writes only the three values without listeners. Encoding and darker branches were
        // already written when they changed.
        Settings set = ExplorerConfig.getSettings();
        // Get check box values.
        set.setAutoLoad(this.autoOpenCheck.isSelected());
        set.setDefaultTable(this.tableViewCheck.isSelected());
        // Get classpath.
        set.setClasspath(this.classpathField.getText());
    }

    ////////////////////////////////////// Interface Builders ///////////////

    private void buildLayout() {
        encodingLabel = new JLabel();
        encodingCombo = new JComboBox();
        generalLabel = new JLabel();
        generalPanel = new JPanel();
        autoOpenCheck = new JCheckBox();
        displayLabel = new JLabel();
        displayPanel = new JPanel();
        tableViewCheck = new JCheckBox();
        darkBranchesCheck = new JCheckBox();
        classpathLabel = new JLabel();
        classpathField = new JTextField();
        classpathPanel = new JPanel();

        // Every component goes into column 0 of a single-column grid, one row each, from row 0 to
        // row 8.
        setLayout(new GridBagLayout());

        encodingLabel.setText("Encoding:");
        // Only these first constraints set weightx, and that lets the column widen with the panel.
        // gridx and gridy keep their defaults, so the label takes the first cell.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 8, 0, 8);
        add(encodingLabel, gridBagConstraints);

        // The small preferred width lets the horizontal fill, not the content, set the width. The
        // height stays fixed at 22.
        encodingCombo.setPreferredSize(new Dimension(31, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 8, 0, 8);
        add(encodingCombo, gridBagConstraints);

        generalLabel.setText("General:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 8, 2, 0);
        add(generalLabel, gridBagConstraints);

        generalPanel.setBackground(Color.white);
        // GridLayout(0, 1) stacks any number of check boxes in one column.
        generalPanel.setLayout(new GridLayout(0, 1));

        autoOpenCheck.setBackground(Color.white);
        autoOpenCheck.setText("Automatically open recently used database at startup");
        generalPanel.add(autoOpenCheck);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 8, 0, 8);
        add(generalPanel, gridBagConstraints);

        displayLabel.setText("Display:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.insets = new Insets(12, 8, 2, 0);
        add(displayLabel, gridBagConstraints);

        displayPanel.setBackground(Color.white);
        displayPanel.setLayout(new GridLayout(0, 1));

        tableViewCheck.setBackground(Color.white);
        tableViewCheck.setText("Table (instead of Tree) as a default viewer window");
        displayPanel.add(tableViewCheck);

        darkBranchesCheck.setBackground(Color.white);
        darkBranchesCheck.setText("Darker colors for open branches in Tree windows");
        displayPanel.add(darkBranchesCheck);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 8, 0, 8);
        add(displayPanel, gridBagConstraints);

        classpathLabel.setText("Classpath for persistent classes and metadata:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(12, 8, 0, 8);
        add(classpathLabel, gridBagConstraints);

        // As with the combo, the preferred width is nominal, so the field spans the column through
        // its fill.
        classpathField.setPreferredSize(new Dimension(4, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 8, 0, 8);
        add(classpathField, gridBagConstraints);

        classpathPanel.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // The empty classpathPanel is the only row with weighty, so it takes all extra height and
        // keeps the rows above packed at the top.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 8, 0, 8);
        add(classpathPanel, gridBagConstraints);
    }

    /**
     * These labels are created and placed in buildLayout and are not used anywhere else.
     */
    private JLabel generalLabel;
    private JLabel displayLabel;
    private JLabel encodingLabel;
    private JLabel classpathLabel;
}
