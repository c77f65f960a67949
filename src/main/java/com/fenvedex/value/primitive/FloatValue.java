/*
 * Holds a nullable float, applies the arithmetic and comparison operators in float precision, and
 * moves it between boxed numbers, reflected fields, float arrays, streams and a packed buffer. The
 * nullable buffer form is a fixed four bytes. An int with every bit set stands for null, and
 * readNullable checks the raw bits for that marker before converting. skip and getSortOrder assume
 * the same width. Both compare methods rank null below any number.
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

public class FloatValue extends NullableValue {

  protected transient float value;

  // Objects Access

  protected void setNonNullValue(Object value) {
    // Any Number is narrowed to float, so a Double 0.1 keeps only float precision.
    this.value = ((Number) value).floatValue();
  }

  protected Object getNonNullValue() {
    return new Float(value);
  }

  // Field Type

  public int getType() {
    return 6;
  }

  // Primitives Access

  public int asInt() {

    checkNotNull();

    // The int cast truncates toward zero: -2.7f gives -2.
    return (int) value;
  }

  public long asLong() {

    checkNotNull();

    return (long) value;
  }

  public float asFloat() {

    checkNotNull();

    return value;
  }

  public double asDouble() {

    checkNotNull();

    // Widening a float to double is exact.
    return value;
  }

  // Expressions

  public void compute(int operator, Value operand1, Value operand2) {

    // Operands are converted to float first, so a large LongValue loses low-order digits before
    // the operation runs.
    float value1 = operand1.asFloat();
    float value2 = operand2.asFloat();

    switch (operator) {

      case 12: // lmul
        value = value1 * value2;
        break;

      case 13: // ldiv
        value = value1 / value2;
        break;

      case 14: // lmod
        // Floating remainder keeps the sign of the dividend: -5.5f % 2f gives -1.5f.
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
        // Unary plus keeps the current value and does not read the operand.
        break;

      case 16: // lsub
        value = -(operand.asFloat());
        break;

      default:
        throw ErrorMgr.newInternalException();
    }
  }

  public boolean compare(int operator, Value operand) {

    float leftValue = value;
    float rightValue = operand.asFloat();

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
      value = field.getFloat(object);
    }
    else {
      value = ((Number) field.get(object)).floatValue();
    }
  }

  // Serialization

  public void read(PackedBuffer buffer) {
    value = buffer.readFloat();
    // This compact form has no null marker, so reading it always yields a non-null value.
    nullFlag = false;
  }

  public void writeWith(Value source, PackedBuffer buffer) {
    buffer.writeFloat(source.asFloat());
  }

  // Raw Serialization

  public void readNullable(PackedBuffer buffer) {

    // Reads an int of raw bits so the all-ones null marker can be checked before conversion.
    int bits = buffer.readInt();

    // all bits set (-1) marks a null value
    if (bits == -1) {
      nullFlag = true;
    }
    else {
      value = Float.intBitsToFloat(bits);
      nullFlag = false;
    }
  }

  public void write(PackedBuffer buffer) {

    if (nullFlag) {
      buffer.writeInt(-1);
    }
    else {
      buffer.writeFloat(value);
    }
  }

  public void skip(PackedBuffer buffer) {
    // A fixed four-byte step, because the value and the null marker are the same width.
    buffer.position += 4;
  }

  // Sort Order

  public int getSortOrder() {
    // The same four-byte width that skip assumes.
    return 4;
  }

  public int compareSerialized(PackedBuffer buffer) {

    // readInt consumes the four bytes before any branch, leaving the buffer at the next entry.
    int bits = buffer.readInt();

    if (bits == -1) {
      return nullFlag ? 0 : 1;
    }

    float value2 = Float.intBitsToFloat(bits);

    // A null here ranks below any stored number; otherwise numeric order applies, so 1f against 3f
    // gives -1.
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
    return Float.TYPE;
  }

  public void storeInArray(Object array, int index) {
    ((float[]) array)[index] = value;
  }

  public void loadFromArray(Object array, int index) {
    value = ((float[]) array)[index];
  }

  // Stream

  public void writeStream(DataOutputStream stream) throws IOException {
    stream.writeFloat(value);
  }

  public void readStream(DataInputStream stream) throws IOException {
    value = stream.readFloat();
  }

  public int compareTo2(Value target) {

    FloatValue target2 = (FloatValue) target;

    if (nullFlag) {
      return target2.nullFlag ? 0 : -1;
    }

    // A null target ranks below any value here, matching the order in compareSerialized.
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
