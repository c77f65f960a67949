package com.fenvedex.io.merge;

import com.fenvedex.collections.IntArrayList;
import com.fenvedex.collections.LongArrayList;
import com.fenvedex.collections.QuickSorter;
import com.fenvedex.field.value.ObjectIdValue;
import com.fenvedex.io.Location;
import com.fenvedex.merge.SortedCursor;

/**
 * Collects object IDs, optionally with an int per ID (the page hint kept in Location.size),
 * and reads them back through cursors. A sorting buffer is read in ascending ID order without
 * duplicates; any other buffer is read in the order of addition.
 */
public class MergeBuffer extends QuickSorter implements MergeSource, SortedCursorSource {

    protected LongArrayList ids = new LongArrayList();
    protected IntArrayList sizes;
    private boolean sorting;
    /**
     * Set by additions that the last sort has not seen.
     */
    protected boolean unsorted;

    /*--------------------------------------------------------------------------
     | Constructors
     --------------------------------------------------------------------------*/

    public MergeBuffer(boolean sort, boolean withSizes) {

        sorting = sort;
        if (withSizes) sizes = new IntArrayList();
    }

    /*--------------------------------------------------------------------------
     | Operations
     --------------------------------------------------------------------------*/

    public void add(long id) {

        put(id, 0);
    }

    public void addRow(ObjectIdValue row) {

        put(row.getPosition(), row.getSize());
    }

    public void writeLong(long value) {

        put(value, 0);
    }

    protected final void put(long id, int size) {

        ids.add(id);
        if (sizes != null) sizes.add(size);
        unsorted = true;
    }

    public long size() {

        prepare();
        return ids.count;
    }

    public SortedCursor cursor() {

        prepare();
        return new Cursor();
    }

    public SortedCursor openCursor() {

        return cursor();
    }

    public SortedCursor getCursor() {

        return cursor();
    }

    /**
     * The entries stay in memory until close, so every cursor opened on the buffer can be read.
     */
    public void release() {
    }

    public void close() {

        ids = new LongArrayList(0);
        if (sizes != null) sizes = new IntArrayList(0);
    }

    /**
     * Sorts the entries added since the last call and drops repeated IDs.
     */
    protected void prepare() {

        if (!sorting || !unsorted) return;
        unsorted = false;
        sort();
        long[] data = ids.data;
        int n = 0;
        for (int i = 0, count = ids.count; i < count; i++) {

            if (n > 0 && data[n - 1] == data[i]) continue;
            data[n] = data[i];
            if (sizes != null) sizes.data[n] = sizes.data[i];
            n++;
        }
        ids.count = n;
        if (sizes != null) sizes.count = n;
    }

    /*--------------------------------------------------------------------------
     | QuickSorter implementation
     --------------------------------------------------------------------------*/

    protected int length() {

        return ids.count;
    }

    protected boolean isOrdered(int k, int m) {

        return ids.data[k] < ids.data[m];
    }

    protected void swap(int k, int m) {

        long[] data = ids.data;
        long id = data[k];
        data[k] = data[m];
        data[m] = id;
        if (sizes != null) {

            int[] s = sizes.data;
            int size = s[k];
            s[k] = s[m];
            s[m] = size;
        }
    }

    protected void shift(int k, int m) {

        long id = ids.data[k];
        System.arraycopy(ids.data, m, ids.data, m + 1, k - m);
        ids.data[m] = id;
        if (sizes != null) {

            int size = sizes.data[k];
            System.arraycopy(sizes.data, m, sizes.data, m + 1, k - m);
            sizes.data[m] = size;
        }
    }

    /*--------------------------------------------------------------------------
     | Cursor
     --------------------------------------------------------------------------*/

    /**
     * Reads the entries from the first; next() gives -1 after the last one.
     */
    private final class Cursor extends Location implements SortedCursor {

        private int index;

        public boolean hasNext() {

            return index < ids.count;
        }

        public long next() {

            if (index < ids.count) {

                position = ids.data[index];
                size = sizes != null ? sizes.data[index] : 0;
                index++;
            }
            else {

                position = -1;
                size = 0;
            }
            return position;
        }

        public void advance() {

            index = ids.count;
            position = -1;
        }
    }
}
