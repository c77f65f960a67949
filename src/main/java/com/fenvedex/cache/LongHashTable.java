/*
 * Indexes CacheEntry objects by storage position in a chained hash table whose chains run through
 * each entry's bucketNext link, so no separate node objects are needed. The bucket is the low 32
 * bits of the position, masked to be non-negative, modulo the table length. put grows the table
 * once the count passes capacity times load factor, and remove shrinks it when the count drops
 * below a sixteenth of that threshold. Each resize drops entries whose getObject returns null.
 */
package com.fenvedex.cache;

final class LongHashTable {

	private int size;

	private int minSize;
	
	CacheEntry[] table;

	private int resizeThreshold;

	/**
	 * -1 disables shrinking until the first resize sets a real threshold.
	 */
	private int shrinkThreshold = -1;

	private float loadFactor;

	LongHashTable(int capacity, float loadFactor) {
		this.loadFactor = loadFactor;
		this.resizeThreshold = (int) (capacity * loadFactor);
		this.table = new CacheEntry[capacity];
	}

	void put(CacheEntry entry) {
		final int resizeThreshold = this.resizeThreshold;

		// The count rises before insertion, so growth happens when the new entry pushes it past
		// the threshold; the capacity becomes 2n+1, for example 11 becomes 23.
		if (++this.size > resizeThreshold) {
			resize((table.length << 1) + 1);
		}

		final CacheEntry[] table = this.table;
		// Example: position 0x100000005 truncates to 5, so with 11 buckets it lands in bucket 5.
		final int bucketIndex = (((int) entry.getPosition()) & 0x7FFFFFFF) % table.length;

		entry.bucketNext = table[bucketIndex];
		table[bucketIndex] = entry;
	}

	private void resize(int newCapacity) {
		final CacheEntry[] oldTable = this.table;
		final int oldCapacity = oldTable.length;

		final CacheEntry[] newTable = this.table = new CacheEntry[newCapacity];
		this.resizeThreshold = (int) (newCapacity * this.loadFactor);
		// Shrinking is armed only while a sixteenth of the new grow threshold is at least minSize.
		this.shrinkThreshold = this.resizeThreshold / 16;
		if (this.shrinkThreshold < this.minSize) {
			this.shrinkThreshold = -1;
		}

		CacheEntry nextEntry;
		for (int i = oldCapacity; i-- > 0;) {
			nextEntry = oldTable[i];
			while (nextEntry != null) {
				final CacheEntry entry = nextEntry;
				nextEntry = nextEntry.bucketNext;

				// If the object has been garbage collected
				if (entry.getObject() == null) {
					// Cleared entries leave both the chain and the count.
					this.size--;
					continue;
				}

				final int bucketIndex = (((int) entry.getPosition()) & 0x7FFFFFFF) % newCapacity;
				entry.bucketNext = newTable[bucketIndex];
				newTable[bucketIndex] = entry;
			}
		}
	}

	void remove(CacheEntry obs) {
		final CacheEntry[] table = this.table;
		final int bucketIndex = ((int) obs.getPosition() & 0x7FFFFFFF) % table.length;

		CacheEntry prevEntry = null;
		CacheEntry entry = table[bucketIndex];

		while (entry != null) {
			if (entry == obs) {
				// Found the element.
				size--;
				if (prevEntry != null) {
					prevEntry.bucketNext = entry.bucketNext;
				} else {
					table[bucketIndex] = entry.bucketNext;
				}

				if (this.size < this.shrinkThreshold) {
					// The new capacity is twice the remaining size divided by the load factor, and
					// at least 1. For example, size 3 with load factor 0.75 gives 8 buckets.
					resize(Math.max(1, (int) (2 * this.size / this.loadFactor)));
				}
				break;
			}
			prevEntry = entry;
			entry = entry.bucketNext;
		}
	}

	int size() {
		return this.size;
	}

	CacheEntry get(long key) {
		final CacheEntry[] table = this.table;
		final int bucketIndex = (((int) key) & 0x7FFFFFFF) % table.length;

		CacheEntry entry = table[bucketIndex];
		while (entry != null) {
			// Comparing the full 64-bit position keeps apart keys that collide in their low 32
			// bits.
			if (entry.getPosition() == key) {				
				return entry; // Found the element.
			}
			entry = entry.bucketNext;
		}

		return null;
	}

}
