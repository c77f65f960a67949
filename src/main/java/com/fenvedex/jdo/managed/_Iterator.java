package com.fenvedex.jdo.managed;

import com.fenvedex.jdo.ManagedSysClass;

import java.util.Iterator;

/**
 * An Iterator wrapper that marks its managed owner as dirty when an
 * element is removed.
 */
public class _Iterator implements Iterator {

    /**
     * owner must implement ManagedSysClass when remove() is called. hasNext and next never touch
     * it.
     */
    private Object owner;
    private Iterator iterator;
    
    public _Iterator(Object owner, Iterator iterator) {
        this.owner    = owner;
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        return iterator.next();
    }

    /**
     * The owner is marked dirty before the underlying remove, so it stays marked even if that
     * remove throws IllegalStateException.
     */
    public void remove() {
        
        ((ManagedSysClass) owner).makeDirty();
        iterator.remove();
    }
}
