/*
 * Integer life cycle codes for cache entries; ObjectStateManager switches on them to decide
 * whether a field read goes ahead, reloads the entry first, or fails for a deleted object.
 */
package com.fenvedex.cache;

/**
 * Life cycle state values of cache entries.
 *
 */
public interface StateConstants {

    public final static int STATE_TRANSIENT = 0;

    public final static int STATE_PERSISTENT_NEW = 1;

    public final static int STATE_PERSISTENT_CLEAN = 2;

    public final static int STATE_PERSISTENT_DIRTY = 3;

    public final static int STATE_HOLLOW2 = 4;

    public final static int STATE_PERSISTENT_NONTX = 5;

    /**
     * ObjectStateManager.markFieldDirty skips the session's preModify check only in this state.
     */
    public final static int STATE_PERSISTENT_TX = 6;

    public final static int STATE_PERSISTENT_NEW_DELETED = 7;

    public final static int STATE_DELETED2 = 8;

    public final static int STATE_PERSISTENT_DELETED = 9;
    
}
