package com.fenvedex.cache;

import com.fenvedex.jdo.ManagedSysClass;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.field.collection.ManagedCollectionType;

/**
 * Cache entry of an unmanaged object, which can be replaced in the cache by a
 * managed wrapper of that object.
 *
 */
public final class UnmanagedEntry extends CacheEntry {

    /**
     * Class info of this entry.
     */
    private ObjectType metadata;

    /**
     * Managed wrapper of the object (this entry itself as a marker until created).
     */
    private Object managedClass;

    /**
     * Reset the given object through the meta-data of this entry.
     *
     */
    void unpin(Object obj) {
        metadata.resetValue(obj);
    }

    /**
     * Set the meta-data of the unmanaged object of this entry.
     *
     * @param metadata the meta-data of the unmanaged object of this entry.
     */
    public void setMetaData(ObjectType metadata) {
        this.metadata = metadata;
    }

    /**
     * Return the meta-data of the unmanaged object of this entry.
     *
     * @return the meta-data of the unmanaged object of this entry.
     */
    public ObjectType getMetaData() {
        return metadata;
    }

    /**
     * Pre-check a modification of the associated object (the field index is ignored).
     *
     * @see com.fenvedex.cache.CacheEntry#markFieldDirty(int)
     */
    public void markFieldDirty(int index) {
        // Any change counts as a change to the whole object, so the index is not used.
        owner.preModify(this);
    }

    /**
     * Mark entry as unmanaged.
     *
     */
    public void markUnmanaged() {
        // managedClass is null when no wrapper is wanted, this when a wrapper is wanted but not
        // yet created, and otherwise the created wrapper.
        this.managedClass = this; // Just define non-null.
    }

    /**
     * Get reference to wrapped instance. Wraps it if needed.
     *
     */
    public ManagedSysClass newManagedProxy() {
        if (this.managedClass == null) {
            return null;
        }
        if (this.managedClass == this) { // created on first need...
            // This cast requires the metadata of a marked entry to be a ManagedCollectionType.
            this.managedClass = ((ManagedCollectionType)metadata).wrapCollection(getObject());
        }
        return(ManagedSysClass)this.managedClass;
    }

    /**
     * Replace the object of this entry in the cache by its managed wrapper, if one
     * was created.
     *
     * @return <CODE>true</CODE> if the object was replaced.
     */
    public boolean removeFromCache() {
        if (this.managedClass != this && this.managedClass != null) {
            // The entry is removed and re-added under the table lock, because its slot follows the
            // identity hash of the object it holds.
            EntryTable table = ObjectSession.identityMap;
            synchronized (table) {
                table.remove(this);
                setObject(this.managedClass);
                table.put(this);
            }
            // managedClass is null afterwards, so a later newManagedProxy returns null.
            this.managedClass = null;
            return true;
        }
        return false;
    }

}
