package com.fenvedex.ui;

import java.util.ArrayList;

/**
 * Virtual (synthetic) node representing a meta data group.
 */
final class GroupNode extends SchemaItem {

    /**
     * GroupNode: synthetic tree node; it starts empty and gets children only through addChild.
     */
    private final String label, key;

    /** Normal constructor with descriptions. */
    GroupNode(String label, String key, SchemaItem parent) {
        // Takes the parent's current child count as its position, i.e. the slot it fills if
        // appended next.
        this(label, key, parent, parent.getChildCount());
    }

    /** A node at the given position of its parent. */
    GroupNode(String label, String key, SchemaItem parent, int index) {
        super(parent, index);
        this.label = label;
        this.key = key;
        this.children = new ArrayList();
    }

    /** Adds a child item to this group. */
    void addChild(SchemaItem child) {
        children.add(child);
    }

    /** Icons are taken from resource file names. */
    @Override
    public String getIconName() {
        return key;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(128);
        buf.append(label);
        int childCount = getChildCount();
        if (childCount > 0) {
            // E.g. "Classes (3)"; the count is omitted when there are no children.
            buf.append(" (").append(childCount).append(")");
        }
        return buf.toString();
    }
}
