package com.fenvedex.scan;

import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.merge.ObjectIdSet;
import com.fenvedex.io.merge.SortedIdSet;
import com.fenvedex.export.Task;
import com.fenvedex.index.ObjectSession;
import com.fenvedex.field.value.ObjectIdValue2;
import com.fenvedex.field.value.Value;

import java.io.IOException;

/**
 * Specialized B+ tree node for scanning.
 * 
 */
public final class TreeNode extends BTreeIndex {

    /** Specialized slots */
    private static final int CHILD_SLOT = 12;
    private TreeNode lastLeaf;

    /**
     * Updates limits only.
     */
    protected void format() {
        super.format();
        // Formatting resets the node, so the key and reference values are created again.
        initLimits();
    }

    /**
     * Initializes value limits.
     */
    void initLimits() {
        keyValue = Value.createByType(16);
        refValue = Value.createByType(15);
    }

    /**
     * No operation.
     */
    public void visitPair(Value key, Value refValue) {
    }

    /**
     * Inserts a key-value pair to tree.
     * @param k The key
     */
    public void insert(Location k) {

        /* initialize the temporary references and values */
        ObjectIdValue2 refKey = (ObjectIdValue2) refValue;
        refKey.loadFrom(k);
        // Because this starts as null, the descent below runs on every insert.
        TreeNode node = null;

        /* start inserting from last leaf */
        if (node == null || node.pageNumber < 0) {

            TreeNode prev;

            /* descend through the last children to the last leaf */
            for (node = this; node.isInner; node = prev) {

                /* take the next child */
                node.position = node.readShort(CHILD_SLOT);
                // The page number is read at the offset stored in CHILD_SLOT, which is the node's
                // last child.
                prev = (TreeNode) pageFile.getCachedPage(node.readPackedShort());
                // The parent link is set so that a split can reach the parent.
                prev.parent = node;
            }
            lastLeaf = node;
        }            

        /* check for page splitting */
        if (refKey.getSortOrder() > node.getFreeBytes()) {

            /* allocate new leaf and close previous leaf */
            lastLeaf = node = node.splitNode(refKey, false);
        }

        /* add the new key-value pair */
        node.markDirty();
        // Each entry is appended at the end of the last leaf, so the tree stays ordered only if
        // keys arrive in ascending order.
        node.position = node.usedBytes;
        refKey.write(node);
        node.usedBytes = node.position;
    } 

    /**
     * Splits full node and inserts new node to its parent.
     * @param key The key of the newly created node
     * @param inner True when splitting inner node
     * @return The new node
     */
    private final TreeNode splitNode(Value key, boolean inner) {

        /* allocate and connect new page */
        TreeNode node = (TreeNode) allocateNode();
        if (inner) {
            node.setInner(true);
        }
        // The new node ends the page chain, and this node links to it.
        node.setNextPage(0);
        setNextPage(node.getPageNumber());
        markDirty();

        /* connect to parent node */
        TreeNode parent = (TreeNode) this.parent;
        // With no parent, this node is reinitialized as the root and takes the new child itself.
        if (parent == null) {
            initRoot();
            parent = this;
        } else if (parent.getPageNumber() < 0) {
            // A negative page number holds the page number in complement form, for example -6
            // refers to page 5.
            this.parent = parent = (TreeNode) pageFile.getCachedPage(~parent.pageNumber);
        }
        // The parent may split, so the node returned by insertChild becomes the new node's parent.
        node.parent = parent.insertChild(node, key);

        return node;
    }

    /**
     * Inserts new child to inner node.
     * @param node The child node
     * @param key The key
     * @return This node or new parent instead
     */
    private TreeNode insertChild(BTreeIndex node, Value key) {
        int length;

        /* compute length of value */
        int pindex = node.getPageNumber();
        // The length is one marker byte, plus the key, plus the packed page number.
        length = 1 + key.getSortOrder() + PackedBuffer.shortPackedSize(pindex);

        /* check for place for inserting node */
        if (length > getFreeBytes()) {

            /* node full, split the node */
            TreeNode parent = splitNode(key, true);
            // The insert is retried on the node created by the split.
            return parent.insertChild(node, key);
        }
        markDirty();

        position = usedBytes;

        /* add the key, except for the first entry */
        if (position > 15) {
            // The first entry, at offset 15, stores only the child page without a key.
            insertBytes(position, length);
            writeByte(1);
            key.write(this);
        }

        /* add node ID */
        writeShort(CHILD_SLOT, position);
        // CHILD_SLOT now points at this child, the last one.
        writePackedShort(pindex);
        usedBytes = position;

        return this;
    }

    /**
     * Initializes root node.
     * @return formated root
     */
    protected BTreeIndex initRoot() {
        BTreeIndex root = super.initRoot();
        // Entries start at offset 15, and a usedBytes of 15 means the node is empty.
        writeShort(CHILD_SLOT, 15);
        return root;
    }

    /**
     * Removes a key from the tree.
     * @param position The key
     */
    public void remove(Location position) {
        ObjectIdValue2 refKey = (ObjectIdValue2) refValue;
        refKey.loadFrom(position);

        /* scan for the leaf containing the key */
        if (isInner) {
            ((TreeNode) findChild(keyValue, refKey)).remove(position);
            return;
        }

        /* find the key in the leaf */
        int start;
        this.position = 15;
        // A negative result means the key is absent, so nothing is removed.
        if ((start = refKey.searchIndex(this, usedBytes)) < 0) {
            return;
        }
        this.position = start;
        // Each leaf entry spans two fields.
        skipTwoFieldBytes();
        skipTwoFieldBytes();
        int length = this.position - start;
        deleteBytes(start, length);

        /* check for empty leafs - not the root */
        if (this.usedBytes == 15 && parent != null) {
            // An empty leaf is unlinked from its parent; an empty root is kept.
            parent.removeChild(this);

        } else {
            markDirty();
        }
    }

    /**
     * Stores the offset of the last entry in the child slot.
     */
    protected void flushPending() {
        Value prevKey = refValue;
        int prevPos = this.position;

        int nkpos;
        // The scan starts at the first entry.
        this.position = nkpos = 15;
        skipTwoFieldBytes();

        while (this.position < usedBytes) {
            // This skips the one-byte marker in front of each key.
            this.position += 1;
            prevKey.skip(this);
            // nkpos ends up at the start of the last entry's child field.
            nkpos = this.position;
            skipTwoFieldBytes();
        }
        // The caller's read position is restored before the slot is written.
        this.position = prevPos;

        this.writeShort(CHILD_SLOT, nkpos);
    }

    /**
     * Sets the child slot value.
     * @param depth The value
     */
    protected void setDepth(int depth) {
        writeShort(CHILD_SLOT, depth);
    }

    /**
     * Allocates new node.
     * @return The new node
     */
    protected BTreeIndex allocateNode() {
        return (BTreeIndex) pageFile.getPage(6);
    }

    /**
     * Adds the object IDs of all leaves to the roots.
     * @param roots The result collector
     * @param cache The store
     * @param state The running task
     * @throws IOException Thrown on storage I/O problems
     * @throws InterruptedException Thrown on cancelled task
     */
    public void collectRoots(SortedIdSet roots, ObjectSession cache, Task state) throws IOException,
            InterruptedException {
        synchronized (cache) {
            for (BTreeIndex node = getRoot(); ; node = (BTreeIndex) pageFile.getCachedPage(node.nextPosition())) {
                state.checkpoint();
                ((TreeNode) node).writeTo((ObjectIdSet) roots);
                if (node.nextPosition() == 0) {
                    return;
                }
            }
        }
    }

    /**
     * Fills sorted objects set.
     * @param objsets The result collector
     * @throws IOException Thrown on storage I/O problems
     */
    protected void writeTo(ObjectIdSet objsets) throws IOException {
        this.position = 15;
        for (int length = usedBytes; this.position < length;) {
            // Each entry is a packed object ID followed by two fields that are skipped.
            objsets.add(this.readPackedLong());
            this.skipTwoFieldBytes();
        }
    }
}
