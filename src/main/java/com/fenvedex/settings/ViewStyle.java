package com.fenvedex.settings;

import com.fenvedex.ui.SwingUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.Serializable;

/**
 * A ViewStyle instance holds the settings of a specific view style.
 * 
 * A user can display the same item with two different view types:
 * table view and browser view. In addition, different items, such as user objects,
 * arrays and map entries are displayed differently.
 */
public final class ViewStyle implements Serializable {
	
	private String name;
	
	/**
	 * Each attribute has a default and a current value. The defaults are fixed at construction,
	 * and only resetToDefaults copies them back.
	 */
	private Color defaultBackground;
	private Color defaultForeground;
	private Font  defaultFont;

	private Color customBackground;
	private Color customForeground;
	private Font  font;
	

	
	/**
	 * Uses SwingUtil's default font name at size 12, either bold or plain.
	 */
	public ViewStyle(String name, Color background, Color foreground, boolean bold) {
		this(name, background, foreground, SwingUtil.getDefaultFontName(), bold? Font.BOLD: Font.PLAIN, 12);
	}
	
	public ViewStyle(String name, Color background, Color foreground, String fontName, int fontStyle, int fontSize) {
		this.name = name;
		
		customBackground = background;
		defaultBackground = background;
		
		customForeground = foreground;
		defaultForeground = foreground;
		
		defaultFont = new Font(fontName, fontStyle, fontSize);
		font = defaultFont;
	}
	

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	

	/**
	 * Null is allowed; resolveBackground then derives the color from the custom foreground or
	 * falls back to white.
	 */
	public void setCustomBackground(Color color) {
		this.customBackground = color;
	}
	
	public Color resolveBackground() {
		// If a background is set takes it
		if (customBackground != null)
			return customBackground;
		
		// If a foreground was set sets the background to contrast
		if (customForeground != null)
			return contrastOf(customForeground);
		
		// Otherwise is set to white
		return Color.white;
	}
	
	public Color getCustomBackground() {
		return customBackground;
	}
	
	public void setCustomForeground(Color color) {
		this.customForeground = color;
	}
	
	public Color resolveForeground() {
		// If a foreground was set takes it
		if (customForeground != null)
			return customForeground;
		
		// If a background was set sets the foreground to contrast
		if (customBackground != null)
			return contrastOf(customBackground);
		
		// Otherwise is set to black
		return Color.black;
	}
	
	public Color getCustomForeground() {
		return customForeground;
	}
	
	
	public void setFont(Font font) {
		this.font = font;
	}
	
	public Font getFont() {
		return font;
	}

	
	public void resetToDefaults() {
		setCustomBackground(defaultBackground);
		setCustomForeground(defaultForeground);
		setFont(defaultFont);
	}
	
	/**
	 * Objects that are not AWT Components are ignored. Each setter is called only when the
	 * resolved value differs from the component's current one.
	 */
	public void applyTo(Object obj) {
		if (obj instanceof Component) {
			Component comp = (Component) obj;
			
			if (!resolveBackground().equals(comp.getBackground()))
				comp.setBackground(resolveBackground());
			
			if (!resolveForeground().equals(comp.getForeground()))
				comp.setForeground(resolveForeground());
			
			if (!getFont().equals(comp.getFont()))
				comp.setFont(getFont());
		}
	}
	
	/**
	 * Children are styled before their container, last child first, down the whole tree.
	 */
	public void applyRecursively(Object obj) {
		if (obj instanceof Container) {
			Component[] children = ((Container) obj).getComponents();
			
			for (int i = children.length; i-- > 0;) {
				applyRecursively(children[i]);
			}
		}
		
		applyTo(obj);
	}
	
	public String toString() {
		return name;
	}
	
	/**
	 * Compares the squared RGB length with 256² = 65536. Pure red (255,0,0) gives 65025, so the
	 * result is white. Yellow (255,255,0) gives 130050, so the result is black.
	 */
	private static Color contrastOf(Color color) {
		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		
		if (red * red + green * green + blue * blue <= 256 * 256)
			return Color.white;
		else
			return Color.black;
	}
	
}
