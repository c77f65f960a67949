package com.fenvedex.io.merge;

import com.fenvedex.merge.SortedCursor;

/**
 * A source that opens a cursor and is released when the cursor is done.
 */
public interface SortedCursorSource {

    SortedCursor openCursor();

    void release();
}
