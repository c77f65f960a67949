/*
 * Options tab that loads DisplaySettings into a column of controls and writes them back. The
 * constructor builds the layout in initComponents, fills each control from the shared
 * DisplaySettings instance, adds a server path picker and then registers listeners. The encoding
 * box and the dark-branch box write to the settings as soon as they change and trigger a view
 * refresh. saveSettings writes the other controls and the path only when the owning dialog calls
 * it.
 */
package com.fenvedex.encoding;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.filechooser.FileChooserDialog;
import com.fenvedex.filechooser.PathPicker;
import com.fenvedex.settings.DisplaySettings;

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
 * @exclude
 */
public class GeneralPanel extends JPanel implements ActionListener {

    /**
     * Built in the constructor, not in initComponents, and placed inside configPanel.
     */
    private PathPicker serverPathField;
	/**
	 * The checkbox names do not match the settings they carry; the constructor and saveSettings
	 * hold the actual mapping.
	 */
	JComboBox encodingBox;
	JCheckBox autoOpenCheck;
	JCheckBox extentsCheck;
	JCheckBox optimisticCheck;
	JTextField classpathField;
	JCheckBox tableViewCheck;
	JCheckBox darkBranchCheck;
	JCheckBox multiLineCheck;
    JPanel displayPanel;
    JPanel configPanel;
    JPanel generalPanel;




    public GeneralPanel() {
        initComponents();

        DisplaySettings settings = DisplaySettings.getInstance();

        // Gives the white checkbox panels the same border as the classpath text field.
        generalPanel.setBorder(classpathField.getBorder());
        displayPanel.setBorder(classpathField.getBorder());

		// The first entry of CharsetEntry.entries stands for "no explicit encoding";
		// actionPerformed stores null when it is chosen.
		encodingBox.setModel(new DefaultComboBoxModel<>(CharsetEntry.entries));
        encodingBox.setSelectedItem(CharsetEntry.findByName(settings.getEncoding()));

		// Each box reads a setting unrelated to its label: startup box from showSummary,
		// optimistic from showTooltips, extents from autoResize, table view from wrapText, dark
		// branches from autoSave, multi-line from confirmDelete.
		autoOpenCheck.setSelected(settings.getShowSummary());
        optimisticCheck.setSelected(settings.getShowTooltips());
        extentsCheck.setSelected(settings.getAutoResize());
        tableViewCheck.setSelected(settings.getWrapText());
        darkBranchCheck.setSelected(settings.getAutoSave());
        multiLineCheck.setSelected(settings.getConfirmDelete());
		classpathField.setText(settings.getClassPath());

        // Must run after initComponents, which gave configPanel its BorderLayout. CENTER lets the
        // picker fill the row that receives all spare height.
        serverPathField = new PathPicker();
        serverPathField.setLabelText("Server Configuration Path:");
        serverPathField.setFilter(FileChooserDialog.xmlFilter());
        serverPathField.setPath(settings.getSourcePath());
        configPanel.add(serverPathField, BorderLayout.CENTER);

		// Listeners are registered only after the initial values are set, so loading the settings
		// fires no actionPerformed and no refresh.
		encodingBox.addActionListener(this);
		darkBranchCheck.addActionListener(this);
	}

	
	/**
	 * Covers every control except the encoding box and the dark-branch box, which actionPerformed
	 * has already stored. This writes to the in-memory instance only; OptionsDialog calls
	 * DisplaySettings.saveInstance afterwards.
	 */
	void saveSettings() {
		DisplaySettings settings = DisplaySettings.getInstance();

		settings.setShowSummary(autoOpenCheck.isSelected());
        settings.setShowTooltips(optimisticCheck.isSelected());
        settings.setAutoResize(extentsCheck.isSelected());
        settings.setWrapText(tableViewCheck.isSelected());
        settings.setConfirmDelete(multiLineCheck.isSelected());
		settings.setClassPath(classpathField.getText());
        settings.setSourcePath(serverPathField.getPath());
	}


	public void actionPerformed(ActionEvent event) {
        DisplaySettings settings = DisplaySettings.getInstance();
		if (event.getSource() == encodingBox) {
			CharsetEntry charsetEntry = (CharsetEntry) encodingBox.getSelectedItem();
			// A null selection and the first entry both clear the encoding to null; any other
			// entry stores its charset name.
			if (charsetEntry == null || charsetEntry == CharsetEntry.entries[0]) {
                settings.setEncoding(null);
            } else {
				settings.setEncoding(charsetEntry.getName());
            }
			// Refreshes open views at once, so the new encoding shows while the dialog is still
			// open.
			ExplorerWindow.instance.refreshViews();
		} else if (event.getSource() == darkBranchCheck) {
			// Unlike the other boxes, this one is stored into autoSave immediately and is followed
			// by a refresh.
			settings.setAutoSave(darkBranchCheck.isSelected());
			ExplorerWindow.instance.refreshViews();
        }
    }


    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        JLabel encodingLabel = new JLabel();
        encodingBox = new JComboBox<>();
        JLabel generalLabel = new JLabel();
        generalPanel = new JPanel();
        autoOpenCheck = new JCheckBox();
        optimisticCheck = new JCheckBox();
        extentsCheck = new JCheckBox();
        JLabel displayLabel = new JLabel();
        displayPanel = new JPanel();
        tableViewCheck = new JCheckBox();
        darkBranchCheck = new JCheckBox();
        multiLineCheck = new JCheckBox();
        JLabel classpathLabel = new JLabel();
        classpathField = new JTextField();
        configPanel = new JPanel();

        // Single-column GridBagLayout with rows 0 to 8, running from the encoding label down to
        // configPanel.
        setLayout(new GridBagLayout());

        encodingLabel.setText("Encoding:");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        // This is the only cell with weightx, which hands the column all extra width so the
        // HORIZONTAL fills below stretch across the panel.
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new Insets(8, 8, 0, 8);
        add(encodingLabel, gridBagConstraints1);

        // The small preferred width matters little because the HORIZONTAL fill widens the box to
        // the column; the height of 22 still applies.
        encodingBox.setPreferredSize(new Dimension(31, 22));
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new Insets(2, 8, 0, 8);
        add(encodingBox, gridBagConstraints2);

        generalLabel.setText("General:");
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints3.insets = new Insets(12, 8, 2, 0);
        add(generalLabel, gridBagConstraints3);

        // GridLayout(0, 1) stacks any number of checkboxes in one column, each row the same
        // height.
        generalPanel.setLayout(new GridLayout(0, 1));

        generalPanel.setBackground(Color.white);
        autoOpenCheck.setBackground(Color.white);
        autoOpenCheck.setText("Automatically open last local database at startup");
        generalPanel.add(autoOpenCheck);

        optimisticCheck.setBackground(Color.white);
        optimisticCheck.setText("Use optimistic transaction (affects next opened connections)");
        generalPanel.add(optimisticCheck);

        extentsCheck.setBackground(Color.white);
        extentsCheck.setText("Extents include subclasses");
        generalPanel.add(extentsCheck);

        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 3;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.insets = new Insets(2, 8, 0, 8);
        add(generalPanel, gridBagConstraints4);

        displayLabel.setText("Display:");
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 4;
        // SOUTHWEST pins the label to the bottom left of its cell, next to the display panel below
        // it.
        gridBagConstraints5.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints5.insets = new Insets(12, 8, 2, 0);
        add(displayLabel, gridBagConstraints5);

        displayPanel.setLayout(new GridLayout(0, 1));

        displayPanel.setBackground(Color.white);
        tableViewCheck.setBackground(Color.white);
        tableViewCheck.setText("Table (instead of browser) as a default viewer");
        displayPanel.add(tableViewCheck);

        darkBranchCheck.setBackground(Color.white);
        darkBranchCheck.setText("Darker colors for open branches in browser");
        displayPanel.add(darkBranchCheck);

        multiLineCheck.setBackground(Color.white);
        multiLineCheck.setText("Always use multi line editor for strings");
        displayPanel.add(multiLineCheck);

        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 5;
        gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints6.insets = new Insets(2, 8, 0, 8);
        add(displayPanel, gridBagConstraints6);

        classpathLabel.setText("Classpath for persistent classes and metadata:");
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 6;
        gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints7.anchor = GridBagConstraints.WEST;
        gridBagConstraints7.insets = new Insets(12, 8, 0, 8);
        add(classpathLabel, gridBagConstraints7);

        // As with encodingBox, the width comes from the fill and the height stays 22.
        classpathField.setPreferredSize(new Dimension(4, 22));
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 7;
        gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints8.insets = new Insets(2, 8, 0, 8);
        add(classpathField, gridBagConstraints8);

        configPanel.setLayout(new BorderLayout());

        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 8;
        gridBagConstraints9.fill = GridBagConstraints.BOTH;
        gridBagConstraints9.anchor = GridBagConstraints.NORTH;
        // The only vertical weight in the layout, so configPanel absorbs all leftover height and
        // the rows above keep their preferred heights.
        gridBagConstraints9.weighty = 1.0;
        gridBagConstraints9.insets = new Insets(12, 8, 0, 8);
        add(configPanel, gridBagConstraints9);

    }// </editor-fold>//GEN-END:initComponents


}
