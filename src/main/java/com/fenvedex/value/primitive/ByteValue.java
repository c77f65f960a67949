/*
 * Narrows the inherited int value to one byte for its buffer, array and stream forms, and leaves
 * null handling, arithmetic and comparison to IntValue.
 */
package com.fenvedex.value.primitive;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.field.value.Value;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ByteValue extends IntValue {

  // Field Type

  public int getType() {
    return 1;
  }

  // Serialization

  public void read(PackedBuffer buffer) {
    value = buffer.readByte();
    nullFlag = false;
  }

  public void writeWith(Value source, PackedBuffer buffer) {
    // The cast keeps the low 8 bits, so a source of 300 is written as 44.
    buffer.writeByte((byte) source.asInt());
  }

  // Arrays

  public Class getValueClass() {
    return Byte.TYPE;
  }

  public void storeInArray(Object array, int index) {
    ((byte[]) array)[index] = (byte) value;
  }

  public void loadFromArray(Object array, int index) {
    // Sign-extends, so a stored byte of -1 loads as int -1 rather than 255.
    value = ((byte[]) array)[index];
  }

  // Stream

  public void writeStream(DataOutputStream stream) throws IOException {
    stream.writeByte((byte) value);
  }

  public void readStream(DataInputStream stream) throws IOException {
    value = stream.readByte();
  }

}
