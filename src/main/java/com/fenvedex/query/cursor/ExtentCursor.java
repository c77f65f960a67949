package com.fenvedex.query.cursor;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.result.ResultIterator;
import com.fenvedex.io.Locatable;
import com.fenvedex.query.QueryVariable;

/**
 * A cursor that iterates over all of the entries of a specific entity class extent.
 */
public class ExtentCursor extends BaseCursor {

    /** The object session context. */
    private ObjectSession context2;

    /** The name of the class whose extent is iterated. */
    private String className;

    /** A flag determining if instances of subclasses should also be included in the results. */
    private boolean includeSubclasses;

    /** The entry iterator (initialized when the cursor is opened). */
    private ResultIterator iterator;

    //-------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param context The variable context.
     * @param name The name of the class.
     * @param withChildren True if all children of the class should also be included in the query results.
     * @param context2 The object session context.
     */
    public ExtentCursor(final QueryVariable context, final String name, final boolean withChildren, final ObjectSession context2) {
        super(context);

        this.className = name;
        this.includeSubclasses = withChildren;
        this.context2 = context2;
    }

    //-------------------------------------------------------------------------

    @Override
    public void open() {
        // Each open builds a new iterator, so reopening, as JoinCursor does for inner cursors,
        // restarts from the first entry.
        iterator = context2.getStore().openQuery(className, this.includeSubclasses);
    }

    @Override
    protected Locatable fetchNext() {

        ResultIterator iterator = this.iterator;
        // Before open or after close the iterator is null and the cursor reports no entries rather
        // than failing. JoinCursor's first next relies on this.
        if (iterator != null && iterator.hasNext()) {
            return iterator.nextEntry();
        }

        return null;
    }

    @Override
    public void close() {
        // Dropping the reference is the only cleanup; a later open starts over.
        iterator = null;
    }
}
