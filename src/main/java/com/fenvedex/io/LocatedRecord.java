/*
 * Gives a PackedBuffer a stored position and size so it can be used as a Locatable; the position
 * is kept in position2, and tag is not touched here.
 */
package com.fenvedex.io;

public class LocatedRecord extends PackedBuffer implements Locatable {

    public int tag;
    public long position2;
    public int size;

    public final void setPosition(long position) {

        position2 = position;
    }

    public final long getPosition() {

        return position2;
    }

    public final void setSize(int size) {

        this.size = size;
    }

    public final int getSize() {

        return size;
    }
}
