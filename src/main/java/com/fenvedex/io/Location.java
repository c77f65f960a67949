/*
 * Holds a long position and an int size as a plain Locatable value. copyFrom takes both values
 * from any other Locatable, and compareTo orders instances by position alone, which
 * ResultIterator.compareTo relies on when iterators are ranked by their current entry.
 */
package com.fenvedex.io;

public class Location implements Locatable {

    protected long position;
    protected int size;

    /*--------------------------------------------------------------------------
     | Constructors
     --------------------------------------------------------------------------*/

    public Location() {
    }

    public Location(long position, int size) {

        this.position = position;
        this.size = size;
    }

    /*--------------------------------------------------------------------------
     | Operations
     --------------------------------------------------------------------------*/

    public final void copyFrom(Locatable l) {

        position = l.getPosition();
        size = l.getSize();
    }

    /*--------------------------------------------------------------------------
     | Locatable implementation
     --------------------------------------------------------------------------*/

    public final void setPosition(long position) {

        this.position = position;
    }

    public final long getPosition() {

        return position;
    }

    public final void setSize(int size) {

        this.size = size;
    }

    public final int getSize() {

        return size;
    }

    /**
     * Uses explicit tests rather than subtraction, because a long difference cast to int could
     * flip sign; for example, positions 10 and 20 give -1. Size is ignored, and the argument must
     * be a Location or the cast fails.
     */
    public int compareTo(Object o) {

        long thisPos = this.position, thatPos = ((Location)o).getPosition();
        if (thisPos < thatPos) return -1;
        if (thisPos > thatPos) return 1;
        return 0;
    }
}
