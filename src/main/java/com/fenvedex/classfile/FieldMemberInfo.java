package com.fenvedex.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A member info that can carry one extra two-byte attribute.
 */
public final class FieldMemberInfo extends MemberInfo {

	private int constantValueNameIndex;
	private int constantValueIndex;

	public FieldMemberInfo(ConstantPool pool, int accessFlags, Utf8Value name, Utf8Value descriptor) {
		super(pool, accessFlags, name, descriptor);
	}

	public FieldMemberInfo(ByteReader in, ConstantPool pool) throws IOException {
		super(in, pool);
	}

	/**
	 * Zero means no extra attribute and leaves the member unchanged.
	 */
	public void setConstantValueIndex(int valueIndex) {
		if (valueIndex != 0) {
			constantValueIndex = valueIndex;
			// attributeCount is raised so the header count written by MemberInfo includes this
			// extra attribute.
			constantValueNameIndex = pool.addConstantValueUtf8();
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
		if (constantValueIndex > 0) {
			out.writeShort(constantValueNameIndex);
			out.writeInt(2); // length
			out.writeShort(constantValueIndex);
		}
		super.writeAttributes(out);
	}
}
