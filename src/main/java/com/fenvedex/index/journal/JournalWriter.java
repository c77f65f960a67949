/*
 * Collects cache entries to be stored and replays them into the data file. For each entry it
 * records the entry, serializes it through the stream (cast to ObjectGraphWriter), and brackets
 * those bytes with OP_1 and OP_2 in the op list inherited from OpBuffer. Entries before baseCount
 * are existing objects and are updated; entries from baseCount on are new, get IDs from the
 * FileHeader, and are inserted. replay copies the recorded bytes into a second buffer, patches in
 * positions, length headers and StringLog values, stores each object, then deletes the entries
 * queued by addEntries.
 */
package com.fenvedex.index.journal;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectGraphWriter;
import com.fenvedex.index.ObjectSession;
import com.fenvedex.index.page.BlockManager;
import com.fenvedex.index.page.BlockObjectIndex;
import com.fenvedex.storage.FileHeader;
import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.jdo.ErrorMgr;

/*
 * Records the entries to be written together with their serialized data and
 * the ops needed to complete that data, and replays them into the data file.
 */
public final class JournalWriter extends OpBuffer {

	/**
	 * In replay, OP_1 and OP_2 mark the start and end of one object. OP_3 and OP_4 open and close
	 * a section that gets a length header, OP_5 writes a new entry's position, and OP_6 writes a
	 * tagged value taken from a StringLog entry.
	 */
	private static final int OP_1 = 1;
	private static final int OP_2 = 2;
	public static final int OP_3 = 3;
	public static final int OP_4 = 4;
	public static final int OP_5 = 5;
	public static final int OP_6 = 6;

	/**
	 * Entries queued for deletion; replay deletes them after all writes.
	 */
	private Location[] entries2 = new Location[8];
	private int entryCount2;
	/**
	 * Scratch buffer that replay creates at 4096 bytes and keeps for reuse.
	 */
	private PackedBuffer buffer;
	/**
	 * Stack of newData positions pushed by OP_3 and popped by OP_4.
	 */
	private int[] ops2 = new int[4];
	/**
	 * Index in entries where new objects begin; entries below it are updated, not inserted.
	 */
	protected int baseCount;
	private boolean verbose;
	private StringLog context;

	public JournalWriter(PackedBuffer stream, StringLog strings) {
		super(stream);
		this.context = strings;
	}

	public void reset() {
		super.reset();
		entryCount2 = 0;
	}

	/**
	 * Sets whether to check each updated or deleted entry against the owner first.
	 */
	public void setVerbose(boolean b) {
		this.verbose = b;
	}

	public void writeChain(CacheEntry e) {
		while (e != null) {
			writeEntry(e);
			e = e.prevInList;
		}
	}

	/**
	 * Setting baseCount first makes every entry written after this call count as new, even when e
	 * is null. The first loop walks prevInList to the head of the chain; the second then writes
	 * forward along nextInCache.
	 */
	public void writeBaseChain(CacheEntry e) {
		this.baseCount = entryCount;
	    if (e != null) {
	    	// Go back to the first entry of the chain.
			CacheEntry base;
	    	while ((base = e.prevInList) != null)
				e = base;
			
		    while (e != null) {
				writeEntry(e);
				e = e.nextInCache;
		    }
	    }
	}

	/**
	 * Queues entry and each entry reached through prevInList for deletion, growing entries2 when
	 * it is full.
	 */
	public void addEntries(CacheEntry entry) {
		while (entry != null) {
			if (entries2.length <= entryCount2)
				entries2 = SupportUtils.growEntryArray(entries2);

			entries2[entryCount2++] = entry;
			entry = entry.prevInList;
		}
	}

	/**
	 * OP_2's delta covers the bytes serialized since the previous op, so replay knows where this
	 * object's bytes end.
	 */
	private void writeEntry(CacheEntry entry) {
		addOp(OP_1);
		addEntry(entry);
		ObjectGraphWriter stream = (ObjectGraphWriter)this.stream;	
		stream.writeEntry(entry);
		addOp(OP_2);
	}

	public void replay(ObjectSession session, Object owner, BlockManager data, FileHeader header, BlockObjectIndex trie) {
		byte[] dst = stream.bytes;
		PackedBuffer newData = buffer;
		int srcPos = 0;
		int dstPos = stream.position;
		int[] ops = this.ops;
		int opCount = this.opCount;
		Location[] entries = this.entries;
		Location[] contextEntries = context.getEntries();
		int baseCount = this.baseCount;
		int[] ops2 = this.ops2;
		int ops2Pos = 0;
		
		if (newData == null)
			newData = buffer = new PackedBuffer(4096);

		// IDs are assigned only for the range baseCount..entryCount, and only when that range is
		// not empty.
		if (baseCount != entryCount) {
			// Assign real IDs to all new objects.
			header.assignIds(entries, baseCount, entryCount);
		}

		// Move each new entry to the slot given by its recorded index.
		if (entryCount > baseCount) {
			// The last entry's getSize() is its target slot relative to baseCount. Example: with
			// baseCount 2 and entryCount 5, rootIndex is 4 and offset is 2. A size of 2 means
			// nothing moves. A size of 5 grows the array past index 7 and moves each of slots 4..2
			// to 2 plus its size. Vacated slots are left null, and OP_1 skips them.
			int rootIndex = entryCount - 1;
			int rootEntry = entries[rootIndex].getSize();
			int offset = rootIndex - baseCount;
			if (rootEntry != offset) {
				while (entries.length <= baseCount + rootEntry)
					this.entries = entries = SupportUtils.growEntryArray(entries);
				while (rootIndex >= baseCount) {
					Location entry = entries[rootIndex];
					offset = entry.getSize();
					int ofs = baseCount + offset;
					if (ofs != rootIndex) {
						entries[ofs] = entry;
						entries[rootIndex] = null;
					}
					rootIndex--;
				}
			}
		}

		int entryIndex = 0;
		int opsPos = 0;
		// Each record is a count of stream bytes since the previous op, the op code, then its
		// arguments. The bytes are copied first so that each op acts at the right point in
		// newData.
		while (opsPos < opCount) {
			
			int pos = ops[opsPos++];
			if (pos > 0) {
				int newPos = srcPos + pos;
				newData.writeBytesRange(dst, srcPos, pos);
				srcPos = newPos;
			}
			int op = ops[opsPos++];
			switch (op) {
			case OP_1:
				// Each object is rebuilt from position 0, starting with the packed position of the
				// next non-null entry.
				newData.position = 0;
				Location entry;
				while ((entry = entries[entryIndex]) == null)
					entryIndex++;
				newData.writePackedLong(entry.getPosition());
				break;
			case OP_2:
				entry = entries[entryIndex];
				// newData.position is the object's length here. Slots from baseCount on are
				// inserted and lower slots are updated, with a lock check first in verbose mode.
				pos = newData.position;
				newData.position = 0;
				if (entryIndex >= baseCount)
					data.insertObject(entry, newData, pos, trie);
				else {
					if (this.verbose)
						session.checkOptimisticLock(entry.getPosition(), owner);
					data.updateObject(entry, newData, pos, trie);	
				}

				entryIndex++;
				session.writeReachableRecord(newData);
				break;
			case OP_3:
				if (ops2Pos >= ops2.length)
					this.ops2 = ops2 = SupportUtils.growIntArray(ops2);
				pos = newData.position;
				ops2[ops2Pos++] = pos;
				break;
			case OP_4:
				// Pops the position pushed by the matching OP_3; the op's argument selects the
				// header form used by writeJump.
				ops2Pos--;
				pos = ops2[ops2Pos];
				boolean update = ops[opsPos++] != 0;
				writeJump(newData, pos, update);
				break;
			case OP_5:
				// The argument is relative to baseCount, so it resolves against the reordered
				// slots.
				pos = baseCount + ops[opsPos++];
				entry = entries[pos];
				newData.writePackedLong(entry.getPosition());
				break;
			case OP_6:
				// Arguments are a StringLog entry index, a kind and an external flag; the entry's
				// position is truncated to int.
				int idx = ops[opsPos++];
				Location contxt = contextEntries[idx];
				int val = (int)contxt.getPosition();
				int kind = ops[opsPos++];
				boolean external = (ops[opsPos++] != 0);
				newData.writeTagged(val, kind, external);
				break;
			default:
				throw ErrorMgr.newInternalException();
			}
		}

		// Deletions run last, from the last queued entry to the first, and then the same number of
		// IDs is reserved.
		if (this.entryCount2 != 0) {
			// Delete the removed entries.
			entries = this.entries2;
			for (int i = this.entryCount2; i-- > 0; ) {
				Location entry = entries[i];
				if (this.verbose)
					session.checkOptimisticLock(entry.getPosition(), owner);
				data.deleteObject(entry, trie);
			}
			header.reserveIds(this.entryCount2);
		}
	}

	/**
	 * Inserts a header before the bytes written since origin, encoding their length. With update
	 * false it is one byte, 96 + size (size 10 gives 106). With update true: under 128 it is ~size
	 * (5 gives 0xFA); up to 20479 it is 16 + (size >> 8) and the low byte (300 gives 17, 44);
	 * otherwise it is 1 followed by a packed int. Position is then set to the value insertGap
	 * returned.
	 */
	private void writeJump(PackedBuffer data, int origin, boolean update) {
		int size = data.position - origin;
		int leb; 
		if (update == false) {
			leb = data.insertGap(origin, 1);
			data.writeByte(96 + size);
		}
		else {
			if (size < 128 ) {
				leb = data.insertGap(origin, 1);
				data.writeByte(~size);
			}
		    // Sizes from 128 to 20479 bytes take a two byte header.
		    else if (size < 20480) {
		        leb = data.insertGap(origin, 2);
		        data.writeByte(16 + (size >> 8));
		        data.writeByte(size & 0xFF);
		    }
			else {
				leb = data.insertGap(origin, 1 + PackedBuffer.packedIntSize(size));
				data.writeByte(1);
				data.writePackedInt(size);
			}
		}
	    data.position = leb;
	}

	/**
	 * index is relative to baseCount, matching the indices used by OP_5.
	 */
	Location getEntry(int index) {
		return entries[baseCount + index];
	}

	/**
	 * Assigns temporary negative positions (-1, -2, ...) to the new entries.
	 */
	public void renumberEntries() {
		// Example: with baseCount 3 and entryCount 5, slots 3 and 4 get positions -1 and -2.
		Location[] entries = this.entries;
		int n = baseCount;
		int removed = -1;
		while (n < this.entryCount) {
			Location c = entries[n++];
			c.setPosition(removed--);
		}
	}

	public void write(PackedBuffer sb) {
		super.write(sb);
		sb.writePackedInt(baseCount);
		sb.writePackedInt(entryCount2);
		sb.writeReferencesRange(entries2, entryCount2);
		sb.writeBoolean(verbose);
	}

	/**
	 * Must read fields in exactly the order write writes them.
	 */
	public void read(PackedBuffer sb) {
		super.read(sb);
		baseCount = sb.readPackedInt();
		entryCount2 = sb.readPackedInt();
		entries2 = sb.readReferencesBuffer(entries2, entryCount2);
		verbose = sb.readBoolean();
	}
}
