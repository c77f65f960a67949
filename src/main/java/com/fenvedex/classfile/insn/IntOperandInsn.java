/*
 * Models a fixed-size instruction with fixed stack counts whose arity is 3.
 */
package com.fenvedex.classfile.insn;

final class IntOperandInsn
    extends BaseInsn
{
    IntOperandInsn( byte opcode, int size, int popCount, int pushCount )
    {
        super( opcode, size, popCount, pushCount );
        arity = 3;
    }
}
