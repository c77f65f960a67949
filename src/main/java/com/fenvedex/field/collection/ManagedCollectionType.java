/*
 * Base for managed collection types. Subclasses wrap a plain collection in its managed form, and
 * the type also serves as a fallback Comparator.
 */
package com.fenvedex.field.collection;

/**
 * Base of the managed collection types.
 */
public abstract class ManagedCollectionType extends com.fenvedex.meta.ObjectType 
  implements java.util.Comparator {

  public ManagedCollectionType(com.fenvedex.meta.HandleRegistry p_registry, String p_name, int type) {
    super(p_registry, p_name, type);
  }
  
  public abstract com.fenvedex.jdo.ManagedSysClass wrapCollection(Object p_object);

  public Object newInstance2(String p_param) {
    // The plain instance made by the base is wrapped in its managed variant before it is returned.
    Object value = super.newInstance2(p_param);
    return wrapCollection(value);
  }

  public int compare(Object obj1, Object obj2) {
    // Two Comparables are compared with compareTo. Any other pair returns 1, so such a pair is
    // never equal.
    return ((obj1 instanceof Comparable) && (obj2 instanceof Comparable)) ? 
      ((Comparable)obj1).compareTo(obj2)
      : 1;
  }

}
