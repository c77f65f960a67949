/*
 * Paints one DataTreeNode as three boxed columns: name, type and value. The column widths w1, w2
 * and w3 start from a tenth of the main frame's width and change when ObjectTree drags a divider.
 * loadNode caches the texts, font and colors that the paint methods draw from, so it must run
 * before painting; the cell editor calls loadNode and the two column painters itself. Texts too
 * wide for a column are shortened with an ellipsis.
 */
package com.fenvedex.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

@SuppressWarnings("serial")
final class ObjectTreeCellRenderer extends JPanel implements TreeCellRenderer {

	// Static Attributes
	private static final Color selectionBackground = UIManager.getColor("Tree.selectionBackground");
	private static final Color selectionForeground = UIManager.getColor("Tree.selectionForeground");

	// Attributes
	private final ObjectTreePanel panel;
	private Font font;
	private Color fg, bg;
	private int height, w1, w2, w3;
	private boolean showComplete;
	private String txtName, txtValue, txtType;

	// Constructor
	ObjectTreeCellRenderer(ObjectTreePanel panel) {
		this.panel = panel;
		// The base unit is a tenth of the frame width less 70, and at least 40. For example, a
		// frame 1200 wide gives 50, so the columns are 100, 150 and 250.
		final int width = Math.max(40, Explorer.getMainFrame().getWidth()/10 - 70);
		w1 = 2 * width;
		w2 = 3 * width;
		w3 = 5 * width;
	}

	// Implementation of TreeCellRenderer
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Cells are drawn one pixel shorter than the tree's row height.
		height = tree.getRowHeight()-1;
		// Selection colors are used only while this panel has focus.
		boolean focused = (Explorer.instance.getEventRouter().getFocusedPanel() == panel);
		loadNode((DataTreeNode) value, selected && focused, expanded);
		return this;
	}

	void loadNode(DataTreeNode node, boolean selected, boolean expanded) {

		// Set texts
		txtName = node.getLabel();
		txtValue = node.toString();
		txtType = node.getFullName();
		showComplete = false;

		// Set colors
		final ViewStyle style = node.getCellStyle(panel.isMonospaced());
		font = style.getFont();
		if (selected) {
			bg = selectionBackground;
			fg = selectionForeground;
		} else {
			bg = style.getEffectiveBackground();
			// Darker background for expanded nodes (if enabled)
			final Settings set = ExplorerConfig.getSettings();
			if (expanded && set.isDarkerOpen()) {
				// Each color channel is scaled to 7/8; for example, 240 becomes 210.
				bg = new Color((bg.getRed()*7)/8, (bg.getGreen()*7)/8, (bg.getBlue()*7)/8);
			}
			fg = style.getEffectiveForeground();
		}
	}

	@Override
	public void paint(Graphics g) {
		if (showComplete)
			paintFullRow(g);
		else {
			paintNameColumn(g);
			paintTypeColumn(g);
			paintValueColumn(g);
		}
	}

	void paintFullRow(Graphics g) {
		int w = w1+w2+w3;
		int h = height;
		g.setFont(font);
		fillCell(g,0,0,w,h,bg,true);
		drawText(g,0,0,w,h,txtName+" "+txtValue,fg);
	}

	void paintNameColumn(Graphics g) {
		int h = height;
		g.setFont(font);
		fillCell(g,0,0,w1,h,bg,true);
		drawText(g,0,0,w1,h,txtName,fg);
	}

	void paintTypeColumn(Graphics g) {
		int h = height;
		g.setFont(font);
		fillCell(g,w1,0,w2,h,bg,true);
		drawText(g,w1,0,w2,h,txtType,fg);
	}

	void paintValueColumn(Graphics g) {
		int h = height;
		g.setFont(font);
		fillCell(g,w1+w2,0,w3,h,bg,true);
		drawText(g,w1+w2,0,w3,h,txtValue,fg);
	}

	private void fillCell(Graphics g, int x, int y, int w, int h, Color fillColor, boolean frameBox) {
		g.setColor(fillColor);
		// The width is one pixel less, so the frame's right edge stays inside the column.
		g.fillRect(x,y,w-1,h);
		if (frameBox) {
			g.setColor(Color.black);
			g.drawRect(x,y,w-1,h);
		}
	}

	private void drawText(Graphics g, int x, int y, int w, int h, String text, Color fontColor) {
		final FontMetrics fm = g.getFontMetrics(g.getFont());
		final int width = w-5;
		if (text == null)
			text = "";
		if (fm.stringWidth(text) > width) {
			// cut long texts first
			if (text.length() > 80)
				text = text.substring(0,80);
			// trim until the text with ellipsis fits
			while(text.length() > 0 && fm.stringWidth(text+"...") > width)
				text = text.substring(0,text.length()-1);
			// If nothing fits even with the ellipsis, the cell is left blank.
			if (text.length() > 0)
				text += "...";
		}
		final Graphics clone = g.create();
		clone.clipRect(x,y,w,h);
		clone.setColor(fontColor);
		// Text is drawn 3 pixels in from the left and 4 above the bottom, clipped to the column so
		// it cannot spill into the next one.
		clone.drawString(text,x+3,h-4);
		clone.dispose();
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(w1+w2+w3, height);
	}

	int getValueOffset(DataTreeNode node) {
		return w1 + w2;
	}

	int getDividerAt(int offset) {
		// The outer edge is checked first, within 3 pixels. For example, with widths 100, 150 and
		// 250, an offset of 498 returns 3 and 252 returns 2.
		if (Math.abs(offset-(w1+w2+w3)) <= 3)
			return 3;
		if (!showComplete) {
			if (Math.abs(offset-w1-w2) <= 3)
				return 2;
			if (Math.abs(offset-w1) <= 3)
				return 1;
		}
		return 0;
	}

	/**
	 * The position is relative to the row start, so each width is what remains after the columns
	 * to its left, floored at 0. For example, dragging divider 2 to 300 with w1=100 sets w2 to
	 * 200.
	 */
	void setDividerPosition(int divider, int position) {
		switch (divider) {
		case 1:
			w1 = Math.max(0, position);
			break;
		case 2:
			w2 = Math.max(0, position - w1);
			break;
		case 3:
			w3 = Math.max(0, position - w1 - w2);
			break;
		}
	}
}
