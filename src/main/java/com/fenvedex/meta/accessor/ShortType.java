/*
 * Stores Java short values in two bytes each within a PackedBuffer, individually and as arrays
 * with a packed length prefix, and also sends them to export visitors. The PrimitiveType lookups
 * return the shared INSTANCE.
 */
package com.fenvedex.meta.accessor;

import com.fenvedex.export.ExportVisitor;
import com.fenvedex.io.PackedBuffer;

import java.util.Arrays;

public final class ShortType extends PrimitiveType {

    public static ShortType INSTANCE = new ShortType();

    public ShortType() {
        super(SHORT, 2);
    }

    public Class getPrimitiveClass() {
        return short.class;
    }

    public char getTypeChar() {
        return 'S';
    }

    public String getWrapperClassName() {
        return "java.lang.Short";
    }

    /**
     * The value from readShort is narrowed with a cast before boxing.
     */
    public Object readValue(PackedBuffer buffer) {
        return new Short((short)buffer.readShort());
    }

    /**
     * Skipping advances the position by two, the fixed width given to the superclass.
     */
    public void skipValue(PackedBuffer buffer) {
        buffer.position += 2;
    }

    /**
     * Throws ClassCastException when the object is not a Short and NullPointerException when it is
     * null.
     */
    public void writeValue(PackedBuffer buffer, Object object) {
        buffer.writeShort(unboxShort(object));
    }

    /**
     * Reads a packed count and then that many shorts. A supplied array is reused when its length
     * equals the count, and otherwise a new one is returned.
     */
    public Object readArray(PackedBuffer buffer, Object oldArray) {
        final int length = buffer.readPackedInt();
        short[] array = (short[])oldArray;
        if (array == null || array.length != length) {
            array = new short[length];
        }
        for (int i = 0; i < length; i++) {
            array[i] = (short)buffer.readShort();
        }
        return array;
    }

    public void writeArray(PackedBuffer buffer, Object array) {
        short[] shortArray = (short[])array;
        final int length = shortArray.length;
        buffer.writePackedInt(length);
        for (int i = 0; i < length; i++) {
            buffer.writeShort(shortArray[i]);
        }
    }

    public void clearArray(Object array) {
        short[] shortArray = (short[]) array;
        Arrays.fill(shortArray, (short)0);
    }

    private short unboxShort(Object object) {
        Short shortWrapper = (Short)object;
        return shortWrapper.shortValue();
    }

    public void visitValue(PackedBuffer buffer, ExportVisitor visitor) {
        visitor.writeShort(buffer.readShort());
    }

    public Object newDefaultValue() {
        return new Short((short)0);
    }
}
