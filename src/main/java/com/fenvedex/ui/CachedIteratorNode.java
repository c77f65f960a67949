/*
 * Presents the elements of an iterator as tree children, fetching each one on demand by index and
 * caching the nodes it builds. getChildAt looks in a soft-referenced map first. On a miss,
 * fetchChild advances the shared iterator to the requested index, and NodeFactory wraps the
 * element, or any error thrown, before it is stored. Subclasses supply fetchNext and
 * getChildCount; refresh calls fetchNext and then empties the cache.
 */
package com.fenvedex.ui;

import java.lang.ref.SoftReference;
import java.util.Iterator;

public abstract class CachedIteratorNode extends DataTreeNode {

    /**
     * Shared cursor that fetchChild consumes forward; position records how far it has been read.
     */
    protected Iterator iterator;

    /**
     * Index of the element the next iterator.next() returns, for example 8 right after element 7
     * was read.
     */
    protected int position;

    /**
     * Held softly so the garbage collector may drop every cached child under memory pressure;
     * getChildAt then starts a new map.
     */
    private SoftReference cache =
        new SoftReference(new IntObjectMap(101, 0.5f));

    protected CachedIteratorNode(BasePanel panel, Object o) {
        super(panel, o);
    }


    protected abstract void fetchNext();


    @Override
    public final ItemKind getKind() { return ItemKind.MULTI; }


    @Override
    public boolean hasObject(boolean root) {
        return false;
    }


    @Override
    boolean isChildEditable(int index) {
        return false;
    }

    @Override
    boolean canDeleteChild(DataTreeNode child,
                                  int index) {
        return true;
    }


    @Override
    public final DataTreeNode getChildAt(int index) {
        IntObjectMap map = (IntObjectMap)cache.get();
        if (map != null) {
            DataTreeNode child = (DataTreeNode)map.get(index);
            if (child != null)
                return child;
        } else {
            map = new IntObjectMap(101, 0.5f);
            cache = new SoftReference(map);
        }


        Object obj;
        try {
            // Any failure, including an Error, becomes the child object itself, so the tree shows
            // the exception instead of aborting the expansion.
            obj = fetchChild(index);
        } catch (Throwable error) {
            error.printStackTrace();
            obj = error;
        }

        DataTreeNode child = NodeFactory.create(obj,
                                                getChildClass(index),
                                                this,
                                                index);
        map.put(index, child);
        return child;
    }


    final Object fetchChild(int index) {
        int size = getChildCount();
        if (index >= size) return null;

        // An iterator cannot move back, so an index behind position calls fetchNext first; the
        // skip count below then uses whatever position holds afterwards.
        if (index < position) // fetch is necessary
            fetchNext();
        // Example: with position 3 and index 7, elements 3 to 6 are skipped, next() below returns
        // element 7, and position becomes 8.
        if (index != position)  // skip to the requested element
            for (int i = index - position; i-- > 0; )
                iterator.next();

        position = index + 1;

        Object obj;
        // An exhausted iterator yields a placeholder string rather than throwing
        // NoSuchElementException.
        if (iterator.hasNext())
            obj = iterator.next();
        else
            obj = "Missing Object...";

        return obj;
    }


    @Override
    public final void refresh() {
        fetchNext();
        IntObjectMap map = (IntObjectMap)cache.get();
        if (map != null) {
            map.clear();
        }
    }


    @Override
    public final String toString() {
        return "[size = " + getChildCount() + "]";
    }

}
