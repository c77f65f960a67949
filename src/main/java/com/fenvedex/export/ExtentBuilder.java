package com.fenvedex.export;

import com.fenvedex.index.ObjectSession;
import com.fenvedex.index.page.PageBlock;
import com.fenvedex.storage.Page;
import com.fenvedex.storage.PageFile;
import com.fenvedex.storage.RecordCursor;
import com.fenvedex.collections.IntHashTable;
import com.fenvedex.io.merge.ObjectIdSet;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.meta.UserClassMeta;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Extent Builder implementation.
 * 
 */
public final class ExtentBuilder extends Task {

    /** The database */
    protected ObjectSession database;

    /** The database catalog */
    protected HandleRegistry catalog;

    /**
     * Selected class or null for all classes.
     */
    private String className;

    /**
     * The collected extents objects hashed by class name.
     */
    private HashMap extentsByName = new HashMap(41, (float) 0.5);

    /**
     * The objects IDs hashed by handle IDs.
     */
    private IntHashTable objectIds = new IntHashTable(101, (float) 0.5);

    /**
     * Creates extent builder.
     * @param database The database
     * @param className The class name
     */
    public ExtentBuilder(ObjectSession database, String className) {
        this.database = database;
        // The catalog resolves handle IDs to class metadata in addObject.
        this.catalog = database.getStorage();
        this.className = className;
    }

    /**
     * Scans segments and collects extents.
     * @throws Throwable Thrown on scan failures or on user task cancelation
     */
    public void execute() throws Throwable {

        if (className == null) {
            logMessage("Rebuilding extents of all classes");
        } else {
            logMessage("Rebuilding extent of " + className);
        }

        /* scan all pages of the database */
        PageFile storage = database.getStorage2();
        RecordCursor segs = new RecordCursor(storage);
        Page page;
        int totalPages = storage.getPageCount();
        int totalComplete = 0;
        logMessage("Starting scanning the database");
        while ((page = segs.next()) != null) {

            /* check for cancel */
            checkpoint();

            /* handle segment */
            int pageType = page.getPageType();
            // Only pages of type 8 or 9 are cast to PageBlock and scanned; every other page type
            // is skipped.
            if (pageType == 8 || pageType == 9) {
                PageBlock segment = (PageBlock) page;
                segment.collectIds(this);
            }

            /* inform user on handled segment every 100 segments */
            if (++totalComplete % 100 == 0) {
                // The percentage comes from the page number, not from the count, so page 250 of
                // 1000 gives "25".
                String percentCompleted = String.valueOf(page.getPageNumber() * 100 / totalPages);
                logProgress("Database scanning  - " + percentCompleted + "% completed");
            }
        }
        logProgress("Database scanning completed");

        /* rebuild the collected extents */
        flushExtents();

        logMessage("Rebuilding completed");
    }

    /**
     * Adds object to extents.
     * @param handleId The handle ID
     * @param objectId The object ID
     * @param flag Object flag
     */
    public void addObject(int handleId, long objectId, int flag) {
        // objectIds caches, per handle, either the class's set or a "" marker.
        Object obj = objectIds.get(handleId);
        if (!(obj instanceof ObjectIdSet)) {
            // A non-null entry that is not a set is the "" marker, so the object is ignored.
            if (obj != null) return;

            /* get the extent of the handle's class */
            UserClassMeta meta = (UserClassMeta) catalog.getHandleById(handleId);
            String className = meta.getClassName2();
            obj = extentsByName.get(className);
            if (obj == null) {
                // A "" marker for a non-detachable class or one not selected lets later handles of
                // that class skip the catalog lookup.
                if (! meta.isDetachable() || ((this.className != null) && ! this.className.equals(className))) {
                    obj = "";
                } else {
                    obj = new ObjectIdSet(true, true);
                }
                // Sets are stored by class name, so several handles of one class share one extent.
                extentsByName.put(className, obj);
            }
            objectIds.put(handleId, obj);
            if (!(obj instanceof ObjectIdSet)) return;
        }
        ((ObjectIdSet) obj).addEntry(objectId, flag);
    }

    /**
     * Makes sure all found in storage objects exist in repaired indices.
     */
    private void flushExtents() throws InterruptedException {
        for (Iterator i = extentsByName.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String className = (String) entry.getKey();
            Object value = entry.getValue();
            // Only collected sets are purged; classes marked with "" are left untouched.
            if (value instanceof ObjectIdSet) {
                database.getCatalog().findClassByName(className).purge((ObjectIdSet) value, database);
                logMessage(" + " + className);
            }
        }
    }

    /**
     * @return "Extent Builder"
     */
    public String toString() {
        return "Extent Builder";
    }
}
