/*
 * Lets the user edit the fonts and colours of the session's view styles: the left list holds the
 * ViewStyle objects themselves, and the right-hand controls edit whichever of them are selected.
 * Selecting styles runs valueChanged, which loads the values the selected styles share into the
 * controls, or a blank or gray marker where they differ. Changing a control runs actionPerformed,
 * which writes that one change into every selected style, or resets all styles for Reset All. It
 * then reinstalls the model to repaint, restores the selection and refreshes the preview and the
 * Explorer. The updating flag links the two paths: while valueChanged sets the controls, the
 * action events those setters fire are ignored, so loading a selection never writes back into the
 * styles.
 */
package com.fenvedex.ui;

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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Changes styles (fonts, colors, etc) for view & edit controls.
 */
public final class FontPanel extends JPanel implements ListSelectionListener, ActionListener {
	
	/**
	 * Holds the live ViewStyle instances from the session settings, so edits made in
	 * actionPerformed change the shared styles in place rather than copies.
	 */
	private DefaultListModel fontModel = new DefaultListModel();
	
	// Prevent unwanted events during update
	
	private boolean updating;
	
	// Form components
	
    JButton backgroundButton;
    /**
     * The two colour buttons show the current colour as their own background, and actionPerformed
     * passes that colour to the chooser as its starting value; gray stands for a selection whose
     * colours differ.
     */
    JButton foregroundButton;
    JButton resetButton;
    JButton resetAllButton;
    JComboBox faceCombo;
    JComboBox sizeCombo;
    /**
     * The item order of this combo must match the index switch in actionPerformed (0 Plain, 1
     * Bold, 2 Italic, 3 Bold Italic).
     */
    JComboBox styleCombo;
    JList elementList;
    JPanel optionsPanel;
    JTextField previewField;

	/**
	 * Order matters here: the model and renderer are installed and the face list is filled before
	 * the listeners are registered. Selecting index 0 after that then runs valueChanged once, so
	 * the controls start out showing the first style.
	 */
	public FontPanel() {
		initComponents();

		// Show the initial styles in the list
		
		elementList.setModel(fontModel);
		// Styles appear in the list in the order the settings return them, and Reset All later
		// resets this same array.
		ViewStyle[] styles = ExplorerConfig.getSessionSettings().getStyles();
		for (int i = 0; i < styles.length; i++) {
			fontModel.addElement(styles[i]);
		}
			
		// Set the cell renderer
		
		elementList.setCellRenderer(new FontCellRenderer());
		
		// Set the font faces

		String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		// The combo was created with no arguments in initComponents, so its model is a
		// DefaultComboBoxModel and this cast holds.
		DefaultComboBoxModel model = (DefaultComboBoxModel) faceCombo.getModel();
		for (String font : fonts) {
			// Skip Bold/Italic fonts
			String lowerFont = font.toLowerCase();
			// The match is a case-insensitive substring test, so a family such as "Arial Bold
			// Italic" is skipped whatever its case.
			if (lowerFont.indexOf("bold") >= 0) continue; 
			if (lowerFont.indexOf("italic") >= 0) continue; 
			model.addElement(font);
		}
		
		// Register the element selection listener
		
		elementList.getSelectionModel().addListSelectionListener(this);

		// Register action listeners for changes
		
		Component[] components = optionsPanel.getComponents();
		// Only direct children of optionsPanel are wired: the three combos and the four buttons.
		// The labels, the preview field and the filler panel are not JButton or JComboBox, so they
		// are passed over.
		for (Component component : components) {
			if (component instanceof JButton) {
				((JButton) component).addActionListener(this);
			} else if (component instanceof JComboBox) {
				((JComboBox) component).addActionListener(this);
			}
		}
		
		// Select first item and generate initial update event	
		
		elementList.setSelectedIndex(0);

		// Initially focus on the list
					
		elementList.requestFocus();
	}

	/**
	 * Draws each cell in its own style's font and colours rather than the list's selection
	 * colours, so selection is shown by borders alone. The three public setters are no-ops, so
	 * only the super calls below can change colour or font.
	 */
	static final class FontCellRenderer extends JLabel implements ListCellRenderer {
		
		public FontCellRenderer() {
			setOpaque(true);
		}
		
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {	
			// Set the cell state through the super setters, since the
        	// setters of this class ignore outside calls
			if (value instanceof ViewStyle) { 
				ViewStyle style = (ViewStyle) value; 
				super.setBackground(style.getEffectiveBackground());
			    super.setForeground(style.getEffectiveForeground());
			    super.setFont(style.getFont());
			    setText(style.getTitle());
			} else {
				setText(value.toString());
			}
			
			// Set the border to mark the selected cell as an overlay
			Border border1;
			// Both branches give an outer band 3 pixels wide: either a 3-pixel line, or a 1-pixel
			// line (yellow when focused) inside which sits a 2-pixel blue line. Selecting a cell
			// therefore never moves its text. With the black line and the 2-pixel padding, the
			// text sits 3 + 1 + 2 = 6 pixels from the left edge.
			if (!isSelected) {
				border1 = BorderFactory.createLineBorder(SwingHelper.getListBackground(), 3);
			} else {
				border1 = cellHasFocus ? 
					    BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.yellow, 1), BorderFactory.createLineBorder(Color.blue, 2)) :
					  	BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SwingHelper.getListBackground(), 1), BorderFactory.createLineBorder(Color.blue, 2));				
			}
			Border border2 = BorderFactory.createCompoundBorder(border1, BorderFactory.createLineBorder(Color.black, 1));
			setBorder(BorderFactory.createCompoundBorder(border2, BorderFactory.createEmptyBorder(0, 2, 0, 2)));
						 
			return this;
        }

		/**
		 * These do nothing on purpose; see the note on the class above.
		 */
		@Override
    	public void setBackground(Color color) {}
		@Override
		public void setForeground(Color color) {}
		@Override
		public void setFont(Font font) {}
	}
	
	/**
	 * Each block below reduces the selected styles to one shared value. The first style seeds it,
	 * and any style that differs replaces it with a sentinel, such as "" or -1 or null. With an
	 * empty selection the loops do not run, and the controls get the same "no common value"
	 * display.
	 */
	public void valueChanged(ListSelectionEvent event) {
		if (updating) return;
		updating = true;
		
		// Update the value of all controls to reflect current values
		
		Object[] styles = elementList.getSelectedValues();
		
		// Update font face
		{
			String face = null;
			for (int i = 0; i < styles.length; i++) {
				String otherFace = ((ViewStyle)styles[i]).getFont().getName();
				otherFace = stripStyleSuffix(otherFace);
				if (i == 0) {
					face = otherFace;
				} else {
					if (!otherFace.equals(face)) face = "";
				}
			}
			// An uneditable JComboBox ignores setSelectedItem for an item not in its model.
			// Turning editing on for a moment lets the combo show "" or a face that is not in the
			// list.
			faceCombo.setEditable(true);
			faceCombo.setSelectedItem(face);
			faceCombo.setEditable(false);
		}
		
		// Update font style
		
		{
			// -1 is outside the Font style values (PLAIN 0, BOLD 1, ITALIC 2, both 3). For
			// example, one plain and one bold style give -1, and the combo then shows "".
			int style = -1;
			for (int i = 0; i < styles.length; i++) {
				int otherStyle = ((ViewStyle)styles[i]).getFont().getStyle();
				if (i == 0) {
					style = otherStyle;
				} else {
					if (style != otherStyle) style = -1; 
				}
			}
			
			String text = "";
			if (style == 0) text = "Plain";
			else if (style == Font.BOLD) text = "Bold";
			else if (style == Font.ITALIC) text = "Italic";
			else if (style == (Font.BOLD | Font.ITALIC)) text = "Bold Italic";
			
			styleCombo.setEditable(true);
			styleCombo.setSelectedItem(text);
			styleCombo.setEditable(false);
		}
		
		// Update font size
		
		{
			int fontSize = -1;
			for (int i = 0; i < styles.length; i++) {
				int otherSize = ((ViewStyle)styles[i]).getFont().getSize();
				if (i == 0) {
					fontSize = otherSize;
				} else {
					if (fontSize != otherSize) fontSize = -1; 
				}
			}
			// Mixed sizes leave -1, and the combo is shown blank through the same editable toggle
			// as above.
			if (fontSize >= 0) {
				sizeCombo.setSelectedItem(Integer.toString(fontSize));
			} else {
				sizeCombo.setEditable(true);
				sizeCombo.setSelectedItem("");
				sizeCombo.setEditable(false);
			}
		}
		
		// Update background color
		
		{
			// A null background means "automatic". It is replaced with the string "Auto" so that
			// equals can compare it with real colours. If every style is Auto, the button shows
			// the first style's effective background. Differing values, or an empty selection,
			// leave null and give gray.
			Object bkColor = null;
			for (int i = 0; i < styles.length; i++) {
				Object other = ((ViewStyle)styles[i]).getBackground();
				if (other == null) other = "Auto";
				if (i == 0) {
					bkColor = other;
				} else {
					if (!other.equals(bkColor)) bkColor = null;
				}
			}
			if (bkColor != null) {
				backgroundButton.setBackground(bkColor instanceof Color ? (Color) bkColor : ((ViewStyle)styles[0]).getEffectiveBackground());
			} else {
				backgroundButton.setBackground(Color.gray);
			}
		}
		
		// Update foreground color
		
		{
			Object fgColor = null;
			for (int i = 0; i < styles.length; i++) {
				Object other = ((ViewStyle)styles[i]).getForeground();
				if (other == null) other = "Auto";
				if (i == 0) {
					fgColor = other;
				} else {
					if (!other.equals(fgColor)) fgColor = null;
				}
			}
			if (fgColor != null) {
				foregroundButton.setBackground(fgColor instanceof Color ? (Color) fgColor : ((ViewStyle)styles[0]).getEffectiveForeground());
			} else {
				foregroundButton.setBackground(Color.gray);
			}
		}
		
		// Update the sample text
		
		updateSampleText();
		
		updating = false;
	}
	
	/**
	 * Suffixes are tested against the lower-cased original, and each cut removes exactly the
	 * suffix length (8, 7, 5 or 11 characters). For example, "Dialog.bold" becomes "Dialog" and
	 * "Serif Regular" becomes "Serif".
	 */
	private static String stripStyleSuffix(String face) {
		String lowerFace = face.toLowerCase();
		if (lowerFace.endsWith(" regular")) face = face.substring(0, face.length() - 8);
		if (lowerFace.endsWith(".italic")) face = face.substring(0, face.length() - 7);
		if (lowerFace.endsWith(" italic")) face = face.substring(0, face.length() - 7);
		if (lowerFace.endsWith(".bold")) face = face.substring(0, face.length() - 5);
		if (lowerFace.endsWith(" bold")) face = face.substring(0, face.length() - 5);
		if (lowerFace.endsWith(".bolditalic")) face = face.substring(0, face.length() - 11);
		if (lowerFace.endsWith(" bolditalic")) face = face.substring(0, face.length() - 11);
		return face;
	}
	
	public void actionPerformed(ActionEvent event) {
		if (updating) return;
		
		Object[] styles = elementList.getSelectedValues();
		// The selection is saved here because reinstalling the model further down clears it.
		int[] selectedIndexes = ((JList)elementList).getSelectedIndices(); // Remember selection
		Object source = event.getSource();
		String text = null;
		if (source instanceof JComboBox) {
			text = (String) ((JComboBox)source).getSelectedItem();
		}
		Color color = null;
		
		// Select background/foreground color
				
		if (source == backgroundButton) {
			// The chooser starts from the button's current colour; cancelling returns null and the
			// method ends before any style is changed.
			color = JColorChooser.showDialog(this, "Choose Background Color", backgroundButton.getBackground());
			if (color == null) return;
		} else if (source == foregroundButton) {
			color = JColorChooser.showDialog(this, "Choose Foreground Color", foregroundButton.getBackground());
			if (color == null) return;
		}

		// "Reset All" is mapped to "Reset" with all styles
		
		if (source == resetAllButton) {
			// Reset All reuses the Reset branch by swapping the source, but applies it to every
			// style in the settings rather than only the selected ones.
			source = resetButton;
			styles = ExplorerConfig.getSessionSettings().getStyles();
		}
		
		// Apply the change to all selected styles
		
		for (int i = styles.length; i-- > 0;) {
			ViewStyle style = (ViewStyle) styles[i];
			Font oldFont = style.getFont();
			
			if (source == resetButton) {
				// Reset
				style.reset();
			} else if (source == backgroundButton) {
				// Apply background color
				style.setBackground(color);
			} else if (source == foregroundButton) {
				// Apply foreground color
				style.setForeground(color);
			} else if (source == faceCombo) {
				// Apply font face
				style.setFont(new Font(text, oldFont.getStyle(), oldFont.getSize()));
			} else if (source == sizeCombo) {
				// Apply font size
				style.setFont(oldFont.deriveFont(Float.parseFloat(text))); 
			} else if (source == styleCombo) {
				// Apply font style
				int selected = styleCombo.getSelectedIndex();
				
				int newStyle = -1;
				switch (selected) {
					case 0: newStyle = Font.PLAIN; break;
					case 1: newStyle = Font.BOLD; break;
					case 2: newStyle = Font.ITALIC; break;
					case 3: newStyle = Font.BOLD | Font.ITALIC; break;
					default: throw new InternalException();
				}
				
				// deriveFont(int) changes only the style bits and keeps the face and size.
				style.setFont(oldFont.deriveFont(newStyle));
			}
		}
		
		// Update the view to reflect immediate change
		
		((JList)elementList).setModel(fontModel);
		
		// Restore the selection
		
		((JList)elementList).setSelectedIndices(selectedIndexes);
				
		// The preview follows the first selected style only, since getSelectedValue returns the
		// lowest selected index.
		updateSampleText();

		// Explorer.instance can be null, for example when the panel is opened from main, so the
		// refresh is skipped then.
		if (Explorer.instance != null) Explorer.instance.refresh();
		elementList.repaint();
	}
	
	/**
	 * With no selection the preview keeps whatever it last showed.
	 */
	private void updateSampleText() {
		ViewStyle style = (ViewStyle) elementList.getSelectedValue();
		if (style != null) {
			previewField.setFont(style.getFont());
			previewField.setBackground(style.getEffectiveBackground());
			previewField.setForeground(style.getEffectiveForeground());
		}		
	}
	
    /**
     * Builds a two-column form: labels and controls sit in pairs of rows, and gridwidth 0
     * (REMAINDER) lets face, preview and their labels span both columns.
     */
    private void initComponents() {
        JPanel jPanel1 = new JPanel();
        JLabel jLabel1 = new JLabel();
        JScrollPane jScrollPane1 = new JScrollPane();
        elementList = new JList();
        optionsPanel = new JPanel();
        JLabel jLabel2 = new JLabel();
        faceCombo = new JComboBox();
        JLabel jLabel3 = new JLabel();
        sizeCombo = new JComboBox();
        JLabel jLabel4 = new JLabel();
        styleCombo = new JComboBox();
        JLabel jLabel5 = new JLabel();
        backgroundButton = new JButton();
        JLabel jLabel6 = new JLabel();
        foregroundButton = new JButton();
        JLabel jLabel7 = new JLabel();
        previewField = new JTextField();
        resetButton = new JButton();
        resetAllButton = new JButton();
        JPanel jPanel2 = new JPanel();
    
        // One row with any number of columns puts the element list and the options side by side,
        // each getting equal width.
        setLayout(new GridLayout(1, 0));
    
        setBorder(new EmptyBorder(new Insets(4, 0, 0, 0)));
        jPanel1.setLayout(new BorderLayout(0, 4));
    
        jPanel1.setBorder(new EmptyBorder(new Insets(8, 8, 8, 4)));
        jLabel1.setText("Element:");
        jPanel1.add(jLabel1, BorderLayout.NORTH);
    
        // A fixed height keeps every row 28 pixels tall whatever font size its style uses, and
        // spares the list from measuring each cell.
        elementList.setFixedCellHeight(28);
    
        jScrollPane1.setViewportView(elementList);
    
        jPanel1.add(jScrollPane1, BorderLayout.CENTER);
    
        add(jPanel1);
    
        optionsPanel.setLayout(new GridBagLayout());
    
        optionsPanel.setBorder(new EmptyBorder(new Insets(8, 4, 8, 8)));
        jLabel2.setText("Font Face:");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(0, 0, 4, 0);
        optionsPanel.add(jLabel2, gridBagConstraints1);
    
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.gridwidth = 0;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new Insets(0, 0, 8, 0);
        optionsPanel.add(faceCombo, gridBagConstraints2);
    
        jLabel3.setText("Font Size:");
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        gridBagConstraints3.insets = new Insets(0, 0, 4, 0);
        optionsPanel.add(jLabel3, gridBagConstraints3);
    
        // The sizes are strings because actionPerformed parses the selected item with
        // Float.parseFloat and valueChanged selects Integer.toString(size).
        sizeCombo.setModel(new DefaultComboBoxModel(new String[] { "8", "9", "10", "11", "12", "14", "16", "18", "20" }));
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 3;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.insets = new Insets(0, 0, 8, 4);
        optionsPanel.add(sizeCombo, gridBagConstraints4);
    
        jLabel4.setText("Font Style:");
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.anchor = GridBagConstraints.WEST;
        gridBagConstraints5.insets = new Insets(0, 4, 4, 0);
        optionsPanel.add(jLabel4, gridBagConstraints5);
    
        styleCombo.setModel(new DefaultComboBoxModel(new String[] { "Plain", "Bold", "Italic", "Bold Italic" }));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 3;
        gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints6.insets = new Insets(0, 4, 8, 0);
        optionsPanel.add(styleCombo, gridBagConstraints6);
    
        jLabel5.setText("Background:");
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 4;
        gridBagConstraints7.anchor = GridBagConstraints.WEST;
        gridBagConstraints7.insets = new Insets(0, 0, 4, 0);
        optionsPanel.add(jLabel5, gridBagConstraints7);
    
        backgroundButton.setPreferredSize(new Dimension(34, 25));
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 5;
        gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints8.insets = new Insets(0, 0, 8, 4);
        optionsPanel.add(backgroundButton, gridBagConstraints8);
    
        jLabel6.setText("Foreground:");
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 1;
        gridBagConstraints9.gridy = 4;
        gridBagConstraints9.anchor = GridBagConstraints.WEST;
        gridBagConstraints9.insets = new Insets(0, 4, 4, 0);
        optionsPanel.add(jLabel6, gridBagConstraints9);
    
        foregroundButton.setPreferredSize(new Dimension(34, 25));
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 1;
        gridBagConstraints10.gridy = 5;
        gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints10.insets = new Insets(0, 4, 8, 0);
        optionsPanel.add(foregroundButton, gridBagConstraints10);
    
        jLabel7.setText("Preview:");
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 6;
        gridBagConstraints11.gridwidth = 0;
        gridBagConstraints11.anchor = GridBagConstraints.WEST;
        gridBagConstraints11.insets = new Insets(0, 0, 4, 0);
        optionsPanel.add(jLabel7, gridBagConstraints11);
    
        previewField.setText("Aa Bb Cc 123");
        previewField.setPreferredSize(new Dimension(65, 25));
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 7;
        gridBagConstraints12.gridwidth = 0;
        gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints12.insets = new Insets(0, 0, 8, 0);
        optionsPanel.add(previewField, gridBagConstraints12);
    
        resetButton.setText("Reset");
        resetButton.setPreferredSize(new Dimension(85, 26));
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 8;
        gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
        // Equal weightx on both reset buttons splits any extra width evenly between the two
        // columns.
        gridBagConstraints13.weightx = 1.0;
        gridBagConstraints13.insets = new Insets(0, 0, 8, 4);
        optionsPanel.add(resetButton, gridBagConstraints13);
    
        resetAllButton.setText("Reset All");
        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 1;
        gridBagConstraints14.gridy = 8;
        gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints14.weightx = 1.0;
        gridBagConstraints14.insets = new Insets(0, 4, 8, 0);
        optionsPanel.add(resetAllButton, gridBagConstraints14);
    
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 9;
        gridBagConstraints15.gridwidth = 2;
        gridBagConstraints15.weighty = 1.0;
        // An empty panel with weighty 1.0 takes up the spare height, so the controls stay packed
        // at the top.
        optionsPanel.add(jPanel2, gridBagConstraints15);
    
        add(optionsPanel);
    
    }

	/**
	 * Shows the panel alone in a frame that exits when closed.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame("Test");
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setBounds(100, 100, 500, 400);

		frame.getContentPane().add(new FontPanel());	

		frame.setVisible(true);
	}
	
}
