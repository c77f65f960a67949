/*
 * Encodes Java boolean values as one byte each in a PackedBuffer, both singly and as
 * length-prefixed arrays, and also feeds them to export visitors. The shared INSTANCE is what the
 * PrimitiveType lookups return.
 */
package com.fenvedex.meta.accessor;

import com.fenvedex.export.ExportVisitor;
import com.fenvedex.io.PackedBuffer;

import java.util.Arrays;

public final class BooleanType extends PrimitiveType {

    public static BooleanType INSTANCE = new BooleanType();

    public BooleanType() {
        super(BOOLEAN, 1);
    }

    public Class getPrimitiveClass() {
        return boolean.class;
    }

    public char getTypeChar() {
        return 'Z';
    }

    public String getWrapperClassName() {
        return "java.lang.Boolean";
    }

    /**
     * Each call returns a fresh wrapper object rather than a cached one.
     */
    public Object readValue(PackedBuffer buffer) {
        return new Boolean(buffer.readBoolean());
    }

    /**
     * Skipping advances one byte, which matches the fixed size of 1 passed to the superclass.
     */
    public void skipValue(PackedBuffer buffer) {
        buffer.position++;
    }

    /**
     * A value that is not a Boolean fails with ClassCastException, and a null value fails with
     * NullPointerException on unboxing.
     */
    public void writeValue(PackedBuffer buffer, Object object) {
        buffer.writeBoolean(unboxBoolean(object));
    }

    /**
     * The array length comes first as a packed int. The caller's array is reused only when its
     * length matches. For example, stored length 3 overwrites a length-3 array in place, while a
     * length-4 array is replaced with a new one.
     */
    public Object readArray(PackedBuffer buffer, Object oldArray) {
        final int length = buffer.readPackedInt();
        boolean[] array = (boolean[])oldArray;
        if (array == null || array.length != length) {
            array = new boolean[length];
        }
        for (int i = 0; i < length; i++) {
            array[i] = buffer.readBoolean();
        }
        return array;
    }

    public void writeArray(PackedBuffer buffer, Object array) {
        boolean[] boolArray = (boolean[])array;
        final int length = boolArray.length;
        buffer.writePackedInt(length);
        for (int i = 0; i < length; i++) {
            buffer.writeBoolean(boolArray[i]);
        }
    }

    /**
     * Resets every element to false, the same value that newDefaultValue supplies.
     */
    public void clearArray(Object array) {
        boolean[] boolArray = (boolean[]) array;
        Arrays.fill(boolArray, false);
    }

    private boolean unboxBoolean(Object object) {
        Boolean boolWrapper = (Boolean)object;
        return boolWrapper.booleanValue();
    }

    public void visitValue(PackedBuffer buffer, ExportVisitor visitor) {
        visitor.writeBoolean(buffer.readBoolean());
    }

    public Object newDefaultValue() {
        return new Boolean(false);
    }
}
