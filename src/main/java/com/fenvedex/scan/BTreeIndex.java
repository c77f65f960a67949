package com.fenvedex.scan;

import com.fenvedex.export.Task;
import com.fenvedex.field.value.ObjectIdValue;
import com.fenvedex.field.value.Value;
import com.fenvedex.index.ObjectSession;
import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.merge.MergeBuffer;
import com.fenvedex.io.merge.MergeSource;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.storage.Page;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * B+ tree node over serialized key-value pairs, ordered by key and then by value.
 * <p>
 * Bytes 6-9 hold the next node of the same level (0 ends the chain), 10 and 11 the key and
 * value types, 14 the flags (1 inner, 2 unique); bytes 12-13 are left to subclasses. Entries
 * start at byte 15: a leaf entry is [key][value], an inner entry [1][key][value][packed-short
 * child] whose key and value are the lowest of the child, except the first entry which holds
 * the child only. The root keeps its page number.
 */
public class BTreeIndex extends Page {

    private static final int NEXT_SLOT = 6;
    private static final int TYPES_SLOT = 10;
    private static final int FLAGS_SLOT = 14;
    private static final int START = 15;

    /**
     * Filter of scanned entries.
     */
    public interface Condition {
        /**
         * @return TRUE to take the entry, FALSE to skip it, null to stop the scan
         */
        Boolean evaluate();
    }

    /** The key and value holders, which also give the entry types */
    protected Value keyValue;
    protected Value refValue;
    protected boolean isInner;
    /** The parent node, set on each descent; null for the root */
    protected BTreeIndex parent;
    private boolean unique;

    //-------------------------- Page state ----------------------------//

    protected void format() {
        super.format();
        usedBytes = START;
        isInner = unique = false;
    }

    protected void loadUsedBytes() {
        super.loadUsedBytes();
        isInner = (bytes[FLAGS_SLOT] & 1) != 0;
        unique = (bytes[FLAGS_SLOT] & 2) != 0;
        initLimits();
    }

    /**
     * Creates the key and value holders from the stored types.
     */
    void initLimits() {
        keyValue = Value.createByType(bytes[TYPES_SLOT]);
        refValue = Value.createByType(bytes[TYPES_SLOT + 1]);
    }

    /**
     * Sets the key and value types of the tree.
     */
    public void visitPair(Value key, Value value) {
        keyValue = key;
        refValue = value;
        bytes[TYPES_SLOT] = (byte) key.getType();
        bytes[TYPES_SLOT + 1] = (byte) value.getType();
        markDirty();
    }

    public Value newKey() {
        return keyValue;
    }

    public Value getValueHolder() {
        return refValue;
    }

    /**
     * Makes an insert of a key already found fail.
     */
    public void setUnique(boolean unique) {
        this.unique = unique;
        writeFlags();
        markDirty();
    }

    protected void setInner(boolean inner) {
        isInner = inner;
        writeFlags();
    }

    private void writeFlags() {
        bytes[FLAGS_SLOT] = (byte) ((isInner ? 1 : 0) | (unique ? 2 : 0));
    }

    protected void setNextPage(int page) {
        writeInt(NEXT_SLOT, page);
    }

    /**
     * @return the next node of the same level, 0 at the end
     */
    public int nextPosition() {
        return readInt(NEXT_SLOT);
    }

    /**
     * Copies the entries of this node to the start of the given array.
     * @return the number of bytes copied
     */
    public int readInto(byte[] buffer) {
        System.arraycopy(bytes, START, buffer, 0, usedBytes - START);
        return usedBytes - START;
    }

    //-------------------------- Operations ----------------------------//

    /**
     * Returns the value of the first entry whose key is the given one (exact), or not below it.
     * @return the value holder, or null when no entry is found
     */
    public Value find(Value key, boolean exact) {
        BTreeIndex leaf = seek(key);
        if (leaf == null || exact && key.compareSerialized(leaf) != 0) {
            return null;
        }
        if (!exact) {
            keyValue.skip(leaf);
        }
        refValue.readNullable(leaf);
        return refValue;
    }

    public void insert(Value key, Value value) {
        BTreeIndex leaf;
        if (unique && (leaf = seek(key)) != null && key.compareSerialized(leaf) == 0) {
            throw ErrorMgr.newUserException("UNIQUE");
        }
        leaf = findLeaf(key, value);
        int length = key.getSortOrder() + value.getSortOrder();
        if (length > leaf.getFreeBytes()) {
            if (leaf.parent == null) {
                leaf = leaf.initRoot();
            }
            BTreeIndex next = leaf.split();
            next.position = START;
            if (next.compare(key, value) >= 0) {
                leaf = next;
            }
        }
        int pos = leaf.locate(key, value);
        if (pos < 0) {
            pos = ~pos;
        }
        leaf.insertBytes(pos, length);
        leaf.position = pos;
        key.write(leaf);
        value.write(leaf);
        leaf.markDirty();
    }

    /**
     * Removes the entry of the given pair, or the first entry of the key when value is null.
     */
    public void remove(Value key, Value value) {
        if (value == null && (value = find(key, true)) == null) {
            return;
        }
        BTreeIndex leaf = findLeaf(key, value);
        int start = leaf.locate(key, value);
        if (start < 0) {
            return;
        }
        leaf.deleteBytes(start, leaf.position - start);
        // An empty leaf leaves the tree; an empty root stays.
        if (leaf.usedBytes == START && leaf.parent != null) {
            leaf.parent.removeChild(leaf);
        } else {
            leaf.markDirty();
        }
    }

    /**
     * Removes all entries.
     */
    public void clear() {
        if (isInner) {
            releaseChildren();
        }
        usedBytes = START;
        setInner(false);
        markDirty();
    }

    /**
     * Passes the entries from the given key on (from the first one when null) to the condition,
     * and adds the values it takes to the result.
     */
    public void scan(Value from, Condition condition, Value key, MergeBuffer result) {
        for (BTreeIndex leaf = from == null ? getRoot() : seek(from); leaf != null; leaf = leaf.nextLeaf()) {
            while (leaf.position < leaf.usedBytes) {
                key.readNullable(leaf);
                refValue.readNullable(leaf);
                Boolean take = condition.evaluate();
                if (take == null) {
                    return;
                }
                if (take.booleanValue()) {
                    result.addRow((ObjectIdValue) refValue);
                }
            }
        }
    }

    /**
     * @return all keys as strings
     */
    public String[] getNames() {
        ArrayList names = new ArrayList();
        for (BTreeIndex leaf = getRoot(); leaf != null; leaf = leaf.nextLeaf()) {
            while (leaf.position < leaf.usedBytes) {
                keyValue.readNullable(leaf);
                refValue.skip(leaf);
                names.add(keyValue.toString());
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * Adds the objects the entries refer to.
     */
    public void findRoots(MergeSource roots, ObjectSession session, Task task) throws InterruptedException {
        synchronized (session) {
            for (BTreeIndex leaf = getRoot(); leaf != null; leaf = leaf.nextLeaf()) {
                task.checkpoint();
                while (leaf.position < leaf.usedBytes) {
                    keyValue.skip(leaf);
                    refValue.readNullable(leaf);
                    roots.add(((Location) refValue.getValue()).getPosition());
                }
            }
        }
    }

    /**
     * @return the first leaf, positioned at its first entry
     */
    public BTreeIndex getRoot() {
        BTreeIndex node = this;
        node.position = START;
        while (node.isInner) {
            node = node.child(node.readPackedShort());
            node.position = START;
        }
        return node;
    }

    //-------------------------- Tree structure ------------------------//

    /**
     * Moves the entries of the root to a new node, which becomes the only child of the root.
     * @return the new node
     */
    protected BTreeIndex initRoot() {
        BTreeIndex node = allocateNode();
        swapBuffer(node);
        bytes[TYPE_OFFSET] = (byte) pageType;
        node.bytes[TYPE_OFFSET] = (byte) node.pageType;
        node.usedBytes = usedBytes;
        node.isInner = isInner;
        node.parent = this;
        position = START;
        writePackedShort(node.getPageNumber());
        usedBytes = position;
        setInner(true);
        markDirty();
        return node;
    }

    protected BTreeIndex allocateNode() {
        BTreeIndex node = (BTreeIndex) pageFile.getPage(PAGE_TYPE_BLOB);
        node.visitPair(keyValue, refValue);
        return node;
    }

    /**
     * Returns the child of this inner node that holds the given pair, or the first child that can
     * hold the key when value is null.
     */
    protected BTreeIndex findChild(Value key, Value value) {
        position = START;
        int page = readPackedShort();
        while (position < usedBytes) {
            position++;
            if (compare(key, value) < 0) {
                break;
            }
            page = readPackedShort();
        }
        return child(page);
    }

    /**
     * Removes the given empty child of this inner node and takes it out of the chain of its
     * level.
     */
    protected void removeChild(BTreeIndex child) {
        BTreeIndex prev = child.prevNode();
        if (prev != null) {
            prev.setNextPage(child.nextPosition());
            prev.markDirty();
        }
        position = START;
        int start;
        do {
            start = position;
        } while (readChild() != child.getPageNumber());
        int end = position;
        // The next entry becomes the first one, which holds the child only.
        if (start == START && end < usedBytes) {
            position++;
            keyValue.skip(this);
            refValue.skip(this);
            end = position;
        }
        deleteBytes(start, end - start);
        pageFile.releasePage(child);
        if (usedBytes == START) {
            if (parent != null) {
                parent.removeChild(this);
                return;
            }
            setInner(false);
        }
        flushPending();
        markDirty();
    }

    /**
     * Called after entries of this inner node are removed.
     */
    protected void flushPending() {
    }

    private BTreeIndex child(int page) {
        BTreeIndex node = (BTreeIndex) pageFile.getCachedPage(page);
        node.parent = this;
        return node;
    }

    private BTreeIndex findLeaf(Value key, Value value) {
        BTreeIndex node = this;
        while (node.isInner) {
            node = node.findChild(key, value);
        }
        return node;
    }

    /**
     * @return the leaf positioned at the first entry not below the key, or null
     */
    private BTreeIndex seek(Value key) {
        BTreeIndex leaf = findLeaf(key, null);
        leaf.position = ~leaf.locate(key, null);
        return leaf.position < leaf.usedBytes ? leaf : leaf.nextLeaf();
    }

    private BTreeIndex nextLeaf() {
        int page = nextPosition();
        if (page == 0) {
            return null;
        }
        BTreeIndex leaf = (BTreeIndex) pageFile.getCachedPage(page);
        leaf.position = START;
        return leaf;
    }

    /**
     * @return the node before this one on its level, or null
     */
    private BTreeIndex prevNode() {
        BTreeIndex node = parent;
        if (node == null) {
            return null;
        }
        node.position = START;
        int prev = 0;
        for (int page; (page = node.readChild()) != pageNumber; prev = page);
        if (prev == 0) {
            if ((node = node.prevNode()) == null) {
                return null;
            }
            for (node.position = START; node.position < node.usedBytes; prev = node.readChild());
        }
        return (BTreeIndex) pageFile.getCachedPage(prev);
    }

    /**
     * Searches this leaf for the first entry not below the pair (the key when value is null).
     * @return its position when equal to the pair, otherwise the complement of the position
     */
    private int locate(Value key, Value value) {
        position = START;
        while (position < usedBytes) {
            int pos = position;
            int diff = compare(key, value);
            if (diff <= 0) {
                return diff == 0 ? pos : ~pos;
            }
        }
        return ~usedBytes;
    }

    /**
     * Compares the pair with the key and value at the position and moves past them. Without
     * value, an equal key compares below.
     */
    private int compare(Value key, Value value) {
        int diff = key.compareSerialized(this);
        if (diff == 0 && value != null) {
            return value.compareSerialized(this);
        }
        refValue.skip(this);
        return diff == 0 ? -1 : diff;
    }

    /**
     * Reads the inner entry at the position.
     * @return its child
     */
    private int readChild() {
        if (position > START) {
            position++;
            keyValue.skip(this);
            refValue.skip(this);
        }
        return readPackedShort();
    }

    /**
     * Moves the upper half of the entries to a new node that follows this one, and adds it to
     * the parent.
     * @return the new node
     */
    private BTreeIndex split() {
        int half = (START + usedBytes) >> 1;
        int mid;
        position = START;
        do {
            mid = position;
            if (isInner) {
                readChild();
            } else {
                keyValue.skip(this);
                refValue.skip(this);
            }
        } while (position < half);
        if (mid == START) {
            mid = position;
        }

        /* the key and value of the first entry moved go to the parent */
        position = isInner ? mid + 1 : mid;
        int from = position;
        keyValue.skip(this);
        refValue.skip(this);
        byte[] key = Arrays.copyOfRange(bytes, from, position);

        BTreeIndex node = allocateNode();
        node.setInner(isInner);
        int rest = isInner ? position : mid;
        System.arraycopy(bytes, rest, node.bytes, START, usedBytes - rest);
        node.usedBytes = START + usedBytes - rest;
        usedBytes = mid;
        node.setNextPage(nextPosition());
        setNextPage(node.getPageNumber());
        markDirty();
        parent.addChild(key, this, node);
        return node;
    }

    /**
     * Adds the entry of the node to this inner node after the entry of left.
     */
    private void addChild(byte[] key, BTreeIndex left, BTreeIndex node) {
        int length = 1 + key.length + PackedBuffer.shortPackedSize(node.getPageNumber());
        BTreeIndex target = this;
        if (length > getFreeBytes()) {
            if (parent == null) {
                target = initRoot();
            }
            BTreeIndex next = target.split();
            if (target.entryEnd(left.getPageNumber()) < 0) {
                target = next;
            }
        }
        int pos = target.entryEnd(left.getPageNumber());
        target.insertBytes(pos, length);
        target.position = pos;
        target.writeByte(1);
        target.writeBytesRange(key, 0, key.length);
        target.writePackedShort(node.getPageNumber());
        target.markDirty();
        left.parent = node.parent = target;
    }

    /**
     * @return the end of the entry of the given child, or -1
     */
    private int entryEnd(int page) {
        position = START;
        while (position < usedBytes) {
            if (readChild() == page) {
                return position;
            }
        }
        return -1;
    }

    private void releaseChildren() {
        position = START;
        while (position < usedBytes) {
            BTreeIndex node = (BTreeIndex) pageFile.getCachedPage(readChild());
            if (node.isInner) {
                node.releaseChildren();
            }
            pageFile.releasePage(node);
        }
    }
}
