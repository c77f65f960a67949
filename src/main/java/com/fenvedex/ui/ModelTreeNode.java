/*
 * Adapts an ObjectNode hierarchy to the schema tree, each node wrapping one ObjectNode and
 * building its child nodes when asked.
 */
package com.fenvedex.ui;

public final class ModelTreeNode extends SchemaItem {
  
  private final ObjectNode node;

  public ModelTreeNode(ObjectNode node, BasePanel panel) {
    super(panel);
    this.node = node;
  }

  public ModelTreeNode(ObjectNode node, SchemaItem i) {
    super(i);
    this.node = node;
  }

  ModelTreeNode(ObjectNode node, SchemaItem i, int position) {
    super(i, position);
    this.node = node;
  }

  @Override
  public int getChildCount() {
    return node.getChildren().length;
  }
  
  @Override
  public SchemaItem getChildAt(int index) {
    // Children are not cached. Each call reads the child array again, passes the child through the
    // connection's resolveValue, and wraps the result in a new node that records its index.
    ObjectNode child = node.getChildren()[index];
    child = getApp().getConnections().resolveValue(child);
    return new ModelTreeNode(child, this, index);
  }

  @Override
  public String toString() {
    return node.getName();
  }
}
