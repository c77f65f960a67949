/*
 * Combo box whose preferred height is always 22 pixels, whatever its font or renderer, and which
 * processes model content changes as if it were editable.
 */
package com.fenvedex.ui;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.event.ListDataEvent;

public class FixedHeightComboBox extends JComboBox {
	public FixedHeightComboBox() {
		super();
	}

	public FixedHeightComboBox(Object[] objects) {
		super(objects);
	}

	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// Keeps the width Swing computes from items and renderer but replaces the height with a
		// fixed 22.
		size = new Dimension(size.width, 22);
		return size;
	}

	public void contentsChanged(javax.swing.event.ListDataEvent e) {
		// handle the change as editable, then restore the editable state
		boolean e_state = isEditable();
		setEditable(true);
		super.contentsChanged(e);
		setEditable(e_state);
	}
}
