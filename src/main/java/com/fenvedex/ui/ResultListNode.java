/*
 * Wraps a query result list as a read-only tree node. The child count is the list size, and each
 * child is built by NodeFactory from the element at that index.
 */
package com.fenvedex.ui;

import java.util.List;

/**
 * Tree node that wraps a query result list.
 */
public final class ResultListNode extends DataTreeNode {

    private final List results;

    public ResultListNode(BasePanel panel, List results) {
        super(panel, results);
        this.results = results;
    }

    @Override
    public boolean hasObject(boolean root) {
        return false;
    }

    @Override
    public String getLabel() {
        return "Query Result List";
    }

    @Override
    public final ItemKind getKind() { return ItemKind.MULTI; }

    @Override
    public int getChildCount() {
        return results.size();
    }

    @Override
    public DataTreeNode getChildAt(int index) {
        // Builds a new node on every call; unlike CachedIteratorNode, nothing here is cached.
        return NodeFactory.create(results.get(index),
                                  getChildClass(index),
                                  this,
                                  index);
    }

    @Override
    boolean isChildEditable(int index) {
        return false;
    }

    @Override
    boolean canDeleteChild(DataTreeNode child,
                                  int index) {
        // Result children can be neither deleted nor edited.
        return false;
    }


    @Override
    public final String toString() {
        return "[size = " + getChildCount() + "]";
    }
}
