/*
 * Integer codes for page kinds, written into byte 0 of each page when it is formatted and read
 * back to pick the page class on load, plus a set of flag values.
 */
package com.fenvedex.storage;

// page types
public interface PageType {
    /**
     * These codes also index the boolean array passed to findPageOfTypes, so that array must be
     * longer than any code it checks.
     */
    public static final int PAGE_TYPE_HEADER      = 1;
    public static final int PAGE_TYPE_DATA        = 2;
    public static final int PAGE_TYPE_INDEX       = 3;
    public static final int PAGE_TYPE_LIST        = 4;
    public static final int PAGE_TYPE_BLOB        = 5;
    public static final int PAGE_TYPE_ROOT        = 6;
    public static final int PAGE_TYPE_CLASS       = 7;
    public static final int PAGE_TYPE_FREE        = 8;
    public static final int PAGE_TYPE_MAP         = 9;
    public static final int PAGE_TYPE_SET         = 10;
    public static final int PAGE_TYPE_TABLE       = 11;

    public static final int FLAG_NONE = 1;
    public static final int FLAG_READ = 2;
    public static final int FLAG_WRITE = 3;
    public static final int FLAG_SYNC = 4;

    /**
     * Equals the highest flag value, 4.
     */
    public static final int FLAG_LAST = FLAG_SYNC;
}
