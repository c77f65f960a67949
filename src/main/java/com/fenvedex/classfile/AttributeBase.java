package com.fenvedex.classfile;

import java.io.IOException;

/**
 * Base class for class file structures that are read from a byte buffer.
 */
public abstract class AttributeBase {
	/**
	 * Byte array the structure was read from; it is shared with the reader, not copied.
	 */
	protected byte[] data;
	protected int offset;
	protected int length;
	protected boolean dirty;

	protected AttributeBase() {
	}

	/**
	 * offset is taken before readInfo and length after it, so length covers exactly the bytes
	 * readInfo consumed.
	 */
	protected void read(ByteReader in) throws IOException {
		data = in.data;
		offset = in.pos;
		this.readInfo(in);
		length = in.pos - offset;
	}

	abstract public void readInfo(ByteReader in) throws IOException;

	public void markDirty() {
		dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}
}
