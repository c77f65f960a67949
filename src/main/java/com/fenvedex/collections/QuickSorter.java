/*
 * Sorts any indexed data whose subclass supplies length, comparison, swap and shift. It uses an
 * iterative quicksort that leaves blocks of about eight elements unsorted and then finishes
 * everything with one insertion pass. Ranges still to partition live as left and right pairs on an
 * int stack.
 */
package com.fenvedex.collections;

public abstract class QuickSorter {

    private static int insertionThreshold = 8; // Switch to insertion sort on small blocks

    public void sort() {

        // Init auxiliary stack
        int[] stack = new int[400];
        int top = 0;
        int length = length();

        // Init parameter stack, if not a small block
        if (length > insertionThreshold) {
            stack[top++] = 0;
            stack[top++] = length - 1;
        }

        // Sort loop
        while (top > 0) {
            // Pairs are popped right first, so they must be pushed left first.
            int right = stack[--top];
            int left = stack[--top];
            int middle = (left + right) / 2;

            // Median of three orders left, middle and right, so the outer ends bound the inner
            // scans and the median serves as the pivot at right - 1.
            if (!isOrdered(left, middle)) {
                swap(left, middle);
            }
            if (!isOrdered(left, right)) {
                swap(left, right);
            }
            if (!isOrdered(middle, right)) {
                swap(middle, right);
            }

            // Partition around the pivot
            int i = left;
            int j = right - 1;
            int pivot = j;
            swap(middle, pivot);
            while (true) {
                while (isOrdered(++i, pivot)) {
                }
                while (isOrdered(pivot, --j)) {
                }
                if (i < j) {
                    swap(i, j);
                } else {
                    break;
                }
            }
            swap(i, pivot);

            // Expand internal stack if needed
            if (top + 2 >= stack.length) {
                int[] larger = new int[stack.length * 2];
                System.arraycopy(stack, 0, larger, 0, top);
                stack = larger;
            }

            // Push to stack
            if (left + insertionThreshold <= i - 1) {
                stack[top++] = left;
                stack[top++] = i - 1;
            }
            if (i + insertionThreshold < right) {
                stack[top++] = i + 1;
                stack[top++] = right;
            }

        }

        // Final sort, using insertion sort
        for (int k = 1; k < length; k++) {
            int low = 0;
            int high = k - 1;
            while (high >= low) {
                if (isOrdered(k, high)) {
                    high--;
                } else {
                    low = high + 1;
                    high = -1;
                }
            }
            if (k > low) {
                shift(k, low);
            }
        }

    }

    protected abstract int length();

    protected abstract boolean isOrdered(int k, int m);

    protected abstract void swap(int k, int m);

    protected abstract void shift(int k, int m);

}
