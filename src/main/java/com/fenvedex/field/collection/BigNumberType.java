/*
 * Encodes BigInteger and BigDecimal values, with the type code selecting which one. The value is
 * written as a length-prefixed two's-complement byte array, and for decimals a compact-int scale
 * follows. Reading, skipping and visiting must consume the fields in the same order the writer
 * produced them.
 */
package com.fenvedex.field.collection;

import com.fenvedex.io.PackedBuffer;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Big number types.
 */
public final class BigNumberType extends com.fenvedex.meta.ObjectType {

  public BigNumberType(com.fenvedex.meta.HandleRegistry p_registry, String name, int type) {
    super(p_registry, name, type);
  }
  
  public int getKindCode() {
    // Type code 16 maps to kind 8, and any other code maps to kind 9.
    return (typeCode == 16) ? 
      8
      : 9;
  }
  
  public void writeValue(Object value, com.fenvedex.cache.CacheEntry cacheEntry, 
    com.fenvedex.cache.ObjectGraphWriter writer) {
    if (typeCode == 16) {
      BigInteger number = (BigInteger)value;
      writer.writeBytes(number.toByteArray());
    }
    else {
      BigDecimal dec = ((BigDecimal)value);
      // For a decimal the unscaled bytes come first and then the scale. For example, 12.34 is
      // written as the bytes of 1234 followed by scale 2.
      writer.writeBytes(dec.unscaledValue().toByteArray());
      writer.writeCompactInt(dec.scale());
    }
  }

  public Object readValue(com.fenvedex.cache.CacheEntry cacheEntry, 
    com.fenvedex.io.PackedBuffer p_payload,
    com.fenvedex.cache.ObjectSession p_session) {
    byte[] bytes = p_payload.readBytes();
    BigInteger number = new BigInteger(bytes);
    if (typeCode == 16) {
      return number;
    }
    else {
      // The scale is read after the bytes, matching the write order, and rebuilds the decimal from
      // the unscaled integer.
      return new BigDecimal(number, p_payload.readCompactInt());
    }
  }

  public void skipValue(com.fenvedex.io.PackedBuffer p_payload) {
    // skip the length-prefixed byte array
    p_payload.position = p_payload.readPackedInt() + p_payload.position;
    // After the byte array, code 17 has one more compact int, the scale, to skip.
    if (typeCode == 17) {
      p_payload.skipCompactInt();
    }
  }

  public void visitValue(PackedBuffer p_payload, com.fenvedex.export.ExportVisitor p_visitor) {
    byte[] bytes = p_payload.readBytes();
    BigInteger number = new BigInteger(bytes);
    if (typeCode == 16) {
      p_visitor.writeBigInteger(number);
    }
    else {
      BigDecimal dec = new BigDecimal(number, p_payload.readCompactInt());
      p_visitor.writeBigDecimal(dec);
    }
  }
  
  public Object newInstance2(String p_param) {
    if (p_param == null) {
      // A null parameter is treated as "0", so the default value is zero rather than a parse
      // failure.
      p_param = "0";
    }
    return super.newInstance2(p_param);      
  }
        
}
