package com.fenvedex.storage;

/**
 * A cursor for iterating over used record pages in increasing address order.
 */
public final class RecordCursor {

    private PageFile source;
    /**
     * Starts at 0 and next searches from position + 1, so page 0 is never returned and no page is
     * returned twice.
     */
    private int position; // represents the current page number
    private boolean[] filter; // pre allocated type filter for findPageOfTypes

    /**
     * Creates a new cursor.
     *
     * @param source  the source file
     */
    public RecordCursor(PageFile source) {
        this.source = source;

        // Initialize type filter - only page types 8 and 9 are accepted
        this.filter = new boolean[11];
        // The filter is indexed by page type; a length of 11 covers types 0 to 10.
        filter[8] = true;
        filter[9] = true;
    }

    /**
     * Returns the next page in the cursor position.
     * Returns null if no pages are left.
     */
    public com.fenvedex.storage.Page next() {
        // On null the position stays at the last page returned.
        com.fenvedex.storage.Page page = source.findPageOfTypes(position + 1, filter);
        if (page != null)
            position = page.pageNumber;
        return page;
    }

    /**
     * Can be used to query the current position of the cursor.
     */
    public int getPosition() {
        return position;
    }

}
