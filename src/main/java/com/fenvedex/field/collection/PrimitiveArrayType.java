/*
 * Describes a primitive kind through its accessor, which is stored in the inherited primitiveType
 * field. It overrides visiting, the Java class, the default value and array creation from the
 * throwing OtherType base. Writing, reading and skipping still throw. It also decides which query
 * operators apply to each primitive kind.
 */
package com.fenvedex.field.collection;

import com.fenvedex.io.PackedBuffer;

import java.util.List;

/**
 * Primitive array (byte[], int[], ...)
 */
public final class PrimitiveArrayType extends OtherType {

  public PrimitiveArrayType(com.fenvedex.meta.HandleRegistry p_registry, com.fenvedex.meta.accessor.PrimitiveType p_accessor, int type) {
    // The base is built from the primitive class, and the accessor is kept for the overriding
    // methods.
    super(p_registry, p_accessor.getPrimitiveClass(), type);
    primitiveType = p_accessor;
  }

  public int getKindCode() {
    return primitiveType.getTypeCode();
  }

  public final Class getJavaClass() {
    return primitiveType.getPrimitiveClass();
  }

  protected ArrayType createArrayType() {
    // The array form of this type is an ElementArrayType named "[" plus the accessor's type char,
    // using the same accessor for its elements.
    return new ElementArrayType(registry, "[" + primitiveType.getTypeChar(), primitiveType, this);
  }

  public boolean isAssignableFrom2(com.fenvedex.meta.ObjectType clazz) {
    // Besides the inherited check, this also accepts a type whose code is exactly 17 below this
    // one. For example, code 20 accepts code 3.
    return super.isAssignableFrom2(clazz) || (getTypeCode() - clazz.getTypeCode() == 17);
  }

  public void visitValue(PackedBuffer p_payload, com.fenvedex.export.ExportVisitor p_visitor) {
    primitiveType.visitValue(p_payload, p_visitor);
  }        

  public String getPackagePattern() {
    return "Primitive Array";
  }
        
  public Object getDefaultValue() {
    return primitiveType.newDefaultValue();
  }    
  
  public void collectMethods(String c, List entries, String category) {
    // Equality operators are added directly, without calling the base, unless the category is
    // "ordering".
    if (!"ordering".equals(category)) {
      entries.add(new com.fenvedex.query.op.MemberEntry("==", true));
      entries.add(new com.fenvedex.query.op.MemberEntry("!=", true));      
    }
    if (c == null) {
      // Codes 1 and 18 get logical operators when the category is not "ordering". Every other code
      // gets comparison and arithmetic operators, all only when no prefix is given.
      if ((typeCode == 1)  
        || (typeCode == 18)) {        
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
