package com.fenvedex.io.merge;

import com.fenvedex.merge.CursorSource;

/**
 * A collector of object IDs that is merged with other sources through its cursor.
 */
public interface MergeSource extends SortedIdSet, KeySet, CursorSource {

    void add(long id);

    void release();
}
