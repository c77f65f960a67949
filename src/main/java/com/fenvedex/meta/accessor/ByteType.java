/*
 * Encodes Java byte values as single bytes in a PackedBuffer, both one at a time and as arrays
 * prefixed by a packed length. It also passes them to export visitors, and the shared INSTANCE is
 * returned by the PrimitiveType lookups.
 */
package com.fenvedex.meta.accessor;

import com.fenvedex.export.ExportVisitor;
import com.fenvedex.io.PackedBuffer;

import java.util.Arrays;

public final class ByteType extends PrimitiveType {

    public static ByteType INSTANCE = new ByteType();

    public ByteType() {
        super(BYTE, 1);
    }

    public Class getPrimitiveClass() {
        return byte.class;
    }

    public char getTypeChar() {
        return 'B';
    }

    public String getWrapperClassName() {
        return "java.lang.Byte";
    }

    public Object readValue(PackedBuffer buffer) {
        return new Byte(buffer.readByte());
    }

    /**
     * The fixed width of one byte lets skipping simply advance the position.
     */
    public void skipValue(PackedBuffer buffer) {
        buffer.position++;
    }

    /**
     * A non-Byte argument throws ClassCastException, and a null argument throws
     * NullPointerException.
     */
    public void writeValue(PackedBuffer buffer, Object object) {
        buffer.writeByte(unboxByte(object));
    }

    /**
     * Reads a packed length and then that many bytes. The old array is kept when its length equals
     * the stored one, so callers must use the returned array, which may be a new one.
     */
    public Object readArray(PackedBuffer buffer, Object oldArray) {
        final int length = buffer.readPackedInt();
        byte[] array = (byte[])oldArray;
        if (array == null || array.length != length) {
            array = new byte[length];
        }
        for (int i = 0; i < length; i++) {
            array[i] = buffer.readByte();
        }
        return array;
    }

    public void writeArray(PackedBuffer buffer, Object array) {
        byte[] byteArray = (byte[])array;
        final int length = byteArray.length;
        buffer.writePackedInt(length);
        for (int i = 0; i < length; i++) {
            buffer.writeByte(byteArray[i]);
        }
    }

    /**
     * Zeroes the array in place, matching the default value of 0.
     */
    public void clearArray(Object array) {
        byte[] byteArray = (byte[]) array;
        Arrays.fill(byteArray, (byte)0);
    }

    private byte unboxByte(Object object) {
        Byte byteWrapper = (Byte)object;
        return byteWrapper.byteValue();
    }

    public void visitValue(PackedBuffer buffer, ExportVisitor visitor) {
        visitor.writeByte(buffer.readByte());
    }

    public Object newDefaultValue() {
        return new Byte((byte)0);
    }
}
