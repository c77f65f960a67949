/*
 * Encodes arrays of object references. Writing stores the length, for code 36 also the runtime
 * class name, then each element through the graph writer, which can swap elements. Reading reuses
 * the owner's array when its length matches and may resolve a more specific component class from
 * the stored name. Skip, readRecord and visitValue consume the same header before the elements.
 */
package com.fenvedex.field.collection;

import com.fenvedex.io.PackedBuffer;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Object array type.
 */
public final class ObjectArrayType extends ArrayType {

  private Class componentClass;

  public ObjectArrayType(com.fenvedex.meta.HandleRegistry p_registry, String p_name, com.fenvedex.meta.ObjectType p_elementType) {
    super(p_registry, p_name, p_elementType);
    // The element type's Java class is the default component class when a new array is allocated.
    componentClass = p_elementType.getJavaClass();
  }

  public boolean isEnhanced() {
    return true;
  }

  public void writeValue(Object value, com.fenvedex.cache.CacheEntry owner,
    com.fenvedex.cache.ObjectGraphWriter writer) {
    Object[] result = (Object[])value;
    int length = result.length;
    writer.writePackedInt(length);
    if (typeCode == 36) {
      // A plain Object[] is written with an empty class name
      String name = getClassName2();
      if (name.equals("[Ljava.lang.Object;")) {
        name = "";
      }
      writer.writeString(name);
    }
    com.fenvedex.meta.FieldMeta fMeta = writer.getCurrentField();
    Boolean nullable = (fMeta != null) ? fMeta.getNullable() : null;
    for (int i = 0; i < length; i++) {
      Object child = result[i];
      // A replacement returned by the writer is stored back into the array in place.
      Object value2 = writer.writeValue(child, nullable, true);
      if (value2 != null) {
        result[i] = value2;
      }
    }
  }

  public Object readValue(com.fenvedex.cache.CacheEntry owner, com.fenvedex.io.PackedBuffer p_payload,
    com.fenvedex.cache.ObjectSession session) {
    // The owner's existing array is a candidate for reuse.
    Object[] result = (owner != null) ? (Object[])owner.getObject() : null;
    Class theClass = componentClass;
    int length = p_payload.readPackedInt();
    if (typeCode == 36) {
      String className = p_payload.readString();
      // An empty name means the declared component class is kept. Otherwise the resolved class's
      // component type is used when it can be found.
      if (className.length() != 0) {
        Class clazz = registry.resolveClass(className);
        if (clazz != null) {
          theClass = clazz.getComponentType();
        }
      }
      if ((owner != null) && (className.length() != 0)) {
        // The owner's metadata is pointed at the handle for the stored class name, but only when a
        // name is present.
        owner.setMetaData(registry.getHandleForName(className, true));
      }
    }
    // A new array is allocated only when there is none or its length differs, so a same-length
    // array is refilled in place.
    if ((result == null) || (result.length != length)) {
      result = (Object[])Array.newInstance(theClass, length);
    }
    if (length > 0) {
      try {
        // Push and pop bracket the element reads so the session stack is restored even if a read
        // throws.
        session.pushValue(result);
        for (int i = 0; i < length; i++) {
          result[i] = session.readValueTagged(p_payload, owner, -1);
        }
      }
      finally {
        session.popValue();
      }
    }
    return result;
  }

  public void skipValue(PackedBuffer p_payload) {
    int length = p_payload.readPackedInt();
    // The class name is read and dropped to step past it.
    if (typeCode == 36) {
      p_payload.readString();
    }
    for (int s = length; s-- > 0;) {
      registry.applyPayload(p_payload);
    }
  }

  public void resetValue(Object p_value) {
    Arrays.fill((Object[])p_value, null);    
  }
  
  public void readRecord(long offset, PackedBuffer p_payload, boolean p_owner, com.fenvedex.merge.FetchContext p_loader)
    throws java.io.IOException {
    int length = p_payload.readPackedInt();
    if (typeCode == 36) {
      p_payload.readString();
    }
    registry.readValues(offset, p_payload, length, p_loader);
  }

  public void readInto(long offset, com.fenvedex.io.PackedBuffer p_payload, boolean slaveIds, com.fenvedex.export.EmptyTask p_task) {
    // This type always throws here.
    throw com.fenvedex.jdo.ErrorMgr.newInternalException();
  }

  public void visitValue(PackedBuffer p_payload, com.fenvedex.export.ExportVisitor p_visitor) {
    int size = p_payload.readPackedInt();
    if (typeCode == 36) {
      p_payload.readString();
    }
    p_visitor.beginEmbedded(this);
    for (int i = 0; i < size; i++) {
      p_visitor.beginElement(i);      
      // Each element is visited with the element type passed to the registry.
      registry.readValueInto(p_payload, p_visitor, getElementType());
      p_visitor.endElement(i);
    }       
    p_visitor.endEmbedded(this);
  }

}
