/*
 * Converts Java float values to and from four-byte entries in a PackedBuffer, singly or as arrays
 * preceded by a packed length. It also sends them to export visitors, and the PrimitiveType
 * lookups return the shared INSTANCE.
 */
package com.fenvedex.meta.accessor;

import com.fenvedex.export.ExportVisitor;
import com.fenvedex.io.PackedBuffer;

import java.util.Arrays;

public final class FloatType extends PrimitiveType {

    public static FloatType INSTANCE = new FloatType();

    public FloatType() {
        super(FLOAT, 4);
    }

    public Class getPrimitiveClass() {
        return float.class;
    }

    public char getTypeChar() {
        return 'F';
    }

    public String getWrapperClassName() {
        return "java.lang.Float";
    }

    public Object readValue(PackedBuffer buffer) {
        return new Float(buffer.readFloat());
    }

    /**
     * Floats have a fixed four-byte width, so a skip is just a position advance.
     */
    public void skipValue(PackedBuffer buffer) {
        buffer.position += 4;
    }

    /**
     * Throws ClassCastException when the object is not a Float and NullPointerException when it is
     * null.
     */
    public void writeValue(PackedBuffer buffer, Object object) {
        buffer.writeFloat(unboxFloat(object));
    }

    /**
     * The element count is read as a packed int before the floats. A given array of exactly that
     * length is reused, and otherwise a new array is built and returned.
     */
    public Object readArray(PackedBuffer buffer, Object oldArray) {
        final int length = buffer.readPackedInt();
        float[] array = (float[])oldArray;
        if (array == null || array.length != length) {
            array = new float[length];
        }
        for (int i = 0; i < length; i++) {
            array[i] = buffer.readFloat();
        }
        return array;
    }

    public void writeArray(PackedBuffer buffer, Object array) {
        float[] floatArray = (float[])array;
        final int length = floatArray.length;
        buffer.writePackedInt(length);
        for (int i = 0; i < length; i++) {
            buffer.writeFloat(floatArray[i]);
        }
    }

    /**
     * Zeroes all elements in place, consistent with newDefaultValue.
     */
    public void clearArray(Object array) {
        float[] floatArray = (float[]) array;
        Arrays.fill(floatArray, 0);
    }

    private float unboxFloat(Object object) {
        Float floatWrapper = (Float)object;
        return floatWrapper.floatValue();
    }

    public void visitValue(PackedBuffer buffer, ExportVisitor visitor) {
        visitor.writeFloat(buffer.readFloat());
    }

    public Object newDefaultValue() {
        return new Float(0);
    }

}
