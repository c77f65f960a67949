/*
 * Yields no entries: count is 0 and fetchNext leaves current at its default null, so hasNext
 * returns false and nextEntry throws NoSuchElementException; copy returns another empty instance.
 */
package com.fenvedex.result;

public class EmptyIterator extends ResultIterator {

    /*--------------------------------------------------------------------------
    | Constructors
    --------------------------------------------------------------------------*/

    public EmptyIterator() {
        count = 0;
    }

    /*--------------------------------------------------------------------------
    | Operations
    --------------------------------------------------------------------------*/

    public ResultIterator copy() {

        return new EmptyIterator();
    }

    protected void fetchNext() {

        // no entries to fetch
    }
}
