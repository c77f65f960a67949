/*
 * Models jumps with one successor, the target at the 16-bit offset after the opcode, with no
 * fall-through. Relocation is inherited from CondJumpInsn.
 */
package com.fenvedex.classfile.insn;

import com.fenvedex.io.PackedBuffer;

class ShortJumpInsn
    extends CondJumpInsn
{
    ShortJumpInsn( byte opcode, int size, int popCount, int pushCount )
    {
        super( opcode, size, popCount, pushCount );
    }

    public int getTargetCount( byte[] code, int offset )
    {
        return 1;
    }

    public int[] getTargets( byte[] code, int offset )
    {
        // Fills the shared static singleTarget array, which the next call overwrites.
        int[] targets = singleTarget;
        targets[ 0 ] = offset + PackedBuffer.getShort( code, offset + 1 );
        return targets;
    }
}
