package com.fenvedex.enhancer;

import com.fenvedex.classfile.ConstantPool;
import com.fenvedex.classfile.FieldMemberInfo;
import com.fenvedex.classfile.Utf8Value;
import com.fenvedex.metadata.FieldMetadata;
import com.fenvedex.metadata.PersistenceModifiers;

/**
 * Class used to parse / encapsulate fields field.
 */
public final class FieldInfo implements PersistenceModifiers, Comparable { 

  /** The Enhancer object handling the current class enhancement. */
  private ClassEnhancer classMeta;
  
  /** The class declaring the field. */
  private Utf8Value declaringType;
  
  /** The simple field's name. */
  private Utf8Value fieldName;  
  
  /** The field's type descriptor encoded according to the JVM specs. */
  private Utf8Value fieldDescriptor;  
  
  /** A boolean flag indicating whether the field is declared final. */
  private boolean primaryKey;  
  
  /** The modifiers allowing to access the field. */
  private int modifiers;

  /**
   * The persistence modifier for the field - none, persistent or transactional.
   */
  private String persistenceMode;

  /** The Java type of this field. */
  private JavaType typeInfo;  
  
  /** A boolean flag indicating whether the field is in the default fetch group. */
  private boolean isVersioned;

  private Utf8Value fieldAccessor;

  /** The JDO getter's signature backup. */
  private Utf8Value readerSignatureCache;

  /** The JDO getter's NameAndType index. */
  private int getterIndex;

  /** The constant pool currently using the NameAndType index. */
  private ConstantPool getterEmitter;

  private Utf8Value typeDescriptor;

  /** The JDO setter's signature backup. */
  private Utf8Value writerSignatureCache;

  /** The JDO setter's NameAndType index. */
  private int setterIndex;

  /** The constant pool currently using the NameAndType index. */
  private ConstantPool setterEmitter;


  /**
   * Create and initialize a field descriptor from a class member information
   * (obtained by reading a class file) using a read field filter configuration.
   */
  static FieldInfo parseField(FieldMemberInfo member,
                              ClassEnhancer classEnhancer,
                              FieldMetadata fieldMetadata,
                              EnhancerFilter filter) {

    Utf8Value fieldName = member.getName();
    Utf8Value fieldDescriptor = member.getDescriptor();
    String persistenceMode = null;

    // JVM access flags: final (0x10), static (0x08), transient (0x80).
    int accessFlags = member.getAccessFlags();
    // Flags are read straight from the class file and drive every default below; metadata can
    // never make a static or final field managed.
    boolean isFinal = (accessFlags & 0x10) != 0;
    boolean isStatic = (accessFlags & 0x08) != 0;
    boolean isTransient = (accessFlags & 0x80) != 0;
    
    // If the field has JDO metadata use its persistence-modifier.
    if (fieldMetadata != null) {
      persistenceMode = fieldMetadata.getPersistenceModifier();
      if (persistenceMode != null) {
        // A declared persistence-modifier is dropped for static or final fields after a warning,
        // and the field then falls through to the defaults below.
        if (isFinal || isStatic) {
          classEnhancer.getEnhancer().logError("Warning: static / final field '" + fieldName + "' cannot be managed");
          persistenceMode = null;
        }
      }
    }
    
    // Static fields never produce a FieldInfo, with or without metadata, so callers must handle a
    // null result.
    if (isStatic) return null;
    
    // If the field is not annotated it might have a default persistence-modifier.
    if (persistenceMode == null) {
      // Final and transient fields default to "none", so a final field stays unmanaged even when
      // its metadata named a mode.
      if (isFinal || isStatic || isTransient) {
        persistenceMode = "none";
      } else if (filter.isSupportedType(fieldDescriptor)) {
        persistenceMode = "persistent";
      } else {
        persistenceMode = "none"; // default for non-supported types
        // This warning goes straight to System.err rather than through the enhancer's logError
        // used above.
        System.err.println("Warning: Field '" + classEnhancer.getClassModel().getName() + "." + fieldName + 
        "' is 'transient' by default. To remove this warning explicitly declare it " +
        "transient, or persistent using the JDO metadata.");
      }
    }
    
    boolean defaultFetchGroup = false;
    // Modes are compared by reference, so only the string literals assigned in this class count as
    // equal.
    if (persistenceMode == "persistent") {
      Boolean declaredFetchGroup = (fieldMetadata != null)
        ? fieldMetadata.getDefaultFetchGroup()
        : null;
      // An explicit default-fetch-group setting in the metadata wins; otherwise the filter decides
      // by type. Non-persistent fields always get false.
      if (declaredFetchGroup != null) {
        defaultFetchGroup = declaredFetchGroup.booleanValue();
      } else {
        // Default by the field's type
        defaultFetchGroup = filter.isPrimitiveWrapper(fieldDescriptor);
      }
    }
    
    // private (2), protected (4) or public (1); 0 for package access
    int modifiers = 0;
    // The bits are tested in this order, so if more than one access bit is set, private wins over
    // protected, and protected over public.
    if ((accessFlags & 0x02) != 0) {
      modifiers = 2;
    } else if ((accessFlags & 0x04) != 0) {
      modifiers = 4;
    } else if ((accessFlags & 0x01) != 0) {
      modifiers = 1;
    }
    // The final flag is passed as the isPK argument and the fetch-group flag as isVersioned;
    // isPrimaryKey and isVersioned return them as such.
    FieldInfo P = new FieldInfo(classEnhancer, classEnhancer.getClassModel().getInternalName(), 
        fieldName, fieldDescriptor, isFinal, modifiers, persistenceMode, defaultFetchGroup);

    return P;
  }
  
  /**
   * Create and initialize a field persistent descriptor.
   */
  public FieldInfo(ClassEnhancer classEnhancer, 
                   Utf8Value declaringType,
                   Utf8Value fieldName,
                   Utf8Value fieldDescriptor,
                   boolean isPK,
                   int modifiers,
                   String persistenceMode,
                   boolean isVersioned) {
    
    // Initialize the instance fields.
    this.classMeta = classEnhancer;
    this.declaringType = declaringType;
    this.fieldName = fieldName;
    this.fieldDescriptor = fieldDescriptor;
    this.primaryKey = isPK;
    this.modifiers = modifiers;
    this.persistenceMode = persistenceMode;
    this.isVersioned = isVersioned;
    // Throws for a one-character descriptor that is not a primitive type code.
    this.typeInfo = JavaType.forDescriptor(fieldDescriptor);
  }

  /**
   * Create a new field persistent descriptor containing minimum information.
   */
  FieldInfo(Utf8Value declaringType, Utf8Value fieldName, Utf8Value fieldDescriptor) {
    
    // Initialize the instance fields.
    this.declaringType = declaringType;
    // This constructor leaves classMeta and typeInfo null and modifiers 0, so getTypeInfo returns
    // null for such instances.
    this.fieldName = fieldName;
    this.fieldDescriptor = fieldDescriptor;
    this.persistenceMode = "persistent";
  }

  Utf8Value getOwnerType() {
    return declaringType;
  }

  Utf8Value getFieldName() {
    return fieldName;
  }
  
  Utf8Value getFieldDescriptor() {
    return fieldDescriptor;
  }
  
  String getPersistenceMode() {
    return persistenceMode;
  }
  
  /**
   * Like the checks below, this compares by reference against the literals used in this class.
   */
  boolean isManaged() {
    return persistenceMode != "none";
  }
  
  boolean isPersistent() {
    return persistenceMode == "persistent";
  }
  
  boolean isTransactional() {
    return persistenceMode == "transactional";
  }
  
  boolean isPrimaryKey() {
    return primaryKey;
  }
  
  int getAccessMode() {
    // When the flag is set, every non-public field is reported as private.
    if (Enhancer.verbose && modifiers != 1) {
      return 2;
    }
    return modifiers;
  }
  
  boolean isEmbedded() {
    return false;
  }

  /**
   * True when the field flags written at registration carry a read bit (not for transactional or
   * embedded fields).
   */
  boolean isGetterMediated() {
    return !isTransactional() && !isEmbedded();
  }

  /**
   * Every managed field's flags carry a write bit.
   */
  boolean isSetterMediated() {
    return isManaged();
  }
  
  boolean isVersioned() {
    return isVersioned;
  }

  JavaType getTypeInfo() {
    return typeInfo;
  }

  Utf8Value getJdoGetter() {
    // Builds a new value on each call; a field named count gives jdoGetcount.
    return new Utf8Value("jdoGet" + fieldName);
  }

  Utf8Value getReaderSignature() {
    // a cached value can be reused since the declaring class is constant
    if (readerSignatureCache == null) {
      StringBuffer sb = new StringBuffer();
      sb.append("(L").append(declaringType).append(";)");
      sb.append(fieldDescriptor);
      readerSignatureCache = new Utf8Value(sb.toString());
    }
    return readerSignatureCache;
  }

  int resolveGetterIndex(ConstantPool emitter) {
    // The index is only valid in the pool that created it, so it is cached by pool identity;
    // alternating between two pools adds the reference again each time.
    if (emitter != getterEmitter) {
      getterEmitter = emitter;
      getterIndex = emitter.addMethodRef(declaringType, getJdoGetter(), getReaderSignature());
    }
    return getterIndex;
  }

  Utf8Value getJdoSetter() {
    return new Utf8Value("jdoSet" + fieldName);
  }

  Utf8Value getWriterSignature() {
    // a cached value can be reused since the declaring class is constant
    if (writerSignatureCache == null) {
      StringBuffer sb = new StringBuffer();
      // Takes the instance and the new value and returns void, e.g. (Lcom/test/A;I)V for an int
      // field of com/test/A.
      sb.append("(L").append(declaringType).append(";");
      sb.append(fieldDescriptor).append(")V");
      writerSignatureCache = new Utf8Value(sb.toString());
    }
    return writerSignatureCache;
  }

  int resolveSetterIndex(ConstantPool emitter) {
    if (emitter != setterEmitter) {
      setterEmitter = emitter;
      setterIndex = emitter.addMethodRef(declaringType, getJdoSetter(), getWriterSignature());
    }
    return setterIndex;
  }

  public int compareTo(Object other) {
    // Ordering is by field name only; the argument must be a FieldInfo or a ClassCastException is
    // thrown.
    return this.fieldName.compareTo(((FieldInfo)other).fieldName);
  }
}
