/*
 * Holds a Date for query comparisons and index keys, reporting type code 11. Its nullable binary
 * form is a signed long of epoch milliseconds, or the single marker byte 64 for null.
 * compareSerialized reads that form and orders null first. encodedLength caches the size of the
 * form: setValue and read reset it to -1, and getSortOrder computes it on demand.
 */
package com.fenvedex.field.value;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Date type field value.
 * 
 */
public class DateValue extends Value
{

    private transient Date date;
    private transient int encodedLength;
    
    /**
     * {@inheritDoc}
     */
    public void setValue(Object value)
    {
        date = (Date)value;
        encodedLength = -1;
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getValue()
    {
        return date;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isNull()
    {
        return date == null;
    }
    
    /**
     * {@inheritDoc}
     */
    public int getType()
    {
        return 11;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean compare(int operator, Value v)
    {
        Object v2 = v.getValue();
        // When either side is null, the decision goes to testReference.
        if (date == null || v2 == null)
        {
            return testReference(operator, date, v2); 
        }
        
        if (!(v == null || v instanceof DateValue))
        {
            // Values that are not dates are compared by the superclass.
            return super.compare(operator, v);
        }
        
        // Dates are compared as millisecond longs; operators 6 to 11 map to ==, !=, <, <=, > and
        // >=.
        long d1 = date.getTime();
        long d2 = ((Date)v2).getTime();
        
        switch (operator)
        {
            case 6:
                return d1 == d2; 
            case 7:
                return d1 != d2;
            case 8:
                return d1 < d2;
            case 9:
                return d1 <= d2;
            case 10:
                return d1 > d2;
            case 11:
                return d1 >= d2;
        }
        // Any other operator code is an internal error.
        throw ErrorMgr.newInternalException();
    }
    
    /**
     * {@inheritDoc}
     */
    public void read(PackedBuffer buffer)
    {
        date = new Date(buffer.readCompactLong());
        encodedLength = -1;
    }

    /**
     * {@inheritDoc}
     */
    public void readNullable(PackedBuffer buffer)
    {
        int start = buffer.position;
        // The marker byte is peeked and is consumed only when it signals null.
        if (buffer.bytes[buffer.position] == 64)
        {
            buffer.position++;
            date = null;
        }
        else
        {
            date = new Date(buffer.readSignedLong());
        }
        // The size covers either the marker byte alone or the whole signed long.
        encodedLength = buffer.position - start;
    }
    
    /**
     * {@inheritDoc}
     */
    public void write(PackedBuffer buffer)
    {
        if (date == null)
        {
            buffer.writeByte(64);
        }
        else
        {
            buffer.writeSignedLong(date.getTime());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void skip(PackedBuffer buffer)
    {
        // The date is skipped as a single signed number.
        buffer.skipSignedNumber();    
    }

    /**
     * {@inheritDoc}
     */
    public int getSortOrder()
    {
        if (encodedLength < 0)
        {
            if (date == null)
            {
                encodedLength = 1;
            }
            else
            {
                // The size is computed from the time with signedLongSize. A null date takes only its 1
                // marker byte.
                encodedLength = PackedBuffer.signedLongSize(date.getTime());
            }
        }
        return encodedLength;
    }

    /**
     * {@inheritDoc}
     */
    public int compareSerialized(PackedBuffer buffer)
    {
        if (buffer.bytes[buffer.position] == 64)
        {
            buffer.position++;
            // Same null-first ordering as the other value types: null against null gives 0, and a
            // non-null date against a serialized null gives 1.
            return date == null ? 0 : 1;
        }

        // The time is read before checking this date for null, so the buffer always moves past it.
        long t2 = buffer.readSignedLong();
        
        if (date == null)
        {
            return -1;
        }
        
        long t1 = date.getTime();
        // An explicit three-way test avoids subtraction, which overflows for operands such as
        // Long.MIN_VALUE and 1.
        return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
    }
 
    /**
     * {@inheritDoc}
     */
    public Class getValueClass()
    {
        return cachedDateClass == null ? 
            (cachedDateClass = classForName("java.util.Date")) :
                cachedDateClass;
    }    

    /**
     * {@inheritDoc}
     */
    public void storeInArray(Object array, int i)
    {
        ((Date[])array)[i] = date;        
    }

    /**
     * {@inheritDoc}
     */
    public void loadFromArray(Object array, int i)
    {
        date = ((Date[])array)[i];
    }

    /**
     * {@inheritDoc}
     */
    public void writeStream(DataOutputStream stream) throws IOException
    {
        // Writes a fixed 8-byte long; the date must be non-null.
        stream.writeLong(date.getTime());
    }

    /**
     * {@inheritDoc}
     */
    public void readStream(DataInputStream stream) throws IOException
    {
        date = new Date(stream.readLong());
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo2(Value v)
    {
        // v must be a DateValue, or the cast throws.
        Date v2 = ((DateValue)v).date;
        
        if (date == null)
        {
            return v2 == null ? 0 : -1;
        }
        if (v2 == null)
        {
            return 1;
        }
        return date.compareTo(v2);
    }    

    /** Cached class reference */
    static Class cachedDateClass; 

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage()); 
        }
    }

}
