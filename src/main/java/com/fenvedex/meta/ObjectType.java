/*
 * Describes a persistent type known to a HandleRegistry: its class name, a lazily resolved Java
 * class, a numeric type code and the bit-shifted form of that code. The base read, write and skip
 * operations throw an internal exception, so a subclass must override each one it is actually used
 * through, and export goes through visitRecord, which brackets the abstract visitValue. An array
 * type is built and registered on first request and follows later type code changes. The remaining
 * helpers fill MemberEntry lists with operators and getter-like methods for query completion, and
 * instances sort by class name.
 */
package com.fenvedex.meta;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectGraphWriter;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.export.ExportVisitor;
import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.ReflectTypes;
import com.fenvedex.merge.FetchContext;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.accessor.PrimitiveType;
import com.fenvedex.meta.accessor.TypeCodes;
import com.fenvedex.field.collection.ArrayType;
import com.fenvedex.field.collection.ObjectArrayType;
import com.fenvedex.query.op.MemberEntry;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public abstract class ObjectType extends Location implements Comparable, TypeDescriptor {
    protected HandleRegistry registry;
    /**
     * Changed only through setClassName after construction; it drives sorting, toString and the
     * array type name.
     */
    private String className;
    /**
     * Cache for getJavaClass; null means not yet resolved, or cleared by clearJavaClass.
     */
    protected Class javaClass;
    protected int typeCode;
    /**
     * Always typeCode shifted left by four bits, kept in step by setTypeCode.
     */
    protected int codeBits;
    /**
     * Created on the first getArrayType call; until then setTypeCode has nothing to pass on.
     */
    protected ArrayType arrayType;
    protected PrimitiveType primitiveType;

    protected ObjectType(HandleRegistry registry, String className, int typeCode) {
        this(registry, typeCode);
        this.className = className;
    }

    protected ObjectType(HandleRegistry registry, Class cls, int typeCode) {
        this(registry, typeCode);
        this.javaClass = cls;
        this.className = cls.getName();
    }

    protected ObjectType(HandleRegistry registry, Class cls, String className, int typeCode) {
        this(registry, typeCode);
        this.javaClass = cls;
        this.className = className;
    }

    /**
     * A typeCode of 0 is not applied, so the Location position, typeCode and codeBits keep their
     * defaults until setTypeCode is called later.
     */
    private ObjectType(HandleRegistry registry, int typeCode) {
        this.registry = registry;
        if (typeCode != 0) setTypeCode(typeCode);
    }

    /**
     * Updates the inherited Location position, the code and its shifted form together. For
     * example, code 5 gives codeBits 80 (5 << 4). An existing array type receives the same code so
     * the two stay matched.
     */
    public void setTypeCode(int typeCode) {
        super.setPosition(typeCode);
        this.typeCode = typeCode;
        this.codeBits = (typeCode<<4);
        if (arrayType != null) arrayType.setTypeCode(typeCode);
    }

    public final int getTypeCode() {
        return typeCode;
    }

    public int getKindCode() {
        return TypeCodes.OBJECT;
    }

    public int getDefaultFlags() {
        return 0;
    }

    public int getCodeBits() {
        return codeBits;
    }

    public boolean isNullable() {
        return false;
    }

    public boolean isPersistable() {
        return true;
    }

    public boolean isCollection() {
        return false;
    }

    public boolean isEnhanced() {
        return false;
    }

    public final HandleRegistry getRegistry() {
        return registry;
    }

    public final String getClassName2() {
        return className;
    }

    public final void setClassName(String className) {
        this.className = className;
    }

    /**
     * Resolves through the registry on first use and caches the result. If resolution yields null,
     * the lookup is repeated on every later call.
     */
    public Class getJavaClass() {
        if (javaClass == null) javaClass = registry.resolveClass(className);
        return javaClass;
    }

    public PrimitiveType getPrimitiveType() {
        return primitiveType;
    }

    public String getTypeName() {
        return className;
    }

    /**
     * The base type cannot encode values. Any subclass reached through this path must override it,
     * or the call fails with an internal exception.
     */
    public void writeValue(Object obj, CacheEntry ce, ObjectGraphWriter ogw) {
        throw ErrorMgr.newInternalException();
    }

    public Object readValue(CacheEntry ce, PackedBuffer pb, ObjectSession os) {
        throw ErrorMgr.newInternalException();
    }

    public void skipValue(PackedBuffer pb) {
        throw ErrorMgr.newInternalException();
    }

    /**
     * Reads using the session that owns the cache entry, so callers need not pass one.
     */
    public Object readDefault(CacheEntry ce, PackedBuffer pb) {
        return readValue(ce, pb, ce.getOwner());
    }

    public void resetValue(Object fieldValue) {
    }

    /**
     * The first call creates the array type and registers it, and later calls return that same
     * instance. This keeps a single array type per element type in the registry.
     */
    public final ArrayType getArrayType() {
        if (arrayType == null) {
            arrayType = createArrayType();
            registry.register(arrayType);
        }
        return arrayType;
    }

    protected ArrayType createArrayType() {
        // Builds a JVM-style array name from the element class name, so "com.x.Foo" becomes
        // "[Lcom.x.Foo;".
        return new ObjectArrayType(registry, "[L" + className + ";", this);
    }

    /**
     * Yields a value only for a deleted entry, converting its cached object. Otherwise it returns
     * null. With the base convertValue this is always null.
     */
    public Object readOptional(CacheEntry ce, boolean deleted) {
        return deleted ? convertValue(ce.getObject()) : null;
    }

    public Object convertValue(Object obj) {
        return null;
    }

    public void copyValue(Object from, Object to) {
    }

    /**
     * Accepts a code equal to this type's shifted code at once. Otherwise the code is looked up as
     * a handle id, and a registered handle that is not a UserClassMeta is rejected. Anything else
     * is decided by Java class assignability.
     */
    public final boolean isAssignableFromCode(int typeCode) {
        int codeBits = getCodeBits();
        if (typeCode == codeBits) return true;
        ObjectType ot = registry.getHandleById(typeCode);
        if (ot != null && !(ot instanceof UserClassMeta)) return false;
        return isAssignableFrom2((UserClassMeta)ot);
    }

    /**
     * The same instance always matches. If either Java class cannot be resolved the answer is
     * false rather than an error, and otherwise Class.isAssignableFrom decides.
     */
    public boolean isAssignableFrom2(ObjectType otherType) {
        if (otherType == this) return true;
        Class thisClass = this.getJavaClass();
        Class otherClass = otherType.getJavaClass();
        if (thisClass == null || otherClass == null) return false;
        return thisClass.isAssignableFrom(otherClass);
    }

    /**
     * By default the record is passed over with skipValue, which in this base class throws unless
     * a subclass overrides it.
     */
    public void readRecord(long oid, PackedBuffer pb, boolean active, FetchContext fc)  throws IOException {
        skipValue(pb);
    }

    /**
     * Every record is wrapped in matching beginObject and endObject calls with the same oid, so a
     * visitor can nest or group the fields that visitValue emits.
     */
    public void visitRecord(long oid, PackedBuffer pb, ExportVisitor visitor) {
        visitor.beginObject(oid, this);
        visitValue(pb, visitor);
        visitor.endObject(oid, this);
    }

    public abstract void visitValue(PackedBuffer pb, ExportVisitor visitor);

    /**
     * Forces the next getJavaClass call to resolve the class again through the registry.
     */
    public final void clearJavaClass() {
        this.javaClass = null;
    }

    /**
     * Makes a wildcard over the class's package, for example class com.a.B gives "com.a.*". The
     * Java class must be resolvable.
     */
    public String getPackagePattern() {
        return getJavaClass().getPackage().getName() + ".*";
    }

    /**
     * With an oid, first tries a public constructor taking the parameter types in
     * ReflectTypes.STRING_PARAMETER_TYPES. The String array is taken by newInstance as the
     * argument array itself, so oid becomes the single argument. Any failure falls back to the
     * no-argument constructor, and if that also fails the result is null.
     */
    public Object newInstance2(String oid) {
        if (oid != null) {
            try {
                Constructor constructor = getJavaClass().getConstructor(ReflectTypes.STRING_PARAMETER_TYPES);
                return constructor.newInstance(new String[]{oid});
            } catch (Exception e) {
                // ignore, use default Constructor
            }
        }
        try {
            return getJavaClass().newInstance();
        } catch (Exception ioe) {
            return null;
        }
    }

    /**
     * With a null prefix, only operators are offered: member access, and equality unless the
     * context is "ordering". With a prefix, every public method of the class, inherited ones
     * included, that returns a value and whose name starts with the prefix is added. Primitive or
     * unresolvable classes add nothing.
     */
    public void collectMethods(String prefix, List entries, String context) {
        if (prefix == null) {
            entries.add(new MemberEntry(".", false));
            if (!"ordering".equals(context)) {
                entries.add(new MemberEntry("==", true)); // comparison operator
                entries.add(new MemberEntry("!=", true)); // comparison operator
            }
            return;
        }
        if (prefix == null) return;
        Class cls = getJavaClass();
        if (cls == null || cls.isPrimitive()) return; // only Object types
        Method[] methods = cls.getMethods(); // with inherited methods
        int i = methods.length;
        // Walks the method array from last to first, so entries are appended in reverse of the
        // order returned by getMethods.
        while (i-- > 0) {
            Method m = methods[i];
            if (m.getReturnType() == void.class) continue; // ignore void methods
            if (m.getName().startsWith(prefix)) {
                entries.add(new MemberEntry(methods[i]));
            }
        }
    }

    protected void addComparisonOps(List entries, String initial) {
        // An ordering context takes sort directions in place of the relational operators.
        if ("ordering".equals(initial)) {
            entries.add(new MemberEntry("ascending", true)); // order expression
            entries.add(new MemberEntry("descending", true)); // order expression
        } else {
            entries.add(new MemberEntry("<", true)); // comparison operator
            entries.add(new MemberEntry("<=", true)); // comparison operator
            entries.add(new MemberEntry(">", true)); // comparison operator
            entries.add(new MemberEntry(">=", true)); // comparison operator
        }
    }

    protected void addArithmeticOps(List entries) {
        entries.add(new MemberEntry("+", true)); // arithmetic operator
        entries.add(new MemberEntry("-", true)); // arithmetic operator
        entries.add(new MemberEntry("*", true)); // arithmetic operator
        entries.add(new MemberEntry("/", true)); // arithmetic operator
        entries.add(new MemberEntry("%", true)); // arithmetic operator
    }

    protected void addLogicalOps(List entries) {
        entries.add(new MemberEntry("&&", true)); // logical operator
        entries.add(new MemberEntry("||", true)); // logical operator
    }

    public int compareTo(Object other) {  // sort by name
        // Orders by class name. Passing anything that is not an ObjectType fails with
        // ClassCastException at the cast.
        return getClassName2().compareTo(((ObjectType)other).getClassName2());
    }

    public String toString() {
        return getTypeName();
    }
}
