package com.fenvedex.index2;

/**
 * Contains constants that identify different kinds of index nodes.
 */
public interface IndexNodeKinds {

	//////////////////////////////// CONSTANTS //////////////////////////////////

	/**
	 * A simple (leaf) index node.
	 */
	static final int SIMPLE_KIND = 1;

	/**
	 * A collection index node.
	 */
	static final int LIST_KIND = 2;

	/**
	 * A composite index node.
	 */
	static final int COMPOSITE_KIND = 3;

	static final int ARRAY_KIND = 4;
	static final int RANGE_KIND = 5;
	static final int KEY_KIND = 6;
	static final int TEXT_KIND = 7;
	/**
	 * These values are written as the node's kind byte, so changing them breaks stored indexes. 8
	 * and 9 are not in kind order.
	 */
	static final int BLOB_KIND = 9;
	static final int EMPTY_KIND = 8; // a placeholder, read as no node

	/**
	 * Values for the mode argument of indexRecord.
	 */
	static final int MODE_READ = 1;
	static final int MODE_WRITE = 2;
	static final int MODE_UPDATE = 3;

}
