package com.fenvedex.query.cursor;

import com.fenvedex.field.value.Value;

/**
 * JoinCursor is a cursor that iterates over a multiple sub-cursors using nested loops.
 */
public class JoinCursor extends Cursor2 {

    /** The cursors used in the loop. */
    private Cursor2[] children;

    //-------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param children The cursors used in the loop.
     */
    public JoinCursor(final Cursor2[] children) {
        // children must hold at least one cursor. Index 0 is the outermost loop and the last index
        // the innermost, which advances fastest.
        this.children = children;
    }

    //-------------------------------------------------------------------------

    @Override
    public Value getHandle() {
        // Only the outermost child's handle is exposed.
        return children[0].getHandle();
    }

    //-------------------------------------------------------------------------

    @Override
    public void open() {
        // Only the outermost is opened. Inner cursors are opened when a cursor ahead of them
        // moves, and until then they must report no entries, so the first next falls back to
        // children[0].
        children[0].open();
    }

    @Override
    public boolean next() {

        final Cursor2[] children = this.children;
        final int last = children.length - 1;

        // Starting at the innermost resumes after the previous combination, e.g. from (a1, b1) b
        // moves to b2 before a moves.
        int pos = last;

Loop :  while (true) { // starts with current position

            while (children[pos].next()) { // move

                // pos is the innermost cursor, so a new combination is ready.
                if (pos+1 >= last+1) {
                    return true;
                }

                // Reset all subsequent cursors (until the end)
                // --------------------------------------------

                int p2 = pos;
                while (++p2 < last+1) {

                    // Each inner cursor is reopened to its first entry for the new outer value. An
                    // empty one sends control back to advance the cursor just before it.
                    children[p2].open();

                    if (!children[p2].next()) {
                        pos = p2-1;
                        continue Loop;
                    }
                }

                if (p2 >= last+1) { // all children fetched a first entry
                    return true;
                }
            }

            // The current cursor is exhausted, so move one loop outward; past index 0 all
            // combinations are done.
            if (--pos < 0) {
                break;
            }
        }

        return false;
    }

    //-------------------------------------------------------------------------

    @Override
    public void reset() {

        final Cursor2[] children = this.children;

        // Closes every child but the outermost, so the next call advances children[0] and reopens
        // the rest.
        for (int i=children.length; --i > 0; /* None */) { // skips the first entry
            children[i].close();
        }
    }

    @Override
    public void close() {

        final Cursor2[] children = this.children;

        // Innermost first, outermost last.
        for (int i=children.length; i-- > 0; /* None */) {
            children[i].close();
        }
    }
}
