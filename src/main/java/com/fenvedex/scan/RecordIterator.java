package com.fenvedex.scan;

import com.fenvedex.index.IndexedClass;
import com.fenvedex.index.ObjectSession;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.result.BufferedIterator;

/**
 * Sequential iterator of all objects related to specified class.
 * <p>
 * Iterates over one page at a time.
 * 
 */
public final class RecordIterator extends BufferedIterator {

    /** The database */
    private ObjectSession database;

    /** The next node position */
    private int position;

    /**
     * Creates from-object-ID sequential iterator.
     * @param database The database
     * @param ixclass The iterated index
     */
    public RecordIterator(ObjectSession database, IndexedClass ixclass) {

        this.database = database;

        /* open the first page */
        TreeNode root = (TreeNode) ixclass.getPage().getRoot();
        PackedBuffer buf = buffer;
        // The buffer holds exactly one page.
        buf.bytes = new byte[database.getStorage2().getPageSize()];
        bufferLimit = root.readInto(buf.bytes);
        // nextPosition() gives the next page in the chain, and 0 marks the end.
        position = root.nextPosition();

        long count = ixclass.getCount();
        // The count is kept only when it fits in an int.
        if (count < Integer.MAX_VALUE) {
            this.count = (int) count;
        }

        /* clear the cache */
        this.database.getStorage2().clearCache();
    }

    /**
     * @return True on success
     */
    protected boolean hasMoreChunks() {
        // The loop skips nodes with no data until it finds one with data or reaches the end of the
        // chain.
        while (true) {

            /* abort on no more data */
            if (position == 0) {
                return false;
            }

            /* open the next node */
            synchronized (database) {
                // The page is read under the database lock.
                TreeNode node = (TreeNode) database.getStorage2().getCachedPage(position);
                bufferLimit = node.readInto(buffer.bytes);
                position = node.nextPosition();
            }

            /* stop at a non empty node */
            if (bufferLimit != 0) {
                database.getStorage2().clearCache();
                // Reading restarts at the beginning of the refilled buffer.
                buffer.position = 0;
                break;
            }
        }
        return true;
    }
}
