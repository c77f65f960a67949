package com.fenvedex.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents an attribute. The attribute is represented as reference to the
 * given data of the class file.
 */
public class Attribute extends AttributeBase {
	protected ConstantPool pool;
	protected int nameIndex;

	/**
	 * Leaves data null, so a subclass must override write.
	 */
	public Attribute(ConstantPool pool, int attributeLength) {
		this.pool = pool;
		length = attributeLength;
	}

	public Attribute(ByteReader in, ConstantPool pool) throws IOException {
		this.pool = pool;
		this.readInfo(in);
	}

	/**
	 * Shares the source's byte array rather than copying it.
	 */
	public Attribute(Attribute attr) {
		this.pool = attr.pool;
		this.nameIndex = attr.nameIndex;
		this.length = attr.length;
		this.data = attr.data;
	}

	public ConstantPool getPool() {
		return pool;
	}

	int getNameIndex() {
		return nameIndex;
	}

	/**
	 * Reads the name index and the length of the attribute and skips over its
	 * data.
	 */
	public void readInfo(ByteReader in) throws IOException {
		data = in.data;
		offset = in.pos;
		nameIndex = in.readUnsignedShort();
		length = in.readInt();
		// Skips the body without parsing it.
		in.pos += length;
		// Example: a body of 10 bytes gives length 16, so write copies the 6-byte header plus the
		// body.
		length += 6; // size of name + length
	}

	public void write(DataOutputStream out) throws IOException {
		out.write(data, offset, length);
	}
}
