package com.fenvedex.storage;

import java.util.ArrayList;

// abstract class
// used for block and large list/map pages having data longer than can be stored in a page
// only the first page has information related to the block or large data
// the rest of the pages are used as a sequence of byte array
public abstract class BlockPage extends LinkRecord {

    // next link record instances
    private LinkRecord[] childPages;

    /**
     * Logical offsets below firstChildOffset (the page size) address this page. Beyond it each
     * child adds childPageSize bytes, stored from its byte 12.
     */
    private int firstChildOffset;
    private int childPageSize;

    // format page
    protected void format() {
        super.format();
        computeChildLayout();
    }

    /**
     * Needs pageFile, so it runs only after init; with 1024-byte pages each child carries 1012
     * bytes.
     */
    private void computeChildLayout() {
        // offsets below the page size are stored in this page
        firstChildOffset = pageFile.getPageSize();
        // body size of each following page
        childPageSize = firstChildOffset - 12;
    }

    /**
     * Runs when this page is released and frees every child page with it.
     */
    protected void prepareForWrite() {
    	if (childPages != null) {
    		for (int i = childPages.length; i-- > 0; ) {
    			pageFile.releasePage(childPages[i]);
    		}
    	}
    }

    // load LinkRecord instances
    protected void loadUsedBytes() {
    	// Replaces Page.loadUsedBytes: usedBytes is not read; instead the link chain is followed
    	// from this page.
    	loadChildPages();
        computeChildLayout();
	}
    
    // load LinkRecord instances from FS pages to instance variables when the page is readed from FS
    protected void prepareForRead() {
    	// Each cache hit rebuilds the child array from the links.
    	loadChildPages();
    }

    private void loadChildPages() {
        // head
        ArrayList<LinkRecord> children = new ArrayList<LinkRecord>();
        LinkRecord link = this;
    	for (;(link = link.loadLinked(false)) != null;) {
    		children.add(link);
    	}
        childPages = children.toArray(new LinkRecord[children.size()]);
    }

    // Discard current state and reload the page from the store
    public void reload() {
    	super.reload();
    	if (childPages != null) {
        	for (LinkRecord child : childPages) {
        		child.reload();
        	}
    	}
    }

    // set block size (as number of bytes)
    public final void setSize(int body_size) {
        if (body_size < 0) {
            return;
        }

        final int pageSize = childPageSize;
        // The child count is ceil(body_size / childPageSize) - 1. With 1024-byte pages, 1012 bytes
        // need no child, 1013 need 1 and 2025 need 2.
        final int newChildCount = body_size <= pageSize ? 0 : (body_size - 1) / pageSize;
        final int oldChildCount = childPages == null ? 0 : childPages.length;

        if (oldChildCount < newChildCount) {
            LinkRecord[] newArray = new LinkRecord[newChildCount];
            if (oldChildCount > 0) {
                System.arraycopy(childPages, 0, newArray, 0, oldChildCount);
            }
            childPages = newArray;

            // Sequence of child pages is not empty - create only the missing child pages
            LinkRecord last;
            if (oldChildCount > 0) {
                last = newArray[oldChildCount - 1];
            }
            else { // Child pages sequence is empty - create from the main page
                last = this;
            }

            // Get needed pages and update links
            last.markDirty();
            // The predecessor is marked dirty before setLink changes it. New link pages are not
            // cached by PageFile and are reachable only through this array.
            for (int i = oldChildCount; i < newChildCount; i++) {
                LinkRecord record = (LinkRecord) pageFile.getPage(PAGE_TYPE_SET);
                last.setLink(record.getPageNumber());
                last = record;
                newArray[i] = record;
            }
        }

        // block size is decreased, free the rest of the contained pages
        else if (newChildCount < oldChildCount) {
            LinkRecord[] oldArray = childPages;
            // Releases from the end; setLink(0) below then ends the chain at the last kept page.
            for (int i = oldChildCount; --i >= newChildCount; ) {
                pageFile.releasePage(oldArray[i]);
            }

            // Remove repeating structure from pages
            LinkRecord last;
            if (newChildCount == 0) {
                last = this;
            }
            else {
                last = oldArray[newChildCount - 1];
            }
            last.setLink(0);
            last.markDirty();

            if (newChildCount > 0) {
                childPages = new LinkRecord[newChildCount];
                System.arraycopy(oldArray, 0, childPages, 0, newChildCount);
            }
            else { // Release the array instance
                childPages = null;
            }
        }
    }

    // clear LinkRecord references
    public final void clearChildren() {
        // Drops the references only; the child pages stay allocated.
        childPages = null;
    }

    // copy bytes to derived pages
    public final void writeBytes(byte[] buffer, int offset, int bufferLength) {
        // Layout: the length sits at byte 12, and data starts at byte 16 here (childPageSize - 4
        // bytes) and at byte 12 in each child. Example with 1024-byte pages and 3000 bytes:
        // setSize(3004) gives 2 children. This page holds 1008 bytes, the first child 1012 and the
        // second 980.
        setSize(bufferLength + 4);
        writeInt(12, bufferLength);
        final int cpSize = childPageSize;
        final LinkRecord[] childPages = this.childPages;
        int blockOffset = offset;
        int blockLength = Math.min(bufferLength, cpSize - 4);
        System.arraycopy(buffer, blockOffset, bytes, 16, blockLength);
        markDirty();
        int childPage = 0;
        while (blockLength < bufferLength) {
            blockOffset += blockLength;
            bufferLength -= blockLength;
            blockLength = Math.min(bufferLength, cpSize);
            LinkRecord child = childPages[childPage++];
            System.arraycopy(buffer, blockOffset, child.bytes, 12, blockLength);
            child.markDirty();
        }
    }

    // return entire bytes of all pages thill there is no more links
    public final byte[] readBytes2() {
        // Requires childPages to match the stored length.
        int bytesLength = readInt(12);
        byte[] bytes = new byte[bytesLength];
        final int cpSize = childPageSize;
        final LinkRecord[] childPages = this.childPages;
        int blockOffset = 0;
        int blockLength = Math.min(bytesLength, cpSize - 4);
        System.arraycopy(this.bytes, 16, bytes, 0, blockLength);
        int childPage = 0;
        while (blockLength < bytesLength) {
            blockOffset += blockLength;
            bytesLength -= blockLength;
            blockLength = Math.min(bytesLength, cpSize);
            System.arraycopy(childPages[childPage++].bytes, 12, bytes, blockOffset, blockLength);
        }
        return bytes;
    }

    // readers and writers from derived pages

    public final int readInt2(int offset) {
        if (offset < firstChildOffset) {
            // A value must not straddle a page boundary, because readInt reads a single array.
            // Example with 1024-byte pages: offset 2100 gives delta 1076, child 1, index 12 + 64 =
            // 76.
            return readInt(offset);
        }
        int delta = offset - firstChildOffset;
        int child = delta / childPageSize;
        int index = 12 + (delta % childPageSize);
        return childPages[child].readInt(index);
    }

    public final void writeInt2(int offset, int value) {
        if (offset < firstChildOffset) {
            writeInt(offset, value);
            markDirty();
            return;
        }
        int delta = offset - firstChildOffset;
        int child = delta / childPageSize;
        int index = 12 + (delta % childPageSize);
        LinkRecord record = childPages[child];
        record.writeInt(index, value);
        record.markDirty();
    }

    public final long readLong2(int offset) {
        // The low half is masked so its sign cannot reduce the high half.
        return (((long) readInt2(offset)) << 32) + (((long) readInt2(offset + 4)) & 0xFFFFFFFFL);
    }

    public final void writeLong2(int offset, long value) {
        writeInt2(offset, (int) (value >>> 32));
        writeInt2(offset + 4, (int) (value & 0xFFFFFFFFL));
    }

    public final int readUnsignedByte(int offset) {
        if (offset < firstChildOffset) {
            return bytes[offset] & 0xFF;
        }
        int delta = offset - firstChildOffset;
        int child = delta / childPageSize;
        int index = 12 + (delta % childPageSize);
        return childPages[child].bytes[index] & 0xFF;
    }

    public final void writeUnsignedByte(int offset, int value) {
        if (offset < firstChildOffset) {
            bytes[offset] = (byte) value;
            markDirty();
            return;
        }
        int delta = offset - firstChildOffset;
        int child = delta / childPageSize;
        int index = 12 + (delta % childPageSize);
        LinkRecord record = childPages[child];
        record.bytes[index] = (byte) value;
        record.markDirty();
    }
}
