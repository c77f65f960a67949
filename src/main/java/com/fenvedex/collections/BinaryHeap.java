/*
 * Keeps Comparable elements in a 1-based array min-heap, so index 0 stays unused and the root at
 * index 1 is the smallest element. The size field is one past the last used index, which is why an
 * empty heap has size 1. add sifts a new element up, and poll moves the last element to the root
 * and calls siftDown.
 */
package com.fenvedex.collections;

// A heap implementation, based on a Comparable array
public final class BinaryHeap {

    private Comparable[] elements;
    private int size = 1;

    public BinaryHeap(final int capacity) {
        elements = new Comparable[capacity];
    }

    public boolean isEmpty() {
        return size <= 1;
    }

    public Object peek() {
        return size <= 1 ? null : elements[1];
    }

    // Offers a new element to the heap
    public void add(final Comparable e) {
        Comparable[] elems = elements;
        // Doubling i on growth leaves room for the new slot: with capacity 4 and three elements, i
        // becomes 4 and the array grows to 8.
        int i = size++;
        if (i >= elems.length) {
            Comparable[] larger = new Comparable[i << 1];
            System.arraycopy(elems, 0, larger, 0, i);
            elements = larger;
            elems = larger;
        }
        // Parents at j = i / 2 move down while the new element compares less than or equal, so a
        // new element settles above an equal one.
        for (int j = i >> 1; j != 0 && e.compareTo(elems[j]) <= 0; j >>= 1) {
            elems[i] = elems[j];
            i = j;
        }
        elems[i] = e;
    }

    public void poll() {
        Comparable[] elems = elements;
        int i = --size;
        if (i > 1) {
            elems[1] = elems[i];
            siftDown();
        }
        elems[i] = null;
    }

    // Sifts down the element at the heap root (index 1) to its place
    public void siftDown() {
        Comparable[] elems = elements;
        int hSize = size;
        Comparable root = elems[1];
        int child;
        for (int index = 1; index < hSize; index = child) {
            child = index << 1;
            if (child >= hSize) {
                elems[index] = root;
                return;
            }
            // pick the smaller child
            if (child + 1 < hSize && elems[child + 1].compareTo(elems[child]) < 0) {
                child++;
            }
            // Only a strictly smaller root stops the walk, so ties keep sinking.
            if (root.compareTo(elems[child]) < 0) {
                elems[index] = root;
                return;
            }
            elems[index] = elems[child];
        }
    }

}
