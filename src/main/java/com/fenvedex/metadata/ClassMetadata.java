/*
 * Holds the parsed metadata of one persistence-capable class: its dotted name, superclass,
 * identity settings, fields and index names. The parser builds it through package-private setters
 * and addField, and readers then use the public getters. Field storage switches between a growable
 * list while fields are being added and a cached array once they are read, so adding and reading
 * can interleave.
 */
package com.fenvedex.metadata;

import java.util.ArrayList;
import java.util.Arrays;

public final class ClassMetadata {
    private String name;
    private String superclass;
    private Boolean requiresExtent; // FALSE/TRUE/null (null is default)
    private String identityType;
    private String objectIdClass;

    /**
     * Holds either an ArrayList while fields are being added or a FieldMetadata[] once they are
     * read; fieldList and fieldArray convert between the two forms.
     */
    private Object fieldsList;
    private ArrayList indexes;
    
    public ClassMetadata(String name) {
        // Turns nested-class names such as a.B$C into a.B.C, the dotted form that the parser and
        // registry also use as keys.
        this.name = name.replace('$', '.');
    }
    
    public String getName() {
        return name;
    }
    public String getSuperclass() {
        return superclass;
    }
    public boolean getRequiresExtent() {
        // Only an explicit FALSE turns it off; TRUE and the unset null both count as required.
        boolean required = (requiresExtent != Boolean.FALSE);
        return required;
    }

    void setSuperclass(String name) {
        name = name.replace('$', '.');
        
        // An unqualified superclass takes this class's package: for a.b.C, superclass D becomes
        // a.b.D. If this class has no package, the name stays as given.
        if (name.indexOf('.') < 0 && this.name.indexOf('.') >= 0) {
            int idx = this.name.lastIndexOf('.');
            name = this.name.substring(0, idx + 1) + name;
        }
        
        this.superclass = name;
    }
    void setRequiresExtent(boolean value) {
        requiresExtent = value ? Boolean.TRUE : Boolean.FALSE;
    }
    void setIdentityType(String value) {
        identityType = value;
    }
    void setObjectIdClass(String value) {
        objectIdClass = value;
    }
    
    void addField(FieldMetadata field) {
        fieldList().add(field);
    }

    public FieldMetadata[] getFields() {
        // Returns the cached array itself, or null if no field was ever added.
        return fieldArray();
    }
    
    public FieldMetadata getField(String name) {
        FieldMetadata[] fields = fieldArray();
        if (fields != null) {
            // Scans from the end, so if two fields share a name, the one added last wins.
            for (int i = fields.length; i-- > 0; ) {
                if (fields[i].getName().equals(name)) {
                    return fields[i];
                }
            }
        }
        return null;
    }

    private ArrayList fieldList() {
        if (fieldsList == null) {
            fieldsList = new ArrayList();
            
        } else if (fieldsList instanceof FieldMetadata[]) {
            fieldsList = new ArrayList(Arrays.asList((FieldMetadata[])fieldsList));
        }
        
        return (ArrayList)fieldsList;
    }

    private FieldMetadata[] fieldArray() {
        if (fieldsList instanceof ArrayList) {
            ArrayList list = (ArrayList)fieldsList;
            fieldsList = list.toArray(new FieldMetadata[list.size()]);
        }
        
        return (FieldMetadata[])fieldsList;
    }
    
    public void addIndex(String index) {
        if (indexes == null) {
            indexes = new ArrayList();
        }
        indexes.add(index);
    }
    
    public String[] getIndexes() {
        if (indexes == null) {
            return new String[]{};
        } else {
            // Sorting works on a copy, so the stored insertion order is unchanged.
            String[] array = (String[])indexes.toArray(new String[indexes.size()]);
            Arrays.sort(array);
            return array;
        }
    }
}
