/*
 * Supplies IndexMapCache with one fixed column list for query results, so every type is mapped
 * onto the same columns instead of its own shown fields. Column names come either from tuple
 * element aliases or from the result view of a node's own type or of the distinct managed types of
 * its children. Default views are also resolved against the result view rather than the table
 * view.
 */
package com.fenvedex.ui;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.TupleElement;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Type;

final class ResultColumnMapper extends IndexMapCache {
    /**
     * Set once by a constructor; columnNamesOf returns it whatever ordering is passed, so
     * buildIndexes matches every type against these names.
     */
    private String[] columnNames; // Cached list of column names

    ResultColumnMapper(final TupleElement<?>[] elements) {
        columnNames = new String[elements.length];
        for (int i = 0; i < elements.length; i++) {
            // One column per tuple element, in element order, named by its alias.
            columnNames[i] = elements[i].getAlias();
        }
    }

    ResultColumnMapper(final DataTreeNode dit) {
        final TypeView view = ExplorerConfig.getViewSettings().getResultView();
        if (dit instanceof ManagedType) {
            // Columns of a single type view
            columnNames = view.getViewFor((ManagedType) dit).getShownFieldNames();
        } else {
            // Build column name list out of names of columns of all child objects
            final List types = new ArrayList(8);
            for (int i = 0, count = dit.getChildCount(); i < count; i++) {
                final Type type = EditorUtil.getManagedType(dit.getChildAt(i).getObjectClass());
                if (type instanceof ManagedType && !types.contains(type)) {
                    types.add(type);
                }
            }

            // Union of shown field names in first-occurrence order, e.g. types showing {id, name}
            // and {id, price} give {id, name, price}.
            final List names = new ArrayList(16);
            for (Object type : types) {
                final String[] array = view.getViewFor((ManagedType) type).getShownFieldNames();
                for (String name : array) if (!names.contains(name)) names.add(name);
            }

            // With no managed children or no shown fields, a single "Result" column is used so the
            // table still has one column.
            if (names.isEmpty()) {
                columnNames = new String[]{"Result"};
            } else {
                columnNames = (String[]) names.toArray(new String[names.size()]);
            }
        }
    }

    String[] getColumnNames() {
        return columnNames;
    }

    @Override
    protected FieldOrdering resolveDefaultView(final ManagedType type) {
        return ExplorerConfig.getViewSettings().getResultView().getViewFor(type);
    }

    @Override
    protected String[] columnNamesOf(final FieldOrdering order) {
        return columnNames;
    }
}
