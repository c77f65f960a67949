/*
 * A HashSet that reports its use to its owning CacheEntry. size, isEmpty, contains and clone call
 * makeReady, and add, remove and clear call makeDirty before delegating. iterator() refreshes this
 * set through ObjectSession and wraps the result in _Iterator, whose remove calls this set's
 * makeDirty. Serialization writes a plain HashSet copy.
 */
package com.fenvedex.jdo.managed;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.jdo.ManagedSysClass;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A Set that is used for managed HashSets.
 */
public class _HashSet extends HashSet implements ManagedSysClass {

    private CacheEntry owner;
    private int fieldIx;

    public _HashSet() {
        super();
    }

    @SuppressWarnings("unchecked")
    public _HashSet(Collection c) {
        super(c);
    }

    public _HashSet(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public int size() {
        makeReady();
        return super.size();
    }

    public boolean isEmpty() {
        makeReady();
        return super.isEmpty();
    }

    public boolean contains(Object o) {
        makeReady();
        return super.contains(o);
    }

    public Object clone() {
        makeReady();
        return super.clone();
    }

    public boolean equals(Object o) {
        
        ObjectSession.refreshStatic(o);
        // equals refreshes the other set, not this one, before the HashSet comparison.
        return super.equals(o);
    }

    public boolean add(Object e) {
        makeDirty();
        return super.add(e);
    }

    public boolean remove(Object o) {
        makeDirty();
        return super.remove(o);
    }

    public void clear() {
        makeDirty();        
        super.clear();
    }

    public Iterator iterator() {
        ObjectSession.refreshStatic(this);
        // Passing this as the owner lets _Iterator.remove cast it to ManagedSysClass and mark this
        // field dirty.
        return new _Iterator(this, super.iterator()); 
    }

    public Object writeReplace() {

        return new HashSet(this);
    }
    
    // Implementation of ManagedSysClass methods
    
    public void setOwner(CacheEntry owner) {
        this.owner = owner;
    }

    public CacheEntry getOwner() {
        return owner;
    }

    public void setFieldIx(int ix) {
        fieldIx = ix;
    }
    
    /**
     * Both hooks do nothing until setOwner supplies a CacheEntry.
     */
    public void makeReady() { if (owner != null) owner.evict(fieldIx); }

    public void makeDirty() { if (owner != null) owner.markFieldDirty(fieldIx); }
}
