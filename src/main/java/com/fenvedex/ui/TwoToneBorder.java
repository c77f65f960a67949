package com.fenvedex.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * A two tone border where each side is in a different color
 */
public class TwoToneBorder implements Border {

	/** Color of the top side */
	private Color topColor;
	
	/** Color of the left side */
	private Color leftColor;
	
	/** Color of the bottom side */
	private Color bottomColor;
	
	/** Color of the right side */
	private Color rightColor;
	
	public TwoToneBorder(Color topColor, Color leftColor, Color bottomColor, Color rightColor) {
		this.topColor = topColor;
		this.leftColor = leftColor;
		this.bottomColor = bottomColor;
		this.rightColor = rightColor;
	}

	public void paintBorder(Component comp, Graphics g, int x, int y, int width, int height) {
		// All lines below are drawn relative to the border origin.
		g.translate(x, y);
		g.setColor(topColor);
		// Corner pixels: top-left takes the left color, top-right the top color, bottom-left the
		// bottom color, and bottom-right the right color.
		g.drawLine(1, 0, width - 1, 0);
		g.setColor(leftColor);
		g.drawLine(0, 0, 0, height - 1);
		g.setColor(bottomColor);
		g.drawLine(0, height - 1, width - 1, height - 1);
		g.setColor(rightColor);
		g.drawLine(width - 1, 1, width - 1, height - 1);
	}

	public Insets getBorderInsets(Component c) {
		// One pixel on each side, matching the lines drawn by paintBorder.
		return new Insets(1, 1, 1, 1);
	}

	public boolean isBorderOpaque() {
		return true;
	}
}
