/*
 * Models the wide prefix. Its size depends on the opcode at offset + 1. Stack counts, target count
 * and targets are delegated to that opcode's OpcodeTable entry, given the same code and offset.
 */
package com.fenvedex.classfile.insn;

import com.fenvedex.classfile.ConstantPool;

final class WideInsn
    extends BaseInsn
{
    WideInsn()
    {
        super( (byte) 0xC4, 0, 0, 0 );
        isFixedLength = true;
        isSpecial = true;
        isTerminal = true;
    }

    public int getSize( byte[] code, int offset )
    {
        // wide iinc carries a 2-byte index and a 2-byte constant (6 bytes); other wide forms carry
        // only a 2-byte index (4 bytes).
        return( code[ offset + 1 ] & 0xFF ) == 0x84 ? 6 : 4; // iinc
    }

    public int getPopCount( byte[] code, int offset, ConstantPool cp )
    {
        return OpcodeTable.OPCODES[ code[ offset + 1 ] & 0xFF ].getPopCount( code, offset, cp );
    }

    public int getPushCount( byte[] code, int offset, ConstantPool cp )
    {
        return OpcodeTable.OPCODES[ code[ offset + 1 ] & 0xFF ].getPushCount( code, offset, cp );
    }

    public int getTargetCount( byte[] code, int offset )
    {
        return OpcodeTable.OPCODES[ code[ offset + 1 ] & 0xFF ].getTargetCount( code, offset );
    }

    public int[] getTargets( byte[] code, int offset )
    {
        int[] targets = OpcodeTable.OPCODES[ code[ offset + 1 ] & 0xFF ].getTargets( code, offset );

        // When the delegate has no jump targets, the single successor is the next instruction.
        // Example: a wide iload at offset 10 gives 14.
        if ( targets == null )
        {
            targets = singleTarget;
            targets[ 0 ] = offset + getSize( code, offset );
        }

        return targets;
    }
}
