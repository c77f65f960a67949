/*
 * multianewarray pops as many dimension counts as the byte at offset + 3 says, and pushes one
 * reference.
 */
package com.fenvedex.classfile.insn;

import com.fenvedex.classfile.ConstantPool;

final class MultiANewArrayInsn
    extends BaseInsn
{
    MultiANewArrayInsn()
    {
        super( (byte) 0xC5, 4, -9999, 1 ); // multianewarray
    }

    public int getPopCount( byte[] code, int offset, ConstantPool cp )
    {
        return code[ offset + 3 ] & 0xFF;
    }
}
