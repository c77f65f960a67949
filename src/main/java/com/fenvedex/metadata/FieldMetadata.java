/*
 * Holds the parsed metadata of one field: its persistence modifier, primary-key, null-value,
 * fetch-group and embedded settings, plus optional element and key records for containers. Boolean
 * settings stay null until the document sets them, so readers can tell unset from false. The
 * parser fills it through package-private setters, which reject words outside the allowed set with
 * IllegalArgumentException. Element and key records are created only on request.
 */
package com.fenvedex.metadata;

public final class FieldMetadata implements PersistenceModifiers {
    private String name;
    private String persistenceModifier;
    private Boolean primaryKey;
    private String nullValue;
    private Boolean defaultFetchGroup;
    private Boolean embedded; // for embedded object
    private ElementMetadata element;
    private ElementMetadata key;
    
    public FieldMetadata(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
    public String getPersistenceModifier() {
        return persistenceModifier;
    }
    public Boolean getPrimaryKey() { // FALSE, TRUE or null (means not set)
        return primaryKey; 
    }
    public Boolean getDefaultFetchGroup() { // FALSE, TRUE or null (means not set)
        return defaultFetchGroup; 
    }
    public Boolean isEmbedded() { // FALSE, TRUE or null (means not set)
        return embedded; 
    }
    public String getNullValue() {
        return nullValue;
    }
    void setPersistenceModifier(String value) {
        // Matches without regard to case but stores the canonical constant, so Persistent is kept
        // as persistent; any other word throws.
        if (value.equalsIgnoreCase(PERSISTENT))
            persistenceModifier = PERSISTENT;
        else if (value.equalsIgnoreCase(TRANSACTIONAL))
            persistenceModifier = TRANSACTIONAL;
        else if (value.equalsIgnoreCase(NONE))
            persistenceModifier = NONE;
        else
            throw new IllegalArgumentException();
    }
    void setPrimaryKey(boolean value) {
        primaryKey = value ? Boolean.TRUE : Boolean.FALSE;
    }
    void setNullValue(String value) {
        // Unlike the modifier, an accepted word is stored as written, so Default stays Default.
        if (value.equalsIgnoreCase("exception") ||
            value.equalsIgnoreCase("none") ||
            value.equalsIgnoreCase("default"))
 
            nullValue = value;
        else
            throw new IllegalArgumentException();
    }
    void setDefaultFetchGroup(boolean value) {
        defaultFetchGroup = value ? Boolean.TRUE : Boolean.FALSE; 
    }
    void setEmbedded(boolean value) {
        embedded = value ? Boolean.TRUE : Boolean.FALSE; 
    }
    
    /**
     * With createMissing true, the record is made on first use and reused afterwards; with false,
     * a missing record gives null. For maps this record holds the value side.
     */
    public ElementMetadata getElement(boolean createMissing) {
        if (createMissing) {
            if (element == null) {
                element = new ElementMetadata();
            }
        } else if (element == null) {
            return null;
        }
        return element;
    }
    public Boolean isElementEmbedded() {
        // Null means either that there is no element record or that its embedded flag was never
        // set.
        if (element == null) {
            return null;
        } else {
            return element.isEmbedded();
        }
    }
    public String getElementType() {
        if (element == null) {
            return null;
        } else {
            return element.getTypeName();
        }
    }

    /**
     * Same lazy rule as getElement, applied to a map's key record.
     */
    public ElementMetadata getKey(boolean createMissing) {
        if (createMissing) {
            if (key == null) {
                key = new ElementMetadata();
            }
        } else if (key == null) {
            return null;
        }
        return key;
    }
    public Boolean isKeyEmbedded() {
        if (key == null) {
            return null;
        } else {
            return key.isEmbedded();
        }
    }
    public String getKeyType() {
        if (key == null) {
            return null;
        } else {
            return key.getTypeName();
        }
    }
}
