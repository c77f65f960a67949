/*
 * Presents a query result collection as a lazily iterated list node, with each rewind opening a
 * fresh ResultIterator over the source.
 */
package com.fenvedex.cache2;

import com.fenvedex.result.ResultCollection;
import com.fenvedex.result.ResultIterator;

public final class CollectionDelegate extends IteratorDelegate {

	private ResultCollection source;
	
	CollectionDelegate(ResultCollection source) {
		super(null, null);
		this.source = source;
		// A null parent makes init create a new State, so this node roots its own tree.
		init(null, null, "", null, 0);
		rewind();
	}
	
	// Iterator

	protected void rewind() {
		// The previous iterator skips its current element before it is replaced by a new one that
		// starts at position 0.
		if (iterator != null)
			iterator.skipCurrent();
		iterator = (ResultIterator) source.iterator();
		position = 0;
	}
	
	public void remove2(int index) {
		Object target = fetch(index);
		getSession().getObjectManager().deletePersistent(target);
		// The object is deleted from storage and also removed from the collection, so the list no
		// longer shows it.
		source.remove(target); // remove from the ResultCollection
	}
	
}
