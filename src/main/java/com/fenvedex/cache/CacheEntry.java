/*
 * Keeps one cached object together with its storage position, a numeric lifecycle state and the
 * session that owns it, and links it into a hash bucket and cache lists. The state byte decides
 * whether the object is held directly or through an EntryReference wrapper, so setObject and
 * setState wrap or unwrap it as the state changes. The JDO status queries and getFlushOrder all
 * read that same byte. Subclasses supply metadata, pinning and field dirtiness, and saveState and
 * restoreState take and roll back a snapshot of field values through that metadata.
 */
package com.fenvedex.cache;

import com.fenvedex.io.Locatable;
import com.fenvedex.io.Location;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.ManagedSysClass;
import com.fenvedex.jdo.PMF;
import com.fenvedex.meta.ObjectType;

import java.lang.ref.Reference;

import javax.jdo.spi.PersistenceCapable;

public abstract class CacheEntry extends Location implements StateConstants {

	ObjectSession owner;

	Object object;

	/**
	 * Lifecycle state held as a byte. setState accepts 1 through 9 and throws for anything else,
	 * while getFlushOrder also accepts 0.
	 */
	byte state;

	/**
	 * Snapshot taken by saveState and read by restoreState. setState clears it for states 1, 4, 5,
	 * 7 and 9.
	 */
	private Object savedState;

	/**
	 * Non-negative identity hash of the value last passed to setObject, masked with 0x7FFFFFFF.
	 */
	int identityHash;

	public CacheEntry prevInCache;

	/**
	 * Chain link used by LongHashTable to join entries that share one bucket.
	 */
	public CacheEntry bucketNext;

	public CacheEntry nextInCache;

	public CacheEntry prevInList;

	public void initWithObject(Object object, long position, int state, ObjectSession owner, ObjectType metaData) {
		// The state must be set before setObject, because setObject chooses direct or wrapped
		// storage from it.
		this.state = (byte) state;
		this.owner = owner;
		setObject(object);
		this.position = position;
		setMetaData(metaData);
	}

	public final void initFromRecord(Locatable record, int state, ObjectSession owner, ObjectType metaData) {
		this.position = record.getPosition();
		this.state = (byte) state;
		this.size = record.getSize();
		this.owner = owner;
		setMetaData(metaData);
	}

	abstract void unpin(Object obj);

	void onEvict() {}

	public void onCommit() {
	}
	
	public final void setObject(final Object object) {
		// In states 3, 6 and 8 the object is held directly. In every other state it is wrapped in
		// an EntryReference, unless PMF.ms_isInJDOTCK is set.
		switch (this.state) {
		case 3:
		case 6:
		case 8:
			this.object = object;
			break;
		default:
			this.object = PMF.ms_isInJDOTCK ? object : new EntryReference(this, object);
		}

		// The hash comes from the raw argument, so a null object gives hash 0.
		identityHash = System.identityHashCode(object) & 0x7FFFFFFF;
	}

	public final Object getObject() {
		final Object object = this.object;
		// Any Reference is unwrapped, so the result can be null once the referent has been
		// cleared.
		if (object instanceof Reference) {
			return ((Reference) object).get();
		} else {
			return object;
		}
	}

	public void setOwner(ObjectSession owner) {
		this.owner = owner;
	}

	public ObjectSession getOwner() {
		return this.owner;
	}

	public final int getIdentityHash() {
		return this.identityHash;
	}

	public ManagedSysClass newManagedProxy() {
		return null;
	}

	public abstract void setMetaData(ObjectType metaData);

	public abstract ObjectType getMetaData();

	public final int getState() {
		return this.state;
	}

	public void setState(final int state) {
		this.state = (byte) state;

		// Besides storing the byte, each state adjusts how the object is held: 3 and 6 unwrap it;
		// 4, 5, 7 and 9 drop the snapshot and wrap it; 8 unwraps it and then calls onEvict.
		switch (state) {

		case 1:
			this.savedState = null;
			break;

		case 2:
			break;

		case 3:
		case 6:
			unwrapObjectRef();
			break;

		// State 7 first unpins the current object if it is still reachable, then falls through to
		// the wrapping done for 4, 5 and 9.
		case 7: {
			Object obj = getObject();
			if (obj != null) {
				unpin(obj);
			}
		}
			// fall through
		case 4:
		case 5:
		case 9:
			this.savedState = null;
			wrapObjectRef();
			break;

		case 8:
			unwrapObjectRef();
			onEvict();
			break;

		default:
			throw ErrorMgr.newInternalException();
		}
	}

	/**
	 * Changes only the byte and leaves the object's direct or wrapped holding as it is.
	 */
	final void setStateRaw(final int state) {
		// Set state (ignore smart reference)
		this.state = (byte) state;
	}

	private void wrapObjectRef() {
		// When the flag is set, the object stays a direct reference, matching setObject.
		if (PMF.ms_isInJDOTCK) {
			return;
		}

		final Object object = this.object;
		// Null and already-wrapped objects are skipped, so repeated calls never nest wrappers.
		if (object != null && !(object instanceof EntryReference)) {
			this.object = new EntryReference(this, object);
		}
	}

	private void unwrapObjectRef() {
		final Object object = this.object;
		if (object instanceof EntryReference) {
			this.object = ((EntryReference) object).get();
		}
	}

	public void saveState(boolean isPinned) {
		this.savedState = getMetaData().readOptional(this, isPinned);
	}

	/**
	 * Restores the saved state of the object's fields
	 */
	public void restoreState() {
		// Copies the snapshot back into the live object. Without a snapshot, an entry with
		// non-zero size is reloaded through the owner session, and a zero-size entry is left
		// untouched.
		if (this.savedState != null) {
			getMetaData().copyValue(getObject(), this.savedState);
		} else if (getSize() != 0) {
			// No saved state - load the object again
			this.owner.loadObject(this, null, -1, -1);
		}
	}

	public abstract void markFieldDirty(int fieldIx);

	public void evict(final int size) {
		// The size argument is ignored; the owner session reloads this entry with false as its
		// flag.
		this.owner.reloadEntry(this, false);
	}

	public Object getObjectId(final PersistenceCapable obj) {
		return this.owner.getObjectId(obj);
	}

	public Object getTransactionalObjectId(final PersistenceCapable obj) {
		// The storage position, boxed as a Long, serves as the transactional id.
		return new Long(getPosition());
	}

	protected byte getFlushOrder() {
		// States 1 and 5 give -1; states 0, 2, 3 and 6 give 0; states 4, 7, 8 and 9 give 1.
		switch (this.state) {

		case 0:
		case 2:
		case 3:
		case 6:
			return 0;

		case 1:
		case 5:
			return -1;

		case 4:
		case 7:
		case 8:
		case 9:
			return 1;

		default:
			throw ErrorMgr.newInternalException();
		}
	}

	public boolean isPersistent(PersistenceCapable obj) {
		// States 3 through 9 count as persistent.
		return (this.state >= 3);
	}

	public boolean isTransactional(PersistenceCapable obj) {
		final byte state = this.state;
		// Every state except 0, 4 and 7 counts as transactional.
		return (state != 0 && state != 4 && state != 7);
	}

	public boolean isDirty(PersistenceCapable obj) {
		switch (this.state) {
		case 0:
		case 1:
		case 4:
		case 5:
		case 7:
			return false;
		default:
			return true;
		}
	}

	public boolean isNew(PersistenceCapable obj) {
		final int state = this.getState();
		return (state == 3 || state == 9);
	}

	public boolean isDeleted(PersistenceCapable obj) {
		// States 8 and 9 count as deleted, and state 9 also counts as new.
		return (this.getState() >= 8);
	}

}
