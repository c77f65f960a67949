/*
 * Base for list nodes that page through a ResultIterator, keeping the iterator's position so
 * children can be fetched by index. Child nodes are created on demand and cached in a
 * soft-referenced table, so memory pressure can drop them and they are rebuilt on the next
 * request. Subclasses supply rewind, which must reopen the iterator at position 0.
 */
package com.fenvedex.cache2;

import com.fenvedex.result.ResultIterator;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.collections.IntHashTable;

import java.lang.ref.SoftReference;

public abstract class IteratorDelegate extends Delegate {

	protected ResultIterator iterator;
	protected int position;
	
	/**
	 * The table is held softly so built child nodes can be reclaimed; getChild recreates it when
	 * it has been cleared.
	 */
	private SoftReference cache = new SoftReference(new IntHashTable(101, 0.5F)); 	
	
	protected IteratorDelegate(Object v, ObjectType type) {
		super(v, type);
	}
	
	protected abstract void rewind();
	
	// Delegate
	
	public synchronized final void release() {
		// After release size reports 0 until a rewind opens a new iterator.
		if (iterator != null) {
			iterator.close();
			iterator = null;
		}
	}
	
	public final int getKind() {
		return KIND_COLLECTION;
	}
	
	// Delegate
	
	public boolean hasValue(boolean deep) {
		return false;
	}
	
	/**
	 * Children of an iterated list cannot be edited in place, but allowsRemove lets any of them be
	 * removed.
	 */
	boolean acceptsChild(Delegate d, int index) {
		return false;
	}
	
	boolean allowsRemove(Delegate d, int index) {
		return true;
	}

	public final int size() {
		return iterator == null ? 0 : iterator.getCount();
	}

	public final Delegate getChild(int index) {
		Object value;
		IntHashTable items = (IntHashTable) cache.get();
		if (items != null) {
			value = items.get(index);
			if (value != null)
				return (Delegate) value;
		} else {
			items = new IntHashTable(101, 0.5F);
			cache = new SoftReference(items);
		}
		try {
			value = fetch(index);
		} catch (Throwable t) {
			value = t;
		}
		final Delegate d = DelegateFactory.createDelegate(value, this, index, childLabel(index), childType(index), childTypeName(index));
		items.put(index, d);
		return d;
	}
	
	/*
	 * Moves the iterator to the given index and returns its value
	 */
	final Object fetch(int index) {
		// position is the index the next call to next returns; an index at or beyond size gives
		// null, and an index behind it forces a rewind.
		if (index >= size())
			return null;
		if (index < position)
			rewind();
		if (index == position)
			;
		else
			iterator.skip(index - position);
		// Example: at position 3, index 5 skips 2, sets position 6 and returns element 5; index 2
		// would rewind to 0, skip 2 and return element 2.
		position = index + 1;
		if (!iterator.hasNext())
			return "Missing Object...";
		return iterator.next();
	}
	
	/**
	 * The iterator is restarted and cached children dropped, so every child is fetched again.
	 */
	public final void reset() {
		rewind();
		final IntHashTable items = (IntHashTable) cache.get();
		if (items != null)
			items.clear();
	}

	public final String toString() {
		return new StringBuffer().append("[size = ").append(size()).append("]").toString();
	}
	
}
