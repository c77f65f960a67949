/*
 * An ArrayList that reports its use to the CacheEntry owning it as a persistent field. Read and
 * query methods call makeReady before delegating, and makeReady passes fieldIx to the owner's
 * evict. Mutating methods call makeDirty, which passes fieldIx to markFieldDirty. Both calls do
 * nothing until setOwner supplies a non-null owner, so a newly built list acts as a plain
 * ArrayList. fieldIx starts at 0, so setFieldIx is needed for any other field to be reported.
 */
package com.fenvedex.jdo.managed;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.jdo.ManagedSysClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * An ArrayList that is used for managed ArrayLists.
 */
public class _ArrayList extends ArrayList implements ManagedSysClass {

    private CacheEntry owner;
    private int fieldIx;

    public _ArrayList() {
        super();
    }

    public _ArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    @SuppressWarnings("unchecked")
    public _ArrayList(Collection c) {
        super(c);
    }


    
	public int size() {
	    makeReady();
		return super.size();
	}

	public boolean isEmpty() {
	    makeReady();
        return super.isEmpty();
    }
    
    public Object get(int index) {
	    makeReady();
        return super.get(index);
    }

	public int indexOf(Object elem) {
	    makeReady();
        return super.indexOf(elem);
    }
    
	public int lastIndexOf(Object elem) {
	    makeReady();
        return super.lastIndexOf(elem);
    }

	public Object clone() {
	    makeReady();
        return super.clone();
    }
	
	public boolean equals(Object o) {
	    
	    // equals refreshes the argument through ObjectSession; it does not call makeReady on this
	    // list.
	    ObjectSession.refreshStatic(o); 
	    return super.equals(o);
    }

    public Object[] toArray() {
        makeReady();
        return super.toArray();
    }

    public Object[] toArray(Object a[]) {
        makeReady();
        return super.toArray(a);
    }
    
	public void trimToSize() {
        makeReady();
        super.trimToSize();
    }
    
	public void ensureCapacity(int minCapacity) {
        makeReady();
        super.ensureCapacity(minCapacity);
    }
	
	public boolean add(Object o) {
        // makeDirty runs before the change, so the owner is told even when the super call then
        // throws. For example, add(5, x) on a three-element list marks the field, then fails with
        // IndexOutOfBoundsException.
        makeDirty();
        return super.add(o);
    }

	public void add(int index, Object element) {
        makeDirty();
        super.add(index, element);
    }

	public boolean addAll(Collection c) {
        makeDirty();
        return super.addAll(c);
    }
	
	public boolean addAll(int index, Collection c) {
        makeDirty();
        return super.addAll(index, c);
    }
    
    public Object set(int index, Object element) {
        makeDirty();
        return super.set(index, element);
    }

    public Object remove(int index) {
        makeDirty();
        return super.remove(index);
    }

    public boolean remove(Object o) {
        makeDirty();
        return super.remove(o);
    }

    public boolean removeAll(Collection c) {
        makeDirty();
        return super.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        makeDirty();
        return super.retainAll(c);
    }
    
	protected void removeRange(int fromIndex, int toIndex) {
        makeDirty();
        super.removeRange(fromIndex, toIndex);
    }

    public void clear() {
        makeDirty();
        super.clear();
    }

	public Iterator iterator() {
	    // makeReady runs once here, when the iterator is created, not on each step.
	    makeReady();
        return super.iterator();
    }
	
    public Object writeReplace() {

        // Serialization writes this plain ArrayList copy in place of the object, so the owner link
        // and field index are not written.
        return new ArrayList(this);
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
     * A null owner means the list is not attached, and both hooks then skip the cache entry.
     */
    public void makeReady() { if (owner != null) owner.evict(fieldIx); }

    public void makeDirty() { if (owner != null) owner.markFieldDirty(fieldIx); }
}
