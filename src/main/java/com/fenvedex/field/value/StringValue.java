/*
 * Holds a String for query evaluation and index keys, reporting type code 10. Most of its work is
 * in compareSerialized, which compares the held string against one still encoded in a
 * PackedBuffer. The held string's chars are copied once into a reusable scratch array. Payloads
 * stored as one byte per char are compared directly against the buffer bytes, with no String
 * built. encodedLength and cachedLength are caches that are reset to -1 whenever the value
 * changes.
 */
package com.fenvedex.field.value;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * String type field value.
 * 
 */
public class StringValue extends Value
{

    /**
     * A 256-char scratch array that cacheChars replaces with a larger one for longer strings; it
     * never shrinks.
     */
    private transient char[] chars = new char[256];
    private transient String value;
    private transient int encodedLength;
    /**
     * -1 means the scratch chars are not in sync with the current value.
     */
    private transient int cachedLength;
    
    /**
     * {@inheritDoc}
     */
    public void setValue(Object object)
    {
        value = (String)object;
        encodedLength = -1;
        cachedLength = -1;
    }
        
    /**
     * The copy gets its own scratch chars, so caching chars in one copy leaves the other's intact.
     */
    public Value copy()
    {
        StringValue copy = (StringValue)super.copy();
        copy.chars = (char[])chars.clone();
        return copy;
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
        return 10;
    }
    
    /**
     * {@inheritDoc}
     */
    public void compute(int operator, Value v1, Value v2)
    {
        if (operator != 15)
        {
            throw ErrorMgr.newInternalException();    
        }
        // Only concatenation (operator 15) is supported, joining the toString of each operand.
        setValue(new StringBuffer().append(v1.toString())
            .append(v2.toString()).toString());
    }

    /**
     * {@inheritDoc}
     */
    public boolean compare(int operator, Value v2)
    {
        if (!(v2 instanceof StringValue))
        {
            // Operands that are not strings are compared by the superclass.
            return super.compare(operator, v2);
        }
        
        Object o1 = getValue(); 
        Object o2 = v2.getValue(); 
        if (o1 == null || o2 == null)
        {
            return testReference(operator, o1, o2);
        }
        
        String s1 = (String)o1;
        String s2 = (String)o2;        
        // String.compareTo orders by UTF-16 code units.
        return testCompareResult(operator, s1.compareTo(s2));
    }
    
    /**
     * {@inheritDoc}
     */
    public void read(PackedBuffer buffer)
    {
        int start = buffer.position;
        value = buffer.readString();
        // The encoded size is measured from positions; the char cache is invalidated because the
        // value changed.
        encodedLength = buffer.position - start;
        cachedLength = -1;
    }

    /**
     * {@inheritDoc}
     */
    public void readNullable(PackedBuffer buffer)
    {
        read(buffer);    
    }

    /**
     * {@inheritDoc}
     */
    public void write(PackedBuffer buffer)
    {
        buffer.writeString(value);
    }

    /**
     * {@inheritDoc}
     */
    public void skip(PackedBuffer buffer)
    {
        buffer.skipString();
    }

    /**
     * {@inheritDoc}
     */
    public int getSortOrder()
    {
        if (encodedLength < 0)
        {
            encodedLength = PackedBuffer.stringSize(value);
        }
        return encodedLength;
    }

    /**
     * {@inheritDoc}
     */
    public int compareSerialized(PackedBuffer buffer)
    {
        // Read length of data.
        int header = buffer.readPackedInt();
        // A header of 1 is treated as a serialized null: null against it gives 0, and a non-null
        // string gives 1.
        if (header == 1)
        {
            return value == null ? 0 : 1;           
        }
        
        if (value == null)
        {
            // A null held value sorts below any serialized non-null string.
            return -1;    
        }

        // The chars are copied lazily, at most once per value.
        if (cachedLength < 0)
        {
            cacheChars();
        }
        
        char[] chars2 = chars;
        int length2 = cachedLength;
        int cmp;
        
        // Read the serialized UTF string with no instantiation of char[].
        if ((header & 1) == 0)
        {
            // When the low bit is clear, header >> 1 is the byte count, and each byte is compared
            // as one char; for example, a header of 10 means 5 bytes.
            int length1 = header >> 1;            
            cmp = compareCharsToBytes(chars2, length2, buffer.bytes, buffer.position, length1);
            // The position moves past the payload in both branches, so the caller can continue
            // with the next field.
            buffer.position += length1;
        }
        else
        {
            int length1 = header >> 1;
            // When the low bit is set, the header >> 1 bytes are decoded as UTF-8 into a new array
            // before comparing; for example, a header of 11 means 5 bytes.
            chars2 = PackedBuffer.decodeUtf8(buffer.bytes, buffer.position, length1);
            length2 = chars2.length;
            cmp = compareChars(chars, cachedLength, chars2, length2);
            buffer.position += length1;
        }
        return cmp;
    }
    
    private static int compareChars(char[] chars1, int length1, char[] chars2, int length2)
    {
        int minLen = length1 < length2 ? length1 : length2;
        for (int i = 0; i < minLen; i++)
        {
            // Chars are compared as unsigned values; on a common prefix the length difference
            // decides, so "abc" against "ab" gives 1.
            int cmp = (chars1[i] & 0xFFFF) - (chars2[i] & 0xFFFF);
            if (cmp != 0)
            {
                return cmp;
            }
        }
        return length1 - length2;
    }
    
    private static int compareCharsToBytes(char[] chars1, int length1, byte[] bytes2, int offset2, int length2)
    {
        int minLen = length1 < length2 ? length1: length2;
        for (int i = 0; i < minLen; ++i)
        {
            // Each byte is masked to the range 0 to 255 so it compares as an unsigned char.
            int cmp = (chars1[i] & 0xFFFF) - (bytes2[offset2 + i] & 0xFF);
            if (cmp != 0)
            {
                return cmp;
            }
        }
        return length1 - length2;
    }
    
    private void cacheChars()
    {
        // A null value leaves cachedLength unchanged; compareSerialized calls this only after
        // ruling out null.
        if (value != null)
        {
            cachedLength = value.length();
            if (cachedLength > chars.length)
            {
                chars = new char[cachedLength];
            }
            value.getChars(0, cachedLength, chars, 0);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Class getValueClass()
    {
        return cachedStringClass == null ? 
            (cachedStringClass = classForName("java.lang.String")) :
                cachedStringClass;
    }    
    
    /**
     * {@inheritDoc}
     */
    public void storeInArray(Object array, int i)
    {
        ((String[])array)[i] = value;
    }

    /**
     * {@inheritDoc}
     */
    public void loadFromArray(Object array, int i)    
    {
        // Goes through setValue so that both caches are reset.
        setValue(((String[])array)[i]);    
    }
    
    /**
     * {@inheritDoc}
     */
    public void writeStream(DataOutputStream stream) throws IOException
    {
        // writeUTF needs a non-null value.
        stream.writeUTF(value);
    }

    /**
     * {@inheritDoc}
     */
    public void readStream(DataInputStream stream) throws IOException
    {
        setValue(stream.readUTF());
    }    
    
    /**
     * {@inheritDoc}
     */
    public int compareTo2(Value v)
    {
        // v must be a StringValue; null sorts first, as in compareSerialized.
        String v2 = ((StringValue)v).value;
        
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

    /** Cached class reference */
    static Class cachedStringClass;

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
