package com.fenvedex.index.node.bulk;

import com.fenvedex.index2.IndexNode;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.meta.UserClassMeta;

import java.util.Map;

/**
 * A bulk indexing node that handles marker fields (kind code -4).
 */
public class MarkedNode extends NodeBase {

	/**
	 * For kind -4 fields that have no index, the payload is handed to this registry instead of
	 * skipField.
	 */
	private HandleRegistry markerWriter;

	/**
	 * Creates a new node based on a specific set of indexes, discarding used indexes from the given
	 * ones.
	 */
	public MarkedNode(Map indexes, UserClassMeta classMeta) {
		super(indexes, classMeta);
		markerWriter = classMeta.getRegistry();
	}
		
	/**
	 * @see NodeBase#update(long, PackedBuffer, int)
	 */
	public void update(long objectId, PackedBuffer buf, int flagsType) {
		IndexNode[] iNodes = children;  //--  Load components to local variables
		byte[] meta = kinds;
		for (int i = 0, dim = iNodes.length; i < dim; ++i) {
			IndexNode node;
			if ((node = iNodes[i]) == null) {
				if (meta[i]!=-4) //--  Just a non-indexed field - skip it
					buf.skipField(meta[i]);
				else
					markerWriter.applyPayload(buf);
			}
			else if (meta[i]==-4) {
				// A zero size byte means no value, so the node is updated without a key. A
				// negative size is inverted before decoding the tag: -3 ^ -1 gives 2.
				int size = buf.readByte();
				if (size==0) {
					node.onUpdate(objectId, flagsType);
					continue;
				}
				if (size<0) size ^= -1; //--  Negative sizes are stored bitwise inverted
				node.indexRecord(objectId, buf, buf.decodeTag(size), flagsType);
			} else {
				node.indexRecord(objectId, buf, -1, flagsType);
			}
		}
	}
}
