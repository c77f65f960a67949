/*
 * Indexes array- and collection-valued fields by sending each element to a single child node.
 * create picks the child: a LeafIndex keyed on the element's type code, or, when that is not tried
 * or returns null, a node for a named user class, which is a nested CompositeIndex for maps or a
 * LeafIndex with code 13 otherwise. indexRecord reads the element count and calls the child once
 * per element. write and read persist the type name, the primitive flag and the child, followed by
 * two reserved values.
 */
package com.fenvedex.index2;

import com.fenvedex.index.IndexedClass;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.meta.accessor.PrimitiveType;

import java.util.ArrayList;

public class CollectionIndex extends IndexNode {

    private String  typeName;
    /**
     * True if the element type is primitive; such elements are indexed without a type tag.
     */
    private boolean isCollection;
    private IndexNode child;

    static CollectionIndex create(String indexPath, String fieldName, Boolean forMap, String typeName, boolean valid, boolean unique,
            ArrayList wildcard, IndexNode prevNode, IndexedClass classMeta)
    {
        IndexNode node = null;
        // The previous node's child is passed down so that LeafIndex.create can reuse it instead
        // of allocating a new tree.
        IndexNode prevChild = prevNode instanceof CollectionIndex ? ((CollectionIndex)prevNode).child : null;
        int typeCode = PrimitiveType.codeForName(typeName);
        // forMap is compared against the Boolean constants, so null counts as neither TRUE nor
        // FALSE and still permits the leaf attempt.
        if (forMap != Boolean.FALSE && typeCode != 13) {
            node = LeafIndex.create(indexPath, null, typeCode, valid, unique, wildcard, prevChild, classMeta);
        }
        // Reached when the leaf attempt was skipped or returned null, for example because valid
        // was false.
        if (node == null) {
            //--  Check if the value type refers to an existing user class.
            if (!(classMeta.getIndex().getStorage().getHandleForName(typeName, true) instanceof UserClassMeta)) {
                if (wildcard != null) {
                    // The suffix only changes the warning text, since null is returned right
                    // after.
                    indexPath = indexPath + ".*";
                }
                System.err.println("Warning: Invalid index path '"+indexPath+"' in class '"+classMeta.getName()+"'");
                return null;
            }
            if (forMap == Boolean.TRUE) {
                node = CompositeIndex.buildNested(indexPath, null, typeName, valid, wildcard, prevChild, classMeta);
            } else {
                node = LeafIndex.create(indexPath, null, 13, valid, unique, wildcard, prevChild, classMeta);
            }
        }
        if (node != null) {
            CollectionIndex coll = new CollectionIndex(classMeta);
            coll.indexPath = indexPath;
            coll.fieldName = fieldName;
            coll.typeName = typeName;
            coll.child = node;
            // Set from whether the type name resolves to a PrimitiveType; indexRecord uses it to
            // choose between format -1 and a tag read per element.
            coll.isCollection = PrimitiveType.forName(typeName, false)!=null;
            return coll;
        }
        return null;
    }

    public CollectionIndex(IndexedClass classMeta) {
        super(classMeta);
    }

	/**
	 * Arrays are matched on the component class name and collections on the field's related name;
	 * any other field type raises an internal exception.
	 */
	public boolean matches(FieldMeta field) {
        Class type = field.getType();
        if (type.isArray())
            return typeName.equals(type.getComponentType().getName());

		if (SupportUtils.collectionClass.isAssignableFrom(type))
			return typeName.equals(field.getRelatedName());

        throw ErrorMgr.newInternalException();
	}

    public void indexRecord(long objectId, PackedBuffer buf, int format, int op) {
        // For a size of 3 the child is called three times, reading each element from the buffer in
        // turn.
        int size = buf.readPackedInt(); //--  Get array or collection size
        if (isCollection) {
            while (size-- > 0) {
                child.indexRecord(objectId, buf, -1, op);
            }
        } else {
            while (size-- > 0) {
                child.indexRecord(objectId, buf, buf.readTagged(), op);
            }
        }
	}

	public int getKind() {
		return 2;
	}

    public IndexNode getChild() {
        return child;
    }

    /**
     * The order written here must mirror read: super data, type name, flag, child, then two
     * reserved values.
     */
    public void write(PackedBuffer buf) {
        super.write(buf);
        buf.writeString(typeName);
        buf.writeBoolean(isCollection);
        child.write(buf);
        buf.writePackedInt(0);
        buf.writePackedInt(0);
    }

    public void read(PackedBuffer buf) {
        super.read(buf);
        typeName = buf.readString();
        isCollection = buf.readBoolean();
        child = IndexNode.readNode(buf, classMeta);
        // Skips the two reserved values emitted by write.
        buf.advance(2); //--  Skip reserved space
    }


    /**
     * Matching and cache clearing are delegated entirely to the child.
     */
    public int countMatches(String indexPath, IndexedClass classMeta) {
        return child.countMatches(indexPath, classMeta);
    }

    public void clearCache(String indexPath) {
        child.clearCache(indexPath);
    }
}
