/*
 * Stores Java char values in two bytes each within a PackedBuffer, as single values and as arrays
 * that carry a packed length prefix. The same values can be sent to export visitors, and the
 * PrimitiveType lookups return the shared INSTANCE.
 */
package com.fenvedex.meta.accessor;

import com.fenvedex.export.ExportVisitor;
import com.fenvedex.io.PackedBuffer;

import java.util.Arrays;

public final class CharType extends PrimitiveType {

    public static CharType INSTANCE = new CharType();

    public CharType() {
        super(CHAR, 2);
    }

    public Class getPrimitiveClass() {
        return char.class;
    }

    public char getTypeChar() {
        return 'C';
    }

    public String getWrapperClassName() {
        return "java.lang.Character";
    }

    public Object readValue(PackedBuffer buffer) {
        return new Character(buffer.readChar());
    }

    /**
     * Skipping moves the position by two bytes, the fixed size passed to the superclass.
     */
    public void skipValue(PackedBuffer buffer) {
        buffer.position += 2;
    }

    /**
     * Fails with ClassCastException for a non-Character argument and with NullPointerException for
     * null.
     */
    public void writeValue(PackedBuffer buffer, Object object) {
        buffer.writeChar(unboxChar(object));
    }

    /**
     * Writes into the given array when its length matches the packed length read first. Otherwise
     * it allocates a new array, which it returns.
     */
    public Object readArray(PackedBuffer buffer, Object oldArray) {
        final int length = buffer.readPackedInt();
        char[] array = (char[])oldArray;
        if (array == null || array.length != length) {
            array = new char[length];
        }
        for (int i = 0; i < length; i++) {
            array[i] = buffer.readChar();
        }
        return array;
    }

    public void writeArray(PackedBuffer buffer, Object array) {
        char[] charArray = (char[])array;
        final int length = charArray.length;
        buffer.writePackedInt(length);
        for (int i = 0; i < length; i++) {
            buffer.writeChar(charArray[i]);
        }
    }

    /**
     * Fills the array with '?' rather than the char zero value, which agrees with the value
     * returned by newDefaultValue.
     */
    public void clearArray(Object array) {
        char[] charArray = (char[]) array;
        Arrays.fill(charArray, '?');
    }

    private char unboxChar(Object object) {
        Character charWrapper = (Character)object;
        return charWrapper.charValue();
    }

    public void visitValue(PackedBuffer buffer, ExportVisitor visitor) {
        visitor.writeChar(buffer.readChar());
    }

    public Object newDefaultValue() {
        return new Character('?');
    }
}
