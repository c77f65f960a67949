package com.fenvedex.enhancer;

/**
 * Holds four int values and is compared by its order value.
 */
public final class OrderedKey implements Comparable {
    int order;
    int offset;
    int length;
    int size;
    
    public void assign(int order, int offset, int length, int size) {
        this.order = order;
        this.offset = offset;
        this.length = length;
        this.size = size;
    }
    
    /**
     * Only order counts: orders 3 and 7 give -4. The cast throws ClassCastException for any other
     * type.
     */
    public int compareTo(Object other) {
        return order - ((OrderedKey) other).order;
    }
}
