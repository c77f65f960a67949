/*
 * Models instructions with no successor: a target count of 0 means control does not continue past
 * them.
 */
package com.fenvedex.classfile.insn;

final class ReturnInsn
    extends BaseInsn
{
    ReturnInsn( byte opcode, int size, int popCount, int pushCount )
    {
        super( opcode, size, popCount, pushCount );
        isFixedLength = true;
    }

    public int getTargetCount( byte[] code, int offset )
    {
        return 0;
    }
}
