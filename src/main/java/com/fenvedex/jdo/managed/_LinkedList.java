/*
 * A LinkedList that reports its use to its owning CacheEntry. Reads and lookups call makeReady,
 * and each overridden add, set and remove variant calls makeDirty before delegating. Iteration
 * through iterator() reaches listIterator(int), which calls makeReady once and returns an
 * anonymous ListIterator. That iterator's remove, set and add call makeDirty before acting on the
 * real iterator, so changes made while walking the list still mark the field. Serialization writes
 * a plain LinkedList copy.
 */
package com.fenvedex.jdo.managed;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.jdo.ManagedSysClass;

import java.util.Collection;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A LinkedList that is used for managed LinkedLists.
 */
public class _LinkedList extends LinkedList implements ManagedSysClass {

    private CacheEntry owner;
    private int fieldIx;

    public _LinkedList() {
        super();
    }

    @SuppressWarnings("unchecked")
    public _LinkedList(Collection c) {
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
	
    public Object getFirst() {
        makeReady();
        return super.getFirst();
    }

    public Object getLast() {
        makeReady();
        return super.getLast();
    }

	public int indexOf(Object o) {
	    makeReady();
        return super.indexOf(o);
    }
    
	public int lastIndexOf(Object o) {
	    makeReady();
        return super.lastIndexOf(o);
    }

	public Object clone() {
	    makeReady();
        return super.clone();
    }

	public boolean equals(Object o) {
	    // equals refreshes the argument through ObjectSession and does not call makeReady on this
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

	public boolean add(Object o) {
        makeDirty();
        return super.add(o);
    }

	public void add(int index, Object element) {
        makeDirty();
        super.add(index, element);
    }
	
    public void addFirst(Object o) {
        makeDirty();
        super.addFirst(o);
    }

    public void addLast(Object o) {
        makeDirty();
        super.addLast(o);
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
    
    public Object removeFirst() {
        // On an empty list this marks the field dirty first, then LinkedList throws
        // NoSuchElementException.
        makeDirty();
        return super.removeFirst();
    }

    public Object removeLast() {
        makeDirty();
        return super.removeLast();
    }
    
    public void clear() {
        makeDirty();
        super.clear();
    }

	public ListIterator listIterator(int index) {
        
        makeReady();
        // The index must be in 0..size. For example, listIterator(5) on a three-element list
        // throws, but only after makeReady has already run.
        final ListIterator realItr = super.listIterator(index);
        return new ListIterator() {

            public boolean hasNext() {
                return realItr.hasNext();
            }

            public Object next() {
                // Moving through the list calls no hook; only the creation of the iterator called
                // makeReady.
                return realItr.next();
            }

            public boolean hasPrevious() {
                return realItr.hasPrevious();
            }

            public Object previous() {
                return realItr.previous();
            }

            public int nextIndex() {
                return realItr.nextIndex();
            }

            public int previousIndex() {
                return realItr.previousIndex();
            }

            public void remove() {
                // ListIterator declares no makeDirty, so this call goes to the enclosing list's
                // method and marks the list's field.
                makeDirty();
                realItr.remove();
            }

            public void set(Object o) {
                makeDirty();
                realItr.set(o);
            }

            public void add(Object o) {
                makeDirty();
                realItr.add(o);
            }
        };
    }
    
    public Object writeReplace() {

        // Serialization writes a plain LinkedList copy, so the owner link and field index are not
        // written.
        return new LinkedList(this);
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
