/*
 * Tree node that lists a group of managed types under a title, sorted by fully qualified Java
 * class name. Children are made on demand: each getChildAt call builds a fresh TypeNode. The label
 * shows the title and the type count in bold, underlined HTML.
 */
package com.fenvedex.ui;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.metamodel.ManagedType;

final class TypeListNode extends SchemaItem {
    private final String title;
    private List<ManagedType> types;

    TypeListNode(final String title, final List<ManagedType> types, final SchemaItem parent) {
        super(parent);
        this.title = title;
        this.types = types;
        // Sorts the caller's list in place, so the list passed in is reordered too; an
        // unmodifiable list makes Collections.sort throw.
        Collections.sort(this.types, new Comparator<ManagedType>() {
            @Override
            public int compare(final ManagedType type, final ManagedType otherType) {
                return type.getJavaType().getName().compareTo(otherType.getJavaType().getName());
            }
        });
    }

    @Override
    public int getChildCount() {
        return types.size();
    }

    @Override
    public SchemaItem getChildAt(final int index) {
        // A new TypeNode, with its whole child subtree, is built on every call; nothing is cached.
        return new TypeNode(types.get(index), this);
    }

    @Override
    public String getIconName() {
        return ""; // no icons
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(128);
        sb.append("<html>");
        sb.append("<u><b>");
        sb.append(title);
        // E.g. title "Entities" with three types shows "Entities (3)".
        sb.append(" (").append(getChildCount()).append(")");
        sb.append("</b></u>");
        sb.append("</html>");

        return sb.toString();
    }

}
