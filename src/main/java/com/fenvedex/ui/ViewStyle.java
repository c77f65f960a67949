/*
 * Holds the colors and font of one display style, loaded from a named XML child and saved back as
 * a "style" element. Either color may be null, meaning "auto": the effective color then contrasts
 * with the other color, or falls back to a white background and black foreground. reset restores
 * the defaults given to the constructor, and applyToTree pushes the effective values onto a
 * component and all its descendants.
 */
package com.fenvedex.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

public final class ViewStyle {
    private final String name;
    private final String title;
    /**
     * Defaults from the caller, kept so reset can restore them.
     */
    private final Color defaultBackground;
    private final Color defaultForeground;
    private final Font defaultFont;
    private Color background;
    private Color foreground;
    private Font font;

    ViewStyle(final XmlNode xml, final String name, final String title,
              final Color defBack, final Color defFore, boolean defaultBold) {

        this.name = name;
        this.title = title;
        final XmlNode node = xml.getChild(name);

        this.defaultBackground = defBack;
        final String back = node.getAttribute("bg");
        // A missing attribute keeps the caller's default, "auto" stores null, and other text goes
        // through Color.decode, e.g. "#ff0000" is red; malformed text makes decode throw
        // NumberFormatException.
        this.background = back == null ? defBack : "auto".equals(back) ? null : Color.decode(back);
        this.defaultForeground = defFore;
        final String fore = node.getAttribute("fg");
        this.foreground = fore == null ? defFore : "auto".equals(fore) ? null : Color.decode(fore);

        final String fontFamily = SwingHelper.getFontFamily();
        // Always the helper's family at 12 points, so reset returns to it even when the XML named
        // another face or size.
        defaultFont = new Font(fontFamily, defaultBold ? Font.BOLD : Font.PLAIN, 12);
        // Face, weight and size each fall back to its own default when its attribute is absent.
        final String fontName = node.getAttribute("font-face", fontFamily);
        final boolean bold = node.getBoolean("bold", defaultBold);
        final int fontSize = node.getInt("font-size", 12);
        this.font = new Font(fontName, bold ? Font.BOLD : Font.PLAIN, fontSize);
    }

    public XmlNode toXml() {
        final XmlNode node = new XmlNode("style");
        node.setAttribute("name", name);
        // Alpha is masked off and six hex digits written, e.g. red (255,0,0) saves as "#ff0000",
        // which Color.decode reads back; null saves as "auto".
        node.setAttribute("bg", background == null ? "auto" : "#" + String.format("%06x", (background.getRGB() & 0xFFFFFF)));
        node.setAttribute("fg", foreground == null ? "auto" : "#" + String.format("%06x", (foreground.getRGB() & 0xFFFFFF)));
        node.setAttribute("font-face", font.getName());
        node.setAttribute("font-size", font.getSize());
        node.setAttribute("bold", font.isBold());
        return node;
    }

    public String getTitle() {return title;}

    public void setBackground(final Color color) {background = color;}

    public Color getEffectiveBackground() {
        if (background != null) return background;
        // With only a foreground set, the background is derived from it to keep the two apart;
        // with neither set, white.
        if (foreground != null) return contrastColor(foreground);
        return Color.WHITE;
    }

    public Color getBackground() {return this.background;}

    public void setForeground(final Color color) {foreground = color;}

    public Color getEffectiveForeground() {
        if (foreground != null) return foreground;
        if (background != null) return contrastColor(background);
        return Color.BLACK;
    }

    public Color getForeground() {return this.foreground;}

    public void setFont(final Font font) {this.font = font;}

    public Font getFont() {return font;}

    public void reset() {
        setBackground(defaultBackground);
        setForeground(defaultForeground);
        setFont(defaultFont);
    }

    public void applyToComponent(final Object component) {
        if (component instanceof Component) {
            final Component comp = (Component) component;
            // Each property is set only when the component's current value differs.
            if (!getEffectiveBackground().equals(comp.getBackground())) {
                comp.setBackground(getEffectiveBackground());
            }
            if (!getEffectiveForeground().equals(comp.getForeground())) {
                comp.setForeground(getEffectiveForeground());
            }
            if (!getFont().equals(comp.getFont())) {
                comp.setFont(getFont());
            }
        }
    }

    /**
     * Depth first: children are styled before the container itself; anything that is not a
     * Component is ignored.
     */
    public void applyToTree(final Object root) {
        if (root instanceof Container) {
            Component[] children = ((Container) root).getComponents();
            for (Component child : children) applyToTree(child);
        }
        applyToComponent(root);
    }

    private static Color contrastColor(final Color c) {
        final int r = c.getRed();
        final int g = c.getGreen();
        final int b = c.getBlue();
        // Compares the squared RGB length with 256 squared (65536): (100,100,100) sums 30000 and
        // gets white, (200,0,0) sums 40000 and gets white, (255,255,0) sums 130050 and gets black.
        return (r * r + g * g + b * b) <= 256 * 256 ? Color.white : Color.black;
    }

    @Override
    public String toString() {return title;}
}
