package com.fenvedex.jdo.managed;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.jdo.ManagedSysClass;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A Set that is used for managed TreeSets.
 */
public class _TreeSet extends TreeSet implements ManagedSysClass {

    /**
     * owner stays null until setOwner. While it is null, makeReady and makeDirty do nothing, and
     * the set acts as a plain TreeSet.
     */
    private CacheEntry owner;
    private int fieldIx;

    @SuppressWarnings("unchecked")
    public _TreeSet(Comparator c) {
        super(c);
    }

    @SuppressWarnings("unchecked")
    public _TreeSet(SortedSet s) {
        // Keeps the ordering of s, where the Collection constructor would use natural ordering.
        super(s);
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

    public Object first() {
        makeReady();
        return super.first();
    }

    public Object last() {
        makeReady();
        return super.last();
    }

    public SortedSet subSet(Object fromElement, Object toElement) {
        // Returns TreeSet's own range views. makeReady runs only when the view is created.
        makeReady();
        return super.subSet(fromElement, toElement);
    }

    public SortedSet headSet(Object toElement) {
        makeReady();
        return super.headSet(toElement);
    }

    public SortedSet tailSet(Object fromElement) {
        makeReady();
        return super.tailSet(fromElement);
    }

    public Object clone() {
        makeReady();
        return super.clone();
    }

    public boolean equals(Object o) {
        // equals refreshes the argument through ObjectSession and does not call makeReady on this
        // set.
        ObjectSession.refreshStatic(o);
        return super.equals(o);
    }

    public boolean add(Object e) {
        makeDirty();
        return super.add(e);
    }

    public boolean addAll(Collection c) {
        // TreeSet may fill an empty set directly without calling add.
        makeDirty();
        return super.addAll(c);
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
        // The _Iterator wrapper marks the set dirty on remove.
        ObjectSession.refreshStatic(this);
        return new _Iterator(this, super.iterator());
    }

    public Object writeReplace() {

        // new TreeSet(this) resolves to the SortedSet constructor, so the serialized copy keeps
        // this set's comparator.
        return new TreeSet((SortedSet) this);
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
