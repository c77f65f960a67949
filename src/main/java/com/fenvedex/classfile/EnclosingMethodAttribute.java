package com.fenvedex.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A member info that can carry one extra two-byte attribute.
 */
public final class EnclosingMethodAttribute extends MemberInfo {

	private int enclosingClassIndex;
	private int enclosingMethodIndex;

	public EnclosingMethodAttribute(ConstantPool pool, int accessFlags, Utf8Value name, Utf8Value descriptor) {
		super(pool, accessFlags, name, descriptor);
	}

	public EnclosingMethodAttribute(ByteReader in, ConstantPool pool) throws IOException {
		super(in, pool);
	}

	/**
	 * Zero means no extra attribute and leaves the member unchanged.
	 */
	public void setMethodIndex(int methodIndex) {
		if (methodIndex != 0) {
			enclosingMethodIndex = methodIndex;
			// attributeCount is raised so the header count written by MemberInfo includes this
			// extra attribute.
			enclosingClassIndex = pool.addConstantValueUtf8();
			attributeCount++;
		}
	}

	/**
	 * Overrides the super declaration so it will also write the extra
	 * attribute if it is set.
	 */
	void writeAttributes(DataOutputStream out) throws IOException {
		// The extra attribute is written before the inherited ones: a 2-byte name index, length 2,
		// and the stored index.
		if (enclosingMethodIndex > 0) {
			out.writeShort(enclosingClassIndex);
			out.writeInt(2); // length
			out.writeShort(enclosingMethodIndex);
		}
		super.writeAttributes(out);
	}
}
