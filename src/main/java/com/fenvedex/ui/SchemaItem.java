package com.fenvedex.ui;

import java.util.List;

/**
 * Base class for schema tree nodes.
 */
public abstract class SchemaItem extends BaseTreeNode {

    /**
     * Shared empty array of schema items.
     */
    public static final SchemaItem[] EMPTY = new SchemaItem[0];

    //-------------------------------------------------------------------------
    // Instance fields
    //-------------------------------------------------------------------------

    /**
     * Holds child nodes (null for no children).
     */
    protected List<SchemaItem> children;

    //-------------------------------------------------------------------------
    // Construction
    //-------------------------------------------------------------------------

    public SchemaItem(BasePanel panel) {
        super(panel);
    }

    SchemaItem(SchemaItem parent) {
        // The new node is appended after the existing children. A parent with three children gives
        // index 3, and no parent gives 0.
        super(parent, (parent != null) ? parent.getChildCount() : 0);
    }

    SchemaItem(SchemaItem parent, int index) {
        super(parent, index);
    }

    //-------------------------------------------------------------------------
    // SchemaItem
    //-------------------------------------------------------------------------

    /**
     * Gets the number of children.
     *
     * By default, this method returns the number of {@link #children} or zero
     * if it is set to null.
     *
     * @return The number of children of this node.
     */
    @Override
    public int getChildCount() {
        // A null list counts as no children, so leaves need no empty list.
        return (children == null) ? 0 : children.size();
    }

    /**
     * Gets one child at a time.
     *
     * By default, this method returns children from the {@link #children}
     * property.
     *
     * @return One child node at a time.
     */
    @Override
    public SchemaItem getChildAt(int index) {
        // Unlike getChildCount, this does not accept a null list and throws NullPointerException.
        // Callers must keep index below getChildCount().
        return children.get(index);
    }

    /**
     * Gets the name of the icon(s) to be associated with this tree node.
     *
     * @return Name of icon(s) or null for no icon.
     */
    public String getIconName() {
        // Null means the renderer keeps its default icon. A subclass can return an empty name to
        // show no icon at all.
        return null;
    }
}
