package com.fenvedex.index2;

import com.fenvedex.index.IndexedClass;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.FieldMeta;

/**
 * An abstract node in the indexing tree.
 */
public abstract class IndexNode implements IndexNodeKinds {

	////////////////////////////// ATTRIBUTES /////////////////////////////////

	String indexPath;
	String fieldName;
	String className; // the name of the class owning the node
	protected IndexedClass classMeta; // the class owning the node

	/////////////////////////// STATIC METHODS //////////////////////////////

	/**
	 * Indicates whether an index field of the specified kind code is processed by indexing.
	 */
	public static boolean isIndexableKind(int code) {
		// LIST, COMPOSITE and EMPTY are not indexable kinds.
		switch(code) {
		case SIMPLE_KIND:
		case ARRAY_KIND:
		case RANGE_KIND:
		case KEY_KIND:
		case TEXT_KIND:
		case BLOB_KIND:
			return true;
		}
		return false;
	}

	/**
	 * Prepares an index node based on the type read from the input stream.
	 */
	public static IndexNode readNode(PackedBuffer data, IndexedClass classMeta) {
		IndexNode node;
		// The first byte is the kind written by write(). Only simple, composite and list nodes can
		// be read; EMPTY gives null, and every other kind, including ARRAY to BLOB, throws.
		switch (data.readByte()) {
		case SIMPLE_KIND:
			node = new LeafIndex(classMeta);
			break;
		case COMPOSITE_KIND:
			node = new CompositeIndex(classMeta);
			break;
		case LIST_KIND:
			node = new CollectionIndex(classMeta);
			break;
		case EMPTY_KIND:
			return null;
		default:
			throw ErrorMgr.newInternalException();
		}
		// read consumes what follows the kind byte and must match write field for field.
		node.read(data);
		return node;
	}

	/////////////////////////// CONSTRUCTORS ////////////////////////////////

	/**
	 * Creates an index node. This may be a simple, a composite or a collection index.
	 */
	IndexNode(IndexedClass classMeta) {
		this.classMeta = classMeta;
		this.className = classMeta.getName();
	}

	//////////////////////////// METHODS ////////////////////////////////////

	/**
	 * Checks whether the index matches the required field data.
	 */
	public abstract boolean matches(FieldMeta check);

	public abstract void indexRecord(long id, PackedBuffer data, int version, int mode);

	public void onUpdate(long id, int state) { }

	public String getClassName() {
		return this.className;
	}

	/** Each index node type determines its own kind. */
	public abstract int getKind();

	////////////////////// SERIALIZATION METHODS ////////////////////////////

	/**
	 * Writes the node.
	 */
	public void write(PackedBuffer out) {
		out.writeByte(this.getKind());
		out.writeString(this.indexPath);
		out.writeString(this.fieldName);
		out.writeString(this.className);
		// Reserved trailing value; read skips a single byte for it.
		out.writePackedInt(0);
	}

	/**
	 * Reads the node.
	 */
	public void read(PackedBuffer in) {
		this.indexPath = in.readString();
		this.fieldName = in.readString();
		this.className = in.readString();
		in.advance(1);
	}

	/**
	 * Counts the matches for the given reference.
	 */
	public abstract int countMatches(String reference, IndexedClass classMeta);

	/**
	 * Clears the value cache recursively.
	 */
	public abstract void clearCache(String database);

}
