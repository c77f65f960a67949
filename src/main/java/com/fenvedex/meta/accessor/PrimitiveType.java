/*
 * Base codec for the eight Java primitive types, with one shared singleton subclass per type.
 * Static lookups map a Java class, a descriptor character, a type or wrapper name, or a TypeCodes
 * value to those singletons. codeForName also covers String, Date, BigInteger and BigDecimal, and
 * uses OBJECT for everything else. Subclasses supply the buffer encoding, array handling, export
 * and default values.
 */
package com.fenvedex.meta.accessor;

import com.fenvedex.export.ExportVisitor;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;

public abstract class PrimitiveType implements TypeCodes {

    private int typeCode;
    /**
     * Loaded lazily by getWrapperClass.
     */
    private Class wrapperClass;
    int byteSize; // only for fixed byte size types

    /**
     * Compares against the primitive class literals only. A wrapper class such as Integer.class
     * gives null.
     */
    public static PrimitiveType forJavaClass(Class javaClass) {
        if (javaClass == int.class) {
            return IntType.INSTANCE;
        } else if (javaClass == long.class) {
            return LongType.INSTANCE;
        } else if (javaClass == float.class) {
            return FloatType.INSTANCE;
        } else if (javaClass == double.class) {
            return DoubleType.INSTANCE;
        } else if (javaClass == boolean.class) {
            return BooleanType.INSTANCE;
        } else if (javaClass == byte.class) {
            return ByteType.INSTANCE;
        } else if (javaClass == char.class) {
            return CharType.INSTANCE;
        } else if (javaClass == short.class) {
            return ShortType.INSTANCE;
        }
        return null; // not a primitive java class
    }

    /**
     * Uses JVM descriptor letters, where J is long and Z is boolean, and returns null for any
     * other letter.
     */
    public static PrimitiveType forTypeChar(char c) {
        switch (c) {
            case 'Z': return BooleanType.INSTANCE;
            case 'B': return ByteType.INSTANCE;
            case 'C': return CharType.INSTANCE;
            case 'S': return ShortType.INSTANCE;
            case 'I': return IntType.INSTANCE;
            case 'J': return LongType.INSTANCE;
            case 'F': return FloatType.INSTANCE;
            case 'D': return DoubleType.INSTANCE;
        }
        return null;
    }

    /**
     * In wrapper mode, a "java.lang." or "java/lang/" prefix is removed before matching wrapper
     * simple names. An unmatched java.lang name returns null immediately, while any other name
     * also gets the primitive keyword check. So forName("int", true) gives IntType,
     * "java/lang/Short" gives ShortType, and "java.lang.String" gives null.
     */
    public static PrimitiveType forName(String name, boolean wrapper) {
        if (wrapper) {
            boolean javaLang = false;
            if (name.startsWith("java.lang.")) {
                name = name.substring("java.lang.".length());
                javaLang = true;
            } else if (name.startsWith("java/lang/")) {
                name = name.substring("java/lang/".length());
                javaLang = true;
            }
            if ("Integer".equals(name)) {
                return IntType.INSTANCE;
            } else if ("Long".equals(name)) {
                return LongType.INSTANCE;
            } else if ("Float".equals(name)) {
                return FloatType.INSTANCE;
            } else if ("Double".equals(name)) {
                return DoubleType.INSTANCE;
            } else if ("Boolean".equals(name)) {
                return BooleanType.INSTANCE;
            } else if ("Byte".equals(name)) {
                return ByteType.INSTANCE;
            } else if ("Character".equals(name)) {
                return CharType.INSTANCE;
            } else if ("Short".equals(name)) {
                return ShortType.INSTANCE;
            } else if (javaLang) {
                return null; // java.lang.* unrecognized
            }
        }
        if ("int".equals(name)) {
            return IntType.INSTANCE;
        } else if ("long".equals(name)) {
            return LongType.INSTANCE;
        } else if ("float".equals(name)) {
            return FloatType.INSTANCE;
        } else if ("double".equals(name)) {
            return DoubleType.INSTANCE;
        } else if ("boolean".equals(name)) {
            return BooleanType.INSTANCE;
        } else if ("byte".equals(name)) {
            return ByteType.INSTANCE;
        } else if ("char".equals(name)) {
            return CharType.INSTANCE;
        } else if ("short".equals(name)) {
            return ShortType.INSTANCE;
        }
        return null;
    }

    /**
     * Unlike the other lookups, an unknown code throws an internal exception instead of returning
     * null, so non-primitive codes such as STRING or OBJECT must not be passed here.
     */
    public static PrimitiveType forTypeCode(int typeCode) {
        switch (typeCode) {
            case BOOLEAN : return BooleanType.INSTANCE;
            case BYTE    : return ByteType.INSTANCE;
            case CHAR    : return CharType.INSTANCE;
            case SHORT   : return ShortType.INSTANCE;
            case FLOAT   : return FloatType.INSTANCE;
            case INT     : return IntType.INSTANCE;
            case LONG    : return LongType.INSTANCE;
            case DOUBLE  : return DoubleType.INSTANCE;
        }
        throw ErrorMgr.newInternalException();
    }


    /**
     * Uses wrapper-mode forName, so primitive keywords, bare wrapper names and java.lang wrapper
     * names all map to their primitive code. For example, "java.lang.Long" gives LONG,
     * "java.lang.String" is not a wrapper and falls through to STRING, and "com.x.Foo" gives
     * OBJECT.
     */
    public static int codeForName(String cname) {
        PrimitiveType pt = forName(cname, true);
        if (pt != null) return pt.getTypeCode();
        if ("java.lang.String".equals(cname)) return STRING;
        if ("java.util.Date".equals(cname))   return DATE;
        if ("java.math.BigInteger".equals(cname)) return BIG_INTEGER;
        if ("java.math.BigDecimal".equals(cname)) return BIG_DECIMAL;
        return OBJECT;
    }

    /**
     * byteSize is the fixed encoded width, and 0 marks a variable-width encoding.
     */
    public PrimitiveType(int typeCode, int byteSize) {
        this.typeCode = typeCode;
        this.byteSize = byteSize;
    }

    public final int getTypeCode() {
        return typeCode;
    }

    public abstract Class getPrimitiveClass();

    public abstract char getTypeChar();

    /**
     * Resolves the wrapper class by name on first use and caches it. A class that cannot be found
     * is rethrown as NoClassDefFoundError.
     */
    public Class getWrapperClass() {
        if (wrapperClass == null) {
            try {
                wrapperClass = Class.forName(getWrapperClassName());
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        return wrapperClass;
    }

    public abstract String getWrapperClassName();

    public int getByteSize() {
        return byteSize;
    }

    public abstract Object readValue(PackedBuffer buffer);

    public abstract void skipValue(PackedBuffer buffer);

    public abstract void writeValue(PackedBuffer buffer, Object object);

    /**
     * Implementations reuse oldArray when its length matches the stored length, so callers must
     * keep the returned array.
     */
    public abstract Object readArray(PackedBuffer buffer, Object oldArray);

    public abstract void writeArray(PackedBuffer buffer, Object array);

    public abstract void clearArray(Object array);

    public abstract void visitValue(PackedBuffer buffer, ExportVisitor visitor);

    public abstract Object newDefaultValue();
}
