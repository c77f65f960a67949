/*
 * Reads the main window rectangle from the configuration's windows/bounds node and writes it back
 * in the same nesting. getBounds returns the live Rectangle, so changes made to it are what toXml
 * saves.
 */
package com.fenvedex.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * Window bounds loaded from and saved to the configuration.
 */
public final class WindowBounds {
	
	private final Rectangle bounds;
	
	WindowBounds(XmlNode root) {
		XmlNode bn = root.getChild("windows").getChild("bounds");
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		bounds = new Rectangle();
		// Missing values fall back to a screen-based default: on a 1920x1080 screen that gives 50,
		// 50, 1820 by 930.
		bounds.x = bn.getIntAttribute("x", 50);
		bounds.y = bn.getIntAttribute("y", 50);
		bounds.width = bn.getIntAttribute("width", screenSize.width - 100);
		bounds.height = bn.getIntAttribute("height", screenSize.height - 150);
	}
	
	public XmlNode toXml() {
		XmlNode windows = new XmlNode("windows");
		XmlNode node = new XmlNode("bounds");
		node.setAttribute("x", bounds.x);
		node.setAttribute("y", bounds.y);
		node.setAttribute("width", bounds.width);
		node.setAttribute("height", bounds.height);
		windows.addChild(node);
		return windows;
	}
	
	public Rectangle getBounds() {
		return bounds;
	}
	
}
