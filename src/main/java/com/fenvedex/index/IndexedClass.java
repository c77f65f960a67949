package com.fenvedex.index;

import com.fenvedex.index2.CompositeIndex;
import com.fenvedex.index2.IndexNode;
import com.fenvedex.index.page.BlockManager;
import com.fenvedex.scan.TreeNode;
import com.fenvedex.storage.PageType;
import com.fenvedex.io.Locatable;
import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.merge.SortedCursor;
import com.fenvedex.io.merge.SortedIdSet;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.meta.UserClassMeta;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds index information for a persistent class in the database.
 */
public final class IndexedClass implements PageType
{
    private ClassIndex     index;        // parent
    private int            position;

    // derived values, cleared by clearCache() and not written to disk
    private IndexedClass superClass; 
    private IndexedClass[] subClasses;

    // values written to disk by write()
    private String         name;
    private String         superName;
    private boolean        deleted;

    private Location[]     entries;

    private int            pageId;
    private TreeNode       page;

    private CompositeIndex  allFields;
    private CompositeIndex  ownFields;
    
    // count - updated each time an object of this class is inserted or deleted
    private long           count;
    private boolean        dirty;
    private long           version;
    private boolean        resolved;

    /**
     * Creates a new indexed class information.
     * 
     * @param index is the index page this class belongs to.
     * @param handle is the class metadata registered for this class.
     */
    IndexedClass(ClassIndex index, UserClassMeta handle)
    {
        this.index = index;
        this.name = handle.getClassName2();
        this.entries = new Location[] {handle};
        // Has no slot until ClassIndex.writeHeader assigns one. That is why registerObject marks
        // the page dirty first.
        this.position = -1;
        // A detachable class gets its tree page as soon as it is created.
        if (handle.isDetachable()) loadPage();
    }

    /**
     * Reads this indexed class information from disk.
     * 
     * @param index is the index page this class belongs to.
     * @param position is the placed of this indexed class on the index page.
     * @param buf in the buffer to read from.
     */
    IndexedClass(ClassIndex index, int position, PackedBuffer buf)
    {
        this.index = index;
        this.position = position;
        read(buf);
        // The count lives in the header slot for this position, not in the class record.
        this.count = index.readClassPointer(position); // read count from disk
    }

    void resolveInherited()
    {
        if (!resolved)
        {
            computeFields();
            // Set only after fields are computed, so each class merges its inherited fields once.
            resolved = true;
        }
    }
    
    private void computeFields()
    {
        IndexedClass sc = getSuper();
        if (sc != null)
        {
            // The superclass is resolved first so its allFields is complete before merging.
            sc.resolveInherited();
            if (ownFields != null) allFields = ownFields.merge(sc.getAllFields());
            else allFields = sc.getAllFields();
        }
        else allFields = ownFields;
    }
    
    // ===========================================================================

    /**
     * Returns the class index of this class.
     */
    public ClassIndex getIndex()
    {
        return index;
    }
    
    /**
     * Returns the name of this indexed class.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Writes the key of this indexed class into the given object.
     */
    public void writeKey(Locatable transfer)
    {
        // The key is taken from the first entry in the list of the entries
        Location first = entries[0];
        // entries[0] is the most recently registered meta.
        transfer.setPosition(first.getPosition());
        transfer.setSize(first.getSize());
    }

    /**
     * Returns a list of object known to belong to this indexed class.
     */
    Location[] getEntries()
    {
        return entries;
    }

    /**
     * Returns the size of the entry whose position equals the given ID, or 0.
     */
    int getFieldPage(int id)
    {
        Location[] nodes = entries;
        for (int i = 0, m = nodes.length; i < m; i++)
        {
            if ((int) (nodes[i].getPosition()) == id) return nodes[i].getSize();
        }
        return 0;
    }

    /**
     * Returns the name of the super-class of this class.
     */
    String getSuperName()
    {
        return superName;
    }

    /**
     * Returns the root node for the field tree under this class (including
     * inherited fields).
     */
    public CompositeIndex getAllFields()
    {
        return allFields;
    }

    /**
     * Indicates if this class is marked as deleted.
     */
    boolean isDeleted()
    {
        return deleted;
    }

    /**
     * Sets the position of this class in the class area.
     * 
     * @param position is the position to be set.
     */
    void setPosition(int position)
    {
        this.position = position;
        dirty = false;
    }

    /**
     * Sets the name of the super-class of this class.
     */
    void setSuperName(String superClassName)
    {
        // null is stored as an empty name, which isSubclassOf treats as having no superclass.
        this.superName = superClassName == null ? "" : superClassName;
    }

    /**
     * Marks this class as deleted.
     */
    void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
        // A deleted class keeps no tree page.
        if (deleted && hasPage()) unloadPage();
    }

    /**
     * Adds a new entry to this indexed class.
     * 
     * @param meta is the handle to be added.
     */
    void addEntry(UserClassMeta meta)
    {
        Location[] nodes = new Location[entries.length + 1];
        System.arraycopy(entries, 0, nodes, 1, entries.length);
        nodes[0] = meta;
        entries = nodes;
        if (meta.isDetachable())
        {
            // Whether the page exists follows the newest meta. A page is allocated when it is
            // detachable and released when it is not.
            if (pageId == 0) loadPage();
        }
        else if (pageId != 0) unloadPage();
    }

    /**
     * Returns the number of objects in the class.
     */
    public long getCount()
    {
        return count;
    }

    /**
     * Called when an object of this class is inserted.
     */
    public void onInsert(Location node, PackedBuffer buf, int context)
    {
        markDirty();
        count++;
        // Only classes with a tree page track objects there; the count is kept either way.
        if (pageId > 0) getPage().insert(node);
        // Kind 1 adds the record's keys and kind 2 removes them.
        if (allFields != null) allFields.indexRecord(node.getPosition(), buf, context, 1);
    }

    /**
     * Called when an object of this class is deleted.
     */
    public void onDelete(Location node, PackedBuffer buf, int context)
    {
        markDirty();
        count--;
        if (pageId > 0) getPage().remove(node);
        if (allFields != null) allFields.indexRecord(node.getPosition(), buf, context, 2);
    }

    /**
     * Called when an objects is updated.
     */
    public void onUpdate(Location node, PackedBuffer oldBuf, int oldContext, PackedBuffer newBuf, int newContext)
    {
        if (allFields != null)
        {
            long uid = node.getPosition();
            // The old record's keys are removed before the new ones are added.
            allFields.indexRecord(uid, oldBuf, oldContext, 2);
            allFields.indexRecord(uid, newBuf, newContext, 1);
        }
    }

    private void markDirty()
    {
        if (!dirty)
        {
            // Only the first change since the last write marks the parent page.
            index.markDirty();
            dirty = true;
        }
    }

    /**
     * Writes the count to the class index if it has changed.
     */
    public void flush()
    {
        if (dirty)
        {
            // Writes in place at the slot given by position, which must come from writeHeader or
            // from loading.
            index.writeClassPointer(position, count);
            dirty = false;
        }
    }

    /**
     *  Indicates if this class has a page.
     */
    public boolean hasPage()
    {
        return pageId != 0;
    }

    /**
     * Returns the page of the class.
     */
    public TreeNode getPage()
    {
        // A cached page reporting a negative page number is fetched again by pageId.
        if (page == null || page.getPageNumber() < 0)
        {
            if (pageId == 0) return null;
            page = (TreeNode) index.getPageFile().getCachedPage(pageId);
        }
        return page;
    }

    void loadPage()
    {
        page = (TreeNode) index.getPageFile().getPage(6);
        pageId = page.getPageNumber();
    }

    void unloadPage()
    {
        TreeNode page = getPage();
        if (page == null) return;
        index.getPageFile().releasePage(page);
        pageId = 0;
        this.page = null;
    }
    
    /**
     * Merges a class metadata (UserClassMeta handle) into this indexed class information. 
     * 
     * @param s is the class metadata that has registered in the storage.
     */
    public void addFields(UserClassMeta s)
    {
        ownFields = CompositeIndex.build(new ArrayList(Arrays.asList(s.getIndexes())), s, ownFields, this);
        // Only this class's allFields is recomputed here.
        computeFields();
    }

    /**
     * Returns the super-class of this class.
     */
    public IndexedClass getSuper()
    {
        // A missing superclass is not cached and is looked up again on each call.
        if (superClass == null) superClass = index.findClassByName(getSuperName());
        return superClass;
    }

    /**
     * Returns the sub-classes of this class.
     */
    public IndexedClass[] getSubClasses()
    {
        if (subClasses == null)
        {
            ArrayList a = new ArrayList(4);
            IndexedClass[] array = index.getClasses();
            for (int i = array.length; i-- > 0;)
            {
                // Includes indirect subclasses, because the whole superclass chain of each class
                // is walked.
                if (isSubclassOf(array[i])) a.add(array[i]);
            }
            subClasses = (IndexedClass[]) a.toArray(new IndexedClass[a.size()]);
        }
        return subClasses;
    }

    /**
     * Indicates if the specified class is a sub-class of this class.
     */
    private boolean isSubclassOf(IndexedClass scn)
    {
        for (;;)
        {
            String superName = scn.getSuperName();
            // A class is never its own subclass, because the walk starts from its superclass.
            if (superName == null || superName.length() == 0) return false;
            scn = index.findClassByName(superName);
            if (scn == null) return false;
            if (scn == this) return true;
        }
    }

    /**
     * Clears the cached values for this class for future re-computation. 
     */
    void clearCache()
    {
        superClass = null;
        subClasses = null;
    }

    /**
     * Write this indexed class information to disk.
     * 
     * @param buf is the buffer to be used for writing.
     */
    void write(PackedBuffer buf)
    {
        // Field order must match read().
        buf.writeByte(1);
        buf.writeString(name);
        buf.writeString(superName);
        buf.writePackedInt(pageId);
        buf.writeBoolean(deleted);
        buf.writeReferences(entries);
        if (ownFields != null) ownFields.write(buf);
        else buf.writeByte(8);
        for (int j = 0; j < 4; j++) buf.writePackedInt(0);
    }

    /**
     * Read this indexed class information from disk.
     * 
     * @param buf is the buffer to be used for reading.
     */
    void read(PackedBuffer buf)
    {
        buf.readByte();
        name = buf.readString();
        superName = buf.readString();
        pageId = buf.readPackedInt();
        deleted = buf.readBoolean();
        entries = buf.readReferences();
        ownFields = (CompositeIndex) IndexNode.readNode(buf, this);
        // Must stay in step with the four packed zeros that write() appends.
        buf.advance(4);
    }

    /**
     * Rebuilds the page of this class from the given set.
     */
    public void purge(SortedIdSet root, ObjectSession cache) throws InterruptedException
    {
        // Held for the whole rebuild. wait(1) briefly releases the monitor so other threads can
        // use the cache.
        synchronized (cache)
        {
            // Clear page records
            
            try
            {
                // A failure while releasing the old page does not stop the rebuild.
                unloadPage();
            }
            catch (RuntimeException e)
            {
                // ignored
            }
            loadPage();
            TreeNode page = this.page;

            // Fill the page with objects from the given set
            
            index.prepareForUpdate();
            SortedCursor object = root.cursor();
            for (int j = 0; object.next() > 0; j++)
            {
                page.insert((Location) object);
                // Runs at j = 0, 1000, 2000, and so on. After the flush the page is re-read
                // through getPage, because the cached one may no longer be valid.
                if (j % 1000 == 0)
                {
                    cache.getStorage2().flush(null);
                    cache.wait(1);
                    page = getPage();
                }
            }

            cache.getStorage2().flush(null);
        }
    }

    /**
     * Returns the number of own fields that match the given field.
     */
    public int replaceField(String field)
    {
        if (ownFields != null) return ownFields.countMatches(field, this);
        return 0;
    }

    /**
     * Called when an index entry is updated.
     */
    public void onIndexUpdate(long position, PackedBuffer buf, int offset)
    {
        if (allFields != null) allFields.indexRecord(position, buf, offset, 3);
    }

    void setFieldValue(String field)
    {
        if (ownFields != null) ownFields.clearCache(field);
    }

    void replaceEntry(Location newHandle)
    {
        entries[0] = newHandle;
    }

    void rename(String newName, BlockManager blocks)
    {
        HandleRegistry storage = index.getStorage();
        PackedBuffer buf = new PackedBuffer(1024);
        this.name = newName;
        for (int i = entries.length; i-- > 0;)
        {
            Location loc = entries[i];
            int handle = (int) loc.getPosition();
            // Meta handles are the entry position shifted left by four, the inverse of
            // ClassIndex.findClassById.
            UserClassMeta ch = (UserClassMeta) storage.getHandleById(handle << 4);
            ch.setClassName(newName);
            ch.writeMeta(buf, null);
            // Puts the entry's handle into bytes 2 to 5 of the rewritten meta.
            PackedBuffer.putInt(buf.bytes, 2, handle);
            int size = buf.position;
            // Resetting after taking the size lets the next entry reuse the buffer from the start.
            buf.position = 0;
            blocks.updateExistingObject(loc, buf, size);
        }
    }
}
