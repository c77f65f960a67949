package com.fenvedex.query.cursor;

import com.fenvedex.io.Locatable;
import com.fenvedex.merge.SortedCursor;
import com.fenvedex.io.merge.SortedCursorSource;
import com.fenvedex.query.QueryVariable;
import com.fenvedex.query.source.ResultSource;

/**
 * A query cursor that iterates over the object IDs supplied by a result source.
 */
public class IndexCursor extends BaseCursor implements Locatable {

    /** The source of the index cursor. */
    private ResultSource indexSource;

    /** The parent cursor source (obtained when the cursor is opened). */
    private SortedCursorSource indexCursor;

    /** The cursor used to iterate over the objects in the result set. */
    private SortedCursor entry;

    /** The current object ID associated with the cursor's position. */
    private long oid;

    //-------------------------------------------------------------------------

    public IndexCursor(final QueryVariable context0, final ResultSource indexSource) {
        super(context0);
        this.indexSource = indexSource;
    }

    //-------------------------------------------------------------------------

    public void open() {
        // Each open releases any cursor still open, then collects the source again and opens a
        // fresh cursor over it.
        close();
        indexCursor = indexSource.collect();
        entry = indexCursor.openCursor();
    }

    protected Locatable fetchNext() {
        // The cursor itself is returned as the entry, so validate reads the current oid through
        // getPosition with no per-entry object. A negative oid marks the end, and a null entry
        // (before open or after close) yields nothing.
        return (this.entry != null && (oid = entry.next()) >= 0)? this : null;
    }

    @Override
    public void close() {
        // The null check makes a second close, or a close before open, do nothing. advance runs
        // before the source is released.
        if (entry != null) {
            entry.advance();
            indexCursor.release();
            entry = null;
        }
    }

    //-------------------------------------------------------------------------

    // Locatable Interface
    // -------------------

    public final long getPosition() {
        return oid;
    }

    /**
     * Entries carry no size; setPosition and setSize are ignored.
     */
    public final int getSize() {
        return 0;
    }

    public final void setPosition(long pos) {
        // Does nothing
    }

    public final void setSize(int size) {
        // Does nothing
    }
}
