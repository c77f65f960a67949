/*
 * Models field access instructions whose stack effect depends on the field type. The two operand
 * bytes index a constant pool entry, cp.descriptorAt gives its descriptor, and a descriptor that
 * starts with D or J (double or long) adds one slot to the base count.
 */
package com.fenvedex.classfile.insn;

import com.fenvedex.classfile.ConstantPool;
import com.fenvedex.classfile.Utf8Value;

final class FieldInsn
    extends BaseInsn
{
    FieldInsn( byte opcode, int size, int popCount, int pushCount, int arity )
    {
        super( opcode, size, popCount, pushCount );
        this.arity = arity;
    }

    public int getPopCount( byte[] code, int offset, ConstantPool cp )
    {
        // getstatic and getfield pop only the fixed count from the constructor, so no pool lookup
        // is needed.
        if ( opcode == (byte) 0xB2 || opcode == (byte) 0xB4 ) // getstatic or getfield
        {
            return popCount;
        }
        else // putstatic or putfield
        {
            // Builds a big-endian unsigned 16-bit pool index from the two operand bytes.
            int fieldIndex = ( ( code[ offset + 1 ] & 0xFF ) << 8 ) + ( code[ offset + 2 ] & 0xFF );
            Utf8Value signature = cp.descriptorAt( fieldIndex );
            char typeInitial = signature.charAt( 0 );

            // Example: a putfield of a long with popCount 2 returns 3.
            return typeInitial == 'D' || typeInitial == 'J' ? popCount + 1 : popCount;
        }
    }

    public int getPushCount( byte[] code, int offset, ConstantPool cp )
    {
        if ( opcode == (byte) 0xB3 || opcode == (byte) 0xB5 ) // putstatic or putfield
        {
            return pushCount;
        }
        else // getstatic or getfield
        {
            int fieldIndex = ( ( code[ offset + 1 ] & 0xFF ) << 8 ) + ( code[ offset + 2 ] & 0xFF );
            Utf8Value signature = cp.descriptorAt( fieldIndex );
            char typeInitial = signature.charAt( 0 );

            return typeInitial == 'D' || typeInitial == 'J' ? pushCount + 1 : pushCount;
        }
    }
}
