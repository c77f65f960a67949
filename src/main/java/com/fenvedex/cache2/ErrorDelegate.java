/*
 * Shows a caught error as a leaf whose value is the error message and whose name is the error's
 * class name, reported with the object kind.
 */
package com.fenvedex.cache2;

import com.fenvedex.meta.ObjectType;

public final class ErrorDelegate extends ValueField {

	ErrorDelegate(Throwable error, ObjectType type) {
		super(error.getMessage(), null);
		this.name = error.getClass().getName();
	}
	
	public int getKind() {
		return KIND_OBJECT;
	}
	
}
