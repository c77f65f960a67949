/*
 * Buffer of result rows that sorts on key values instead of on IDs. Each addRow stores a copy of
 * the current key values at the same index as the row's ID (and size). The sorter's swap and shift
 * move the key copies together with those entries.
 */
package com.fenvedex.io.merge;

import com.fenvedex.field.value.ObjectIdValue;
import com.fenvedex.field.value.Value;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A buffer of result rows read in the order of their keys. Each row keeps a copy of the key
 * values as they stand when the row is added.
 */
public class OrderedBuffer extends MergeBuffer {

    private Value[] keys;
    private boolean[] descending;
    private ArrayList rows = new ArrayList();

    /*--------------------------------------------------------------------------
     | Constructors
     --------------------------------------------------------------------------*/

    public OrderedBuffer(Value[] keys, boolean[] descending, boolean withSizes) {

        // The sorting flag is false and the prepare override below never removes entries, so rows
        // that share an ID are all kept.
        super(false, withSizes);
        this.keys = keys;
        this.descending = descending;
    }

    /*--------------------------------------------------------------------------
     | Operations
     --------------------------------------------------------------------------*/

    public void addRow(ObjectIdValue row) {

        Value[] values = new Value[keys.length];
        for (int i = 0; i < values.length; i++) {

            // The copies fix the key values as they are now, so later changes to the key objects
            // do not move rows already added.
            values[i] = keys[i].copy();
        }
        rows.add(values);
        super.addRow(row);
    }

    protected void prepare() {

        if (!unsorted) return;
        unsorted = false;
        sort();
    }

    /*--------------------------------------------------------------------------
     | QuickSorter implementation
     --------------------------------------------------------------------------*/

    protected boolean isOrdered(int k, int m) {

        Value[] first = (Value[]) rows.get(k), second = (Value[]) rows.get(m);
        for (int i = 0; i < first.length; i++) {

            int result = first[i].compareTo2(second[i]);
            // The first key that differs decides the order. When descending[i] is set, a positive
            // result puts the first row before the second. Rows whose keys are all equal return
            // false.
            if (result != 0) return descending[i] ? result > 0 : result < 0;
        }
        return false;
    }

    protected void swap(int k, int m) {

        // Applies the same swap to rows, so rows.get(i) still belongs to ids.data[i].
        super.swap(k, m);
        Collections.swap(rows, k, m);
    }

    protected void shift(int k, int m) {

        super.shift(k, m);
        // Moves the key copy from index k to m, mirroring the arraycopy shift of ids and sizes in
        // the superclass.
        rows.add(m, rows.remove(k));
    }
}
