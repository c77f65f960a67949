/*
 * Wraps a Java array as a tree node whose children are its elements, reading and writing them
 * through java.lang.reflect.Array so primitive and object component types are handled alike.
 * loadValue supplies element values to the ReferenceCache base, setChild writes edits back into
 * the array, and canSwap guards move, which reorders elements in place.
 */
package com.fenvedex.cache2;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.field.collection.ArrayType;

import java.lang.reflect.Array;

final class ArrayDelegate extends ReferenceCache {

	ArrayDelegate(Object v, ObjectType type) {
		super(v, type);
	}
	
	// Delegate
	
	public final int getKind() {
		return KIND_COLLECTION;
	}

	// Delegate
	
	public int size() {
		// A null array reports no children, so loadValue is not normally reached for it.
		if (value != null)
			return Array.getLength(value);
		return 0;
	}
	
	/**
	 * Loads the array element
	 */
	Object loadValue(int i) {
		if (value == null)
			throw ErrorMgr.newInternalException();
		// The array is refreshed from the session before each element read, so the element
		// reflects the stored state rather than a stale copy.
		ObjectSession.refreshStatic(value);
		return Array.get(value, i);
	}
	
	ObjectType childType(int i) {
		return ((ArrayType) type).getElementType();
	}
	
	String childTypeName(int i) {
		// A field type name ending in "[]" gives the element type name directly, e.g. "int[]"
		// becomes "int"; otherwise the base class derives it from the element meta type.
		if (fieldName != null && fieldName.endsWith("[]")) {
			return fieldName.substring(0, fieldName.length() - 2);
		} else
			return super.childTypeName(i);
	}
	
	public void setChild(int i, Object v) {
		super.setChild(i, v);
		try {
			// The array's system owner is cleared before the write; an element of the wrong type
			// makes Array.set throw IllegalArgumentException, which is shown in the host window
			// instead of propagating.
			getSession().getObjectManager();
			ObjectSession.clearSystemOwner(value);
			Array.set(value, i, v);
		} catch (IllegalArgumentException e) {
			getHost().showError("Array Setting Error", e);
		}
	}
	
	public boolean canSwap(int i, int j) {
		if (value == null)
			return false;
		// Moving an element onto itself is refused, so move returns false for i == j.
		if (i == j)
			return false;
		int len = Array.getLength(value);
		if (i < 0 || i >= len)
			return false;
		if (j < 0 || j >= len)
			return false;
		return true;
	}
	
	/**
	 * Moves element i to position j, shifting the elements between them
	 */
	public boolean move(int i, int j) {
		if (!canSwap(i,j))
			return false;
		getSession().getObjectManager();
		ObjectSession.clearSystemOwner(value);
		Object target = Array.get(value, i);
		// Example on [a,b,c,d] with i=1, j=3: target is b, c and d shift down to [a,c,d,d], then b
		// lands at 3 giving [a,c,d,b]; with i > j the block shifts up instead.
		if (i < j) // index up
			System.arraycopy(value, i + 1, value, i, j - i);
		else // i > j
			System.arraycopy(value, j, value, j + 1, i - j);
		Array.set(value, j, target);
		return true;
	}
	
	// Delegate
	
	public String toString() {
		if (value != null)
			return new StringBuffer().append("[length = ").append(size()).append("]").toString();
		return super.toString();
	}
	
}
