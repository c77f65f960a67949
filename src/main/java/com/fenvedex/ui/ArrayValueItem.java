package com.fenvedex.ui;

import java.lang.reflect.Array;

/**
 * The ValueItem for array values,
 */
final class ArrayValueItem extends MultiValueItem {

    /**
     * Creates an ArrayValueItem object for the given array object.
     */
    ArrayValueItem(Object object, DataTreeNode parent, int index) {
        super(object, parent, index);
    }

    /**
     * Returns the MULTI value item kind.
     */
    @Override
    public final ItemKind getKind() {
        return ItemKind.MULTI;
    }

    /**
     * Returns the type's name (as displayed).
     */
    @Override
    String getTypeName() {

        // Get object class (or the declared class for a null value)
        Class type = getObjectClass();
        // For a null array value the declared class supplies the type.
        if (type == null) {
            type = getDeclaredClass();
        }

        // Count array dimensions
        String dim = "";
        // Each level appends "[]". For a two-dimensional array the loop runs twice, giving the
        // element type name followed by "[][]".
        while (type.isArray()) {
            type = type.getComponentType();
            dim += "[]";
        }

        // Returned type name and dimmensions
        return TypeNames.getName(type) + dim;
    }

    /**
     * Returns the child node count.
     */
    @Override
    public int getChildCount() {
        // A null array shows no children.
        return (object != null)? Array.getLength(object): 0;
    }

    /**
     * Returns the ith element of the array.
     */
    @Override
    Object getElement(int i) {

        // Get requested element of array
        if (object == null) {
            throw new InternalException();
        }
        return Array.get(object, i);
    }

    /**
     * Returns the element class of the specified element.
     */
    @Override
    Class getElementClass(int i) {

        // Get array class
        Class arrayClass = getObjectClass();
        if (arrayClass == null) {
            // As in getTypeName, a null array falls back to the declared class.
            arrayClass = getDeclaredClass(); // for null array value
        }

        // Return component type
        return (arrayClass != null)? arrayClass.getComponentType(): null;
    }

    /**
     * Sets the ith element of the array.
     */
    @Override
    public void setChildValue(int i, Object value) {

        // Set the array element as child
        super.setChildValue(i, value);

        // Set the array element and pass the modified array to the parent
        try {
            // Runs after super.setChildValue, so the child entry is already updated when Array.set
            // rejects an incompatible value. Only IllegalArgumentException is caught here.
            Array.set(object, i, value);
            // The parent receives the same array object, now modified in place.
            getParent().setChildValue(index, object);
        } catch (final IllegalArgumentException e) {
            ExplorerApp.showError("Array Setting Error", e);
        }
    }
    
    /**
     * Moves the array element with index from to index to and
     * shifts all array elements between them one position
     * to the left (or right).
     */
    @Override
    public boolean moveElement(int from, int to) {
        
        if (!canMove(from, to)) {
            return false;
        }

        // Modify the value
        getParent().setChildValue(index, object);

        // Prepare to move the element
        Object element = Array.get(object, from);

        // Shift all elements between from and to
        if (from < to) {
            // Moving right: from=1, to=3 turns [a,b,c,d] into [a,c,d,b].
            System.arraycopy(object, from + 1, object, from, to - from);
        } else {        
            // Moving left: from=3, to=1 turns [a,b,c,d] into [a,d,b,c].
            System.arraycopy(object, to, object, to + 1, from - to);
        }

        // Insert the moved element
        Array.set(object, to, element);        
        
        return true;        
    }

}
