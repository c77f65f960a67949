/*
 * Models an instruction with fixed size and stack counts that is marked terminal.
 */
package com.fenvedex.classfile.insn;

final class FlaggedInsn
    extends BaseInsn
{
    FlaggedInsn( byte opcode, int osize, int popCount, int pushCount )
    {
        super( opcode, osize, popCount, pushCount );
        isTerminal = true;
    }
}
