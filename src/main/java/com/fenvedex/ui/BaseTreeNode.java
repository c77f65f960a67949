/*
 * Read-only Swing tree node base whose parent and position are fixed at construction, so every
 * MutableTreeNode mutator here does nothing. Subclasses supply children by overriding
 * getChildCount and getChildAt. children(), isLeaf and getIndex are all derived from those two
 * methods and the stored parent and index. The panel context passes from owner to child when a
 * node is built, and the Explorer singleton supplies the shared EntityManager.
 */
package com.fenvedex.ui;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class BaseTreeNode implements MutableTreeNode {
    protected BasePanel context;
    protected final BaseTreeNode parent;
    protected final int index;

    public BaseTreeNode(BasePanel context) {
        this.context = context;
        this.parent = null;
        this.index = 0;
    }

    /**
     * The context is copied only from a non-null owner; otherwise it stays null until setContext
     * is called.
     */
    protected BaseTreeNode(BaseTreeNode owner, int index) {
        if (owner != null) {
            this.context = owner.context;
        }
        this.parent = owner;
        this.index = index;
    }

    public final void setContext(BasePanel context) {
        this.context = context;
    }

    public final Explorer getApp() {
        return Explorer.instance;
    }

    public final EntityManager getEntityManager() {
        return getApp().getConnections().getEntityManager();
    }

    public BasePanel getContext() {
        return context;
    }

    /**
     * Get index of this node relative to parent.
     */
    public final int getPosition() {
        // Returns the index given at construction, which is 0 for a root built with the public
        // constructor.
        return index;
    }

    /**
     * Default is no children, which makes isLeaf true and children() empty until a subclass
     * overrides this.
     */
    public int getChildCount() {
        return 0;
    }

    public BaseTreeNode getChildAt(int i) {
        return null;
    }

    public void setUserObject(Object userObject) {
    }

    public BaseTreeNode getParent() {
        return parent;
    }

    public final Enumeration children() {
        // Builds a snapshot by calling getChildAt for each index from 0 to the count, so later
        // child changes do not affect an enumeration already returned.
        Object[] array = new Object[getChildCount()];
        for (int c = 0; c < array.length; c++)
            array[c] = getChildAt(c);
        Vector v = new Vector(Arrays.asList(array));
        return v.elements();
    }

    public final int getIndex(TreeNode node) {
        // The cast throws ClassCastException for a node that is not a BaseTreeNode; the stored
        // index is returned only when that node's parent is this exact instance, otherwise -1.
        BaseTreeNode ldn = (BaseTreeNode) node;
        return ldn.getParent() == this ? ldn.index : -1;
    }

    public final boolean isLeaf() {
        return getChildCount() == 0;
    }

    public final boolean getAllowsChildren() {
        return true;
    }

    /**
     * Structure is fixed by constructors, so insert, remove and setParent ignore their arguments.
     */
    public final void insert(MutableTreeNode mutableTreeNode, int i) {
    }

    public final void remove(int i) {
    }

    public final void remove(MutableTreeNode mutableTreeNode) {
    }

    public final void removeFromParent() {
    }

    public final void setParent(MutableTreeNode mutableTreeNode) {
    }
}
