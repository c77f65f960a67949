/*
 * Holds a BigInteger for query evaluation and index keys, reporting type code 8. Arithmetic and
 * comparison first convert the other operand, so it may be any numeric value type. The binary form
 * is the value's two's-complement bytes written by writeBytes, or a single zero byte for null.
 * encodedLength records the size of that form for getSortOrder. It is known after read or
 * readNullable, is 1 after setValue(null), and is -1 (unknown) after setValue with a non-null
 * value.
 */
package com.fenvedex.field.value;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * BigInteger type field value.
 * 
 */
public class BigIntegerValue extends Value
{

    private transient BigInteger value;
    /**
     * -1 means unknown; getSortOrder throws while it is negative.
     */
    private int encodedLength;
    
    /**
     * {@inheritDoc}
     */
    public void setValue(Object value)
    {
        this.value = (BigInteger)value;
        // A non-null value set here has no computed size, so getSortOrder throws until the next
        // read.
        encodedLength = this.value == null ? 1 : -1;
    }

    /**
     * {@inheritDoc}
     */
    public Object getValue()
    {
        return value;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isNull()
    {
        return value == null;
    }
    
    /**
     * {@inheritDoc}
     */
    public int getType()
    {
        return 8;
    }    
    
    /**
     * {@inheritDoc}
     */
    public int asInt()
    {
        // intValue and longValue keep only the low-order bits; for example, 2^32 + 5 becomes 5 as
        // an int.
        return value.intValue();
    }
    
    /**
     * {@inheritDoc}
     */
    public long asLong()
    {
        return value.longValue();
    }
    
    /**
     * {@inheritDoc}
     */
    public float asFloat()
    {
        return value.floatValue();
    }
    
    /**
     * {@inheritDoc}
     */
    public double asDouble()
    {
        return value.doubleValue();
    }
    
    /**
     * {@inheritDoc}
     */
    public BigInteger asBigInteger()
    {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    public BigDecimal asBigDecimal()
    {
        return new BigDecimal(value);
    }    
    
    /**
     * {@inheritDoc}
     */
    public void compute(int operator, Value v1, Value v2)
    {
        BigInteger b1 = v1.asBigInteger();
        BigInteger b2 = v2.asBigInteger();
        
        switch (operator)
        {
            case 12:
                value = b1.multiply(b2);
                return;
            case 13:
                // divide truncates toward zero and throws ArithmeticException for a zero divisor.
                value = b1.divide(b2);
                return;
            case 14:
                // mod throws for a divisor that is not positive and returns a non-negative result;
                // for example, -7 mod 3 is 2.
                value = b1.mod(b2);
                return;
            case 15:
                value = b1.add(b2);
                return;
            case 16:
                value = b1.subtract(b2);
                return;
        }
        throw ErrorMgr.newInternalException();
    }    

    /**
     * {@inheritDoc}
     */
    public void computeUnary(int operator, Value v)
    {
        BigInteger b = v.asBigInteger();
        
        switch (operator)
        {
            case 15:
                return;
            case 16:
                value = b.negate();
                return;
            case 18:
                // not() is the bitwise complement, -x - 1; for example, 5 becomes -6.
                value = b.not();
                return;
        }
        throw ErrorMgr.newInternalException();
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean compare(int operator, Value v)
    {
        // When either side is null, only reference operators can be decided, so the check is
        // delegated to testReference.
        if (value == null || v.isNull())
        {
            return testReference(operator, value, v.getValue());            
        }
        
        switch (v.getType())
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Integral types.
                return testCompareResult(operator, value.compareTo(BigInteger.valueOf(v.asLong())));    
            case 6:
            case 7:
                // The double is converted to its exact binary expansion; for example, 0.1 becomes
                // 0.1000000000000000055…, so a BigInteger 0 compares below it.
                return testCompareResult(operator,
                   new BigDecimal(value).compareTo(new BigDecimal(v.asDouble())));
            case 8:
                return testCompareResult(operator, value.compareTo((BigInteger)v.getValue()));
            case 9:
                return testCompareResult(
                    operator,
                    new BigDecimal(value).compareTo((BigDecimal)v.getValue()));                  
        }
        // Any other operand type is left to the superclass.
        return super.compare(operator, v);
    }    
    
    /**
     * {@inheritDoc}
     */
    public void read(PackedBuffer buffer)
    {
        int start = buffer.position;
        value = new BigInteger(buffer.readBytes());
        // The size is taken from buffer positions, so it covers both the length header and the
        // bytes.
        encodedLength = buffer.position - start;
    }

    /**
     * {@inheritDoc}
     */
    public void readNullable(PackedBuffer buffer)
    {
        // The first byte is only peeked; it is consumed here only when it is the zero null marker.
        if (buffer.bytes[buffer.position] == 0)
        {
            buffer.position++;
            value = null;
            encodedLength = 1;
        }
        else
        {
            read(buffer);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void write(PackedBuffer buffer)
    {
        if (value == null)
        {
            buffer.writeByte(0);
        }
        else
        {
            buffer.writeBytes(value.toByteArray());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void skip(PackedBuffer buffer)
    {
        // Skips a packed length and then that many bytes.
        buffer.position = buffer.readPackedInt() + buffer.position;
    }

    /**
     * {@inheritDoc}
     */
    public int getSortOrder()
    {
        if (encodedLength < 0)
        {
            throw ErrorMgr.newInternalException();
        }
        return encodedLength;
    }

    /**
     * {@inheritDoc}
     */
    public int compareSerialized(PackedBuffer buffer)
    {
        // A serialized null sorts before any non-null value: null against null gives 0, a non-null
        // value against a serialized null gives 1, and a null value against a serialized non-null
        // gives -1.
        if (buffer.bytes[buffer.position] == 0)
        {
            buffer.position++;
            return value == null ? 0 : 1;
        }

        // The serialized value is read before the own-null check, so the buffer always moves past
        // it.
        BigInteger v2 = new BigInteger(buffer.readBytes());
        
        if (value == null)
        {
            return -1;
        }        
        return value.compareTo(v2);
    }
    
    /**
     * {@inheritDoc}
     */
    public int compareTo2(Value v)
    {
        // v must be a BigIntegerValue, or the cast throws; null ordering matches
        // compareSerialized.
        BigInteger v2 = ((BigIntegerValue)v).value;
        
        if (value == null)
        {
            return v2 == null ? 0 : -1;
        }
        if (v2 == null)
        {
            return 1;
        }
        return value.compareTo(v2);
    }


    /**
     * {@inheritDoc}
     */
    public Class getValueClass()
    {
        // The class is loaded on first use and kept in a static field.
        return cachedBigIntegerClass == null ? 
            (cachedBigIntegerClass = classForName("java.math.BigInteger")) :
                cachedBigIntegerClass;
    }    

    /**
     * {@inheritDoc}
     */
    public void storeInArray(Object array, int i)
    {
        ((BigInteger[])array)[i] = value;
    }

    /**
     * {@inheritDoc}
     */
    public void loadFromArray(Object array, int i)
    {
        value = ((BigInteger[])array)[i];
    }

    /**
     * {@inheritDoc}
     */
    public void writeStream(DataOutputStream stream) throws IOException
    {
        // The text form is the decimal string; the value must be non-null.
        stream.writeUTF(value.toString());
    }

    /**
     * {@inheritDoc}
     */
    public void readStream(DataInputStream stream) throws IOException
    {
        value = new BigInteger(stream.readUTF());
    }

    /** Cached class reference */
    static Class cachedBigIntegerClass;
    
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // A missing class is reported as NoClassDefFoundError, keeping the original message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
