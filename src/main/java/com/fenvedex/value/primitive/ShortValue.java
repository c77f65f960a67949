/*
 * Narrows the inherited int value to a short for its buffer, array and stream forms, and leaves
 * null handling, arithmetic and comparison to IntValue.
 */
package com.fenvedex.value.primitive;

import com.fenvedex.field.value.Value;
import com.fenvedex.io.PackedBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ShortValue extends IntValue {

  // Field Type

  public int getType() {
    return 3;
  }

  // Serialization

  public void read(PackedBuffer buffer) {
    value = buffer.readShort();
    nullFlag = false;
  }

  public void writeWith(Value source, PackedBuffer buffer) {
    // The cast keeps the low 16 bits, so 40000 is written as -25536.
    buffer.writeShort((short) source.asInt());
  }

  // Arrays

  public Class getValueClass() {
    return Short.TYPE;
  }

  public void storeInArray(Object array, int index) {
    ((short[]) array)[index] = (short) value;
  }

  public void loadFromArray(Object array, int index) {
    // Short elements widen to int with their sign kept.
    value = ((short[]) array)[index];
  }

  // Stream

  public void writeStream(DataOutputStream stream) throws IOException {
    stream.writeShort((short) value);
  }

  public void readStream(DataInputStream stream) throws IOException {
    value = stream.readShort();
  }

}
