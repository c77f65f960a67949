/*
 * Reports each access of a managed Vector field to the CacheEntry that owns it and otherwise
 * behaves as a plain Vector. Read methods call makeReady, which passes fieldIx to owner.evict
 * before delegating to Vector, and mutating methods call makeDirty, which passes it to
 * owner.markFieldDirty. Both hooks do nothing until setOwner gives an owner, so a new instance can
 * be filled freely. writeReplace gives serialization a plain Vector, so the owner link is not
 * written.
 */
package com.fenvedex.jdo.managed;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.jdo.ManagedSysClass;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * A Vector that is used for managed Vectors.
 */
public class _Vector extends Vector implements ManagedSysClass {

    /**
     * owner stays null until setOwner. While it is null, makeReady and makeDirty do nothing, and
     * the vector acts as a plain Vector.
     */
    private CacheEntry owner;
    /**
     * Field index handed to owner.evict and owner.markFieldDirty; it stays 0 until setFieldIx is
     * called.
     */
    private int fieldIx;

    public _Vector(int initialCapacity) {
        super(initialCapacity);
    }

    @SuppressWarnings("unchecked")
    public _Vector(Collection c) {
        // owner is still null here, so any hook that runs while the collection is copied does
        // nothing.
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

    public Object elementAt(int index) {
        makeReady();
        return super.elementAt(index);
    }

    public Object firstElement() {
        makeReady();
        return super.firstElement();
    }

    public Object lastElement() {
        makeReady();
        return super.lastElement();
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
        // equals refreshes the argument through ObjectSession and does not call makeReady on this
        // vector.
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

    /**
     * Every mutator calls makeDirty before delegating, so the field is marked dirty even when the
     * call changes nothing or throws; for example, removeElement of an absent element returns
     * false but still marks it.
     */
    public boolean add(Object o) {
        makeDirty();
        return super.add(o);
    }

    public void add(int index, Object element) {
        makeDirty();
        super.add(index, element);
    }

    public void addElement(Object obj) {
        makeDirty();
        super.addElement(obj);
    }

    public void insertElementAt(Object obj, int index) {
        makeDirty();
        super.insertElementAt(obj, index);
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

    public void setElementAt(Object obj, int index) {
        makeDirty();
        super.setElementAt(obj, index);
    }

    public Object remove(int index) {
        makeDirty();
        return super.remove(index);
    }

    public void removeElementAt(int index) {
        makeDirty();
        super.removeElementAt(index);
    }

    public boolean removeElement(Object obj) {
        makeDirty();
        return super.removeElement(obj);
    }

    public boolean removeAll(Collection c) {
        makeDirty();
        return super.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        makeDirty();
        return super.retainAll(c);
    }

    /**
     * removeRange is protected, so only Vector itself, subclasses or package code can reach it;
     * the hook still marks the field dirty first.
     */
    protected void removeRange(int fromIndex, int toIndex) {
        makeDirty();
        super.removeRange(fromIndex, toIndex);
    }

    public void removeAllElements() {
        makeDirty();
        super.removeAllElements();
    }

    public void clear() {
        makeDirty();
        super.clear();
    }

    /**
     * makeReady runs once, when the iterator is created; unlike _TreeSet, the Vector iterator is
     * returned without a wrapper, so later next calls on it run no hook of their own.
     */
    public Iterator iterator() {
        makeReady();
        return super.iterator();
    }

    public Object writeReplace() {

        // Serializes as a plain Vector copy without owner or fieldIx.
        return new Vector(this);
    }

    // Implementation of ManagedSysClass methods

    public void setOwner(CacheEntry owner) {
        // After this call, every hooked read or write of the vector reaches the given entry for
        // field fieldIx.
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
