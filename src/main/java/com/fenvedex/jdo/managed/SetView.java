/*
 * Presents a managed map's key set or entry set in the same way as CollectionView. The constructor
 * and iterator() refresh the owner through ObjectSession, and iterators wrapped in _Iterator mark
 * the owner dirty on remove. remove(Object) clears the system owner before delegating, while size,
 * contains and clear use the wrapped set directly.
 */
package com.fenvedex.jdo.managed;

import com.fenvedex.cache.ObjectSession;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set value that may be returned as a result of keySet() or entrySet()
 * map operations.
 */

public class SetView extends AbstractSet {

    private Object owner;
    private Set set;

    public SetView(Object owner, Set set) {
        ObjectSession.refreshStatic(owner);
        
        this.owner = owner;
        this.set   = set;
    }

    public Iterator iterator() {
        ObjectSession.refreshStatic(owner);
        return new _Iterator(owner, set.iterator());
    }

    public int size() {
        return set.size();
    }
  
    public boolean contains(Object o) {
      return set.contains(o);
    }
  
    public boolean remove(Object o) {
      
      ObjectSession.clearSystemOwner(owner);
      return set.remove(o);
    }
  
    public void clear() {
      set.clear();
    }    
}
