/*
 * Serialises a cached object, and the objects reachable from it, into a packed buffer, writing
 * each value either inline (deep) or as a reference to another persistent entry. writeEntry starts
 * with the entry's object on an identity stack, and type metadata calls back into writeFieldValue
 * and writeValue, which choose between deep and reference writing. writeObject2 pushes enhanced
 * objects onto the stack, so that reaching one again writes a back-reference index instead of
 * recursing. Types without a type code, and references to entries with no position yet, are
 * recorded through the op-log and field writer, which setWriters must supply before writing. With
 * managed-sys mode on, collection values come back as proxies bound to the current entry and
 * field.
 */
package com.fenvedex.cache;

import com.fenvedex.index.journal.JournalWriter;
import com.fenvedex.index.journal.StringLog;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.ManagedSysClass;
import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.field.collection.ArrayType;
import com.fenvedex.field.collection.ManagedCollectionType;
import com.fenvedex.field.collection.OtherType;

import java.lang.reflect.Array;
import java.util.Collection;

import javax.jdo.spi.PersistenceCapable;

public final class ObjectGraphWriter extends PackedBuffer {

	private ObjectSession session;
	private HandleRegistry metaRegistry;

	private StringLog fieldWriter;
	private JournalWriter opLog;
	private boolean managedSysEnabled;

	private CacheEntry currentEntry;
	private int currentFieldIx;
	private FieldMeta currentField;
	private int pendingCount;

	public int mode;

	/**
	 * Identity stack of objects being written. Slot 0 holds the top-level entry object, and each
	 * back-reference stores an index into this stack.
	 */
	private Object[] objectStack = new Object[16];
	private int stackDepth;

	ObjectGraphWriter(ObjectSession session) {
		super(4 * 1024);

		this.session = session;
		this.metaRegistry = session.getMetaData();
	}

	void setWriters(StringLog fieldWriter, JournalWriter opLog) {
		this.fieldWriter = fieldWriter;
		this.opLog = opLog;
	}

	public ObjectSession getSession() {
		return this.session;
	}

	void setManagedSysEnabled(boolean enabled) {
		this.managedSysEnabled = enabled;
	}

	public void writeEntry(CacheEntry newEntry) {
		this.currentEntry = newEntry;
		// -1 records that no field of the top-level object is being written yet.
		this.currentFieldIx = -1;

		final Object obj = newEntry.getObject();
		this.objectStack[0] = obj;
		this.stackDepth = 1;
		try {
			final ObjectType metaData = this.metaRegistry.getHandleForValue(obj);
			if (metaData == null) {
				throwNotPersistent(obj);
			}

			writeClassMeta(metaData, false);
			metaData.writeValue(obj, newEntry, this);

		} finally {
			// Pops the root and requires an empty stack, catching any unbalanced nested push; this
			// runs even when writing throws.
			this.objectStack[--this.stackDepth] = null;
			if (this.stackDepth != 0) {
				throw ErrorMgr.newInternalException();
			}
		}
	}

	void clearEntry() {
		this.currentEntry = null;
	}

	public FieldMeta getCurrentField() {
		return this.currentField;
	}

	private void throwNotPersistent(Object obj) {
		throw ErrorMgr
				.newUserException("Instances of non persistent type '" + obj.getClass().getName() + "' cannot be stored in the database",
						obj);
	}

	/**
	 * Writes the given value of a field of a user class
	 */
	public Object writeFieldValue(Object value, UserClassMeta userMeta, int fieldIx) {
		final FieldMeta field = userMeta.getFields()[fieldIx];
		final boolean isDeep = field.isInternal();

		// Null values are handled by field kind: fields whose isException is true reject null, and
		// non-default fields write the null byte 0. Default fields get a fresh empty array or a
		// no-arg instance of the declared type, and fall back to null if that cannot be built.
		if (value == null) {
			if (field.isException()) {
				throw ErrorMgr.newUserException("Illegal null value in field '" + field.getName2() + "'");
			}
			if (!field.isDefault()) {
				return writeNull();
			} else {
				try {
					final Class fieldType = field.getType();
					if (fieldType.isArray()) {
						value = Array.newInstance(fieldType.getComponentType(), 0);
					} else {
						value = fieldType.newInstance();
					}
				} catch (Throwable ex) {
					return writeNull();
				}
			}
		} else if (value instanceof Collection && field.getRelatedType() != null) {
			final Collection collection = (Collection) value;
			for (Object item : collection) {
				if (item != null && !field.getRelatedType().isAssignableFrom(item.getClass())) {
					throw ErrorMgr.newUserException("Cannot store '" + item.getClass().getName() + "' values in field '" + field.getName2()
							+ "'");
				}
			}
		}

		// A depth above 1 means a nested object is being written, so the value is written without
		// op-log brackets. The current field is swapped only for deep fields and restored
		// afterwards.
		if (this.stackDepth > 1) {
			if (isDeep) {
				final FieldMeta prevField = this.currentField;
				this.currentFieldIx = fieldIx;
				this.currentField = field;
				value = writeValue(value, Boolean.TRUE, false);
				this.currentField = prevField;
			} else {
				value = writeValue(value, Boolean.FALSE, false);
			}

			return value;
		}

		this.currentFieldIx = fieldIx;

		// At the top level, the field value is bracketed by op-log entries 3 and 4, and the
		// closing entry records whether the value was written deep.
		this.opLog.addOp(3);
		if (isDeep) {
			final FieldMeta prevField = this.currentField;
			this.currentField = field;
			value = writeObject2(value);
			this.currentField = prevField;
		} else {
			value = writeReference(value);
		}
		this.opLog.addOp(4, isDeep ? 1 : 0);

		return value;
	}

	/**
	 * Writes the given value either in place or as a reference
	 */
	public Object writeValue(Object value, Boolean mayBeDeep, boolean push) {
		if (value == null) {
			return writeNull();
		}

		boolean isDeep = true;

		// PersistenceCapable values are written as references with their class meta unless
		// mayBeDeep is TRUE. Other values with mayBeDeep FALSE get marker byte 127 and are also
		// written as references. A null mayBeDeep therefore means reference for PersistenceCapable
		// values and inline for all others.
		if (value instanceof PersistenceCapable) {
			if (mayBeDeep != Boolean.TRUE) {
				final ObjectType metaData = metaRegistry.getHandleForValue(value);
				writeClassMeta(metaData, false);

				isDeep = false;
			}
		} else if (mayBeDeep == Boolean.FALSE) {
			// Not deep mode and not PC
			writeByte(127);
			isDeep = false;
		}

		if (isDeep) {
			return writeObject2(value);
		} else {
			return writeReference(value);
		}
	}

	private Object writeObject2(Object value) {
		final int index = findOnStack(value);
		// A match on the stack means a cycle, so byte -1 and the stack index are written instead.
		// For example, an object pointing back to the root writes -1, 0.
		if (index >= 0) {
			// Back reference to an object that is currently being written
			writeByte(-1);
			writeByte(index);

			return wrapResult(value, null, null);
		}

		final ObjectType metaData = metaRegistry.getHandleForValue(value);
		// Besides values with no metadata at all, OtherType values are also rejected for inline
		// writing.
		if (metaData == null || metaData instanceof OtherType) {
			throwNotPersistent(value);
		}

		writeClassMeta(metaData, true);

		final boolean isEnhanced = metaData.isEnhanced();
		// Only enhanced types are pushed, so only they can be targets of back-references.
		if (isEnhanced) {
			if (this.stackDepth >= this.objectStack.length) {
				this.objectStack = (Object[]) SupportUtils.growArray(this.objectStack);
			}
			this.objectStack[this.stackDepth++] = value;
		}
		try {
			metaData.writeValue(value, null, this);
		} finally {
			// Popping in finally keeps the stack balanced even when the nested write throws.
			if (isEnhanced) {
				this.objectStack[--this.stackDepth] = null;
			}
		}

		return wrapResult(value, null, metaData);
	}

	private int findOnStack(final Object value) {
		final Object[] objectStack = this.objectStack;
		// Searches from the top of the stack downward by identity, so the most recently pushed
		// match wins.
		int i = this.stackDepth;
		if (i > 0) {
			do {
				if (objectStack[--i] == value) {
					return i;
				}
			} while (i > 0);
		}

		return -1;
	}

	private Object wrapResult(Object value, CacheEntry existingEntry, ObjectType metaData) {
		// Returns null unless managed-sys mode is on and the value is not already a
		// ManagedSysClass; among the rest, only ManagedCollectionType values get a proxy.
		if (!this.managedSysEnabled || value instanceof ManagedSysClass) {
			return null;
		}

		if (metaData == null) {
			metaData = metaRegistry.getHandleForValue(value);
		}

		if (metaData instanceof ManagedCollectionType) {
			final ManagedSysClass msc;
			// A referenced value gets its proxy from its existing entry, while an inline
			// collection is wrapped directly.
			if (existingEntry != null) {
				msc = existingEntry.newManagedProxy();
			} else {
				msc = ((ManagedCollectionType) metaData).wrapCollection(value);
			}

			msc.setOwner(this.currentEntry);
			msc.setFieldIx(this.currentFieldIx);
			return msc;
		}

		return null;
	}

	/**
	 * Writes the type of a value, either by its type code or through the
	 * op-log for types without a code
	 */
	public void writeClassMeta(ObjectType metaData, boolean mayBeDeep) {
		final int code = metaData.getTypeCode();
		final int level = metaData.getDefaultFlags();

		// A positive type code is written straight into the buffer as a tag carrying the default
		// flags.
		if (code > 0) {
			super.writeTagged(code, level, mayBeDeep);
			return;
		}

		// Unwrap array types down to the element type:
		ObjectType elemType = metaData;
		// Types without a code go through the op-log instead, after array layers are stripped, so
		// an array of arrays is recorded by its innermost element type.
		while (elemType instanceof ArrayType) {
			elemType = ((ArrayType) elemType).getElementType();
		}

		// Element types whose isNullable is true are also registered with the field writer as user
		// class metadata.
		if (elemType.isNullable()) {
			this.fieldWriter.addMeta((UserClassMeta) elemType);
		}

		this.opLog.addOp(6, elemType.getSize(), level, mayBeDeep ? 1 : 0);
	}

	private Object writeNull() {
		writeByte(0);
		return null;
	}

	private Object writeReference(Object obj) {
		final CacheEntry cacheEntry = this.session.makePersistent(obj);

		final long refPos = cacheEntry.getPosition();
		// A positive position is written as a packed long. Otherwise, the op-log records op 5 with
		// the entry's size.
		if (refPos > 0) {
			// Reference points to existing instance
			writePackedLong(refPos);
		} else {
			// Reference points to new instance
			this.opLog.addOp(5, cacheEntry.getSize());
		}

		return wrapResult(obj, cacheEntry, null);
	}

}
