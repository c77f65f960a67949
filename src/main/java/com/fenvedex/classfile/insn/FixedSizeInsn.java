/*
 * Base for the switch instructions, whose -9999 size means subclasses compute getSize from
 * operands.
 */
package com.fenvedex.classfile.insn;

abstract class FixedSizeInsn
    extends CondJumpInsn
{
    FixedSizeInsn( byte opcode )
    {
        super( opcode, -9999, 1, 0 );
    }

    public boolean isFixedSize()
    {
        return true;
    }
}
