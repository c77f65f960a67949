package com.fenvedex.merge;

import com.fenvedex.io.Locatable;

// A cursor that encounters locations in sorted order
public interface SortedCursor extends Locatable, Comparable {

    boolean hasNext();

    /**
     * MergeCombiner treats a negative result as the end of the cursor.
     */
    long next();

    void advance();

}
