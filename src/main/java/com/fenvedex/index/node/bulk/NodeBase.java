package com.fenvedex.index.node.bulk;

import com.fenvedex.index2.IndexNode;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.UserClassMeta;

import java.util.Map;

/**
 * This is the base class of all node implementations used for bulk indexing
 * of records. Such a node holds one child index node per field of a class;
 * non-indexed fields have null children.
 */
public abstract class NodeBase {

	/**
	 * Child index nodes, by field position; null for non-indexed fields.
	 */
	protected IndexNode[] children;
	/**
	 * Kind codes of the fields, by field position.
	 */
	protected byte[] kinds;

	/**
	 * Creates a new node based on a specific set of indexes, discarding used indexes from the given ones.
	 */
	public NodeBase(Map indexes, UserClassMeta classMeta) {
		// Each field's name2 is looked up in indexes. A found entry is removed even when matches
		// fails, so the entries left afterwards are those no field used.
		FieldMeta[] fields = classMeta.getFields();
		children = new IndexNode[fields.length]; //--  Allocate children to all classMeta fields
		kinds = classMeta.getFieldCodes();
		int[] xTable = classMeta.getFieldPosition(); //--  Get index position map
		for (int i = fields.length; --i >= 0;) { //--  Loop over the fields
			String indexProp = fields[i].getName2(); //--  Get index property name of the field
			IndexNode iNode;
			if ((iNode = (IndexNode) indexes.get(indexProp)) != null) {
				if (iNode.matches(fields[i])) {
					// xTable maps field order to record position. Children are stored by record
					// position, the order update walks alongside kinds.
					children[xTable[i]] = iNode; //--  Map the index to the field's position
				}
				indexes.remove(indexProp);
			}
		}
	}


	/**
	 * Applies an index operation to the indexed fields of a record read from the buffer.
	 */
	public abstract void update(long objectId, PackedBuffer data, int flagsType);

}
