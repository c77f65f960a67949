/*
 * Rewrites a parsed class file so it implements the persistence-capable interface. It adds static
 * field metadata, a registration call in the static initializer, state-manager-mediated field
 * readers and writers, and the copy, replace and provide dispatch methods. enhance drives
 * everything: it records the field lists, creates constant-pool field references in list order,
 * and then calls the emit methods, most of which build bytecode through the inherited put helpers
 * and close each method with createBlock. The private ref fields are filled before any emitter
 * runs and are read by most of them. When superType2 is null the class is treated as the hierarchy
 * root, so it declares the state manager and flags fields itself and receives the shared interface
 * methods; otherwise it reuses the superclass's fields and delegates inherited field numbers to
 * ownerType.
 */
package com.fenvedex.enhancer;

import com.fenvedex.classfile.ClassFile;
import com.fenvedex.classfile.FieldMemberInfo;
import com.fenvedex.classfile.ExceptionsAttribute;
import com.fenvedex.classfile.Utf8Value;
import java.util.List;

public final class DirtyFieldEnhancer extends MethodWriter  {
	private static final int SMALL_OPERAND_LIMIT = 5;
	
	private static final int LARGE_OPERAND_LIMIT = 10;
	
	/**
	 * Read once from the system property; when true, mediated setters skip the flags test and
	 * consult the state manager whenever one is present.
	 */
	private static boolean traceDirtyFields =
		Boolean.getBoolean("com.fenvedex.enhancer.traceDirtyFields");
	
	/**
	 * Superclass that already carries the state manager and flags fields; null makes this class
	 * the hierarchy root, which changes which refs are built and which methods are emitted.
	 */
	private Utf8Value superType2;
	
	/**
	 * Type whose managed-field-count, copy-field, replace-field and provide-field methods are
	 * called for inherited fields when superType2 is set.
	 */
	protected Utf8Value ownerType;
	
	/**
	 * FieldInfo entries for this class's own managed fields; position i is the relative field
	 * number used by every switch and by fieldIndices.
	 */
	private List persistentFields;
	
	private List transientFields;
	
	private boolean enhanceDirty;
	
	private long versionStamp;
	
	/**
	 * Constant-pool field refs, index-aligned with persistentFields.
	 */
	private int[] fieldIndices;
	
	/**
	 * Class ref of thisType, used by the new instructions that instantiate this class.
	 */
	private int classIndex;
	
	/**
	 * Ref to the static int named by JDO_INHERITED_FIELD_COUNT_FIELD; subtracting it from an
	 * absolute field number gives the index into this class's own fields.
	 */
	private int flagsFieldRef;
	
	/**
	 * This and the next three refs name the static field-name array, field-type array, field-flag
	 * array and superclass Class field declared in initFieldRefs and filled in the static
	 * initializer.
	 */
	private int stateFieldRef;
	
	private int loadedFieldRef;
	
	private int persistentFieldRef;
	
	private int managerFieldRef;
	
	/**
	 * Ref to the state manager instance field, declared here by initSuperRefs or taken from
	 * superType2; loadThisField pushes it.
	 */
	private int superInitRef;
	
	/**
	 * Ref to the byte flags instance field, from the same source as superInitRef.
	 */
	private int superStateRef;
	
	private int pendingCount;
	
	/**
	 * Cached interface method ref for the state manager's IS_LOADED_NAME check; reset to 0 on each
	 * enhance call and created for the first getter emitted.
	 */
	private int helperMethodRef;
	
	public DirtyFieldEnhancer(CodeRewriter codeRewriter) {
		super(codeRewriter);
	}

	/**
	 * Returns at once if the class already implements the persistence-capable interface, so a
	 * second run leaves it untouched. enhanceDirty adds serialVersionUID and writeObject, and
	 * versionStamp becomes the serialVersionUID value.
	 */
	public void enhance(ClassFile ccd, Utf8Value ownerType, 
			Utf8Value superType2, List persistentFieldInfos, List transientFieldInfos, boolean enhanceDirty, long versionStamp) {
		if (ccd.hasInterface(PERSISTENCE_CAPABLE_CLASS)) return;
		attach(ccd);
		this.enhanceDirty = enhanceDirty;
		this.versionStamp = versionStamp;
		this.persistentFields = persistentFieldInfos;
		this.transientFields = transientFieldInfos;
		this.ownerType = ownerType;
		this.superType2 = superType2;
		JavaType.resetAllCaches();
		helperMethodRef = 0;
		// Refs are created in list order so fieldIndices[i] stays paired with
		// persistentFieldInfos.get(i); the accessors and switches depend on that pairing.
		int count = persistentFieldInfos.size();
		fieldIndices = new int[count];
		for (int i = 0; i < count; i++) {
			FieldInfo info = 
				(FieldInfo)persistentFieldInfos.get(i);
			fieldIndices[i] = constants.addFieldRef(thisType, info.getFieldName(), 
					info.getFieldDescriptor());
		}
		classIndex = addClassRef(thisType);
		ccd.addInterface(PERSISTENCE_CAPABLE_CLASS);
		// The refs must exist before any emitter below reads them.
		initFieldRefs();
		// A root declares the state manager and flags fields itself; a subclass points both refs
		// at superType2's fields instead.
		if (this.superType2 == null) {
			initSuperRefs();
		} else {
			superStateRef = constants.addFieldRef(this.superType2,
					JDO_FLAGS_FIELD, BYTE_DESC);
			superInitRef = constants.addFieldRef(this.superType2,
					JDO_STATE_MANAGER_FIELD, STATE_MANAGER_DESC);
		}
		emitDefaultConstructor();
		emitIsDirtyChecks(false);
		emitIsDirtyChecks(true);
		emitCopyFields();
		emitSetStateArray();
		if (this.enhanceDirty) {
			emitTraceField();
			emitWriteObject();
		}
		emitFieldMetadata();
		emitGetManagedFieldCount();
		emitFieldAccessors();
		emitReplaceField();
		emitProvideField();
		// The shared interface members are emitted only for the root class.
		if (this.superType2 == null) {
			if (!Enhancer.verbose) {
				emitClone();
			}
			emitPreSerialize();
			emitBooleanGetter(JDO_IS_PERSISTENT_NAME, IS_PERSISTENT_NAME);
			emitBooleanGetter(JDO_IS_TRANSACTIONAL_NAME, 
					IS_TRANSACTIONAL_NAME);
			emitBooleanGetter(JDO_IS_NEW_NAME, IS_NEW_NAME);
			emitBooleanGetter(JDO_IS_DIRTY_NAME, IS_DIRTY_NAME);
			emitBooleanGetter(JDO_IS_DELETED_NAME, IS_DELETED_NAME);
			emitObjectGetter(JDO_GET_OBJECT_ID_NAME, GET_OBJECT_ID_NAME);
			emitObjectGetter(JDO_GET_TRANSACTIONAL_OBJECT_ID_NAME, 
					GET_TRANSACTIONAL_OBJECT_ID_NAME);
			emitLongGetter();
			emitReplaceStateManager();
			emitIntGetter();
			emitMakeDirty();
			emitFieldSetter(JDO_PROVIDE_FIELDS_NAME, 
					JDO_PROVIDE_FIELD_NAME);
			emitFieldSetter(JDO_REPLACE_FIELDS_NAME, 
					JDO_REPLACE_FIELD_NAME);
			emitStaticInit();
			emitSerialHook();
			emitSerialHook2();
			emitEnumHook();
			emitDetachedGetters();
		}
	}

	/**
	 * Declares the five static metadata fields through addMemberRef and keeps their refs;
	 * emitFieldMetadata assigns them.
	 */
	private void initFieldRefs() {
		// private static final
		int access = 26;
		flagsFieldRef = addMemberRef(JDO_INHERITED_FIELD_COUNT_FIELD, 
				INT_DESC, access);
		stateFieldRef = addMemberRef(JDO_FIELD_NAMES_FIELD, 
				STRING_ARRAY_DESC, access);
		loadedFieldRef = addMemberRef(JDO_FIELD_TYPES_FIELD, 
				CLASS_ARRAY_DESC, access);
		persistentFieldRef = addMemberRef(JDO_FIELD_FLAGS_FIELD, 
				BYTE_ARRAY_DESC, access);
		managerFieldRef = addMemberRef(
				JDO_PERSISTENCE_CAPABLE_SUPERCLASS_FIELD, CLASS_DESC, 
				access);
	}

	private void initSuperRefs() {
		// protected transient
		int access = 132;
		superInitRef = addMemberRef(JDO_STATE_MANAGER_FIELD, 
				STATE_MANAGER_DESC, access);
		superStateRef = addMemberRef(JDO_FLAGS_FIELD, BYTE_DESC, access);
	}
	
	/**
	 * Builds or extends the static initializer: it stores the inherited field count, superclass,
	 * names, types and flags into the static fields, then registers the class through
	 * JDO_IMPL_HELPER_CLASS. When an initializer already exists, the new code follows its body
	 * with the final return byte dropped, and clinitLength shifts the handler range recorded at
	 * the end.
	 */
	private void emitFieldMetadata() {
		boolean needRet = beginMethod(CLINIT_NAME, VOID_NO_ARG_DESC);
		int clinitLength = 0;
		if (currentBlock != null) {
			byte[] code = 
				currentBlock.getCodeAttribute().getCode();
			clinitLength = code.length;
			// drop a trailing return of an existing static initializer
			if (code[clinitLength - 1] == -79) {
				clinitLength--;
			}
		}
		List fieldInfos = persistentFields;
		int fieldCount = fieldInfos.size();
		// Inherited count: invokestatic of ownerType's managed-field count for a subclass,
		// iconst_0 for a root.
		if (superType2 != null) {
			putByteShort((byte) -72, 
					addMethodRef(ownerType, JDO_GET_MANAGED_FIELD_COUNT_NAME, 
							INT_NO_ARG_DESC));
		} else {
			putByte((byte) 3);
		}
		putByteShort((byte) -77, flagsFieldRef);
		// Superclass literal for a subclass, aconst_null for a root, stored into the
		// managerFieldRef field.
		if (superType2 != null) {
			putClassLiteral(ownerType, null);
		} else {
			putByte((byte) 1);
		}
		putByteShort((byte) -77, managerFieldRef);
		// anewarray String[fieldCount], then for each field dup, index, ldc name, aastore.
		putIntConst(fieldCount);
		putByteShort((byte) -67, addClassRef(STRING_CLASS));
		for (int i = 0; i < fieldCount; i++) {
			FieldInfo info = 
				(FieldInfo)fieldInfos.get(i);
			putByte((byte) 89);
			putIntConst(i);
			putLdcConstant(info.getFieldName());
			putByte((byte) 83);
		}
		putByteShort((byte) -77, stateFieldRef);
		putIntConst(fieldCount);
		putByteShort((byte) -67, addClassRef(CLASS_CLASS));
		for (int i = 0; i < fieldCount; i++) {
			FieldInfo info = 
				(FieldInfo)fieldInfos.get(i);
			Utf8Value descriptor = info.getFieldDescriptor();
			JavaType typeInfo = info.getTypeInfo();
			putByte((byte) 89);
			putIntConst(i);
			putClassLiteral(descriptor, typeInfo);
			putByte((byte) 83);
		}
		putByteShort((byte) -77, loadedFieldRef);
		// newarray with type code 8 (T_BYTE) builds the byte[] of per-field flags; each entry is
		// set with bastore.
		putIntConst(fieldCount);
		putByte((byte) -68);
		putByte((byte) 8);
		for (int i = 0; i < fieldCount; i++) {
			putByte((byte) 89);
			putIntConst(i);
			FieldInfo info = 
				(FieldInfo)fieldInfos.get(i);
			int flags;
			// Tests run in this order, so a field that is both transactional and embedded gets 4.
			if (info.isTransactional()) {
				flags = 4;
			} else if (info.isEmbedded()) {
				flags = 8;
			} else if (info.isVersioned()){
				flags = 5;
			} else {
				flags = 10;
			}
			putIntConst(flags);
			putByte((byte) 84);
		}
		putByteShort((byte) -77, persistentFieldRef);
		// Registration arguments: this class literal, the names, types and flags arrays, the
		// superclass, and a fresh instance, or aconst_null for an abstract class, which cannot be
		// instantiated.
		putClassLiteral(thisType, null);
		putByteShort((byte) -78, stateFieldRef);
		putByteShort((byte) -78, loadedFieldRef);
		putByteShort((byte) -78, persistentFieldRef);
		putByteShort((byte) -78, managerFieldRef);
		if (classFile.isAbstract()) {
			putByte((byte) 1);
		} else {
			putByteShort((byte) -69, classIndex);
			putByte((byte) 89);
			putByteShort((byte) -73, 
					addMethodRef(thisType, INIT_NAME, VOID_NO_ARG_DESC));
		}
		putByteShort((byte) -72, addMethodRef(JDO_IMPL_HELPER_CLASS, 
				REGISTER_CLASS_NAME, VOID_CLASS_STRING_ARRAY_CLASS_ARRAY_BYTES_CLASS_PC_DESC));
		// the registration call above is guarded by an exception handler
		int tryStart = getCodeLength() - blockStart;
		// The goto is written with its 2-byte offset left blank and patched below to jump over the
		// handler that follows.
		putByte((byte) -89);
		setCodeLength(getCodeLength() + 2);
		int tryEnd = getCodeLength() - blockStart;
		// Handler: the caught exception goes to local 0, its getMessage result to local 1, and
		// emitThrowNewIndexed receives slot 1.
		putByte((byte) 75);
		putByte((byte) 42);
		putByteShort((byte) -74, 
			addMethodRef(THROWABLE_CLASS, GET_MESSAGE_NAME, 
					STRING_NO_ARG_DESC));
		putByte((byte) 76);
		emitThrowNewIndexed(NO_CLASS_DEF_ERROR, 1);
		// Points the earlier goto at the goto 4 below, which skips itself and the pop.
		putShortAt(tryStart + 1 , getCodeLength() - tryStart);
		putByteShort((byte) -89, 4);
		int doneStart = getCodeLength() - blockStart;
		putByte((byte) 87);
		// A new initializer needs its own return before createBlock; an existing one is merged
		// through addRange and flushRanges.
		if (needRet) {
			putByte((byte) -79);
			createBlock(8, 7, 2);
		} else {
			addRange(clinitLength, 0);
			flushRanges(7, 2);
		}
		// Offsets are shifted by clinitLength because the new code sits after any existing
		// initializer body.
		currentBlock.getCodeAttribute().addStackMapEntry(clinitLength, clinitLength + tryStart, clinitLength + tryEnd, 
				addClassRef(CLASS_NOT_FOUND_EXCEPTION));
	}

	/**
	 * Returns this class's own field count plus, for a subclass, ownerType's count; for example, 3
	 * own fields over a superclass reporting 2 gives 5.
	 */
	private void emitGetManagedFieldCount() {
		if (!beginMethod(JDO_GET_MANAGED_FIELD_COUNT_NAME, 
				INT_NO_ARG_DESC)) return;
		putIntConst(persistentFields.size());
		if (superType2 != null) {
			putByteShort((byte) -72, addMethodRef(ownerType, 
					JDO_GET_MANAGED_FIELD_COUNT_NAME, INT_NO_ARG_DESC));
			putByte((byte) 96);
		}
		putByte((byte) -84);
		createBlock(12, 
				(superType2 != null) ? 2 : 1, 1);
	}

	/**
	 * No-arg constructor that calls superType's no-arg constructor, emitted only when beginMethod
	 * returns true.
	 */
	private void emitDefaultConstructor() {
		if (!beginMethod(INIT_NAME, VOID_NO_ARG_DESC)) return;
		putByte((byte) 42);
		putByteShort((byte) -73, 
				addMethodRef(superType, INIT_NAME, VOID_NO_ARG_DESC));
		putByte((byte) -79);
		createBlock(4, 1, 1);
	}

	/**
	 * Emits the two JDO_NEW_INSTANCE_NAME overloads, one taking only a state manager and one
	 * taking an extra argument. A concrete class creates an instance, stores the state manager
	 * argument into its state manager field, sets its flags field to 1 and returns it; an abstract
	 * class throws JDO_FATAL_USER_EXCEPTION instead.
	 */
	private void emitIsDirtyChecks(boolean withObjectArg) {
		Utf8Value desc = withObjectArg ? PC_STATE_MANAGER_OBJECT_DESC :  
			PC_STATE_MANAGER_DESC;
		int maxLocals = withObjectArg ? 3 : 2;
		if (!beginMethod(JDO_NEW_INSTANCE_NAME, desc)) return;
		if (classFile.isAbstract()) {
			emitThrowNew(JDO_FATAL_USER_EXCEPTION);
			createBlock(1, 2, maxLocals);
		} else {
			putByteShort((byte) -69, classIndex);
			putByte((byte) 89);
			putByteShort((byte) -73, 
				addMethodRef(thisType, INIT_NAME, VOID_NO_ARG_DESC));
			int opcode;
			// The new instance goes in the first free local: slot 3 when the arguments fill slots
			// 1 and 2, otherwise slot 2.
			if (withObjectArg) {
				putByte((byte) 78);
				opcode = 45;
			} else {
				putByte((byte) 77);
				opcode = 44;
			}
			putByte((byte) opcode);
			putByte((byte) 43);
			putByteShort((byte) -75, superInitRef);
			putByte((byte) opcode);
			putIntConst(1);
			putByteShort((byte) -75, superStateRef);
			putByte((byte) opcode);
			putByte((byte) -80);
			createBlock(1, 3, maxLocals + 1);			
		}
	}

	/**
	 * Calls superType's clone, applies emitTypeCheck, returns the result and declares
	 * CLONE_NOT_SUPPORTED_EXCEPTION.
	 */
	private void emitClone() {
		if (!beginMethod(CLONE_NAME, OBJECT_NO_ARG_DESC)) return;
		putByte((byte) 42);
		putByteShort((byte) -73, 
				addMethodRef(superType, CLONE_NAME, OBJECT_NO_ARG_DESC));
		emitTypeCheck();
		putByte((byte) -80);
		createBlock(4, 3, 2);
		((ExceptionsAttribute)currentBlock.getOrCreateExceptionsAttribute()).addException(
				CLONE_NOT_SUPPORTED_EXCEPTION);
	}

	/**
	 * Exposes the state manager field ref to other classes in the package.
	 */
	int getInitRef() {
		return superInitRef;
	}

	/**
	 * Exposes the flags field ref to other classes in the package.
	 */
	int getSizeRef() {
		return superStateRef;
	}

	/**
	 * Emits the copy-fields method taking another object and an int[] of field numbers. It throws
	 * IllegalArgumentException when this instance has no state manager or when the cast argument's
	 * state manager is a different object, then calls the per-field copy method once for each
	 * array entry. With no own fields only a return is emitted.
	 */
	private void emitCopyFields() {
		if (!beginMethod(JDO_COPY_FIELDS_NAME, VOID_OBJECT_INT_ARRAY_DESC)) return;
		if (persistentFields.size() > 0) {
			loadThisField();
			// The offset 11 jumps over this 3-byte ifnonnull and the throw that follows, so it
			// assumes emitThrowNew emits 8 bytes.
			putByteShort((byte) -57, 11);
			emitThrowNew(ILLEGAL_ARGUMENT_EXCEPTION);
			putByte((byte) 43);
			putCheckCast(thisType);
			putByte((byte) 78);
			loadThisField();
			putByte((byte) 45);
			putByteShort((byte) -76, superInitRef);
			putByteShort((byte) -91, 11);
			emitThrowNew(ILLEGAL_ARGUMENT_EXCEPTION);
			// Locals: 3 holds the cast argument, 4 the array length and 5 the counter; the goto
			// jumps forward to the condition, so an empty array runs no iteration.
			putByte((byte) 44);
			putByte((byte) -66);
			putByte((byte) 54);
			putByte((byte) 4);
			putByte((byte) 3);
			putByte((byte) 54);
			putByte((byte) 5);
			putByteShort((byte) -89, 3);
			int loopStart = getCodeLength();
			putByte((byte) 42);
			putByte((byte) 45);
			putByte((byte) 44);
			putByte((byte) 21);
			putByte((byte) 5);
			putByte((byte) 46);
			putByteShort((byte) -74, 
					constants.addMethodRef(thisType, JDO_COPY_FIELD_NAME, 
							new Utf8Value("(L" + thisType + ";I)V")));
			putByte((byte) -124);
			putByte((byte) 5);
			putByte((byte) 1);
			// patch the initial goto to jump to the loop condition
			putShortAt(loopStart - 2, getCodeLength() - loopStart + 3);
			putByte((byte) 21);
			putByte((byte) 5);
			putByte((byte) 21);
			putByte((byte) 4);
			// A backward if_icmplt offset is measured from its own opcode, hence loopStart minus
			// the current length.
			putByteShort((byte) -95, loopStart - getCodeLength());
		}
		putByte((byte) -79);
		createBlock(1, 4, 6);
	}
	
	/**
	 * Emits the per-field copy method taking an instance of this type and an absolute field
	 * number. The number minus the inherited count selects a tableswitch case that copies that
	 * field from the argument into this object; any other number goes to the superclass's version
	 * with the absolute number, or throws IllegalArgumentException at a root. Example: inherited
	 * count 2 and number 3 select case 1.
	 */
	private void emitSetStateArray() {
		if (!beginMethod(JDO_COPY_FIELD_NAME, 
				new Utf8Value("(L" + thisType + ";I)V"))) return;
		int[] fi = fieldIndices;
		int fieldCount = fi.length;
		// With no own fields no switch is emitted, so every number takes the fallback path.
		if (fieldCount > 0) {
			putByte((byte) 28);
			putByteShort((byte) -78, flagsFieldRef);
			putByte((byte) 100);
			int start = getCodeLength();
			putTableSwitch(0, fieldCount - 1);
			int jpos = getCodeLength();
			// the default offset precedes the low and high values
			int defaultPos = jpos - 12;
			// Jump-table entries are 4 bytes each; they are reserved here and filled per case with
			// offsets measured from the tableswitch opcode at start.
			setCodeLength(jpos + fieldCount * 4);
			for (int i = 0; i < fieldCount; i++) {
				putIntAt(jpos, getCodeLength() - start);
				jpos += 4;
				int fieldRef = fi[i];
				putByte((byte) 42);
				putByte((byte) 43);
				putByteShort((byte) -76, fieldRef);
				putByteShort((byte) -75, fieldRef);
				putByte((byte) -79);
			}
			putIntAt(defaultPos, getCodeLength() - start);
		}
		if (superType2 != null) {
			putByte((byte) 42);
			putByte((byte) 43);
			putByte((byte) 28);
			putByteShort((byte) -73, 
					constants.addMethodRef(ownerType, JDO_COPY_FIELD_NAME, 
							new Utf8Value("(L" + ownerType + ";I)V")));
			putByte((byte) -79);
		} else {
			emitThrowNew(ILLEGAL_ARGUMENT_EXCEPTION);
		}
		createBlock(20, 3, 3);
	}

	/**
	 * Emits three object-id factory overloads when beginMethod returns true: the no-arg one
	 * returns null, and the String one returns OID_CLASS's valueOf of its argument.
	 */
	private void emitStaticInit() {
		if (beginMethod(JDO_NEW_OBJECT_ID_INSTANCE_NAME, OBJECT_NO_ARG_DESC)) {
			putByte((byte) 1);
			putByte((byte) -80);
			createBlock(1, 1, 1);
		}
		if (beginMethod(JDO_NEW_OBJECT_ID_INSTANCE_NAME, OBJECT_STRING_DESC)) {
			putByte((byte) 43);
			putByteShort((byte) -72, addMethodRef(OID_CLASS, VALUE_OF_NAME, OBJECT_STRING_DESC));
			putByte((byte) -80);
			createBlock(1, 1, 2);
		}
		// JDO 2+: the key is taken in its string form
		if (beginMethod(JDO_NEW_OBJECT_ID_INSTANCE_NAME, OBJECT_OBJECT_DESC)) {
			putByte((byte) 43);
			putByteShort((byte) -74, addMethodRef(OBJECT_CLASS, TO_STRING_NAME, STRING_NO_ARG_DESC));
			putByteShort((byte) -72, addMethodRef(OID_CLASS, VALUE_OF_NAME, OBJECT_STRING_DESC));
			putByte((byte) -80);
			createBlock(1, 1, 2);
		}
	}

	/**
	 * JDO 2+ members: versions and detachment are not supported, so there is no version and the
	 * instance is never detached.
	 */
	private void emitDetachedGetters() {
		if (beginMethod(JDO_GET_VERSION_NAME, OBJECT_NO_ARG_DESC)) {
			putByte((byte) 1);
			putByte((byte) -80);
			createBlock(1, 1, 1);
		}
		if (beginMethod(JDO_IS_DETACHED_NAME, BOOLEAN_NO_ARG_DESC)) {
			putByte((byte) 3);
			putByte((byte) -84);
			createBlock(1, 1, 1);
		}
	}

	/**
	 * Each of the three hook methods is created through startStubMethod with the given name and
	 * descriptor.
	 */
	private void emitSerialHook() {
		startStubMethod(JDO_COPY_KEY_FIELDS_TO_OBJECT_ID_NAME, VOID_OBJECT_DESC);
	}

	private void emitSerialHook2() {
		startStubMethod(JDO_COPY_KEY_FIELDS_TO_OBJECT_ID_NAME, VOID_OBJECT_ID_FIELD_SUPPLIER_DESC);
	}

	private void emitEnumHook() {
		startStubMethod(JDO_COPY_KEY_FIELDS_FROM_OBJECT_ID_NAME, VOID_OBJECT_ID_FIELD_CONSUMER_DESC);
	}

	/**
	 * Returns false when the state manager field is null, otherwise the state manager's key method
	 * applied to this. The ifnonnull offset 5 skips the 3-byte branch, iconst_0 and ireturn.
	 */
	private void emitBooleanGetter(Utf8Value name, Utf8Value key) {
		if (!beginMethod(name, BOOLEAN_NO_ARG_DESC)) return;
		loadThisField();
		putByte((byte) 76);
		putByte((byte) 43);
		putByteShort((byte) -57, 5);
		putByte((byte) 3);
		putByte((byte) -84);
		putByte((byte) 43);
		putByte((byte) 42);
		putInvokeInterface(
			addStaticMethodRef(key, BOOLEAN_PC_DESC), 2);
		putByte((byte) -84);
		createBlock(17, 2, 2);
	}

	/**
	 * Same shape for Object results: ifnull offset 11 jumps to aconst_null and areturn when there
	 * is no state manager.
	 */
	private void emitObjectGetter(Utf8Value name, Utf8Value key) {
		if (!beginMethod(name, OBJECT_NO_ARG_DESC)) return;
		loadThisField();
		putByte((byte) 76);
		putByte((byte) 43);
		putByteShort((byte) -58, 11);
		putByte((byte) 43);
		putByte((byte) 42);
		putInvokeInterface(
			addStaticMethodRef(key, OBJECT_PC_DESC), 2);
		putByte((byte) -80);
		putByte((byte) 1);
		putByte((byte) -80);
		createBlock(17, 2, 2);		
	}

	/**
	 * Returns null without a state manager, otherwise the state manager's
	 * GET_PERSISTENCE_MANAGER_NAME result for this.
	 */
	private void emitLongGetter() {
		if (!beginMethod(JDO_GET_PERSISTENCE_MANAGER_NAME, 
				PERSISTENCE_MANAGER_NO_ARG_DESC)) return;
		loadThisField();
		putByte((byte) 76);
		putByte((byte) 43);
		putByteShort((byte) -57, 5);
		putByte((byte) 1);
		putByte((byte) -80);
		putByte((byte) 43);
		putByte((byte) 42);
		putInvokeInterface(
			addStaticMethodRef(GET_PERSISTENCE_MANAGER_NAME, PERSISTENCE_MANAGER_PC_DESC), 2);
		putByte((byte) -80);
		createBlock(17, 2, 2);		
	}

	/**
	 * With no current state manager the argument is stored directly (ifnull offset 19 reaches the
	 * second aload_0); otherwise the field receives the current manager's
	 * REPLACING_STATE_MANAGER_NAME result for this and the argument.
	 */
	private void emitReplaceStateManager() {
		if (!beginMethod(JDO_REPLACE_STATE_MANAGER_NAME, VOID_STATE_MANAGER_DESC)) return;
		loadThisField();
		putByteShort((byte) -58, 19);
		putByte((byte) 42);
		loadThisField();
		putByte((byte) 42);
		putByte((byte) 43);
		putInvokeInterface(
				addStaticMethodRef(REPLACING_STATE_MANAGER_NAME, STATE_MANAGER_PC_STATE_MANAGER_DESC), 3);
		putByteShort((byte) -75, superInitRef);
		putByte((byte) -79);
		putByte((byte) 42);
		putByte((byte) 43);
		putByteShort((byte) -75, superInitRef);
		putByte((byte) -79);
		createBlock(49, 4, 3);		
	}
	
	/**
	 * Sets the flags field from the state manager's REPLACING_FLAGS_NAME result for this; ifnull
	 * offset 14 jumps straight to the return, leaving the flags unchanged when there is no state
	 * manager.
	 */
	private void emitIntGetter() {
		if (!beginMethod(JDO_REPLACE_FLAGS_NAME, VOID_NO_ARG_DESC)) return;
		loadThisField();
		putByte((byte) 76);
		putByte((byte) 43);
		putByteShort((byte) -58, 14);
		putByte((byte) 42);
		putByte((byte) 43);
		putByte((byte) 42);
		putInvokeInterface(
			addStaticMethodRef(REPLACING_FLAGS_NAME, BYTE_PC_DESC), 2);
		putByteShort((byte) -75, superStateRef);
		putByte((byte) -79);
		createBlock(17, 3, 2);		
	}

	/**
	 * Forwards the String argument with this to the state manager's MAKE_DIRTY_NAME; when the
	 * state manager is null, ifnull offset 11 lands on the return.
	 */
	private void emitMakeDirty() {
		if (!beginMethod(JDO_MAKE_DIRTY_NAME, 
				VOID_STRING_DESC)) return;
		loadThisField();
		putByte((byte) 77);
		putByte((byte) 44);
		putByteShort((byte) -58, 11);
		putByte((byte) 44);
		putByte((byte) 42);
		putByte((byte) 43);
		putInvokeInterface(
				addStaticMethodRef(MAKE_DIRTY_NAME, 
						VOID_PC_STRING_DESC), 3);
		putByte((byte) -79);
		createBlock(17, 3, 3);
	}

	/**
	 * Adds SERIAL_VERSION_UID_FIELD as a long constant of versionStamp unless the class already
	 * declares it.
	 */
	private void emitTraceField() {
		if (classFile.findField(SERIAL_VERSION_UID_FIELD) == null) {
			FieldMemberInfo attr;
			// private static final
			attr = new FieldMemberInfo(constants, 
					26, 
					SERIAL_VERSION_UID_FIELD, LONG_DESC);
			attr.setConstantValueIndex(constants.addLong(versionStamp));
			classFile.addField(attr);
		}
	}

	/**
	 * Skips classes that define WRITE_REPLACE_NAME with this descriptor; otherwise emits
	 * writeObject, which calls the pre-serialize method and then the stream's default write, and
	 * declares IO_EXCEPTION.
	 */
	private void emitWriteObject() {
		if (classFile.findMethod(WRITE_REPLACE_NAME, 
				SERIALIZABLE_SERIALIZABLE_DESC) != null) return;
		if (!beginMethod(WRITE_OBJECT_NAME, VOID_OBJECT_OUTPUT_STREAM_DESC)) return;
		putByte((byte) 42);
		putByteShort((byte) -74, addMethodRef(thisType, 
				JDO_PRE_SERIALIZE_NAME, VOID_NO_ARG_DESC));
		putByte((byte) 43);
		putByteShort((byte) -74, addMethodRef(OBJECT_OUTPUT_STREAM_CLASS, 
				DEFAULT_WRITE_OBJECT_NAME, VOID_NO_ARG_DESC));
		putByte((byte) -79);
		createBlock(2, 1, 2);
		((ExceptionsAttribute)currentBlock.getOrCreateExceptionsAttribute()).addException(
				IO_EXCEPTION);
	}

	/**
	 * Calls the state manager's PRE_SERIALIZE_NAME with this, or just returns when the field is
	 * null (ifnull offset 10).
	 */
	private void emitPreSerialize() {
		if (!beginMethod(JDO_PRE_SERIALIZE_NAME, VOID_NO_ARG_DESC)) return;
		loadThisField();
		putByte((byte) 76);
		putByte((byte) 43);
		putByteShort((byte) -58, 10);
		putByte((byte) 43);
		putByte((byte) 42);
		putInvokeInterface(addStaticMethodRef(PRE_SERIALIZE_NAME, 
				VOID_PC_DESC), 2);
		putByte((byte) -79);
		createBlock(20, 2, 2);		
	}

	/**
	 * Emits the replace-field method for an absolute field number n, with local 2 set to n minus
	 * the inherited count. A subclass sends a negative relative index to ownerType's version with
	 * the original n. Each case stores the value returned by the type's replacing call on the
	 * state manager for (this, n), with a checkcast for array fields; unknown numbers throw
	 * IllegalArgumentException.
	 */
	private void emitReplaceField() {
		if (!beginMethod(JDO_REPLACE_FIELD_NAME, VOID_INT_DESC)) return;
		List fieldInfos = persistentFields;
		int fieldCount = fieldInfos.size();
		putByte((byte) 27);
		putByteShort((byte) -78, flagsFieldRef);
		putByte((byte) 100);
		putByte((byte) 61);
		if (superType2 != null) {
			// inherited fields are delegated to the superclass
			int superMethodRef = constants.addMethodRef(ownerType, JDO_REPLACE_FIELD_NAME, VOID_INT_DESC);
			putByte((byte) 28);
			// ifge offset 9 skips the 9-byte super call (branch, aload_0, iload_1, invokespecial,
			// return) when the relative index is not negative.
			putByteShort((byte) -100, 9);
			putByte((byte) 42);
			putByte((byte) 27);
			putByteShort((byte) -73, superMethodRef);
			putByte((byte) -79);
		}
		// With no own fields, every number that reaches this point throws.
		if (fieldCount == 0) {
			emitThrowNew(ILLEGAL_ARGUMENT_EXCEPTION);
			createBlock(1, 2, 3);
			return;
		}
		putByte((byte) 28);
		int start = getCodeLength();
		putTableSwitch(0, fieldCount - 1);
		int jpos = getCodeLength();
		int defaultPos = jpos - 12;
		setCodeLength(jpos + fieldCount * 4);
		for (int i = 0; i < fieldCount; i++) {
			FieldInfo info = 
				(FieldInfo)fieldInfos.get(i);
			Utf8Value descriptor = info.getFieldDescriptor();
			info.getFieldName();
			JavaType typeInfo = info.getTypeInfo();
			putIntAt(jpos, getCodeLength() - start);
			jpos += 4;
			putByte((byte) 42);
			loadThisField();
			putByte((byte) 42);
			putByte((byte) 27);
			putInvokeInterface(typeInfo.getReplacingFieldRef(constants), 3);
			if (JavaType.isArrayDescriptor(descriptor)) {
				putCheckCast(descriptor);
			}
			putByteShort((byte) -75, fieldIndices[i]);
			putByte((byte) -79);
		}
		putIntAt(defaultPos, getCodeLength() - start);
		emitThrowNew(ILLEGAL_ARGUMENT_EXCEPTION);
		createBlock(1, 4, 3);
	}

	/**
	 * Mirror of emitReplaceField: each case hands the field's current value to the type's provided
	 * call on the state manager as (this, n, value).
	 */
	private void emitProvideField() {
		if (!beginMethod(JDO_PROVIDE_FIELD_NAME, VOID_INT_DESC)) return;
		List fieldInfos = persistentFields;
		int fieldCount = fieldInfos.size();
		putByte((byte) 27);
		putByteShort((byte) -78, flagsFieldRef);
		putByte((byte) 100);
		putByte((byte) 61);
		if (superType2 != null) {
			// inherited fields are delegated to the superclass
			int superMethodRef = constants.addMethodRef(ownerType, JDO_PROVIDE_FIELD_NAME, VOID_INT_DESC);
			putByte((byte) 28);
			putByteShort((byte) -100, 9);
			putByte((byte) 42);
			putByte((byte) 27);
			putByteShort((byte) -73, superMethodRef);
			putByte((byte) -79);
		}
		if (fieldCount == 0) {
			emitThrowNew(ILLEGAL_ARGUMENT_EXCEPTION);
			createBlock(1, 2, 3);
			return;
		}
		putByte((byte) 28);
		int start = getCodeLength();
		putTableSwitch(0, fieldCount - 1);
		int jpos = getCodeLength();
		int defaultPos = jpos - 12;
		setCodeLength(jpos + fieldCount * 4);
		for (int i = 0; i < fieldCount; i++) {
			FieldInfo info = 
				(FieldInfo)fieldInfos.get(i);
			info.getFieldDescriptor();
			info.getFieldName();
			JavaType typeInfo = info.getTypeInfo();
			putIntAt(jpos, getCodeLength() - start);
			jpos += 4;
			loadThisField();
			putByte((byte) 42);
			putByte((byte) 27);
			putByte((byte) 42);
			putByteShort((byte) -76, fieldIndices[i]);
			// The count 3 plus slot size covers the receiver, this, n and the value, which takes
			// two slots for a two-slot type.
			putInvokeInterface(typeInfo.getProvidedFieldRef(constants), 3 + typeInfo.getSlotSize());
			putByte((byte) -79);
		}
		putIntAt(defaultPos, getCodeLength() - start);
		emitThrowNew(ILLEGAL_ARGUMENT_EXCEPTION);
		createBlock(1, 5, 3);
	}

	/**
	 * Emits a loop that calls this class's key method once per element of the int[], in array
	 * order; an empty array makes no call. The goto offset 13 reaches the condition, and if_icmplt
	 * -12 returns to the loop body.
	 */
	private void emitFieldSetter(Utf8Value name, Utf8Value key) {
		if (!beginMethod(name, VOID_INT_ARRAY_DESC)) return;
		putByte((byte) 43);
		putByte((byte) -66);
		putByte((byte) 61);
		putByte((byte) 3);
		putByte((byte) 62);
		putByteShort((byte) -89, 13);
		putByte((byte) 42);
		putByte((byte) 43);
		putByte((byte) 29);
		putByte((byte) 46);
		putByteShort((byte) -74, addMethodRef(thisType, 
			key, VOID_INT_DESC));
		putByte((byte) -124);
		putByte((byte) 3);
		putByte((byte) 1);
		putByte((byte) 29);
		putByte((byte) 28);
		putByteShort((byte) -95, -12);
		putByte((byte) -79);
		createBlock(17, 3, 4);
	}

	/**
	 * Emits one getter and one setter per own field, using its list position as the relative
	 * index.
	 */
	private void emitFieldAccessors() {
		List fieldInfos = persistentFields;
		int fieldCount = fieldInfos.size();
		for (int i = 0; i < fieldCount; i++) {
			FieldInfo info = 
				(FieldInfo)fieldInfos.get(i);
			int fieldRef = fieldIndices[i];
			emitGetter(info, i, fieldRef);
			emitSetter(info, i, fieldRef);
		}
	}

	/**
	 * Emits the static field reader, which takes the instance in local 0. Without getter mediation
	 * the field is read directly. Otherwise the field is returned directly when the flags field is
	 * not positive (versioned fields only), when there is no state manager, or when the state
	 * manager reports it loaded; if not loaded, the typed get call receives (instance, n, current
	 * value) and its result is returned.
	 */
	private void emitGetter(FieldInfo info, int index, int fieldRef) {
		Utf8Value descriptor = info.getFieldDescriptor();
		JavaType typeInfo = info.getTypeInfo();
		byte returnOpcode = typeInfo.getReturnOpcode();
		if (!beginMethod(info.getJdoGetter(), info.getReaderSignature())) return;
		if (helperMethodRef == 0) {
			helperMethodRef = constants.addInterfaceMethodRef(STATE_MANAGER_CLASS, 
					IS_LOADED_NAME, BOOLEAN_PC_INT_DESC);
		}
		if (!info.isGetterMediated()) {
			putByte((byte) 42);
			putByteShort((byte) -76, fieldRef);
			putByte(returnOpcode);
			createBlock(25, typeInfo.getSlotSize(), 2);
			return;
		}
		if (info.isVersioned()) {
			putByte((byte) 42);
			putByteShort((byte) -76, superStateRef);
			putByteShort((byte) -99, 8);
			putByte((byte) 42);
			putByteShort((byte) -76, fieldRef);
			putByte(returnOpcode);
		}
		loadThisField();
		putByte((byte) 89);
		putByte((byte) 77);
		// ifnonnull offset 8 skips the direct return; the dup keeps the state manager in local 2
		// for both calls below.
		putByteShort((byte) -57, 8);
		putByte((byte) 42);
		putByteShort((byte) -76, fieldRef);
		putByte(returnOpcode);
		// Absolute field number is the inherited count plus index, kept in local 1; for example,
		// inherited 2 and index 1 give 3.
		putByteShort((byte) -78, flagsFieldRef);
		if (index > 0) {
			putIntConst(index);
			putByte((byte) 96);
		}
		putByte((byte) 60);
		putByte((byte) 44);
		putByte((byte) 42);
		putByte((byte) 27);
		putInvokeInterface(helperMethodRef, 3);
		putByteShort((byte) -103, 8);
		putByte((byte) 42);
		putByteShort((byte) -76, fieldRef);
		putByte(returnOpcode);
		putByte((byte) 44);
		putByte((byte) 42);
		putByte((byte) 27);
		putByte((byte) 42);
		putByteShort((byte) -76, fieldRef);
		putInvokeInterface(typeInfo.getGetFieldRef(constants), 3 + typeInfo.getSlotSize());
		if (JavaType.isArrayDescriptor(descriptor)) {
			putCheckCast(descriptor);
		}
		putByte(returnOpcode);
		// 0x18 adds ACC_STATIC and ACC_FINAL to the field's own access mode.
		createBlock(0x18 | info.getAccessMode(), 4 + typeInfo.getSlotSize(), 3);
	}

	/**
	 * Emits the static field writer taking the instance and the new value. A mediated setter
	 * passes (instance, n, old value read through the getter, new value) to the state manager's
	 * typed set call, unless the state manager is null or, for versioned or transactional fields
	 * with tracing off, the flags field is 0. Those cases, and unmediated setters, assign
	 * directly.
	 */
	private void emitSetter(FieldInfo info, int index, int fieldRef) {
		Utf8Value descriptor = info.getFieldDescriptor();
		JavaType typeInfo = info.getTypeInfo();
		int size = typeInfo.getSlotSize();
		// load opcode for the value argument in local slot 1
		byte loadOpcode = (byte) (typeInfo.getLoadOpcode() + 1);
		if (!beginMethod(info.getJdoSetter(), info.getWriterSignature())) return;
		if (info.isSetterMediated()) {
			int flagsJump = 0;
			int jumpEnd = 0;
			if (!traceDirtyFields && (info.isVersioned() || info.isTransactional())) {
				putByte((byte) 42);
				putByteShort((byte) -76, superStateRef);
				flagsJump = getCodeLength();
				// Branch offsets are written as 0 and patched once the position of the direct
				// assignment is known.
				putByteShort((byte) -103, 0);
			}
			loadThisField();
			int nullJump = getCodeLength();
			putByteShort((byte) -58, 0);
			loadThisField();
			putByte((byte) 42);
			putByteShort((byte) -78, flagsFieldRef);
			if (index > 0) {
				putIntConst(index);
				putByte((byte) 96);
			}
			putByte((byte) 42);
			putByteShort((byte) -72, addMethodRef(thisType, info.getJdoGetter(), info.getReaderSignature()));
			putByte(loadOpcode);
			// The count 3 + 2*size covers the receiver, the instance, n and both the old and new
			// values.
			putInvokeInterface(typeInfo.getPutFieldRef(constants), 3 + 2 * size);
			putByte((byte) -79);
			// patch the forward jumps to the direct assignment below
			if (flagsJump != 0) {
				putShortAt(flagsJump + 1, getCodeLength() - flagsJump);
			}
			putShortAt(nullJump + 1, getCodeLength() - nullJump);
		}
		putByte((byte) 42);
		putByte(loadOpcode);
		if (JavaType.isArrayDescriptor(descriptor)) {
			putCheckCast(descriptor);
		}
		putByteShort((byte) -75, fieldRef);
		putByte((byte) -79);
		createBlock(0x18 | info.getAccessMode(), 5 + 2 * size, 1 + size);
	}

	// aload_0; getfield of the state manager field
	private void loadThisField() {
		putByte((byte) 42);
		putByteShort((byte) -76, superInitRef);
	}

}
