package com.fenvedex.classfile;

import com.fenvedex.classfile.insn.BaseInsn;
import com.fenvedex.collections.IntArrayList;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the Code attribute of method_info structures.
 */
public final class CodeAttribute extends Attribute {

	/**
	 * The size of the code attribute header:
	 * 
	 * <pre>
	 *  u2 attribute_name_index;	// 2
	 *  u4 attribute_length;		// 4
	 *  u2 max_stack;               // 2
	 *  u2 max_locals;              // 2
	 *  u4 code_length;				// 4
	 *  u2 exception_table_length;	// 2
	 *  u2 attributes_count;		// 2
	 * </pre>
	 */
	private static final int HEADER_SIZE = 18;

	/**
	 * markDirty forwards to this owner, so it must be set before markDirty is called.
	 */
	private MethodInfo owner;
	/**
	 * Non-null only while the method is unchanged; write then copies these bytes verbatim.
	 */
	private Attribute original;
	private byte[] code;
	private int maxStack;
	private int maxLocals;
	private int exceptionCount;
	/**
	 * Points at exception_table_length in data; the entries start 2 bytes later. Zero for a newly
	 * built attribute.
	 */
	private int exceptionTableOffset;
	/**
	 * Extra exception table entries, four ints per entry, written after the original entries.
	 */
	private IntArrayList stackMap;
	private int attributeCount;
	private Attribute lineNumberTable;
	private Attribute localVariableTable;
	private List otherAttributes;

	/**
	 * length starts as the fixed header plus the code, with an empty exception table and no nested
	 * attributes.
	 */
	public CodeAttribute(MethodInfo owner, int maxStack, int maxLocals, byte[] code) {
		super(owner.getPool(), HEADER_SIZE + code.length);
		this.nameIndex = pool.addCodeUtf8();
		this.owner = owner;
		this.maxStack = maxStack;
		this.maxLocals = maxLocals;
		this.code = code;
		this.markDirty();
	}

	public CodeAttribute(MethodInfo owner, Attribute attr) throws IOException {
		super(attr);
		this.owner = owner;
		this.original = attr;

		// Skips the 2-byte name index and the 4-byte length.
		ByteReader in = new ByteReader(attr.data, attr.offset + 6);
		this.maxStack = in.readUnsignedShort();
		this.maxLocals = in.readUnsignedShort();
		int codeLength = in.readInt();

		code = new byte[codeLength];
		in.readBytes(code, 0, codeLength);
		this.exceptionTableOffset = in.pos;
		this.exceptionCount = in.readUnsignedShort();
		// Each exception table entry is 8 bytes: start, end, handler and catch type.
		in.pos += this.exceptionCount * 8;

		int count = in.readUnsignedShort();
		for (int i = 0; i < count; i++) {
			Attribute attribute = new Attribute(in, pool);
			int nameIndex = attribute.getNameIndex();
			// Line number and local variable tables are kept apart so their pc values can be
			// relocated in place.
			if (nameIndex == pool.findLineNumberUtf8()) {
				this.lineNumberTable = attribute;
			} else if (nameIndex == pool.findLocalVariableUtf8()) {
				this.localVariableTable = attribute;
			} else {
				if (this.otherAttributes == null) {
					this.otherAttributes = new ArrayList(8);
				}
				this.otherAttributes.add(attribute);
			}
		}
		this.attributeCount = count;
	}

	public void write(DataOutputStream out) throws IOException {
		if (original != null) {
			original.write(out);
			return;
		}

		out.writeShort(this.nameIndex);
		// attribute_length excludes the 6-byte name and length fields.
		out.writeInt(this.length - 6);
		out.writeShort(this.maxStack);
		out.writeShort(this.maxLocals);
		out.writeInt(this.code.length);
		out.write(code);
		int exceptionCount = this.exceptionCount;
		if (this.stackMap != null) {
			// Each added entry occupies four ints.
			exceptionCount += this.stackMap.size() / 4;
		}
		out.writeShort(exceptionCount);
		// Original entries are copied from data, skipping the old count written above.
		if (this.exceptionTableOffset > 0) {
			out.write(data, this.exceptionTableOffset + 2, this.exceptionCount * 8);
		}
		if (this.stackMap != null) {
			int size = this.stackMap.size();
			for (int i = 0; i < size; i++) {
				out.writeShort(this.stackMap.get(i));
			}
		}

		out.writeShort(this.attributeCount);
		if (this.lineNumberTable != null) {
			this.lineNumberTable.write(out);
		}
		if (this.localVariableTable != null) {
			this.localVariableTable.write(out);
		}
		if (this.otherAttributes != null) {
			int i = this.otherAttributes.size();
			// Written in reverse order of reading.
			while (i-- > 0) {
				Attribute attribute = (Attribute) this.otherAttributes.get(i);
				attribute.write(out);
			}
		}
	}

	/**
	 * Marks this attribute as dirty by dropping the original attribute data,
	 * and marks the owning method as dirty too.
	 */
	public void markDirty() {
		// Replaces the inherited markDirty: it drops the original bytes instead of setting dirty,
		// so write rebuilds the attribute.
		original = null;
		owner.markDirty();
	}

	/**
	 * Returns the byte code of the method associated with this code attribute.
	 */
	public byte[] getCode() {
		return code;
	}

	/**
	 * Sets the new code attribute for the method.
	 */
	public void setCode(byte[] code) {
		this.markDirty();
		if (this.code != null) {
			// length follows the size change; 100 bytes replaced by 120 adds 20.
			length += code.length - this.code.length;
		}
		this.code = code;
	}

	public int getMaxLocals() {
		return this.maxLocals;
	}

	public void setMaxLocals(int maxValue) {
		// Only raises the value; a smaller one is ignored.
		if (maxLocals < maxValue) {
			this.markDirty();
			this.maxLocals = maxValue;
		}
	}

	/**
	 * Allocates new local variables in the local space.
	 * 
	 * @param count
	 *            - the number of new variables to be allocated
	 * @return the index number of the first new local variables
	 */
	public int allocateLocals(int count) {
		this.markDirty();
		// Example: maxLocals 3 and count 2 return 3, reserving slots 3 and 4 and leaving maxLocals
		// 5.
		int ret = this.maxLocals;
		this.maxLocals += count;
		return ret;
	}

	public int getMaxStack() {
		return this.maxStack;
	}

	public void setMaxStack(int maxValue) {
		if (maxStack < maxValue) {
			this.markDirty();
			this.maxStack = maxValue;
		}
	}

	public int getExceptionCount() {
		return this.exceptionCount;
	}

	public int getHandlerPc(int i) {
		// Skips the 2-byte table length plus start_pc and end_pc; entry 1 is read at offset + 14.
		int pos = this.exceptionTableOffset + 6 + i * 8;
		return ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
	}

	/**
	 * Adds a new entry to the exception table. The added entries are written
	 * after the original entries of the table.
	 * 
	 * @param startPc
	 *            start instruction (inclusive).
	 * @param endPc
	 *            end instruction (exclusive).
	 * @param catchPc
	 *            the instruction number to catch to.
	 * @param toex
	 *            the constant pool index of the caught exception class.
	 */
	public void addStackMapEntry(int startPc, int endPc, int catchPc, int toex) {
		this.markDirty();
		if (stackMap == null) {
			stackMap = new IntArrayList(4);
		}
		IntArrayList table = stackMap;
		table.add(startPc);
		table.add(endPc);
		table.add(catchPc);
		table.add(toex);
		// Each entry adds 8 bytes to the attribute.
		this.length += 8;
	}

	/**
	 * Relocates all the instructions that have fixed length.
	 */
	public void relocateCode(int[] oldPc, int[] newPc, int end, BaseInsn[] insns, int[] insnIndex) {
		byte[] code = this.code;
		// insnIndex maps instruction i to its slot in oldPc; only fixed-length instructions are
		// handled here.
		for (int i = 0; i < end; i++) {
			if (insns[i].isFixedLength) {
				int oldpos = oldPc[insnIndex[i]];
				insns[i].relocate(code, oldpos, oldPc, newPc);
			}
		}
	}

	/**
	 * Relocated the exceptions table entries to compensate added/removed
	 * instructions.
	 */
	public void relocateExceptionTable(int[] newPc) {
		if (this.exceptionCount == 0) {
			return;
		}
		// Rewrites the shared class file bytes in place; the catch type of each entry is left as
		// is.
		byte[] b = this.data;
		int pos = this.exceptionTableOffset + 2;
		int end = pos + 8 * this.exceptionCount;
		while (pos < end) {
			int start = ((b[pos] & 0xff) << 8) + (b[pos + 1] & 0xff);
			int stop = ((b[pos + 2] & 0xff) << 8) + (b[pos + 3] & 0xff);
			int handler = ((b[pos + 4] & 0xff) << 8) + (b[pos + 5] & 0xff);
			// Out-of-range pc values are clamped into newPc so the lookup cannot overflow the
			// array.
			if (start < 0)
				start = 0;
			if (start >= newPc.length)
				start = newPc.length - 1;
			if (stop < 0)
				stop = 0;
			if (stop >= newPc.length)
				stop = newPc.length - 1;
			if (handler < 0)
				handler = 0;
			if (handler >= newPc.length)
				handler = newPc.length - 1;
			start = newPc[start];
			stop = newPc[stop];
			handler = newPc[handler];
			b[pos] = (byte) (start >> 8);
			b[pos + 1] = (byte) (start & 0xFF);
			b[pos + 2] = (byte) (stop >> 8);
			b[pos + 3] = (byte) (stop & 0xFF);
			b[pos + 4] = (byte) (handler >> 8);
			b[pos + 5] = (byte) (handler & 0xFF);
			pos += 8;
		}
	}

	/**
	 * Relocates the local variable table.
	 */
	public void relocateLocalVariables(int[] newPc) {
		if (this.localVariableTable != null) {
			byte[] b = this.localVariableTable.data;
			// skip the name index, the length and the table length
			int pos = this.localVariableTable.offset + 8;
			int end = this.localVariableTable.offset + this.localVariableTable.length;
			while (pos < end) {
				int start = ((b[pos] & 0xff) << 8) + (b[pos + 1] & 0xff);
				int len = ((b[pos + 2] & 0xff) << 8) + (b[pos + 3] & 0xff);
				// The end pc is remapped and the length recomputed: start 4, length 6 with
				// newPc[4]=7 and newPc[10]=15 give length 8.
				int stop = start + len;
				if (start < 0)
					start = 0;
				if (start >= newPc.length)
					start = newPc.length - 1;
				if (stop < 0)
					stop = 0;
				if (stop >= newPc.length)
					stop = newPc.length - 1;
				start = newPc[start];
				len = newPc[stop] - start;
				b[pos] = (byte) (start >> 8);
				b[pos + 1] = (byte) (start & 0xFF);
				b[pos + 2] = (byte) (len >> 8);
				b[pos + 3] = (byte) (len & 0xFF);
				pos += 10;
			}
		}
	}

	/**
	 * Relocates the line number table.
	 */
	public void relocateLineNumbers(int[] newPc) {
		if (this.lineNumberTable != null) {
			byte[] b = this.lineNumberTable.data;
			// Skips name index, length and table length; each entry is 4 bytes, start_pc then line
			// number.
			int pos = this.lineNumberTable.offset + 8;
			int end = this.lineNumberTable.offset + this.lineNumberTable.length;
			while (pos < end) {
				int pc = ((b[pos] & 0xff) << 8) + (b[pos + 1] & 0xff);
				// Not clamped, so every pc in the table must be below newPc.length.
				pc = newPc[pc];
				b[pos] = (byte) (pc >> 8);
				b[pos + 1] = (byte) (pc & 0xFF);
				pos += 4;
			}
		}
	}

}
