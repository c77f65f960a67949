/*
 * Maps each column of a field ordering to the position of the matching attribute in a managed
 * type's attribute array, keeping one cache for the table view and one for the extended view.
 * getIndexes picks a cache by the extended flag, resolves the ordering through resolveView, builds
 * the array with buildIndexes and stores it. Subclasses change where the default view comes from
 * and which column names are matched by overriding resolveDefaultView and columnNamesOf. Cached
 * arrays stay until clearCache is called.
 */
package com.fenvedex.ui;

import java.util.Arrays;
import java.util.HashMap;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.ManagedType;

public class IndexMapCache {
    public static IndexMapCache instance = new IndexMapCache();

    /**
     * Keyed by managed type, each value is the int array built for that type; the second map does
     * the same for the extended view.
     */
    private final HashMap indexCache = new HashMap(31, 0.5f);
    private final HashMap extendedIndexCache = new HashMap(31, 0.5f);

    public IndexMapCache() {}

    public final int[] getIndexes(final ManagedType type, final boolean extended) {
        final HashMap cache = extended ? extendedIndexCache : indexCache;
        int[] indexes = (int[]) cache.get(type);
        // When no ordering resolves, null is returned and nothing is stored, so the lookup is
        // tried again on the next call.
        if (indexes == null) {
            final FieldOrdering order = resolveView(type, extended);
            if (order != null) {
                indexes = buildIndexes(type, order, extended);
                cache.put(type, indexes);
            }
        }
        return indexes;
    }

    public final void clearCache() {
        indexCache.clear();
        extendedIndexCache.clear();
    }

    final FieldOrdering resolveView(final ManagedType type, final boolean extended) {
        if (extended) {
            return ExplorerConfig.getViewSettings().getExtendedView().getViewFor(type);
        } else {
            return resolveDefaultView(type);
        }
    }

    protected FieldOrdering resolveDefaultView(final ManagedType type) {
        return ExplorerConfig.getViewSettings().getTableView().getViewFor(type);
    }

    /**
     * Example: columns {"name", "pkg.Person.age", "zip"} against attributes [age, name] declared
     * in pkg.Person give {1, 0, -1}. The inner break lets one attribute fill only the first column
     * it matches.
     */
    final int[] buildIndexes(final ManagedType type, final FieldOrdering order, final boolean extended) {
        final String[] names = columnNamesOf(order);
        final int count = names.length;
        final int[] indexes = new int[count];
        Arrays.fill(indexes, -1); // Impossible index value for missing field
        final Attribute[] attributes = EditorUtil.getAttributesArray(type);

        // Loop in reverse, so earlier attributes win a shared column name
        for (int i = attributes.length; i-- > 0;) {
            final Attribute attr = attributes[i];
            final String an = attr.getName();
            for (int j = 0; j < count; j++) {
                final String cn = names[j];
                // A column matches an attribute by its bare name, or by the declaring type's Java
                // name plus "." plus the name. Unmatched columns keep -1.
                if (cn.endsWith(an) && (cn.length() == an.length() || cn.equals(attr.getDeclaringType().getJavaType().getName() + "." + an))) {
                    // Because the outer loop runs backwards, a lower attribute index found later
                    // overwrites an earlier match for the same column.
                    indexes[j] = i;
                    break;
                }
            }
        }
        return indexes;
    }

    protected String[] columnNamesOf(final FieldOrdering order) {
        return order.getShownFieldNames();
    }
}
