package com.fenvedex.index;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.result.ResultIterator;
import com.fenvedex.index.journal.JournalWriter;
import com.fenvedex.index.journal.NamedEntryList;
import com.fenvedex.index.journal.StringLog;
import com.fenvedex.io.Locatable;
import com.fenvedex.io.LocatedRecord;
import com.fenvedex.jdo.QueryImpl;
import com.fenvedex.jdo.ToolThread;
import com.fenvedex.meta.HandleRegistry;

import java.io.IOException;
import java.util.Collection;

/**
 * Interface to the index engine.
 */
public interface IndexService
{
    /**
     * Returns the page size of this database.
     */
    public int getPageSize();
    
    /**
     * Sets the mode of the index engine.
     */
    public void setMode(int mode);

    /**
     * Returns the name of the database.
     */
    public String getDatabaseName();

    /**
     * Requests the index engine to commit the indexes.
     */
    public void commit();

    /**
     * Is this a read-only database?
     */
    public boolean isReadOnly();

    /**
     * Returns the handle registry for this index engine.
     */
    public HandleRegistry getStorage();

    /**
     * Returns the class node for a given class handle.
     */
    public LocatedRecord getNodeAt(int handle, LocatedRecord node);

    /**
     * Returns the class node for a given class name.
     */
    public LocatedRecord getNodeByName(String className, LocatedRecord node);

    /**
     * Returns the class handle for a given name.
     */
    public int getIdByName(String s);

    /**
     * Adds a long key associated with an object.
     */
    public LocatedRecord addLongKey(long key, int handle, Object object, LocatedRecord n);

    /**
     * Adds a string key associated with an object.
     */
    public LocatedRecord addStringKey(String s, int fieldId, Object value, LocatedRecord n);

    /**
     * Adds a reference key associated with an object.
     */
    public LocatedRecord addRefKey(Locatable object, int handle, Object value, LocatedRecord n);

    /**
     * Updates an index entry.
     */
    public void updateIndexEntry(StringLog cls, JournalWriter handle, NamedEntryList field,
            Object object);

    /**
     * Opens an iterator for a given class name.
     */
    public ResultIterator openQuery(String className, boolean exact);

    /**
     * Finds all the objects of a given class.
     */
    public Collection findAll(ObjectSession cache, QueryImpl query, Object extent);

    /**
     * Finds the objects that match the given index entry.
     */
    public Collection findMatching(ObjectSession cache, QueryImpl query, Object obj0,
            StringLog cls, JournalWriter handle, NamedEntryList field);

    /**
     * Removes a long key.
     */
    public void removeLongKey(long key, int handle, Object object);

    /**
     * Removes an int key.
     */
    public void removeIntKey(int key, Object value);

    /**
     * Removes a key.
     */
    public void removeKey(long uid);

    public void clearAll();

    /**
     * Sets the object associated with a key.
     */
    public void setKeyValue(long uid, Object object);

    public void addKeys(long[] keys, int handle, Object value);

    /**
     * Removes a value from all entries.
     */
    public void removeValue(Object object);

    public boolean updateName(String s, boolean isClass, Object value);

    public void removeName(String name, Object value);

    public ToolThread startTool(String uid, String[] objects);

    public void backup(String uid) throws IOException;
    
    public String[] getKeyNames();

    public String[] getIndexNames();    

    public CounterState getStatistics();
}
