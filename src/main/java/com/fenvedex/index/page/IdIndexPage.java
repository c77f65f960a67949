package com.fenvedex.index.page;

import com.fenvedex.storage.Page;
import com.fenvedex.io.stream.DataWriter;
import com.fenvedex.jdo.ErrorMgr;

import java.io.IOException;

/**
 *	Structure of an Id-Index page:
 *
 *	[ 0 .. 5 | 6  7  8  9 | 10 11 12 13 | 14 | 15 ][16][17][18]...
 *
 *	Bytes 6-9 and 10-13 hold two counters used when the page is split.
 *	Bytes 14 and 15 hold the number of bytes needed to
 *	represent the key and the value of each entry.
 *	The minimum values are 2 and 2, respectively. However,
 *	if a larger ID or a larger value need to be stored,
 *	they will become 3, 4, 5 or even more.
 *	The entries start at byte 16.
 */
public final class IdIndexPage extends Page {

	/**
	 * Bytes 6-9 hold the split mask that compactInto widens by one bit per split.
	 */
	private static final int countOffset = 6;
	private static final int countOffset2 = 6;
	/**
	 * Bytes 10-13 hold the masked hash that the keys moved into a page by compactInto share.
	 */
	private static final int countOffset3 = 10;

	private static final int keyLengthOffset = 14;

	private static final int valueLengthOffset = 15;

	static final int HEADER_SIZE = 16;

	// Cached copies of the header fields:
	int keyLength;			// the current length of the key
	int valueLength;		// the current length of the value
	int recordSize;			// keyLength + valueLength


	/**
	 * A fresh page has no entries and the minimum 2-byte key and value fields.
	 */
	protected void format() {
		super.format();
		usedBytes = HEADER_SIZE;
		setKeyLength(2);
		setValueLength(2);
	}

	/**
	 * Writes the header byte and refreshes the cached sizes; recordSize must follow every change
	 * or entry addresses go wrong.
	 */
	private void setKeyLength(int newKeyLength) {
		bytes[keyLengthOffset] = (byte)newKeyLength;
		keyLength = newKeyLength;
		recordSize = keyLength + valueLength;
	}

	private void setValueLength(int newValueLength) {
		bytes[valueLengthOffset] = (byte)newValueLength;
		valueLength = newValueLength;
		recordSize = keyLength + valueLength;
	}

	protected void loadUsedBytes() {
		super.loadUsedBytes();
		// The lengths are read as signed bytes, so they stay correct only up to 127.
		keyLength = bytes[keyLengthOffset];
		valueLength = bytes[valueLengthOffset];
		recordSize = keyLength + valueLength;
	}

	/**
	 * findSlot binary-searches, so appended keys must keep the page in ascending key order. Value
	 * test example: with valueLength 2, 0x1234 >>> 8 = 0x12 fits, but 0x12345 >>> 8 = 0x123 does
	 * not.
	 */
	boolean insertEntry(long key, int value) {
		// New entries are appended at the page's tail,
		// after making sure that the key/value lengths are large enough.
		if ((key  >>> (keyLength<<3)) != 0 ||
		    (value >>> ((valueLength - 1) << 3)) > 0xFF) {
			if (!resizeFields(key, value))
				return false;
		}

		// Checked after resizing, since resizeFields may have enlarged recordSize.
		int currentUsedBytes = this.usedBytes;
		if (currentUsedBytes + recordSize > getPageSize())
			return false;

		writeKey(currentUsedBytes, key);
		writeValue(currentUsedBytes + keyLength, value);

		usedBytes += recordSize;
		markDirty();
		return true;
	}

	/**
	 * Returns the removed value; a missing key raises a data store exception rather than returning
	 * a flag.
	 */
	int removeEntry(long key) {
		int index = findSlot(key);
		if (index < 0)
			throw ErrorMgr.newDataStoreException("Object with ID #" + key + " cannot be found.");

		int oldValue = readValue(index + keyLength);

		deleteBytes(index, recordSize);
		markDirty();

		return oldValue;
	}

	/**
	 * Only the value can need wider fields here, because the key is already stored. Returns false
	 * when widening would overflow the page.
	 */
	boolean updateEntry(long key, int value) {
		if ((value >>> ((valueLength - 1) << 3)) > 0xFF) {
			if (!resizeFields(key, value))
				return false;
		}

		int index = findSlot(key);
		if (index < 0)
			throw ErrorMgr.newDataStoreException("Object with ID #" + key + " cannot be found.");

		writeValue(index + keyLength, value);
		markDirty();

		return true;
	}

	int getEntry(long key) {
		int index = findSlot(key);
		if (index < 0)
			throw ErrorMgr.newDataStoreException("Object with ID #" + key + " cannot be found.");

		return readValue(index + keyLength);
	}

	/**
	 * Binary search over fixed-size records. Returns the entry's byte address, or the complement
	 * of the address where the key would go. Example: recordSize 4, key belongs before the second
	 * entry, result ~20 = -21.
	 */
	private int findSlot(long key) {
		int total = recordSize;
		int first = 0;
		int last = (usedBytes - HEADER_SIZE) / total - 1;
		while (first <= last) {
			int i = (first + last) >> 1;
			int addr = HEADER_SIZE + i * total;
			long check = readKey(addr);
			if (key < check)
				last = i-1;
			else if (key > check)
				first = i+1;
			else
				return addr;
		}
		return ~(HEADER_SIZE + first * total);
	}

	/**
	 * Widens the fields to fit the new key and value and never shrinks them. Example: key 0x123456
	 * >>> 16 = 0x12, one extra byte, so 3 key bytes. Returns false, with nothing changed, if the
	 * widened entries would not fit.
	 */
	private boolean resizeFields(long newKey, int newValue) {
		int oldKeyLength = this.keyLength;
		int oldValueLength = this.valueLength;
		int oldRecordSize = this.recordSize;

		int newKeyLength = 2;
		for (long val = (newKey >>> 16); val != 0; val >>>= 8)
			newKeyLength++;
		if (newKeyLength < oldKeyLength)
			newKeyLength = oldKeyLength;

		int newValueLength = 2;
		for (int val = (newValue >>> 16); val != 0; val >>>= 8)
			newValueLength++;
		if (newValueLength < oldValueLength)
			newValueLength = oldValueLength;

		int newRecordSize = newKeyLength + newValueLength;

		// Calculate new size according to current entries count
		int entriesCount = (usedBytes - HEADER_SIZE) / oldRecordSize;
		int newUsedBytes = HEADER_SIZE + entriesCount * newRecordSize;
		if (newUsedBytes > getPageSize())
			return false;

		// Apply new sizes of the key and the value
		// before writing data that doesn't fit the old sizes.
		setKeyLength(newKeyLength);
		setValueLength(newValueLength);

		byte[] bytes = this.bytes;
		// Entries are moved from last to first. A record's new address is never below its old one,
		// so copying upward cannot overwrite an entry still to be read.
		for (int i = entriesCount; i-- > 0; ) {
			// First, read the key and value using the old sizes.
			this.keyLength = oldKeyLength;
			this.valueLength = oldValueLength;
			int oldAddr = HEADER_SIZE + i * oldRecordSize;
			long key = readKey(oldAddr);
			int value = readValue(oldAddr + oldKeyLength);

			// Finally, write the key and value using new key/value sizes.
			this.keyLength = newKeyLength;
			this.valueLength = newValueLength;
			int newAddr = HEADER_SIZE + i * newRecordSize;
			writeKey(newAddr, key);
			writeValue(newAddr + newKeyLength, value);
		}
		
		usedBytes = newUsedBytes;
		return true;
	}

	/**
	 * Splits this page by one more hash bit. Example: count 1 and count2 0 become count 3 and
	 * count2 2, so keys with (key >>> 6) & 3 == 2 move to the new page. The new page takes the
	 * same field sizes, so no entry needs widening.
	 */
	IdIndexPage compactInto(BlockObjectIndex index) {
		int size = recordSize;
		int keyLen = keyLength;
		int valLen = valueLength;

		IdIndexPage newPage = (IdIndexPage)pageFile.getPage(4);
		newPage.setKeyLength(keyLen);
		newPage.setValueLength(valLen);

		markDirty();

		int oldCount = getCount();
		int count = oldCount + oldCount + 1;
		setCount(count);
		newPage.setCount(count);

		int count2 = getCount2();
		count2 += oldCount + 1;
		newPage.setCount2(count2);

		int start = HEADER_SIZE;
		int limit = usedBytes;
		// Entries are rewritten in place. The write position never passes the read position, and
		// both pages keep ascending key order.
		usedBytes = HEADER_SIZE;
		while (start < limit) {
			long key = readKey(start);
			int value = readValue(start + keyLen);
			start += size;

			// Determine in which page to insert the entry.
			long hash = key >>> 6 & count;
			if (hash == count2)
				newPage.insertEntry(key, value);
			else
				insertEntry(key, value);
		}
		return newPage;
	}


	/**
	 * Stores the low keyLength bytes, most significant first.
	 */
	private void writeKey(int addr, long val) {
		for (int i = addr + keyLength; i-- > addr; ) {
			bytes[i] = (byte)(val & 0xFF);
			val >>>= 8;
		}
	}

	private void writeValue(int addr, int val) {
		for (int i = addr + valueLength; i-- > addr; ) {
			bytes[i] = (byte)(val & 0xFF);
			val >>>= 8;
		}
	}

	private long readKey(int addr) {
		// Keys are big-endian and always at least two bytes long.
		long key = ((bytes[addr++] & 0xFF) << 8) + (bytes[addr++] & 0xFF);
		if (keyLength > 2) {
			for (int end = addr + keyLength - 2; addr < end; )
				key = (key << 8) + (bytes[addr++] & 0xFF);
		}
		return key;
	}

	private int readValue(int addr) {
		int value = ((bytes[addr++] & 0xFF) << 8) + (bytes[addr++] & 0xFF);
		if (valueLength > 2) {
			for (int end = addr + valueLength - 2; addr < end; )
				value = (value << 8) + (bytes[addr++] & 0xFF);
		}
		return value;
	}

	int getCount() {
		return readInt(countOffset);
	}

	void setCount(int v) {
		writeInt(countOffset, v);
	}

	int getCount2() {
		return readInt(countOffset3);
	}

	void setCount2(int v) {
		writeInt(countOffset3, v);
	}

	
	/**
	 * Writes each key as a full long, in stored order.
	 */
	public void writeKeys(DataWriter out) throws IOException {
		byte[] bytes = this.bytes;
		int limit = usedBytes;
		int size = recordSize;
		for (int pos = HEADER_SIZE; pos < limit; ) {
			long key = readKey(pos);
			out.writeLong(key);
			pos += size;
		}
	}
}
