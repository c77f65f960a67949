/*
 * Adds a position range, a mark and a locked flag to a StackLayout. init sets all of them, while
 * setRange changes only the range and truncates the layout to slotCount, keeping mark and locked
 * as they were.
 */
package com.fenvedex.enhancer;

/**
 * A stack layout covering a range of positions, with a mark (-1 when unset)
 * and a locked flag.
 */
final class Slot extends StackLayout {
    private int startPos;
    private int endPos;
    private int mark = -1;
    private boolean locked;

    void init(StackLayout layout, int startPos, int endPos, Slot previous) {
        // The layout is copied first; the four assignments after it then reset the Slot's own
        // fields, clearing any mark or lock left from an earlier init.
        copyFrom(layout, previous);
        this.startPos = startPos;
        this.endPos = endPos;
        this.mark = -1;
        this.locked = false;
    }

    void setRange(int startPos, int endPos, int slotCount) {
        this.startPos = startPos;
        this.endPos = endPos;
        truncate(slotCount);
    }

    int getStartPos() {
        return startPos;
    }

    int getEndPos() {
        return endPos;
    }

    void setMark(int mark) {
        this.mark = mark;
    }

    int getMark() {
        return mark;
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    boolean isLocked() {
        return locked;
    }
}
