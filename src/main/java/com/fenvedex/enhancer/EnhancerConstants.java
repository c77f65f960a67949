/*
 * Holds, as Utf8Value constants, the text of class names, method and field names and type
 * descriptors from java.lang, java.io, java.util and the javax.jdo API. Class names use the
 * class-file internal form with slashes, such as java/lang/Object. Descriptors follow the JVM
 * grammar, where a method descriptor lists parameter types in parentheses and then the return
 * type. The values are fixed text with no other state, so no call order is needed to read them.
 */
package com.fenvedex.enhancer;

import com.fenvedex.classfile.Utf8Value;

/**
 * Interface fields are implicitly public, static and final, so each constant is assigned once when
 * the interface is initialized and can never be reassigned.
 */
public interface EnhancerConstants {

    // Packages prefixes
    Utf8Value JAVA_PREFIX = Utf8Value.of("java/");
    /**
     * Kept apart from JAVA_PREFIX because a prefix test with java/ does not match javax/ names: in
     * javax/jdo/PersistenceManager the fifth character is x, not a slash.
     */
    Utf8Value JAVAX_PREFIX = Utf8Value.of("javax/");
    /**
     * Matches the descriptor form of a class type, where L opens the name and ; closes it, as in
     * Ljava/lang/String;. An array descriptor such as [Ljava/lang/String; starts with [ and so
     * does not match.
     */
    Utf8Value JAVA_DESC_PREFIX = Utf8Value.of("Ljava/");
    /**
     * Narrower than JAVA_PREFIX: every name that starts with java/util/ also starts with java/,
     * but java/lang/Object matches only the wider prefix.
     */
    Utf8Value JAVA_UTIL_PREFIX = Utf8Value.of("java/util/");

    // Member name and return descriptor suffixes
    Utf8Value SET_STATE_MANAGER_NAME = Utf8Value.of("setStateManager");
    /**
     * A return-type suffix rather than a full descriptor: ITERATOR_NO_ARG_DESC and
     * ITERATOR_COLLECTION_DESC both end with it, so a suffix test finds a method returning
     * Iterator whatever its parameters.
     */
    Utf8Value ITERATOR_RETURN_DESC = Utf8Value.of(")Ljava/util/Iterator;");
    /**
     * The leading parenthesis anchors the match, so ()Ljava/util/ListIterator; does not end with
     * ITERATOR_RETURN_DESC: just before Iterator; it has List, not the slash of java/util/.
     */
    Utf8Value LIST_ITERATOR_RETURN_DESC = Utf8Value.of(")Ljava/util/ListIterator;");

    // Class names
    Utf8Value OBJECT_CLASS = Utf8Value.of("java/lang/Object");
    /**
     * Internal names use slashes and lack the L and ; that descriptors add, so java/lang/Class
     * here appears as Ljava/lang/Class; in CLASS_DESC.
     */
    Utf8Value CLASS_CLASS = Utf8Value.of("java/lang/Class");
    Utf8Value STRING_CLASS = Utf8Value.of("java/lang/String");
    Utf8Value LONG_CLASS = Utf8Value.of("java/lang/Long");
    Utf8Value THROWABLE_CLASS = Utf8Value.of("java/lang/Throwable");
    Utf8Value SYSTEM_CLASS = Utf8Value.of("java/lang/System");
    Utf8Value SECURITY_MANAGER_CLASS = Utf8Value.of("java/lang/SecurityManager");
    Utf8Value CLONE_NOT_SUPPORTED_EXCEPTION = Utf8Value.of("java/lang/CloneNotSupportedException");
    Utf8Value CLASS_NOT_FOUND_EXCEPTION = Utf8Value.of("java/lang/ClassNotFoundException");
    Utf8Value NO_CLASS_DEF_ERROR = Utf8Value.of("java/lang/NoClassDefFoundError");
    Utf8Value ILLEGAL_ARGUMENT_EXCEPTION = Utf8Value.of("java/lang/IllegalArgumentException");

    Utf8Value IO_EXCEPTION = Utf8Value.of("java/io/IOException");
    Utf8Value OBJECT_OUTPUT_STREAM_CLASS = Utf8Value.of("java/io/ObjectOutputStream");
    Utf8Value COLLECTION_CLASS = Utf8Value.of("java/util/Collection");
    Utf8Value LIST_CLASS = Utf8Value.of("java/util/List");
    Utf8Value ITERATOR_CLASS = Utf8Value.of("java/util/Iterator");
    Utf8Value LIST_ITERATOR_CLASS = Utf8Value.of("java/util/ListIterator");

    Utf8Value STATE_MANAGER_CLASS = Utf8Value.of("javax/jdo/spi/StateManager");
    Utf8Value PERSISTENCE_MANAGER_CLASS = Utf8Value.of("javax/jdo/PersistenceManager");
    Utf8Value PERSISTENCE_CAPABLE_CLASS = Utf8Value.of("javax/jdo/spi/PersistenceCapable");
    Utf8Value JDO_IMPL_HELPER_CLASS = Utf8Value.of("javax/jdo/spi/JDOImplHelper");
    Utf8Value JDO_PERMISSION_CLASS = Utf8Value.of("javax/jdo/spi/JDOPermission");

    Utf8Value JDO_UNSUPPORTED_OPTION_EXCEPTION = Utf8Value.of("javax/jdo/JDOUnsupportedOptionException");
    Utf8Value JDO_USER_EXCEPTION = Utf8Value.of("javax/jdo/JDOUserException");
    Utf8Value JDO_FATAL_USER_EXCEPTION = Utf8Value.of("javax/jdo/JDOFatalUserException");
    Utf8Value JDO_FATAL_INTERNAL_EXCEPTION = Utf8Value.of("javax/jdo/JDOFatalInternalException");

    Utf8Value PM_IMPL_CLASS = Utf8Value.of("com/fenvedex/jdo/PMImpl");
    Utf8Value OID_CLASS = Utf8Value.of("com/fenvedex/jdo/OID");
    
    // Special member names
    Utf8Value CLINIT_NAME = Utf8Value.of("<clinit>");
    /**
     * <clinit> and <init> are the class-file names of a static initializer and of each
     * constructor; the angle brackets keep them from clashing with any name Java source can
     * declare.
     */
    Utf8Value INIT_NAME = Utf8Value.of("<init>");

    // Method names
    Utf8Value JDO_NEW_INSTANCE_NAME = Utf8Value.of("jdoNewInstance");
    Utf8Value JDO_COPY_FIELDS_NAME = Utf8Value.of("jdoCopyFields");
    Utf8Value JDO_COPY_FIELD_NAME = Utf8Value.of("jdoCopyField");
    Utf8Value CLONE_NAME = Utf8Value.of("clone");
    
    Utf8Value JDO_NEW_OBJECT_ID_INSTANCE_NAME = Utf8Value.of("jdoNewObjectIdInstance");
    Utf8Value JDO_COPY_KEY_FIELDS_TO_OBJECT_ID_NAME = Utf8Value.of("jdoCopyKeyFieldsToObjectId");
    Utf8Value JDO_COPY_KEY_FIELDS_FROM_OBJECT_ID_NAME = Utf8Value.of("jdoCopyKeyFieldsFromObjectId");

    Utf8Value JDO_IS_PERSISTENT_NAME = Utf8Value.of("jdoIsPersistent");
    Utf8Value JDO_IS_TRANSACTIONAL_NAME = Utf8Value.of("jdoIsTransactional");
    Utf8Value JDO_IS_NEW_NAME = Utf8Value.of("jdoIsNew");
    Utf8Value JDO_IS_DIRTY_NAME = Utf8Value.of("jdoIsDirty");
    Utf8Value JDO_IS_DELETED_NAME = Utf8Value.of("jdoIsDeleted");
    Utf8Value JDO_IS_DETACHED_NAME = Utf8Value.of("jdoIsDetached");
    Utf8Value JDO_GET_VERSION_NAME = Utf8Value.of("jdoGetVersion");
    Utf8Value JDO_GET_OBJECT_ID_NAME = Utf8Value.of("jdoGetObjectId");
    Utf8Value JDO_GET_TRANSACTIONAL_OBJECT_ID_NAME = Utf8Value.of("jdoGetTransactionalObjectId");
    Utf8Value JDO_GET_MANAGED_FIELD_COUNT_NAME = Utf8Value.of("jdoGetManagedFieldCount");
    Utf8Value JDO_REPLACE_STATE_MANAGER_NAME = Utf8Value.of("jdoReplaceStateManager");
    Utf8Value JDO_GET_PERSISTENCE_MANAGER_NAME = Utf8Value.of("jdoGetPersistenceManager");
    Utf8Value JDO_REPLACE_FLAGS_NAME = Utf8Value.of("jdoReplaceFlags");
    Utf8Value JDO_MAKE_DIRTY_NAME = Utf8Value.of("jdoMakeDirty");

    Utf8Value WRITE_OBJECT_NAME = Utf8Value.of("writeObject");
    Utf8Value DEFAULT_WRITE_OBJECT_NAME = Utf8Value.of("defaultWriteObject");
    Utf8Value WRITE_REPLACE_NAME = Utf8Value.of("writeReplace");
    Utf8Value JDO_PRE_SERIALIZE_NAME = Utf8Value.of("jdoPreSerialize");

    Utf8Value JDO_PROVIDE_FIELD_NAME = Utf8Value.of("jdoProvideField");
    Utf8Value JDO_PROVIDE_FIELDS_NAME = Utf8Value.of("jdoProvideFields");

    Utf8Value JDO_REPLACE_FIELD_NAME = Utf8Value.of("jdoReplaceField");
    Utf8Value JDO_REPLACE_FIELDS_NAME = Utf8Value.of("jdoReplaceFields");

    Utf8Value OBJECTDB_JDO_MAKE_READY_NAME = Utf8Value.of("objectdbjdoMakeReady");
    Utf8Value OBJECTDB_JDO_MAKE_DIRTY_NAME = Utf8Value.of("objectdbjdoMakeDirty");
    Utf8Value OBJECTDB_JDO_ITERATOR_NAME = Utf8Value.of("objectdbjdoIterator");
    Utf8Value OBJECTDB_JDO_LIST_ITERATOR_NAME = Utf8Value.of("objectdbjdoListIterator");

    Utf8Value JDO_POST_LOAD_NAME  = Utf8Value.of("jdoPostLoad");
    Utf8Value JDO_PRE_CLEAR_NAME  = Utf8Value.of("jdoPreClear");
    
    // Method names from other classes
    Utf8Value CHECK_PERMISSION_NAME = Utf8Value.of("checkPermission");
    /**
     * Matches CLASS_STRING_DESC, the shape of Class.forName(String).
     */
    Utf8Value FOR_NAME_NAME = Utf8Value.of("forName");
    Utf8Value GET_MESSAGE_NAME = Utf8Value.of("getMessage");
    /**
     * SECURITY_MANAGER_NO_ARG_DESC has the shape of System.getSecurityManager(), and
     * VOID_PERMISSION_DESC that of SecurityManager.checkPermission(Permission).
     */
    Utf8Value GET_SECURITY_MANAGER_NAME = Utf8Value.of("getSecurityManager");
    Utf8Value VALUE_OF_NAME = Utf8Value.of("valueOf");
    Utf8Value TO_STRING_NAME = Utf8Value.of("toString");
    Utf8Value READ_OBJECT_NAME = Utf8Value.of("readObject");

    /**
     * Each name in this group equals a jdo-prefixed name above without that prefix and with a
     * lower-case first letter, as isPersistent and jdoIsPersistent.
     */
    Utf8Value IS_PERSISTENT_NAME = Utf8Value.of("isPersistent");
    Utf8Value IS_TRANSACTIONAL_NAME = Utf8Value.of("isTransactional");
    Utf8Value IS_NEW_NAME = Utf8Value.of("isNew");
    Utf8Value IS_DIRTY_NAME = Utf8Value.of("isDirty");
    Utf8Value IS_DELETED_NAME = Utf8Value.of("isDeleted");
    Utf8Value IS_LOADED_NAME = Utf8Value.of("isLoaded");
    Utf8Value GET_OBJECT_ID_NAME = Utf8Value.of("getObjectId");
    Utf8Value GET_PERSISTENCE_MANAGER_NAME = Utf8Value.of("getPersistenceManager");
    Utf8Value GET_TRANSACTIONAL_OBJECT_ID_NAME = Utf8Value.of("getTransactionalObjectId");
    Utf8Value PRE_SERIALIZE_NAME  = Utf8Value.of("preSerialize");

    Utf8Value PROVIDED_INT_FIELD_NAME = Utf8Value.of("providedIntField");
    Utf8Value PROVIDED_OBJECT_FIELD_NAME = Utf8Value.of("providedObjectField");

    Utf8Value REPLACING_INT_FIELD_NAME = Utf8Value.of("replacingIntField");
    Utf8Value REPLACING_OBJECT_FIELD_NAME = Utf8Value.of("replacingObjectField");

    Utf8Value REPLACING_STATE_MANAGER_NAME = Utf8Value.of("replacingStateManager");
    Utf8Value REPLACING_FLAGS_NAME = Utf8Value.of("replacingFlags");

    Utf8Value REGISTER_CLASS_NAME = Utf8Value.of("registerClass");
    Utf8Value MAKE_READY_NAME = Utf8Value.of("makeReady");
    Utf8Value MAKE_DIRTY_NAME = Utf8Value.of("makeDirty");
    Utf8Value ITERATOR_NAME = Utf8Value.of("iterator");
    Utf8Value LIST_ITERATOR_NAME = Utf8Value.of("listIterator");

    // Method descriptors
    Utf8Value VOID_NO_ARG_DESC = Utf8Value.of("()V");
    Utf8Value BOOLEAN_NO_ARG_DESC = Utf8Value.of("()Z");
    Utf8Value INT_NO_ARG_DESC = Utf8Value.of("()I");
    Utf8Value LONG_NO_ARG_DESC = Utf8Value.of("()J");
    Utf8Value OBJECT_NO_ARG_DESC = Utf8Value.of("()Ljava/lang/Object;");
    Utf8Value STRING_NO_ARG_DESC = Utf8Value.of("()Ljava/lang/String;");
    Utf8Value PERSISTENCE_MANAGER_NO_ARG_DESC = Utf8Value.of("()Ljavax/jdo/PersistenceManager;");
    Utf8Value ITERATOR_NO_ARG_DESC = Utf8Value.of("()Ljava/util/Iterator;");
    Utf8Value LIST_ITERATOR_NO_ARG_DESC = Utf8Value.of("()Ljava/util/ListIterator;");
    Utf8Value SECURITY_MANAGER_NO_ARG_DESC = Utf8Value.of("()Ljava/lang/SecurityManager;");

    /**
     * Parameter codes follow each other with no separator: (I)V takes one int, ([I)V one int
     * array, and (Ljava/lang/Object;[I)V an Object and then an int array.
     */
    Utf8Value VOID_INT_DESC = Utf8Value.of("(I)V");
    Utf8Value VOID_INT_ARRAY_DESC = Utf8Value.of("([I)V");
    Utf8Value LIST_ITERATOR_INT_DESC = Utf8Value.of("(I)Ljava/util/ListIterator;");
    Utf8Value VOID_OBJECT_DESC = Utf8Value.of("(Ljava/lang/Object;)V");
    Utf8Value VOID_OBJECT_INT_ARRAY_DESC = Utf8Value.of("(Ljava/lang/Object;[I)V");
    Utf8Value VOID_PC_DESC = Utf8Value.of("(Ljavax/jdo/spi/PersistenceCapable;)V");
    Utf8Value OBJECT_PC_DESC = Utf8Value.of("(Ljavax/jdo/spi/PersistenceCapable;)Ljava/lang/Object;");
    Utf8Value VOID_PC_STRING_DESC = Utf8Value.of("(Ljavax/jdo/spi/PersistenceCapable;Ljava/lang/String;)V");
    Utf8Value PERSISTENCE_MANAGER_PC_DESC = Utf8Value.of("(Ljavax/jdo/spi/PersistenceCapable;)Ljavax/jdo/PersistenceManager;");
    Utf8Value BOOLEAN_PC_DESC = Utf8Value.of("(Ljavax/jdo/spi/PersistenceCapable;)Z");
    Utf8Value BYTE_PC_DESC = Utf8Value.of("(Ljavax/jdo/spi/PersistenceCapable;)B");
    Utf8Value BOOLEAN_PC_INT_DESC = Utf8Value.of("(Ljavax/jdo/spi/PersistenceCapable;I)Z");
    /**
     * Takes a PersistenceCapable and a StateManager and returns a StateManager, the shape of
     * StateManager.replacingStateManager in the JDO SPI.
     */
    Utf8Value STATE_MANAGER_PC_STATE_MANAGER_DESC = Utf8Value.of("(Ljavax/jdo/spi/PersistenceCapable;Ljavax/jdo/spi/StateManager;)Ljavax/jdo/spi/StateManager;");
    Utf8Value VOID_STRING_DESC = Utf8Value.of("(Ljava/lang/String;)V");
    Utf8Value OBJECT_STRING_DESC = Utf8Value.of("(Ljava/lang/String;)Ljava/lang/Object;");
    Utf8Value OBJECT_OBJECT_DESC = Utf8Value.of("(Ljava/lang/Object;)Ljava/lang/Object;");
    Utf8Value LONG_STRING_DESC = Utf8Value.of("(Ljava/lang/String;)Ljava/lang/Long;");
    Utf8Value CLASS_STRING_DESC = Utf8Value.of("(Ljava/lang/String;)Ljava/lang/Class;");
    Utf8Value ITERATOR_COLLECTION_DESC = Utf8Value.of("(Ljava/util/Collection;)Ljava/util/Iterator;");
    Utf8Value LIST_ITERATOR_LIST_DESC = Utf8Value.of("(Ljava/util/List;)Ljava/util/ListIterator;");
    Utf8Value LIST_ITERATOR_LIST_INT_DESC = Utf8Value.of("(Ljava/util/List;I)Ljava/util/ListIterator;");
    Utf8Value VOID_STATE_MANAGER_DESC = Utf8Value.of("(Ljavax/jdo/spi/StateManager;)V");
    Utf8Value PC_STATE_MANAGER_DESC = Utf8Value.of("(Ljavax/jdo/spi/StateManager;)Ljavax/jdo/spi/PersistenceCapable;");
    Utf8Value PC_STATE_MANAGER_OBJECT_DESC = Utf8Value.of("(Ljavax/jdo/spi/StateManager;Ljava/lang/Object;)Ljavax/jdo/spi/PersistenceCapable;");
    Utf8Value OBJECT_CLASS_STRING_DESC = Utf8Value.of("(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Object;");
    Utf8Value VOID_PERMISSION_DESC = Utf8Value.of("(Ljava/security/Permission;)V");
    /**
     * Six parameters, in order Class, String[], Class[], byte[], Class and PersistenceCapable,
     * returning void; [B is a byte array. This is the shape of JDOImplHelper.registerClass, named
     * by REGISTER_CLASS_NAME.
     */
    Utf8Value VOID_CLASS_STRING_ARRAY_CLASS_ARRAY_BYTES_CLASS_PC_DESC = Utf8Value.of("(Ljava/lang/Class;[Ljava/lang/String;[Ljava/lang/Class;[BLjava/lang/Class;Ljavax/jdo/spi/PersistenceCapable;)V");
    /**
     * In internal names $ separates an outer type from a nested one, so this names
     * ObjectIdFieldSupplier nested in PersistenceCapable.
     */
    Utf8Value VOID_OBJECT_ID_FIELD_SUPPLIER_DESC = Utf8Value.of("(Ljavax/jdo/spi/PersistenceCapable$ObjectIdFieldSupplier;Ljava/lang/Object;)V");
    Utf8Value VOID_OBJECT_ID_FIELD_CONSUMER_DESC = Utf8Value.of( "(Ljavax/jdo/spi/PersistenceCapable$ObjectIdFieldConsumer;Ljava/lang/Object;)V");
    /**
     * Takes an ObjectOutputStream and returns void, the shape Java serialization looks for in a
     * private writeObject method.
     */
    Utf8Value VOID_OBJECT_OUTPUT_STREAM_DESC = Utf8Value.of("(Ljava/io/ObjectOutputStream;)V");
    Utf8Value SERIALIZABLE_SERIALIZABLE_DESC = Utf8Value.of("(Ljava/io/Serializable;)Ljava/io/Serializable;");
    Utf8Value SERIALIZABLE_SERIALIZABLE_ALT_DESC = Utf8Value.of("(Ljava/io/Serializable;)Ljava/io/Serializable;");

    // Field names
    Utf8Value JDO_STATE_MANAGER_FIELD = Utf8Value.of("jdoStateManager");
    /**
     * A field name carries no type; a field entry in a class file pairs a name with a field
     * descriptor from below, such as STATE_MANAGER_DESC for a StateManager field.
     */
    Utf8Value JDO_FLAGS_FIELD = Utf8Value.of("jdoFlags");
    Utf8Value JDO_INHERITED_FIELD_COUNT_FIELD = Utf8Value.of("jdoInheritedFieldCount");
    Utf8Value JDO_FIELD_NAMES_FIELD = Utf8Value.of("jdoFieldNames");
    Utf8Value JDO_FIELD_TYPES_FIELD = Utf8Value.of("jdoFieldTypes");
    Utf8Value JDO_FIELD_FLAGS_FIELD = Utf8Value.of("jdoFieldFlags");
    Utf8Value JDO_PERSISTENCE_CAPABLE_SUPERCLASS_FIELD = Utf8Value.of("jdoPersistenceCapableSuperclass");
    /**
     * Java serialization reads a static final long field of this name as a class's version; its
     * descriptor is LONG_DESC.
     */
    Utf8Value SERIAL_VERSION_UID_FIELD = Utf8Value.of("serialVersionUID");
    Utf8Value TYPE_FIELD = Utf8Value.of("TYPE");
    Utf8Value OBJECTDB_JDO_SKIP_SAFE_CALL_FIELD = Utf8Value.of("objectdbjdoSkipSafeCall");

    // Field descriptors
    Utf8Value BOOLEAN_DESC = Utf8Value.of("Z");
    /**
     * Field descriptors have no parentheses, so a String field has STRING_DESC while a method
     * returning String uses STRING_NO_ARG_DESC.
     */
    Utf8Value BYTE_DESC = Utf8Value.of("B");
    Utf8Value BYTE_ARRAY_DESC = Utf8Value.of("[B");
    Utf8Value INT_DESC = Utf8Value.of("I");
    Utf8Value LONG_DESC = Utf8Value.of("J");
    Utf8Value STATE_MANAGER_DESC = Utf8Value.of("Ljavax/jdo/spi/StateManager;");
    Utf8Value STRING_ARRAY_DESC = Utf8Value.of("[Ljava/lang/String;");
    Utf8Value STRING_DESC = Utf8Value.of("Ljava/lang/String;");
    Utf8Value CLASS_DESC = Utf8Value.of("Ljava/lang/Class;");
    Utf8Value CLASS_ARRAY_DESC = Utf8Value.of("[Ljava/lang/Class;");
    
}
