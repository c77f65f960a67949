/*
 * Holds six long counters and moves them to and from a PackedBuffer as six consecutive longs.
 * readFrom and writeTo use the same field order, which a change to either method must keep.
 * ObjectSession's getStatistics fills one through its page file.
 */
package com.fenvedex.index;

import com.fenvedex.io.PackedBuffer;

public class CounterState {
	
	public long rootId;
	public long nextId;
	public long indexId;
	public long internalId;
	public long dataId;
	public long amount;
	
	public CounterState() {}
	
	public CounterState(PackedBuffer buf) {
		readFrom(buf);
	}
	
	public void readFrom(PackedBuffer buf) {
		rootId = buf.readLong();
		nextId = buf.readLong();
		indexId = buf.readLong();
		internalId = buf.readLong();
		dataId = buf.readLong();
		amount = buf.readLong();
	}
	
	public void writeTo(PackedBuffer buf) {
		buf.writeLong(rootId);
		buf.writeLong(nextId);
		buf.writeLong(indexId);
		buf.writeLong(internalId);
		buf.writeLong(dataId);
		buf.writeLong(amount);
	}
	
}
