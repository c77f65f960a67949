package com.fenvedex.io.merge;

import com.fenvedex.merge.SortedCursor;

/**
 * A set of object IDs, optionally with the page hint of each ID.
 */
public class ObjectIdSet extends MergeBuffer {

    public ObjectIdSet(boolean sort, boolean withPages) {

        super(sort, withPages);
    }

    public boolean isEmpty() {

        return size() == 0;
    }

    public void addEntry(long id, int pageHint) {

        put(id, pageHint);
    }

    /**
     * Adds the current entry of the cursor and all the entries after it.
     */
    public void addAll(SortedCursor cursor) {

        do {

            put(cursor.getPosition(), cursor.getSize());
        } while (cursor.next() >= 0);
    }
}
