/*
 * Builds the eleven ViewStyle objects used by the explorer from the styles child of a settings XML
 * node and serializes them back in getAll order. Tree and table views each get separate value,
 * object, collection and map-entry styles, while the general, cards and table-header styles are
 * single. The height queries measure fonts with a temporary Graphics from the main frame.
 */
package com.fenvedex.ui;

import java.awt.Color;
import java.awt.Graphics;

public final class StyleSet {

    private final ViewStyle generalStyle;
    private final ViewStyle cardsStyle;
    private final ViewStyle treeValueStyle;
    private final ViewStyle treeObjectStyle;
    private final ViewStyle treeMapEntryStyle;
    private final ViewStyle treeArrayStyle;
    private final ViewStyle tableValueStyle;
    private final ViewStyle tableObjectStyle;
    private final ViewStyle tableMapEntryStyle;
    private final ViewStyle tableArrayStyle;
    private final ViewStyle tableHeaderStyle;

    StyleSet(XmlNode x) {
        x = x.getChild("styles");

        // Default background colors by category: the value styles share c1, the object styles c2,
        // the collection styles c3, the map entries c5 and the headers c4, each with black text.
        Color w = Color.white, c1 = new Color(0xBFFFFF), k = Color.black;
        Color c2 = new Color(0xFFFF7F), c3 = new Color(0x9FFF9F), c4 = Color.lightGray;
        Color c5 = new Color(0xFFDFBF);

        generalStyle = new ViewStyle(x, "general", "General", w, k, false);
        cardsStyle = new ViewStyle(x, "cards", "Left Side Tabbed Windows", w, k, false);
        treeValueStyle = new ViewStyle(x, "tree-value", "Tree > Simple Values", c1, k, true);
        treeObjectStyle = new ViewStyle(x, "tree-object", "Tree > User Objects", c2, k, true);
        treeArrayStyle = new ViewStyle(x, "tree-array", "Tree > Collections & Arrays", c3, k, true);
        treeMapEntryStyle = new ViewStyle(x, "tree-map-entry", "Tree > Map Entries", c5, k, true);
        tableValueStyle = new ViewStyle(x, "table-value", "Table > Simple Values", c1, k, true);
        tableObjectStyle = new ViewStyle(x, "table-object", "Table > User Objects", c2, k, true);
        tableArrayStyle = new ViewStyle(x, "table-array", "Table > Collections & Arrays", c3, k, true);
        tableMapEntryStyle = new ViewStyle(x, "table-map-entry", "Table > Map Entries", c5, k, true);
        tableHeaderStyle = new ViewStyle(x, "table-header", "Table Headers", c4, k, false);
    }

    public XmlNode toXml() {
        XmlNode x = new XmlNode("styles");

        // Each style writes its own child element, in getAll order.
        for (ViewStyle vs : getAll()) {
            x.addChild(vs.toXml());
        }

        return x;
    }

    public ViewStyle[] getAll() {
        // Returns a new array on each call, so callers may change it without touching the fields.
        return new ViewStyle[]{generalStyle, cardsStyle, treeValueStyle, treeObjectStyle, treeArrayStyle,
            treeMapEntryStyle, tableValueStyle, tableObjectStyle, tableArrayStyle, tableMapEntryStyle, tableHeaderStyle};
    }

    public int getRowHeight() {
        // getGraphics gives a fresh context on each call, and the finally block disposes it even
        // if measuring throws.
        Graphics g = Explorer.getMainFrame().getGraphics();

        try {
            return g.getFontMetrics(getCardsStyle().getFont()).getHeight();
        } finally {
            g.dispose();
        }
    }

    /**
     * Returns the tallest font height among the value, object and collection styles of the tree or
     * of the table; heights of 14, 16 and 15 give 16. Map-entry and header fonts are not measured.
     */
    public int getMaxHeight(boolean table) {
        Graphics g = Explorer.getMainFrame().getGraphics();

        try {
            int h1 = g.getFontMetrics(getValueStyle(table).getFont()).getHeight();
            int h2 = g.getFontMetrics(getObjectStyle(table).getFont()).getHeight();
            int h3 = g.getFontMetrics(getArrayStyle(table).getFont()).getHeight();

            return Math.max(h1, Math.max(h2, h3));
        } finally {
            g.dispose();
        }
    }

    public ViewStyle getGeneralStyle() {
        return generalStyle;
    }

    public ViewStyle getCardsStyle() {
        return cardsStyle;
    }

    public ViewStyle getValueStyle(boolean table) {
        return (table) ? tableValueStyle : treeValueStyle;
    }

    public ViewStyle getObjectStyle(boolean table) {
        return (table) ? tableObjectStyle : treeObjectStyle;
    }

    public ViewStyle getArrayStyle(boolean table) {
        return (table) ? tableArrayStyle : treeArrayStyle;
    }

    public ViewStyle getMapEntryStyle(boolean table) {
        return (table) ? tableMapEntryStyle : treeMapEntryStyle;
    }

    public ViewStyle getHeaderStyle() {
        return tableHeaderStyle;
    }
}
