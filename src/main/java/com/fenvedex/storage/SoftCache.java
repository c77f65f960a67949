package com.fenvedex.storage;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * A Soft cache of pages.
 */
final class SoftCache {

	///////////////////////////// ATTRIBUTES ////////////////////////////////

	// Hash map-like fields
	private CacheEntry[] buckets; // 1. the hash buckets
	private int size;             // 2. the number of (active) records in the map
	private int threshold;        // 3. values of 'size' above this limit cause the table to be resized

	/** The load factor used to compute the resize threshold. */
	private static final float LOAD_FACTOR = 0.40F;

	/** Stale collected cache entries are enqueued in this {@link ReferenceQueue}. */
	private static ReferenceQueue staleQueue = new ReferenceQueue();

	///////////////////////////// CONSTRUCTORS //////////////////////////////

	/**
	 * Creates and initializes a map instance.
	 */
	SoftCache() {
		// 997 buckets with a 0.40 load factor give a threshold of 398.
		this.buckets = new CacheEntry[997];
		this.threshold = (int)(LOAD_FACTOR * buckets.length);
	}

	static {
		// One daemon thread serves every SoftCache through the shared staleQueue; each entry
		// carries its owner so it is evicted from the right map. remove() blocks without a
		// timeout, so the loop ends only on interrupt.
		Thread staleCollector = new Thread(new Runnable() {
			public void run() {
				try {
					ReferenceQueue myQueue = staleQueue;
					CacheEntry cacheEntry;
					while((cacheEntry = (CacheEntry)(myQueue.remove())) != null)
						cacheEntry.evict();
				}
				catch(InterruptedException e) {
					// Done!
				}
			}
		});
		staleCollector.setName("ODB-CacheManager");
		staleCollector.setDaemon(true);
		staleCollector.start();
	}

	//////////////////////////// METHODS /////////////////////////////////////

	/**
	 * Inserts a page in the cache.
	 */
	synchronized void put(Page page) {

		// Rehash the map if necessary
		// When the table is full, it gets rehashed to 2 * capacity + 1 buckets.
		if(size >= threshold) {
			// Grows to 2n + 1 buckets (997 to 1995) and drops collected entries, then re-checks,
			// since the raised threshold usually lets the recursive put insert.
			rehash(2 * buckets.length + 1);
			put(page); // re-insert the page
		}
		else {

			// Insert into some specific bucket
			int index = page.pageNumber % buckets.length;
			// New entries go to the front of the bucket and existing keys are not checked, so one
			// page number can have several entries; remove(int) drops them all.
			CacheEntry cacheEntry = new CacheEntry(this, page);
			cacheEntry.next = buckets[index];
			buckets[index] = cacheEntry;
			size++;
		}
	}

	/**
	 * A private support method that allocates more (or less) buckets and puts all of the currently stored values in them.
	 * Entries whose pages were already collected are dropped.
	 */
	private synchronized void rehash(int newCapacity) {
		CacheEntry oldEntries[] = this.buckets;
		final int oldCapacity = oldEntries.length;

		CacheEntry[] newEntries = new CacheEntry[newCapacity];
		this.threshold = (int)(newCapacity * LOAD_FACTOR);
		this.buckets = newEntries;

		for(int i = oldCapacity, index; i-- > 0;) {
			for(CacheEntry oldCacheEntry = oldEntries[i], cacheEntry; oldCacheEntry != null; ) {
				cacheEntry = oldCacheEntry;
				oldCacheEntry = oldCacheEntry.next;

				// A collected entry may still be waiting in staleQueue; its later removeEntry
				// finds nothing and leaves size unchanged.
				if(cacheEntry.get() == null)
					size--;
				else {
					index = cacheEntry.key % newCapacity;
					cacheEntry.next = newEntries[index];
					newEntries[index] = cacheEntry;
				}
			}
		}
	}


	/**
	 * Checks whether the given key exists in the cache. Returns its value if it does, null else.
	 */
	synchronized Page get(int pageNumber) {
		final CacheEntry[] entries = this.buckets;
		final int index = pageNumber % entries.length;
		for(CacheEntry cacheEntry = entries[index]; cacheEntry != null; cacheEntry = cacheEntry.next) {
			if(cacheEntry.key == pageNumber) {
				// A cleared entry is unlinked here, and the scan continues for another entry with
				// the same key.
				Page page = (Page)(cacheEntry.get());
				if(page != null)
					return page;

				removeEntry(cacheEntry);
			}
		}
		return null;
	}

	/**
	 * Removes all cache entries for the specified page number.
	 */
	synchronized void remove(int pageNumber) {
		// A negative page number would give a negative bucket index from %.
		if(pageNumber < 0)
			return;

		final CacheEntry[] entries = this.buckets;
		int index = pageNumber % entries.length;

		CacheEntry cacheEntry = entries[index];
		// prevEntry advances only past entries that are kept, so adjacent matches are unlinked
		// correctly.
		for(CacheEntry prevEntry = null; cacheEntry != null; cacheEntry = cacheEntry.next) {
			if(pageNumber != cacheEntry.key) {
				prevEntry = cacheEntry;
				continue;
			}

			size--;
			if(prevEntry != null)
				prevEntry.next = cacheEntry.next;
			else
				entries[index] = cacheEntry.next;
		}
	}

	/**
	 * Removes a cache entry from the map.
	 */
	synchronized void removeEntry(CacheEntry removed) {
		final CacheEntry[] entries = this.buckets;
		int index = removed.key % entries.length;

		CacheEntry cacheEntry = entries[index];
		// Matches by identity, so only that exact entry goes; if rehash or get already dropped it,
		// nothing changes.
		for(CacheEntry prevEntry = null; cacheEntry != null; prevEntry = cacheEntry, cacheEntry = cacheEntry.next) {
			if(removed != cacheEntry)
				continue;

			size--;
			if(prevEntry != null)
				prevEntry.next = cacheEntry.next;
			else
				entries[index] = cacheEntry.next;

			return;
		}
	}

	void purgeStale() {

	}

	//////////////////////// INNER CLASSES //////////////////////////////////

	/** A linked list of records */
	private static class CacheEntry extends SoftReference {

		/** Page number. */
		int key;

		/** The next entry in a hash bucket linked list. */
		CacheEntry next;

		private final SoftCache owner;

		/**
		 * Builds a new cache entry.
		 */
		CacheEntry(SoftCache owner, Page page) {
			// Registering with staleQueue lets the collector thread evict the entry once its page
			// is cleared; key is copied so the bucket can still be found after that.
			super(page, staleQueue);
			this.owner = owner;
			this.key = page.pageNumber;
		}

		/**
		 * Removes this entry from its owner cache once its page has been collected.
		 */
		void evict() {
			owner.removeEntry(this);
		}
	}

}
