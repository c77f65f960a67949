/*
 * Represents one entry of a Map parent as a node with two children: its own value is the entry
 * key, child 0 shows that key and child 1 the value looked up in the parent map on each load.
 * Edits go through setChild, which rewrites the parent map directly.
 */
package com.fenvedex.cache2;

import com.fenvedex.jdo.ErrorMgr;

import java.util.Map;

final class MapEntryDelegate extends ReferenceCache {
	
	MapEntryDelegate(Object v) {
		super(v, null);
		// this.value holds the key of the map entry
	}
	
	protected void buildName() {
		name = "MapEntry";
	}
	
	// Delegate
	
	public final int getKind() {
		return KIND_MAP_ENTRY;
	}
	
	public int size() {
		return 2;
	}
	
	// ReferenceCache
	
	Object loadValue(int childIndex) {
		switch (childIndex) {
		case 0:
			return value; // Key
		case 1: // Value
			// The mapped value is not stored here; it is looked up in the parent map each time it
			// is loaded.
			return ((Map) parent.getValue()).get(value);
		}
		throw ErrorMgr.newInternalException();
	}

	// ReferenceCache
	
	String childLabel(int i) {
		switch (i) {
		case 0:
			return "Key";
		case 1:
			return "Value";
		}
		throw ErrorMgr.newInternalException();
	}
	
	public void setChild(int i, Object v) {
		super.setChild(i, v);
		
		final Map map = (Map) parent.getValue();
		
		switch (i) {
		case 0: { // Key
			// Changing the key removes the old entry, keeps its value and puts that value under
			// the new key, which also becomes this node's value.
			Object val = map.remove(this.value); // keep value
			this.value = v;
			map.put(value, val);
			return;
			}
		case 1: { // Value
			// Changing the value replaces the mapping under the current key.
			map.put(value, v);
			return;
			}
		}
		
		throw ErrorMgr.newInternalException();
	}
	
	public String toString() {
		// Renders both children, e.g. key "a" mapped to 1 shows as "a" in quotes followed by " =>
		// 1".
		return new StringBuffer().append(getChild(0)).append(" => ").append(getChild(1).toString()).toString();
	}

}
