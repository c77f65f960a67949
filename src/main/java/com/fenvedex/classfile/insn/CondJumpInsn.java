/*
 * Models conditional branches, which have two successors: the fall-through instruction and the
 * target given by the 16-bit offset just after the opcode. relocate and relocateTarget rewrite
 * stored offsets in place, and subclasses reuse relocateTarget for 4-byte offsets.
 */
package com.fenvedex.classfile.insn;

import com.fenvedex.io.PackedBuffer;

class CondJumpInsn
    extends BaseInsn
{
    CondJumpInsn( byte opcode, int size, int popCount, int pushCount )
    {
        super( opcode, size, popCount, pushCount );
        isFixedLength = true;
    }

    public int getTargetCount( byte[] code, int offset )
    {
        return 2;
    }

    public int[] getTargets( byte[] code, int offset )
    {
        // Fills the static pairTarget array, so the next getTargets call on any CondJumpInsn
        // overwrites the result; copy it before calling again.
        int[] targets = pairTarget;
        targets[ 0 ] = offset + size;
        // Example: an instruction at offset 10 with size 3 and a stored offset of 20 gives the
        // targets 13 and 30.
        targets[ 1 ] = offset + PackedBuffer.getShort( code, offset + 1 );
        return targets;
    }

    public void relocate( byte[] oldByteCode, int offset, int[] oldOffsets, int[] indexes )
    {
        int index = indexes[ offset ];

        if ( index >= 0 ) // This instruction exists in oldByteCode
        {
            // Adds the stored relative offset to this instruction's index, reads oldOffsets there,
            // and overwrites the operand with that value minus offset.
            int oldTarget = oldOffsets[ index + PackedBuffer.getShort( oldByteCode, offset + 1 ) ];
            PackedBuffer.putShort( oldByteCode, offset + 1, (short) ( oldTarget - offset ) );
        }
    }

    /**
     * Does the same rewrite for a 4-byte field at offset, while the index lookup and the
     * subtracted base use origOffset, the start of the owning instruction.
     */
    protected void relocateTarget( byte[] oldByteCode, int origOffset, int offset,
        int[] oldOffsets, int[] indexes )
    {
        int index = indexes[ origOffset ];

        if ( index >= 0 ) // This instruction exists in oldByteCode
        {
            int oldTarget = oldOffsets[ index + PackedBuffer.getInt( oldByteCode, offset ) ];
            PackedBuffer.putInt( oldByteCode, offset, oldTarget - origOffset );
        }
    }
}
