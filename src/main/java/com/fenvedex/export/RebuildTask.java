/*
 * Rebuilds the indexes chosen by class and field name. execute logs the scope and asks the session
 * for a count of matching indexes, returning at once when there are none. Otherwise it scans every
 * storage page under the database monitor, and record-block pages hand their objects back to the
 * session through collectObjects. Every 100 pages it logs progress, flushes caches and briefly
 * yields the monitor. renameIndex runs only after the scan finishes.
 */
package com.fenvedex.export;

import com.fenvedex.index.ObjectSession;
import com.fenvedex.index.page.PageBlock;
import com.fenvedex.storage.Page;
import com.fenvedex.storage.PageFile;
import com.fenvedex.storage.RecordCursor;

/**
 * This is a task that rebuilds database indexes.
 */
public final class RebuildTask extends Task {

    protected ObjectSession database;
    /**
     * A null className selects every index; a null fieldName with a class selects all of that
     * class's indexes.
     */
    private String className, fieldName;
    
    
    /**
     * Creates a new Index Builder task.
     */
    public RebuildTask(ObjectSession database, String className, String fieldName) {
        this.database = database;
        this.className = className;
        this.fieldName = fieldName;
    }
    
    /**
     * The task's implementation.
     */
    public void execute() throws Throwable {
        if (className==null) {
            logMessage("Rebuilding all database indexes");
        } else if (fieldName==null) {
            logMessage("Rebuilding indexes of class " + className);
        } else {
            logMessage("Rebuilding index of field " + className + "." + fieldName);
        }
        int rebuildCount = database.getIndexCount(className, fieldName);
        // Picks the plural form from the count: 1 gives "1 index were", 3 gives "3 indexes were".
        logMessage(rebuildCount + " index" + (rebuildCount!=1 ? "es" : "") + " were found and cleared");
        if (rebuildCount==0)
            return; //--  Safe exit, nothing to do.
        PageFile storage = database.getStorage2();
        RecordCursor cursor = new RecordCursor(storage);
        int totalPageCount = storage.getPageCount();
        logMessage("Starting rebuilding indexes");
        int index = 0;
        Page page;
        //--  Synchronized on the database object
        synchronized (database) {
            while ((page=cursor.next())!=null) {
                checkpoint();
                int pageType = page.getPageType();
                //--  Page types 8 and 9 are record blocks
                if (pageType == 8 || pageType == 9)
                     ((PageBlock)page).collectObjects(database);
                if (++index % 100 == 0) {
                    // Uses the page number, so page 500 of 2000 reports 25%.
                    int percentage = (page.getPageNumber()*100) / totalPageCount;
                    logProgress("Rebuilding indexes - " + percentage + "% completed");
                    // Caches are flushed before the monitor is released, every hundredth page.
                    database.flushCaches();
                    database.wait(1); //-- Give a chance for other threads to do some work
                }
            }
        }
        // Called only once the whole page scan has completed.
        database.renameIndex(className, fieldName);
        logProgress("Rebuilding indexes completed");
    }
    
    /**
     * Gets the task description.
     */
    public String toString() {
        return "Index Builder";
    }
    
}
