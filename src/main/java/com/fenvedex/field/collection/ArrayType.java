/*
 * Shared base for array types. It records the element type and a nesting depth that counts array
 * dimensions, and it folds that depth into the inherited codeBits. Subclasses supply the binary
 * encoding. This base gives shared copying, reflective construction, the element's package pattern
 * and the "length" query member. createArrayType wraps this type as the element of an
 * ObjectArrayType, which adds one more dimension.
 */
package com.fenvedex.field.collection;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Array abstract based class.
 */
public abstract class ArrayType extends com.fenvedex.meta.ObjectType {

  static final int DEFAULT_DEPTH = 4;

  private com.fenvedex.meta.ObjectType elementType;
  private int nestingDepth;

  public ArrayType(com.fenvedex.meta.HandleRegistry p_registry, String p_name, com.fenvedex.meta.ObjectType p_elementType) {
    super(p_registry, p_name, p_elementType.getTypeCode());
    elementType = p_elementType;
    // Depth is one more than the element's depth when the element is itself an ArrayType, and 1
    // otherwise. For example, an element of depth 2 gives 3.
    nestingDepth = 1 + (
            (p_elementType instanceof ArrayType) ?
      ((ArrayType)p_elementType).getDefaultFlags()
    	: 0
    );
    // The depth is added into the inherited codeBits that the base constructor has just set.
    codeBits += nestingDepth;
  }
  
  public void setTypeCode(int p_typeCode) {
    super.setTypeCode(p_typeCode);
    // After the base sets the new code, the depth is ORed back into codeBits so it stays part of
    // the code bits.
    codeBits |= getDefaultFlags();
  }

  public com.fenvedex.meta.ObjectType getElementType() {
    return elementType;
  }

  public final int getDefaultFlags() {
    return nestingDepth;
  }

  public final String getTypeName() {
    return elementType.getTypeName() + "[]";
  }

  public int getLength() {
    return -1;
  }

  protected ArrayType createArrayType() {
    // The new type's name has one more leading "[" than this class name, and this type becomes its
    // element, so the new type's depth is this depth plus one.
    return new ObjectArrayType(registry, "[" + getClassName2(), this);
  }

  public Object convertValue(Object p_value) {
    try {
      // Builds an array of the same component class and length as the input, then copies into it.
      // Any exception, for example from a non-array or null input, is swallowed and null is
      // returned.
      Object array = Array.newInstance(p_value.getClass().getComponentType(), Array.getLength(p_value));
      copyValue(array, p_value);
      return array;
    }
    catch (Exception e) {
    }
    return null;
  }

  public void copyValue(Object target, Object source) {
    // Makes a shallow, element-by-element copy of the whole source. The target must be at least as
    // long as the source, or arraycopy throws.
    System.arraycopy(source, 0, target, 0, Array.getLength(source));
  }

  public String getPackagePattern() {
    return elementType.getPackagePattern();
  }

  public Object newInstance2(String p_param) {
    try {
      // The parameter is parsed as the array length. A null, non-numeric or negative value ends in
      // an exception, and null is returned.
      return Array.newInstance(elementType.getJavaClass(), Integer.parseInt(p_param));
    }
    catch (Exception e) {
      return null;
    }
  }
  
  public void collectMethods(String c, List entries, String category) {
    super.collectMethods(c, entries, category);
    // The "length" member is offered when c is a prefix of it, such as "len" or an empty string. A
    // null prefix offers nothing here.
    if ((c != null) && "length".startsWith(c)) {
      entries.add(new com.fenvedex.query.op.MemberEntry(true));
    }
  }        

}
