/*
 * A Hashtable that reports its use to its owning CacheEntry. Reads call makeReady before
 * delegating, including keys, elements, rehash, toString and hashCode. put, putAll, remove and
 * clear call makeDirty before delegating. keySet, values and entrySet come back wrapped in SetView
 * or CollectionView around this table. Serialization writes a plain Hashtable copy, and both hooks
 * do nothing while owner is null.
 */
package com.fenvedex.jdo.managed;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.jdo.ManagedSysClass;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * A Hashtable that is used for managed Hashtables.
 */
public class _Hashtable extends Hashtable implements ManagedSysClass {

    private CacheEntry owner;
    private int fieldIx;

    public _Hashtable() {
        super();
    }

    @SuppressWarnings("unchecked")
    public _Hashtable(Map t) {
        super(t);
    }

    public _Hashtable(int initialCapacity, float loadFactor) {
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

	public boolean contains(Object value) {
        // In Hashtable, contains tests values, not keys, just as containsValue does.
        makeReady();
	    return super.contains(value);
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

    public Enumeration keys() {
        makeReady();
        // makeReady runs once, when the Enumeration is made, not as it is walked.
        return super.keys();
    }

    public Enumeration elements() {
        makeReady();
        return super.elements();
    }
	
	public void rehash() {
        // rehash keeps the same mappings, so it counts as a read and calls makeReady rather than
        // makeDirty.
        makeReady();
        super.rehash();
    }
	
	public String toString() {
        makeReady();
        return super.toString();
    }
	
	public int hashCode() {
        makeReady();
        return super.hashCode();
    }
	
	public boolean equals(Object o) {
	    makeReady();
	    // Unlike the other managed collections, equals here both calls makeReady on this table and
	    // refreshes the argument.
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
        return new SetView(this, super.keySet());
    }

	public Collection values() {
        return new CollectionView(this, super.values());
    }

	public Set entrySet() {
        return new SetView(this, super.entrySet());
    }
	
    public Object writeReplace() {

        // Serialization writes this plain Hashtable copy in place of the managed table.
        return new Hashtable(this);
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
