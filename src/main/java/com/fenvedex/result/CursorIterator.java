/*
 * Walks a SortedCursor taken from a MergeSource and returns the cursor object itself, cast to
 * Location, as every entry. The count is the source size cast to int. copy opens a fresh cursor on
 * the same source, and close advances the cursor before releasing the source.
 */
package com.fenvedex.result;

import com.fenvedex.io.Location;
import com.fenvedex.io.merge.MergeSource;
import com.fenvedex.merge.SortedCursor;

public final class CursorIterator extends ResultIterator {

    private MergeSource source;
    private SortedCursor cursor;

    /*--------------------------------------------------------------------------
     | Constructors
     --------------------------------------------------------------------------*/

    public CursorIterator(MergeSource source) {

        this.source = source;
        count = (int)source.size();
        cursor = source.cursor();
    }

    /*--------------------------------------------------------------------------
     | Operations
     --------------------------------------------------------------------------*/

    public ResultIterator copy() {

        return new CursorIterator(source);
    }

    protected void fetchNext() {

        // A result of zero or less from next() ends the iteration.
        if (cursor.next() > 0) current = (Location)cursor;
        else current = null; // all done
    }

    public void skipCurrent() {

        cursor.advance();
    }

    public void close() {

        cursor.advance();
        source.release();
    }
}
