/*
 * Models an instruction with fixed size and stack counts that is flagged special.
 */
package com.fenvedex.classfile.insn;

final class NewInsn
    extends BaseInsn
{
    NewInsn( byte opcode, int size, int popCount, int pushCount )
    {
        super( opcode, size, popCount, pushCount );
        isSpecial = true;
    }
}
