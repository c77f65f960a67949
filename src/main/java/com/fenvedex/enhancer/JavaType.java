package com.fenvedex.enhancer;

import com.fenvedex.classfile.ConstantPool;
import com.fenvedex.classfile.Utf8Value;
import com.fenvedex.classfile.insn.OpcodeTable;
import com.fenvedex.jdo.ErrorMgr;

/**
 * The JavaType class encapsulates information about a Java type.
 */
class JavaType implements EnhancerConstants, OpcodeTable {

  // The opcodes are the type's xRETURN and xLOAD_0 instructions.
  private static final JavaType BYTE_TYPE = new JavaType("B", "Byte", (byte) -84, (byte) 26, 1);
  /**
   * Byte, char, short and boolean share the int opcodes and one slot; only long and double take
   * two slots.
   */
  private static final JavaType CHAR_TYPE = new JavaType("C", "Char", (byte) -84, (byte) 26, 1);
  private static final JavaType DOUBLE_TYPE = new JavaType("D", "Double", (byte) -81, (byte) 38, 2);
  private static final JavaType FLOAT_TYPE = new JavaType("F", "Float", (byte) -82, (byte) 34, 1);
  private static final JavaType INT_TYPE = new JavaType("I", "Int", (byte) -84, (byte) 26, 1);
  private static final JavaType LONG_TYPE = new JavaType("J", "Long", (byte) -83, (byte) 30, 2);
  private static final JavaType SHORT_TYPE = new JavaType("S", "Short", (byte) -84, (byte) 26, 1);
  private static final JavaType BOOLEAN_TYPE = new JavaType("Z", "Boolean", (byte) -84, (byte) 26, 1);
  /**
   * String and all other reference types share the same opcodes; they differ only in the simple
   * name used to build state manager method names.
   */
  private static final JavaType STRING_TYPE = new JavaType("Ljava/lang/String;", "String", (byte) -80, (byte) 42, 1);
  private static final JavaType OBJECT_TYPE = new JavaType("Ljava/lang/Object;", "Object", (byte) -80, (byte) 42, 1);


  /**
   * The type's signature, for example:
   *    "I"                   for non-array primitive types
   *    "Ljava/lang/String;"  for the String type
   */
  private final String descriptor;

  /**
   * The type's short name, for example:
   *    "Int"     for the I signature
   *    "String"  for the Ljava/lang/String signature
   */
  private final String simpleName;

  /**
   * The opcode used to return a value of the this type.
   */
  private final byte returnOpcode;

  /**
   * The opcode used to load a value off this type.
   */
  private final byte loadOpcode;

  /**
   * Stores the size of this type in the stack (2 = wide type).
   */
  private int slotSize;

  /*****************************************************************************
   * The following fields are used by the domain enhancement process for cache:
   ****************************************************************************/

  /** A general constant used for loading primitive wrapper class constants. */
  private Utf8Value wrapperClass;

  /** A temporary buffer used for constructing the JDO getField field name. */
  private Utf8Value getFieldNameRef;

  /** A temporary buffer used for constructing the JDO getField typed signature. */
  private Utf8Value getFieldRefType;

  /** Backup of the JDO getField interface method reference. */
  private int getFieldIndex;

  /** A temporary buffer used for constructing the JDO setField field name. */
  private Utf8Value putFieldNameRef;

  /** A temporary buffer used for constructing the JDO setField typed signature. */
  private Utf8Value putFieldRefType;

  /** Backup of the JDO setField interface method reference. */
  private int putFieldIndex;

  /** A temporary buffer used for constructing the JDO replacingField field name. */
  private Utf8Value replacingFieldRef;

  /** A temporary buffer used for constructing the JDO replacingField typed signature. */
  private Utf8Value replacingFieldRefType;

  /** Backup of the JDO replacingField interface method reference. */
  private int replacingFieldIndex;

  /** A temporary buffer used for constructing the JDO providedField field name. */
  private Utf8Value providedFieldRef;

  /** A temporary buffer used for constructing the JDO providedField typed signature. */
  private Utf8Value providedFieldRefType;

  /** Backup of the JDO providedField interface method reference. */
  private int providedFieldIndex;

  /** The primitive wrapper class index. */
  private int wrapperIndex;

  /**
   * The JDOType instances provide static access for enhancer shared access.
   */
  static JavaType forDescriptor(Utf8Value typeSignature) {
    // Descriptors of one character are primitives; any other one-character code, such as V, throws
    // an internal exception.
    if (typeSignature.size() == 1) {
      // SINGLE CHAR: => Primitives
      switch (typeSignature.charAt(0)) {
        case 'B':
          return BYTE_TYPE;
        case 'C':
          return CHAR_TYPE;
        case 'D':
          return DOUBLE_TYPE;
        case 'F':
          return FLOAT_TYPE;
        case 'I':
          return INT_TYPE;
        case 'J':
          return LONG_TYPE;
        case 'S':
          return SHORT_TYPE;
        case 'Z':
          return BOOLEAN_TYPE;
        default:
          throw ErrorMgr.newInternalException();
      }
    } else if (typeSignature.equals(STRING_DESC)) {
      // Special type: java.lang.String
      return STRING_TYPE;
    } else {
      // Reference / Array => Object type
      return OBJECT_TYPE;
    }
  }

  /**
   * Resets the cached constant pool indexes of all the shared types.
   */
  static void resetAllCaches() {
    // These instances are shared by all fields of all classes and their cached indexes belong to
    // one constant pool; this must run before enhancing against a new pool, or stale indexes are
    // returned.
    BYTE_TYPE.resetCache();
    CHAR_TYPE.resetCache();
    DOUBLE_TYPE.resetCache();
    FLOAT_TYPE.resetCache();
    INT_TYPE.resetCache();
    LONG_TYPE.resetCache();
    SHORT_TYPE.resetCache();
    BOOLEAN_TYPE.resetCache();
    STRING_TYPE.resetCache();
    OBJECT_TYPE.resetCache();
  }

  // -------------------------------------------------------------------------

  /**
   * Creates a type descriptor.
   */
  public JavaType(String descriptor, String shortName, byte returnOpcode,
      byte loadOpcode, int slotSize) {
    // -1 marks the wrapper index as not computed, because 0 is a valid result meaning no wrapper.
    this.wrapperIndex = -1;
    this.descriptor = descriptor;
    this.simpleName = shortName;
    this.returnOpcode = returnOpcode;
    this.loadOpcode = loadOpcode;
    this.slotSize = slotSize;
  }

  /**
   * Returns the RETURN* opcode used to return a value of the this type.
   */
  byte getReturnOpcode() {
    return returnOpcode;
  }

  /**
   * Returns the *LOAD opcode used to load a value off this type.
   */
  byte getLoadOpcode() {
    return loadOpcode;
  }


  /**
   * Returns the type's size in stack slots.
   */
  int getSlotSize() {
    return slotSize;
  }

  /**
   * Resets the cached constant pool indexes of this type.
   */
  void resetCache() {
    // Reset the indexes list.
    getFieldIndex = 0;
    // Zero means not computed; constant pool entries start at index 1, so no real index is
    // confused with it.
    putFieldIndex = 0;
    replacingFieldIndex = 0;
    providedFieldIndex = 0;
    wrapperIndex = -1;
  }
  /**
   * Returns the reference to the state manager's <code>get...Field()</code> method.
   */
  int getGetFieldRef(ConstantPool emitter) {
    // Check the index was not already computed
    if (getFieldIndex == 0) {
      // Names and signatures survive resetCache since they depend only on the type; only the
      // indexes are cleared.
      if (getFieldNameRef == null) {
        // Compute and keep the name for future usage.
        getFieldNameRef = new Utf8Value("get" + simpleName + "Field");
      }
      if (getFieldRefType == null) {
        // Compute and keep the type for future usage.
        getFieldRefType = new Utf8Value("(Ljavax/jdo/spi/PersistenceCapable;I"
            + descriptor + ")" + descriptor);
      }
      // For int this is getIntField with (Ljavax/jdo/spi/PersistenceCapable;II)I. Once set, the
      // index is returned without consulting the emitter passed in.
      getFieldIndex = emitter.addInterfaceMethodRef(STATE_MANAGER_CLASS,
          getFieldNameRef, getFieldRefType);
    }
    return getFieldIndex;
  }

  /**
   * Returns the reference to the state manager's <code>set...Field()</code> method.
   */
  int getPutFieldRef(ConstantPool emitter) {
    // Check the index was not already computed
    if (putFieldIndex == 0) {
      if (putFieldNameRef == null) {
        // Compute and keep the name for future usage.
        putFieldNameRef = new Utf8Value("set" + simpleName + "Field");
      }
      if (putFieldRefType == null) {
        // Compute and keep the type for future usage.
        putFieldRefType = new Utf8Value("(Ljavax/jdo/spi/PersistenceCapable;I"
            + descriptor + descriptor + ")V");
      }
      // For int this is setIntField with (Ljavax/jdo/spi/PersistenceCapable;III)V, the descriptor
      // appearing twice.
      putFieldIndex = emitter.addInterfaceMethodRef(STATE_MANAGER_CLASS,
          putFieldNameRef, putFieldRefType);
    }
    return putFieldIndex;
  }

  /**
   * Returns the reference to the state manager's <code>replacing...Field()</code> method.
   */
  int getReplacingFieldRef(ConstantPool emitter) {
    // Check the index was not already computed
    if (replacingFieldIndex == 0) {
      if (replacingFieldRef == null) {
        // Compute and keep the name for future usage.
        replacingFieldRef = new Utf8Value("replacing" + simpleName + "Field");
      }
      if (replacingFieldRefType == null) {
        // Compute and keep the type for future usage.
        replacingFieldRefType = new Utf8Value("(Ljavax/jdo/spi/PersistenceCapable;I)"
            + descriptor);
      }
      // For String this is replacingStringField with
      // (Ljavax/jdo/spi/PersistenceCapable;I)Ljava/lang/String;.
      replacingFieldIndex = emitter.addInterfaceMethodRef(STATE_MANAGER_CLASS,
          replacingFieldRef, replacingFieldRefType);
    }
    return replacingFieldIndex;
  }

  /**
   * Returns the reference to the state manager's <code>provided...Field()</code> method.
   */
  int getProvidedFieldRef(ConstantPool emitter) {
    // Check the index was not already computed
    if (providedFieldIndex == 0) {
      if (providedFieldRef == null) {
        // Compute and keep the name for future usage.
        providedFieldRef = new Utf8Value("provided" + simpleName + "Field");
      }
      if (providedFieldRefType == null) {
        // Compute and keep the type for future usage.
        providedFieldRefType = new Utf8Value("(Ljavax/jdo/spi/PersistenceCapable;I"
            + descriptor + ")V");
      }
      // For long this is providedLongField with (Ljavax/jdo/spi/PersistenceCapable;IJ)V.
      providedFieldIndex = emitter.addInterfaceMethodRef(STATE_MANAGER_CLASS,
          providedFieldRef, providedFieldRefType);
    }
    return providedFieldIndex;
  }

  /**
   * Returns the index to the primitive wrapper of the type (0 for non-primitive
   * types).
   */
  int getWrapperRef(ConstantPool emitter) {
    if (wrapperIndex < 0) {
      // Reference types get 0, which is cached too, so the pool is never touched for them.
      if (descriptor.length() > 1) {
        wrapperIndex = 0;
      } else {
        if (wrapperClass == null) {
          String wrapperSimpleName = simpleName;
          // Only int and char have wrapper names differing from the simple name; Long gives
          // java/lang/Long, Int gives java/lang/Integer.
          if (descriptor.charAt(0) == 'I') {
            wrapperSimpleName = "Integer";
          } else if (descriptor.charAt(0) == 'C') {
            wrapperSimpleName = "Character";
          }
          wrapperClass = new Utf8Value("java/lang/" + wrapperSimpleName);
        }
        wrapperIndex = emitter.addFieldRef(wrapperClass, TYPE_FIELD, CLASS_DESC);
      }
    }
    return wrapperIndex;
  }

  /**
   * Check if a type signature is a reference or array type other than
   * <code>java.lang.String</code>.
   * @return true if the signature is not primitive and not the
   *         <code>java.lang.String</code> type.
   */
  static boolean isArrayDescriptor(Utf8Value typeSignature) {
    // True for any reference type except String, class references included, not only arrays;
    // primitives are excluded by their one-character length.
    return (typeSignature.size() > 1) && !typeSignature.equals(STRING_DESC);
  }
}
