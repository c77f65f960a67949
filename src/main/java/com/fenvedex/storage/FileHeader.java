package com.fenvedex.storage;

import com.fenvedex.io.Location;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.jdo.ErrorMgr;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The file header is stored at the beginning of the file.
 */
public final class FileHeader extends BlockPage {

	//////////////////////////// ATTRIBUTES //////////////////////////////////

	// 0-11 - Page header
	private static final int PAGE_HEADER_LEN = 12;

	////// DB header

	// 28-43   - DB format signature "OBJECTDB..."
	// 38-43/6 - DB version number e.g. "1.00"
	// 44-47/4 - original page size in bytes
	// 48-51/4 - page count
	private static final int DATA_OFFSET = 28;

	/**
	 * The version text is the last 6 bytes of the 16-byte signature (38-43), which is why
	 * verifyFormat compares only the first 10 characters of the tag.
	 */
	private static final int VERSION_OFFSET = 38;
	/**
	 * Holds the page size, written by format.
	 */
	private static final int ROOT_OFFSET = 44;

	private static final int PAGE_COUNT_OFFSET = 48;

	// 56-63/8 - DB creation time (System.currentTimeMillis())
	// 64-71/8 - DB modification time
	// 72-79/8 - DB access time
	private static final int CREATED_OFFSET = 56;
	private static final int MODIFIED_OFFSET = 64;
	private static final int ACCESSED_OFFSET = 72;

	// 80-87/8 - Id counter
	// 88-95/8 - Id base
	private static final int NEXT_ID_OFFSET = 80;
	private static final int ID_BASE_OFFSET = 88;

	////// Free Index

	// 128-131/4 - Free index: number of extra (upper) levels
	// 132-135/4 - Free index: bitmap size (number of bytes in the top level of the bitmap)
	// 136-179/44 - Free index: bitmap level offsets (4 bytes each)
	private static final int LEVELS_OFFSET = 128;
	private static final int BITMAP_SIZE_OFFSET = 132;
	private static final int LEVEL_TABLE_OFFSET = 136;
	// 180-191 are unused

	private static final int BITMAP_START = 192;

	private static final String HEADER_TAG = "OBJECTDB X  1.00"; // 16-bytes tag

	/**
	 * Zero disables the limit checked by assignIds and setBit; the static initializer below
	 * replaces the default with 20000.
	 */
	private static int maxBatch = 5000; // 0 means unlimited batch size

	/**
	 * Epoch milliseconds; loadUsedBytes refuses to load once the current time is past this value.
	 */
	private static final long EVAL_EXPIRY = 1134807280453L;

	// general page info

	private int pageCount; // total number of pages
	private int levelCount; // number of extra levels in the free index
	private int bitmapSize; // number of bytes in the top level of the bitmap

	private int freeFloor; // lower bound of freeCount while the bitmap grows
	private int freeCount; // next slot to hand out directly, 0 if none

	private long createdTime; // 0 if the times attributes weren't loaded yet
	private long modifiedTime;
	private long accessedTime;

	/**
	 * nextId - idBase - 1 is the number of IDs handed out beyond the base, the figure compared
	 * with maxBatch.
	 */
	private long nextId; // the value of the next assigned ID
	private long idBase; // the ID base, advanced by reserveIds

	static {
		maxBatch = 20000;
	}

	/////////////////////////// METHODS //////////////////////////////////////

	/**
	 * Initializes a new file header.
	 */
	protected void format() {
		super.format();

		// Record file signature
		byte[] sig = HEADER_TAG.getBytes();
		// The signature must fit its 16-byte slot (28-43); a longer one would overwrite the page
		// size stored at 44.
		if(sig.length > 16) {
			throw ErrorMgr.newInternalException();
		}
		System.arraycopy(sig, 0, bytes, DATA_OFFSET, sig.length);
		writeInt(ROOT_OFFSET, pageFile.getPageSize());

		// Record counters
		writeInt(PAGE_COUNT_OFFSET, 0);

		// Initialize the free index - no levels, no bitmap data
		writeInt(LEVELS_OFFSET, 0);
		writeInt(BITMAP_SIZE_OFFSET, 0);

		// Set the creation time
		touchCreated(); // sets this.createdTime as well

		// Reserve initial page space
		growBitmap(1024);

		// Set the first assigned ID (1 by default)
		this.nextId = 1;
		this.idBase = 0;
		// An optional system property sets the first ID. Values below 1 become 1, and idBase
		// becomes nextId - 1, so the count beyond the base starts at 0. For example, 1000 gives
		// nextId 1000 and idBase 999. A non-numeric value throws NumberFormatException.
		String prop = System.getProperty("com.fenvedex.newDB.firstID");

		if(prop != null) {
			nextId = Long.parseLong(prop);
			if(nextId < 1)
				nextId = 1;

			this.idBase = this.nextId - 1;
		}

		// Save IDs
		writeLong(NEXT_ID_OFFSET, this.nextId);
		writeLong(ID_BASE_OFFSET, this.idBase);
	}

	/**
	 * Verifies that the given file starts with the required signature.
	 */
	static void verifyFormat(RandomAccessFile pageFile) {
		try {
			byte[] sig = new byte[16];
			pageFile.seek(DATA_OFFSET);
			pageFile.readFully(sig);

			// Only the 10 tag characters before the version text are compared, so files of any
			// version pass here; loadUsedBytes checks the version.
			if(new String(sig).regionMatches(0, HEADER_TAG, 0, HEADER_TAG.length() - 6))
				return; // ok!
		}
		catch (IOException e) { }

		throw ErrorMgr.newDataStoreException("Bad ODB file format");
	}

	protected void loadUsedBytes() {
		super.loadUsedBytes();

		if(1 != 0 && System.currentTimeMillis() > EVAL_EXPIRY)
			throw ErrorMgr.newUserException("Evaluation Period Expired");

		// Read and validate file version
		this.pageCount = readInt(PAGE_COUNT_OFFSET);
		this.levelCount = readInt(LEVELS_OFFSET);
		this.bitmapSize = readInt(BITMAP_SIZE_OFFSET);

		float version = readVersion();
		// Only versions from 1 up to, but not including, 2 are accepted; an unparsable version
		// reads as 0 and is rejected here.
		if(version < 1 || version >= 2)
			throw ErrorMgr.newDataStoreException("Invalid ODB file version");

		// Load ID numbers
		this.nextId = readLong(NEXT_ID_OFFSET);
		this.idBase = readLong(ID_BASE_OFFSET);

		// Invalidate former id allocations
		this.freeCount = this.freeFloor = 0;
	}

	/**
	 * Reads and returns the file format version number.
	 */
	float readVersion() {
		try {
			// Float.parseFloat ignores the leading spaces in the 6-byte field.
			return Float.parseFloat(new String(bytes, VERSION_OFFSET, 6));
		}
		catch(NumberFormatException e) {
			return 0; // treat all invalid tags as version 0
		}
	}

	/**
	 * A createdTime of 0 means the times were never loaded. All three getters test createdTime, so
	 * the three times always load together.
	 */
	long getCreatedTime() {
		if(createdTime == 0)
			loadTimes();

		return createdTime;
	}

	long getModifiedTime() {
		if(createdTime == 0)
			loadTimes();

		return modifiedTime;
	}

	long getAccessedTime() {
		if(createdTime == 0)
			loadTimes();

		return accessedTime;
	}

	void touchCreated() {
		this.createdTime = System.currentTimeMillis();
		writeLong(CREATED_OFFSET, createdTime);
		markDirty();
	}

	public void touchModified() {
		this.modifiedTime = System.currentTimeMillis();
		writeLong(MODIFIED_OFFSET, modifiedTime);
		markDirty();
	}

	void touchAccessed() {
		this.accessedTime = System.currentTimeMillis();
		writeLong(ACCESSED_OFFSET, accessedTime);
		markDirty();
	}

	private void loadTimes() {
		this.createdTime = readLong(CREATED_OFFSET);
		this.modifiedTime = readLong(MODIFIED_OFFSET);
		this.accessedTime = readLong(ACCESSED_OFFSET);
	}

	public void assignIds(Location[] newLocations, int lb, int ub) {
		// Counts IDs beyond the base after this batch. With idBase 0, nextId 1, lb 0 and ub 20001,
		// that is 20001 - 0 + 1 - 0 - 1 = 20001, which is over 20000 and throws. The message is
		// produced by transformChars.
		if(maxBatch != 0 && ub - lb + nextId - idBase - 1 > maxBatch)
			throw ErrorMgr.newDataStoreException(SupportUtils.transformChars("Wrr#pdq|#remhfwv#iru#wklv#RemhfwGE#Hglwlrq", 3, -1));

		markDirty();
		// Gives newLocations[lb] to newLocations[ub - 1] consecutive IDs (ub is exclusive), then
		// stores the advanced counter.
		for(int i = lb; i < ub; i++) {
			newLocations[i].setPosition(nextId++);
		}
		writeLong(NEXT_ID_OFFSET, this.nextId);
	}

	public long getNextId() {
		return nextId;
	}

	public void reserveIds(int count) {
		markDirty();
		// Raises only the base; nextId is unchanged, so the count checked against maxBatch drops
		// by count.
		this.idBase += count;
		writeLong(ID_BASE_OFFSET, this.idBase);
	}

	////// Page allocation

	/**
	 * Increases the page counter.
	 * Note that the actual size of pages is not checked or recorded at this time.
	 */
	void addPages(int count) {
		this.pageCount += count;
		writeInt(PAGE_COUNT_OFFSET, this.pageCount);
		markDirty();
	}

	/**
	 * Returns the current number of pages in the file.
	 */
	int getPageCount() {
		return this.pageCount;
	}

	/**
	 * Returns the lowest free page number.
	 */
	int allocateSlot() {

		// Try allocating the next highest free slot number.
		if(freeCount > 0)
			return freeCount++;

		// Level 0 has one bit per page; a set bit at level i + 1 means byte i of the level below
		// is full (0xFF). The search starts at the top level.
		int levelBase = this.levelCount; // top level
		int bitmapEnd = this.bitmapSize; // number of bytes in the top level

		// We are forced to search again to allocate the next page number.
		for(int index = 0; index < bitmapEnd; index++) {
			int slot = readBitmapByte(levelBase, index);
			if(slot == 0xFF)
				continue;

			// Going down a level: index << 3 turns a byte index into its first bit index, and
			// skipping the set low bits lands on the first clear one. For example, byte 2 holding
			// 0x07 gives 16 + 3 = 19, the byte to read next level down. At level 0 the result is
			// the page number.
			for(int i = levelBase;;) {
				index <<= 3;
				while((slot & 1) != 0) {
					index++;
					slot >>>= 1;
				}
				if(--i < 0)
					break;
				slot = readBitmapByte(i, index);
			}

			// Mark the slot as used, propagating full bytes to the upper levels
			int id = index;
			// Sets the page bit, then the parent bit of each byte that became 0xFF, stopping at
			// the first byte that is not full or at the top level.
			for(int i = 0; ; ) {
				setBit(i, id); // writes to [i, id]
				id >>>= 3;
				// Stop once the byte still has a free bit
				if(readBitmapByte(i++, id) != 0xFF || i > levelBase)
					break;
			}

			markDirty();
			return index;
		}

		// All of the bits in the free bitmaps are taken - time to expand
		growBitmap(pageCount + 1);
		return allocateSlot();
	}

	/**
	 * Reads each byte before clearing; only a byte that was full had its parent bit set, so only
	 * then does clearing continue upward.
	 */
	void releaseSlot(int index) {
		int i = 0;
		for(int slot; ; i++) {
			slot = readBitmapByte(i, index >>> 3);
			clearBit(i, index); // i == level, index == coordinate
			index >>>= 3; // get next index

			// If the byte was full, its bit in the upper level must be cleared as well
			if(slot != 0xFF || i >= levelCount)
				break;
		}
		markDirty();
	}

	boolean isAllocated(int index) {
		// Tests level 0 only, the per-page bits.
		return (readBitmapByte(0, index >>> 3) >>> (index & 7) & 1) != 0;
	}

	////////// Free index

	/**
	 * Expands the free index bitmap to the specified number of pages.
	 */
	private void growBitmap(int pages) {
		// Number of pages the old bitmap covered (shift binds looser than *): bitmapSize << 3 *
		// (levelCount + 1).
		this.freeFloor = this.freeCount = bitmapSize << 3 * (levelCount + 1);
		// Each upper level is one eighth of the one below, until the top fits in 32 bytes. For
		// example, 1024 pages give 128 level-0 bytes, reduced to a 16-byte top with 1 extra level.
		int newSize = (pages + 7) / 8; // bytes in the first level, reduced to the top level size
		int extraLevels = 0; // how many extra (upper comparing to the first level bitmap) levels

		// Calculate the extra free levels upper bound
		while(newSize > 32) {
			newSize = (newSize + 7) >>> 3;
			extraLevels += 1;
		}

		// Calculate the entire index size
		int newLen = BITMAP_START;
		for(int i = 0, shift = 0;  i <= extraLevels;  i++, shift += 3)
			newLen += newSize << shift;

		setSize(newLen);

		// Calculate level addresses
		int bitmapStart = BITMAP_START;
		// Levels are laid out from BITMAP_START with level 0 (the largest) first. For 1024 pages,
		// level 0 is at 192 (128 bytes) and level 1 at 320.
		for(int i = 0;  i <= extraLevels;  bitmapStart += newSize << 3 * (extraLevels - i), i++)
			writeInt(LEVEL_TABLE_OFFSET + (i << 2), bitmapStart);

		// Clear free bits
		int oldBottom = bitmapSize << 3 * levelCount;
		int newBottom = newSize << 3 * extraLevels;
		for(int i = BITMAP_START + oldBottom; i < BITMAP_START + newBottom; i++)
			writeUnsignedByte(i, 0);

		setBit(0, 0); // page 0 is always reserved

		// Mark the slots between freeFloor and freeCount as used
		for(int spaces = bitmapSize << 3 * (levelCount + 1); freeCount > freeFloor; )
			setBit(0, --freeCount);

		// Back-propagate which of the high level bytes should be [un-]set
		for(int i = 0, byteCount = newBottom; i < extraLevels; i++, byteCount >>= 3)
			for(int index = 0; index < byteCount; index++)
				if(readBitmapByte(i, index) == 0xFF)
					setBit(i + 1, index);
				else
					clearBit(i + 1, index);

		this.levelCount = extraLevels;
		writeInt(LEVELS_OFFSET, extraLevels);
		this.bitmapSize = newSize;
		writeInt(BITMAP_SIZE_OFFSET, newSize);
		markDirty();

		this.freeCount = this.freeFloor = 0;
	}

	private void setBit(int level, int index) {
		if(maxBatch != 0 && nextId - idBase - 1 > maxBatch)
			return;

		int byteIndex = index >>> 3;
		writeBitmapByte(level, byteIndex, readBitmapByte(level, byteIndex) | 1 << (index & 7));
	}

	private void clearBit(int level, int index) {
		int byteIndex = index >>> 3;
		writeBitmapByte(level, byteIndex, readBitmapByte(level, byteIndex) & ~(1 << (index & 7)));
	}

	private int readBitmapByte(int level, int index) {
		// The level table entry (4 bytes per level) gives the byte offset of that level within
		// this page.
		return readUnsignedByte(readInt(LEVEL_TABLE_OFFSET + (level << 2)) + index);
	}

	private void writeBitmapByte(int level, int index, int value) {
		writeUnsignedByte(readInt(LEVEL_TABLE_OFFSET + (level << 2)) + index, value);
	}

	//////////////////////// SUPPORT FOR INDEXING //////////////////////////////////

	/**
	 * Fills the given state object's NextId and IndexId fields from this header.
	 */
	public void fillIdUsage(com.fenvedex.index.CounterState state) {
		// nextId - 1 - idBase is the number of IDs assigned beyond the base. For example, nextId
		// 101 and idBase 0 give 100.
		state.nextId = nextId - 1 - idBase;
		state.indexId = idBase;
	}

}
