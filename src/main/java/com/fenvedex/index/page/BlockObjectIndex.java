package com.fenvedex.index.page;

import com.fenvedex.index.ObjectSession;
import com.fenvedex.export.Task;
import com.fenvedex.storage.BlockPage;
import com.fenvedex.io.Locatable;
import com.fenvedex.io.Location;
import com.fenvedex.io.merge.KeySet;

import java.io.IOException;

/**
 * Hash index from object IDs to the pages that hold their data.
 * Keeps the page numbers of the ID index buckets.
 */
public final class BlockObjectIndex extends BlockPage {

    private int bucketCount;
    private int[] buckets;
    
    /**
     * COUNT_POS and SIZE_POS name the same int: the count is written under one name and read under
     * the other.
     */
    private static final int COUNT_POS = 12;
    private static final int SIZE_POS = 12;
    /**
     * The bucket table follows, 4 bytes per page number.
     */
    private static final int DATA_START = 16;
    private static final int INT_SIZE = 4;
    static final int MIN_SLOT = 6;
    
    protected void format() {
        super.format();
        bucketCount = 1;
        writeInt(COUNT_POS, 1);
    }
    
    /**
     * Creates and points at the first ID index bucket.
     */
    public void createEmpty() {
        IdIndexPage page = (IdIndexPage)pageFile.getPage(4);
        page.setCount(0);
        page.setCount2(0);
        writeInt2((DATA_START), page.getPageNumber());
        buckets = new int[1];
        buckets[0] = page.getPageNumber();
    }
    
    protected void loadUsedBytes() {
        super.loadUsedBytes();
        bucketCount = readInt(SIZE_POS);
        buckets = new int[bucketCount]; 
        // Reads the table from its end: with 4 buckets, the ints at 28, 24, 20 and 16.
        int pos = DATA_START + (bucketCount << 2);
        for (int i = bucketCount; i-- > 0;) {
            pos -= INT_SIZE;
            buckets[i] = readInt2(pos);
        }
    }
    
    //-------------------------- Index operations -------------------//

    /**
     * Inserts an (ID, address) pair, splitting buckets as needed.
     */
    public void insertObject(Location location) {
        IdIndexPage bucket;
        // A split redistributes the bucket, so each retry looks up this ID's bucket again.
        while (!(bucket = findBucket(location))
            .insertEntry(location.getPosition(),
                         location.getSize())) {
            splitBucket(bucket);
        }
    }
    
    /**
     * Gets and removes the object address by its ID
     */
    public void getObjectId(Location location) {
        location.setSize(findBucket(location).removeEntry(
                location.getPosition()));
        markDirty();
    }
    
    /**
     * Updates an (ID, address) pair.
     * The ID of the given address entry is used.
     */
    public void deleteObject(Location location) {
        IdIndexPage bucket;
        while (!(bucket = findBucket(location))
            .updateEntry(location.getPosition(),
                         location.getSize())) {
            splitBucket(bucket);   
        }
    }
    
    /**
     * Sets the address of the object for the given ID.
     */
    public void lookupAddress(Locatable address) {
        address.setSize(findBucket(address).getEntry(
                address.getPosition()));
    }
     
    //-------------------------- Utilities for managing ID buckets ----//
    
    /**
     * Returns the bucket for the ID of the given address.
     */
    private IdIndexPage findBucket(Locatable address) {
        long position = address.getPosition();
        // Uses the low 32 bits of the ID divided by 64; ID 200 with 2 buckets gives 3 % 2 = 1.
        int index = ((int)position >>> 6) % bucketCount; 
        int pageId = buckets[index];
        return (IdIndexPage)pageFile.getCachedPage(pageId);
    }
 
    /**
     * Splits the full bucket and points the matching bucket slots
     * at the new page. Doubles the bucketCount if needed
     * (and writes the new bucketCount).
     */
    private void splitBucket(IdIndexPage bucket) {
        IdIndexPage newPage = bucket.compactInto(this);
        int cp = newPage.getCount2();
        // The new page's first slot lies beyond the table, so the table is doubled.
        if (cp >= bucketCount) {
            // expand bucket count and re-arrange
            int oldCount = bucketCount;
            int newCount = oldCount << 1;
            setSize(4 + (newCount << 2));
            int[] newBuckets = new int[newCount];
            System.arraycopy(buckets, 0, newBuckets, 0, oldCount);
            // Both halves hold the same pages, so ID>>>6 % newCount lands on the page that ID>>>6
            // % oldCount used.
            System.arraycopy(newBuckets, 0, newBuckets, oldCount, oldCount);
            buckets = newBuckets;
            // Only the new upper half is written; the lower half is already on the page. Going
            // from 2 to 4 buckets, entries 2 and 3 copy entries 0 and 1.
            int pos = DATA_START + (oldCount << 2);
            for (int i = 0; i < oldCount; i++) {
                writeInt2(pos, newBuckets[i]);
                pos += INT_SIZE;
                
            }
            bucketCount = newCount;
            writeInt(COUNT_POS, newCount);
            markDirty();
        }
        int count = newPage.getCount() + 1;
        int pageNumber = newPage.getPageNumber();
        // Every count-th slot from cp onward now points at the new page.
        for (int i = cp; i < bucketCount; i += count) {
            buckets[i] = pageNumber;
            writeInt2(DATA_START + (i << 2), pageNumber);
        }           
    }
    
    /**
     * Collects all objects keys into the given instance.
     */
    public void scanObjects(KeySet target, ObjectSession session, Task task) 
        throws IOException, InterruptedException {
        task.logMessage("Starting looking for objects");
        synchronized (session) {
            int[] buckets = this.buckets;
            for (int i = 0, count = buckets.length; i < count; i++) {
                task.checkpoint();
                IdIndexPage bucket = (IdIndexPage)pageFile.getCachedPage(buckets[i]);
                // Only the slot equal to the page's getCount2 writes its keys, so a page that
                // several slots point at is scanned once.
                if (bucket.getCount2() == i){
                    bucket.writeKeys(target);
                }
                if (i % 20 == 0) {
                    task.logProgress("Looking for objects: " + target.size() + " found");
                    // wait releases the session lock briefly every 20 buckets, so other threads
                    // can use the session.
                    session.wait(1);
                    task.checkCancelled();
                }
            }
        }
        task.logProgress("Total number of objects: " + target.size());
    }
}
