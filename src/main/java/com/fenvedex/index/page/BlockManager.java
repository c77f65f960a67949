package com.fenvedex.index.page;

import com.fenvedex.field.value.Value;
import com.fenvedex.value.primitive.IntValue;
import com.fenvedex.index.ObjectSession;
import com.fenvedex.storage.Page;
import com.fenvedex.scan.BTreeIndex;
import com.fenvedex.io.Locatable;
import com.fenvedex.io.Location;
import com.fenvedex.io.LocatedRecord;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;

import java.util.Arrays;

/**
 * Storage management for object data.
 * Object data is kept in block pages; this tree indexes the
 * shared block pages by their free space.
 */
public final class BlockManager extends BTreeIndex {

    //-------------------------- Fields --------------------------------//
 
    /**
     * The object store.
     */
	private ObjectSession store;

	/**
	 * Maximum data size stored in a shared block page. Greater sizes
	 * get a page of their own.
	 */
	private int maxSmallSize;
	/**
	 * The number of blocks modified since the last rebalance.
	 */
	private int blockCount;
	/**
	 * The blocks modified since the last rebalance.
	 */
	private BlockSinglePage[] blocks = new  BlockSinglePage[8];

	/**
	 * Reused key and value holders for tree lookups, so rebalanceBlocks and allocateBlock
	 * overwrite them on each call. Tree keys are free space rounded down to a multiple of 32;
	 * values are page numbers.
	 */
	private IntValue sizeIndex = new IntValue();
    private IntValue pageIndex = new IntValue();
    
    //-------------------------- Construction --------------------------//
     
    /**
     * Sets the key and value types of the tree.
     */
    protected void format() {
        super.format();
        visitPair(
            Value.createByType(4),
            Value.createByType(4));
        // maxSmallSize depends on the page size, so it is computed here and again after loading.
        updateMaxSmallSize();
    }
    
    /**
     * With a 4096-byte page this gives 4058; larger data gets a page of its own.
     */
    private void updateMaxSmallSize() {
        // page size less the block header (6) and one alignment unit (32)
        maxSmallSize = pageFile.getPageSize() - 6 - 32;
    }
    
    /**
     * Sets the object store.
     */
    public void setStore(ObjectSession store) {
    	this.store = store;
    }
    
    /**
     * Reloads the page and clears the list of modified blocks.
     */
    protected void loadUsedBytes() {
        super.loadUsedBytes();
        updateMaxSmallSize();
        // Loading starts with an empty list of modified blocks.
        blockCount = 0;
    }
    
    //-------------------------- Logic ---------------------------------//

    
    /**
     * Stores new object data of the given size, registers its page
     * in the given index and records the insertion in the store.
     * @param location the location of the object; its page is set here.
     * @param buffer the object data.
     * @param size the object data size.
     * @param index the object index that should contain the new object.
     */
	public void insertObject(Location location, PackedBuffer buffer,
			                 int size, BlockObjectIndex index) {
		PageBlock block = getBlockForSize(size);
        // The location's size field carries the page number of the block, not a byte count;
        // findBlock reads it back through getPage.
        location.setSize(((Page) block).getPageNumber());
        // The index maps the ID to that page number and may split buckets to make room.
        index.insertObject(location);
        // clearSlot makes insertData append after the last entry.
        block.clearSlot();
	    block.insertData(buffer.bytes, 0, size, this);
	    // The store gets the buffer past its first two fields, as in updateObject and
	    // deleteObject.
	    buffer.skipTwoFieldBytes();
	    store.insertRecord(location, buffer);
    }
    
    /**
     * Updates an object stored at a specified location to a new value,
     * moving it to another block if it no longer fits.
     * @param location the filled in location of the stored object. 
     */
    public void updateObject(Location location, PackedBuffer buffer,
    		                 int newSize, 
    		                 BlockObjectIndex index) {
    	// The page number in the location may be stale; findBlock then falls back to the index and
    	// updates it.
    	PageBlock block = findBlock(location, index);
    	if (block == null) {
    		throw ErrorMgr.newDataStoreException(
    				"Object with ID #" + location.getPosition() +
    				" cannot be found");
    	}
        buffer.skipTwoFieldBytes();
    	// The old data must reach the store before updateData overwrites it, because on a shared
    	// page asReadable returns the page itself.
    	PackedBuffer oldBuffer = block.asReadable();
    	oldBuffer.skipTwoFieldBytes();
    	store.updateRecord(location, oldBuffer, buffer);
    	// Updated in place: the page number and the index entry stay unchanged.
    	if (block.updateData(buffer.bytes, 0, newSize, this)) {
    		return;
    	}
    	// Removing first frees the space, so getBlockForSize may pick this same page again.
    	block.removeData(this);
    	block = getBlockForSize(newSize);
        location.setSize(((Page) block).getPageNumber());
        // deleteObject updates the index entry of this ID to the new page number.
        index.deleteObject(location);
        // Places the slot at the ID's ordered position in the new block before inserting.
        block.findById(location.getPosition());
        block.insertData(buffer.bytes, 0, newSize, this);
    }
    
    /**
     * Removes the object at the given location from the index and
     * from its block.
     * @param location the location of the object.
     * @param index the index that contains the object entry.
     * @return the value returned by the store, or zero if the object
     * is not found.
     */
    public int deleteObject(Location location, BlockObjectIndex index) {
    	index.getObjectId(location); // get address and remove from index
    	PageBlock block = findBlock(location, index);
    	if (block == null) {
    	    return 0;
    	}
    	// Read before removeData, which deletes the bytes this buffer points at on a shared page.
    	PackedBuffer buffer = block.asReadable();
    	buffer.skipTwoFieldBytes();
    	int oldSize = store.removeRecord(location, buffer);
    	block.removeData(this);
    	return oldSize;
    }
    
    /**
     * Loads into the given record the data of the object,
     * or returns null if the object is not found.
     */
    public LocatedRecord loadObject(LocatedRecord object,
    		                  BlockObjectIndex index) {
    	PageBlock block;
        if ((block = findBlock(object, index)) == null) {
    		return null;
    	}
    	block.loadInto(object);
    	return object;
    }

    /**
     * Returns the block where the object at the given address
     * is stored. If the page of the address does not hold the object,
     * the page is looked up in the given index.
     * Returns null if the object is not found.
     */
    public PageBlock findBlock(Locatable address, BlockObjectIndex index) {
    	int size = address.getSize();
    	PageBlock block;
    	// A size of zero means no page number is known yet.
    	if (size != 0) {
    	    try {
    	        block = (PageBlock)pageFile.getCachedPage(size);
    	    }
    	    catch (RuntimeException ex) {
    	        block = null;
    	    }
    	}
    	else {
    	    block = null;
    	}
    	
        if (block == null || !block.findById(address.getPosition())) {
            if (index == null) {
                return null;
            }
            // Overwrites the address's page number with the one stored in the index.
            index.lookupAddress(address);
            
            Page page = pageFile.getCachedPage(address.getSize());
            
            // Also rejects a null page.
            if (!(page instanceof PageBlock)) {
                return null;
            }
            
            block =(PageBlock)page;
            if (!block.findById(address.getPosition())) {
                return null;
            }
    	}
    	return block;
    }
    
    /**
     * Inserts the memory buffer with the specified size as an object data.
     * Neither the index nor the store is updated.
     */
	public void insertNewObject(Location location, PackedBuffer buffer, int size) {
		PageBlock block = getBlockForSize(size);
        location.setSize(((Page) block).getPageNumber());
        // Class entries are found by class ID; the slot lands at the class's ordered position,
        // before the first object entry.
        block.findByClass((int) location.getPosition());
	    block.insertData(buffer.bytes, buffer.position, size, this);
	    // Puts back the slot last saved on this block with saveSlot.
	    block.restoreSlot();
    }
    
    /**
     * Updates an object stored at a specified location to a new value.
     * Neither the index nor the store is updated.
     * @param location the filled in location of the stored object. 
     */
    public void updateExistingObject(Location location, PackedBuffer buffer,
                                     int newSize) {
    	PageBlock block = findBlockOrFail(location);
    	// If the data does not fit, the old slot is removed and the block's saved slot restored
    	// before moving to another block.
    	if (!block.updateData(buffer.bytes, buffer.position, newSize, this)) {
    	    block.removeData(this);
    	    block.restoreSlot();
    	    block = getBlockForSize(newSize);
            location.setSize(((Page) block).getPageNumber());
            block.findByClass((int) location.getPosition());
            block.insertData(buffer.bytes, buffer.position, newSize, this);
        }
    	// Applies to whichever block now holds the data.
    	block.restoreSlot();
    }
    
    /**
     * Loads into the given record the data stored at its location.
     */
    public void readObject(LocatedRecord object) {
    	PageBlock block = findBlockOrFail(object);
    	block.loadInto(object);
    	// Restores the slot saved in findBlockOrFail, so reading leaves the block's slot state as
    	// it was.
    	block.restoreSlot();
    }
 
    /**
     * Returns the block holding the class entry at the given address,
     * after saving its current slot. Throws if it is not found.
     */
    private PageBlock findBlockOrFail(Locatable address) {
        PageBlock block = (PageBlock)pageFile.getCachedPage(address.getSize());
        // Saved before findByClass moves the slot; callers restore it when done.
        if (block != null) block.saveSlot();
        if (block == null ||
        		!block.findByClass((int) address.getPosition())) {
            throw ErrorMgr.newDataStoreException(
                "Class #" + address.getPosition() + " cannot be found.");
        }
        return block;
    }

    /**
     * Returns a new "Large Object" page for larger data sizes
     * or a shared block page with enough space.
     */
    private PageBlock getBlockForSize(int size) {
    	// Data over maxSmallSize always gets a new page of its own.
    	if (size > maxSmallSize){ 
    		BlockLargeObject block = (BlockLargeObject)pageFile.getPage(9);
    		return block;
    	}
    	else {
    		return allocateBlock(size);
    	}
    }
    
    //-------------------------- Block utilities -----------------------//
    
    void addBlock(BlockSinglePage block) {
    	int counter = blockCount++;
    	BlockSinglePage[] blocks = this.blocks;
        // Doubles on overflow: adding the ninth block grows the array from 8 to 16.
        if (counter >= blocks.length) {
            this.blocks = new BlockSinglePage[counter << 1];
            System.arraycopy(blocks, 0, this.blocks, 0, counter);
            blocks = this.blocks;
        }
    	blocks[counter] = block;
    	// The tree entries for these blocks are updated later by rebalanceBlocks.
    	markDirty();
    }
    
    /**
     * Updates the free space entries of all modified blocks in the
     * tree and clears the list of modified blocks.
     */
    public void rebalanceBlocks() {
    	BlockSinglePage[] blocks = this.blocks;
    	int blockCount = this.blockCount;
    	int counter = blockCount;
    	IntValue sizeIndex = this.sizeIndex;
    	IntValue pageIndex = this.pageIndex;
    	int max = getPageSize();
    	while (counter-- > 0) {
    		BlockSinglePage block = blocks[counter];
    		int reserve = block.getReservePos();
    		// oldReserve is the current free space rounded down to 32; a 4096-byte page with 2000
    		// used bytes gives 2080.
    		int oldReserve = (max - reserve) & ~0x1F;
    		// newReserve is the free space registered at the last rebalance or load. A newly
    		// formatted page has lastEnd equal to the page size, which gives 0.
    		int newReserve = (max - block.getLastEnd()) & ~0x1F;
    		// Sets lastEnd to the current used bytes and clears the registered flag, so later
    		// changes register the block again.
    		block.resetReserve();
            // Same rounded free space, so the tree entry is still right.
            if (newReserve == oldReserve) {
            	continue;
            }
    		// Pages with under 32 free bytes are never in the tree, so only larger entries are
    		// deleted.
    		if (newReserve >= 32) {
				sizeIndex.setValue(newReserve);
				pageIndex.setValue(block.getPageNumber());
    		    remove(sizeIndex, pageIndex);	
    		}
    		// With less than 32 free bytes the page stays out of the tree.
    		if (oldReserve < 32) {
    			continue;
    		}
    		// Only the 6-byte header is left.
    		if (reserve == 6) {
    			// the block is empty
    			pageFile.releasePage(block);
    			continue;
    		}
			sizeIndex.setValue(oldReserve);
			pageIndex.setValue(block.getPageNumber());
            insert(sizeIndex, pageIndex);
    	}
    	// Drops references so the list starts empty.
    	Arrays.fill(blocks, 0, blockCount, null);
    	this.blockCount = 0;
    }

    /**
     * Returns a shared block page with room for data of the given size.
     */
    private BlockSinglePage allocateBlock(int size) {
    	// Total entry length including its length prefix; a page fits it only if its used end does
    	// not exceed maxPos.
    	int totalSize = BlockSinglePage.tagSize(size);
        int pageSize = getPageSize();
    	int maxPos = pageSize - totalSize;
        int count = blockCount;
    	// reuse a block modified since the last rebalance if it has room
    	while (count-- > 0) {
    		BlockSinglePage block = blocks[count];
    	    if (block.getReservePos() <= maxPos) { 	
    	    	return block;
    	    }
    	}
    	// search for free pages sorted by reserved space
    	int searchSize = (totalSize + 31) & ~0x1F;
    	// Rounded up to 32, so 70 becomes 96. Keys are free space rounded down to 32, so a key not
    	// below searchSize means at least totalSize free bytes.
    	sizeIndex.setValue(searchSize);
    	IntValue pageIndex = (IntValue)find(sizeIndex, false);
    	if (pageIndex == null) {
    		// No tracked page has room, so a new shared page is created.
    		return (BlockSinglePage)pageFile.getPage(8);
    	}
    	int pageId = pageIndex.asInt();
    	Page page = pageFile.getCachedPage(pageId);
        if (!(page instanceof BlockSinglePage)) {
            System.out.println("BlockManager pageId = " +
                    this.pageNumber);
                    System.out.println(this);
                    System.out.println("roundedSize = " + searchSize);
                    System.out.println("BlockSinglePage pageId = " + pageId);
                    System.out.println("BlockSinglePage Type = " + page.getClass());
                    System.out.println(page);
            
            throw ErrorMgr.newInternalException();
        }
    	BlockSinglePage block = (BlockSinglePage)page;
        // A registered page has pending changes, so its tree key may be stale; rebalancing updates
        // every key, then the search runs again.
        if (block.isRegistered()) {
            rebalanceBlocks();
            return allocateBlock(size);
        }
    	// The tree entry promised room, so a shortfall is reported as an internal error.
    	if (block.getReservePos() > maxPos) {
    	    System.err.println(this);
    	    System.err.println("BlockSinglePage #" + block.getPageNumber() + 
    	            " reserve pos = " + block.getReservePos() + " > " +
    	            maxPos);
    		throw ErrorMgr.newInternalException();
    	}
    	return block;
    }
}
