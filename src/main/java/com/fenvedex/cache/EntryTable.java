package com.fenvedex.cache;

/**
 * Hash table of cache entries, keyed by the identity hash of their objects.
 * Entries of the same slot are chained through their prevInCache field.
 */
public final class EntryTable {

    /**
     * Hash table of persistence entries.
     */
    private CacheEntry[] table;

    /**
     * Number of entries currently stored in this table.
     */
    private int count;

    /**
     * The initial size of the table; no shrink below it.
     */
    private int initialCapacity;

    /**
     * Threshold for rehash to a larger table.
     */
    private int threshold;

    /**
     * Threshold for shrink (-1 for no shrink).
     */
    private int shrinkThreshold = -1;

    /**
     * Defines the ratio of (threshold / table.length).
     */
    private float loadFactor;

    /**
     * Initialize layout of this cache table with the given arguments.
     *
     * @param size initial size of this table
     * @param loadFactor defines the reference entries per slot threshold.
     */
    EntryTable(int size, float loadFactor) {
        this.initialCapacity = size;
        this.loadFactor = loadFactor;
        // For example, size 100 with load factor 0.75 gives a threshold of 75.
        this.threshold = (int)(size * loadFactor);
        this.table = new CacheEntry[size];
    }

    /**
     * Put a cache entry into this table.
     *
     * @param entry the added entry to this cache table.
     */
    public synchronized void put(CacheEntry entry) {
        // count is raised before the check. Growth goes to 2n+1, so 100 slots become 201.
        if (++count > threshold) {
            rehash((table.length << 1) + 1);
        }
        CacheEntry[] local = this.table;
        // This must land in the same slot as findByIdentity, which masks the identity hash with
        // 0x7FFFFFFF.
        int pos = entry.getIdentityHash() % local.length;
        entry.prevInCache = local[pos];
        local[pos] = entry;
    }

    /**
     * Move all entries whose objects still exist into a new table of the given size.
     * Entries whose objects were cleared are dropped.
     */
    private void rehash(int newSize) {
        CacheEntry[] local = this.table;
        int i = local.length;
        this.table = new CacheEntry[newSize];
        this.threshold = (int)(newSize * loadFactor);

        // Shrinking is allowed only far below the threshold. For example, 201 slots at 0.75 give
        // threshold 150 and shrink threshold 9, and any shrink threshold under the initial
        // capacity disables shrinking.
        this.shrinkThreshold = this.threshold / 16;
        if (shrinkThreshold < initialCapacity) {
            shrinkThreshold = -1; // no shrink
        }

        while (i-- > 0) {
            for (CacheEntry entry = local[i]; entry != null; ) {
                CacheEntry curr = entry;
                entry = entry.prevInCache;
                // Entries whose objects were collected are dropped here, so count includes them
                // only until the next rehash.
                if (curr.getObject() == null) {
                    count--;
                } else {
                    int pos = curr.getIdentityHash() % newSize;
                    curr.prevInCache = table[pos];
                    table[pos] = curr;
                }
            }
        }
    }

    /**
     * Remove a cache entry from this table, shrinking the table when needed.
     *
     * @param entry the cache entry to remove.
     */
    public synchronized void remove(CacheEntry entry) {
        CacheEntry[] local = this.table;
        int pos = entry.getIdentityHash() % local.length;
        CacheEntry curr;
        CacheEntry prev = null;

        for (curr = local[pos]; curr != null; prev = curr, curr = curr.prevInCache) {
            if (curr == entry) {
                count--;
                if (prev != null) {
                    prev.prevInCache = curr.prevInCache;
                } else {
                    local[pos] = curr.prevInCache;
                }
                if (count < shrinkThreshold) {
                    // The new size is twice the count divided by the load factor. For example,
                    // count 8 at 0.75 gives 21 slots.
                    rehash((int)(count * 2 / loadFactor));
                }
                return;
            }
        }
    }

    /**
     * Return the number of entries currently in this cache table.
     *
     * @return the number of entries currently in this cache table.
     */
    int size() {
        return count;
    }

    /**
     * Search for the requested entry by its strong reference.
     *
     * @param value strongly referenced value of the searched entry.
     * @return the requested entry.
     */
    public synchronized CacheEntry findByIdentity(Object value) {
        CacheEntry[] local = this.table;
        int hash = System.identityHashCode(value) & 0x7FFFFFFF;
        // Search strong internal reference.
        CacheEntry entry = local[hash % local.length];
        while (entry != null) {
            // Entries match by reference identity, not by equals.
            if (entry.getObject() == value) {
                return entry;
            }
            entry = entry.prevInCache;
        }
        return null;
    }

}
