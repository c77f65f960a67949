package com.fenvedex.index.page;

import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.index.ObjectSession;
import com.fenvedex.export.ExportVisitor;
import com.fenvedex.export.ExtentBuilder;
import com.fenvedex.storage.BlockPage;
import com.fenvedex.io.LocatedRecord;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.merge.FetchContext;

import java.io.IOException;

/**
 * Contains the data page used for objects larger than
 * the maximum "small object" block limit.
 */
public final class BlockLargeObject extends BlockPage implements PageBlock {

    /**
     * Returns true if the searched ID matches this object.
     * Does not fill in buffer length.
     */
    public boolean findById(long objectId) {
        // Content starts at offset 16; its first packed long is the object ID, 0 for a class
        // entry.
        position = 16;
        return readPackedLong() == objectId;
    }

    /**
     * Does nothing - the page holds a single entry.
     */
    public void clearSlot() {}
    
    /**
     * Returns true if the given <tt>classId</tt> is the class of the
     * current object.
     * Does not fill in buffer length.
     */
    public boolean findByClass(int classId) {
        position = 16;
        // A class entry holds ID 0 followed by an int class ID.
        return readPackedLong() == 0L && readInt() == classId;
    }

    /**
     * Writes the given data as the page content.
     */
    public void insertData(
        byte[] data, int start, int length, BlockManager mgr) {
        writeBytes(data, start, length);
        clearChildren();
    }
    
    /**
     * Replaces the page content with the given data.
     */
    public boolean updateData(byte[] data, int start, int newLength,
            BlockManager mgr) {
        // This always fits, so the object stays on this page even if newLength would now fit a
        // shared page.
        insertData(data, start, newLength, mgr);
        return true;
    }
    
    /**
     * Frees this page.
     */
    public void removeData(BlockManager mgr) {
        // Frees the whole page, since it holds only this entry.
        pageFile.releasePage(this);
        clearChildren();
    }
    
    /**
     * Loads into the given buffer.
     */
    public void loadInto(LocatedRecord buffer) {
        byte[] data = readBytes2();
        buffer.useBuffer(data);
        // tag is the byte count from the buffer position to the end of the data.
        buffer.tag = data.length - buffer.position;
        clearChildren();
    }

    /**
     * Returns this object as a readable packed buffer instance.
     */
    public PackedBuffer asReadable() {
        // The page store's shared buffer is reused; each call here replaces its content.
        PackedBuffer buffer = pageFile.stats;
        buffer.useBuffer(readBytes2());
        return buffer;
    }
    
    /**
     * Does nothing - only one subobject.
     */
    public void saveSlot() {}
    
    /**
     * Does nothing - only one subobject.
     */
    public void restoreSlot() {}

    public void collectIds(ExtentBuilder builder) throws IOException {
        position = 16;
        long classId = readPackedLong();
        // Class entries are skipped.
        if (classId == 0) {
            return;
        }
        int recId = readTagged();
        if (HandleRegistry.isDynamicId(recId) &&
            (recId & 0xf) == 0) {
            builder.addObject(recId, classId, pageNumber);
        }
    }

    public void writeObjects(HandleRegistry registry,
                             FetchContext context) throws IOException {
        PackedBuffer buffer = asReadable();
        long oid = buffer.readPackedLong();
        // ID 0 marks a class entry, which is not written.
        if (oid != 0L) {
            registry.getHandleById(buffer.readTagged()).readRecord(oid, buffer, true, context);
        }
    }

    public void processObjects(ExportVisitor vis, HandleRegistry registry) {
        PackedBuffer buffer = asReadable();
        long oid = buffer.readPackedLong();
        if (oid == 0L) {
            return;
        }
        registry.getHandleById(buffer.readTagged()).visitRecord(oid, buffer, vis);
    }

    public void collectObjects(ObjectSession session) {
        session.deleteRecordAt(asReadable());
    }

}
