/*
 * Names four numeric lifecycle states, 0 through 3.
 */
package com.fenvedex.cache;

public interface PersistentStates {

	static final int STATE_HOLLOW = 0;
	static final int STATE_CLEAN = 1;
	static final int STATE_DIRTY = 2;
	static final int STATE_DELETED = 3;
	
}
