/*
 * Models method invocations, whose stack effect comes from the called method's descriptor. The
 * constructor sets both counts to -9999, so they are computed on each call. getPopCount counts
 * parameter slots between the parentheses and adds the receiver, except for invokestatic.
 * getPushCount reads the return type after the last ')'.
 */
package com.fenvedex.classfile.insn;

import com.fenvedex.classfile.ConstantPool;
import com.fenvedex.classfile.Utf8Value;
import com.fenvedex.jdo.ErrorMgr;

final class InvokeInsn
    extends BaseInsn
{
    InvokeInsn( byte opcode, int size )
    {
        super( opcode, size, -9999, -9999 );
        arity = 4;
    }

    public int getPopCount( byte[] code, int offset, ConstantPool cp )
    {
        // invokeinterface stores its argument slot count, receiver included, in the operand byte
        // at offset + 3, so the descriptor is not scanned.
        if ( opcode == (byte) 0xB9 ) // invokeinterface
        {
            return code[ offset + 3 ] & 0xFF;
        }

        int methIndex = ( ( code[ offset + 1 ] & 0xFF ) << 8 ) + ( code[ offset + 2 ] & 0xFF );
        Utf8Value signature = cp.descriptorAt( methIndex );

        // pos starts at 1 to skip the opening '('.
        int paramCount = 0, pos = 1;

loop:
        while ( true )
        {
            switch( signature.charAt( pos ) )
            {
                case ')':
                    break loop;

                // double and long take two slots each.
                case 'D':
                case 'J':
                    paramCount += 2;
                    break;

                // An object type takes one slot; the inner loop skips to the ';' that ends its
                // class name.
                case 'L':
                    ++paramCount;

                    while ( signature.charAt( ++pos ) != ';' )
                    {
                    }

                    break;

                // An array takes one slot whatever its element type. The loops skip every '[' and
                // then an element class name if there is one.
                case '[':
                    ++paramCount;

                    while ( signature.charAt( ++pos ) == '[' )
                    {
                    }

                    if ( signature.charAt( pos ) == 'L' )
                    {
                        while ( signature.charAt( ++pos ) != ';' )
                        {
                        }
                    }

                    break;

                case 'B':
                case 'C':
                case 'F':
                case 'I':
                case 'S':
                case 'Z':
                    ++paramCount;
                    break;

                // Any other character stops the scan as a malformed class file.
                default:
                    throw ErrorMgr.newInternalException( "Bad class file format." );
            }

            ++pos;
        }

        // Example: (I[JLjava/lang/String;D)V gives 1+1+1+2 = 5 slots, so invokestatic returns 5
        // and the other invokes return 6.
        if ( opcode == (byte) 0xB8 ) // invokestatic
        {
            return paramCount;
        }
        else
        {
            return paramCount + 1;
        }
    }

    public int getPushCount( byte[] code, int offset, ConstantPool cp )
    {
        int methIndex = ( ( code[ offset + 1 ] & 0xFF ) << 8 ) + ( code[ offset + 2 ] & 0xFF );
        Utf8Value signature = cp.descriptorAt( methIndex );
        int pos = signature.lastIndexOf( ')' );

        // A descriptor without ')' is treated as malformed.
        if ( pos < 0 )
        {
            throw ErrorMgr.newInternalException( "Bad class file format." );
        }

        char retTypeInitial = signature.charAt( pos + 1 );

        // void pushes nothing, double and long push two slots, and every other type pushes one.
        if ( retTypeInitial == 'V' )
        {
            return 0;
        }
        else if ( retTypeInitial == 'D' || retTypeInitial == 'J' )
        {
            return 2;
        }
        else
        {
            return 1;
        }
    }

    public boolean isInvoke()
    {
        return true;
    }
}
