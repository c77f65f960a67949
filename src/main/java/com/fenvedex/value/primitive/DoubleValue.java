/*
 * Holds a nullable double, applies the arithmetic and comparison operators to it, and moves it
 * between boxed numbers, reflected fields, double arrays, streams and a packed buffer. The
 * nullable buffer form is always eight bytes. write stores either the double or a long with every
 * bit set for null. readNullable reads those eight bytes back as raw bits, and skip and
 * getSortOrder both rely on that fixed width. compareSerialized and compareTo2 place null before
 * any number.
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

public class DoubleValue extends NullableValue {

  /**
   * Protected and transient. Its contents carry no meaning while nullFlag is set, because the null
   * paths do not overwrite it.
   */
  protected transient double value;

  // Objects Access

  protected void setNonNullValue(Object value) {
    // Accepts any Number, so an Integer 3 is stored as 3.0.
    this.value = ((Number) value).doubleValue();
  }

  protected Object getNonNullValue() {
    return new Double(value);
  }

  // Field Type

  public int getType() {
    return 7;
  }

  // Primitives Access

  public int asInt() {

    checkNotNull();

    // Java narrowing truncates toward zero and saturates: 2.9 gives 2, 1e20 gives
    // Integer.MAX_VALUE and NaN gives 0.
    return (int) value;
  }

  public long asLong() {

    checkNotNull();

    return (long) value;
  }

  public float asFloat() {

    checkNotNull();

    return (float) value;
  }

  public double asDouble() {

    checkNotNull();

    return value;
  }

  // Expressions

  public void compute(int operator, Value operand1, Value operand2) {

    // Both operands are converted to double before the operator is applied, whatever their own
    // kind.
    double value1 = operand1.asDouble();
    double value2 = operand2.asDouble();

    switch (operator) {

      case 12: // lmul
        value = value1 * value2;
        break;

      case 13: // ldiv
        // Floating division does not throw on zero: 1.0 / 0.0 gives Infinity and 0.0 / 0.0 gives
        // NaN.
        value = value1 / value2;
        break;

      case 14: // lmod
        value = value1 % value2;
        break;

      case 15: // ladd
        value = value1 + value2;
        break;

      case 16: // lsub
        value = value1 - value2;
        break;

      default:
        throw ErrorMgr.newInternalException();
    }

  }

  public void computeUnary(int operator, Value operand) {

    switch (operator) {

      case 15: // ladd
        // Unary plus leaves the current value as it is and does not read the operand.
        break;

      case 16: // lsub
        value = -(operand.asDouble());
        break;

      default:
        throw ErrorMgr.newInternalException();
    }
  }

  public boolean compare(int operator, Value operand) {

    double leftValue = value;
    // The operand goes through asDouble, so an IntValue can be compared against this double.
    double rightValue = operand.asDouble();

    switch (operator) {

      case 6: // lequ
        return leftValue == rightValue;

      case 7: // lneq
        return leftValue != rightValue;

      case 8: // llth
        return leftValue < rightValue;

      case 9: // llte
        return leftValue <= rightValue;

      case 10: // lgth
        return leftValue > rightValue;

      case 11: // lgte
        return leftValue >= rightValue;

      default:
        throw ErrorMgr.newInternalException();
    }
  }

  // Direct Retrieval

  public void setFromField(Object object, Field field)
                        throws IllegalAccessException {

    if (field.getType().isPrimitive()) {
      value = field.getDouble(object);
    }
    else {
      value = ((Number) field.get(object)).doubleValue();
    }
  }

  // Serialization

  public void read(PackedBuffer buffer) {
    // Clears nullFlag because this buffer form carries no null marker.
    value = buffer.readDouble();
    nullFlag = false;
  }

  public void writeWith(Value source, PackedBuffer buffer) {
    buffer.writeDouble(source.asDouble());
  }

  // Raw Serialization

  public void readNullable(PackedBuffer buffer) {

    // Reads raw bits instead of a double so the null marker can be tested before conversion.
    long bits = buffer.readLong();

    // all bits set (-1) marks a null value
    if (bits == -1L) {
      nullFlag = true;
    }
    else {
      value = Double.longBitsToDouble(bits);
      nullFlag = false;
    }
  }

  public void write(PackedBuffer buffer) {

    if (nullFlag) {
      buffer.writeLong(-1L);
    }
    else {
      buffer.writeDouble(value);
    }
  }

  public void skip(PackedBuffer buffer) {
    // The value and the null marker are both eight bytes wide.
    buffer.position += 8;
  }

  // Sort Order

  public int getSortOrder() {
    // Matches the fixed eight-byte width that skip advances over.
    return 8;
  }

  public int compareSerialized(PackedBuffer buffer) {

    long bits = buffer.readLong();

    if (bits == -1L) {

      // readLong has already consumed the eight bytes, so the buffer sits past this entry on every
      // return path.
      return nullFlag ? 0 : 1;
    }

    double value2 = Double.longBitsToDouble(bits);

    // A null here ranks below any serialized number; otherwise plain numeric order applies, so 1.5
    // against 2.0 gives -1.
    if (nullFlag || value < value2) {
      return -1;
    }
    else if (value == value2) {
      return 0;
    }
    else {
      return 1;
    }
  }

  // Arrays

  public Class getValueClass() {
    return Double.TYPE;
  }

  public void storeInArray(Object array, int index) {
    ((double[]) array)[index] = value;
  }

  public void loadFromArray(Object array, int index) {
    value = ((double[]) array)[index];
  }

  // Stream

  public void writeStream(DataOutputStream stream) throws IOException {
    stream.writeDouble(value);
  }

  public void readStream(DataInputStream stream) throws IOException {
    value = stream.readDouble();
  }

  public int compareTo2(Value target) {

    DoubleValue target2 = (DoubleValue) target;

    if (nullFlag) {
      return target2.nullFlag ? 0 : -1;
    }

    // A non-null value ranks above a null target; otherwise plain numeric comparison applies.
    if (target2.nullFlag ||
        value > target2.value) {

      return 1;
    }
    else if (value < target2.value) {

      return -1;
    }
    else {
      return 0;
    }
  }

}
