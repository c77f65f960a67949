/*
 * Logs class metadata to be written, class names to delete and name pairs to rename, using the
 * OpBuffer stream and op list. addMeta logs nullable super metas first, then brackets each meta's
 * serialized bytes between OP_1 and OP_2. replay assigns IDs in the ClassIndex, patches them into
 * the bytes, stores each meta through the BlockManager and registers or updates it in the index,
 * then applies deletions and renames. Nothing happens while the log is empty.
 */
package com.fenvedex.index.journal;

import com.fenvedex.index.ClassIndex;
import com.fenvedex.index.page.BlockManager;
import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;

/**
 * Records class metadata to be written, and class names to be deleted or
 * renamed, and replays them into the data file and the class index.
 */
public final class StringLog extends OpBuffer {

	/**
	 * OP_1 and OP_2 bracket one meta; OP_3 patches a 4-byte int with the position of the entry at
	 * its argument index.
	 */
	private static final int OP_1 = 1;
	private static final int OP_2 = 2;
	public static final int OP_3 = 3;

	private int nameCount;
	private String[] names = new String[2];
	private int pairCount;
	/**
	 * Two slots per rename, filled by addPair.
	 */
	private String[] pairs = new String[4];
	private boolean empty = true;

	public StringLog() {
		super(new PackedBuffer(4096));
	}

	/**
	 * Skips clearing when nothing was logged since the last reset.
	 */
	public void reset() {
		if (!empty) {
			super.reset();
			nameCount = 0;
			pairCount = 0;
			empty = true;
		}
	}

	public boolean isEmpty() {
		return empty;
	}

	/**
	 * The recursion runs before addEntry, so nullable supertypes get lower indices and are
	 * replayed before this meta.
	 */
	public void addMeta(UserClassMeta meta) {
		this.empty = false;
		UserClassMeta superMeta = meta.getSuperMeta();
		if (superMeta != null) {
			if (superMeta.isNullable())
				addMeta(superMeta);
		}

		if (meta.getTypeCode() == 0) {
			// Record the entry's index in this log.
			meta.setSize(entryCount);
		}
		addEntry(meta);
		addOp(OP_1);
		meta.writeMeta(stream, this);
		addOp(OP_2);
		meta.setInitialized(false);
	}

	/**
	 * Resets the state of the logged metas.
	 */
	public void clearEntries() {
		// Marks every logged meta initialized again and zeroes its size and type code.
		for (int i = entryCount; i-- > 0; ) {
			UserClassMeta c = (UserClassMeta)entries[i];
			c.setInitialized(true);
			c.setSize(0);
			c.setTypeCode(0);
		}
	}
	
	public void replay(BlockManager blockManager, ClassIndex index) {
		if (empty)
			return;

		PackedBuffer stream = this.stream;
		byte[] srcBytes = stream.bytes;
		int pos = 0;
		int srcPos = 0;
		int[] ops = this.ops;
		int opCount = this.opCount;
		Location[] entries = this.entries;

		// Assign new IDs to new meta classes.
		index.assignIds(entries, 0, entryCount);
			
		int idx = 0;
		int entryIndex = 0;
		while (idx < opCount) {
			// Deltas are summed, so pos is an absolute offset in the stream.
			int pos2 = ops[idx++];
			pos += pos2;

			int op = ops[idx++];
			switch (op) {
			case OP_1:
				// Remembers where the meta starts and writes its assigned position as a 4-byte int
				// at offset 2 of its bytes.
				srcPos = pos;
				stream.position = pos;
				PackedBuffer.putInt(srcBytes, pos + 2, (int)entries[entryIndex].getPosition());
				break;
			case OP_2:
				Location entry = entries[entryIndex++];
				// A zero size selects insertion as a new object; any other size selects an update.
				// The length passed is pos - srcPos.
				if (entry.getSize() == 0) {
					blockManager.insertNewObject(entry, stream, pos - srcPos);
					index.registerObject(entry, srcBytes, srcPos);
				}
				else {
					blockManager.updateExistingObject(entry, stream, pos - srcPos);
					index.updateEntry(entry, srcBytes, srcPos);
				}
				break;
			case OP_3:
				pos2 = ops[idx++];
				entry = entries[pos2];
				int val = (int)entry.getPosition();
				PackedBuffer.putInt(srcBytes, pos, val);
				break;
			default:
				throw ErrorMgr.newInternalException();
			}
		}

		// Deletions run after all metas are stored, and renames run last.
		int n = nameCount;
		while (n-- > 0)
			index.markDeleted(names[n]);
		n = pairCount;
		// Pairs are popped from the end, so name1 is the first argument given to addPair.
		while (n > 0) {
			String name1 = pairs[--n];
			String name2 = pairs[--n];
			index.renameClass(name1, name2, blockManager);
		}
	}

	public void write(PackedBuffer sb) {
		sb.writeBoolean(empty);
		if (!empty) {
			super.write(sb);
			sb.writePackedInt(nameCount);
			sb.writeObjectsRange(names, nameCount);
			sb.writePackedInt(pairCount);
			sb.writeObjectsRange(pairs, pairCount);
		}
	}

	public void readEntries(PackedBuffer sb) {
		super.readEntries(sb);

		Location[] entries = this.entries;
		for (int i = entryCount; i-- > 0; ) {
			Location c = entries[i];
			// Restore the type code from the entry's position.
			((ObjectType)c).setTypeCode((int)c.getPosition());
		}
	}

	public void read(PackedBuffer sb) {
		empty = sb.readBoolean();
		if (!empty) {
			super.read(sb);
			nameCount = sb.readPackedInt();
			names = sb.readStringsBuffer(names, nameCount);
			pairCount = sb.readPackedInt();
			pairs = sb.readStringsBuffer(pairs, pairCount);
		}
	}

	public void addName(String name) {
		empty = false;
		if (nameCount >= names.length)
			names = SupportUtils.growStringArray(names);
		names[nameCount++] = name;
	}

	public void addPair(String name1, String name2) {
		empty = false;
		// Grows unless at least two free slots remain for the pair.
		if (pairCount+1 >= pairs.length)
			pairs = SupportUtils.growStringArray(pairs);
		pairs[pairCount++] = name2;
		pairs[pairCount++] = name1;
	}

	

}
