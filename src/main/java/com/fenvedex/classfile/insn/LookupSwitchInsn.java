/*
 * Models lookupswitch: alignment padding, then a default offset, a pair count n and n key/offset
 * pairs of 4 bytes each. Size, targets and relocation all find their fields from the padded
 * position.
 */
package com.fenvedex.classfile.insn;

import com.fenvedex.io.PackedBuffer;

final class LookupSwitchInsn
    extends FixedSizeInsn
{
    LookupSwitchInsn()
    {
        super( (byte) 0xAB ); // lookupswitch
    }

    public int getSize( byte[] code, int offset )
    {
        // padding counts the opcode byte plus the pad bytes: at offset 5 it is 3, so the default
        // starts at 8.
        int padding = 4 - offset % 4;
        int n = PackedBuffer.getInt( code, offset + padding + 4 );
        // Example: n = 2 at offset 5 gives 3 + 8 + 16 = 27 bytes, ending at 32.
        return padding + 8 + n * 8;
    }

    public int getTargetCount( byte[] code, int offset )
    {
        offset += 4 - offset % 4;

        return PackedBuffer.getInt( code, offset + 4 ) + 1;
    }

    public int[] getTargets( byte[] code, int offset )
    {
        int pos = offset + ( 4 - offset % 4 );
        int n = PackedBuffer.getInt( code, pos + 4 );
        // Target 0 is the default, then one per pair, each relative to the opcode's offset.
        int[] targets = new int[ n + 1 ];
        targets[ 0 ] = offset + PackedBuffer.getInt( code, pos );
        // Skipping 12 bytes passes the default, the count and the first key.
        pos += 12;

        for ( int i = 1; i <= n; ++i )
        {
            targets[ i ] = offset + PackedBuffer.getInt( code, pos );
            pos += 8; // Skip the key value...
        }

        return targets;
    }

    public void relocate( byte[] oldByteCode, int offset, int[] oldOffsets, int[] indexes )
    {
        int pos = offset + ( 4 - offset % 4 );
        int n = PackedBuffer.getInt( oldByteCode, pos + 4 );

        relocateTarget( oldByteCode, offset, pos, oldOffsets, indexes );
        pos += 12;

        for ( int i = 1; i <= n; ++i )
        {
            relocateTarget( oldByteCode, offset, pos, oldOffsets, indexes );
            pos += 8;
        }
    }
}
