/*
 * A HashMap that reports its use to its owning CacheEntry. Lookups and size checks call makeReady,
 * and put, putAll, remove and clear call makeDirty before delegating. keySet, values and entrySet
 * do not call the hooks themselves. Instead they return SetView or CollectionView wrappers around
 * this map, which refresh it through ObjectSession and send iterator removals back to makeDirty.
 */
package com.fenvedex.jdo.managed;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.jdo.ManagedSysClass;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A Map that is used for managed HashMaps.
 */
public class _HashMap extends HashMap implements ManagedSysClass {

    private CacheEntry owner;
    private int fieldIx;

    public _HashMap() {
        super();
    }

    @SuppressWarnings("unchecked")
    public _HashMap(Map t) {
        super(t);
    }

    public _HashMap(int initialCapacity, float loadFactor) {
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

	public Object get(Object key) {
	    makeReady();
        return super.get(key);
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
	    // equals refreshes the argument through ObjectSession instead of calling makeReady on this
	    // map.
	    ObjectSession.refreshStatic(o);
	    return super.equals(o);
    }

	public Object put(Object key, Object value) {
        makeDirty();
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
        // The view wraps the live HashMap key set, so removals through it change this map.
        return new SetView(this, super.keySet());
    }

	public Collection values() {
        return new CollectionView(this, super.values());
    }

	public Set entrySet() {
        return new SetView(this, super.entrySet());
    }
	
    public Object writeReplace() {

        // Serialization writes a plain HashMap copy, so the owner link and field index are left
        // behind.
        return new HashMap(this);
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
     * The owner is null after every constructor, so both hooks do nothing until setOwner is
     * called.
     */
    public void makeReady() { if (owner != null) owner.evict(fieldIx); }

    public void makeDirty() { if (owner != null) owner.markFieldDirty(fieldIx); }    
	
}
