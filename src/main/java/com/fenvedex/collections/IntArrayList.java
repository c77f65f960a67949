/*
 * Stores ints in a public array that grows on add, with count marking how many slots hold
 * elements.
 */
package com.fenvedex.collections;

// A very simple and fast int array list
public final class IntArrayList {

    public int[] data;
    public int count;

    public IntArrayList() {
        this(1024);
    }

    public IntArrayList(final int capacity) {
        data = new int[capacity];
    }

    public void add(final int datum) {
        if (count == data.length) {
            // Taking at least 1 lets a list built with capacity 0 grow, since doubling 0 gives 0.
            ensureCapacity(Math.max(2 * count, 1));
        }
        data[count++] = datum;
    }

    public void ensureCapacity(final int capacity) {
        if (capacity > count) {
            int[] larger = new int[capacity];
            System.arraycopy(data, 0, larger, 0, count);
            data = larger;
        }
    }

    public void clear() {
        count = 0;
    }

    public int size() {
        return count;
    }

    public int get(final int index) {
        return data[index];
    }

}
