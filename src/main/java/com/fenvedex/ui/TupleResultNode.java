/*
 * Presents one tuple row as a node whose children are its values. Each child's label is the
 * element alias and its class is the element's Java type, and both are looked up by index in
 * tuple.getElements().
 */
package com.fenvedex.ui;

import java.util.Arrays;

import javax.persistence.Tuple;

/**
 * This class is used to encapsulate tuple results.
 */
public final class TupleResultNode extends DataTreeNode {

    private final Tuple tuple;

    public TupleResultNode(Tuple tuple, DataTreeNode parent,
                           int index) {
        super(tuple, parent, index);
        this.tuple = tuple;
    }


    @Override
    public boolean hasObject(boolean root) {
        return false;
    }


    @Override
    Class getChildClass(int index) {
        // The element's declared Java type is used, rather than the class of the value itself.
        return tuple.getElements().get(index).getJavaType();
    }


    @Override
    final String indexLabel(int index) {
        return tuple.getElements().get(index).getAlias();
    }


    @Override
    String getClassName() {
        return "Result";
    }


    @Override
    public final ItemKind getKind() { return ItemKind.PERSISTABE; }

    @Override
    public int getChildCount() {
        return tuple.getElements().size();
    }

    @Override
    public DataTreeNode getChildAt(int index) {
        // toArray builds a fresh array on each call. Its order matches getElements, so index i
        // pairs value i with alias i.
        return NodeFactory.create(tuple.toArray()[index],
                                  getChildClass(index),
                                  this,
                                  index);
    }

    @Override
    boolean isChildEditable(int index) {
        return false;
    }

    @Override
    boolean canDeleteChild(DataTreeNode child, int index) {
        return false;
    }


    @Override
    public String toString() {
        // Lists the values in element order.
        return Arrays.toString(tuple.toArray());
    }

}
