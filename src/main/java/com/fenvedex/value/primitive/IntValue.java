/*
 * Holds a nullable int, serves as the base for the byte, short and char kinds, and applies
 * arithmetic, complement and comparison operators. read and writeWith use the buffer's compact
 * int. readNullable, write, skip and compareSerialized use its signed number, with the single byte
 * 64 marking null. sizeCache holds the byte length of that nullable form, and -1 means unknown.
 * Methods here that change the value reset it, and getSortOrder recomputes it when asked.
 */
package com.fenvedex.value.primitive;

import com.fenvedex.field.value.NullableValue;
import com.fenvedex.field.value.Value;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class IntValue extends NullableValue {

  /**
   * Protected so the narrower subclasses can read and write it directly.
   */
  protected transient int value;

  // Optimization

  private transient int sizeCache;

  // Objects Access

  protected void setNonNullValue(Object value) {

    if (value instanceof Number) {
      // Number.intValue narrows, so a Long of 4294967301 becomes 5.
      setValue(((Number) value).intValue());
    }
    else if (value instanceof Character) {
      setValue(((Character) value).charValue());
    }
    else {
      // Anything other than a Number or a Character is rejected, with the value's text as the
      // message.
      throw new ClassCastException(String.valueOf(value));
    }

    sizeCache = -1;
  }

  protected Object getNonNullValue() {
    return new Integer(value);
  }

  // Primitive Access

  public void setValue(int value) {
    this.value = value;
    sizeCache = -1;
  }

  public int increment() {
    sizeCache = -1;
    // Pre-increment returns the new value; Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
    return (++value);
  }

  public int decrement() {
    sizeCache = -1;
    return (--value);
  }

  // Field Type

  public int getType() {
    return 4;
  }

  // Primitives Access

  public int asInt() {
    checkNotNull();
    return value;
  }

  public long asLong() {
    checkNotNull();
    return value;
  }

  public float asFloat() {
    checkNotNull();
    return value;
  }

  public double asDouble() {
    checkNotNull();
    return value;
  }

  // Expressions

  public void compute(int operator, Value operand1, Value operand2) {

    int value1 = operand1.asInt();
    int value2 = operand2.asInt();

    switch (operator) {

      case 12: // lmul
        // int arithmetic wraps on overflow: 65536 * 65536 gives 0.
        value = value1 * value2;
        break;

      case 13: // ldiv
        // Integer division truncates toward zero. A zero divisor throws ArithmeticException before
        // value or sizeCache change.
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

    // Reset after the switch so the cached encoded length never describes the previous value.
    sizeCache = -1;
  }

  public void computeUnary(int operator, Value operand) {

    switch (operator) {

      case 15: // ladd
        break;

      case 16: // lsub
        value = -(operand.asInt());
        sizeCache = -1;
        break;

      case 18: // lcom
        // Bitwise complement: ~5 gives -6.
        value = ~(operand.asInt());
        sizeCache = -1;
        break;

      default:
        throw ErrorMgr.newInternalException();
    }
  }

  public boolean compare(int operator, Value operand) {

    int leftValue = value;
    int rightValue = operand.asInt();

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
      value = field.getInt(object);
    }
    else {
      value = ((Number) field.get(object)).intValue();
    }
    sizeCache = -1;
  }

  public void setFromArrayLength(Object array) {
    // Array.getLength throws IllegalArgumentException when the object is not an array.
    value = Array.getLength(array);
    sizeCache = -1;
  }

  // Serialization

  public void read(PackedBuffer buffer) {

    value = buffer.readCompactInt();
    nullFlag = false;
    sizeCache = -1;
  }

  public void writeWith(Value source, PackedBuffer buffer) {
    buffer.writeCompactInt(source.asInt());
  }

  // Raw Serialization

  public void readNullable(PackedBuffer buffer) {

    // The start position, kept so the number of bytes consumed can be cached as the encoded size.
    int bias = buffer.position;

    // a single byte 64 marks a null value
    if (buffer.bytes[buffer.position] == 64) {

      // The marker byte was only peeked, so the position must be stepped past it here.
      buffer.position++;
      nullFlag = true;
    }
    else {
      value = buffer.readSignedInt();
      nullFlag = false;
    }

    // Gives 1 for a null, the same result getSortOrder would compute.
    sizeCache = buffer.position - bias;
  }

  public void write(PackedBuffer buffer) {

    if (nullFlag) {
      buffer.writeByte(64);
    }
    else {
      buffer.writeSignedInt(value);
    }
  }

  public void skip(PackedBuffer buffer) {
    // PackedBuffer finds the end of the signed number, so the variable width need not be known
    // here.
    buffer.skipSignedNumber();
  }

  // Sort Order

  public int getSortOrder() {

    // Computed only after a change has reset the cache; a null always encodes as the one marker
    // byte.
    if (sizeCache < 0) {

      if (nullFlag) {
        sizeCache = 1;
      }
      else {
        sizeCache = PackedBuffer.signedIntSize(value);
      }
    }

    return sizeCache;
  }

  public int compareSerialized(PackedBuffer buffer) {

    if (buffer.bytes[buffer.position] == 64) {

      buffer.position++;

      // A null here equals a serialized null; a non-null here ranks above it.
      return nullFlag ? 0 : 1;
    }

    // readSignedInt advances past the entry, so the buffer ends at the next entry on every path.
    int value2 = buffer.readSignedInt();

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
    return Integer.TYPE;
  }

  public void storeInArray(Object array, int index) {
    ((int[]) array)[index] = value;
  }

  public void loadFromArray(Object array, int index) {
    value = ((int[]) array)[index];
  }

  // Stream

  public void writeStream(DataOutputStream stream) throws IOException {
    stream.writeInt(value);
  }

  public void readStream(DataInputStream stream) throws IOException {
    value = stream.readInt();
  }

  // Comparision

  public int compareTo2(Value target) {

    IntValue operand = (IntValue) target;

    if (nullFlag) {
      return operand.nullFlag ? 0 : -1;
    }

    // Nulls come first, then numeric order, the same ordering compareSerialized uses.
    if (operand.nullFlag || value > operand.value) {
      return 1;
    }
    else if (value < operand.value) {
      return -1;
    }
    else {
      return 0;
    }
  }

}
