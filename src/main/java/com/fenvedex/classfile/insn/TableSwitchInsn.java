/*
 * Models tableswitch: alignment padding, then default, low and high, then high - low + 1 jump
 * offsets of 4 bytes. Targets and relocation handle the default first, then one entry per case
 * value.
 */
package com.fenvedex.classfile.insn;

import com.fenvedex.io.PackedBuffer;

final class TableSwitchInsn
    extends FixedSizeInsn
{
    TableSwitchInsn()
    {
        super( (byte) 0xAA ); // tableswitch
    }

    public int getSize( byte[] code, int offset )
    {
        // padding counts the opcode byte plus the pad bytes, so offset + padding is the default's
        // position.
        int padding = 4 - offset % 4;
        offset += padding;
        int low = PackedBuffer.getInt( code, offset + 4 );
        int high = PackedBuffer.getInt( code, offset + 8 );

        // Example: at offset 0 with low 1 and high 3, the size is 4 + 12 + 12 = 28 bytes.
        return padding + 12 + ( high - low + 1 ) * 4;
    }

    public int getTargetCount( byte[] code, int offset )
    {
        offset += 4 - offset % 4;
        int low = PackedBuffer.getInt( code, offset + 4 );
        int high = PackedBuffer.getInt( code, offset + 8 );

        // One target per case plus the default: low 1 and high 3 give 4.
        return high - low + 2;
    }

    public int[] getTargets( byte[] code, int offset )
    {
        int pos = offset + ( 4 - offset % 4 );
        int low = PackedBuffer.getInt( code, pos + 4 );
        // n includes the default, so the loop from 1 reads the high - low + 1 case offsets.
        int n = PackedBuffer.getInt( code, pos + 8 ) - low + 2;
        int[] targets = new int[ n ];
        targets[ 0 ] = offset + PackedBuffer.getInt( code, pos );
        // Skipping 12 bytes passes default, low and high to reach the first case offset.
        pos += 12;

        for ( int i = 1; i < n; ++i )
        {
            targets[ i ] = offset + PackedBuffer.getInt( code, pos );
            pos += 4;
        }

        return targets;
    }

    public void relocate( byte[] oldByteCode, int offset, int[] oldOffsets, int[] indexes )
    {
        int pos = offset + ( 4 - offset % 4 );
        int low = PackedBuffer.getInt( oldByteCode, pos + 4 );
        int n = PackedBuffer.getInt( oldByteCode, pos + 8 ) - low + 2;

        // offset is passed as the base because switch offsets are relative to the opcode, not to
        // the field being rewritten.
        relocateTarget( oldByteCode, offset, pos, oldOffsets, indexes );
        pos += 12;

        for ( int i = 1; i < n; ++i )
        {
            relocateTarget( oldByteCode, offset, pos, oldOffsets, indexes );
            pos += 4;
        }
    }
}
