/*
 * Merges several child ResultIterators through a BinaryHeap ordered by ResultIterator.compareTo,
 * that is, by the position of each child's current entry. Children are added already peeked,
 * fetchNext takes the next entry from the heap's top child, and the following call restores heap
 * order after that child has moved on.
 */
package com.fenvedex.result;

import com.fenvedex.collections.BinaryHeap;

public class CompositeIterator extends ResultIterator {

    private BinaryHeap children = new BinaryHeap(8);
   
    /*--------------------------------------------------------------------------
    | Constructors
    --------------------------------------------------------------------------*/

    public CompositeIterator() {

        count = 0;
    }

    /*--------------------------------------------------------------------------
    | Operations
    --------------------------------------------------------------------------*/

    public void addChild(ResultIterator child) {

        // hasNext pre-fetches the child's first entry, which the heap needs for ordering, and
        // empty children are never added. Counts add up, for example 3 and 5 give 8, and one
        // unknown child makes the total unknown.
        if (child.hasNext()) {

            children.add(child);
            if (count != Integer.MAX_VALUE) {

                int c = child.getCount();
                if (c == Integer.MAX_VALUE) count = Integer.MAX_VALUE;
                else count += c;
            }
        }
    }

    protected void fetchNext() {

        BinaryHeap ch = children;
        ResultIterator child = (ResultIterator)ch.peek();
        // A top child that isn't peeked had its entry taken on the last call, so it is re-peeked
        // and sifted down to its new place, or removed once exhausted.
        if (child != null && !child.isPeeked()) {

            // prepare for merge operation
            if (child.hasNext()) ch.siftDown();
            else ch.poll();
            child = (ResultIterator)ch.peek();
        }

        if (ch.isEmpty()) {

            current = null; // all done
        }
        else {

            // merge next entry
            current = child.nextEntry();
        }
    }

    public void skipCurrent() {

        // Each child is told to skip or close and is then removed, leaving the heap empty.
        while (!children.isEmpty()) {

            ((ResultIterator)children.peek()).skipCurrent();
            children.poll();
        }
    }

    public void close() {

        while (!children.isEmpty()) {

            ((ResultIterator)children.peek()).close();
            children.poll();
        }
        closed = true;
    }
}
