/*
 * Feeds a ResultIterator from a PackedBuffer of encoded references, leaving subclasses to refill
 * the buffer in chunks through hasMoreChunks.
 */
package com.fenvedex.result;

import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;

public abstract class BufferedIterator extends ResultIterator {

    protected PackedBuffer buffer = new PackedBuffer();
    protected int bufferLimit;

    /*--------------------------------------------------------------------------
    | Constructors
    --------------------------------------------------------------------------*/

    public BufferedIterator() {

        current = new Location();
    }

    /*--------------------------------------------------------------------------
    | Operations
    --------------------------------------------------------------------------*/

    public void fetchNext() {

        // Once position reaches bufferLimit, hasMoreChunks must reload buffer and bufferLimit or
        // report the end; every fetch reads into the one Location made in the constructor.
        if (buffer.position >= bufferLimit && !hasMoreChunks()) {

            current = null; // all done
            return;
        }
        buffer.readReferenceInto(current);
    }

    protected abstract boolean hasMoreChunks();
}
