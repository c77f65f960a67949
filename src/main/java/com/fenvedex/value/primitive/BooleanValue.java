/*
 * Holds a nullable boolean and moves it between boxed objects, reflected fields, boolean arrays,
 * data streams and a packed buffer. read and the stream methods carry only the bare boolean.
 * readNullable, write, skip and compareSerialized share a one-byte buffer form in which -1 marks
 * null. compareSerialized and compareTo2 use one ordering: null before any value, and false before
 * true.
 */
package com.fenvedex.value.primitive;

import com.fenvedex.field.value.NullableValue;
import com.fenvedex.field.value.Value;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class BooleanValue extends NullableValue {

  /**
   * Transient, so default Java serialization skips it. Its meaning depends on the inherited
   * nullFlag, and readNullable leaves it untouched when it reads a null.
   */
  private transient boolean value;

  // Constructor

  public BooleanValue() {}

  public BooleanValue(boolean value) {
    this.value = value;
  }

  // Objects Access

  protected void setNonNullValue(Object value) {
    this.value = ((Boolean) value).booleanValue();
  }

  protected Object getNonNullValue() {
    // Returns the shared Boolean constants instead of allocating a new wrapper.
    return value ? Boolean.TRUE : Boolean.FALSE;
  }

  // Primitive Access

  public void setValue(boolean value) {
    this.value = value;
  }

  // Field Type

  public int getType() {
    return 12;
  }

  // Primitives Access

  public boolean getValue2() {

    // checkNotNull throws when this holds null, so callers never see the raw field of a null
    // value.
    checkNotNull();

    return value;
  }

  // Serialization

  public void read(PackedBuffer buffer) {
    value = buffer.readBoolean();
  }

  // Expression

  public void computeUnary(int operator, Value operand) {

    switch (operator) {
      case 17: // lnot
        value = !((BooleanValue) operand).value;
        break;

      default:
        throw ErrorMgr.newInternalException();
    }
  }

  public boolean compare(int operator, Value operand) {

    boolean leftValue = value;
    // Only the right side goes through getValue2 and its null check; the left side is read
    // directly.
    boolean rightValue = ((BooleanValue) operand).getValue2();

    switch (operator) {

      case 6: // lequ
        return leftValue == rightValue;

      case 7: // lneq
        return leftValue != rightValue;

      case 8: // llth
        // Treats false as less than true, so this holds only for false against true.
        return !leftValue && rightValue;

      case 9: // llte
        // Fails only for true against false.
        return !leftValue || rightValue;

      case 10: // lgth
        return leftValue && !rightValue;

      case 11: // lgte
        return leftValue || !rightValue;

      default:
        throw ErrorMgr.newInternalException();
    }
  }

  // Direct Retrieval

  public void setFromField(Object object, Field field)
                        throws IllegalAccessException {

    if (field.getType().isPrimitive()) {
      value = field.getBoolean(object);
    }
    else {
      // Unboxes a Boolean wrapper; a wrapper field holding null throws NullPointerException.
      value = ((Boolean) field.get(object)).booleanValue();
    }
  }

  // Raw Serialization

  public void readNullable(PackedBuffer buffer) {

    byte ordinal = buffer.readByte();

    // -1 marks a null value
    if (ordinal == -1) {
      nullFlag = true;
    }
    else {
      // Only the byte 1 is read as true; any other byte that is not -1 reads as false.
      value = ordinal == 1;
      nullFlag = false;
    }
  }

  public void write(PackedBuffer buffer) {

    if (nullFlag) {
      buffer.writeByte(-1);
    }
    else {
      buffer.writeBoolean(value);
    }
  }

  public void skip(PackedBuffer buffer) {
    // The null marker and a value both take one byte, so skipping is a fixed one-byte step.
    buffer.position++;
  }

  // Sort Order

  public int getSortOrder() {
    return 1;
  }

  public int compareSerialized(PackedBuffer buffer) {

    byte ordinal = buffer.readByte();

    if (ordinal == -1) {

      // Nulls sort first: a serialized null equals a null here and ranks below any value here.
      return nullFlag ? 0 : 1;
    }

    if (nullFlag) {
      return -1;
    }

    boolean value2 = ordinal == 1;

    if (value == value2) {
      return 0;
    }
    else {
      // The values differ here, so a serialized true means this is false: false against true gives
      // -1, and true against false gives 1.
      return value2 ? -1 : 1;
    }
  }

  // Arrays

  public Class getValueClass() {
    return Boolean.TYPE;
  }

  public void storeInArray(Object array, int index) {
    ((boolean[]) array)[index] = value;
  }

  public void loadFromArray(Object array, int index) {
    value = ((boolean[]) array)[index];
  }

  // Stream

  public void writeStream(DataOutputStream stream) throws IOException {
    // DataOutputStream writes a single byte, 1 or 0; this stream form has no null marker.
    stream.writeBoolean(value);
  }

  public void readStream(DataInputStream stream) throws IOException {
    value = stream.readBoolean();
  }

  // Comparision

  public int compareTo2(Value target) {

    BooleanValue target2 = (BooleanValue) target;

    // Same ordering as compareSerialized: null before non-null, then false before true.
    if (nullFlag) {
      return target2.nullFlag ? 0 : -1;
    }

    if (target2.nullFlag) {
      return 1;
    }

    if (!value && target2.value) {
      return -1;
    }
    else if (value && !target2.value) {
      return 1;
    }
    else {
      return 0;
    }
  }

}
