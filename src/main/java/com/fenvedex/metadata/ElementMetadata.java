/*
 * Type name and embedded flag for a container's elements or a map's key or value, both null until
 * the parser sets them.
 */
package com.fenvedex.metadata;

public final class ElementMetadata {
    private String typeName;
    private Boolean embedded;

    ElementMetadata() {
    }

    public String getTypeName() {
        return typeName;
    }

    public Boolean isEmbedded() { // FALSE, TRUE or null (means not set) 
        return embedded;
    }
    
    void setTypeName(String typeName) {
        this.typeName = typeName;
    }
    void setEmbedded(boolean value) {
        this.embedded = value ? Boolean.TRUE : Boolean.FALSE;
    }
}
