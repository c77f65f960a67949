/*
 * Encodes the managed Vector, ArrayList, LinkedList, HashSet and TreeSet variants, selected by
 * type codes 26 to 30. The writer emits the size, a comparator for TreeSet, then each element
 * through the graph writer, which can hand back replacement elements. The reader either reuses the
 * collection held by the cache entry or builds a new managed one, and it detaches the
 * ManagedSysClass owner while refilling it. Skip, readRecord and visitValue walk the same layout,
 * so all of them must change whenever the write order changes.
 */
package com.fenvedex.field.collection;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.managed._ArrayList;
import com.fenvedex.jdo.managed._HashSet;
import com.fenvedex.jdo.managed._LinkedList;
import com.fenvedex.jdo.managed._TreeSet;
import com.fenvedex.jdo.managed._Vector;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Collection types.
 */
public final class CollectionType extends ManagedCollectionType {

  public CollectionType(com.fenvedex.meta.HandleRegistry p_registry, String name, int type) {
    super(p_registry, name, type);
  }
  
  public boolean isEnhanced() {
    return true;
  }
          
  public void writeValue(Object value, com.fenvedex.cache.CacheEntry cacheEntry, 
    com.fenvedex.cache.ObjectGraphWriter writer) {
    Collection col = (Collection)value;      
    // The size comes first, and every reader reads it before anything else.
    writer.writePackedInt(col.size());
    switch (typeCode) {
      case 30: // TreeSet
        java.util.Comparator comparator = ((TreeSet)col).comparator();
        // When the registry reports a changed loader, a comparator that is a CollectionType, as
        // set by newCollection in that case, is written as null instead of being serialized.
        if (registry.isLoaderChanged() && (comparator instanceof CollectionType)) {
          comparator = null;
        }
        writer.writeObject(comparator);
        break;
      // Codes 26 to 29 carry no extra header, and any code outside 26 to 30 throws an internal
      // exception.
      case 26:
      case 27:
      case 28:
      case 29:
        break;
      default: throw com.fenvedex.jdo.ErrorMgr.newInternalException();
    }
    
    com.fenvedex.meta.FieldMeta fMeta = writer.getCurrentField();
    // Nullability comes from the field currently being written. It is null when the writer has no
    // current field.
    Boolean nullable = (fMeta != null) ? fMeta.getNullable() : null;
    // writeValue can return a replacement for an element. A list puts it back at the same position
    // through the ListIterator, so element order is kept.
    if (col instanceof List) {
      java.util.ListIterator iterator = ((java.util.List)col).listIterator();
      while (iterator.hasNext()) {
        Object child = iterator.next();
        Object value2 = writer.writeValue(child, nullable, true);
        if (value2 != null) {
          iterator.set(value2);
        }
      }
    }
    else {
      java.util.Iterator iterator = col.iterator();
      java.util.List replacements = new java.util.ArrayList();
      while (iterator.hasNext()) {
        Object child = iterator.next();
        Object value2 = writer.writeValue(child, nullable, true);
        // A set has no positional set, so the old element is removed and its replacement added
        // once the iteration is done.
        if (value2 != null) {
          iterator.remove();
          replacements.add(value2);
        }
      }
      col.addAll(replacements);
    }
  }
  
  public Object readValue(com.fenvedex.cache.CacheEntry cacheEntry,
    com.fenvedex.io.PackedBuffer p_payload, com.fenvedex.cache.ObjectSession p_session) {
    int size = p_payload.readPackedInt();
    // A collection already held by the cache entry is reused and cleared. Otherwise a new managed
    // collection is built with capacity taken from the size.
    Collection value = (cacheEntry != null) ? (Collection)cacheEntry.getObject() : null;
    com.fenvedex.cache.CacheEntry owner = null;    
    if (value == null) {
      value = newCollection(p_payload, size, p_session);
    }
    else {
      // The owner is detached while the collection is cleared and refilled. It is restored
      // afterwards, either in the finally block or in the empty-size branch.
      if (value instanceof com.fenvedex.jdo.ManagedSysClass) {
        com.fenvedex.jdo.ManagedSysClass caller = (com.fenvedex.jdo.ManagedSysClass)value;
        owner = caller.getOwner();
        caller.setOwner(null);
      }
      value.clear();
      if (typeCode == 30) {        
        // A reused TreeSet keeps its own comparator. The stored comparator is still read, so that
        // the buffer position moves past it.
        p_payload.readObject(p_session.getPmImpl());
      }
    }
        
    if (size > 0) {        
      try {
        // The collection is pushed on the session before its elements are read and popped in
        // finally, so the session stack stays balanced even when an element read throws.
        p_session.pushValue(value);
        for (int i = 0; i < size; i++) {
          Object child = p_session.readValueTagged(p_payload, cacheEntry, -1);
          value.add(child);
        }
      }
      finally {
        p_session.popValue();
        if (owner != null) {
          ((com.fenvedex.jdo.ManagedSysClass)value).setOwner(owner);
        }
      }
    }
    else if (owner != null) {
      ((com.fenvedex.jdo.ManagedSysClass)value).setOwner(owner);
    }
    return value;
  }
  
  public void skipValue(com.fenvedex.io.PackedBuffer p_payload) {
    int size = p_payload.readPackedInt();    
    // Skipping mirrors the layout: the size, the comparator for code 30, then one registry-applied
    // payload per element.
    if (typeCode == 30) {
      p_payload.readObject(null);
    }
    for (int i = size; i-- > 0;) {
      registry.applyPayload(p_payload);    
    }
  }
  
  private Collection newCollection(com.fenvedex.io.PackedBuffer p_payload, int size, com.fenvedex.cache.ObjectSession p_session) {
    java.util.Comparator comparator;
    switch (typeCode) {        
      case 26:
        // Vector and ArrayList start with room for size + 1 elements.
        return new _Vector(size + 1);
      case 27:
        return new _ArrayList(size + 1);
      case 28: 
        return new _LinkedList();
      case 29:
        // The initial capacity is twice the size with load factor 0.5, so the resize threshold is
        // at least the size.
        return new _HashSet(size * 2, 0.5F);
      case 30:
        try {
          // Any failure reading the comparator falls back to null, which means natural ordering.
          comparator = (java.util.Comparator)p_payload.readObject(p_session.getPmImpl());
        }
        catch (Exception e) {
          comparator = null;    
        }
        // With a changed loader and no comparator, this type's own compare method orders the set.
        // writeValue then stores it as null.
        if (registry.isLoaderChanged() && (comparator == null)) {
          comparator = this;
        }
        return new _TreeSet(comparator);
      default: throw com.fenvedex.jdo.ErrorMgr.newInternalException();
    }
  }
  
  public void resetValue(Object p_value) {
    Collection value = (Collection)p_value;    
    if (value instanceof com.fenvedex.jdo.ManagedSysClass) {
      // Clearing happens with the owner detached, and the owner is put back afterwards.
      com.fenvedex.jdo.ManagedSysClass caller = (com.fenvedex.jdo.ManagedSysClass)value;
      com.fenvedex.cache.CacheEntry owner = caller.getOwner();      
      caller.setOwner(null);
      value.clear();      
      caller.setOwner(owner);
    }
    else {
      value.clear();      
    }
  }
  
  public com.fenvedex.jdo.ManagedSysClass wrapCollection(Object p_object) {
    Collection value = (Collection)p_object;
    // Copies the plain collection into the managed class for the type code. Code 30 requires the
    // value to be a SortedSet.
    switch (typeCode) {        
      case 26:
        return new _Vector(value);
      case 27:
        return new _ArrayList(value);
      case 28: 
        return new _LinkedList(value);
      case 29:
        return new _HashSet(value);
      case 30:
        return new _TreeSet((SortedSet)value);
      default: throw com.fenvedex.jdo.ErrorMgr.newInternalException();
    }
  }
  
  public Object convertValue(Object value) {
    Collection collection = (Collection)value;
    return collection.toArray();
  }

  public void copyValue(Object target, Object source) {        
    // The source must be an Object[], as produced by convertValue. The target is cleared and
    // refilled while the owner is detached.
    if (target instanceof com.fenvedex.jdo.ManagedSysClass) {
      com.fenvedex.jdo.ManagedSysClass caller = (com.fenvedex.jdo.ManagedSysClass)target;
      com.fenvedex.cache.CacheEntry owner = caller.getOwner();
      caller.setOwner(null);
      fillFrom((Collection)target, source);
      caller.setOwner(owner);
    }
    else {
      fillFrom((Collection)target, source);
    }
  }
  
  private void fillFrom(Collection value, Object value2) {
    value.clear();
    value.addAll(Arrays.asList((Object[])value2));    
  }

  public void readRecord(long offset, com.fenvedex.io.PackedBuffer p_payload,
    boolean p_owner, com.fenvedex.merge.FetchContext p_loader) throws java.io.IOException {
    int size = p_payload.readPackedInt();
    // For code 30 the comparator is skipped by its length prefix, and then the registry reads size
    // values.
    if (typeCode == 30) {
      int cmpSize = p_payload.readPackedInt();
      p_payload.advance(cmpSize);
    }
    registry.readValues(offset, p_payload, size, p_loader);
  }
  
  public void visitValue(PackedBuffer p_payload, com.fenvedex.export.ExportVisitor p_visitor) {
    int size = p_payload.readPackedInt();
    // The comparator bytes are skipped the same way. Each element is then visited between
    // beginElement and endElement with its index.
    if (typeCode == 30) {
      int cmpSize = p_payload.readPackedInt();
      p_payload.advance(cmpSize);
    }    
    p_visitor.beginList(this);
    for (int i = 0; i < size; i++) {
      p_visitor.beginElement(i);      
      registry.readValueInto(p_payload, p_visitor, null);
      p_visitor.endElement(i);
    }
    p_visitor.endList(this);
  }
              
}
