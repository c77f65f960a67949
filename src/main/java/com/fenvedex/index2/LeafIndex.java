/*
 * Binds a single key type to a BTreeIndex and keeps it in step with stored records. indexRecord
 * and onUpdate decode or null the key, then applyEntry inserts or removes the pair of key and
 * object id in the tree. version gates this work: while it is positive, updates are ignored.
 * countMatches clears a matching tree, sets version to -1 and starts a pending buffer, so later
 * updates are queued. clearCache replays that queue into the tree and sets version to 0, which
 * turns on direct indexing.
 */
package com.fenvedex.index2;

import com.fenvedex.index.IndexedClass;
import com.fenvedex.index.ObjectSession;
import com.fenvedex.scan.BTreeIndex;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.accessor.PrimitiveType;
import com.fenvedex.field.value.ObjectIdValue;
import com.fenvedex.field.value.Value;

import java.util.ArrayList;

import javax.jdo.JDOUserException;

public final class LeafIndex extends IndexNode {

    /**
     * Positive means the index is not yet built and updates are skipped; -1 means updates are
     * queued; 0 means they are applied directly.
     */
    long version = 0;
	int keyType;
    private int indexId;
    private Value keyCodec;
    private ObjectIdValue keyBuffer = new ObjectIdValue();
	/**
	 * Non-null only between countMatches and clearCache; each queued entry holds an op byte, a key
	 * and a packed object id.
	 */
	private PackedBuffer pendingBuffer;
	private ObjectSession database;
	private BTreeIndex tree;

    static LeafIndex create(String indexPath, String fieldName, int keyType, boolean valid, boolean unique, ArrayList wildcard, IndexNode prevNode,
            IndexedClass classMeta)
    {
		// Only a warning is printed; creation continues.
		if (wildcard != null) {
			System.err.println("Warning: Invalid index path '"+indexPath+".*' in class '"+classMeta.getName()+"'");
		}
        if (valid == false) {
            return null;
        }
        //--  If previous node is suitable, just update it
        if (prevNode instanceof LeafIndex && ((LeafIndex)prevNode).keyType == keyType) {
            ((LeafIndex)prevNode).getTree().setUnique(unique);
            // An existing leaf with the same key type is reused, and only its uniqueness setting
            // is updated.
            return (LeafIndex) prevNode;
        } else {
            LeafIndex node = new LeafIndex(classMeta);
            node.indexPath = indexPath;
            node.fieldName = fieldName;
            node.keyType = keyType;
            // A class that already holds objects starts with a positive version, so nothing is
            // indexed until a rebuild; with a count of 0, indexing is active at once.
            node.version = classMeta.getCount();
            BTreeIndex tree = node.tree = (BTreeIndex) classMeta.getIndex().getPageFile().getPage(5);
		    tree.visitPair(
		            node.keyCodec = Value.createByType(keyType), //--  Create key value codec
		            node.keyBuffer);
            // Stored so that getTree can reload the tree page later by number.
            node.indexId = tree.getPageNumber();
		    tree.setUnique(unique);
            return node;
        }
    }

	LeafIndex(IndexedClass classMeta) {
        super(classMeta);
	}

	/**
	 * Compares the field's primitive type code when it has one, otherwise the code looked up from
	 * its type name.
	 */
	public boolean matches(FieldMeta field) {
        PrimitiveType pt = field.getTypeCode();
        if (pt != null)
            return pt.getTypeCode() == keyType;
		return keyType == PrimitiveType.codeForName(field.getTypeName());
	}


    public void indexRecord(long objectId, PackedBuffer buf, int format, int op) {
        // The key is read before the version check so the buffer always moves past the field, even
        // when indexing is skipped.
        keyCodec.read(buf);
        //--  A positive version means the index is not built yet; skip indexing.
		if (version > 0) {
			return;
		}
        applyEntry(objectId, op);
	}

	public void onUpdate(long objectId, int op) {
        //--  A positive version means the index is not built yet; skip indexing.
		if (version > 0) {
			return;
		}
		// A null key is used when the field carries no value to read.
		keyCodec.setValue(null);
        applyEntry(objectId, op);
	}
	
	private void applyEntry(long objectId, int op) {
		// While queuing, op 3 is turned into op 1 and applied to the tree immediately; every other
		// op is appended to the queue and not applied yet.
		if (pendingBuffer != null) {
			if (op == 3) //--  Operation 3 is not buffered; it is applied as an insert
				op = 1;
			else {
				pendingBuffer.writeByte(op);
				keyCodec.write(pendingBuffer);
				pendingBuffer.writePackedLong(objectId);
				return;
			}
		}
		keyBuffer.setPosition(objectId);
        if (op == 1) {
			try {
				// Keys whose sort order exceeds 256 are rejected before insertion with a message
				// naming the class and index.
				if (keyCodec.getSortOrder() > 256)
					throw ErrorMgr.newUserException("Index value > 256 bytes - class '" + className + "', index '" + indexPath + "': " + keyCodec);
				getTree().insert(keyCodec, keyBuffer);
			} catch (JDOUserException e) {
				// A UNIQUE failure from the tree is rethrown as a user exception naming the
				// duplicate key; other user exceptions pass through unchanged.
				if ("UNIQUE".equals(e.getMessage())) {
					throw ErrorMgr.newUserException("Key '" + keyCodec +"' is already found in unique index of '" + indexPath + "'");
				}
				throw e;
			}
		} else if (op == 2) {
			// Op values other than 1 and 2 leave the tree unchanged.
			getTree().remove(keyCodec, keyBuffer);
		}
	}

	public int getKind() {
		return 1;
	}

	public BTreeIndex getTree() {
		// The cached tree is fetched again by indexId when it is missing or its page number is
		// negative.
		if (tree == null || tree.getPageNumber()<0) {
			tree = (BTreeIndex) classMeta.getIndex().getPageFile().getCachedPage(indexId);
		}
		return tree;
	}


    /**
     * Layout: super data, key type byte, tree page number, version, then two reserved values that
     * read skips.
     */
    public void write(PackedBuffer buf) {
        super.write(buf);
        buf.writeByte((byte) keyType);
        buf.writeInt(indexId);
        buf.writeLong(version);
        buf.writePackedInt(0);      //--  Reserved space
        buf.writePackedInt(0);      //--  Reserved space
    }

    public void read(PackedBuffer buf) {
		super.read(buf);
        keyType = buf.readByte();
        indexId = buf.readInt();
        version = buf.readLong();
        // Only the codec is rebuilt on read; the tree itself is loaded lazily by getTree.
        keyCodec = Value.createByType(keyType); //--  Create key value codec
        buf.advance(2);             //--  Skip reserved space
    }


    public int countMatches(String indexPath, IndexedClass classMeta) {
        // A null indexPath or a null own className matches any value, so clearing all indexes hits
        // every leaf.
        if (
                (indexPath == null || indexPath.equals(this.indexPath)) &&
				(className == null || className.equals(classMeta.getName())))
        {
			getTree().clear();
			version = -1;
			pendingBuffer = new PackedBuffer(256);
            return 1;
        }
        return 0;
    }

	public void clearCache(String iPath) {
		if (iPath == null || iPath.equals(this.indexPath)) {
			PackedBuffer buf = pendingBuffer;
			// The queue is detached before the replay so that applyEntry writes to the tree
			// instead of queuing the entries again.
			pendingBuffer = null;
			// end marks how far the queue was written; the replay reads entries from 0 up to that
			// point.
			int end = buf.position;
			buf.position = 0;
			while (buf.position < end) {
				int op = buf.readByte();
				// Read with readNullable because entries queued by onUpdate carry a null key.
				keyCodec.readNullable(buf);
				long objectId = buf.readPackedLong();
				applyEntry(objectId, op);
			}
			// Direct indexing resumes only after every queued entry has been applied.
			version = 0;
		}
	}
}
