/*
 * Describes one field of a user class: its name, type, persistence flags and optional metadata,
 * plus reflective access to its value. A FieldMeta is built either from a Java field with metadata
 * entries or read back from a PackedBuffer. writeTo and readFrom share one order, and computeFlags
 * and setFlags share one bit layout for type-code presence, the internal flag, three tri-state
 * Booleans and the null-value mode. compareTo orders fields by a rank drawn from persistence mode,
 * index patterns and type, then by index. Values move through static jdoGet/jdoSet methods found
 * on the instance's class chain and cached.
 */
package com.fenvedex.meta;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.meta.accessor.PrimitiveType;
import com.fenvedex.meta.accessor.TypeCodes;
import com.fenvedex.metadata.FieldMetadata;
import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.jdo.ErrorMgr;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class FieldMeta implements TypeCodes, Comparable <Object> {

    /* Construction and Initialization Members */

    private static final int UNUSED_CODE = 5; /* TODO - this code is not used */

    /**
     * Primitive types get a type code and are internal at once; other types are classified by
     * resolveFlags. A metadata entry with a matching name is applied and then removed from
     * entries, so the caller's list shrinks and each entry serves at most one field; scanning from
     * the end keeps removal by index valid during the loop.
     */
    FieldMeta(int index, Class type, String name, byte flags, UserClassMeta owner, List entries) {
        this.owner = owner;
        this.index = index;
        if (type.isPrimitive()) {
            typeCode = PrimitiveType.forJavaClass(type);
            internal = true;
        }
        this.typeName = type.getName();
        this.type = type;
        this.name = name;
        this.flags = flags;
        HandleRegistry registry = owner.getRegistry();
        if (typeCode == null) {
            resolveFlags(registry);
        }
        if (entries != null) {
            int cnt = entries.size();
            while (--cnt >= 0) {
                FieldMetadata fields = (FieldMetadata)entries.get(cnt);
                if (name.equals(fields.getName())) {
                    applyMetadata(fields, registry);
                    entries.remove(cnt);
                    break;
                }
            }
        }
    }

    /**
     * Everything comes from readFrom; the type field stays unset and owner may be null, as
     * ObjectClassLoader passes it, so only members that touch neither can be used on such an
     * instance.
     */
    FieldMeta(int index, PackedBuffer buffer, UserClassMeta owner) {
        this.owner = owner;
        this.index = index;
        readFrom(buffer);
    }

    /**
     * nullableFlag comes from isEmbedded, optionalFlag from isElementEmbedded and indexedFlag from
     * isKeyEmbedded. For a non-primitive field, an explicit nullableFlag replaces what
     * resolveFlags set for internal, since this runs after it in the constructor.
     */
    private void applyMetadata(FieldMetadata fields, HandleRegistry registry) {
        nullableFlag = fields.isEmbedded();
        optionalFlag = fields.isElementEmbedded();
        indexedFlag = fields.isKeyEmbedded();
        if (typeCode == null && nullableFlag != null) {
            internal = (boolean)nullableFlag;
        }
        relatedName = fields.getElementType();
        // A related name that PrimitiveType recognises resolves to that type's wrapper class; any
        // other name is loaded through the registry.
        if (relatedName != null) {
            PrimitiveType tc = PrimitiveType.forName(relatedName, true);
            if (tc != null) {
                relatedType = tc.getWrapperClass();
            } else {
                relatedType = owner.getRegistry().loadClassByName(relatedName);
            }
        }
        columnName = fields.getKeyType();
        // The null-value text picks at most one mode, compared case-insensitively; any other
        // value, or none, leaves both exception and defaultFlag false.
        if ("exception".equalsIgnoreCase(fields.getNullValue())) {
            exception = true;
        } else if ("default".equalsIgnoreCase(fields.getNullValue())) {
            defaultFlag = true;
        }
    }

    /**
     * Arrays and primitives are internal; classes in java.* packages are internal except
     * java.lang.Object itself, and everything else leaves internal false. Object is looked up once
     * and cached in the static objectClass.
     */
    void resolveFlags(HandleRegistry registry) {
        if (typeCode != null || type.isArray()) {
            internal = true;
        } else if (typeName.startsWith("java.")) {
            if (type != ((objectClass != null) ? objectClass : (objectClass = classForName("java.lang.Object")))) {
                internal = true;
            }
        }
    }

    public static interface FieldWriter {
        void write(PackedBuffer buffer);
    }


    /* Public Interface */

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getName2() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Builds a JVM field descriptor. Primitives become their type char, class names are wrapped as
     * L...; and array names keep their leading '[' form; dots become slashes in both cases, so
     * java.util.Date gives Ljava/util/Date; and [Ljava.lang.String; gives [Ljava/lang/String;.
     */
    public String getDescriptor() {
        String descriptor = typeName;
        if (typeCode != null) {
            descriptor = String.valueOf(typeCode.getTypeChar());
        } else {
            if (descriptor.charAt(0) != '[') { 
                descriptor = "L" + descriptor + ";";
            }
            descriptor = descriptor.replace('.', '/');
        }
        return descriptor;
    }

    public PrimitiveType getTypeCode() {
        return typeCode;
    }

    /**
     * Primitives and String count as simple; FieldMapper copies or casts only between fields whose
     * simplicity matches.
     */
    public boolean isSimpleType() {
        return (typeCode != null || "java.lang.String".equals(typeName));
    }

    public byte getFlags() {
        return flags;
    }

    /**
     * flags 4 is the only non-persistent value, and 5 marks a field that is both persistent and
     * transactional.
     */
    public boolean isPersistent() {
        return (flags != 4);
    }

    public boolean isTransactional() {
        return (flags == 5);
    }

    public boolean isException() {
        return exception;
    }

    public boolean isDefault() {
        return defaultFlag;
    }

    public boolean isInternal() {
        return internal;
    }

    public Boolean getNullable() {
        return optionalFlag;
    }

    public String getRelatedName() {
        return relatedName;
    }

    public Class getRelatedType() {
        return relatedType;
    }

    public Boolean getOptional() {
        return indexedFlag;
    }

    /**
     * Primitives return their primitive class without the registry; other names go through the
     * owner's registry, and a name it cannot resolve raises NoClassDefFoundError rather than
     * returning null.
     */
    public Class getType() {
        if (typeCode != null) {
            return typeCode.getPrimitiveClass();
        } else {
            Class clazz = owner.getRegistry().resolveClass(typeName);
            if (clazz != null) {
                return clazz;
            } else {
                throw new NoClassDefFoundError(typeName);
            }
        }
    }

    /**
     * Looks only on the owner's own class, not its superclasses, and caches the field once found;
     * any failure returns null without caching, so a later call tries again.
     */
    public Field getField() {
        try {
            if (reflectField == null) {
                reflectField = owner.getJavaClass().getDeclaredField(name);
                reflectField.setAccessible(true);
            }
            return reflectField;
        } catch (Exception e) {
            return null;
        }
    }

    public int compareTo(Object that) {
        FieldMeta other = (FieldMeta)that;
        int diff = computeRank() - other.computeRank();
        if (diff != 0) {
            return diff;
        }
        return index - other.index;
    }

    /**
     * Non-persistent fields rank 8, after all others. A persistent field starts at 7 and loses 4
     * if transactional or at index 64 or above, 2 if any owner index pattern names it, and 1 if
     * its type name maps to code 13, giving 0 to 7; a transactional field named by an index ranks
     * 7-4-2 = 1.
     */
    private int computeRank() {
        if (isPersistent()) {
            int rank = 7;
            if (isTransactional() || index >= 64) {
                rank -= 4;
            }
            String[] indexes = owner.getIndexes();
            int cnt = indexes.length;
            while (--cnt >= 0) {
                if (matchesPattern(indexes[cnt])) {
                    rank -= 2;
                    break;
                }
            }
            if (PrimitiveType.codeForName(typeName) == 13) {
                --rank;
            }
            return rank;
        } else {
            return 8;
        }
    }

    /**
     * A pattern matches when it equals the name or continues it with '.' or '*'; for name addr,
     * the patterns addr, addr.city and addr* match but address does not.
     */
    public boolean matchesPattern(String pattern) {
        if (pattern.startsWith(name)) {
            int L = name.length();
            if (pattern.length() == L) {
                return true;
            } else {
                char c = pattern.charAt(L);
                switch (c) {
                    case '.':
                    case '*':
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Four strings, the raw flag byte, the computeFlags word, then four packed zeros; readFrom
     * reads in this same order.
     */
    void writeTo(PackedBuffer buffer) {
        buffer.writeString(name);
        buffer.writeString(typeName);
        buffer.writeString(relatedName);
        buffer.writeString(columnName);
        buffer.writeByte(flags);
        buffer.writeInt(computeFlags());
        for (int i=0; i<4; i++) {
            buffer.writePackedInt(0);
        }
    }

    /**
     * Each tri-state Boolean takes two bits, one for null and one for true, with false leaving
     * both clear; a primitive internal field with all three unset gives
     * 0x0100+0x0200+0x0400+0x1000+0x4000 = 0x5700.
     */
    private int computeFlags() {
        int flags = 0;
        if (typeCode != null) {
            flags += 0x0100;
        }
        if (internal) {
            flags += 0x0200;
        }
        if (nullableFlag == null) {
            flags += 0x0400;
        } else if ((boolean)nullableFlag) {
            flags += 0x0800;
        }
        if (optionalFlag == null) {
            flags += 0x1000;
        } else if ((boolean)optionalFlag) {
            flags += 0x2000;
        }
        if (indexedFlag == null) {
            flags += 0x4000;
        } else if ((boolean)indexedFlag) {
            flags += 0x8000;
        }
        if (exception) {
            flags += 0x0001;
        }
        if (defaultFlag) {
            flags += 0x0002;
        }
        return flags;
    }

    void readFrom(PackedBuffer buffer) {
        name = buffer.readString();
        typeName = buffer.readString();
        relatedName = buffer.readString();
        columnName = buffer.readString();
        flags = buffer.readByte();
        setFlags(buffer.readInt());
        buffer.advance(4);
    }

    /**
     * Inverse of computeFlags; the type code is rebuilt from typeName rather than stored, so
     * typeName must already have been read.
     */
    private void setFlags(int flags) {
        if ((flags & 0x0100) != 0) {
            this.typeCode = PrimitiveType.forName(this.typeName, false);
        }
        this.internal  = ((flags & 0x0200) != 0);
        this.nullableFlag = (((flags & 0x0400) != 0) ? null : (((flags & 0x0800) != 0) ?  Boolean.TRUE : Boolean.FALSE));
        this.optionalFlag = (((flags & 0x1000) != 0) ? null : (((flags & 0x2000) != 0) ?  Boolean.TRUE : Boolean.FALSE));
        this.indexedFlag  = (((flags & 0x4000) != 0) ? null : (((flags & 0x8000) != 0) ?  Boolean.TRUE : Boolean.FALSE));
        this.exception    = ((flags & 0x0001) != 0);
        this.defaultFlag  = ((flags & 0x0002) != 0);
    }

    /**
     * Tells whether this stored description still fits a field with the given metadata, type, name
     * and flag byte. Without metadata, the stored related and column names and all three tri-state
     * flags must be null; with metadata, each stored value must match its metadata source.
     */
    boolean matches(FieldMetadata meta, Class type, String name, byte flags) {
        // Compare the field specifc metadata
        if (!this.name.equals(name)) {
            return false;
        } else if (!this.typeName.equals(type.getName())) {
            return false;
        }
        if (meta != null) {
            if (!equalsNullable(meta.getElementType(), relatedName)) {
                return false;
            }
            boolean excepNullVal = ("exception".equalsIgnoreCase(meta.getNullValue()));
            if (exception != excepNullVal) {
                return false;
            }
            boolean defaultNullVal = ("default".equalsIgnoreCase(meta.getNullValue()));
            if (defaultFlag != defaultNullVal) {
                return false;
            }
            if (!equalsNullable(meta.getKeyType(), columnName)) {
                return false;
            }
        } else if (relatedName != null || columnName != null) {
            return false;
        }
        if (this.flags != flags) {
            return false;
        }
        if (meta != null) {
            if (nullableFlag != meta.isEmbedded()) {
                return false;
            } else if (optionalFlag != meta.isElementEmbedded()) {
                return false;
            } else if (indexedFlag != meta.isKeyEmbedded()) {
                return false;
            }
        } else {
            if (nullableFlag != null) {
                return false;
            } else if (optionalFlag != null) {
                return false;
            } else if (indexedFlag != null) {
                return false;
            }
        }
        return true;
    }

    private static boolean equalsNullable(String one, String two) {
        return (one == null) ? two == null : one.equals(two);
    }

    /**
     * Fixed-size primitives return their byte size, sizeless codes 4 and 5 give -1 and -2, String
     * gives -3 and any other object type gives -4; a sizeless primitive with another code raises
     * an internal error.
     */
    byte getTypeCodeValue() {
        if (typeCode != null) {
            int size = typeCode.getByteSize();
            if (size > 0) {
                return (byte)size;
            } else if (typeCode.getTypeCode() == 4) {
                return -1;
            } else if (typeCode.getTypeCode() == 5) {
                return -2;
            } else {
                throw ErrorMgr.newInternalException();
            }
        } else {
            if ("java.lang.String".equals(typeName)) {
                return -3;
            } else {
                return -4;
            }
        }
    }

    /**
     * A cached setter is tried first, and any failure falls through to a fresh lookup. The lookup
     * wants a static jdoSet<name>(declaringClass, value) on the instance class, first with the
     * field's type and then with Object, and walks up superclasses. When the next class would be
     * java.lang.Object, the error is shown to the user and the value stays unset.
     */
    public void set(Object instance, Object value) {
        Object[] args = new Object[] {instance, value};
        if (setterMethod != null) {
            try {
                setterMethod.invoke(null, args);
                return;
            } catch (Exception e) {
            }
        }
        Class clazz = instance.getClass();
        String name = "jdoSet" + this.name;
        for ( ; ; ) {
            try {
                try {
                    setterMethod = clazz.getDeclaredMethod(name, new Class[] {clazz, getType()});
                } catch (Exception e) {
                    setterMethod = clazz.getDeclaredMethod(name, new Class[] {clazz, ((objectClass != null) ? objectClass : (objectClass = classForName("java.lang.Object")))});
                }
                setterMethod.setAccessible(true);
                setterMethod.invoke(null, args);
                return;
            } catch (Exception e) {
                clazz = clazz.getSuperclass();
                if (clazz == ((objectClass != null) ? objectClass : (objectClass = classForName("java.lang.Object")))) {
                    ExplorerWindow.showError("Object Modification Error", e);
                    return;
                }
            }
        }
    }

    /**
     * Same lookup as set, using jdoGet<name>(declaringClass). When no class below java.lang.Object
     * gives a working getter, the result is null, which callers cannot tell apart from a null
     * field value.
     */
    public Object get(Object instance) {
        Object[] args = new Object[] {instance};
        if (getterMethod != null) {
            try {
                return getterMethod.invoke(null, args);
            } catch (Exception e) {
            }
        }
        Class clazz = instance.getClass();
        String name = "jdoGet" + this.name;
        for ( ; ; ) {
            try {
                getterMethod = clazz.getDeclaredMethod(name, new Class[] {clazz});
                getterMethod.setAccessible(true);
                return getterMethod.invoke(null, args);
            } catch (Exception e) {
                clazz = clazz.getSuperclass();
                if (clazz == ((objectClass != null) ? objectClass : (objectClass = classForName("java.lang.Object")))) {
                    return null;
                }
            }
        }
    }

    /*  Internal Implementation Members */

    private UserClassMeta owner;
    private int index;
    private String name;
    private String typeName;
    private Class type;
    private PrimitiveType typeCode;
    private byte flags;

    private boolean exception;

    private boolean defaultFlag;

    private boolean internal;
    private Boolean nullableFlag;
    private Boolean optionalFlag;
    private String relatedName;
    private Class relatedType;

    private String columnName;
    private Boolean indexedFlag;

    private Field reflectField;
    private Method setterMethod;
    private Method getterMethod;

    static Class objectClass;

    public UserClassMeta getOwner() {
        return owner;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Turns a JVM array name into source form and leaves non-array names as they are. The count of
     * '[' sets the number of [] pairs: [[Ljava.lang.String; has start 2 and gives
     * java.lang.String[][], while a primitive element char is named through PrimitiveType.
     */
    public static String toClassName(String typeName) {
        int L = typeName.length();
        if (typeName.charAt(0) != '[') { 
            return typeName;
        } else {
            int start = typeName.lastIndexOf('[') + 1;
            String className = "[]";
            int cnt = start;
            while( --cnt > 0 ) {
                className += "[]";
            }
            char c = typeName.charAt(start);
            if (c == 'L') {
                return typeName.substring(start + 1, L - 1) + className;
            } else {
                return PrimitiveType.forTypeChar(c).getPrimitiveClass().getName() + className;
            }
        }
    }

    /* Helping Methods */

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
