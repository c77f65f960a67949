package com.fenvedex.merge;

import com.fenvedex.collections.LongArrayList;
import com.fenvedex.collections.QuickSorter;
import com.fenvedex.io.Location;

// Collects the references found in stored objects (owner ID -> referenced ID) and reads them back
// grouped by owner, in ascending owner order.
public final class FetchContext extends QuickSorter {

    private LongArrayList owners = new LongArrayList();
    private LongArrayList references = new LongArrayList();
    private boolean unsorted;

    public FetchContext() {
    }

    /**
     * Adds a reference held in a value of variable type.
     */
    public void addValue(long owner, long reference) {
        owners.add(owner);
        references.add(reference);
        unsorted = true;
    }

    /**
     * Adds a reference held in a field of reference type.
     */
    public void addReference(long owner, long reference) {
        addValue(owner, reference);
    }

    public int size() {
        return owners.count;
    }

    public void close() {
        owners = new LongArrayList(0);
        references = new LongArrayList(0);
    }

    /**
     * Returns a new Batch positioned before the first owner.
     */
    public Object getState() {
        if (unsorted) {
            unsorted = false;
            sort();
        }
        return new Batch();
    }

    protected int length() {
        return owners.count;
    }

    protected boolean isOrdered(int k, int m) {
        return owners.data[k] < owners.data[m];
    }

    protected void swap(int k, int m) {
        swap(owners.data, k, m);
        swap(references.data, k, m);
    }

    private static void swap(long[] data, int k, int m) {
        long value = data[k];
        data[k] = data[m];
        data[m] = value;
    }

    protected void shift(int k, int m) {
        shift(owners.data, k, m);
        shift(references.data, k, m);
    }

    private static void shift(long[] data, int k, int m) {
        long value = data[k];
        System.arraycopy(data, m, data, m + 1, k - m);
        data[m] = value;
    }

    /**
     * A cursor over the owners; after next() the list holds the references of the current owner.
     */
    public final class Batch extends Location implements SortedCursor {

        private int index;
        private LongArrayList list = new LongArrayList(16);

        public boolean hasNext() {
            return index < owners.count;
        }

        public long next() {
            list.clear();
            if (index >= owners.count) {
                position = -1;
                return -1;
            }
            long[] data = owners.data;
            position = data[index];
            do {
                list.add(references.data[index++]);
            } while (index < owners.count && data[index] == position);
            return position;
        }

        public void advance() {
            index = owners.count;
            position = -1;
        }

        public LongArrayList getList() {
            return list;
        }
    }
}
