/*
 * Encodes Java long values with the buffer's compact variable-length format, one at a time or as
 * arrays with a packed-int length prefix, and passes them to export visitors. The PrimitiveType
 * lookups return the shared INSTANCE.
 */
package com.fenvedex.meta.accessor;

import com.fenvedex.export.ExportVisitor;
import com.fenvedex.io.PackedBuffer;

import java.util.Arrays;

public final class LongType extends PrimitiveType {

    public static LongType INSTANCE = new LongType();

    public LongType() {
        // Byte size 0 signals that compact longs have no fixed width.
        super(LONG, 0);
    }

    public Class getPrimitiveClass() {
        return long.class;
    }

    public char getTypeChar() {
        return 'J';
    }

    public String getWrapperClassName() {
        return "java.lang.Long";
    }

    public Object readValue(PackedBuffer buffer) {
        return new Long(buffer.readCompactLong());
    }

    /**
     * With a variable width, only the buffer's compact-long skip knows how far to move.
     */
    public void skipValue(PackedBuffer buffer) {
        buffer.skipCompactLong();
    }

    /**
     * Throws ClassCastException if the object is not a Long and NullPointerException if it is
     * null.
     */
    public void writeValue(PackedBuffer buffer, Object object) {
        buffer.writeCompactLong(unboxLong(object));
    }

    /**
     * The length prefix is a packed int and each element is a compact long, mirroring writeArray.
     * The old array is reused only when its length equals the stored count.
     */
    public Object readArray(PackedBuffer buffer, Object oldArray) {
        final int length = buffer.readPackedInt();
        long[] array = (long[])oldArray;
        if (array == null || array.length != length) {
            array = new long[length];
        }
        for (int i = 0; i < length; i++) {
            array[i] = buffer.readCompactLong();
        }
        return array;
    }

    public void writeArray(PackedBuffer buffer, Object array) {
        long[] longArray = (long[])array;
        final int length = longArray.length;
        buffer.writePackedInt(length);
        for (int i = 0; i < length; i++) {
            buffer.writeCompactLong(longArray[i]);
        }
    }

    public void clearArray(Object array) {
        long[] longArray = (long[]) array;
        Arrays.fill(longArray, 0);
    }

    private long unboxLong(Object object) {
        Long longWrapper = (Long)object;
        return longWrapper.longValue();
    }

    public void visitValue(PackedBuffer buffer, ExportVisitor visitor) {
        visitor.writeLong(buffer.readCompactLong());
    }

    public Object newDefaultValue() {
        return new Long(0);
    }
}
