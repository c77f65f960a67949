package com.fenvedex.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute without data: only its name index and a zero length
 * are written.
 */
final class PlaceholderEntry extends Attribute {

	/**
	 * Constructor.
	 *
	 * @param pool The Constant Pool.
	 */
	PlaceholderEntry(ConstantPool pool, int nameIndex) {
		super(pool, 6);
		this.nameIndex = nameIndex;
		dirty = true;
	}
	
    /**
     * <pre>
     *
     * 		info[
     *			attribute_name_index	u2;
     *			attribute_length		u4;
     *			}
     * </pre>
     */
    public void write(DataOutputStream out) throws IOException {
        // Always 6 bytes in all: the u2 name index and a u4 length of 0, since no data follows.
        out.writeShort(nameIndex);
        out.writeInt(0);
    }

}
