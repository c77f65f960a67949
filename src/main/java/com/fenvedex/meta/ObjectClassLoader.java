/*
 * Loads application classes for one persistence unit and replaces classes that are not yet
 * persistence-capable with ones built from the schema stored in that unit's index. loadClass asks
 * the parent first, then for eligible names swaps in the result of findClass. findClass and
 * findResource both rely on buildClass, which reads a class record from the unit's IndexService
 * and turns its field list into a ClassFile. Loaders are cached per unit, and each keeps its own
 * map of defined classes.
 */
package com.fenvedex.meta;

import com.fenvedex.io.LocatedRecord;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.enhancer.CodeRewriter;
import com.fenvedex.enhancer.DirtyFieldEnhancer;
import com.fenvedex.enhancer.FieldInfo;
import com.fenvedex.classfile.ClassFile;
import com.fenvedex.classfile.ConstantPool;
import com.fenvedex.classfile.FieldMemberInfo;
import com.fenvedex.classfile.Utf8Value;
import com.fenvedex.metadata.PersistenceModifiers;
import com.fenvedex.index.IndexService;
import com.fenvedex.index.StoreFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ObjectClassLoader extends ClassLoader implements PersistenceModifiers{

    /**
     * Returns the cached loader for the unit unless it was made with a different parent, in which
     * case a new one replaces it; the static lock keeps the shared map consistent across threads.
     */
    public static synchronized ObjectClassLoader forUnit(ClassLoader parent, String unit) {
        ObjectClassLoader loader = (ObjectClassLoader)loaders.get(unit);
        if (loader == null || parent != loader.getParent()) {
            loader = new ObjectClassLoader(parent, unit);
            loaders.put(unit, loader);
        }
        return loader;
    }

    private static HashMap loaders = new HashMap();

    private ObjectClassLoader(ClassLoader loader, String unit) {
        super(loader);
        this.unit = unit;
    }

    /**
     * A class whose own interfaces lack PersistenceCapable is redefined from the stored schema,
     * and if that fails for any reason the parent's class is kept. A name the parent cannot load
     * still reaches findClass through the standard path inside super.loadClass.
     */
    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class clazz = super.loadClass(name, resolve);

        if (shouldEnhance(name)) {
            if (!implementsPersistenceCapable(clazz)) {
                try {
                    clazz = findClass(name);
                } catch (Throwable e) {
                }
            }
        }

        if (clazz == null) {
            throw new ClassNotFoundException(name);
        }

        if (resolve) {
            resolveClass(clazz);
        }

        return clazz;
    }

    /**
     * Arrays and platform packages are never rewritten.
     */
    private static boolean shouldEnhance(String name) {
        return name.charAt(0) != '['
            && !name.startsWith("java.")
            && !name.startsWith("javax.")
            && !name.startsWith("sun.")
            && !name.startsWith("com.sun.");
    }

    /**
     * Only interfaces the class itself declares are checked, not inherited ones.
     */
    private static boolean implementsPersistenceCapable(Class clazz) {
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            int cnt = interfaces.length;
            while (--cnt >= 0) {
                Class intr = interfaces[cnt];
                if (intr == ((persistenceCapableClass != null) ? persistenceCapableClass : (persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Defined classes are cached per loader because defining one name twice in a loader throws
     * LinkageError. With no stored record the call goes to the base findClass, and any exception
     * ends as ClassNotFoundException.
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        
        Class clazz = (Class)loadedClasses.get(name);
        if (clazz != null) {
            return clazz;
        }
        
        try {
            ClassFile cf = buildClass(name, true);
            if (cf == null) {
                return super.findClass(name);
            }

            ByteArrayOutputStream s = new ByteArrayOutputStream();
            cf.write(s);
            byte[] buffer = s.toByteArray();
            s.close();
            clazz = defineClass(null, buffer, 0, buffer.length);
            loadedClasses.put(name, clazz);
            return clazz;
        } catch (Exception e) {
            throw new ClassNotFoundException(name);
        }
    }

    /**
     * Serves the unenhanced bytes of a stored class through a temp file deleted at exit;
     * com/x/Foo.class becomes the name com.x.Foo. Non-class resources, missing records and any
     * error give null.
     */
    public URL findResource(String res) {
        if (!res.endsWith(".class")) {
            return null;
        }
        try {
            ClassFile cf = buildClass(res.replace('/', '.').substring(0, res.length() - 6), false);
            File file = File.createTempFile("objectdb_tmpClass", ".class");
            file.deleteOnExit();
            FileOutputStream s = new FileOutputStream(file);
            try {
                cf.write(s);
            } finally {
                s.close();
            }
            return ((file != null) ? file.toURL() : null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * blo selects whether the built class is passed through DirtyFieldEnhancer.
     */
    private ClassFile buildClass(String name, boolean blo) {
        String namex=name;
        IndexService idxservice=StoreFactory.getInstance().findStore(unit);
        // Holds the unit's IndexService monitor while the record is fetched and parsed.
        synchronized(idxservice){
        LocatedRecord lr=new LocatedRecord();
        PackedBuffer b=idxservice.getNodeByName(namex,lr);
        if(b==null)return null;
        // Skips leading record entries not used here, leaving b at the superclass name.
        b.advance(4);
        b.skipTwoFieldBytes();
        b.advance(4);
        b.skipVarintBytesAlt();
        b.skipString();
            Utf8Value clsName = new Utf8Value(name.replace('.', '/'));
            Utf8Value supName = new Utf8Value(b.readString().replace('.', '/'));
            Utf8Value ifaNames = new Utf8Value(b.readString().replace('.', '/'));
            // An empty interface string reaches the enhancer as null.
            if (ifaNames.size() == 0) {
                ifaNames = null;
            }
            boolean supExist = b.readBoolean();
            // The second boolean is read only to step past it.
            b.readBoolean();

            // Initialize the new class file
            ClassFile bc = new ClassFile(clsName, supName, supExist);
            ConstantPool cp = bc.getConstantPool();

            // Add the fields
            int cnt =b.readPackedInt();
            ArrayList fl= new ArrayList(cnt);
            // Each stored field becomes a public field (access flag 1) whose descriptor is kept
            // for primitives and String and widened to Object for any other type, with a FieldInfo
            // marking it persistent or transactional. FieldMeta is built with a null owner, which
            // its buffer constructor never touches.
            for(;cnt-- > 0 ; ){
                FieldMeta m=new FieldMeta(0,b,null);
                String desc=m.getDescriptor();
                if (desc.length() > 1 && !desc.equals("Ljava/lang/String;")) {
                    desc = "Ljava/lang/Object;";
                }
            Utf8Value fwType = new Utf8Value(desc);
            Utf8Value fwName = new Utf8Value(m.getName());
            bc.addField(new FieldMemberInfo(cp, 1, fwName, fwType));
            fl.add(new FieldInfo(null, clsName, fwName, fwType, false, 0, m.isPersistent() ? "persistent" : "transactional", m.isTransactional()));
            }
            // Enhance the class file
            if (blo) {
                new DirtyFieldEnhancer(new CodeRewriter()).enhance(bc, supName, ifaNames, fl, Collections.EMPTY_LIST, false, 0L);
            }

            return bc;
        }
    }


    /* Helping Methods and Members */

    private String unit;
    private HashMap loadedClasses = new HashMap();
    static Class persistenceCapableClass;

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
