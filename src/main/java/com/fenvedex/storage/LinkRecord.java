package com.fenvedex.storage;

import java.util.Arrays;

/**
 * A page that maintains a link to another page of the page file.
 */
public class LinkRecord extends Page {

	////////////////////////////// ATTRIBUTES /////////////////////////////////

	// 0-5/6 - reserved
	// 6-9/4 - link to alternative location
	private static final int LINK_OFFSET = 6;
	/**
	 * The link occupies bytes 6-9; format zeroes bytes 6 to RECORD_SIZE - 1 (6-11), which covers
	 * the link and the two bytes after it.
	 */
	private static final int LINK_START = LINK_OFFSET;

	protected static final int RECORD_SIZE = 12;

	/////////////////////////// CONSTRUCTORS ////////////////////////////////

	protected LinkRecord() {

	}

	protected void format() {
		super.format();
		// A zero link is the null pointer for getLink and loadLinked.
		Arrays.fill(bytes, LINK_START, RECORD_SIZE, (byte)0);
	}

	//////////////////////////// METHODS ////////////////////////////////////

	/**
	 * Returns the currently stored link.
	 * Returns 0 if the link is empty (means a null pointer).
	 */
	public final int getLink() {
		return readInt(LINK_START);
	}

	/**
	 * Stores a new link.
	 */
	public final void setLink(int pageNumber) {
		writeInt(LINK_START, pageNumber);
	}

	/**
	 * Returns the current linked record, or null if the link is a null pointer.
	 */
	public final LinkRecord loadLinked(boolean cache) {
		int link = readInt(LINK_START);
		if(link == 0)
			return null;

		// The cast requires the linked page to be a LinkRecord; any other page type throws
		// ClassCastException.
		return (cache)? (LinkRecord)(pageFile.getCachedPage(link)) : (LinkRecord)(pageFile.readPage(link));
	}

}
