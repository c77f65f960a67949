/*
 * Stores a char as an unsigned int in the inherited IntValue field and uses two-byte char forms
 * for buffers, reflected fields, char arrays and streams; null handling, arithmetic and comparison
 * come from IntValue.
 */
package com.fenvedex.value.primitive;

import com.fenvedex.field.value.Value;
import com.fenvedex.io.PackedBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class CharValue extends IntValue {

  // Field Type

  public int getType() {
    return 2;
  }

  // Serialization

  public void read(PackedBuffer buffer) {
    // Chars are unsigned, so the value read always lies between 0 and 65535.
    value = buffer.readChar();
    nullFlag = false;
  }

  // Direct Retrieval

  public void setFromField(Object object, Field field)
                        throws IllegalAccessException {

    if (field.getType().isPrimitive()) {
      value = field.getChar(object);
    }
    else {
      // Unboxes a Character wrapper; a wrapper field holding null throws NullPointerException.
      value = ((Character) field.get(object)).charValue();
    }
  }

  public void writeWith(Value source, PackedBuffer buffer) {
    // The cast keeps the low 16 bits, so a source of -1 is written as char 65535.
    buffer.writeChar((char) source.asInt());
  }

  // Arrays

  public Class getValueClass() {
    return Character.TYPE;
  }

  public void storeInArray(Object array, int index) {
    ((char[]) array)[index] = (char) value;
  }

  public void loadFromArray(Object array, int index) {
    value = ((char[]) array)[index];
  }

  // Stream

  public void writeStream(DataOutputStream stream) throws IOException {
    stream.writeChar((char) value);
  }

  public void readStream(DataInputStream stream) throws IOException {
    value = stream.readChar();
  }

}
