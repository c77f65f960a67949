/*
 * Keeps the directory of persistent classes on one page, indexed in memory by class name and by
 * the ID of each registered class-metadata entry. loadUsedBytes parses the page into IndexedClass
 * records and only then resolves inheritance, since superclass lookup goes by name through the
 * filled map. Mutators call prepareForUpdate first, which sets the structural dirty flag and drops
 * cached links. writeHeader then either rewrites the whole page or, with no structural change,
 * lets each class flush only its object count into its fixed slot.
 */
package com.fenvedex.index;

import com.fenvedex.export.Task;
import com.fenvedex.export.XmlWriter;
import com.fenvedex.index.page.BlockManager;
import com.fenvedex.scan.TreeNode;
import com.fenvedex.storage.BlockPage;
import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.collections.IntHashTable;
import com.fenvedex.io.merge.SortedIdSet;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An index page that contains one record for each persistent class in the
 * database. The classes are also kept in hash maps allowing finding them by
 * name and by handle.
 */
public final class ClassIndex extends BlockPage
{
    private final static int OLD_HEADER_SIZE = 29;
    private final static int HEADER_SIZE = 32;

    private HandleRegistry storage;
    /**
     * Starts at 65 after format and is restored from the page on load; assignIds hands out values
     * from here upward.
     */
    private int            nextId;          // next class ID to be assigned
    private HashMap        classesByName;   // map from class name to class
    private IntHashTable   classesById;     // map from handle to class
    private IndexedClass[] classArray;
    /**
     * Set when class records themselves change, so writeHeader must rewrite every record rather
     * than only per-class counts.
     */
    private boolean        dirty2;          // indicates structural changes

    /**
     * Initializes this page after it was allocated.
     */
    @Override
    public void format()
    {
        super.format();
        nextId = 65;
        classesByName = new HashMap(41, 0.5f);
        classesById = new IntHashTable(41, 0.5f);
        dirty2 = true;
    }

    public void setStorage(HandleRegistry storage)
    {
        this.storage = storage;
    }

    public HandleRegistry getStorage()
    {
        return storage;
    }

    /**
     * Called to read the content of the page.
     */
    @Override
    public void loadUsedBytes()
    {
        super.loadUsedBytes();

        PackedBuffer buf = pageFile.stats.wrap(readBytes2(), 0);
        // A zero second byte marks the older layout, which has one byte before nextId instead of
        // four; readClassPointer picks its header size from the same byte.
        if (bytes[1] == 0) buf.position++;
        else buf.position += 4;
        nextId = buf.readInt();

        int classes = buf.readInt();
        int fields = buf.readInt();
        // Skips the table of per-class counts, eight bytes per class; each IndexedClass reads its
        // own count through readClassPointer.
        buf.advance(8 * classes);
        classesByName = new HashMap(2 * classes + 7, 0.5f);
        classesById = new IntHashTable(2 * fields + 7, 0.5f);
        classArray = new IndexedClass[classes];
        for (int i = 0; i < classes; i++)
        {
            IndexedClass scn;
            classArray[i] = scn = new IndexedClass(this, i, buf);
            classesByName.put(scn.getName(), scn);
            Location[] nodes = scn.getEntries();
            for (int j = nodes.length; j-- > 0;)
            {
                classesById.put((int) nodes[j].getPosition(), scn);
            }
        }
        // Runs only after every class is in classesByName, because resolving inherited fields
        // looks up superclasses by name.
        for (int i = 0; i < classes; i++) classArray[i].resolveInherited();
        // Dropped so getClasses rebuilds the array from the map.
        classArray = null;
        dirty2 = false;
    }

    /**
     * Called to write the content of the page.
     */
    @Override
    public void writeHeader()
    {
        IndexedClass[] array = getClasses();
        int classes = array.length;

        if (dirty2)
        {
            // Cleared before writing, so a later change sets it again and forces another full
            // rewrite.
            dirty2 = false;

            int size = 512;
            PackedBuffer buf = pageFile.stats.wrap(new byte[size], 0);

            buf.writeInt(0);
            // Marks the newer header layout, which readClassPointer and writeClassPointer use to
            // choose the 32-byte offset.
            bytes[1] = 1;
            buf.writeInt(nextId);
            buf.writeInt(classes);
            buf.writeInt(classesById.size());
            for (int i = 0; i < classes; i++)
            {
                buf.writeLong(array[i].getCount());
                // Gives each class its slot index and clears its count-dirty flag, so later flush
                // calls write to the slot written just above.
                array[i].setPosition(i);
            }

            for (int i = 0; i < classes; i++) array[i].write(buf);
            // Eight zero packed ints end the record area.
            for (int i = 0; i < 8; i++) buf.writePackedInt(0);
            writeBytes(buf.bytes, 0, buf.position);
        }
        else
        {
            // No structural change, so only changed counts are patched in place.
            for (int i = 0; i < classes; i++) array[i].flush();
        }
        super.writeHeader();
    }
    
    public IndexedClass findClassByName(String className)
    {
        return (IndexedClass) classesByName.get(className);
    }

    public IndexedClass findClassById(int handle)
    {
        if (!HandleRegistry.isDynamicId(handle)) return null;
        // Only handles with a zero low nibble name a class; for example, 0x410 passes and is
        // looked up as 0x41.
        if ((handle & 0xF) != 0) return null;
        return (IndexedClass) classesById.get(handle >> 4);
    }

    public int getFieldPage(int dti)
    {
        // Unlike findClassById, the argument is used as the key directly, with no shift.
        IndexedClass cls = (IndexedClass) classesById.get(dti);
        if (cls == null) return 0;
        return cls.getFieldPage(dti);
    }

    IndexedClass[] getClasses()
    {
        if (classArray == null)
        {
            // Cached until prepareForUpdate or loadUsedBytes clears it; the order follows HashMap
            // iteration, and writeHeader assigns slot positions from it.
            classArray = (IndexedClass[]) classesByName.values().toArray(new IndexedClass[classesByName.size()]);
        }
        return classArray;
    }

    long readClassPointer(int position)
    {
        // Counts follow the header at eight bytes each, so with the new layout position 3 sits at
        // 32 + 24 = 56.
        int h = bytes[1] == 0 ? OLD_HEADER_SIZE : HEADER_SIZE;
        return readLong2(h + (position << 3));
    }

    void writeClassPointer(int position, long count)
    {
        int h = bytes[1] == 0 ? OLD_HEADER_SIZE : HEADER_SIZE;
        writeLong2(h + (position << 3), count);
    }

    /**
     * Assigns IDs for the objects that have no position only.
     * 
     * @param list is the list of locations.
     * @param from is the first location to be assigned.
     * @param to is the first location not to be assigned.
     */
    public void assignIds(Location[] list, int from, int to)
    {
        for (int i = from; i < to; i++)
        {
            Location loc = list[i];
            // Only entries still at position 0 get an ID; those already placed keep theirs.
            if (loc.getPosition() == 0)
            {
                if (loc instanceof ObjectType)
                    ((ObjectType) loc).setTypeCode(nextId++);
                else loc.setPosition(nextId++);
                // Each newly numbered entry has its size reset to zero.
                loc.setSize(0);
            }
        }
    }

    public void registerObject(Location registeredObject, byte[] buf, int context)
    {
        // Must precede the change so the page is marked dirty and cached superclass and subclass
        // links are cleared.
        prepareForUpdate();
        UserClassMeta handle = storage.registerEntry(registeredObject, buf, context);

        String className = handle.getClassName2();
        IndexedClass scn = (IndexedClass) classesByName.get(className);
        if (scn == null)
        {
            scn = new IndexedClass(this, handle);
            classesByName.put(className, scn);
        }
        else
        {
            scn.addEntry(handle);
        }
        // Each metadata version maps to the same IndexedClass, so any of its type codes finds the
        // class.
        classesById.put(handle.getTypeCode(), scn);
        UserClassMeta sh = handle.getSuperMeta();
        // A missing superclass is stored as an empty name by setSuperName.
        scn.setSuperName(sh != null ? sh.getClassName2() : null);
        scn.addFields(handle);
    }

    public void prepareForUpdate()
    {
        // Only the first change after a write does the work; later calls return at once until
        // writeHeader clears the flag.
        if (!dirty2)
        {
            markDirty();
            dirty2 = true;
            IndexedClass[] array = getClasses();
            for (int i = array.length; i-- > 0;) array[i].clearCache();
            classArray = null;
        }
    }

    public void findRoots(SortedIdSet roots, ObjectSession cache, Task state) throws IOException,
            InterruptedException
    {
        state.logMessage("Starting looking for roots");
        IndexedClass[] array = getClasses();
        for (int i = 0; i < array.length; i++)
        {
            TreeNode page = array[i].getPage();
            // Classes without a page add no roots, but a progress message is still logged for each
            // class.
            if (page != null) page.collectRoots(roots, cache, state);
            String s = new StringBuffer().append("Looking for roots: ")
                    .append(roots.size()).append(" found").toString();
            state.logProgress(s);
        }
    }

    public int updateFieldRefs(String className, String fieldName)
    {
        int c = 0;
        IndexedClass[] array = getClasses();
        for (int i = 0; i < array.length; i++)
        {
            IndexedClass scn = array[i];
            // A null className selects every class; the matches are summed over them.
            if (className == null || className.equals(scn.getName()))
                c += array[i].replaceField(fieldName);
        }
        // The page is rewritten only if at least one field matched.
        if (c > 0)
        {
            dirty2 = true;
            markDirty();
        }
        return c;
    }

    public void setFieldValues(String fieldName, String value)
    {
        IndexedClass[] array = getClasses();
        for (int i = 0; i < array.length; i++)
        {
            IndexedClass scn = array[i];
            // The argument is compared with class names; null selects every class, and the page is
            // always marked dirty afterwards.
            if (fieldName == null || fieldName.equals(scn.getName()))
                array[i].setFieldValue(value);
        }
        dirty2 = true;
        markDirty();
    }

    public void saveEntries(XmlWriter writer)
    {
        IndexedClass[] array = getClasses();
        for (int i = 0; i < array.length; i++)
        {
            IndexedClass scn = array[i];
            // Classes with no stored objects are left out of the export.
            if (scn.getCount() > 0)
            {
                UserClassMeta ch = (UserClassMeta) storage.getHandleForName(scn.getName(), true);
                ch.describe(writer, scn.isDeleted());
            }
        }
    }

    public String[] getActiveNames()
    {
        ArrayList a = new ArrayList(classesByName.size());
        Iterator iterator = classesByName.values().iterator();
        while (iterator.hasNext())
        {
            IndexedClass scn = (IndexedClass) iterator.next();
            if (!scn.isDeleted()) a.add(scn.getName());
        }
        return (String[]) a.toArray(new String[a.size()]);
    }

    public void markDeleted(String liveClass)
    {
        // Called even when the name is unknown, so the page is marked dirty in that case too.
        prepareForUpdate();
        IndexedClass scn = (IndexedClass) classesByName.get(liveClass);
        if (scn != null) scn.setDeleted(true);
    }

    public void updateEntry(Location registeredObject, byte[] buf, int context)
    {
        prepareForUpdate();
        UserClassMeta handle = storage.registerEntry(registeredObject, buf, context);
        // The class is found by the new metadata's type code, and the first entry is replaced with
        // that metadata.
        IndexedClass scn = (IndexedClass) classesById.get(handle.getTypeCode());
        scn.replaceEntry(handle);
    }

    public void renameClass(String oldName, String newName, BlockManager blocks)
    {
        prepareForUpdate();
        IndexedClass scn = (IndexedClass) classesByName.get(oldName);
        if (scn != null)
        {
            // Rewrites each stored metadata entry under the new name before the map key moves.
            scn.rename(newName, blocks);
            classesByName.remove(oldName);
            classesByName.put(newName, scn);
        }
        // Runs whether or not a class with the old name existed.
        storage.clearAll();
    }

}
