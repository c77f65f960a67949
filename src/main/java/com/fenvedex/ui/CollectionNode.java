/*
 * Base for tree nodes whose children are indexed positions of a collection. Subclasses supply each
 * child value through computeChild, and getChildAt wraps it in a node through NodeFactory. The
 * class also marks a node whose owner object reappears among its ancestors, and checks that a move
 * between two positions is valid.
 */
package com.fenvedex.ui;

abstract class CollectionNode extends DataTreeNode {

    CollectionNode(Object o, DataTreeNode parent, int parentIndex) {
        super(o, parent, parentIndex);
    }

    @Override
    public String getFullName() {
        String name = super.getFullName();
        if ((owner != null)) {
            // Check if the list is within its owner (recursively)
            for (DataTreeNode node = getParent(); node != null; node = node.getParent()) {
                // Uses reference identity, so an ancestor holding an equal but distinct object
                // does not count as recursion.
                if (node.getObject() == owner) {
                    return name += " " + "{R}"; // {R}=Recursive
                }
            }
        }
        return name;
    }

    @Override
    public final DataTreeNode getChildAt(int position) {
        Object c;
        // A failing child lookup does not abort tree building: the RuntimeException itself becomes
        // the child value, so that position shows the error instead.
        try {
            c = computeChild(position);
        } catch (RuntimeException e) {
            c = e;
        }
        return NodeFactory.create(c, getChildClass(position), this, position);
    }

    abstract Object computeChild(int position);

    @Override
    public void refresh2() {
        super.refresh2();
    }

    @Override
    public void setChildValue(int position, Object value) {
        // Do nothing - to be overriden
    }

    @Override
    public void deleteChild(int position) {
        // Deletion is routed through setChildValue with null, so it has no effect unless a
        // subclass overrides setChildValue.
        setChildValue(position, null);
    }

    @Override
    public boolean canMove(int from, int to) {
        // Returns true only with an owner, distinct positions and both inside [0, childCount). For
        // example, with 3 children, 0→2 passes and 2→3 fails.
        if (owner == null) {
            return false;
        }
        if ((from == to)) {
            return false;
        }
        int childCount = getChildCount();
        if (from < 0 || from >= childCount) {
            return false;
        }
        if (to < 0 || to >= childCount) {
            return false;
        }
        return true;
    }
}
