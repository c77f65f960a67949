/*
 * A TreeMap that reports its use to its owning CacheEntry. Lookups, firstKey, lastKey and the
 * subMap, headMap and tailMap calls use makeReady, while put, putAll, remove and clear call
 * makeDirty before delegating. keySet, values and entrySet are returned as SetView or
 * CollectionView wrappers around this map. Both hooks do nothing while owner is null, and
 * serialization writes a plain TreeMap in place of the managed one.
 */
package com.fenvedex.jdo.managed;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.jdo.ManagedSysClass;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A TreeMap that is used for managed TreeMaps.
 */
public class _TreeMap extends TreeMap implements ManagedSysClass {

    private CacheEntry owner;
    private int fieldIx;

    // Constructors

    public _TreeMap() {
        super();
    }

    @SuppressWarnings("unchecked")
    public _TreeMap(Comparator c) {
        super(c);
    }

    @SuppressWarnings("unchecked")
    public _TreeMap(Map m) {
        super(m);
    }

    @SuppressWarnings("unchecked")
    public _TreeMap(SortedMap m) {
        // This constructor is chosen for a SortedMap argument, and it keeps that map's comparator
        // and ordering.
        super(m);
    }

    public int size() {
        makeReady();
        return super.size();
    }

    public boolean isEmpty() {
        makeReady();
        return super.isEmpty();
    }

    public Object get(Object key) {
        makeReady();
        return super.get(key);
    }

    public Object firstKey() {
        makeReady();
        // On an empty map, TreeMap throws NoSuchElementException here, after makeReady has already
        // run.
        return super.firstKey();
    }
    
    public Object lastKey() {
        makeReady();
        return super.lastKey();
    }

    public boolean containsKey(Object key) {
        makeReady();
        return super.containsKey(key);
    }

    public boolean containsValue(Object value) {
        makeReady();
        return super.containsValue(value);
    }

    public Object clone() {
        makeReady();
        return super.clone();
    }
    
    public boolean equals(Object o) {
        ObjectSession.refreshStatic(o);
        // equals refreshes the argument through ObjectSession rather than calling makeReady on
        // this map.
        return super.equals(o);
    }

    public SortedMap subMap(Object fromKey, Object toKey) {
        makeReady();
        // The range includes fromKey and excludes toKey. With keys 1, 2 and 3, subMap(1, 3) holds
        // 1 and 2.
        return super.subMap(fromKey, toKey);
    }
    
    public SortedMap headMap(Object toKey) {
        makeReady();
        return super.headMap(toKey);
    }

    public SortedMap tailMap(Object fromKey) {
        makeReady();
        return super.tailMap(fromKey);
    }
    
    public Object put(Object key, Object value) {
        makeDirty();
        // No comparison with the old value is made. For example, put("a", 1) twice marks the field
        // dirty both times.
        return super.put(key, value);
    }
    
    public void putAll(Map t) {
        makeDirty();
        super.putAll(t);
    }
    
    public Object remove(Object key) {
        makeDirty();
        return super.remove(key);
    }

    public void clear() {
        makeDirty();
        super.clear();
    }
    
    public Set keySet() {
        return new SetView(this, super.keySet());
    }

    public Collection values() {
        return new CollectionView(this, super.values());
    }

    public Set entrySet() {
        return new SetView(this, super.entrySet());
    }
       
    public Object writeReplace() {

        // this is a SortedMap, so TreeMap(SortedMap) is used and the copy keeps this map's
        // comparator.
        return new TreeMap(this);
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
    
    public void makeReady() { if (owner != null) owner.evict(fieldIx); }

    public void makeDirty() { if (owner != null) owner.markFieldDirty(fieldIx); }
}
