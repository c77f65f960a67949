package com.fenvedex.classfile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Holds the contents of a UTF8 string, in a compact form.  Because this class
 * can reference an existing chunk of memory by pointer, it should not be
 * stored.
 */
public final class Utf8Value implements Cloneable {

    /** The byte array referenced by this UTF8 string */
    private byte[] data;

    /** The byte array offset of the start of the UTF8 string */
    private int offset;

    /** The length of the UTF8 string */
    private int length;

    /** The cached hash value */
    private int hash;

    /**
     * Allocates a new Utf8Value object representing the specified string.
     *
     * @param value The string to convert.
     */
    public static Utf8Value of(String value) {
        return new Utf8Value(value);
    }

    /**
     * Compute a hash code for the Utf8 string.
     *
     * @param data The UTF data array
     * @param offset the offset of the start of the data
     * @param size the length of the data
     * @return The computed hash code.
     */
    public static int hashOf(final byte[] data, int offset, final int size) {
        // A cheap hash from the size and at most three sampled bytes, not from every byte.
        // Different strings often collide, so equals() must still compare everything. Bytes are
        // signed, so bytes above 0x7F add negative amounts.
        switch (size) {
            case 0:
                return 1;
            case 4:
                // Example: "Code" gives 111 * 11 + 100 * 7 + 101 * 5 + 5 = 2431. Byte 0 is not
                // used for size 4.
                return (data[offset + 1] * 11) + (data[offset + 2] * 7) + (data[offset + 3] * 5) + 5;
            case 3:
                return (data[offset] * 11) + (data[offset + 1] * 7) + (data[offset + 2] * 5) + 4;
            case 2:
                return (data[offset] * 7) + (data[offset + 1] * 5) + 3;
            case 1:
                return (data[offset] * 5) + 2;
            default:
                // Samples bytes 1, size / 2 and size - 2; for size 10 those are offsets 1, 5 and
                // 8.
                return (37 * data[offset + 1]) + (41 * data[offset + size / 2]) + (43 * data[offset + size - 2]) + 6;
        }
    }

    /**
     * Constructs a new Utf8Value object bound to the specified array of bytes.
     *
     * @param data The array of bytes represented by this UTF8 string.
     * @param The offset within the byte array of the string start.
     * @param The number of byte array of the string length.
     */
    public Utf8Value(byte[] data, int offset, int size) {
        // Keeps a reference to the array without copying it, so later changes to those bytes show
        // through. The hash is left 0 and computed on first use.
        this.data = data;
        this.offset = offset;
        this.length = size;
    }

    /**
     * Constructs a new Utf8Value object bound to the specified array of bytes
     * and the hash code already calculated.
     *
     * @param data The array of bytes represented by this UTF8 string.
     * @param The offset within the byte array of the string start.
     * @param The number of byte array of the string length.
     * @param hash The data hash value.
     */
    public Utf8Value(byte[] bytes, int offset, int size, int hash) {
        this.data = bytes;
        this.offset = offset;
        this.length = size;
        // The hash must equal hashOf() for these bytes, or constant pool lookups search the wrong
        // bucket.
        this.hash = hash;
    }

    /**
     * Constructs an Utf8Value containing the specified string.
     */
    public Utf8Value(String value) {
        try {
            // One byte per char; chars outside ASCII become '?'. The platform default encoding is
            // used only if ASCII is unsupported.
            this.data = value.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            this.data = value.getBytes();
        }
        this.length = data.length;
    }

    /** Reset the string value of this Utf8 object
     * @param data The array of bytes represented by this UTF8 string.
     * @param The offset within the byte array of the string start.
     * @param The number of byte array of the string length.
     */
    public void reset(byte[] data, int offset, int size) {
        // If this object was added to a ConstantPool, which keeps the object itself, resetting it
        // changes that entry too.
        this.data = data;
        this.offset = offset;
        this.length = size;
        this.hash = 0; // not yet initialized
    }

    /** Reset the string value of an Utf8 object with an a precalculated hash code
     * @param data The array of bytes represented by this UTF8 string.
     * @param The offset within the byte array of the string start.
     * @param The number of byte array of the string length.
     * @param hash The data hash value.
     */
    public void resetWithHash(byte[] data, int offset, int size, int hash) {
        this.data = data;
        this.offset = offset;
        this.length = size;
        // As with the hashed constructor, the hash must match hashOf() for the new bytes.
        this.hash = hash;
    }

    /**
     * Returns the length of this string value.
     *
     * @return The length of this string.
     */
    public int size() {
        return length;
    }

    /**
     * Returns the character at the position specified by <b>index</b>.
     * Note that the position index is relative to this string.
     *
     * @param i The index of the character to retrieve.
     *
     * @return The character at the given location.
     */
    public char charAt(int i) {
        // The signed byte is widened, so bytes from 0x80 up become chars from 0xFF80 up. The index
        // is not checked against size().
        return (char) data[offset + i];
    }

    /**
     * Returns the internal array of the bytes of this string.
     * For faster access by fixed offset no copy is made.
     * Use the offsetOf() method to find the offset in the array.
     *
     * @return The internal array of this string.
     */
    public byte[] bytes() {
        return data;
    }

    /**
     * Returns the offset in the char array of bytes of the first character
     * (in the 'bytes()' array).
     *
     * @return The offset in the char array of bytes of the first character.
     */
    public int offsetOf() {
        return offset;
    }

    /**
     * Tests if this string starts with the specified string value.
     *
     * @return <code>true</code> if the character sequence
     *         represented by the argument is a prefix of the
     *         character sequence represented by this string,   
     *         <code>false</code> otherwise. Note also that
     *         <code>true</code> will be returned if the
     *         argument is an empty string or is equal to this
     *         string object as determined by the
     *         {@link #equals(Object)} method.
     */
    public boolean startsWith(Utf8Value find) {
        // An empty argument always matches.
        if (find.length > this.length) {
            return false;
        }
        final byte[] data = this.data;
        final byte[] findData = find.data;
        for (int i = this.offset, j = find.offset, k = find.length; k-- > 0; i++, j++) {
            if (data[i] != findData[j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests if this string ends with the specified string value.
     *
     * @return <code>true</code> if the character sequence
     *         represented by the argument is the suffix of the
     *         character sequence represented by this string,   
     *         <code>false</code> otherwise. Note also that
     *         <code>true</code> will be returned if the
     *         argument is an empty string or is equal to this
     *         string object as determined by the
     *         {@link #equals(Object)} method.
     */
    public boolean endsWith(Utf8Value find) {
        if (find.length > this.length) {
            return false;
        }
        final byte[] data = this.data;
        final byte[] findData = find.data;
        for (int i = this.offset + this.length, j = find.offset + find.length, k = find.length; k-- > 0; ) {
            if (data[--i] != findData[--j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two Utf8Value objects for lexicographic order.
     *
     * @param target The value to compare to.
     * @return A negative, zero or positive value indicating lexicographic order.
     */
    public int compareTo(Utf8Value target) {

        final byte[] data = this.data;
        final byte[] targetData = target.data;

        // number of bytes to compare before the shorter value ends
        int remaining = this.length < target.length ? this.length : target.length;

        for (int i = this.offset, j = target.offset, k; ; i++, j++) {
    	    if (remaining-- == 0) {
    	        // The strings are equal up to the shorter length, so the shorter one sorts first.
    	        // Example: "ab" against "abc" gives -1.
    	        return this.length - target.length;
    	    }
    	    // Signed bytes are compared, so bytes above 0x7F sort before ASCII.
    	    k = data[i] - targetData[j];
    	    if (k != 0) {
    	        return k;
    	    }
        }
    }

    /**
     * Compute the index in this String of the first occurrence of a
     * character that matches.
     *
     * @param find The character to search for
     * @return The index of the first match, or -1 if there is no such index.
     */
    public int indexOf(final char find) {
        return indexOf(find, 0);
    }

    /**
     * Compute the index in this String of the first occurrence of a
     * specific character, starting at the specified offset.
     *
     * @param find The character to search for
     * @param offset The position to start searching from.
     * @return The index of the first match, or -1 if there is no such index.
     */
    public int indexOf(final char find, final int offset) {
        final byte[] data = this.data;
        // Only the low byte of the char is searched for.
        final byte c = (byte) find;
		for (int i = this.offset + offset, end = this.offset + this.length; i < end; i++) {
		    if (data[i] == c) {
		        // The result is relative to this string, not to the shared array.
		        return i - this.offset;
		    }
		}
		return -1;
    }

    /**
     * Compute the index in this String of the last occurrence of a
     * character that starts from the end.
     *
     * @param find The character to search for
     * @return The index of the first match, or -1 if there is no such index.
     */
    public int lastIndexOf(final char find) {
        // For an empty string the search starts at -1 and returns -1 at once.
        return lastIndexOf(find, length - 1);
    }

    /**
     * Compute the index in this String of the last occurrence of a
     * character searching backwards from the specified offset.
     *
     * @param find The character to search for
     * @param offset The position to start searching from.
     * @return The index of the first match, or -1 if there is no such index.
     */
    public int lastIndexOf(final char find, final int offset) {
        final byte[] data = this.data;
        final byte c = (byte) find;
		for (int i = this.offset + offset, end = this.offset; i >= end; i--) {
		    if (data[i] == c) {
		        return i - this.offset;
		    }
		}
        return -1;
    }

    /**
     * Concatenate two Utf8Values, producing a new string.  This string is
     * appended to the object this call is made against.
     *
     * @param append The string object to append.
     * @return A new Utf8Value containing the concatenation of this value and
     * the given value.
     */
    public Utf8Value concat(Utf8Value append) {
        int size = this.length + append.length; // become the new length - sum of length of the two concatenated vars
        // Always copies into a new array, so the result shares nothing with either operand.
        byte[] bytes = new byte[size];
        System.arraycopy(this.data, this.offset, bytes, 0, this.length);
        System.arraycopy(append.data, append.offset, bytes, this.length, append.length);
        return new Utf8Value(bytes, /*offset*/0, size);
    }

    /**
     * Returns a portion of this value, starting from <b>start</b> and continuing
     * up to, but excluding, <b>end</b>.
     *
     * @param start The starting position.
     * @param end The ending position.
     * @return A new Utf8Value representing the string segment requested.
     */
    public Utf8Value substring(int start, int end) {
        // Shares the array without copying and does no bounds checks, so callers must keep 0 <=
        // start <= end <= size().
        return new Utf8Value(data, this.offset + start, end - start);
    }

    /**
     * Returns a portion of this value, starting at <b>start</b> from the start
     * of this string.
     *
     * @param start The starting position to get the substring.
     * @return A new Utf8Value containing the specifed substring.
     */
    public Utf8Value substringFrom(int start) {
        return new Utf8Value(data, this.offset + start, this.length - start);
    }

    /**
     * Replaces all occurrences of a character within this string with
     * a substitute character.
     *
     * @param from The character to replace.
     * @param to The new character.
     * @return A new Utf8Value containing the replaced string. This string is
     * not modified.
     */
    public Utf8Value replaceChar(char from, char to) {
        byte[] source = this.data;
        byte[] data;

        int offset = this.offset;
        int size = this.length;
        final int end = offset + size;
        byte oldChar = (byte)from;
        byte newChar = (byte)to;

        data = new byte[size];
        // Copy first so this value, and any array it shares, is left unchanged.
        System.arraycopy(source, offset, data, /*dstOffset*/0, size);

        for (int i = end; i-- > offset; ) {
            if (source[i] == oldChar) {
                data[i - offset] = newChar;
            }
        }
        return new Utf8Value(data, /*offset*/0, this.length);
    }

    /**
     * Write the the Utf8 as typeCode in the file as UTF8 entry.
     */
    public void writeTo(OutputStream out)
    throws IOException {
        out.write(data, offset , length);
    }
    
    /**
     * Identify types.  We must implement this explicitly.  Since our offset
     * values could differ in the underlying byte array, our hashcodes could
     * too.
     */
    public final boolean equals(Object object) {

        final Utf8Value target = (Utf8Value)object;
    	final byte [] data = this.data;
        final byte[] targetData = target.data;

    	// Unequal lengths end the test before any byte is read; equal-length values are then
    	// compared byte by byte from the end back.
    	if (this.length != target.length) {
    	    return false;
    	}

        // index for stepping back to offset
        int i = this.offset + this.length;
        for (int j = target.offset + target.length; i > this.offset; /* j > target.offset */) {
            if (data[--i] != targetData[--j]) { // decrement before!
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the hash code for this string, computed by {@link #hashOf}
     * and cached.
     *
     * @return A hash value for this string.
     */
    public int hashCode() {
        // 0 means not yet computed, so a string whose hash really is 0 is rehashed on every call.
        return hash != 0 ? hash : (hash = Utf8Value.hashOf(data, offset, length));
    }

    /**
     * Retrieves a String object representing this UTF8 string.
     *
     * @return A String object containing the value of this Utf8Value.
     */
    public String toString() {
        // Decoded with the platform default charset.
        return new String(data, offset, length);
    }
}
