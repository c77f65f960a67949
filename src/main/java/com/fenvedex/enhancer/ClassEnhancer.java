/*
 * Carries one loaded class and its persistence metadata through each stage of enhancement. The
 * constructor decides whether the class needs enhancing. At link time, validateSuperclass finds
 * the persistence-capable ancestors and loadSerialVersion records the serial version UID.
 * collectFields then splits the declared fields into managed and unmanaged lists, and enhance
 * rewrites the class model and registers it with the Enhancer for output. Enhancer runs each stage
 * over every entry before starting the next, because later stages read state set by earlier ones:
 * collectFields reads superEnhancer, and enhance reads lastPcSuperField and persistentFields.
 */
package com.fenvedex.enhancer;

import com.fenvedex.classfile.ClassFile;
import com.fenvedex.classfile.ConstantPool;
import com.fenvedex.classfile.FieldMemberInfo;
import com.fenvedex.classfile.Utf8Value;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.metadata.ClassMetadata;
import com.fenvedex.metadata.FieldMetadata;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Enhancing process of a class.
 * 
 * @see Enhancer
 */
public final class ClassEnhancer implements EnhancerConstants {

    // Initialized by the constructor.
    private Enhancer enhancer;
    /**
     * True only when loadInfo was requested, the class does not already implement
     * PERSISTENCE_CAPABLE_CLASS, and either it has no attribute yet or metadata was found for it.
     */
    private boolean needsEnhance;
    private File classFile; // May be null.
    private URLConnection urlConnection;
    private ClassFile classModel;
    /**
     * Non-null exactly when metadata exists for the class; isPersistenceCapable and the early
     * returns of the link and field methods rely on this.
     */
    private ClassMetadata persistenceInfo;
    // These fields are initialized during linking.
    private ClassEnhancer superEnhancer;
    /**
     * Internal names of the nearest and the topmost persistence-capable ancestors; both stay null
     * when no ancestor is persistence-capable, which enhance passes on as a root-class flag.
     */
    private Utf8Value firstPcSuperField;
    private Utf8Value lastPcSuperField;
    // Accessor names are initialized lazily.
    private String getterName;
    private String setterName;
    private boolean hasSerialVersion;
    /**
     * Meaningful only when hasSerialVersion is true.
     */
    private long serialVersionUid;
    // These fields are initialized during enhance.
    private List/*<FieldInfo>*/ persistentFields;
    /**
     * Created when the first unmanaged field is found, so it stays null for classes whose parsed
     * fields are all managed.
     */
    private List/*<FieldInfo>*/ nonPersistentFields;  // May be null.

    public ClassEnhancer(Enhancer enhancer, ClassFile classModel, File classFile,
            URLConnection urlConnection, boolean loadInfo) throws IOException {
        this.enhancer = enhancer;
        this.classFile = classFile;
        this.urlConnection = urlConnection;
        this.classModel = classModel;
        if (loadInfo) {
            persistenceInfo = enhancer.getPersistenceFactory().findMetadata(
                    this.classModel.getName().toString(), true);
            // A class already carrying the attribute but lacking metadata is left alone, while a
            // class with metadata is enhanced even if it has the attribute, unless it already
            // implements the interface.
            if (!this.classModel.hasInterface(PERSISTENCE_CAPABLE_CLASS)
                    && (!this.classModel.hasAttribute() || persistenceInfo != null)) {
                needsEnhance = true;
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Link Methods">
    /**
     * Verifies the declared persistence-capable superclass against the
     * nearest persistence-capable superclass found in the class hierarchy.
     */
    void validateSuperclass() { // Called at link time.
        ClassFile classModel;
        String superName;
        String superclass = null;
        String actualSuperclass = null;

        // Do nothing for non persistence-capable classes.
        if (persistenceInfo == null) {
            return;
        }
        ClassPathLoader classRegistry = enhancer.getClassRegistry();

        // Get the actual superclass of this class.
        for (classModel = this.classModel; true;) {
            // Walks the superclass chain up to java.lang.Object. Every ancestor must be in the
            // class registry, otherwise an IllegalArgumentException names the missing class.
            Utf8Value superInternalName = classModel.getSuperInternalName();
            if (superInternalName.equals(OBJECT_CLASS)) {
                break;
            }
            superName = classModel.getSuperName().toString();
            ClassEnhancer current = classRegistry.findClassInfo(superName);
            if (current == null) {
                throw new IllegalArgumentException("Class '" + superName
                        + "' is not found");
            }
            classModel = current.getClassModel();
            if (current.isPersistenceCapable()) {
                // Only the first persistence-capable ancestor met sets superEnhancer and
                // firstPcSuperField, while lastPcSuperField is overwritten each time. Example: C
                // extends B extends A, where A and B are persistence-capable, gives superEnhancer
                // B, first B, last A.
                if (this.superEnhancer == null) {
                    this.superEnhancer = current;
                    actualSuperclass = classModel.getName().toString();
                    this.firstPcSuperField = superInternalName;
                }
                this.lastPcSuperField = superInternalName;
            }
        }
        // A missing declaration while a persistence-capable ancestor exists throws. A declaration
        // that differs from the nearest ancestor also throws, including a declaration made when no
        // ancestor exists, since actualSuperclass is then null.
        superclass = this.persistenceInfo.getSuperclass();
        if (superclass == null) {
            if (actualSuperclass != null) {
                throw new IllegalArgumentException(
                        "Missing 'persistence-capable-superclass' attribute"
                        + " in class '" + this.classModel.getName() + "'");
            }
        } else if (!superclass.equals(actualSuperclass)) {
            throw new IllegalArgumentException(
                    "Invalid 'persistence-capable-superclass' attribute"
                    + " in class '" + this.classModel.getName() + "'");
        }
    }

    void loadSerialVersion() {  // Called at link time.
        // Serial data is recorded only for classes that will be enhanced and have metadata. A null
        // stream class from the registry leaves hasSerialVersion false.
        if (!this.needsEnhance || !this.isPersistenceCapable()) {
            return;
        }
        ObjectStreamClass serialInfo = enhancer.getClassRegistry().lookupStreamClass(this.classModel);
        if (serialInfo != null) {
            this.hasSerialVersion = true;
            this.serialVersionUid = serialInfo.getSerialVersionUID();
        }
    }
    //</editor-fold>


    Enhancer getEnhancer() {
        return this.enhancer;
    }

    File getClassFile() {
        return this.classFile;
    }

    URLConnection getUrlConnection() {
        return this.urlConnection;
    }

    ClassFile getClassModel() {
        return this.classModel;
    }

    ClassMetadata getPersistenceInfo() {
        return this.persistenceInfo;
    }

    ClassEnhancer getSuperEnhancer() {
        return this.superEnhancer;
    }

    Utf8Value getLastPcSuperField() {
        return this.lastPcSuperField;
    }

    void collectFields() {
        if (persistenceInfo == null) {  // Do nothing for non persistence-capable classes.
            return;
        }
        if (classModel == null) {
            throw ErrorMgr.newInternalException();
        }

        List fields = classModel.getFields();
        int fieldsCount = fields.size();

        this.persistentFields = new ArrayList(fieldsCount);
        for (Iterator i = fields.iterator(); i.hasNext();) {
            FieldInfo field;
            FieldMemberInfo fieldModel = (FieldMemberInfo)i.next();
            // Field metadata is looked up in the class's own metadata first, then in the nearest
            // persistence-capable superclass's metadata; this needs superEnhancer from
            // validateSuperclass.
            FieldMetadata fieldInfo = persistenceInfo.getField(fieldModel.getName().toString());
            if (fieldInfo == null && superEnhancer != null) {
                ClassMetadata superInfo = superEnhancer.getPersistenceInfo();
                if (superInfo != null) {
                    fieldInfo = superInfo.getField(fieldModel.getName().toString());
                }
            }
            field = FieldInfo.parseField(fieldModel, this, fieldInfo, enhancer.getEnhanceContext());
            // A null result from parseField drops the field from both lists.
            if (field != null) {
                if (field.isManaged()) {
                    this.persistentFields.add(field);
                } else {
                    if (this.nonPersistentFields == null) {
                        this.nonPersistentFields = new ArrayList(4);
                    }
                    this.nonPersistentFields.add(field);
                }
            }
        }
        // Sorted by the natural ordering of FieldInfo; the sorted list is what the serial factory
        // receives in enhance.
        Collections.sort(this.persistentFields);
    }

    boolean isPersistenceCapable() {
        return this.persistenceInfo != null;
    }

    boolean isNeedsEnhance() {
        return this.needsEnhance;
    }

    List getPersistentFields() {
        return this.persistentFields;
    }

    List getNonPersistentFields() {
        return this.nonPersistentFields;
    }

    /**
     * Requires collectFields to have filled persistentFields; a name that is not found gives
     * false.
     */
    boolean isPersistentField(Utf8Value fieldName) {
        List fields = this.persistentFields;
        int count = fields.size();

        for (int i = count - 1; i >= 0; --i) { // Searching backwards.
            FieldInfo current = (FieldInfo)fields.get(i);
            if (current.getFieldName().equals(fieldName)) {
                return current.isPersistent();
            }
        }
        return false;
    }

    /**
     * Enhances the class.
     */
    void enhance() {
        Enhancer enhancer = this.enhancer;
        // Steps run in order: mark the class with the attribute, resolve constant-pool classes and
        // then members through the filter, rewrite field access, add the serial/dirty-field code
        // for persistence-capable classes, and finally register the class for output.
        if (!needsEnhance) {
            return;
        }
        if (classModel == null) {
            throw ErrorMgr.newInternalException();
        }
        ClassFile classModel = this.classModel;

        // The attribute added here is what the constructor's hasAttribute test later sees.
        classModel.addAttribute();

        ConstantPool cpool = classModel.getConstantPool();

        EnhancerFilter filter = enhancer.getEnhanceContext();
        cpool.resolveClasses(filter);
        cpool.resolveMembers(filter);

        // The flag is true when the class has no persistence-capable ancestor.
        enhancer.getFieldAccessor().rewrite(classModel, lastPcSuperField == null);

        if (isPersistenceCapable()) {
            enhancer.getSerialFactory().enhance(classModel, firstPcSuperField, lastPcSuperField,
                    persistentFields, nonPersistentFields, hasSerialVersion,
                    serialVersionUid);
        }
        // Only classes that reach this line are written out or defined in memory by Enhancer.
        enhancer.addClass(this);
    }
    
    //<editor-fold defaultstate="collapsed" desc="Accessors Utilities">
    String getReadMethodName() {
        // Computed on first use and cached.
        if (getterName == null) {
            getterName = makeGetterName(classModel.getInternalName());
        }
        return getterName;
    }

    static String makeGetterName(Utf8Value className) {
        // Slashes become underscores, e.g. internal name pkg/Item gives "jdoGetpkg_Item_".
        return "jdoGet" + className.toString().replace('/','_') + "_";
    }

    String getWriteMethodName() {
        if (setterName == null) {
            setterName = makeSetterName(classModel.getInternalName());
        }
        return setterName;
    }

    static String makeSetterName(Utf8Value className) {
        // Same scheme as the getter, e.g. pkg/Item gives "jdoSetpkg_Item_".
        return "jdoSet" + className.toString().replace('/','_') + "_";
    }
    //</editor-fold>
}
