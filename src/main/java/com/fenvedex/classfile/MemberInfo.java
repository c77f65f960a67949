/*
 * Models a field_info or method_info entry, either built from a name and descriptor or read from a
 * ByteReader. A read member keeps a reference to its raw bytes, and write copies them back
 * unchanged unless the member is dirty. A dirty member is re-serialized as its header plus
 * attributes through writeAttributes, which subclasses extend. The name and descriptor are
 * resolved from the pool on first use.
 */
package com.fenvedex.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents field_info or method_info structures.
 */
public abstract class MemberInfo extends AttributeBase {
	/** The name of the member. */
	public int nameIndex;
	
	/** The descriptor of the member. */
	public int descriptorIndex;
	
	/** Access flags for the member (public, protected...). */
	public int accessFlags;
	
	protected ConstantPool pool;
	protected int attributeCount;
	private List attributes;
	private Utf8Value name;
	private Utf8Value descriptor;

	protected MemberInfo(ConstantPool pool, int accessFlags, Utf8Value name, Utf8Value descriptor) {
		this.pool = pool;
		this.accessFlags = accessFlags;
		this.name = name;
		this.descriptor = descriptor;
		this.nameIndex = pool.addUtf8(name);
		this.descriptorIndex = pool.addUtf8(descriptor);
		markDirty();
	}

	/**
	 * pool must be set before read, because readInfo hands it to each Attribute; read also records
	 * the offset and byte length that write copies when clean.
	 */
	protected MemberInfo(ByteReader in, ConstantPool pool) throws IOException {
		this.pool = pool;
		super.read(in);
	}

	public ConstantPool getPool() {
		return pool;
	}

	/**
	 * Each Attribute skips over its own body, so the reader ends just past this member.
	 */
	public void readInfo(ByteReader in) throws IOException {
		this.accessFlags = in.readUnsignedShort();
		this.nameIndex = in.readUnsignedShort();
		this.descriptorIndex = in.readUnsignedShort();
		int count = in.readUnsignedShort();
		for (int i = 0; i < count; i++) {
			this.addAttribute(new Attribute(in, pool));
		}
		this.attributeCount = count;
	}

	/**
	 * Add an attribute to this member. This method is called while reading the
	 * member info.
	 */
	void addAttribute(Attribute newAttr) throws IOException {
		if (attributes == null) {
			attributes = new ArrayList(4);
		}
		attributes.add(newAttr);
	}

	public void write(DataOutputStream out) throws IOException {
		// Only the constructor for new members and setAccessFlags mark this dirty here.
		if (dirty) {
			out.writeShort(accessFlags);
			out.writeShort(nameIndex);
			out.writeShort(descriptorIndex);
			out.writeShort(attributeCount);
			if (attributeCount > 0) {
				this.writeAttributes(out);
			}
		} else {
			out.write(data, offset, length);
		}
	}

	/**
	 * Writes the method attributes to the output stream.
	 * 
	 * @param out
	 *            the output stream.
	 */
	void writeAttributes(DataOutputStream out) throws IOException {
		if (attributes != null) {
			int i = attributes.size();
			// Walks from the last element to the first, so attributes are written in reverse of
			// the order they were added.
			while (i-- > 0) {
				Attribute attribute = (Attribute) attributes.get(i);
				attribute.write(out);
			}
		}
	}

	public final Utf8Value getName() {
		// A read member starts with a null name, which is fetched from the pool once and cached.
		if (name == null) {
			name = pool.utf8At(nameIndex);
		}
		return name;
	}

	public final Utf8Value getDescriptor() {
		if (descriptor == null) {
			descriptor = pool.utf8At(descriptorIndex);
		}
		return descriptor;
	}

	public final int getAccessFlags() {
		return this.accessFlags;
	}
	
	public final void setAccessFlags(int newFlags) {
		accessFlags = newFlags;
		markDirty();
	}

}
