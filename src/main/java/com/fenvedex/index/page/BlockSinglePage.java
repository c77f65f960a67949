package com.fenvedex.index.page;

import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.index.ObjectSession;
import com.fenvedex.export.ExportVisitor;
import com.fenvedex.export.ExtentBuilder;
import com.fenvedex.storage.Page;
import com.fenvedex.io.LocatedRecord;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.merge.FetchContext;

import java.io.IOException;

/**
 * Block page holding several length-prefixed data entries,
 * ordered by ID.
 */
public final class BlockSinglePage extends Page implements PageBlock {

    /**
     * Start and end offsets of the entry found by the last findById or findByClass.
     */
    private int slotStart, slotEnd;
    /**
     * Holds one saved slot only; a second saveSlot overwrites it.
     */
    private int savedPos, savedSlotStart, savedSlotEnd;
    /**
     * Used bytes at the last load or rebalance; rebalanceBlocks reads this as the free space
     * registered in the tree.
     */
    private int lastEnd;
    private boolean registered;
    
    
    //----------------------------- Construction --------------------------//

    protected void format() {
        super.format();
        // entries start after the block header
        usedBytes = 6;
        // A lastEnd equal to the page size makes the registered free space 0, so rebalanceBlocks
        // has no old tree entry to delete.
        lastEnd = getPageSize();
        registered = false;
    }

    protected void loadUsedBytes() {
        super.loadUsedBytes();
        // A loaded page is taken as registered in the tree with its current free space.
        lastEnd = usedBytes;
        registered = false;
    }

    //---------------------------- implementation -----------------------//

    /**
     * Returns true if the searched ID matches this object.
     * Updates the current slot start and end positions.
     */
    public boolean findById(long objectId) {
        // Entries start after the 6-byte header. Each begins with a signed short total length, so
        // pos plus that length reaches the next entry.
        int pos = 6, next = pos;
        final int last = usedBytes;
        while (pos < last) {
            position = pos;
            next = pos + readSignedShort();
            long id;
            // IDs ascend, so the scan stops at the first ID not below the searched one, and the
            // slot marks where that ID is or belongs.
            if ((id = readPackedLong()) >= objectId) {
                slotStart = pos;
                slotEnd = next;
                return id == objectId;
            }
            pos = next;
        }
        // Past all entries, the slot is the end of the used bytes, which is where appending
        // happens; on an empty page both offsets are 6.
        slotStart = pos;
        slotEnd = next;
        return false;
    }
    
    public void clearSlot() {
        slotStart = usedBytes;
    }

    /**
     * Returns true if the given <tt>classId</tt> is the same
     * class as is stores in the object data.
     * Returns false in all other cases, including when an object
     * entry is reached first.
     * Updates the current slot start and end positions.
     */
    public boolean findByClass(int classId) {
        // Class entries (ID 0) come first, ordered by class ID. The scan stops at the first object
        // entry, and the slot then marks that entry.
        int pos = 6, next = pos;
        final int last = usedBytes;
        while (pos < last) {
            position = pos;
            next = pos + readSignedShort();
            long oid = readPackedLong();
            if (oid != 0) {
                // so this is really an object!
                break;
            }
            int id;
            if ((id = readInt()) >= classId) {
                slotStart = pos;
                slotEnd = next;
                return id == classId;
            }
            pos = next;
        }
        slotStart = pos;
        slotEnd = next;
        return false;
    }

    /**
     * Inserts new object data at the current slot,
     * prefixed by the total entry length.
     */
    public void insertData(
        byte[] data, int start, int length, BlockManager mgr) {
        // insert the total data length
        int totalLen = tagSize(length);
        // There is no room check here; callers pick a page with room through allocateBlock's
        // maxPos.
        position = slotStart;
        insertBytes(position, totalLen);
        // The written length includes its own prefix, matching how findById steps over entries.
        writeSignedTag(totalLen);
        writeBytesRange(data, start, length);
        notifyManager(mgr);
    }
    
    /**
     * Replaces the data of the current slot.
     * Returns false if the page has no room for the new data.
     */
    public boolean updateData(byte[] data, int start, int newLength,
            BlockManager mgr) {
        int newTotalLen = tagSize(newLength);
        // A 40-byte slot with a new total of 50 inserts 10 bytes at slotEnd; a new total of 30
        // deletes the 10 bytes before slotEnd.
        int deltaLength = newTotalLen - (slotEnd - slotStart);
        if (deltaLength > 0) {
            // Only growth can fail; shrinking always succeeds.
            if (deltaLength > getFreeBytes()) {
                return false;
            }
            insertBytes(slotEnd, deltaLength);
        }
        else if (deltaLength < 0) {
            deleteBytes(slotEnd + deltaLength, -deltaLength);
        }
        position = slotStart;
        writeSignedTag(newTotalLen);
        writeBytesRange(data, start, newLength);
        notifyManager(mgr);
        return true;
    }

    /**
     * Removes the current slot from this page.
     */
    public void removeData(BlockManager mgr) {
        // The slot must first be set by findById or findByClass.
        deleteBytes(slotStart, slotEnd - slotStart);
        notifyManager(mgr);
    }
    
    /**
     * Loads the data of the current slot.
     * The slot is set by the last invokation
     * of {@link #findById} or {@link #findByClass}.
     * @param buffer receives a copy of the slot data.
     */
    public void loadInto(LocatedRecord buffer) {
        position = slotStart;
        skipSignedShort();
        int count = slotEnd - position;
        // This is a copy, so later changes to the page do not affect the record.
        buffer.bytes = new byte[count];
        buffer.position = 0;
        buffer.tag = count;
        System.arraycopy(bytes, position, buffer.bytes, 0, count);
    }
    
    /**
     * Returns this buffer positions at the current record just before the data.
     */
    public PackedBuffer asReadable() {
        // Returns the page itself, positioned after the length prefix; removing or rewriting the
        // slot changes what it reads.
        position = slotStart;
        skipSignedShort();
        return this;
    }
    
    /**
     * Saves the current slot for later use.
     */
    public void saveSlot() {
        savedPos = position;
        savedSlotStart = slotStart;
        savedSlotEnd = slotEnd;
    }
    
    /**
     * Restores the saved slot.
     */
    public void restoreSlot() {
        position = savedPos;
        slotStart = savedSlotStart;
        slotEnd = savedSlotEnd;
    }

    //---------------------------- utilities ----------------------------//

    void notifyManager(BlockManager mgr) {
        super.markDirty();
        // Registers only once until rebalanceBlocks calls resetReserve, so addBlock gets each
        // block once per cycle.
        if (!registered) {
            mgr.addBlock(this);
            registered = true;
        }
    }

    /**
     * Returns true only if this block is currently registered
     * in the block manager for later update of the tree. 
     */
    boolean isRegistered() {
        return registered;
    }
    
    /**
     * Returns the position at the end of the last entry, excluding
     * the free space. 
     */
    int getReservePos() {
        // A value of 6 means only the header remains: the page is empty.
        return usedBytes;
    }
    
    int getLastEnd() {
        return lastEnd;
    }
    
    void resetReserve() {
        lastEnd = usedBytes;
        registered = false;
    }

    public void collectIds(ExtentBuilder builder) throws IOException  {
        int pos = 6;
        final int last = usedBytes;
        final int pageId = pageNumber;
        while (true) {
            position = pos;
            if (pos >= last) {
                return;
            }
            // pos moves to the next entry before the body is read, so continue goes straight
            // there.
            pos += readSignedShort();
            long classId = readPackedLong();
            // Class entries are skipped.
            if (classId == 0) {
                continue;
            }
            int recId = readTagged();
            if (HandleRegistry.isDynamicId(recId) &&
                (recId & 0xf) == 0) {
                builder.addObject(recId, classId, pageId);
            }
        }
    }

    public void writeObjects(HandleRegistry registry,
                             FetchContext context) throws IOException {
        int pos = 6;
        final int last = usedBytes;
        while (true) {
            position = pos;
            if (pos >= last) {
                return;
            }
            pos += readSignedShort();
            long oid = readPackedLong();
            if (oid != 0) {
                registry.getHandleById(readTagged()).readRecord(oid, this, true, context);
            }
        }
    }

    public void processObjects(ExportVisitor vis, HandleRegistry registry) {
        int pos = 6;
        final int last = usedBytes;
        while (true) {
            position = pos;
            if (pos >= last) {
                return;
            }
            pos += readSignedShort();
            long oid = readPackedLong();
            if (oid != 0) {
                registry.getHandleById(readTagged()).visitRecord(oid, this, vis);
            }
        }
    }

    public void collectObjects(ObjectSession session) {
        int pos = 6;
        final int last = usedBytes;
        while (true) {
            position = pos;
            if (pos >= last) {
                return;
            }
            pos += readSignedShort();
            // Each call gets the page positioned after an entry's length prefix, class entries
            // included.
            session.deleteRecordAt(this);
        }
    }

}
