/*
 * Encodes arrays whose elements are handled by a primitive accessor. Writing and reading whole
 * arrays go to the accessor's array methods. Skipping and visiting walk the length prefix and then
 * one accessor-handled element at a time. The ArrayType base supplies naming, nesting depth and
 * copying.
 */
package com.fenvedex.field.collection;

import com.fenvedex.io.PackedBuffer;

/**
 * Array by element primitive accessor.
 */
public final class ElementArrayType extends ArrayType {

  private com.fenvedex.meta.accessor.PrimitiveType elementAccessor;

  public ElementArrayType(com.fenvedex.meta.HandleRegistry p_registry, String p_name, com.fenvedex.meta.accessor.PrimitiveType p_accessor,
    com.fenvedex.meta.ObjectType p_elementType) {
    super(p_registry, p_name, p_elementType);
    elementAccessor = p_accessor;
  }

  public void writeValue(Object value, com.fenvedex.cache.CacheEntry owner,
    com.fenvedex.cache.ObjectGraphWriter writer) {
    // The whole array, including any length prefix, is written by the accessor. skipValue and
    // visitValue then expect a packed-int length first.
    elementAccessor.writeArray(writer, value);
  }

  public Object readValue(com.fenvedex.cache.CacheEntry owner, PackedBuffer p_payload,
    com.fenvedex.cache.ObjectSession session) {
    // The array already held by the owner's cache entry, or null, is passed to the accessor, which
    // can reuse it.
    Object value = (owner != null) ? owner.getObject() : null;
    return elementAccessor.readArray(p_payload, value);
  }

  public void skipValue(PackedBuffer p_payload) {
    // Elements are skipped one by one, since each is skipped through the accessor.
    int length = p_payload.readPackedInt();
    for (int s = length; s-- > 0;) {
      elementAccessor.skipValue(p_payload);
    }
  }

  public void resetValue(Object p_value) {
    elementAccessor.clearArray(p_value);
  }

  public void visitValue(PackedBuffer p_payload, com.fenvedex.export.ExportVisitor p_visitor) {
    int size = p_payload.readPackedInt();
    // The array is reported as an embedded value, with each element wrapped in beginElement and
    // endElement calls carrying its index.
    p_visitor.beginEmbedded(this);
    for (int i = 0; i < size; i++) {
      p_visitor.beginElement(i);
      elementAccessor.visitValue(p_payload, p_visitor);
      p_visitor.endElement(i);
    }
    p_visitor.endEmbedded(this);
  }

  public com.fenvedex.meta.accessor.PrimitiveType getElementAccessor() {
    return elementAccessor;
  }
  
}
