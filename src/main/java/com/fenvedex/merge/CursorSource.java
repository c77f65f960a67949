package com.fenvedex.merge;

// A source that gives a sorted cursor over its locations
public interface CursorSource {

    SortedCursor getCursor();
}
