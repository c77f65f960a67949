/*
 * Converts Java double values to and from eight-byte entries in a PackedBuffer, one at a time or
 * as length-prefixed arrays. It also reports them to export visitors, and the PrimitiveType
 * lookups hand out the shared INSTANCE.
 */
package com.fenvedex.meta.accessor;

import com.fenvedex.export.ExportVisitor;
import com.fenvedex.io.PackedBuffer;

import java.util.Arrays;

public final class DoubleType extends PrimitiveType {

    public static DoubleType INSTANCE = new DoubleType();

    public DoubleType() {
        super(DOUBLE, 8);
    }

    public Class getPrimitiveClass() {
        return double.class;
    }

    public char getTypeChar() {
        return 'D';
    }

    public String getWrapperClassName() {
        return "java.lang.Double";
    }

    public Object readValue(PackedBuffer buffer) {
        return new Double(buffer.readDouble());
    }

    /**
     * Every double takes eight bytes, so skipping moves the position by 8 without decoding
     * anything.
     */
    public void skipValue(PackedBuffer buffer) {
        buffer.position += 8;
    }

    /**
     * Passing anything but a Double throws ClassCastException, and passing null throws
     * NullPointerException.
     */
    public void writeValue(PackedBuffer buffer, Object object) {
        buffer.writeDouble(unboxDouble(object));
    }

    /**
     * Reads a packed element count and then that many doubles. An old array of the right length is
     * filled in place, and any other old array, including null, is replaced by a new one.
     */
    public Object readArray(PackedBuffer buffer, Object oldArray) {
        final int length = buffer.readPackedInt();
        double[] array = (double[])oldArray;
        if (array == null || array.length != length) {
            array = new double[length];
        }
        for (int i = 0; i < length; i++) {
            array[i] = buffer.readDouble();
        }
        return array;
    }

    public void writeArray(PackedBuffer buffer, Object array) {
        double[] doubleArray = (double[])array;
        final int length = doubleArray.length;
        buffer.writePackedInt(length);
        for (int i = 0; i < length; i++) {
            buffer.writeDouble(doubleArray[i]);
        }
    }

    /**
     * The int 0 is widened to 0.0 for the fill, which matches newDefaultValue.
     */
    public void clearArray(Object array) {
        double[] doubleArray = (double[]) array;
        Arrays.fill(doubleArray, 0);
    }

    private double unboxDouble(Object object) {
        Double doubleWrapper = (Double)object;
        return doubleWrapper.doubleValue();
    }

    public void visitValue(PackedBuffer buffer, ExportVisitor visitor) {
        visitor.writeDouble(buffer.readDouble());
    }

    public Object newDefaultValue() {
        return new Double(0);
    }
}
