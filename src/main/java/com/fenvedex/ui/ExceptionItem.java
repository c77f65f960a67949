/*
 * Shows a caught Throwable as a read-only node labelled "Exception", whose value is the
 * throwable's message.
 */
package com.fenvedex.ui;

public final class ExceptionItem extends ValueNode {
  
  ExceptionItem(Throwable ex, DataTreeNode parent, int position) {
    super(ex.getMessage(), parent, position);
  }
  
  @Override
  public String getFullName() {
    return "Exception";
  }
  
  @Override
  public  ItemKind getKind() {
    return ItemKind.PERSISTABE;
  }  
  
  @Override
  public final boolean canEdit() {
    return false;
  }  
  
}
