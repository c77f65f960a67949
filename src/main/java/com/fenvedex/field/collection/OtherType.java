/*
 * Stands for types with no binary form. Every encoding method throws an internal exception, so a
 * value of this type cannot be written, read, skipped or visited. Its package pattern groups such
 * types under "Other Types".
 */
package com.fenvedex.field.collection;

import com.fenvedex.io.PackedBuffer;

/**
 * Generic type which cannot be stored in the file.
 */
public class OtherType extends com.fenvedex.meta.ObjectType {

  private int flags;

  public OtherType(com.fenvedex.meta.HandleRegistry p_registry, String name, int type) {
    super(p_registry, name, type);
  }

  public OtherType(com.fenvedex.meta.HandleRegistry p_registry, Class clazz, int type) {
    super(p_registry, clazz, type);
  }

  public void writeValue(Object value, com.fenvedex.cache.CacheEntry cacheEntry,
    com.fenvedex.cache.ObjectGraphWriter writer) {
    // Writing, reading, skipping and visiting all throw an internal exception rather than handling
    // any data.
    throw com.fenvedex.jdo.ErrorMgr.newInternalException();
  }

  public Object readValue(com.fenvedex.cache.CacheEntry cacheEntry, com.fenvedex.io.PackedBuffer buffer,
    com.fenvedex.cache.ObjectSession session) {
    throw com.fenvedex.jdo.ErrorMgr.newInternalException();
  }

  public void skipValue(com.fenvedex.io.PackedBuffer p_payload) {
    throw com.fenvedex.jdo.ErrorMgr.newInternalException();
  }

  public void visitValue(PackedBuffer p_payload, com.fenvedex.export.ExportVisitor p_visitor) {
    throw com.fenvedex.jdo.ErrorMgr.newInternalException();
  }

  public String getPackagePattern() {
    // This fixed label is returned instead of a real package pattern.
    return "Other Types";
  }

}
