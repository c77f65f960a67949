package com.fenvedex.meta;

import com.fenvedex.collections.CharBuffer;
import com.fenvedex.collections.IntHashTable;
import com.fenvedex.export.ExportVisitor;
import com.fenvedex.field.collection.AccessorValueType;
import com.fenvedex.field.collection.BigNumberType;
import com.fenvedex.field.collection.CollectionType;
import com.fenvedex.field.collection.DateHandler;
import com.fenvedex.field.collection.LocaleType;
import com.fenvedex.field.collection.MapHandler;
import com.fenvedex.field.collection.OtherType;
import com.fenvedex.field.collection.PrimitiveArrayType;
import com.fenvedex.field.collection.StringType;
import com.fenvedex.index.IndexService;
import com.fenvedex.index.journal.StringLog;
import com.fenvedex.io.LocatedRecord;
import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.merge.FetchContext;
import com.fenvedex.meta.accessor.BooleanType;
import com.fenvedex.meta.accessor.ByteType;
import com.fenvedex.meta.accessor.CharType;
import com.fenvedex.meta.accessor.DoubleType;
import com.fenvedex.meta.accessor.FloatType;
import com.fenvedex.meta.accessor.IntType;
import com.fenvedex.meta.accessor.LongType;
import com.fenvedex.meta.accessor.PrimitiveType;
import com.fenvedex.meta.accessor.ShortType;
import com.fenvedex.meta.accessor.TypeCodes;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A registry of class meta-data objects (handles).
 * <p>
 * A handle is an object containing the meta-data for serializing and
 * loading a class. The registry also keeps the pending changes to the
 * stored class entries.
 */
public final class HandleRegistry implements TypeCodes {

    /**
     * managedSysClassCache has no initializer, so it is still null here. The class is therefore
     * loaded once during class initialization. If it cannot be found, initialization of
     * HandleRegistry fails with NoClassDefFoundError.
     */
    private static final Class managedSysClass = HandleRegistry.managedSysClassCache == null
            ? (HandleRegistry.managedSysClassCache = loadClassLiteral("com.fenvedex.jdo.ManagedSysClass"))
            : HandleRegistry.managedSysClassCache;

    /** Base service used to store the dictionary. */
    private IndexService store;

    /** A map that caches handles by their code bits. <int,ObjectType> */
    private IntHashTable handlesByIndex = new IntHashTable(101, 0.5f);

    /** A map that caches handles by their Java classes. <Class,ObjectType> */
    private HashMap handlesByClass = new HashMap(101, 0.5f);

    /** A map that caches handles by their class names. <String,ObjectType> */
    private HashMap handlesByName = new HashMap(101, 0.5f);

    /** Pointer to a preconstructed ASCII string handle. */
    private ObjectType stringHandle;

    /** Pointer to a preconstructed non-ASCII string handle. */
    private ObjectType altStringHandle;

    /** A temporary buffer used as a cursor for reading names in place. */
    private CharBuffer cursor = new CharBuffer();

    /** A reusable packed decoder for entry bodies. */
    private PackedBuffer decoder = new PackedBuffer();

    /** Pending changes to the dictionary. <PendingChange> */
    private ArrayList pendingChanges = new ArrayList(8);

    /** User-defined class loader extending the default class path. */
    private ClassLoader loader;

    /** Class loader override that is tried first when loading classes (if set). */
    private ClassLoader contextLoader;

    /** A flag marking that the user class loader was replaced. */
    private boolean loaderReplaced;

    /** A map caching class lookups; a failed lookup maps the name to itself. */
    private HashMap classCache = new HashMap(101);

    /** Cached class literal of ManagedSysClass. */
    static Class managedSysClassCache;

    /**
     * Constructs a new dictionary using the specified <CODE>IndexService</CODE>
     * as the backing base storage.
     * @param store the base service to store the dictionary.
     * @param loader the user class loader.
     */
    public HandleRegistry(IndexService store, ClassLoader loader) {
        this.store = store;
        setLoader(loader);
        // The string handles must exist before any lookup, because createBuiltinHandle hands out
        // these instances for ids 9 and 10.
        this.stringHandle = new StringType(this, 9);
        this.altStringHandle = new StringType(this, 10);
    }

    /**
     * Does nothing.
     */
    public void onReset() {}
    
    /**
     * Returns the base service used to store the dictionary.
     * @return the base storage manager.
     */
    public IndexService getStore() {
        return this.store;
    }

    /**
     * Sets the user class loader associated with this database.
     * @param loader the user class loader associated with this database.
     */
    public void setLoader(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Returns the user class loader associated with this database.
     * @return the user class loader associated with this database.
     */
    public ClassLoader getLoader() {
        return this.loader;
    }

    /**
     * Sets a new class loader override.
     * @param loader the class loader to use as override.
     * @return the previous class loader override.
     */
    public ClassLoader swapContextLoader(ClassLoader loader) {
        ClassLoader oldLoader = this.contextLoader;
        this.contextLoader = loader;
        return oldLoader;
    }

    /**
     * Clears the class loader override, if one exists.
     */
    public void clearContextLoader() {
        this.contextLoader = null;
    }

    /**
     * Loads a class by its name, using a variety of class loaders.
     * @param name the fully qualified name of the class to find.
     * @return the loaded class, or <CODE>null</CODE> if it cannot be found.
     */
    public Class loadClassByName(String name) {
        // Loaders are tried in a fixed order: the override, the thread's context loader, the user
        // loader, then the loader of this class. Any Throwable, including linkage errors, moves on
        // to the next loader. Classes found here are also initialized.
        if (this.contextLoader != null) {
            try {
                return Class.forName(name, true, this.contextLoader);
            } catch (Throwable t) {
                // Fallthrough
            }
        }
        try {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        } catch (Throwable t) {
            // Fallthrough
        }
        try {
            return Class.forName(name, true, this.loader);
        } catch (Throwable t) {
            // Fallthrough
        }
        try {
            return Class.forName(name, true, getClass().getClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads a type tag from the buffer and lets the matching handle consume
     * the value that follows.
     * @param buf the buffer that contains the payload to apply.
     */
    public void applyPayload(PackedBuffer buf) {
        getHandleById(buf.readTagged()).skipValue(buf);
    }
    
    /**
     * Clears the helper reference of every cached user class handle.
     */
    public void clearTransientRefs() {
        // Only handles cached by name are visited.
        Collection values = this.handlesByName.values();
        for (Iterator i  = values.iterator(); i.hasNext();) {
            Object obj = i.next();
            if (obj instanceof UserClassMeta) {
                ((UserClassMeta)obj).dbHelper = null;
            }
        }
    }
    
    /**
     * Returns a temporary cursor to be used for reading names in place.
     * @return a temporary cursor to be used for reading names in place.
     */
    public CharBuffer resetCursor() {
        // There is only one cursor, so each call discards whatever the previous caller read into
        // it.
        this.cursor.length = 0;
        return this.cursor;
    }

    /**
     * Returns a class handle by its type code.
     * @param code the type ID identifying the handle.
     * @return a class handle identified by the type ID.
     */
    public ObjectType getHandleById(int code) {
        // A type code keeps the handle id in the bits above the low four and the array dimension
        // count in the low four bits. For example, code 81 is id 5 with one dimension, so it
        // resolves as the array type of code 80. The whole lookup holds the store's monitor, so
        // two threads cannot build and register two handles for the same code.
        synchronized (this.store) {
            // Try getting the code from the cache
            ObjectType handle = (ObjectType)this.handlesByIndex.get(code);
            if (handle != null) {
                return handle;
            }

            // Calculate the true ID and truncate the code
            int id = (code >> 4);
        
            // Handle array types
            if ((code & 0xF) != 0) {
                // Each dimension is peeled off by recursion until the count is zero. Only the base
                // handle is registered on the way, and the array handle is returned without being
                // cached here.
                return getHandleById(code - 1).getArrayType();
            }
        
            // Handle user-defined (JDO) classes
            if (isDynamicId(code)) {
                LocatedRecord rec = this.store.getNodeAt(id, new LocatedRecord());
                if (rec == null) {
                    throw ErrorMgr.newDataStoreException("Class scheme #" + id + " cannot be found.");
                }
                handle = new UserClassMeta(rec, rec, this, false);
        
            // Handle basic (built-in) types
            } else {
                handle = createBuiltinHandle(id);
                if (handle == null) {
                    throw ErrorMgr.newInternalException();
                }
            }
        
            // Finally register the new instance
            register(handle);
            return handle;
        }
    }
    
    /**
     * Returns a handle for a particular value.
     * <p>
     * Strings get either the ASCII or the non-ASCII string handle.
     * @param val the value to get its handle.
     * @return the handle for a particular value.
     */
    public ObjectType getHandleForValue(Object val) {
        if (val instanceof String) {
            // A string gets one of two handles, depending on whether it is pure ASCII.
            return (PackedBuffer.isAsciiString((String)val) ? this.stringHandle : this.altStringHandle);
        } else {
            // The value must be non-null, because its class is taken directly.
            return getHandleForClass(val.getClass(), true);
        }
    }

    /**
     * Returns a class handle for a particular Java class
     * @param cl the class to get its meta-data.
     * @param create flag used to create a handle if not found.
     * @return a new or cached class handle for the Java class.
     */
    public ObjectType getHandleForClass(Class cl, boolean create) {
        ObjectType handle;

        synchronized (this.store) {
            String name = cl.getName();

            // Check if the class has a pending entry
            if (this.pendingChanges != null && !this.pendingChanges.isEmpty()) {
                // Pending changes are searched newest first and take precedence over the caches. A
                // pending change whose new name equals the class name returns its entry.
                for (int i = this.pendingChanges.size(); --i >= 0;) {
                    PendingChange change = (PendingChange)this.pendingChanges.get(i);
                    if (name.equals(change.newName)) {
                        if (!(change instanceof RemoveChange)) {
                            return change.entry;
                        } else {
                            break;
                        }
                    }
                }
            }

            // Try going for the cheap cache
            handle = (ObjectType)this.handlesByClass.get(cl);
            if (handle != null) {
                return handle;
            }

            // Handle array types
            if (cl.isArray()) {
                // Try getting a handle for the component type
                Class compCl = cl.getComponentType();
                handle = getHandleForClass(compCl, create);

                // Fallback to a regular object type
                if (handle == null) {
                    // The component class has no handle, so its values are stored as a generic
                    // object type. The handle is registered while its type code is still 0, so it
                    // goes into the name and class maps only, not the code map. Code 36 is set
                    // afterwards.
                    handle = new OtherType(this, compCl, 0);
                    register(handle);
                    handle.setTypeCode(36);
                }
                return handle.getArrayType();
            }

            // User classes; primitives and java.* classes are builtins
            if (!cl.isPrimitive() && !name.startsWith("java.")) {
                // Managed subclasses use the handle of their superclass
                if (managedSysClass.isAssignableFrom(cl)) {
                    return getHandleForClass(cl.getSuperclass(), create);
                }

                // Check if the class must be loaded from the store first
                handle = loadEntry(name);
                // A stored entry that is not persistable is passed on to the new UserClassMeta
                // rather than used directly. With create false, a missing or non-persistable entry
                // yields null.
                if (handle == null || !handle.isPersistable()) {
                    if (!create) {
                        return null;
                    }
                    handle = new UserClassMeta(this, cl, name, (UserClassMeta)handle);
                }
            } else {
                // Try getting a preconstructed handle
                handle = builtinHandleFor(cl, name);
                // A java.* class or primitive that builtinHandleFor does not list has no handle,
                // even when create is true.
                if (handle == null) {
                    return null;
                }
            }

            // Finally register the new instance
            register(handle);
            return handle;
        }
    }

    /**
     * Returns a handle with a particular fully qualified name.
     * @param name the fully qualified name to find a handle for.
     * @param create flag used to create a handle if not found.
     * @return a handle with a particular fully qualified name.
     */
    public ObjectType getHandleForName(String name, boolean create) {
        synchronized (this.store) {
            // An empty name has no handle
            if (name.length() == 0) {
                // An empty name returns null before any cache or class lookup.
                return null;
            }

            // Is the name cached already?
            ObjectType handle = (ObjectType)this.handlesByName.get(name);
            if (handle != null) {
                return handle;
            }
            
            // Handle primitives
            PrimitiveType t = PrimitiveType.forName(name, false);
            // Primitive names such as "int" resolve through their primitive class, not through
            // class loading.
            if (t != null) {
                return getHandleForClass(t.getPrimitiveClass(), create);
            }

            // Try getting a handle by its class
            Class javaClass = resolveClass(name);
            if (javaClass != null) {
                try {
                    return getHandleForClass(javaClass, create);
                } catch (RuntimeException e) {
                    // A failure while building the handle is reported as no handle.
                    return null;
                }
            }
            
            // Otherwise we have to fail
            return null;
        }
    }

    /**
     * Returns a class meta-data entry with a particular fully qualified name.
     * @param name the fully qualified name to find an entry for.
     * @return an entry with a particular fully qualified name.
     */
    public UserClassMeta findEntry(String name) {
        ObjectType type = getHandleForName(name, true);
        return (type instanceof UserClassMeta ? (UserClassMeta)type : null);
    }
    
    /**
     * Loads a stored class entry by its name.
     * @param name the fully qualified name to find an entry for.
     * @return an entry with a particular fully qualified name or <CODE>null</CODE>
     * if not found.
     */
    private UserClassMeta loadEntry(String name) {
        LocatedRecord rec = this.store.getNodeByName(name, new LocatedRecord());
        return (rec != null ? new UserClassMeta(rec, rec, this, false) : null);
    }

    /**
     * Determines if a type ID is implemented dynamically for JDO schemes.
     * @param code the type ID to check.
     * @return <CODE>true</CODE> if the type ID is implemented dynamically;
     * <CODE>false</CODE> otherwise.
     */
    public static boolean isDynamicId(int code) {
        // Callers pass a full type code, not the shifted id. The boundary 1039 is 65 << 4 minus
        // one.
        return code > 1039;
    }

    /**
     * Checks if a class entry scheme version is current.
     * @param cme the entry to verify.
     * @return <CODE>true</CODE> if the scheme version is current;
     * <CODE>false</CODE> otherwise.
     */
    public boolean isStoreVersionCurrent(UserClassMeta cme) {
        // The entry is current when the store still maps its class name to the same type code.
        int id = this.store.getIdByName(cme.getClassName2());
        return (id == cme.getTypeCode());
    }

    /**
     * Returns the handle of a stored class entry.
     * <p>
     * If the location is already a handle it is cached by its code bits;
     * otherwise a new handle is built from the entry payload and registered.
     * @param pos the location of the entry.
     * @param body the payload bytes of the persistent entry.
     * @param off the offset of the entry payload within <CODE>body</CODE>.
     * @return the <CODE>UserClassMeta</CODE> entry.
     */
    public UserClassMeta registerEntry(Location pos, byte[] body, int off) {
        // A location that is already a handle is only added to the code map. Its name and class
        // mappings are left unchanged.
        if (pos instanceof UserClassMeta) {
            UserClassMeta cme = (UserClassMeta)pos;
            this.handlesByIndex.put(cme.getCodeBits(), cme);
            return cme;

        } else {
            // Build a new handle from the entry payload
            UserClassMeta cme = new UserClassMeta(pos, this.decoder.wrap(body, off), this, true);
            // Copies the location state from pos onto the freshly decoded handle before it is
            // registered.
            cme.copyFrom(pos);
            register(cme);
            return cme;
        }
    }
    
    /**
     * Adds a new handle to the registry caches.
     * @param handle the handle to register.
     */
    void register(ObjectType handle) {
        // Only persistable handles are reachable by name and by Java class. A handle whose type
        // code is still 0 is not put in the code map. A later handle with the same name or class
        // replaces the earlier one.
        if (handle.isPersistable()) {
            ObjectType oldHandle = (ObjectType)this.handlesByName.put(handle.getClassName2(), handle);
            this.handlesByClass.put(handle.getJavaClass(), handle);
        }
        // The code map is keyed by code bits rather than the bare type code.
        if (handle.getTypeCode() != 0) {
            this.handlesByIndex.put(handle.getCodeBits(), handle);
        }
    }

    /**
     * Creates a new instance for a particular builtin type code.
     * @param id the type code to create a type instance for.
     * @return the new instance, or <CODE>null</CODE> for an unknown code.
     */
    private ObjectType createBuiltinHandle(int id) {
        switch (id) {
            case 1:     return new AccessorValueType(this, BooleanType.INSTANCE, id);
            case 2:     return new AccessorValueType(this, ByteType.INSTANCE, id);
            case 3:     return new AccessorValueType(this, CharType.INSTANCE, id);
            case 4:     return new AccessorValueType(this, ShortType.INSTANCE, id);
            case 5:     return new AccessorValueType(this, IntType.INSTANCE, id);
            case 6:     return new AccessorValueType(this, LongType.INSTANCE, id);
            case 7:     return new AccessorValueType(this, FloatType.INSTANCE, id);
            case 8:     return new AccessorValueType(this, DoubleType.INSTANCE, id);
            // Ids 9 and 10 return the shared string handles created by the constructor, so every
            // lookup of those codes yields the same two instances.
            case 9:     return this.stringHandle;
            case 10:    return this.altStringHandle;
            case 11:    return new LocaleType(this);
            case 12:    return new DateHandler(this, "java.util.Date", id);
            case 16:    return new BigNumberType(this, "java.math.BigInteger", id);
            case 17:    return new BigNumberType(this, "java.math.BigDecimal", id);
            case 36:    return new OtherType(this, "java.lang.Object", id);

            case 18:    return new PrimitiveArrayType(this, BooleanType.INSTANCE, id);
            case 19:    return new PrimitiveArrayType(this, ByteType.INSTANCE, id);
            case 20:    return new PrimitiveArrayType(this, CharType.INSTANCE, id);
            case 21:    return new PrimitiveArrayType(this, ShortType.INSTANCE, id);
            case 22:    return new PrimitiveArrayType(this, IntType.INSTANCE, id);
            case 23:    return new PrimitiveArrayType(this, LongType.INSTANCE, id);
            case 24:    return new PrimitiveArrayType(this, FloatType.INSTANCE, id);
            case 25:    return new PrimitiveArrayType(this, DoubleType.INSTANCE, id);
            
            case 26:    return new CollectionType(this, "java.util.Vector", id);
            case 27:    return new CollectionType(this, "java.util.ArrayList", id);
            case 28:    return new CollectionType(this, "java.util.LinkedList", id);
            case 29:    return new CollectionType(this, "java.util.HashSet", id);
            case 30:    return new CollectionType(this, "java.util.TreeSet", id);
            case 31:    return new MapHandler(this, "java.util.Hashtable", id);
            case 32:    return new MapHandler(this, "java.util.HashMap", id);
            case 33:    return new MapHandler(this, "java.util.TreeMap", id);
        }
        return null;
    }
    
    /**
     * Attempts to resolve a proper <CODE>ObjectType</CODE> handle for a
     * particular builtin type.
     * @param cl the Java class to resolve.
     * @param name the fully qualified class name to resolve.
     * @return the handle to expose builtin types to the user; or
     * <CODE>null</CODE> if the class is not supported or exposed.
     */
    private ObjectType builtinHandleFor(Class cl, String name) {
        if (cl.isPrimitive()) {
            // Primitive classes map to the primitive array handles, ids 18 to 25, not to the
            // wrapper handles with ids 1 to 8.
            if (cl == boolean.class) return createBuiltinHandle(18);
            if (cl == byte.class)    return createBuiltinHandle(19);
            if (cl == char.class)    return createBuiltinHandle(20);
            if (cl == short.class)   return createBuiltinHandle(21);
            if (cl == int.class)     return createBuiltinHandle(22);
            if (cl == long.class)    return createBuiltinHandle(23);
            if (cl == float.class)   return createBuiltinHandle(24);
            if (cl == double.class)  return createBuiltinHandle(25);

        } else if (name.startsWith("java.lang.")) {
            if (name.equals("java.lang.Boolean"))   return createBuiltinHandle(1);
            if (name.equals("java.lang.Byte"))      return createBuiltinHandle(2);
            if (name.equals("java.lang.Character")) return createBuiltinHandle(3);
            if (name.equals("java.lang.Short"))     return createBuiltinHandle(4);
            if (name.equals("java.lang.Integer"))   return createBuiltinHandle(5);
            if (name.equals("java.lang.Long"))      return createBuiltinHandle(6);
            if (name.equals("java.lang.Float"))     return createBuiltinHandle(7);
            if (name.equals("java.lang.Double"))    return createBuiltinHandle(8);
            if (name.equals("java.lang.Object"))    return createBuiltinHandle(36);
            if (name.equals("java.lang.String"))    return createBuiltinHandle(9);
            // Both this name and java.util.Locale map to id 11.
            if (name.equals("java.lang.Locale"))    return createBuiltinHandle(11);

        } else if (name.startsWith("java.util.")) {
            if (name.equals("java.util.Date"))      return createBuiltinHandle(12);
            if (name.equals("java.util.Locale"))    return createBuiltinHandle(11);
            if (name.equals("java.util.Vector"))    return createBuiltinHandle(26);
            if (name.equals("java.util.ArrayList")) return createBuiltinHandle(27);
            // The fixed-size list returned by Arrays.asList is stored with the ArrayList handle.
            if (name.equals("java.util.Arrays$ArrayList")) return createBuiltinHandle(27);
            if (name.equals("java.util.LinkedList")) return createBuiltinHandle(28);
            if (name.equals("java.util.HashSet"))   return createBuiltinHandle(29);
            if (name.equals("java.util.TreeSet"))   return createBuiltinHandle(30);
            if (name.equals("java.util.Hashtable")) return createBuiltinHandle(31);
            if (name.equals("java.util.HashMap"))   return createBuiltinHandle(32);
            if (name.equals("java.util.TreeMap"))   return createBuiltinHandle(33);

        } else if (name.startsWith("java.math.")) {
            if (name.equals("java.math.BigInteger")) return createBuiltinHandle(16);
            if (name.equals("java.math.BigDecimal")) return createBuiltinHandle(17);
        }   
        return null;
    }

    /**
     * Resolves a class by its name, caching both found and missing classes.
     * @param name the fully qualified name of the class.
     * @return the class, or <CODE>null</CODE> if it cannot be loaded.
     */
    public Class resolveClass(String name) {
        // A failed lookup is cached as the name string itself, so instanceof separates hits from
        // misses. A cached miss is never retried until clearAll.
        Object cached = this.classCache.get(name);
        if (cached != null) {
            return (cached instanceof Class ? (Class)cached : null);
        }
        try {
            Class cl;
            // java.* names are loaded only through the user loader. A null user loader makes
            // Class.forName use the bootstrap loader.
            if (name.startsWith("java.")) {
                cl = Class.forName(name, true, this.loader);
            } else {
                cl = loadClassByName(name);
            }
            this.classCache.put(name, cl);
            return cl;
        } catch (Throwable t) {
            this.classCache.put(name, name);
            return null;
        }
    }
    /**
     * Reads several values with a variable type from a raw array of data.
     * Each value is passed to the parser.
     * @param ownerID the ID of the referenced object.
     * @param buf the buffer to read the value from.
     * @param nValues the number of values to read.
     * @param parser the parser used to read the records and index them.
     * @throws IOException in case of an I/O error while reading the values.
     */
    public final void readValues(long ownerID, PackedBuffer buf, int nValues, FetchContext parser) throws IOException {
        // A count of zero or less reads nothing.
        while(--nValues >= 0) {
            readValue(ownerID, buf, parser);
        }
    }

    /**
     * Reads and handles a variable typed value from a raw array of data and
     * indexes the value.
     * @param ownerID the ID of the referenced object.
     * @param buf the buffer to read the value from.
     * @param parser the parser used to read the records and index them.
     * @throws IOException in case of an I/O error while reading the value.
     */
    public void readValue(long ownerID, PackedBuffer buf, FetchContext parser) throws IOException {
        byte code;

        // Read the next type-byte and act accordingly
        if ((code = buf.readByte()) > 0) {
            buf.decodeTag(code);
            parser.addValue(ownerID, buf.readPackedLong());
        } else if (code == -1) {
            buf.advance(1);
        } else if (code < -1) {
            getHandleById(buf.decodeTag(~code)).readRecord(ownerID, buf, false, parser);
        }
    }

    /**
     * Reads and handles a variable typed value from a raw array of data. The
     * values are then written to a visitor according to their types.
     * @param buf the buffer to read the value from.
     * @param out the exporter of the decomposed values.
     * @param parentType the parent handle passed to the visitor.
     */
    public void readValueInto(PackedBuffer buf, ExportVisitor out, ObjectType parentType) {
        byte code;

        // Read the next type-byte and act accordingly
        if ((code = buf.readByte()) > 0) {
            buf.decodeTag(code);
            out.writeReference(buf.readPackedLong());
        } else if (code == 0) {
            out.writeNull();
        } else if (code < -1) {
            ObjectType objectType = getHandleById(buf.decodeTag(~code));
            out.enterType(objectType, parentType);
            objectType.visitValue(buf, out);
            out.leaveType(objectType, parentType);
        } else if (code == -1) {
            buf.advance(1);
        }
    }

    /**
     * Sets a new user class loader and marks that the class loader was
     * replaced.
     * @param loader the new class loader to use.
     */
    public void replaceLoader(ClassLoader loader) {
        this.loaderReplaced = true;
        setLoader(loader);
    }
    
    /**
     * Returns if a class loader replace operation was performed on this
     * registry.
     */
    public boolean isLoaderChanged() {
        return this.loaderReplaced;
    }

    /**
     * Clears the dictionary registry and all its helper structures.
     */
    public void clearAll() {
        // Pending changes and the class loaders are kept.
        this.handlesByIndex.clear();
        this.handlesByClass.clear();
        this.handlesByName.clear();
        this.classCache.clear();
    }

    /**
     * Maps a name given by pending renames back to the original class name.
     * If the name was not renamed the provided name itself is returned.
     * @param unmappedName the name of the class to map.
     * @return the original name of the class.
     */
    public String applyRenames(String unmappedName) {
        // Scanned newest first, so chained renames resolve back to the first name. For example,
        // with A renamed to B and later B renamed to C, "C" maps to "B" and then to "A".
        if (this.pendingChanges != null && !this.pendingChanges.isEmpty()) {
            for (int i = this.pendingChanges.size(); --i >= 0;) {
                if (this.pendingChanges.get(i) instanceof RenameChange) {
                    RenameChange change = (RenameChange)this.pendingChanges.get(i);
                    if (unmappedName.equals(change.newName)) {
                        unmappedName = change.oldName;
                    }
                }
            }
        }
        return unmappedName;
    }

    /**
     * Maps an original class name to the name given by pending renames.
     * If the name was not renamed the provided name itself is returned.
     * @param mappedName the name of the class to map.
     * @return the new name of the class.
     */
    public String reverseRenames(String mappedName) {
        if (this.pendingChanges != null && !this.pendingChanges.isEmpty()) {
            // Scanned oldest first, which is the mirror of applyRenames. For example, "A" maps to
            // "B" and then to "C".
            for (int i = 0, n = this.pendingChanges.size(); i < n; i++) {
                if (this.pendingChanges.get(i) instanceof RenameChange) {
                    RenameChange change = (RenameChange)this.pendingChanges.get(i);
                    if (mappedName.equals(change.oldName)) {
                        mappedName = change.newName;
                    }
                }
            }
        }
        return mappedName;
    }

    /**
     * Returns all the current handles (class entries).
     * @param addBuiltin indicates if built-in entries should be returned.
     * @return an array of all the current handles in the registry.
     */
    public ObjectType[] getAllHandles(boolean addBuiltin) {
        // Collect handles for all stored class names
        String[] names = this.store.getKeyNames();
        ArrayList handles = new ArrayList();
        // The stored names are looked up with create true, so each stored class gets a handle
        // cached as a side effect. Names with no resolvable handle are dropped.
        for (int i = names.length; --i >= 0;) {
            ObjectType type = getHandleForName(names[i], true);
            if (type != null) {
                handles.add(type);
            }
        }

        // Apply any pending changes
        if (this.pendingChanges != null && !this.pendingChanges.isEmpty()) {
            // Applied oldest first, so a later change sees the list as the earlier ones left it.
            for (Iterator i = this.pendingChanges.iterator(); i.hasNext();) {
                PendingChange change = (PendingChange)i.next();
                change.applyToList(handles);
            }
        }

        // Sort the handles
        Collections.sort(handles);
        // Builtins are appended after the sort, in the fixed order of addBuiltinHandles, so they
        // stay at the end of the array.
        if (addBuiltin) {
            addBuiltinHandles(handles);
        }

        // Return the flat array
        return (ObjectType[])handles.toArray(new ObjectType[handles.size()]);
    }
    
    /**
     * Adds the common builtin types to the list.
     * @param list the list of handles to return.
     */
    private void addBuiltinHandles(ArrayList list) {
        addHandle(list, 1);
        addHandle(list, 2);
        addHandle(list, 3);
        addHandle(list, 4);
        addHandle(list, 5);
        addHandle(list, 6);
        addHandle(list, 7);
        addHandle(list, 8);
        addHandle(list, 9);
        addHandle(list, 12);
        addHandle(list, 11);
        addHandle(list, 26);
        addHandle(list, 27);
        addHandle(list, 28);
        addHandle(list, 29);
        addHandle(list, 30);
        addHandle(list, 31);
        addHandle(list, 32);
        addHandle(list, 33);
        addHandle(list, 16);
        addHandle(list, 17);
        addHandle(list, 18);
        addHandle(list, 19);
        addHandle(list, 20);
        addHandle(list, 21);
        addHandle(list, 22);
        addHandle(list, 23);
        addHandle(list, 24);
        addHandle(list, 25);
        addHandle(list, 36);
    }
    
    /**
     * Adds a builtin handle to the list.
     */
    private void addHandle(ArrayList list, int typeCode) {
        // Shifting by four gives the code with a zero dimension count, meaning the non-array
        // handle.
        list.add(getHandleById(typeCode << 4));
    }
    
    /**
     * Checks whether the registry has any pending changes.
     * @return <CODE>true</CODE> if the registry has pending changes;
     * <CODE>false</CODE> otherwise.
     */
    public boolean hasPendingChanges() {
        return (this.pendingChanges != null && !this.pendingChanges.isEmpty());
    }
    
    /**
     * Loads the specified classes and records pending additions of new
     * entries for them.
     * @param classNames the full names of the classes to load.
     * @throws ClassNotFoundException in case a class could not be found.
     */
    public void preloadClasses(String[] classNames) throws ClassNotFoundException {
        for (int i = 0; i < classNames.length; i++) {
            String name = classNames[i];
            // The cast assumes the name, if known, belongs to a user class entry. The old entry is
            // marked not ready before its replacement is built.
            UserClassMeta oldEntry = (UserClassMeta)getHandleForName(name, false);
            if (oldEntry != null) {
                oldEntry.setReady(false);
            }
            // A ClassNotFoundException here propagates, leaving the additions for earlier names in
            // the pending list.
            Class cl = this.loader.loadClass(name);
            // Calling a static method forces the class to initialize. Any failure, including a
            // missing method, is ignored.
            try {
                Method m = cl.getDeclaredMethod("jdoGetManagedFieldCount");
                m.setAccessible(true);
                m.invoke(null);
            } catch (Throwable t) {}  // Ignored
            UserClassMeta newEntry = new UserClassMeta(this, cl, name, oldEntry);
            // A pending removal of the same name is dropped before the addition is recorded, so a
            // remove followed by a re-add leaves only the addition.
            cancelRemoval(name);
            this.pendingChanges.add(new AddChange(newEntry));
        }
    }
    
    /**
     * Records pending removals of the specified entries.
     * @param entries the entries to remove.
     */
    public void addPinnedEntries(UserClassMeta[] entries) {
        for (int i = entries.length; --i >= 0;) {
            this.pendingChanges.add(new RemoveChange(entries[i]));
        }
    }
    
    /**
     * Set a new class name for a handle entry.
     * @param cme the handle to rename.
     * @param newName the new name to assign to the handle.
     */
    public void renameEntry(UserClassMeta cme, String newName) {
        // Drop pending removals of that name
        cancelRemoval(newName);
        
        // Reuse a pending rename of the same entry
        for (int i = this.pendingChanges.size(); --i >= 0;) {
            // A second rename of the same entry replaces the target name and moves its cached name
            // along. The recorded old name stays the name from before the first rename.
            if (this.pendingChanges.get(i) instanceof RenameChange) {
                RenameChange change = (RenameChange)this.pendingChanges.get(i);
                if (cme == change.entry) {
                    if (this.handlesByName.remove(change.newName) != null) {
                        this.handlesByName.put(newName, cme);
                    }
                    change.newName = newName;
                    return;
                }
            }
        }
        this.pendingChanges.add(new RenameChange(cme, newName));
    }
    
    /**
     * Records a pending field name change of a class entry.
     * @param cme the entry to change.
     * @param className the field name restored when the change is undone.
     * @param lastFieldName the name of the field the change applies to.
     */
    public void addClassAlias(UserClassMeta cme, String className, String lastFieldName) {
        AliasChange change = new AliasChange(cme, className, lastFieldName);
        this.pendingChanges.add(change);
    }
    
    /**
     * Removes pending removals of a class.
     * @param className the name of the class to check.
     */
    void cancelRemoval(String className) {
        for (Iterator i = this.pendingChanges.iterator(); i.hasNext();) {
            PendingChange change = (PendingChange)i.next();
            // Only removals match, compared by their old name. Other changes of the same name are
            // kept.
            if ((change instanceof RemoveChange) && change.oldName.equals(className)) {
                i.remove();
            }
        }
    }
    
    /**
     * Exports all the pending changes to the dictionary to the specified log.
     * @param out the log to write the changes to.
     */
    public void writeChanges(StringLog out) {
        for (Iterator i = this.pendingChanges.iterator(); i.hasNext();) {
            PendingChange change = (PendingChange)i.next();
            change.exportTo(out);
        }
    }
    
    /**
     * Clears the pending changes to the dictionary.
     */
    public void clearChanges() {
        this.pendingChanges.clear();
    }
    
    /**
     * Resets the class-mapped handles, reverts all pending changes newest
     * first and clears them.
     */
    public void discardPending() {
        // Reset every class-mapped handle
        for (Iterator i = this.handlesByClass.values().iterator(); i.hasNext();) {
            // Every handle reachable by Java class drops its class, so classes are resolved again
            // after the changes are reverted.
            ObjectType handle = (ObjectType)i.next();
            handle.clearJavaClass();
        }

        // Process all pending changes
        for (int i = this.pendingChanges.size(); --i >= 0;) {
            PendingChange change = (PendingChange)this.pendingChanges.get(i);
            change.undo();
        }
        this.pendingChanges.clear();
    }
    
    /** Loads a class by name for the cached class literal. */
    static Class loadClassLiteral(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //////////////////////////////////////////////////////////////////////////
    ////                             Alias Change                         ////
    //////////////////////////////////////////////////////////////////////////

    class AliasChange extends PendingChange {
        AliasChange(UserClassMeta cme, String className, String lastFieldName) {
            super(cme, className, lastFieldName);
            cme.getFieldByName(lastFieldName);
        }
        
        void applyToList(List list) {
            // Nothing to do here
        }
        
        void exportTo(StringLog out) {
            out.addMeta(this.entry);
        }
        
        /**
         * Restores the field found under the new name back to the old name. Nothing happens if no
         * such field exists.
         */
        void undo() {
            FieldMeta lastField = this.entry.getFieldByName(this.newName);
            if (lastField != null) {
                lastField.setName(this.oldName);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    ////                            Rename Change                         ////
    //////////////////////////////////////////////////////////////////////////

    class RenameChange extends PendingChange {
        RenameChange(UserClassMeta entry, String newName) {
            super(entry, entry.getClassName2(), newName);
            // The cache entry moves to the new name only if the old name was cached.
            if (HandleRegistry.this.handlesByName.remove(oldName) != null) {
                HandleRegistry.this.handlesByName.put(newName, entry);
            }
        }
        
        void applyToList(List list) {
            for (ListIterator i  = list.listIterator(); i.hasNext();) {
                UserClassMeta entry = (UserClassMeta)i.next();
                if (entry.getClassName2().equals(this.oldName)) {
                    entry.setClassName(this.newName);
                }
            }
        }
        
        void exportTo(StringLog out) {
            out.addPair(this.oldName, this.newName);
        }
        
        void undo() {
            if (HandleRegistry.this.handlesByName.remove(newName) != null) {
                HandleRegistry.this.handlesByName.put(oldName, this.entry);
            }
            // The old name is set on the entry and on each entry returned by resolveSuperMeta.
            for (UserClassMeta cme = this.entry; cme != null; cme = cme.resolveSuperMeta()) {
                cme.setClassName(this.oldName);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    ////                             Remove Change                        ////
    //////////////////////////////////////////////////////////////////////////

    class RemoveChange extends PendingChange {
        RemoveChange(UserClassMeta entry) {
            super(entry, entry.getClassName2(), null);
            // The name leaves the name cache as soon as the removal is recorded. undo puts it
            // back.
            HandleRegistry.this.handlesByName.remove(oldName);
        }
        
        void applyToList(List list) {
            for (ListIterator i  = list.listIterator(); i.hasNext();) {
                ObjectType entry = (ObjectType)i.next();
                if (entry.getClassName2().equals(this.oldName)) {
                    i.remove();
                }
            }
        }
        
        void exportTo(StringLog out) {
            out.addName(this.oldName);
        }
        
        void undo() {
            HandleRegistry.this.handlesByName.put(this.oldName, this.entry);
        }
    }
    
    //////////////////////////////////////////////////////////////////////////
    ////                              Add Change                          ////
    //////////////////////////////////////////////////////////////////////////
    
    class AddChange extends PendingChange {
        AddChange(UserClassMeta entry) {
            super(entry, null, entry.getClassName2());
            HandleRegistry.this.handlesByName.put(newName, entry);
        }
        
        void applyToList(List list) {
            for (ListIterator i  = list.listIterator(); i.hasNext();) {
                ObjectType cme = (ObjectType)i.next();
                if (cme.getClassName2().equals(this.newName)) {
                    // An existing handle of the same name is replaced in place. Otherwise the new
                    // entry is appended.
                    i.set(this.entry);
                    return;
                }
            }
            list.add(this.entry);
        }
        
        void exportTo(StringLog out) {
            out.addMeta(this.entry);
        }
        
        /**
         * The entry is marked not ready and its name is dropped from the name cache.
         */
        void undo() {
            this.entry.setReady(false);
            HandleRegistry.this.handlesByName.remove(this.newName);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    ////                           Pending Change                         ////
    //////////////////////////////////////////////////////////////////////////
    
    abstract class PendingChange {
        UserClassMeta entry;
        String oldName;
        String newName;

        /**
         * oldName is null for additions and newName is null for removals. For field changes, both
         * names are field names.
         */
        PendingChange(UserClassMeta entry, String oldName, String newName) {
            this.entry = entry;
            this.oldName = oldName;
            this.newName = newName;
        }
        
        abstract void applyToList(List list);
        abstract void exportTo(StringLog out);
        abstract void undo();
    }
}
