/*
 * Encodes java.lang.String values. Writing passes a size mode chosen from the type code. Reading,
 * skipping and visiting consume the string without that mode. For queries it adds comparison
 * operators and "+" to the inherited member list.
 */
package com.fenvedex.field.collection;

import com.fenvedex.io.PackedBuffer;

import java.util.List;

/**
 * String type.
 */
public final class StringType extends com.fenvedex.meta.ObjectType {

  private int sizeCode;

  public StringType(com.fenvedex.meta.HandleRegistry p_registry, int type) {
    super(p_registry, "java.lang.String", type);
    // Type code 9 selects size mode 1, and any other code selects mode 2. writeValue passes this
    // mode with each string.
    sizeCode = (type == 9) ? 1 : 2;
  }

  public int getKindCode() {
    return 10;
  }

  public boolean isCollection() {
    return true;
  }

  public void writeValue(Object value, com.fenvedex.cache.CacheEntry owner,
    com.fenvedex.cache.ObjectGraphWriter writer) {
    writer.writeStringMode((String) value, sizeCode);
  }

  public Object readValue(com.fenvedex.cache.CacheEntry owner,
    com.fenvedex.io.PackedBuffer p_payload,
    com.fenvedex.cache.ObjectSession p_session) {
    // The size mode is not used when reading, so the buffer's string reader must handle either
    // mode.
    return p_payload.readString();
  }

  public void skipValue(com.fenvedex.io.PackedBuffer p_payload) {
    p_payload.skipString();
  }

  public void visitValue(PackedBuffer p_payload, com.fenvedex.export.ExportVisitor p_visitor) {
    p_visitor.writeString(p_payload.readString());
  }
  
  public void collectMethods(String c, List entries, String category) {
    super.collectMethods(c, entries, category);
    // With no member prefix, strings get comparison operators plus "+".
    if (c == null) {
      addComparisonOps(entries, category);
      entries.add(new com.fenvedex.query.op.MemberEntry("+", true));
    }             
  }

}
