/*
 * Stores longs in a public array that grows on add, with count marking how many slots hold
 * elements.
 */
package com.fenvedex.collections;

// A very simple and fast long array list
public final class LongArrayList {

    public long[] data;
    public int count;

    public LongArrayList() {
        this(1024);
    }

    public LongArrayList(final int capacity) {
        data = new long[capacity];
    }

    public LongArrayList(final LongArrayList source) {
        count = source.count;
        // The copy is sized exactly to the source's count, so the first add after copying grows
        // it, for example from 5 to 10 slots.
        data = new long[count];
        System.arraycopy(source.data, 0, data, 0, count);
    }

    public void add(final long datum) {
        if (count == data.length) {
            ensureCapacity(Math.max(2 * count, 1));
        }
        data[count++] = datum;
    }

    public void ensureCapacity(final int capacity) {
        if (capacity > count) {
            long[] larger = new long[capacity];
            System.arraycopy(data, 0, larger, 0, count);
            data = larger;
        }
    }

    /**
     * The array keeps its size, so the list reuses it.
     */
    public void clear() {
        count = 0;
    }

    public int size() {
        return count;
    }

    public long get(final int index) {
        return data[index];
    }

}
