package com.fenvedex.query.cursor;

import com.fenvedex.field.value.Value;

/**
 * Base class of all query cursors.
 */
public abstract class Cursor2 {

    /**
     * Returns a handle to an internal value object in this cursor.
     * The value is updated when the cursor moves to the next position.
     *
     * @return The handle.
     */
    public abstract Value getHandle();

    /**
     * Open this cursor.
     * This method is called before iterating the cursor (also to restart nested cursors).
     */
    public abstract void open();

    /**
     * Move the cursor position to the next entry.
     *
     * @return True if the new cursor position was fetched successfully, false if the cursor has reached its end.
     */
    public abstract boolean next();

    /**
     * Reset this cursor.
     */
    public void reset() {}

    /**
     * Close this cursor and release its resources.
     */
    public void close() {}
}
