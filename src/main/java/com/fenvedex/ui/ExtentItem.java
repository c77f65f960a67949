/*
 * Lists the stored objects of one entity class as child nodes, reading them through a JDO extent
 * iterator while taking the child count from a JPQL COUNT query. The extent is opened once in the
 * constructor, and fetchNext restarts its iterator. Deleting a child fetches it by index and
 * removes it through the entity manager.
 */
package com.fenvedex.ui;

import javax.jdo.Extent;
import javax.jdo.JDOUserException;
import javax.persistence.metamodel.IdentifiableType;
import javax.persistence.metamodel.Type;

public final class ExtentItem extends CachedIteratorNode {

  private Extent extent;
  private IdentifiableType identifiableType;

  public ExtentItem(BasePanel basePanel, IdentifiableType identifiableType) {
    super(basePanel, identifiableType);
    this.identifiableType = identifiableType;
    extent = Explorer.instance.getConnections().getPersistenceManager().getExtent(this.identifiableType.getJavaType());
    fetchNext();
  }

  @Override
  protected void fetchNext() {
    // A fresh iterator together with position 0 makes later fetches start again from the first
    // object.
    iterator = extent.iterator();
    position = 0;
  }

  @Override
  public int getChildCount() {
    // The count is queried anew on every call rather than kept from the iterator.
    return ((Number) Explorer.instance.getConnections().getEntityManager()
        .createQuery("SELECT COUNT(this) FROM " + identifiableType.getJavaType().getName())
        .getSingleResult()).intValue();
  }

  @Override
  public String getLabel() {
    return "Extent";
  }

  @Override
  public String getFullName() {
    return identifiableType.getJavaType().getName();
  }

  @Override
  public Class getObjectClass() {
    return ((Type) type).getJavaType();
  }

  @Override
  boolean canDeleteChild(DataTreeNode child, int index) {
    return true;
  }

  @Override
  public void deleteChild(int index) {
    DatabaseConnection conn = getApp().getConnections();
    try {
      Object obj = fetchChild(index);
      // A JDOUserException from fetching or removing is passed on to the caller, and the object
      // stays.
      conn.getEntityManager().remove(obj);
    } catch (JDOUserException ex) {
      // an object that cannot be removed is left as it is
      throw ex;
    }
  }

  @Override
  protected boolean canFocus() {
    return true;
  }

  @Override
  public IdentifiableType getIdentifiableType() {
    return identifiableType;
  }
}
