package com.fenvedex.storage;

import com.fenvedex.io.PackedBuffer;

import java.util.Arrays;

/**
 * Base of all pages: bytes holds one full page. Byte 0 is the type, byte 3 the flags, and bytes
 * 4-5 the used-byte count.
 */
public abstract class Page extends PackedBuffer implements PageType, Comparable {

    // common offset locations for all page type

    protected static final int TYPE_OFFSET = 0;
    protected static final int STATUS_OFFSET = 1;
    protected static final int FLAGS_OFFSET = 3;
    protected static final int NEXT_OFFSET = 4;
    protected static final int SIZE_OFFSET = 6;

    // page attributes
    protected PageFile pageFile;
    protected int pageNumber;
    protected int pageType;
    protected int usedBytes;
    protected boolean dirty;


    protected Page() {
    }

    final void init(PageFile file, int number, int type, byte[] array) {
        pageFile = file;
        pageNumber = number;
        pageType = type;
        bytes = array;
    }

    // Format page data (after getting from free page list)
    protected void format() {
        // Clear page and set page type
        byte[] bytes = this.bytes;
        bytes[TYPE_OFFSET] = (byte) pageType;
        // Clears bytes 1 to 5; later bytes are left to the subclass.
        Arrays.fill(bytes, 1, 6, (byte) 0);

        usedBytes = 0;
        markDirty();
    }

    // Release derived resources when the page is freed
    protected void prepareForWrite() {
    }

    // Read used bytes information from the page bytes
    protected void loadUsedBytes() {
        usedBytes = readShort(NEXT_OFFSET);
    }

    // Prepare derived structure from previous changes to the byte[] array
    // Called from PageFile when a page is read from the cache
    protected void prepareForRead() {
    }

    // write used bytes amount and status to bytes array before flush
    protected void writeHeader() {
        // Sets bit 0 of the flags. A zero usedBytes leaves bytes 4-5 unchanged.
        bytes[FLAGS_OFFSET] |= 1;
        if (usedBytes != 0) {
            writeShort(NEXT_OFFSET, usedBytes);
        }
    }

    // mark page as modified if it is not yet dirty
    public final void markDirty() {
        // Adds the page to the dirty list once; flush and rollback clear the flag.
        if (!dirty) {
        	pageFile.addDirtyPage(this);
        	dirty = true;
        }
    }

    // Discard current state and reload the page from the store
    public void reload() {
    	dirty = false;
    	bytes = pageFile.readPageBytes(pageNumber);
    	loadUsedBytes();
    }

    // getters

    public final PageFile getPageFile() {
        return pageFile;
    }

    public final int getPageNumber() {
        return pageNumber;
    }

    public final int getPageType() {
        return pageType;
    }

    protected final int getPageSize() {
    	return pageFile.getPageSize();
    }



    // copy method

    protected final void swapBuffer(Page other) {
        byte[] temp = bytes;
        bytes = other.bytes;
        other.bytes = temp;
    }

    // byte array readers and writers

    public static int readUnsignedShort(byte[] buf, int i) {
		// Unsigned big-endian 16 bits, 0 to 65535; e.g. bytes 0x12 0x34 give 0x1234.
		return ((buf[i++] & 0xFF) << 8) + (buf[i] & 0xFF);
    }

    public final int readShort(int i) {
		return ((bytes[i++] & 0xFF) << 8) + (bytes[i] & 0xFF);
    }

    public final void writeShort(int i, int value) {
    	bytes[i] = (byte) (value >>> 8);
    	bytes[i + 1] = (byte) (value & 0xFF);
    }

    public final int readInt(int i) {
    	byte[] bytes0 = bytes;
		// Big-endian. The first byte is not masked, so its sign carries through; e.g. FF FF FF FE
		// gives -2.
		return (((bytes0[i++] << 8) + (bytes0[i++] & 0xFF) << 8) + (bytes0[i++] & 0xFF) << 8)
			+ (bytes0[i] & 0xFF);
    }

	public final void writeInt(int offset, int value) {
		bytes[offset] = (byte) (value >>> 24);
		bytes[offset + 1] = (byte) ((value >>> 16) & 0xFF);
		bytes[offset + 2] = (byte) ((value >>> 8) & 0xFF);
		bytes[offset + 3] = (byte) (value & 0xFF);
	}

	public final long readLong(int i) {
		return getLong(bytes, i);
	}

    public final void writeLong(int offset, long value) {
    	putLong(bytes, offset, value);
    }



    // bytes operations

    protected final int getFreeBytes() {
        return bytes.length - usedBytes;
    }

    protected final void insertBytes(int offset, int bytesCount) {
        // Opens a gap at offset by shifting the used tail right. The gap is not cleared, and the
        // caller must ensure getFreeBytes() is at least bytesCount.
        if (usedBytes > offset) {
	        // shift bytes to the right
	        System.arraycopy(bytes, offset, bytes, offset + bytesCount, usedBytes - offset);
        }
        usedBytes += bytesCount;
    }

    protected final void deleteBytes(int index, int count) {
        // shift the rest to the left
        System.arraycopy(bytes, index + count, bytes, index, usedBytes - index - count);
        usedBytes -= count;
    }

    // compare two page object by their page number

    public int compareTo(Object other) {
        // Used by flush to sort dirty pages; the negative numbers of released pages sort first.
        return pageNumber - ((Page) other).pageNumber;
    }
}
