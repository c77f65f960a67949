package com.fenvedex.index.node.bulk;

import com.fenvedex.index2.IndexNode;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.meta.UserClassMeta;

import java.util.Map;

/**
 * A bulk indexing node whose children array ends at the last indexed field.
 */
public class DenseNode extends NodeBase {

	/**
	 * Creates a new DenseNode from a given set of indexes.
	 * Indexes used by the fields of the class are removed from the index set.
	 */
	public DenseNode(Map indexes, UserClassMeta classMeta) {
		super(indexes, classMeta);
        //--  Find the greatest index that is mapped and trim the entries after it.
		int dim = children.length;
		while (--dim>=0 && children[dim]==null);
        // dim is now the length up to the last indexed field: [a, null, b, null] keeps 3 entries.
        // If no field is indexed the array is empty. update then stops after the last indexed
        // field and leaves the rest of the record unread.
        dim++;
		IndexNode[] trimmed = new IndexNode[dim];
		System.arraycopy(children, 0, trimmed, 0, dim);
		children = trimmed;
	}
	
	/**
	 * @see NodeBase#update(long, PackedBuffer, int)
	 */
	public void update(long objectId, PackedBuffer buf, int flagsType) {
		IndexNode[] iNodes = children;
		byte[] meta = kinds;
		for (int i = 0, dim = iNodes.length; i < dim; ++i) {
			IndexNode node;
			if ((node = iNodes[i]) == null) {
				buf.skipField(meta[i]); //--  Just a non-indexed field - skip it
			} else if (meta[i]==-4) {
				// Zero means no value. Below -1 the value follows untagged, and a positive size
				// means a tag follows. A size of -1 makes no node call.
				int size = buf.readSkipSize();
				if (size==0) {
					node.onUpdate(objectId, flagsType);
					continue;
				}
				if (size<-1)
					node.indexRecord(objectId, buf, -1, flagsType);
				else if (size>0)
					node.indexRecord(objectId, buf, buf.readTagged(), flagsType);
			} else {
				node.indexRecord(objectId, buf, -1, flagsType);
			}
		}
	}
}
