/*
 * Shared base for the journal logs: an entry array, the byte stream the entries are serialized
 * into, and a flat int op list. Each op is stored as the number of stream bytes written since the
 * previous op, the op code, then zero to three arguments, so replay can walk the stream and the op
 * list in step. reset clears it for reuse, and read must consume fields in the order write
 * produced them.
 */
package com.fenvedex.index.journal;

import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.jdo.ErrorMgr;

import java.util.Arrays;

/**
 * Base class for buffers that record entries, their serialized bytes and a
 * list of ops to be replayed later.
 *
 * Serialized format: entryCount, entry references, stream length,
 * stream bytes, opCount, ops.
 */

public abstract class OpBuffer {
	protected PackedBuffer stream;
	protected int opCount;
	/**
	 * Stream position at the last op; pushOp measures each delta from it.
	 */
	protected int lastOffset;
	protected int[] ops = new int[0x100];
	public int entryCount;
	protected Location[] entries = new Location[4];

	protected OpBuffer(PackedBuffer stream) {
		this.stream = stream;
	}

	protected void reset() {
		Arrays.fill(entries, 0, entryCount, null); // GC HELP
		entryCount = 0;
		stream.position = 0;
		opCount = 0;
		lastOffset = 0;
	}

	public final Location[] getEntries() {
		return entries;
	}

	public void addOp(int op) {
		pushOp(op, 2); // offset and op, no args
	}

	public void addOp(int op, int arg1) {
		pushOp(op, 3); // offset and op, 1 arg
		ops[opCount++] = arg1;
	}

	public void addOp(int op, int arg1, int arg2) {
		pushOp(op, 4); // offset and op, 2 args
		ops[opCount++] = arg1;
		ops[opCount++] = arg2;
	}

	public void addOp(int op, int arg1, int arg2, int arg3) {
		pushOp(op, 5); // offset and op, 3 args
		ops[opCount++] = arg1;
		ops[opCount++] = arg2;
		ops[opCount++] = arg3;
	}

	/**
	 * numOfWords counts the two header words plus the arguments, so the check leaves room for the
	 * words addOp appends. Example: opCount 252 with 4 words reaches the length of 256 and
	 * triggers a grow.
	 */
	private void pushOp(int op, int numOfWords) {
		int[] oldOps = this.ops;
		if (opCount + numOfWords >= oldOps.length) {
			oldOps = SupportUtils.growIntArray(oldOps);
			this.ops = oldOps;
		}
		// Example: the previous op was at position 10 and the stream is now at 25, so 15 is
		// stored.
		oldOps[opCount++] = stream.position - lastOffset;
		lastOffset = stream.position;
		oldOps[opCount++] = op;
	}

	public void addEntry(Location entry) {
		if (entryCount >= entries.length)
			entries = SupportUtils.growEntryArray(entries);
		entries[entryCount++] = entry;
	}

	void write(PackedBuffer sb) {
		sb.writePackedInt(entryCount);
		sb.writeReferencesRange(entries, entryCount);

		sb.writePackedInt(stream.position);
		sb.writeBytesRange(stream.bytes, 0, stream.position);

		sb.writePackedInt(opCount);
		sb.writeIntsRange(ops, opCount);
	}

	/**
	 * The stored count must equal the current entryCount, or an internal error is thrown. The
	 * array returned by readReferencesBuffer is not kept, so entries keeps its current array.
	 */
	public void readEntries(PackedBuffer sb) {
		int entryCountBackup = sb.readPackedInt();
		if (entryCountBackup != entryCount)
			throw ErrorMgr.newInternalException();
		sb.readReferencesBuffer(entries, entryCount);
	}

	void read(PackedBuffer sb) {
		entryCount = sb.readPackedInt();
		entries = sb.readReferencesBuffer(entries, entryCount);

		int len = sb.readPackedInt();
		stream.bytes = sb.readBytesBuffer(stream.bytes, len);

		opCount = sb.readPackedInt();
		ops = sb.readIntsBuffer(ops, opCount);
	}

	public void writeEntries(PackedBuffer sb) {
		sb.writePackedInt(entryCount);
		sb.writeReferencesRange(entries, entryCount);
	}
}
