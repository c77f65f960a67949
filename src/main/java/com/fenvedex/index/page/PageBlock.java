package com.fenvedex.index.page;

import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.index.ObjectSession;
import com.fenvedex.export.ExportVisitor;
import com.fenvedex.export.ExtentBuilder;
import com.fenvedex.io.LocatedRecord;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.merge.FetchContext;

import java.io.IOException;

/**
 * Operations supported by all kinds of data blocks
 * managed by the {@link BlockManager}.
 */
public interface PageBlock
{

    /**
     * Returns true if the searched ID matches this object.
     */
    boolean findById(long objectId);

    /**
     * Points the current slot at the end of the used space.
     */
    void clearSlot();

    /**
     * Returns true if the given <tt>classId</tt> is the class of the
     * current object.
     */
    boolean findByClass(int classId);

    /**
     * Inserts new object data.
     */
    void insertData(
        byte[] data, int start, int length, BlockManager mgr);

    /**
     * Updates object with new object data.
     * Returns false if the new data does not fit.
     */
    boolean updateData(byte[] data, int start, int newLength,
            BlockManager mgr);

    /**
     * Removes the current object data.
     */
    void removeData(BlockManager mgr);

    /**
     * Loads into the given buffer.
     */
    void loadInto(LocatedRecord buffer);

    /**
     * Returns this object as a readable packed buffer instance.
     */
    PackedBuffer asReadable();

    /**
     * Saves the current slot for later use.
     */
    void saveSlot();
    /**
     * Restores the saved slot.
     */
    void restoreSlot();

    /**
     * Adds the dynamic IDs of object entries to the builder; class entries are skipped.
     */
    void collectIds(ExtentBuilder builder) throws IOException;

    /**
     * Writes each object entry through the handle for its tagged ID; entries with ID 0 are
     * skipped.
     */
    void writeObjects(HandleRegistry registry,
                      FetchContext context) throws IOException;

    /**
     * Passes each object entry to the visitor; entries with ID 0 are skipped.
     */
    void processObjects(ExportVisitor vis, HandleRegistry registry);

    /**
     * Passes the block's entries to session.deleteRecordAt.
     */
    void collectObjects(ObjectSession session);
}
