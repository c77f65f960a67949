/*
 * Shows a persistent user object as a node whose children are its fields, optionally rearranged by
 * the FieldIndexer held in the tree's shared State. Each child position i maps through fieldIndex
 * to a field index of the meta type, -2 for the id pseudo column or -1 for no field; without an
 * indexer the mapping is the identity. Child loading, types, type names, labels and edits all use
 * this mapping, while toString builds a one-line summary from the summary layout, reusing child
 * nodes where the browser layout shows the same field.
 */
package com.fenvedex.cache2;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;

public final class ObjectDelegate extends ReferenceCache {

	private UserClassMeta entityType;
	/**
	 * Set when refreshing the object fails; the node then has no children and renders as
	 * "{deleted}".
	 */
	private boolean deleted;
	
	ObjectDelegate(Object v, ObjectType t) {
		super(v, t);
		entityType = (UserClassMeta) t;
	}
	
	// Delegate
	
	public int getKind() {
		return KIND_OBJECT;
	}
	
	// Delegate

	public int size() {
		if (value == null)
			return 0;
		// Verify the existence of the object
		try {
			// A failed refresh is treated as a deleted object rather than reported as an error.
			ObjectSession.refreshStatic(value);
		} catch (Exception dnote) { // treated as deleted
			deleted = true;
			return 0; // Render as leaf
		}
		final int[] indexes = getIndexes(false);
		if (indexes != null)
			return indexes.length;
		// Without a layout every field of the meta type becomes a child.
		return entityType.getFields().length;
	}
	
	Object loadValue(int i) {
		int fieldIndex = fieldIndex(i);
		if (fieldIndex == -2)
			return new IdMarker(getId());
		if (fieldIndex >= 0) {
			try {
				return entityType.getFields()[fieldIndex].get(value);
			} catch (RuntimeException e) {
				// A runtime failure reading a field shows the field as null.
				return null;
			}
		} else {
			return null;
		}
	}
	
	public boolean isEmpty() {
		// Unlike the base class this depends only on the value, so a deleted object or one without
		// shown columns is not empty.
		return value == null;
	}
	
	ObjectType childType(int i) {
		int fieldIndex = fieldIndex(i);
		if (fieldIndex == -2)
			return null;
		if (fieldIndex < 0)
			return null;
		return fieldType(fieldIndex);
	}
	
	String childTypeName(int i) {
		int fieldIndex = fieldIndex(i);
		if (fieldIndex == -2)
			return null;
		if (fieldIndex < 0)
			return null;
		return entityType.getFields()[fieldIndex].getTypeName();
	}
	
	/*
	 * Resolves the meta type of a field by its type name
	 */
	private ObjectType fieldType(int fieldIndex) {
		final String typeName = entityType.getFields()[fieldIndex].getTypeName();
		// The field's type is looked up by name in the meta type's registry.
		return entityType.getRegistry().getHandleForName(typeName, true);
	}
	
	final String childLabel(int i) {
		int fieldIndex = fieldIndex(i);
		if (fieldIndex == -2)
			return "<id>";
		if (fieldIndex < 0)
			return "";
		return entityType.getFields()[fieldIndex].getName2();
	}
	
	public void setChild(int i, Object v) {
		// i is mapped by filter and not by meta indexes
		super.setChild(i, v);
		// i is a display position, so it is mapped to a meta field index before writing.
		final int fieldIndex = fieldIndex(i);
		entityType.getFields()[fieldIndex].set(value, v);
	}
	
	// ---------------------
	
	boolean hasMappedField(int i) {
		return fieldIndex(i) >= 0;
	}

	// ---------------------
	
	public String toString() {
		if (value == null)
			return super.toString(); // "null"
		if (deleted)
			return "{deleted}";
		// The summary uses the summary-view layout, so its column order may differ from the
		// children's.
		final int[] indexes = getIndexes(true);
		if (indexes == null)
			return "";
		final StringBuffer sb = new StringBuffer(128);
		sb.append("{");
		int i = 0;
		for (int length = indexes.length; i < length; i++) {
			if (i > 0)
				sb.append(", ");
			final int fieldIndex = indexes[i];
			if (fieldIndex >= 0) {
				final Delegate dValue;
				// Fields also shown as children reuse the cached child node; others get a
				// temporary node with index 0 and no label, built anew on each call.
				int pos = positionOf(fieldIndex);
				if (pos >= 0) {
					dValue = getChild(pos);
				} else {
					dValue = DelegateFactory.createDelegate(entityType.getFields()[fieldIndex].get(value), this, 0, null, fieldType(fieldIndex), entityType.getFields()[fieldIndex].getTypeName());
				}
				sb.append(dValue);
			} else if (fieldIndex == -2) {
				sb.append("#").append(getId());
			}
		}
		sb.append("}");
		return sb.toString();
	}

	private int[] getIndexes(boolean cosmetic) {
		FieldIndexer indexer = state.indexer;
		// The layout comes from the concrete meta, so an object of a subclass gets its subclass's
		// layout; with no indexer, value or type there is none.
		if (indexer != null && value != null && entityType != null)
			return indexer.indexesFor(entityType.getConcreteMeta(), cosmetic);
		return null;
	}
	
	private int fieldIndex(int i) { // map to the i'th position in the indexes overlay
		final int[] indexes = getIndexes(false);
		if (indexes != null) {
			// Example: with layout [-2, 1, 0], position 0 gives -2, position 1 field 1, and
			// position 3 lies past the layout and gives -1.
			if (i < indexes.length)
				return indexes[i];
			else
				return -1;
		} else {
			return i;
		}
	}
	
	/**
	 * Reverse lookup from field index to display position, e.g. field 0 in layout [-2, 1, 0] sits
	 * at position 2; -1 when not shown or without a layout.
	 */
	private int positionOf(int i) {
		final int[] indexes = getIndexes(false);
		if (indexes != null) {
			int pos = indexes.length;
			while (pos-- > 0)
				if (indexes[pos] == i)
					return pos;
		}
		return -1;
	}
	
}
