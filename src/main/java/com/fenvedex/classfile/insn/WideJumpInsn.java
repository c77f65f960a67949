/*
 * Models single-target jumps whose offset is 4 bytes after the opcode. They keep ShortJumpInsn's
 * one-target count and use CondJumpInsn.relocateTarget.
 */
package com.fenvedex.classfile.insn;

import com.fenvedex.io.PackedBuffer;

class WideJumpInsn
    extends ShortJumpInsn
{
    WideJumpInsn( byte opcode, int size, int popCount, int pushCount )
    {
        super( opcode, size, popCount, pushCount );
    }

    public int[] getTargets( byte[] code, int offset )
    {
        int[] targets = singleTarget;
        targets[ 0 ] = offset + PackedBuffer.getInt( code, offset + 1 );
        return targets;
    }

    public void relocate( byte[] oldByteCode, int offset, int[] oldOffsets, int[] indexes )
    {
        // The field starts at offset + 1, while offset stays the base for the relative jump.
        relocateTarget( oldByteCode, offset, offset + 1, oldOffsets, indexes );
    }
}
