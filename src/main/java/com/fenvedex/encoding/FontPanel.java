/*
 * Builds a Swing panel for editing the font face, style, size and background and foreground colors
 * of the display styles returned by DisplaySettings. The left list shows each ViewStyle drawn in
 * its own font and colors. Selecting entries makes valueChanged fill the right-hand controls with
 * the values all selected styles share, and leave a control blank or gray where they differ.
 * Changing a control makes actionPerformed write that value into every selected style, restore the
 * selection, update the preview and ask the explorer window to refresh its views. The updating
 * flag keeps the programmatic control changes in valueChanged from being applied back to the
 * styles as if the user had made them.
 */
package com.fenvedex.encoding;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.settings.ViewStyle;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.ui.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class FontPanel extends JPanel implements ListSelectionListener, ActionListener {

    /**
     * Holds the ViewStyle objects in the order getStyles returns them; actionPerformed sets this
     * same model on the list again after every edit.
     */
    private DefaultListModel model = new DefaultListModel();
    /**
     * True while valueChanged pushes values into the combos; JComboBox.setSelectedItem fires
     * action events, and actionPerformed returns early while this is set so those changes are not
     * written back to the styles.
     */
    private boolean updating;

    public FontPanel() {
        // Must run first, because it creates every component field that the rest of the
        // constructor uses.
        initComponents();

        this.fontList.setModel(this.model);

        ViewStyle[] styles = DisplaySettings.getInstance().getStyles();
        for (int i = 0; i < styles.length; i++) {
            this.model.addElement(styles[i]);
        }
        this.fontList.setCellRenderer(new FontCellRenderer());

        // Family names containing "bold" or "italic" in any case are skipped, so the face combo
        // lists only base families and the style comes from styleCombo; for example "Arial Bold"
        // is dropped and "Arial" is kept.
        String[] fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        // This local model shadows the field of the same name and belongs to the face combo, not
        // the list.
        DefaultComboBoxModel model = (DefaultComboBoxModel)this.faceCombo.getModel();
        for (int i = 0; i < fontFamilies.length; i++) {
            String name = fontFamilies[i];
            String lower = name.toLowerCase();
            if (lower.indexOf("bold") < 0 && lower.indexOf("italic") < 0) {
                model.addElement(name);
            }
        }

        // Listeners are attached only after the combos are filled, so adding items above reaches
        // none of this panel's handlers.
        this.fontList.getSelectionModel().addListSelectionListener(this);
        // Only direct children of optionsPanel that are JButton or JComboBox get this panel as
        // action listener; the labels and the preview field get none.
        Component[] comps = this.optionsPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            Component comp = comps[i];
            if (comp instanceof JButton) {
                ((JButton)comp).addActionListener(this);
            }
            else
            if (comp instanceof JComboBox) {
                ((JComboBox)comp).addActionListener(this);
            }
        }

        // Selecting the first row fires valueChanged, which loads that style's values into the
        // controls and the preview.
        this.fontList.setSelectedIndex(0);
        this.fontList.requestFocus();
    }

    /**
     * Draws each list entry as a label in the style's own colors and font, with a border that
     * marks selection and focus.
     */
    private static class FontCellRenderer extends JLabel implements ListCellRenderer {

        public FontCellRenderer() {
            setOpaque(true);
        }
        /**
         * One label is reused for every cell, so each call sets the text and border again for the
         * cell being drawn.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value instanceof ViewStyle) {
                ViewStyle style = (ViewStyle)value;
                super.setBackground(style.resolveBackground());
                super.setForeground(style.resolveForeground());
                super.setFont(style.getFont());
                setText(style.getName());
            }
            else {
                setText(value.toString());
            }

            // Each outline is 3 pixels thick: a 3-pixel list-background line when unselected,
            // yellow 1 plus blue 2 when selected with focus, and list-background 1 plus blue 2
            // when selected without focus, so text does not shift as the selection moves.
            Border outline;
            if (!isSelected) {
                outline = BorderFactory.createLineBorder(SwingUtil.getListBackground(), 3);
            }
            else
            if (cellHasFocus) {
                outline = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.yellow, 1), BorderFactory.createLineBorder(Color.blue, 2));
            }
            else {
                outline = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SwingUtil.getListBackground(), 1), BorderFactory.createLineBorder(Color.blue, 2));
            }

            // Layers from outside in: the selection outline, a 1-pixel black line, then 2 pixels
            // of empty space on the left and right.
            Border border = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(outline, BorderFactory.createLineBorder(Color.black, 1)), BorderFactory.createEmptyBorder(0, 2, 0, 2));
            this.setBorder(border);
            return(this);
        }
        // Colors and font are set only through super in getListCellRendererComponent.
        public void setBackground(Color c) {}
        public void setForeground(Color c) {}
        public void setFont(Font f) {}
    }

    /**
     * For each of face, style, size, background and foreground, keeps the first selected style's
     * value and drops it to a "mixed" marker as soon as another selected style differs.
     */
    public void valueChanged(ListSelectionEvent e) {

        if (this.updating) {
            return;
        }

        this.updating = true;

        // With an empty selection every loop below is skipped, so the face becomes null, the style
        // and size become blank and both color buttons turn gray.
        Object[] styles = this.fontList.getSelectedValues();

        String commonName = null;
        for (int i = 0; i < styles.length; i++) {
            // Names are compared after stripStyleSuffix, so "Arial Bold" and "Arial" count as the
            // same face.
            String name = stripStyleSuffix(((ViewStyle)styles[i]).getFont().getName());
            if (i == 0) {
                commonName = name;
            }
            else {
                if (!commonName.equals(name)) {
                    commonName = "";
                }
            }
        }
        // The combo is made editable only for this call, because a non-editable JComboBox ignores
        // setSelectedItem for a value absent from its list, such as "" or a stripped name the
        // combo does not contain.
        this.faceCombo.setEditable(true);
        this.faceCombo.setSelectedItem(commonName);
        this.faceCombo.setEditable(false);

        // Minus one marks mixed styles; it equals none of the Font style constants, so styleText
        // stays "" and the style combo shows blank.
        int commonStyle = -1;
        for (int i = 0; i < styles.length; i++) {
            int style = ((ViewStyle)styles[i]).getFont().getStyle();
            if (i == 0) {
                commonStyle = style;
            }
            else {
                if (commonStyle != style) {
                    commonStyle = -1;
                }
            }
        }
        String styleText = "";
        // Example: two styles that are both Font.BOLD (1) give "Bold"; one plain and one bold give
        // -1 and an empty string.
        if (commonStyle == Font.PLAIN) {
            styleText = "Plain";
        }
        else
        if (commonStyle == Font.BOLD) {
            styleText = "Bold";
        }
        else
        if (commonStyle == Font.ITALIC) {
            styleText = "Italic";
        }
        else
        if (commonStyle == (Font.BOLD | Font.ITALIC)) {
            styleText = "Bold Italic";
        }
        this.styleCombo.setEditable(true);
        this.styleCombo.setSelectedItem(styleText);
        this.styleCombo.setEditable(false);

        int commonSize = -1;
        for (int i = 0; i < styles.length; i++) {
            int size = ((ViewStyle)styles[i]).getFont().getSize();
            if (i == 0) {
                commonSize = size;
            }
            else {
                if (commonSize != size) {
                    commonSize = -1;
                }
            }
        }
        // The common size is matched against the combo's string items, e.g. 12 becomes "12"; a
        // mixed size uses the editable toggle so the blank entry can be shown.
        if (commonSize >= 0) {
            this.sizeCombo.setSelectedItem(Integer.toString(commonSize));
        }
        else {
            this.sizeCombo.setEditable(true);
            this.sizeCombo.setSelectedItem("");
            this.sizeCombo.setEditable(false);
        }

        // A missing custom color is replaced by "Auto" so that two styles without one compare
        // equal, while a style with a color and one without still count as mixed and give null.
        Object commonBackground = null;
        for (int i = 0; i < styles.length; i++) {
            Object background = ((ViewStyle)styles[i]).getCustomBackground();
            if (background == null) {
                background = "Auto";
            }
            if (i == 0) {
                commonBackground = background;
            }
            else {
                if (!background.equals(commonBackground)) {
                    commonBackground = null;
                }
            }
        }
        // The button shows gray both when the colors are mixed and when all selected styles use
        // "Auto".
        if (commonBackground instanceof Color) {
            this.backgroundButton.setBackground((Color)commonBackground);
        }
        else {
            this.backgroundButton.setBackground(Color.gray);
        }

        Object commonForeground = null;
        for (int i = 0; i < styles.length; i++) {
            Object foreground = ((ViewStyle)styles[i]).getCustomForeground();
            if (foreground == null) {
                foreground = "Auto";
            }
            if (i == 0) {
                commonForeground = foreground;
            }
            else {
                if (!foreground.equals(commonForeground)) {
                    commonForeground = null;
                }
            }
        }
        if (commonForeground instanceof Color) {
            this.foregroundButton.setBackground((Color)commonForeground);
        }
        else {
            this.foregroundButton.setBackground(Color.gray);
        }

        // The preview follows the first selected style only.
        updatePreview();

        // Cleared only at the end, after every combo update above has fired and been ignored by
        // actionPerformed.
        this.updating = false;
    }

    /**
     * Removes one trailing style word, tested on the lower-cased original name; each suffix ends
     * differently, so at most one branch matches. Example: "Dialog.bold" loses 5 characters and
     * gives "Dialog", and "Serif BoldItalic" loses 11 and gives "Serif".
     */
    private static String stripStyleSuffix(String name) {

        String lower = name.toLowerCase();

        if (lower.endsWith(" regular")) {
            name = name.substring(0, name.length() - 8);
        }
        if (lower.endsWith(".italic") || lower.endsWith(" italic")) {
            name = name.substring(0, name.length() - 7);
        }
        if (lower.endsWith(".bold") || lower.endsWith(" bold")) {
            name = name.substring(0, name.length() - 5);
        }
        if (lower.endsWith(".bolditalic") || lower.endsWith(" bolditalic")) {
            name = name.substring(0, name.length() - 11);
        }

        return(name);
    }

    /**
     * Applies the value of the control that fired to each style in the current selection, or to
     * every style for Reset All.
     */
    public void actionPerformed(ActionEvent e) {

        if (this.updating) {
            return;
        }

        // The indices are saved before editing so the selection can be restored after the model is
        // set again.
        Object[] selectedStyles = this.fontList.getSelectedValues();
        int[] selectedIndices = this.fontList.getSelectedIndices();

        Object op = e.getSource();
        String t = null;

        if (op instanceof JComboBox) {
            JComboBox combo = (JComboBox)op;
            // The face and size combos hold strings, so the selected item is read as the text to
            // apply.
            t = (String)combo.getSelectedItem();
        }

        Color color = null;
        if (op == this.backgroundButton) {
            // The chooser starts from the button's current color, gray when the colors are mixed;
            // Cancel returns null and nothing is changed.
            color = JColorChooser.showDialog(this, "Choose Background Color", this.backgroundButton.getBackground());
            if (color == null) {
                return;
            }
        }
        else
        if (op == this.foregroundButton) {
            color = JColorChooser.showDialog(this, "Choose Foreground Color", this.foregroundButton.getBackground());
            if (color == null) {
                return;
            }
        }

        // Reset All reuses the Reset branch, but over every style from DisplaySettings instead of
        // the selection.
        if (op == this.resetAllButton) {
            op = this.resetButton;
            selectedStyles = DisplaySettings.getInstance().getStyles();
        }

        for (int i = selectedStyles.length; i-- > 0;) {

            ViewStyle style = (ViewStyle)selectedStyles[i];
            Font font = style.getFont();

            if (op == this.resetButton) {
                style.resetToDefaults();
            }
            else
            if (op == this.backgroundButton) {
                style.setCustomBackground(color);
            }
            else
            if (op == this.foregroundButton) {
                style.setCustomForeground(color);
            }
            else
            if (op == this.faceCombo) {
                // Builds a font in family t while keeping each style's own style and size, so
                // styles whose sizes differ keep those sizes.
                style.setFont(new Font(t, font.getStyle(), font.getSize()));
            }
            else
            if (op == this.sizeCombo) {
                // For example "14" parses to 14.0f, and deriveFont(float) changes only the size;
                // the blank item valueChanged may select is never parsed here, because updating is
                // true at that time.
                style.setFont(font.deriveFont(Float.parseFloat(t)));
            }
            else
            if (op == this.styleCombo) {
                // The cases follow the order of styleCombo's items Plain, Bold, Italic, Bold
                // Italic; any other index throws an internal exception.
                int s = -1;
                switch (this.styleCombo.getSelectedIndex()) {
                    case 0: {
                        s = Font.PLAIN;
                        break;
                    }
                    case 1: {
                        s = Font.BOLD;
                        break;
                    }
                    case 2: {
                        s = Font.ITALIC;
                        break;
                    }
                    case 3: {
                        s = Font.BOLD | Font.ITALIC;
                        break;
                    }
                    default: {
                        throw(ErrorMgr.newInternalException());
                    }
                }
                // deriveFont(int) changes only the style and keeps the family and size.
                style.setFont(font.deriveFont(s));
            }
        }

        // Setting the model clears the selection, so the saved indices are restored next; that
        // selection change fires valueChanged, which reloads the controls from the edited styles.
        this.fontList.setModel(this.model);
        this.fontList.setSelectedIndices(selectedIndices);

        updatePreview();

        // Update the views.
        if (ExplorerWindow.instance != null) {
            ExplorerWindow.instance.refreshViews();
        }
        // Repaints so the list cells show the styles' new fonts and colors.
        this.fontList.repaint();
    }

    /**
     * Copies the first selected style's font and resolved colors into the preview; with no
     * selection the preview keeps what it had.
     */
    private void updatePreview() {
        ViewStyle primary = (ViewStyle)this.fontList.getSelectedValue();
        if (primary != null) {
            this.previewField.setFont(primary.getFont());
            this.previewField.setBackground(primary.resolveBackground());
            this.previewField.setForeground(primary.resolveForeground());
        }
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        JPanel jPanel1 = new JPanel();
        JLabel jLabel1 = new JLabel();
        JScrollPane jScrollPane1 = new JScrollPane();
        this.fontList = new JList();
        this.optionsPanel = new JPanel();
        JLabel jLabel2 = new JLabel();
        this.faceCombo = new JComboBox();
        JLabel jLabel3 = new JLabel();
        this.sizeCombo = new JComboBox();
        JLabel jLabel4 = new JLabel();
        this.styleCombo = new JComboBox();
        JLabel jLabel5 = new JLabel();
        this.backgroundButton = new JButton();
        JLabel jLabel6 = new JLabel();
        this.foregroundButton = new JButton();
        JLabel jLabel7 = new JLabel();
        this.previewField = new JTextField();
        this.resetButton = new JButton();
        this.resetAllButton = new JButton();
        JPanel jPanel2 = new JPanel();

        // One row with as many columns as components, so the list panel and the options panel
        // share the width equally.
        setLayout(new GridLayout(1, 0));

        setBorder(new EmptyBorder(new Insets(4, 0, 0, 0)));
        jPanel1.setLayout(new BorderLayout(0, 4));

        jPanel1.setBorder(new EmptyBorder(new Insets(8, 8, 8, 4)));
        jLabel1.setText("Element:");
        jPanel1.add(jLabel1, BorderLayout.NORTH);

        // A fixed height of 28 keeps every row the same height, whatever font size each style
        // uses.
        this.fontList.setFixedCellHeight(28);
        jScrollPane1.setViewportView(this.fontList);

        jPanel1.add(jScrollPane1, BorderLayout.CENTER);

        add(jPanel1);

        this.optionsPanel.setLayout(new GridBagLayout());

        this.optionsPanel.setBorder(new EmptyBorder(new Insets(8, 4, 8, 8)));
        jLabel2.setText("Font Face:");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(0, 0, 4, 0);
        this.optionsPanel.add(jLabel2, gridBagConstraints1);

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new Insets(0, 0, 8, 0);
        this.optionsPanel.add(this.faceCombo, gridBagConstraints2);

        jLabel3.setText("Font Size:");
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        gridBagConstraints3.insets = new Insets(0, 0, 4, 0);
        this.optionsPanel.add(jLabel3, gridBagConstraints3);

        // Sizes are strings, so valueChanged looks them up with Integer.toString and
        // actionPerformed reads them back with Float.parseFloat.
        this.sizeCombo.setModel(new DefaultComboBoxModel(new String[]{"8", "9", "10", "11", "12", "14", "16", "18", "20"}));
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 3;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.insets = new Insets(0, 0, 8, 4);
        this.optionsPanel.add(this.sizeCombo, gridBagConstraints4);

        jLabel4.setText("Font Style:");
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.anchor = GridBagConstraints.WEST;
        gridBagConstraints5.insets = new Insets(0, 4, 4, 0);
        this.optionsPanel.add(jLabel4, gridBagConstraints5);

        // The order of these items must match the switch on getSelectedIndex in actionPerformed.
        this.styleCombo.setModel(new DefaultComboBoxModel(new String[]{"Plain", "Bold", "Italic", "Bold Italic"}));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 3;
        gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints6.insets = new Insets(0, 4, 8, 0);
        this.optionsPanel.add(this.styleCombo, gridBagConstraints6);

        jLabel5.setText("Background:");
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 4;
        gridBagConstraints7.anchor = GridBagConstraints.WEST;
        gridBagConstraints7.insets = new Insets(0, 0, 4, 0);
        this.optionsPanel.add(jLabel5, gridBagConstraints7);

        this.backgroundButton.setPreferredSize(new Dimension(34, 25));
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 5;
        gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints8.insets = new Insets(0, 0, 8, 4);
        this.optionsPanel.add(this.backgroundButton, gridBagConstraints8);

        jLabel6.setText("Foreground:");
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 1;
        gridBagConstraints9.gridy = 4;
        gridBagConstraints9.anchor = GridBagConstraints.WEST;
        gridBagConstraints9.insets = new Insets(0, 4, 4, 0);
        this.optionsPanel.add(jLabel6, gridBagConstraints9);

        this.foregroundButton.setPreferredSize(new Dimension(34, 25));
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 1;
        gridBagConstraints10.gridy = 5;
        gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints10.insets = new Insets(0, 4, 8, 0);
        this.optionsPanel.add(this.foregroundButton, gridBagConstraints10);

        jLabel7.setText("Preview:");
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 6;
        gridBagConstraints11.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints11.anchor = GridBagConstraints.WEST;
        gridBagConstraints11.insets = new Insets(0, 0, 4, 0);
        this.optionsPanel.add(jLabel7, gridBagConstraints11);

        this.previewField.setText("Aa Bb Cc 123");
        this.previewField.setPreferredSize(new Dimension(65, 25));
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 7;
        gridBagConstraints12.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints12.insets = new Insets(0, 0, 8, 0);
        this.optionsPanel.add(this.previewField, gridBagConstraints12);

        this.resetButton.setText("Reset");
        this.resetButton.setPreferredSize(new Dimension(85, 26));
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 8;
        gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints13.weightx = 1.0;
        gridBagConstraints13.insets = new Insets(0, 0, 8, 4);
        this.optionsPanel.add(this.resetButton, gridBagConstraints13);

        this.resetAllButton.setText("Reset All");
        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 1;
        gridBagConstraints14.gridy = 8;
        gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints14.weightx = 1.0;
        gridBagConstraints14.insets = new Insets(0, 4, 8, 0);
        this.optionsPanel.add(this.resetAllButton, gridBagConstraints14);

        // The empty panel with weighty 1.0 takes up spare vertical space, so the controls stay at
        // the top of the options panel.
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 9;
        gridBagConstraints15.gridwidth = 2;
        gridBagConstraints15.weighty = 1.0;
        this.optionsPanel.add(jPanel2, gridBagConstraints15);

        add(this.optionsPanel);

    }

    /**
     * These fields are created in initComponents; the constructor and handlers compare event
     * sources against them by identity.
     */
    JButton backgroundButton;
    JButton foregroundButton;
    JButton resetAllButton;
    JButton resetButton;
    JComboBox faceCombo;
    JComboBox sizeCombo;
    JComboBox styleCombo;
    JList fontList;
    JPanel optionsPanel;
    JTextField previewField;

}
