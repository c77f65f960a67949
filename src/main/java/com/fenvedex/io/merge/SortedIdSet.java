package com.fenvedex.io.merge;

import com.fenvedex.merge.SortedCursor;

/**
 * A set of object IDs that is read in ascending order.
 */
public interface SortedIdSet {

    SortedCursor cursor();

    long size();
}
