/*
 * Presents the values of a managed map as a Collection tied to that map. The constructor and
 * iterator() first pass the owner to ObjectSession.refreshStatic. Iterators are wrapped in
 * _Iterator, so their remove calls the owner's makeDirty, and remove(Object) first calls
 * ObjectSession.clearSystemOwner on the owner. size, contains and clear go straight to the wrapped
 * collection.
 */
package com.fenvedex.jdo.managed;

import com.fenvedex.cache.ObjectSession;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A collection value that may be returned as a result of the values()
 * map operation.
 */

public class CollectionView extends AbstractCollection {

    private Object owner;
    private Collection collection;

    public CollectionView(Object owner, Collection collection) {
        ObjectSession.refreshStatic(owner);
        
        this.owner      = owner;
        this.collection = collection;
    }

    public Iterator iterator() {
        ObjectSession.refreshStatic(owner);
        return new _Iterator(owner, collection.iterator());
    }

    public int size() {
        return collection.size();
    }
  
    public boolean contains(Object o) {
      return collection.contains(o);
    }
  
    public boolean remove(Object o) {
      
      ObjectSession.clearSystemOwner(owner);
      return collection.remove(o);
    }
  
    public void clear() {
      collection.clear();
    }    
}
