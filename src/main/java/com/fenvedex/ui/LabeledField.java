/*
 * Panel that puts a label of fixed preferred width on the west and the given component in the
 * center, so fields stacked with the same width start their inputs at the same x offset. A null
 * color keeps the default panel background. Setting the font applies it to both children as well.
 */
package com.fenvedex.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LabeledField extends JPanel {
	public LabeledField(JComponent component, String label, int width) {
		this(component, label, width, null);
	}

	public LabeledField(JComponent component, String label, int width, Color color) {
		JLabel lb = new JLabel(label);
		if(color != null) {
			setBackground(color);
		}
		Dimension size = lb.getPreferredSize();
		// Keeps the label's natural height but forces its width; text wider than this is cut off
		// by the label.
		size.width = width;
		lb.setPreferredSize(size);
		setLayout(new BorderLayout());
		add(lb, BorderLayout.WEST);
		add(component, BorderLayout.CENTER);
	}

	public void setFont(Font font) {
		super.setFont(font);

		// apply the font on all components contained in this panel
		Component[] components = getComponents();
		// Reaches the label and the wrapped component, plus any children added later.
		for(int i = components.length; i-- > 0; ) {
			components[i].setFont(font);
		}
	}
}
