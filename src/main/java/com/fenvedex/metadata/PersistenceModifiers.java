/*
 * Canonical persistence-modifier names that FieldMetadata matches case-insensitively and stores.
 */
package com.fenvedex.metadata;

public interface PersistenceModifiers {
    public static final String PERSISTENT = "persistent";
    public static final String TRANSACTIONAL = "transactional";
    public static final String NONE = "none";
}
