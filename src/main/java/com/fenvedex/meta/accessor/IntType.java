/*
 * Encodes Java int values in the buffer's compact variable-length form, singly and as arrays whose
 * length is written as a packed int, and also passes them to export visitors. The PrimitiveType
 * lookups return the shared INSTANCE.
 */
package com.fenvedex.meta.accessor;

import com.fenvedex.export.ExportVisitor;
import com.fenvedex.io.PackedBuffer;

import java.util.Arrays;

public final class IntType extends PrimitiveType {

    public static IntType INSTANCE = new IntType();

    public IntType() {
        // A byte size of 0 marks a variable-width encoding, since a compact int has no fixed
        // length.
        super(INT, 0);
    }

    public Class getPrimitiveClass() {
        return int.class;
    }

    public char getTypeChar() {
        return 'I';
    }

    public String getWrapperClassName() {
        return "java.lang.Integer";
    }

    public Object readValue(PackedBuffer buffer) {
        return new Integer(buffer.readCompactInt());
    }

    /**
     * Because the width varies, skipping must go through the buffer's compact-int skip rather than
     * advancing a fixed count.
     */
    public void skipValue(PackedBuffer buffer) {
        buffer.skipCompactInt();
    }

    /**
     * A non-Integer argument throws ClassCastException and a null one throws NullPointerException.
     */
    public void writeValue(PackedBuffer buffer, Object object) {
        buffer.writeCompactInt(unboxInt(object));
    }

    /**
     * The count uses the packed-int form while each element uses the compact form, and writeArray
     * must write them the same way. A matching-length old array is refilled, and any other is
     * replaced.
     */
    public Object readArray(PackedBuffer buffer, Object oldArray) {
        final int length = buffer.readPackedInt();
        int[] array = (int[])oldArray;
        if (array == null || array.length != length) {
            array = new int[length];
        }
        for (int i = 0; i < length; i++) {
            array[i] = buffer.readCompactInt();
        }
        return array;
    }

    public void writeArray(PackedBuffer buffer, Object array) {
        int[] intArray = (int[])array;
        final int length = intArray.length;
        buffer.writePackedInt(length);
        for (int i = 0; i < length; i++) {
            buffer.writeCompactInt(intArray[i]);
        }
    }

    public void clearArray(Object array) {
        int[] intArray = (int[]) array;
        Arrays.fill(intArray, 0);
    }

    private int unboxInt(Object object) {
        Integer intWrapper = (Integer)object;
        return intWrapper.intValue();
    }

    public void visitValue(PackedBuffer buffer, ExportVisitor visitor) {
        visitor.writeInt(buffer.readCompactInt());
    }

    public Object newDefaultValue() {
        return new Integer(0);
    }
}
