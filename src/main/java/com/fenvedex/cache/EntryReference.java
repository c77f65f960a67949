package com.fenvedex.cache;

import java.lang.ref.SoftReference;

/**
 * Extension to SoftReference to keep track of cache entries. The reference is
 * registered with the reference queue of the entry's owner session.
 *
 */
public final class EntryReference extends SoftReference {

    /**
     * The referenced cache entry (needed here for access after object is GC'ed).
     */
    private CacheEntry entry;

    /**
     * Attach softly the given entry to its referenced instance.
     *
     * @param entry the referencing cache entry.
     * @param obj the referenced instance.
     */
    public EntryReference(CacheEntry entry, Object obj) {
        // Registering with the owner session's queue lets that session find references once their
        // objects are collected.
        super(obj, entry.getOwner().getRefQueue());
        // The entry is held strongly so it is still reachable after the object is cleared.
        this.entry = entry;
    }

    /**
     * Return the cache entry of this reference (before or after the garbage collection).
     *
     * @return the cache entry of this reference.
     */
    public CacheEntry getEntry() {
        return entry;
    }
    
}
