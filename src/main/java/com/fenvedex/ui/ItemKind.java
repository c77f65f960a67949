package com.fenvedex.ui;

/**
 * Kind of a data tree node; MapEntryNode reports MAP_ENTRY.
 */
public enum ItemKind
{
    VALUE,

    PERSISTABE,

    MULTI, 

    /**
     * Entry of a Map
     */
    MAP_ENTRY,
}
