/*
 * Builds a method's Exceptions attribute from scratch: the constructor adds the attribute name to
 * the constant pool and marks it dirty, addException turns each class name into a pool class
 * reference and keeps its index, and write emits everything in the order added.
 */
package com.fenvedex.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the exceptions attribute of method_info structures.
 */
public final class ExceptionsAttribute extends Attribute {
	private List exceptionIndices;

	public ExceptionsAttribute(ConstantPool pool) {
		super(pool, 0);
		nameIndex = pool.addExceptionsUtf8();
		this.markDirty();
	}

	/**
	 * Adds a new exception to the exception list.
	 */
	public void addException(Utf8Value exception) {
		if (this.exceptionIndices == null) {
			this.exceptionIndices = new ArrayList(4);
		}

		int index = pool.addClassRef(exception);
		this.exceptionIndices.add(new Integer(index));
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeShort(nameIndex);
		int count = exceptionIndices == null ? 0 : exceptionIndices.size();
		// The body length is computed here rather than taken from the length field; for example,
		// three exceptions give 2 + 3 * 2 = 8 bytes.
		int len = 2 + 2 * count;
		out.writeInt(len);
		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			out.writeShort(((Integer) exceptionIndices.get(i)).intValue());
		}
	}
}
