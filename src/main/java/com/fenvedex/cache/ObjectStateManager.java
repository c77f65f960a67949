package com.fenvedex.cache;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.ManagedSysClass;
import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;

import java.lang.reflect.Field;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * JDO StateManager of an enhanced persistence capable object. Reads and writes the field
 * data of the object and tracks which fields are loaded and which are dirty.
 */
public final class ObjectStateManager extends CacheEntry implements StateManager {

    /**
     * Class info of this manager.
     */
    private UserClassMeta classInfo;

    /**
     * Serialized field state.
     */
    private byte[] stateBytes;

    /**
     * Bit mask where each of the 64 (index of) bits specifies whether the field with the
     * corresponding index is already loaded or not.
     */
    private long loadedFlags;

    /**
     * Bit mask where each of the 64 (index of) bits specifies whether the field with the
     * corresponding index is dirty or not.
     */
    private long dirtyFlags;

    /**
     * Initialize this manager and attach it to the given persistence capable instance.
     *
     */
    public void initWithObject(Object proxy, long oid, int state, ObjectSession owner, ObjectType classInfo) {
        // The flags are set before the object is attached, so any callback during attachment sees
        // them. A mask of -1 treats the first 64 fields as loaded, and makes all of them dirty
        // only in STATE_PERSISTENT_DIRTY.
        super.initWithObject(proxy, oid, state, owner, classInfo);
        loadedFlags = -1L;
        dirtyFlags = (state == STATE_PERSISTENT_DIRTY) ? -1L : 0L;
        PersistenceCapable pc = (PersistenceCapable)proxy;
        // The manager is attached first because jdoReplaceFlags calls back into the attached
        // manager through replacingFlags.
        pc.jdoReplaceStateManager(this);
        pc.jdoReplaceFlags();
    }

    /**
     * Reset the field flags: loaded fields from the class info, no dirty fields.
     *
     */
    public void resetFlags() {
        // The loaded mask comes from the class info rather than -1, so the fields left out of it
        // are loaded on first access.
        loadedFlags = classInfo.getLoadedMask();
        dirtyFlags = 0L;
    }

    /**
     * Return the class info of this manager.
     */
    public ObjectType getMetaData() {
        return classInfo;
    }

    /**
     * Set the class info of this manager.
     */
    public void setMetaData(ObjectType fmeta) {
        classInfo = (UserClassMeta)fmeta;
    }

    /**
     * Copy the field values into the given object and clear the state of this manager.
     *
     */
    void unpin(Object obj) {
        // The serialized state is dropped before the copy, so no replacingXxx call made during the
        // copy can read from it.
        this.stateBytes = null;
        classInfo.copyFieldsInto(this, (PersistenceCapable)obj);
        // Both masks are zeroed, so every tracked field reads as neither loaded nor dirty
        // afterwards.
        this.loadedFlags = 0L;
        this.dirtyFlags = 0L;
    }

    /**
     * Release the serialized field state.
     *
     */
    void onEvict() {
        // Only the bytes are released. The loaded and dirty masks keep their values.
        stateBytes = null;
    }

    /**
     * Mark the object transient and detach it from this manager.
     */
    public void onCommit() {
        Object proxy = getObject();
        if (proxy != null) {
            PersistenceCapable pc = (PersistenceCapable)proxy;
            // The state changes before the flags are refreshed, and the manager is detached last,
            // because jdoReplaceFlags still calls back into this manager.
            this.state = STATE_TRANSIENT;
            pc.jdoReplaceFlags();
            pc.jdoReplaceStateManager(null);
        }
    }

    /**
     * Set the serialized field state.
     *
     * @param sb new serialized state.
     */
    public void setStateBytes(byte[] sb) {
        stateBytes = sb;
    }

    /**
     * Return the serialized field state.
     *
     */
    public byte[] getStateBytes() {
        return stateBytes;
    }

    /**
     * Test whether the field with the given index is dirty in this manager.
     *
     * @param index field index.
     * @return <CODE>true</CODE> if and only if the field is dirty in this manager.
     */
    public boolean isFieldDirty(int index) {
        // The index must be 0..63. Java uses only the low six bits of a long shift count, so 64
        // would test bit 0.
        return ((dirtyFlags & (1L << index)) != 0L);
    }
    
    /**
     * Update state of this manager.
     *
     * @param state new state value.
     */
    public void setState(int state) {
        super.setState(state);
        Object proxy = getObject();
        // Flags are refreshed only while the entry still holds its object.
        if (proxy != null) {
            ((PersistenceCapable)proxy).jdoReplaceFlags();
        }
    }

    /**
     * Return the JDO flags for the given persistence-capable object.
     *
     * @return the JDO flags.
     */
    public byte replacingFlags(PersistenceCapable pc) {
        return getFlushOrder();
    }

    /**
     * We do not replace instances state manager.
     *
     * @return sm
     */
    public StateManager replacingStateManager(PersistenceCapable pc, StateManager sm) {
        // Returning the offered manager unchanged lets jdoReplaceStateManager(null) in onCommit
        // detach the object.
        return sm;
    }

    /**
     * Return the associated PersistenceManager.
     *
     * @return the associated PersistenceManager.
     */
    public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
        return owner.getPmImpl();
    }

    /**
     * Make sure the requested field is loaded in this manager.
     *
     * @param pers the associated persistent object.
     * @param index the requested field index.
     * @return always <CODE>true</CODE>.
     */
    public boolean isLoaded(PersistenceCapable pers, int index) {
        // Loading runs under the persistence manager's lock, so it cannot interleave with other
        // session work on the same manager.
        synchronized (owner.getPmImpl()) {
            // New, clean, dirty and transient objects need no loading. Hollow and new-deleted
            // entries are reloaded first and then fall through to the per-field check. The
            // remaining states go straight to that check.
            switch (getState()) {
                case STATE_PERSISTENT_NEW:
                case STATE_PERSISTENT_CLEAN:
                case STATE_PERSISTENT_DIRTY:
                case STATE_TRANSIENT:
                    return true;
                case STATE_HOLLOW2:
                case STATE_PERSISTENT_NEW_DELETED:
                    owner.reloadEntry(this, false);
                    break;
                case STATE_DELETED2:
                case STATE_PERSISTENT_DELETED:
                    throw ErrorMgr.newUserException("Deleted object cannot be accessed", pers);
            }
            // Only fields 0..63 are tracked. A higher index loads nothing here and still returns
            // true.
            if (index <= 63 && ((loadedFlags >>> index) & 1L) == 0L) {
                try {
                    // The push and pop are paired in try/finally, so the session's value stack
                    // stays balanced when loading throws. The loaded bit is set only after a
                    // successful load.
                    owner.pushValue(pers);
                    loadField(pers, index);
                    loadedFlags |= 1L << index;
                } finally {
                    owner.popValue();
                }
            }
        }
        return true;
    }

    /**
     * Load field value from input buffer or from field state.
     *
     * @param pc enhanced object.
     * @param fieldNo field index.
     */
    public void loadField(PersistenceCapable pc, int fieldNo) {
        try {
            // A ClassCastException means the stored value does not fit the field. The retry reads
            // from neither source, so the field gets the default of its replacingXxx method
            // (false, 0 or null).
            pc.jdoReplaceField(fieldNo);
        } catch (ClassCastException ex) {
            // Retry without the input buffer and the serialized state
            byte[] sb = stateBytes;
            try {
                // The input buffer is cleared and is not restored afterwards. Only stateBytes is
                // put back.
                owner.inputBuffer = null;
                stateBytes = null;
                pc.jdoReplaceField(fieldNo);
            } finally {
                stateBytes = sb;
            }
        }
    }

    /**
     * Mark the field with the given name as dirty.
     *
	 * @see javax.jdo.spi.StateManager#makeDirty(javax.jdo.spi.PersistenceCapable, java.lang.String)
     */
    public void makeDirty(PersistenceCapable pc, String fieldName) {
        // An unknown field name (negative index) is ignored and marks nothing.
        int index = classInfo.indexOfField(fieldName);
        if (index >= 0) {
            markFieldDirty(index);
        }
    }

    /**
     * Return whether the requested field was modified in this manager.
     *
     * @param fieldName the name of the field to test for modification.
     * @return whether the requested field was modified in this manager.
     */
    public boolean isFieldModified(String fieldName) {
        int index = classInfo.indexOfField(fieldName);
        // Modification is reported only in STATE_PERSISTENT_TX. An unknown name returns false.
        if (state == STATE_PERSISTENT_TX && index >= 0) {
            if (index <= 63) {
                return isFieldDirty(index);
            } else {
                return true; // fields above 63 are not tracked
            }
        }
        return false;
    }

    /**
     * Pre-check a modification of the referenced persistent-capable object and mark
     * the field with the given index as dirty (a negative index marks all loaded fields).
     *
     * @param index the changed field index.
     */
    public void markFieldDirty(int index) {
        // Entries already in STATE_PERSISTENT_TX skip preModify and the lock.
        if (state == STATE_PERSISTENT_TX) {
            markFieldDirty2(index);
        } else {
            synchronized (owner.getPmImpl()) {
                try {
                    owner.preModify(this);
                } catch (RuntimeException ex) {
                    throw ErrorMgr.onError(ex);
                }
                // State is checked again as "preModify" can change it
                if (state == STATE_PERSISTENT_TX) {
                    // A negative index is not passed to isLoaded: a shift by -1 selects bit 63 and
                    // would load an unrelated field.
                    if (index >= 0) {
                        // The field is loaded before it is marked. Setting the loaded bit first
                        // would keep the stored value from ever being read.
                        this.isLoaded((PersistenceCapable)getObject(), index);
                    }
                    markFieldDirty2(index);
                }
            }
        }
    }

    /**
     * Update the dirty and loaded flags for the field with the given index.
     *
     * @param index the changed field index (negative for all loaded fields).
     */
    private void markFieldDirty2(int index) {
        if (index < 0) { // Any/unknown field is modified -- so assume all...
            // All loaded fields are marked dirty, replacing the previous dirty mask. For example,
            // loaded 0b1011 gives dirty 0b1011.
            this.dirtyFlags = this.loadedFlags;
        } else if (index <= 63) {
            long flag = 1L << index;
            this.dirtyFlags |= flag;
            // A dirty field also counts as loaded, so a later isLoaded cannot overwrite the new
            // value with the stored one.
            this.loadedFlags |= flag;
        }
    }

    /**
     * When serializing a manager we must load all fields for sure.
     *
     * @param pers is the persistent-capable instance.
     */
    public void preSerialize(PersistenceCapable pers) {
        // The entry is reloaded first, so the fields are read from current data.
        owner.reloadEntry(this, false);
        loadAllFields(pers);
    }

    /**
     * Load all unloaded fields (up to the first 64).
     *
     * @param pers the enhanced object to load.
     */
    public void loadAllFields(PersistenceCapable pers) {
        synchronized (owner.getPmImpl()) {
            // The loop reads a snapshot of the mask. With 70 fields, only indices 63 down to 0 are
            // visited.
            long lf = this.loadedFlags;
            int i = classInfo.getFields().length;
            if (i > 64) {
                i = 64;
            }
            try {
                owner.pushValue(pers);
                while (i-- > 0) {
                    if (((lf >>> i) & 1L) == 0L) {
                        loadField(pers, i);
                    }
                }
            } finally {
                owner.popValue();
            }
            // Every bit is set afterwards, including bits for indices the class does not have.
            this.loadedFlags = -1L;
        }
    }

    /**
     * @see javax.jdo.spi.StateManager#getBooleanField(javax.jdo.spi.PersistenceCapable, int, boolean)
     */
    public boolean getBooleanField(PersistenceCapable pers, int fieldNum, boolean alias) {
        // isLoaded always returns true, so enhanced accessors read the field themselves. Reaching
        // any getXxxField raises an internal error.
        throw ErrorMgr.newInternalException();
    }

    /**
     * @see javax.jdo.spi.StateManager#getByteField(javax.jdo.spi.PersistenceCapable, int, byte)
     */
    public byte getByteField(PersistenceCapable pers, int fieldNum, byte alias) {
        throw ErrorMgr.newInternalException();
    }

    /**
     * @see javax.jdo.spi.StateManager#getCharField(javax.jdo.spi.PersistenceCapable, int, char)
     */
    public char getCharField(PersistenceCapable pers, int fieldNum, char alias) {
        throw ErrorMgr.newInternalException();
    }

    /**
     * @see javax.jdo.spi.StateManager#getShortField(javax.jdo.spi.PersistenceCapable, int, short)
     */
    public short getShortField(PersistenceCapable pers, int fieldNum, short alias) {
        throw ErrorMgr.newInternalException();
    }

    /**
     * @see javax.jdo.spi.StateManager#getIntField(javax.jdo.spi.PersistenceCapable, int, int)
     */
    public int getIntField(PersistenceCapable pers, int fieldNum, int alias) {
        throw ErrorMgr.newInternalException();
    }

    /**
     * @see javax.jdo.spi.StateManager#getLongField(javax.jdo.spi.PersistenceCapable, int, long)
     */
    public long getLongField(PersistenceCapable pers, int fieldNum, long alias) {
        throw ErrorMgr.newInternalException();
    }

    /**
     * @see javax.jdo.spi.StateManager#getFloatField(javax.jdo.spi.PersistenceCapable, int, float)
     */
    public float getFloatField(PersistenceCapable pers, int fieldNum, float alias) {
        throw ErrorMgr.newInternalException();
    }

    /**
     * @see javax.jdo.spi.StateManager#getDoubleField(javax.jdo.spi.PersistenceCapable, int, double)
     */
    public double getDoubleField(PersistenceCapable pers, int fieldNum, double alias) {
        throw ErrorMgr.newInternalException();
    }

    /**
     * @see javax.jdo.spi.StateManager#getStringField(javax.jdo.spi.PersistenceCapable, int, java.lang.String)
     */
    public String getStringField(PersistenceCapable pers, int fieldNum, String alias) {
        throw ErrorMgr.newInternalException();
    }

    /**
     * @see javax.jdo.spi.StateManager#getObjectField(javax.jdo.spi.PersistenceCapable, int, java.lang.Object)
     */
    public Object getObjectField(PersistenceCapable pers, int fieldNum, Object alias) {
        throw ErrorMgr.newInternalException();
    }

    /**
     * Set the value for the referenced boolean field. If the value changes, the field
     * is marked dirty first and then set by reflection.
     *
     * @param pers the associated persistent object.
     * @param fieldNum the requested field index.
     * @param oldValue the old field value.
     * @param newValue the new value to set.
     */
    public void setBooleanField(PersistenceCapable pers, int fieldNum, boolean oldValue, boolean newValue) {
        if (oldValue == newValue) {
            return;
        }
        // The field is marked dirty before the new value is written. markFieldDirty may load the
        // field, and loading after the write would overwrite the new value.
        this.markFieldDirty(fieldNum);
        try {
            getReflectField(fieldNum).setBoolean(pers, newValue);
        } catch (IllegalAccessException ex) {
            // Ignored
        }
    }

    /**
     * @see javax.jdo.spi.StateManager#setByteField(javax.jdo.spi.PersistenceCapable, int, byte, byte)
     */
    public void setByteField(PersistenceCapable pers, int fieldNum, byte oldValue, byte newValue) {
        if (oldValue == newValue) {
            return;
        }
        this.markFieldDirty(fieldNum);
        try {
            getReflectField(fieldNum).setByte(pers, newValue);
        } catch (IllegalAccessException ex) {
            // Ignored
        }
    }

    /**
     * @see javax.jdo.spi.StateManager#setCharField(javax.jdo.spi.PersistenceCapable, int, char, char)
     */
    public void setCharField(PersistenceCapable pers, int fieldNum, char oldValue, char newValue) {
        if (oldValue == newValue) {
            return;
        }
        this.markFieldDirty(fieldNum);
        try {
            getReflectField(fieldNum).setChar(pers, newValue);
        } catch (IllegalAccessException ex) {
            // Ignored
        }
    }

    /**
     * @see javax.jdo.spi.StateManager#setShortField(javax.jdo.spi.PersistenceCapable, int, short, short)
     */
    public void setShortField(PersistenceCapable pers, int fieldNum, short oldValue, short newValue) {
        if (oldValue == newValue) {
            return;
        }
        this.markFieldDirty(fieldNum);
        try {
            getReflectField(fieldNum).setShort(pers, newValue);
        } catch (IllegalAccessException ex) {
            // Ignored
        }
    }

    /**
     * @see javax.jdo.spi.StateManager#setIntField(javax.jdo.spi.PersistenceCapable, int, int, int)
     */
    public void setIntField(PersistenceCapable pers, int fieldNum, int oldValue, int newValue) {
        if (oldValue == newValue) {
            return;
        }
        this.markFieldDirty(fieldNum);
        try {
            getReflectField(fieldNum).setInt(pers, newValue);
        } catch (IllegalAccessException ex) {
            // Ignored
        }
    }

    /**
     * @see javax.jdo.spi.StateManager#setLongField(javax.jdo.spi.PersistenceCapable, int, long, long)
     */
    public void setLongField(PersistenceCapable pers, int fieldNum, long oldValue, long newValue) {
        if (oldValue == newValue) {
            return;
        }
        this.markFieldDirty(fieldNum);
        try {
            getReflectField(fieldNum).setLong(pers, newValue);
        } catch (IllegalAccessException ex) {
            // Ignored
        }
    }

    /**
     * @see javax.jdo.spi.StateManager#setFloatField(javax.jdo.spi.PersistenceCapable, int, float, float)
     */
    public void setFloatField(PersistenceCapable pers, int fieldNum, float oldValue, float newValue) {
        // The == comparison makes a NaN-to-NaN assignment count as a change, while 0.0 and -0.0
        // count as equal.
        if (oldValue == newValue) {
            return;
        }
        this.markFieldDirty(fieldNum);
        try {
            getReflectField(fieldNum).setFloat(pers, newValue);
        } catch (IllegalAccessException ex) {
            // Ignored
        }
    }

    /**
     * @see javax.jdo.spi.StateManager#setDoubleField(javax.jdo.spi.PersistenceCapable, int, double, double)
     */
    public void setDoubleField(PersistenceCapable pers, int fieldNum, double oldValue, double newValue) {
        if (oldValue == newValue) {
            return;
        }
        this.markFieldDirty(fieldNum);
        try {
            getReflectField(fieldNum).setDouble(pers, newValue);
        } catch (IllegalAccessException ex) {
            // Ignored
        }
    }

    /**
     * @see javax.jdo.spi.StateManager#setStringField(javax.jdo.spi.PersistenceCapable, int, java.lang.String, java.lang.String)
     */
    public void setStringField(PersistenceCapable pers, int fieldNum, String oldValue, String newValue) {
        // Strings are compared by identity, so an equal but distinct string still marks the field
        // dirty.
        if (oldValue == newValue) {
            return;
        }
        this.markFieldDirty(fieldNum);
        try {
            getReflectField(fieldNum).set(pers, newValue);
        } catch (IllegalAccessException ex) {
            // Ignored
        }
    }

    /**
     * @see javax.jdo.spi.StateManager#setObjectField(javax.jdo.spi.PersistenceCapable, int, java.lang.Object, java.lang.Object)
     */
    public void setObjectField(PersistenceCapable pers, int fieldNum, Object oldValue, Object newValue) {
        // Objects are compared by identity, not by equals.
        if (oldValue == newValue) {
            return;
        }
        this.markFieldDirty(fieldNum);
        try {
            getReflectField(fieldNum).set(pers, newValue);
        } catch (IllegalAccessException ex) {
            // Ignored
        }
    }

    private Field getReflectField(int fieldNum) {
        // fieldNum indexes the class info's field array and must be within its length.
        return classInfo.getFields()[fieldNum].getField();
    }

    /*
     * The replacingXxx methods read a field value from the session's input buffer
     * or, when none is set, from the serialized field state.
     */

    /**
     * @see javax.jdo.spi.StateManager#replacingBooleanField(javax.jdo.spi.PersistenceCapable, int)
     */
    public boolean replacingBooleanField(PersistenceCapable pers, int fieldNum) {
        PackedBuffer pb;
        // The session's input buffer takes precedence over the serialized state. It is read
        // sequentially, ignoring fieldNum, so calls must come in the order the values were
        // written.
        if ((pb = owner.inputBuffer) != null) {
            return pb.readBoolean(); // from a packed buffer
        }

        if (this.stateBytes != null) {
            return getFieldValue(fieldNum).readBoolean();
        }

        // Without a buffer or serialized state, the field gets the type's default.
        return false;
    }

    /**
     * @see javax.jdo.spi.StateManager#replacingByteField(javax.jdo.spi.PersistenceCapable, int)
     */
    public byte replacingByteField(PersistenceCapable pers, int fieldNum) {
        PackedBuffer pb;
        if ((pb = owner.inputBuffer) != null) {
            return pb.readByte(); // from a packed buffer
        }

        if (this.stateBytes != null) {
            return getFieldValue(fieldNum).readByte();
        }

        return 0;
    }

    /**
     * @see javax.jdo.spi.StateManager#replacingCharField(javax.jdo.spi.PersistenceCapable, int)
     */
    public char replacingCharField(PersistenceCapable pers, int fieldNum) {
        PackedBuffer pb;
        if ((pb = owner.inputBuffer) != null) {
            return pb.readChar(); // from a packed buffer
        }

        if (this.stateBytes != null) {
            return getFieldValue(fieldNum).readChar();
        }

        return 0;
    }

    /**
     * @see javax.jdo.spi.StateManager#replacingShortField(javax.jdo.spi.PersistenceCapable, int)
     */
    public short replacingShortField(PersistenceCapable pers, int fieldNum) {
        PackedBuffer pb;
        if ((pb = owner.inputBuffer) != null) {
            return (short)pb.readShort(); // from a packed buffer
        }

        if (this.stateBytes != null) {
            return(short)getFieldValue(fieldNum).readShort();
        }

        return 0;
    }

    /**
     * @see javax.jdo.spi.StateManager#replacingIntField(javax.jdo.spi.PersistenceCapable, int)
     */
    public int replacingIntField(PersistenceCapable pers, int fieldNum) {
        PackedBuffer pb;
        if ((pb = owner.inputBuffer) != null) {
            return pb.readCompactInt(); // from a packed buffer
        }

        if (this.stateBytes != null) {
            return getFieldValue(fieldNum).readCompactInt();
        }

        return 0;
    }

    /**
     * @see javax.jdo.spi.StateManager#replacingLongField(javax.jdo.spi.PersistenceCapable, int)
     */
    public long replacingLongField(PersistenceCapable pers, int fieldNum) {
        PackedBuffer pb;
        if ((pb = owner.inputBuffer) != null) {
            return pb.readCompactLong(); // from a packed buffer
        }

        if (this.stateBytes != null) {
            return getFieldValue(fieldNum).readCompactLong();
        }

        return 0;
    }

    /**
     * @see javax.jdo.spi.StateManager#replacingFloatField(javax.jdo.spi.PersistenceCapable, int)
     */
    public float replacingFloatField(PersistenceCapable pers, int fieldNum) {
        PackedBuffer pb;
        if ((pb = owner.inputBuffer) != null) {
            return pb.readFloat(); // from a packed buffer
        }

        if (this.stateBytes != null) {
            return getFieldValue(fieldNum).readFloat();
        }

        return 0;
    }

    /**
     * @see javax.jdo.spi.StateManager#replacingDoubleField(javax.jdo.spi.PersistenceCapable, int)
     */
    public double replacingDoubleField(PersistenceCapable pers, int fieldNum) {
        PackedBuffer pb;
        if ((pb = owner.inputBuffer) != null) {
            return pb.readDouble(); // from a packed buffer
        }

        if (this.stateBytes != null) {
            return getFieldValue(fieldNum).readDouble();
        }

        return 0;
    }

    /**
     * @see javax.jdo.spi.StateManager#replacingStringField(javax.jdo.spi.PersistenceCapable, int)
     */
    public String replacingStringField(PersistenceCapable pers, int fieldNum) {
        PackedBuffer pb;
        if ((pb = owner.inputBuffer) != null) {
            return pb.readString(); // from a packed buffer
        }

        if (this.stateBytes != null) {
            return getFieldValue(fieldNum).readString();
        }

        return null;
    }

    /**
     * @see javax.jdo.spi.StateManager#replacingObjectField(javax.jdo.spi.PersistenceCapable, int)
     */
    public Object replacingObjectField(PersistenceCapable pc, int fieldNum) {
        ObjectSession os = this.owner;
        ManagedSysClass msc;
        // A system class set by providedObjectField takes precedence over any stored value.
        if ((msc = os.getSystemClass()) != null) {
            return msc;
        }

        HandleRegistry registry = getMetaData().getRegistry();
        // The object's class loader is installed while the value is read and is always restored in
        // finally.
        ClassLoader cls = registry.swapContextLoader(pc.getClass().getClassLoader());
        try {
            PackedBuffer pb = os.inputBuffer;
            os.inputBuffer = null; // Used once in any case...
            if (pb == null) {
                if (this.stateBytes == null) {
                    // With no buffer and no serialized state, the field becomes null.
                    return null;
                }
                pb = getFieldValue(fieldNum);
            }
            return os.readValue(pb, this, fieldNum);
        } finally {
            registry.swapContextLoader(cls);
        }
    }

    /**
     * Create the buffer to read the referenced field value from the serialized state.
     *
     * @param fnum the index of the field with the intended value.
     * @return the packed value of the field.
     */
    private PackedBuffer getFieldValue(int fnum) {
        // A new buffer over stateBytes is built on every call and positioned at field fnum.
        PackedBuffer pb = classInfo.writeUnmodifiedUpTo(owner.wrapBuffer(stateBytes), fnum);
        return pb;
    }

    /*
     * The providedXxx methods write a field value to the transaction state writer.
     */

    /*
     * @see javax.jdo.spi.StateManager#providedBooleanField(javax.jdo.spi.PersistenceCapable, int, boolean)
     */
    public void providedBooleanField(PersistenceCapable pers, int fieldNum, boolean value) {
        // Values are appended in call order without a field number, so each write method must
        // match the read method used by the corresponding replacingXxx (compact int with compact
        // int, and so on).
        this.getFieldSink().writeBoolean(value);
    }

    /*
     * @see javax.jdo.spi.StateManager#providedByteField(javax.jdo.spi.PersistenceCapable, int, byte)
     */
    public void providedByteField(PersistenceCapable pers, int fieldNum, byte value) {
        this.getFieldSink().writeByte(value);
    }

    /*
     * @see javax.jdo.spi.StateManager#providedCharField(javax.jdo.spi.PersistenceCapable, int, char)
     */
    public void providedCharField(PersistenceCapable pers, int fieldNum, char value) {
        this.getFieldSink().writeChar(value);
    }

    /*
     * @see javax.jdo.spi.StateManager#providedShortField(javax.jdo.spi.PersistenceCapable, int, short)
     */
    public void providedShortField(PersistenceCapable pers, int fieldNum, short value) {
        this.getFieldSink().writeShort(value);
    }

    /*
     * @see javax.jdo.spi.StateManager#providedIntField(javax.jdo.spi.PersistenceCapable, int, int)
     */
    public void providedIntField(PersistenceCapable pers, int fieldNum, int value) {
        this.getFieldSink().writeCompactInt(value);
    }

    /*
     * @see javax.jdo.spi.StateManager#providedLongField(javax.jdo.spi.PersistenceCapable, int, long)
     */
    public void providedLongField(PersistenceCapable pers, int fieldNum, long value) {
        this.getFieldSink().writeCompactLong(value);
    }

    /*
     * @see javax.jdo.spi.StateManager#providedFloatField(javax.jdo.spi.PersistenceCapable, int, float)
     */
    public void providedFloatField(PersistenceCapable pers, int fieldNum, float value) {
        this.getFieldSink().writeFloat(value);
    }

    /*
     * @see javax.jdo.spi.StateManager#providedDoubleField(javax.jdo.spi.PersistenceCapable, int, double)
     */
    public void providedDoubleField(PersistenceCapable pers, int fieldNum, double value) {
        this.getFieldSink().writeDouble(value);
    }

    /*
     * @see javax.jdo.spi.StateManager#providedStringField(javax.jdo.spi.PersistenceCapable, int, java.lang.String)
     */
    public void providedStringField(PersistenceCapable pers, int fieldNum, String value) {
        if (value == null) {
            FieldMeta fmeta = classInfo.getFields()[fieldNum];
            // A null string either fails with a user error, is stored as "" (so it reads back as
            // empty), or is written as null.
            if (fmeta.isException()) {
                throw ErrorMgr.newUserException("Illegal null value in field '" +
                                                fmeta.getName2() + "'");
            } else if (fmeta.isDefault()) {
                value = "";
            }
        }
        this.getFieldSink().writeString(value);
    }

    /*
     * @see javax.jdo.spi.StateManager#providedObjectField(javax.jdo.spi.PersistenceCapable, int, java.lang.Object)
     */
    public void providedObjectField(PersistenceCapable pers, int fieldNum, Object value) {
        Object repl = this.getFieldSink().writeFieldValue(value, classInfo, fieldNum);
        // The returned system class is put on the session so the up-call returns it, and it is
        // cleared in finally so later reads take the normal path.
        if (repl != null) { // Replace the field value with the returned system class
            ObjectSession os = this.owner;
            os.setSystemClass((ManagedSysClass)repl);
            try {
                os.pushValue(pers);
                loadField(pers, fieldNum); // up-call "replacingObjectField"
            } finally {
                os.setSystemClass(null);
                os.popValue();
            }
        }
    }

    /**
     * @return the transaction state writer of the owner session.
     */
    private ObjectGraphWriter getFieldSink() {
        return owner.getTxState();
    }

    // JDO 2+ members: versions and detachment are not supported

    public Object getVersion(PersistenceCapable pers) {
        return null;
    }

    public Object[] replacingDetachedState(javax.jdo.spi.Detachable pers, Object[] state) {
        throw ErrorMgr.newUnsupportedOptionException();
    }

}
