/*
 * Acts as the JDO StateManager for an object stored inside one field of another cached entry, so
 * that writes to that embedded object show up as a change to that field of the owning entry. Each
 * set*Field call and makeDirty go through markDirty, which passes the stored field index, not the
 * per-call index, to the owning CacheEntry's markFieldDirty. The set calls then write the new
 * value reflectively into the Field that the metadata gives for the per-call index. After detach
 * clears the owner, writes still reach the object but mark nothing dirty. Calls to the get,
 * replacing and provided methods throw an internal exception, and the status queries describe a
 * transient, non-dirty object.
 */
package com.fenvedex.cache;

import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.UserClassMeta;

import java.lang.reflect.Field;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public final class FieldStateManager implements StateManager {

	/**
	 * Entry that contains the embedded object; it is null after detach, which turns dirty marking
	 * into a no-op.
	 */
	private CacheEntry owner;
	/**
	 * Index of the owning entry's field that holds the embedded object; this index, not the one
	 * passed to each call, is the one marked dirty.
	 */
	private int fieldIndex;
	/**
	 * Metadata of the embedded object's class, used to look up reflective Field objects by index.
	 */
	private UserClassMeta metadata;

	public FieldStateManager(CacheEntry owner, int fieldIndex, UserClassMeta metadata) {
		this.owner = owner;
		this.fieldIndex = fieldIndex;
		this.metadata = metadata;
	}

	void detach() {
		this.owner = null;
	}

	public void makeDirty(final PersistenceCapable capable, final String fieldName) {
		markDirty();
	}

	/**
	 * The index parameter is not used; the mark always goes to the owning entry's field.
	 */
	public void markFieldDirty(final int index) {
		markDirty();
	}

	private void markDirty() {
		final CacheEntry entry = this.owner;
		// The null check lets a detached manager accept writes without reaching its former owner.
		if (entry != null) {
			entry.markFieldDirty(this.fieldIndex);
		}
	}

	public StateManager replacingStateManager(PersistenceCapable capable, StateManager sm) {
		// Returns the offered manager, so any replacement request is accepted.
		return sm;
	}

	public PersistenceManager getPersistenceManager(PersistenceCapable capable) {
		return null;
	}

	public boolean isLoaded(PersistenceCapable capable, int index) {
		// Reports every field as loaded, so enhanced code never needs to fetch a value through
		// this manager.
		return true;
	}

	public void preSerialize(PersistenceCapable capable) {
	}

	public byte replacingFlags(PersistenceCapable capable) {
		// Under the JDO flag values, -1 is READ_OK, so enhanced reads of default-fetch-group
		// fields go straight to the field while writes still call the set*Field methods.
		return -1;
	}

	/**
	 * Identity queries return null because the embedded object has no id of its own here.
	 */
	public Object getObjectId(PersistenceCapable capable) {
		return null;
	}

	public Object getTransactionalObjectId(PersistenceCapable capable) {
		return null;
	}

	public boolean isPersistent(PersistenceCapable capable) {
		// All five status queries report false, so the embedded object looks transient to JDO
		// callers.
		return false;
	}

	public boolean isTransactional(PersistenceCapable capable) {
		return false;
	}

	public boolean isDirty(PersistenceCapable capable) {
		return false;
	}

	public boolean isNew(PersistenceCapable capable) {
		return false;
	}

	public boolean isDeleted(PersistenceCapable capable) {
		return false;
	}

	public boolean getBooleanField(PersistenceCapable capable, int index, boolean value) {
		// Mediated reads are not served here; each get*Field method throws an internal exception.
		throw ErrorMgr.newInternalException();
	}

	public byte getByteField(PersistenceCapable capable, int index, byte value) {
		throw ErrorMgr.newInternalException();
	}

	public char getCharField(PersistenceCapable capable, int index, char value) {
		throw ErrorMgr.newInternalException();
	}

	public short getShortField(PersistenceCapable capable, int index, short value) {
		throw ErrorMgr.newInternalException();
	}

	public int getIntField(PersistenceCapable capable, int index, int value) {
		throw ErrorMgr.newInternalException();
	}

	public long getLongField(PersistenceCapable capable, int index, long value) {
		throw ErrorMgr.newInternalException();
	}

	public float getFloatField(PersistenceCapable capable, int index, float value) {
		throw ErrorMgr.newInternalException();
	}

	public double getDoubleField(PersistenceCapable capable, int index, double value) {
		throw ErrorMgr.newInternalException();
	}

	public String getStringField(PersistenceCapable capable, int index, String value) {
		throw ErrorMgr.newInternalException();
	}

	public Object getObjectField(PersistenceCapable capable, int index, Object value) {
		throw ErrorMgr.newInternalException();
	}

	/* Set*Field Methods */

	public void setBooleanField(PersistenceCapable capable, int index, boolean oldValue, boolean newValue) {
		// Marks the owner's field dirty before writing, then stores the new value reflectively. An
		// IllegalAccessException is swallowed, so the field keeps its old value while the owner
		// stays marked dirty.
		markFieldDirty(index);

		try {
			getField(index).setBoolean(capable, newValue);
		} catch (IllegalAccessException e) {
		}
	}

	public void setByteField(PersistenceCapable capable, int index, byte oldValue, byte newValue) {
		markFieldDirty(index);

		try {
			getField(index).setByte(capable, newValue);
		} catch (IllegalAccessException e) {
		}
	}

	public void setCharField(PersistenceCapable capable, int index, char oldValue, char newValue) {
		markFieldDirty(index);

		try {
			getField(index).setChar(capable, newValue);
		} catch (IllegalAccessException e) {
		}
	}

	public void setShortField(PersistenceCapable capable, int index, short oldValue, short newValue) {
		markFieldDirty(index);

		try {
			getField(index).setShort(capable, newValue);
		} catch (IllegalAccessException e) {
		}
	}

	public void setIntField(PersistenceCapable capable, int index, int oldValue, int newValue) {
		markFieldDirty(index);

		try {
			getField(index).setInt(capable, newValue);
		} catch (IllegalAccessException e) {
		}
	}

	public void setLongField(PersistenceCapable capable, int index, long oldValue, long newValue) {
		markFieldDirty(index);

		try {
			getField(index).setLong(capable, newValue);
		} catch (IllegalAccessException e) {
		}
	}

	public void setFloatField(PersistenceCapable capable, int index, float oldValue, float newValue) {
		markFieldDirty(index);

		try {
			getField(index).setFloat(capable, newValue);
		} catch (IllegalAccessException e) {
		}
	}

	public void setDoubleField(PersistenceCapable capable, int index, double oldValue, double newValue) {
		markFieldDirty(index);

		try {
			getField(index).setDouble(capable, newValue);
		} catch (IllegalAccessException e) {
		}
	}

	public void setStringField(PersistenceCapable capable, int index, String oldValue, String newValue) {
		markFieldDirty(index);

		try {
			// String values go through the generic Field.set, as do object values below.
			getField(index).set(capable, newValue);
		} catch (IllegalAccessException e) {
		}
	}

	public void setObjectField(PersistenceCapable capable, int index, Object oldValue, Object newValue) {
		markFieldDirty(index);

		try {
			getField(index).set(capable, newValue);
		} catch (IllegalAccessException e) {
		}
	}

	private Field getField(int index) {
		// The lookup uses the per-call index in the embedded class's metadata, unlike markDirty,
		// which uses the owner's field index.
		return this.metadata.getFields()[index].getField();
	}

	public boolean replacingBooleanField(PersistenceCapable capable, int index) {
		// Each replacing* call would ask this manager to supply a field value; none is kept here,
		// so each one throws.
		throw ErrorMgr.newInternalException();
	}

	public byte replacingByteField(PersistenceCapable capable, int index) {
		throw ErrorMgr.newInternalException();
	}

	public char replacingCharField(PersistenceCapable capable, int index) {
		throw ErrorMgr.newInternalException();
	}

	public short replacingShortField(PersistenceCapable capable, int index) {
		throw ErrorMgr.newInternalException();
	}

	public int replacingIntField(PersistenceCapable capable, int index) {
		throw ErrorMgr.newInternalException();
	}

	public long replacingLongField(PersistenceCapable capable, int index) {
		throw ErrorMgr.newInternalException();
	}

	public float replacingFloatField(PersistenceCapable capable, int index) {
		throw ErrorMgr.newInternalException();
	}

	public double replacingDoubleField(PersistenceCapable capable, int index) {
		throw ErrorMgr.newInternalException();
	}

	public String replacingStringField(PersistenceCapable capable, int index) {
		throw ErrorMgr.newInternalException();
	}

	public Object replacingObjectField(PersistenceCapable capable, int index) {
		throw ErrorMgr.newInternalException();
	}

	public void providedBooleanField(PersistenceCapable capable, int index, boolean newValue) {
		// Each provided* call would hand a field value to this manager; each one throws an
		// internal exception.
		throw ErrorMgr.newInternalException();
	}

	public void providedByteField(PersistenceCapable capable, int index, byte newValue) {
		throw ErrorMgr.newInternalException();
	}

	public void providedCharField(PersistenceCapable capable, int index, char newValue) {
		throw ErrorMgr.newInternalException();
	}

	public void providedShortField(PersistenceCapable capable, int index, short newValue) {
		throw ErrorMgr.newInternalException();
	}

	public void providedIntField(PersistenceCapable capable, int index, int newValue) {
		throw ErrorMgr.newInternalException();
	}

	public void providedLongField(PersistenceCapable capable, int index, long newValue) {
		throw ErrorMgr.newInternalException();
	}

	public void providedFloatField(PersistenceCapable capable, int index, float newValue) {
		throw ErrorMgr.newInternalException();
	}

	public void providedDoubleField(PersistenceCapable capable, int index, double newValue) {
		throw ErrorMgr.newInternalException();
	}

	public void providedStringField(PersistenceCapable capable, int index, String newValue) {
		throw ErrorMgr.newInternalException();
	}

	public void providedObjectField(PersistenceCapable capable, int index, Object newValue) {
		throw ErrorMgr.newInternalException();
	}

	// JDO 2+ members: versions and detachment are not supported

	public Object getVersion(PersistenceCapable capable) {
		// No version is tracked, so null is returned.
		return null;
	}

	public Object[] replacingDetachedState(javax.jdo.spi.Detachable capable, Object[] state) {
		// Replacing detached state throws an unsupported-option exception.
		throw ErrorMgr.newUnsupportedOptionException();
	}
}
