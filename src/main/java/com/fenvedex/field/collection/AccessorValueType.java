/*
 * Describes boxed primitive values. Writing, reading, skipping and export visits all go to the
 * primitive accessor passed to the constructor, which is kept in the inherited primitiveType
 * field. The ObjectType base supplies naming and type codes. This class adds how default values
 * are built and which query operators each kind of value offers.
 */
package com.fenvedex.field.collection;

import com.fenvedex.io.PackedBuffer;

import java.util.List;

/**
 * Wrapper primitive types.
 */
public class AccessorValueType extends com.fenvedex.meta.ObjectType {

  /**
   * The base is built from the accessor's wrapper class and its name. The accessor is then stored
   * so that every later value operation can delegate to it.
   */
  public AccessorValueType(com.fenvedex.meta.HandleRegistry p_registry, com.fenvedex.meta.accessor.PrimitiveType p_accessor, int type) {
    super(p_registry, p_accessor.getWrapperClass(), p_accessor.getWrapperClassName(), type);
    primitiveType = p_accessor;
  }        

  public int getKindCode() {
    return primitiveType.getTypeCode();
  }
  
  public boolean isCollection() {
        return true;
  }      
        
  public void writeValue(Object value, com.fenvedex.cache.CacheEntry config,
    com.fenvedex.cache.ObjectGraphWriter writer) {
    primitiveType.writeValue(writer, value);
  }

  public Object readValue(com.fenvedex.cache.CacheEntry owner, PackedBuffer buffer, 
    com.fenvedex.cache.ObjectSession session) {
    return primitiveType.readValue(buffer);
  }

  public void skipValue(PackedBuffer p_payload) {
    primitiveType.skipValue(p_payload);
  }

  public boolean isAssignableFrom2(com.fenvedex.meta.ObjectType clazz) {
    // Besides the inherited check, this also accepts a type whose code is exactly 8 below this
    // one. For example, a type with code 10 accepts a type with code 2.
    return super.isAssignableFrom2(clazz) || (getTypeCode() - clazz.getTypeCode() == 8);
  }

  public void visitValue(PackedBuffer p_payload, com.fenvedex.export.ExportVisitor p_visitor) {
    primitiveType.visitValue(p_payload, p_visitor);
  }
        
  public Object newInstance2(String p_param) {
    // A null parameter skips parsing and returns the accessor's default value.
    if (p_param == null) {
      return primitiveType.newDefaultValue();
    }
    else if (typeCode == 3) {
      return new Character(p_param.charAt(0));
    }
    else {
      return super.newInstance2(p_param);      
    }
  }
  
  public void collectMethods(String c, List entries, String category) {
    super.collectMethods(c, entries, category);
    // Operators are added only when no member prefix is given. Type code 1 gets logical operators,
    // except in the "ordering" category. Every other code gets comparison and arithmetic
    // operators.
    if (c == null) {
      if (typeCode == 1) {        
        if (!"ordering".equals(category)) {
          addLogicalOps(entries);
        }
      }
      else {
          addComparisonOps(entries, category);
          addArithmeticOps(entries);            
      }        
    }         
  }        

}
