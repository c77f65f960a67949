package com.fenvedex.collections;

// A hash table with int keys
public final class IntHashTable {

    /**
     * Separate chaining: each bucket is a linked list of entries.
     */
    Entry[] buckets;
    private int count;
    private int threshold;
    private float loadFactor;

    public IntHashTable(final int initialCapacity, final float loadFactor) {
        this.loadFactor = loadFactor;
        // Example: capacity 11 and load factor 0.75 give threshold 8.
        threshold = (int) (initialCapacity * loadFactor);
        buckets = new Entry[initialCapacity];
    }

    // Add a key and its associated object
    public void put(final int key, final Object data) {
        // Grows before inserting once count reaches threshold; capacity n becomes 2n+1, e.g. 11 to
        // 23.
        if (count >= threshold) {
            rehash(2 * buckets.length + 1);
            // Recursive, so a new threshold still at or below count triggers another growth.
            put(key, data); // put the new entry, now that there is room
        } else {
            // For example, key -1 masks to 2147483647 before the modulo.
            int index = (key & 0x7FFFFFFF) % buckets.length; // ensure non-negative
            // There is no check for an existing key: a duplicate put adds another entry and
            // increases count.
            Entry newEntry = new Entry(key, data);
            newEntry.next = buckets[index];
            buckets[index] = newEntry; // add to the bucket
            count++;
        }
    }

    // Rehash the buckets with a given capacity
    private void rehash(final int newCapacity) {
        Entry[] curBuckets = buckets;
        int capacity = curBuckets.length;
        Entry[] newBuckets = new Entry[newCapacity];
        threshold = (int) (newCapacity * loadFactor);
        for (int i = capacity; i-- != 0;) {
            Entry e = curBuckets[i];
            while (e != null) { // for every entry in every bucket
                Entry cur = e;
                e = e.next;
                // Entries are re-bucketed by the new capacity; chain order within a bucket may
                // change.
                int key = (cur.key & 0x7FFFFFFF) % newCapacity;
                cur.next = newBuckets[key]; // into new buckets
                newBuckets[key] = cur;
            }
        }
        buckets = newBuckets;
    }

    /**
     * Remove an existing key.
     *
     * @return true iff the key was removed
     */
    public boolean remove(final int key) {
        Entry[] buckets = this.buckets;
        int index = (key & 0x7FFFFFFF) % buckets.length; // ensure non-negative
        Entry current = buckets[index];
        Entry previous = null;
        while (current != null) {
            // Only the first matching entry in the chain is removed.
            if (current.key == key) { // search the entire bucket chain
                count--;
                if (previous != null) {
                    previous.next = current.next; // remove if found
                } else {
                    buckets[index] = current.next; // remove root
                }
                return true;
            } else {
                previous = current;
                current = current.next;
            }
        }
        return false;
    }

    public void clear() {
        // Keeps the bucket array and threshold, so the table does not shrink.
        if (count > 0) {
            Entry[] buckets = this.buckets;
            for (int i = buckets.length; --i >= 0;) {
                buckets[i] = null; // each bucket
            }
            count = 0; // ensure no items exist
        }
    }

    // Get the data object for a key, or null for a non-existing key
    public Object get(final int key) {
        Entry[] buckets = this.buckets;
        int index = (key & 0x7FFFFFFF) % buckets.length;
        Entry current = buckets[index];
        while (current != null) {
            if (current.key == key) {
                return current.value;
            } else {
                current = current.next;
            }
        }
        return null;
    }

    // Return the number of entries in the collection
    public int size() {
        return count;
    }

    // Just a collection entry
    private final static class Entry {
        int key;
        Object value;
        Entry next;

        Entry(int k, Object v) {
            key = k;
            value = v;
        }
    }

}
