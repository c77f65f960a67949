/*
 * Picks the DataTreeNode subclass for a value by testing in a fixed order, and the first match
 * wins. Exceptions, tuples and children of a Map come first. Entity types come next, then
 * collections or maps, then arrays, and anything else becomes a ValueNode.
 */
package com.fenvedex.ui;

import java.util.Collection;
import java.util.Map;

import javax.persistence.Tuple;
import javax.persistence.metamodel.ManagedType;

/**
 * Create DataTreeNode according to object type and tree structure
 */
public final class NodeFactory {

    public static DataTreeNode create(Object value, Class declaredType, DataTreeNode parent, int index) {
        // The declared type is used when the value is null or a Throwable; otherwise the runtime
        // class is used.
        Class currentType = (value == null || value instanceof Throwable) ?
                declaredType : value.getClass();

        if (value instanceof Throwable)
            return new ExceptionItem((Throwable) value, parent, index);
        else if (value instanceof Tuple)
            return new TupleResultNode((Tuple) value, parent, index);
        else if (parent != null && parent.getObject() instanceof Map<?,?>)
            return new MapEntryNode(value, parent, index);
        else if (EditorUtil.getManagedType(currentType) instanceof ManagedType<?>)
            return new EntityNode(value, parent, index);
        else if (currentType != null &&
                (Collection.class.isAssignableFrom(currentType) ||
                        Map.class.isAssignableFrom(currentType)))
            return new CollectionItem(value, parent, index);
        else if (currentType != null && currentType.isArray())
            return new ArrayValueItem(value, parent, index);
        else
            return new ValueNode(value, parent, index);
    }
}
