/*
 * Holds a nullable long, applies arithmetic, complement and comparison operators in 64-bit
 * precision, and moves it between boxed numbers, reflected fields, long arrays, streams and a
 * packed buffer. read and writeWith use the buffer's compact long. The nullable form is a
 * variable-length signed number, with the single byte 64 marking null. sizeCache holds the byte
 * length of that form, and -1 means stale. Methods here that change the value reset it, and
 * getSortOrder fills it when asked.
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

public class LongValue extends NullableValue {

  protected transient long value;

  // Optimization

  private transient int sizeCache;

  // Objects Access

  protected void setNonNullValue(Object value) {
    // Any Number is converted to long, so a Double 2.9 becomes 2.
    this.value = ((Number) value).longValue();
    sizeCache = -1;
  }

  protected Object getNonNullValue() {
    return new Long(value);
  }

  // Field Type

  public int getType() {
    return 5;
  }

  // Primitives Access

  public int asInt() {

    checkNotNull();

    // The cast keeps the low 32 bits: 4294967301L gives 5.
    return (int) value;
  }

  public long asLong() {

    checkNotNull();

    return value;
  }

  public float asFloat() {

    checkNotNull();

    // Converting a long to float can lose precision for magnitudes above 2^24.
    return value;
  }

  public double asDouble() {

    checkNotNull();

    return value;
  }

  // Expressions

  public void compute(int operator, Value operand1, Value operand2) {

    long value1 = operand1.asLong();
    long value2 = operand2.asLong();

    switch (operator) {

      case 12: // lmul
        value = value1 * value2;
        break;

      case 13: // ldiv
        // A zero divisor throws ArithmeticException, leaving value and sizeCache unchanged.
        value = value1 / value2;
        break;

      case 14: // lmod
        value = value1 % value2;
        break;

      case 15: // ladd
        // long arithmetic wraps on overflow: Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
        value = value1 + value2;
        break;

      case 16: // lsub
        value = value1 - value2;
        break;

      default:
        throw ErrorMgr.newInternalException();
    }

    // Invalidates the cached encoded length after every operation that completes.
    sizeCache = -1;
  }

  public void computeUnary(int operator, Value operand) {

    switch (operator) {

      case 15: // ladd
        break;

      case 16: // lsub
        value = -(operand.asLong());
        sizeCache = -1;
        break;

      case 18: // lcom
        // Flips all 64 bits: ~0L gives -1L.
        value = ~(operand.asLong());
        sizeCache = -1;
        break;

      default:
        throw ErrorMgr.newInternalException();
    }
  }

  public boolean compare(int operator, Value operand) {

    long leftValue = value;
    long rightValue = operand.asLong();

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
      value = field.getLong(object);
    }
    else {
      value = ((Number) field.get(object)).longValue();
    }
    sizeCache = -1;
  }

  // Serialization

  public void read(PackedBuffer buffer) {

    // The compact form has no null marker, so the value read is always non-null.
    value = buffer.readCompactLong();
    nullFlag = false;
    sizeCache = -1;
  }

  public void writeWith(Value source, PackedBuffer buffer) {
    buffer.writeCompactLong(source.asLong());
  }

  // Raw Serialization

  public void readNullable(PackedBuffer buffer) {

    // Marks the start so the consumed byte count can be cached.
    int bias = buffer.position;

    // a single byte 64 marks a null value
    if (buffer.bytes[buffer.position] == 64) {

      // The null marker was only peeked, so the position is stepped past it here.
      buffer.position++;
      nullFlag = true;
    }
    else {
      value = buffer.readSignedLong();
      nullFlag = false;
    }

    // Caches how many bytes this entry took: 1 for null, otherwise the signed number's length.
    sizeCache = buffer.position - bias;
  }

  public void write(PackedBuffer buffer) {

    if (nullFlag) {
      buffer.writeByte(64);
    }
    else {
      buffer.writeSignedLong(value);
    }
  }

  public void skip(PackedBuffer buffer) {
    buffer.skipSignedNumber();
  }

  // Sort Order

  public int getSortOrder() {

    // Recomputed only after a change has reset the cache to -1.
    if (sizeCache < 0) {

      if (nullFlag) {
        sizeCache = 1;
      }
      else {
        sizeCache = PackedBuffer.signedLongSize(value);
      }
    }

    return sizeCache;
  }

  public int compareSerialized(PackedBuffer buffer) {

    // Peeks at the first byte without consuming it, because a non-null number starts at that same
    // byte.
    if (buffer.bytes[buffer.position] == 64) {

      buffer.position++;

      return nullFlag ? 0 : 1;
    }

    // Reading advances the buffer past the entry.
    long value2 = buffer.readSignedLong();

    // A null here ranks below any serialized number; otherwise numeric order applies, so 3 against
    // 7 gives -1.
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
    return Long.TYPE;
  }

  public void storeInArray(Object array, int index) {
    ((long[]) array)[index] = value;
  }

  public void loadFromArray(Object array, int index) {
    value = ((long[]) array)[index];
  }

  // Stream

  public void writeStream(DataOutputStream stream) throws IOException {
    stream.writeLong(value);
  }

  public void readStream(DataInputStream stream) throws IOException {
    value = stream.readLong();
  }

  // Comparision

  public int compareTo2(Value target) {

    LongValue target2 = (LongValue) target;

    if (nullFlag) {
      return target2.nullFlag ? 0 : -1;
    }

    // A non-null value ranks above a null target, then numeric order applies.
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
