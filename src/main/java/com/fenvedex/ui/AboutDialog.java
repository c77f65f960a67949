package com.fenvedex.ui;

import com.fenvedex.jdo.PMF;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

/**
 * An About dialog for ObjectDB.
 */
public class AboutDialog extends AbstractDialog implements MouseListener {

	/**
	 * Refers to the most recently constructed dialog until dispose sets it to null; a second
	 * dialog overwrites it, and disposing either one clears it.
	 */
	public static AboutDialog instance;

	public AboutDialog(Frame parent, boolean modal) {
		super(parent, modal);
		setFont(SwingUtil.getFont());
		initComponents();
		instance = this;
		try {
			// Each property that is absent comes back null and shows as the text "null" in the
			// joined string; any exception leaves the default edition text in place.
			Properties p = PMF.getObjectDBProperties();
			String edition = p.getProperty("ProductEdition") + " " + p.getProperty("VersionNumber");
			editionLabel.setText(edition);
		} catch(Exception e) {
		}
		// set the hand cursor for the web site label
		websiteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Only mousePressed reacts; the other MouseListener methods are empty.
		websiteLabel.addMouseListener(this);
		// The button has no explicit action command, so the command is its text "OK", which the
		// inherited actionPerformed treats as a close request.
		okButton.addActionListener(this);
	}

	/**
	 * Always modal. It runs after initComponents has set the default title and product text, so
	 * both are replaced here by the given title, e.g. "X" gives the window title "About X".
	 */
	public AboutDialog(java.awt.Frame parent, String title) {
		this(parent, true);
		setTitle("About " + title);
		productLabel.setText(title);
	}

	/**
	 * Clears the static reference after the window resources are released, so a later check of
	 * instance sees no open dialog.
	 */
	public void dispose() {
		super.dispose();
		instance = null;
	}

	/**
	 * The label's own text is the address opened, so changing that text changes the target; errors
	 * from the browser helper are ignored.
	 */
	public void mousePressed(MouseEvent me) {
		if(me.getSource() == websiteLabel) {
			try {
				Browser.open(websiteLabel.getText());
			} catch(Exception e) {
			}
		}
	}

	public void mouseClicked(MouseEvent me) {
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
	}

	/**
	 * Lays everything out with GridBagLayout. Column 0 holds the icon across rows 0 to 3 and
	 * column 1 holds the four text labels beside it. Rows 4 to 9 span every column for the
	 * separators, warnings and button.
	 */
	private void initComponents() {
		iconLabel = new JLabel();
		productLabel = new JLabel();
		editionLabel = new JLabel();
		copyrightLabel = new JLabel();
		websiteLabel = new JLabel();
		topSeparator = new JSeparator();
		warningLabel1 = new JLabel();
		warningLabel2 = new JLabel();
		warningLabel3 = new JLabel();
		bottomSeparator = new JSeparator();
		okButton = new JButton();

		GridBagConstraints gridBagConstraints;

		getContentPane().setLayout(new GridBagLayout());

		setTitle("About ObjectDB");
		setBackground(UIManager.getDefaults().getColor("Panel.background"));
		iconLabel.setIcon(new ImageIcon(getClass().getResource("/com/fenvedex/image/ltdw.gif")));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// A height of four rows keeps the icon beside all four text labels instead of only the
		// first.
		gridBagConstraints.gridheight = 4;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(16, 16, 0, 0);
		getContentPane().add(iconLabel, gridBagConstraints);

		productLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		productLabel.setText("ObjectDB Database");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(16, 16, 0, 16);
		getContentPane().add(productLabel, gridBagConstraints);

		editionLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		editionLabel.setText("Unknown Edition");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(4, 16, 0, 16);
		getContentPane().add(editionLabel, gridBagConstraints);

		copyrightLabel.setFont(new Font("Arial", Font.PLAIN, 14));
		copyrightLabel.setText("Copyright @ 2004, Example Vendor Ltd");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new Insets(4, 16, 0, 16);
		getContentPane().add(copyrightLabel, gridBagConstraints);

		websiteLabel.setFont(new Font("Arial", Font.BOLD, 14));
		websiteLabel.setForeground(Color.blue);
		websiteLabel.setText("http://www.vendor.example");
		// A matte border with only a bottom inset of 1 draws a one-pixel blue underline, so the
		// blue text looks like a link.
		websiteLabel.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), Color.blue));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.insets = new Insets(8, 16, 0, 16);
		getContentPane().add(websiteLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		// REMAINDER spans all columns and HORIZONTAL fill stretches the separator across the
		// dialog width.
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(20, 16, 0, 16);
		getContentPane().add(topSeparator, gridBagConstraints);

		warningLabel1.setFont(new Font("Arial", Font.BOLD, 12));
		// The warning is one sentence split over three labels, because a plain-text JLabel does
		// not wrap.
		warningLabel1.setText("Warning: This program is protected by copyright law and international");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// WEST anchors each warning line to the left edge of its full-width cell.
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(20, 16, 0, 16);
		getContentPane().add(warningLabel1, gridBagConstraints);

		warningLabel2.setFont(new Font("Arial", Font.BOLD, 12));
		warningLabel2.setText("treaties.  Unauthorized reproduction distribution or use of this program");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 16, 0, 16);
		getContentPane().add(warningLabel2, gridBagConstraints);

		warningLabel3.setFont(new Font("Arial", Font.BOLD, 12));
		warningLabel3.setText("or any portion of it may result in civil and criminal penalties.");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 16, 0, 16);
		getContentPane().add(warningLabel3, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(20, 16, 0, 16);
		getContentPane().add(bottomSeparator, gridBagConstraints);

		okButton.setFont(new Font("Dialog", Font.PLAIN, 12));
		okButton.setText("OK");
		okButton.setFocusPainted(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// No side insets and the default CENTER anchor keep the button centered below the bottom
		// separator.
		gridBagConstraints.insets = new Insets(16, 0, 16, 0);
		getContentPane().add(okButton, gridBagConstraints);

		java.awt.Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the fixed 460x320 window: on a 1920x1080 screen the origin is ((1920-460)/2,
		// (1080-320)/2) = (730, 380); a screen smaller than the window gives a negative origin.
		setBounds((screenSize.width-460)/2, (screenSize.height-320)/2, 460, 320);
	}

	JButton okButton;
	JLabel copyrightLabel;
	JLabel iconLabel;
	JLabel productLabel;
	JLabel editionLabel;
	JLabel websiteLabel;
	JLabel warningLabel1;
	JLabel warningLabel2;
	JLabel warningLabel3;
	JSeparator topSeparator;
	JSeparator bottomSeparator;
}
