/*
 * Appends strings and chars to a growable char array that callers read up to length, either
 * directly or through toString.
 */
package com.fenvedex.collections;

// A simple char buffer, with public access to its chars and length
public final class CharBuffer {

    public char[] chars = new char[256];
    public int length;

    public void appendString(final String s) {
        final int len = s.length();
        int minCapacity = length + len;
        if (minCapacity > chars.length) {
            ensureCapacity(minCapacity);
        }
        s.getChars(0, len, chars, length);
        length = minCapacity;
    }

    public void appendChar(final char ch) {
        if (length >= chars.length) {
            ensureCapacity(0);
        }
        chars[length++] = ch;
    }

    private void ensureCapacity(final int minCapacity) {
        // Growth doubles the old size plus one, for example from 256 to 514, unless a single
        // append needs more. appendChar passes 0, so it always takes the doubled size.
        int newCapacity = (chars.length + 1) * 2;
        if (minCapacity > newCapacity) {
            newCapacity = minCapacity;
        }
        char[] newValue = new char[newCapacity];
        System.arraycopy(chars, 0, newValue, 0, length);
        chars = newValue;
    }

    public String toString() {
        return new String(chars, 0, length);
    }

}
