/*
 * Merges two cursors that return ascending positions, with a negative value marking the end, into
 * one ascending stream; mode picks union, intersection or difference. selectNext advances only the
 * cursors flagged valid, because their positions were just emitted or consumed, and leaves the
 * other at its current position. The pending flag stops hasNext and next from advancing twice.
 */
package com.fenvedex.merge;

import com.fenvedex.io.Location;

// Merges two sorted cursors. Mode: 1 - union, 2 - intersection, 3 - first minus second
public final class MergeCombiner extends Location implements SortedCursor {

    private SortedCursor first, second;
    private int mode;
    private boolean pending,
            firstValid = true,
            secondValid = true;

    public MergeCombiner(SortedCursor f, SortedCursor s, int mode) {
        first = f;
        second = s;
        this.mode = mode;
    }

    public MergeCombiner(CursorSource sf, CursorSource ss, int m) {
        this(sf.getCursor(), ss.getCursor(), m);
    }

    public boolean hasNext() {
        if (!pending) {
            selectNext();
        }
        return firstValid || secondValid;
    }

    public long next() {
        if (!pending) {
            selectNext();
        }
        // When both cursors are valid their positions are equal, so reporting first's position is
        // enough.
        if (firstValid) {
            position = first.getPosition();
        } else if (secondValid) {
            position = second.getPosition();
        } else {
            position = -1;
        }
        pending = false;
        return position;
    }

    private void selectNext() {
        pending = true;
        while (true) {
            // In union mode with first at 3 and 7 and second at 5, the calls return 3, then 5,
            // then 7.
            long fp = firstValid ? first.next() : first.getPosition();
            long sp = secondValid ? second.next() : second.getPosition();
            if (fp < 0) {
                firstValid = false;
                // Once first ends, only a union still emits second's remaining positions.
                secondValid = mode == 1 && sp >= 0;
                return;
            }
            if (sp < 0) {
                secondValid = false;
                firstValid = mode != 2 && fp >= 0;
                return;
            }
            if (fp == sp) {
                firstValid = true;
                secondValid = true;
                if (mode != 3) {
                    return;
                }
            } else if (fp < sp) {
                firstValid = true;
                secondValid = false;
                if (mode != 2) {
                    return;
                }
            } else {
                firstValid = false;
                secondValid = true;
                if (mode == 1) {
                    return;
                }
            }
        }
    }

    public void advance() {
        first.advance();
        second.advance();
    }

}
