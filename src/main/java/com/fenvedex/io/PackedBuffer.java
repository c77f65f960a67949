/*
 * Packs primitives, variable-length integers, strings, references, serialized objects and arrays
 * into a byte array, reading and writing at the shared `position` cursor. Each write calls
 * `ensureCapacity` first, which doubles the array unless the buffer is a `Page`. Reads do no
 * bounds or capacity checks and simply advance `position`. Each write format has a matching
 * reader, skip method and static size method, so callers can measure, write, read back or jump
 * over a value without decoding it. Arrays are written and read from the last element to the
 * first, so the two directions line up.
 */
package com.fenvedex.io;

import com.fenvedex.files.ReplacingObjectInputStream;
import com.fenvedex.files.ReplacingObjectOutputStream;
import com.fenvedex.storage.Page;
import com.fenvedex.jdo.ErrorMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.jdo.PersistenceManager;

/**
 * Byte buffer with a current position for reading and writing:
 * <ul>
 *  <li>Primitive types</li>
 *  <li>Various encoded integers</li>
 *  <li>Strings</li>
 *  <li>Serialized objects and arrays</li>
 * </ul>
 * 
 * A <code>Page</code> buffer does not grow.
 */
public class PackedBuffer {
  
  /**
   * Zero and one are the first bytes `writeStringMode` writes for a null and an empty string.
   */
  public final static int NULL_MARK = 0;
  public final static int EMPTY_MARK = 1;
  
  public final static int STRING_MARK = 2;

  /**
   * Grown by replacement in `ensureCapacity`, so callers holding the old array reference see stale
   * data after a write that grows it.
   */
  public byte[] bytes;
  /**
   * Index of the next byte to read or write; every relative read and write advances it by the
   * bytes it touched.
   */
  public volatile int position;
  
  /**
   * Leaves `bytes` null, so `wrap` or `useBuffer` must be called before any read or write.
   */
  public PackedBuffer() { }
  public PackedBuffer(int size) { bytes = new byte[size]; }
  public PackedBuffer(byte[] buf,int offset) { bytes=buf; position=offset; }
  
  /**
   * Returns this so a wrap can be chained straight into a read call.
   */
  public final PackedBuffer wrap(byte[] buf,int offset) { 
    bytes=buf; position=offset; return this; }
  
  public final void useBuffer(byte[] buf) { bytes=buf; position=0; }
  
  /**
   * Called with the byte count of the coming write; a `Page` is never grown, so an overrun there
   * ends in an `ArrayIndexOutOfBoundsException`.
   */
  public final void ensureCapacity(int needRoom) {
    if (this instanceof Page) {return;} // No dynamic growth of paged buffer
    if (position + needRoom > bytes.length) {
      // Grows to at least double the length, for example length 16, position 14, need 5 gives
      // max(32, 19) = 32.
      byte[] bb = new byte[Math.max(bytes.length << 1, position + needRoom)];
      // Only bytes before `position` are kept; data past the cursor does not survive growth.
      System.arraycopy(bytes,0,bb,0,Math.min(position,bytes.length));
      bytes = bb;
    }
  }
  
  public final void advance(int amt) { position+=amt; }
  
  /*****
   * 
   * Read/write typed values directly
   * 
   *****/
  
  public static void putBoolean(byte[] buf,int p,boolean v)
    { buf[p] = (byte)(v ? 1 : 0); }
  
  public static void putByte(byte[] buf,int p,int v)
    { buf[p] = (byte)(v); }
  
  /**
   * Absolute, big-endian writes at index p that neither check capacity nor move `position`.
   */
  public static void putShort(byte[] buf,int p,int v) {
    buf[p++] = (byte)((v >>> 8) & 0xFF);
    buf[p  ] = (byte)(v & 0xFF);
  }
  
  public static void putChar(byte[] buf,int p,char v) {
    buf[p++] = (byte)(v >>> 8);
    buf[p  ] = (byte)(v & 0xFF);
  }
  
  /**
   * Highest byte at p, lowest at p+3, matching `writeInt`.
   */
  public static void putInt(byte[] buf,int p,int v) {
    buf[p+3] = (byte)(v & 0xFF);
    buf[p+2] = (byte)((v >>> 8) & 0xFF);
    buf[p+1] = (byte)((v >>> 16) & 0xFF);
    buf[p  ] = (byte)(v >>> 24);
  }
  
  
  /**
   * High word first, so the eight bytes stay big-endian overall.
   */
  public static void putLong(byte[] buf,int p,long v) {
    putInt(buf,p,(int)(v >>> 32));
    putInt(buf,p+4,(int)(v & 0xFFFFFFFFL));
  }
  
  public static void putFloat(byte[] buf,int p,float v) {
    putInt(buf,p,Float.floatToIntBits(v));
  }
  
  public static void putDouble(byte[] buf,int p,double v) {
    putLong(buf,p,Double.doubleToLongBits(v));
  }
  
  public static boolean getBoolean(byte[] buf,int p) { return buf[p]!=0; }
  
  public static byte getByte(byte[] buf,int p) { return buf[p++]; }
  
  /**
   * The first byte is sign-extended, so bytes 0xFF 0xFE give -2.
   */
  public static short getShort(byte[] buf,int p) 
    { return (short)((buf[p++]<<8) + (buf[p] & 0xFF)); }
  
  public static char getChar(byte[] buf,int p) 
    { return (char)(((int)buf[p++]<<8) + ((int)buf[p] & 0xFF)); }
  
  /**
   * Accumulates four bytes most significant first; only the last three are masked, so the first
   * byte's sign carries into the result.
   */
  public static int getInt(byte[] buf,int p)
    { return ((((buf[p++]<<8)+(buf[p++]&0xFF))<<8)+(buf[p++] & 0xFF) << 8) + (buf[p] & 0xFF); }
    
  /**
   * The low word is masked to unsigned before adding, or a negative low half would borrow from the
   * high half.
   */
  public static long getLong(byte[] buf,int p) 
    { return ((long)getInt(buf,p) << 32) + (getInt(buf,p+4) & 0xFFFFFFFFL); }
  
  public static float getFloat(byte[] buf,int p)
    { return Float.intBitsToFloat(getInt(buf,p)); }
  
  public static double getDouble(byte[] buf,int p)
    { return Double.longBitsToDouble(getLong(buf,p)); }
   
  // Method on the Buffer, using the position pointer
  
  public final void writeBoolean(boolean v) {
    ensureCapacity(1);
    bytes[position++] = (byte)(v ? 1 : 0);
  }
  
  public final void writeByte(int v) {
    ensureCapacity(1);
    bytes[position++] = (byte)(v);
  }
  
  public final void writeShort(int v) {
    ensureCapacity(2);
    bytes[position++] = (byte)((v >>> 8) & 0xFF);
    bytes[position++] = (byte)(v & 0xFF);
  }
  
  /**
   * Works on a local copy of the cursor and stores it once at the end.
   */
  public final void writeChar(char v) {
    ensureCapacity(2);
    int p = position;
    bytes[p++] = (byte)(v >>> 8);
    bytes[p++] = (byte)(v & 0xFF);
    position = p;
  }
  
  public final void writeInt(int v) {
    ensureCapacity(4);
    int p = position;
    bytes[p++] = (byte)(v >>> 24);
    bytes[p++] = (byte)((v >>> 16) & 0xFF);
    bytes[p++] = (byte)((v >>> 8) & 0xFF);
    bytes[p++] = (byte)(v & 0xFF);
    position = p;

  }
  
  public final void writeLong(long v) {
    writeInt((int)(v >>> 32));
    writeInt((int)(v & 0xFFFFFFFFL));
  }
  
  public final void writeFloat(float v) {
    writeInt(Float.floatToIntBits(v));
  }
  
  public final void writeDouble(double v) {
    writeLong(Double.doubleToLongBits(v));
  }
  
  public final boolean readBoolean() { return bytes[position++]!=0; }
  
  public final byte readByte() { return bytes[position++]; }
  
  /**
   * Returns a sign-extended int, not a short; `readPackedShort` relies on a negative result to
   * detect its continuation form.
   */
  public final int readShort() 
    { return (bytes[position++]<<8) + (bytes[position++] & 0xFF); }
  
  public final char readChar() 
    { return (char)(((int)bytes[position++]<<8) + ((int)bytes[position++] & 0xFF)); }
  
  public final int readInt() { 
    byte[] bytes = this.bytes;
    int p = position;
    int s = ((((bytes[p++]<<8)+(bytes[p++]&0xFF))<<8)+(bytes[p++] & 0xFF) << 8) + (bytes[p++] & 0xFF);
    position = p;
    return s;
  }
    
  /**
   * Java evaluates operands left to right, so the high word is read before the low word, as
   * `writeLong` wrote them.
   */
  public final long readLong()
    { return ((long)readInt() << 32) + (readInt() & 0xFFFFFFFFL); }
  
  public final float readFloat()
    { return Float.intBitsToFloat(readInt()); }

  public final double readDouble()
    { return Double.longBitsToDouble(readLong()); }
  
  /*****
   * 
   * Utils
   * 
   *****/
  
  /**
   * Writes an int as a head byte (continuation bit, sign bit 0x40 and the six
   * low bits of the magnitude) followed by the packed remaining bits.
   */
  public final void writeSignedInt(int v) {
    // For example -100 becomes head 0xE4 (0x80 continuation, 0x40 sign, low six bits 36) followed
    // by packed byte 1, since 36 + (1 << 6) = 100.
    if (v < 0) writeSignedBody(-v, 0x40);
    else writeSignedBody(v, 0);
  }
  
  /**
   * Five bytes covers the head plus the packed remainder of a 32-bit magnitude.
   */
  private void writeSignedBody(int v, int sign) {
    int low = v & 0x3F;
    if (low == v) writeByte((byte) (sign + low));
    else {
      ensureCapacity(5);
      bytes[position++] = (byte) (0x80 + sign + low);
      writePackedBody(v >>> 6);
    }
  }
  
  public final void writeSignedLong(long v) {
    if (v < 0L) writeSignedLongBody(-v, 0x40);
    else writeSignedLongBody(v, 0);
  }
  
  private void writeSignedLongBody(long v, int sign) {
    int low = (int) v & 0x3F;
    if (low == v) writeByte((byte) (sign + low));
    else {
      ensureCapacity(10);
      bytes[position++] = (byte) (0x80 + sign + low);
      writePackedLongBody(v >>> 6);
    }
  }
  
  public final int readSignedInt() {
    return (int) readSignedLong();
  }
  
  /**
   * The head's low six bits seed the magnitude; a negative head (bit 0x80 set) means packed bytes
   * follow at shift 6, and bit 0x40 negates the result.
   */
  public final long readSignedLong() {
    byte head = bytes[position++];
    long v = head & 0x3F;
    if (head < 0) v = readPackedLongRest(v, 6);
    if ((head & 0x40) != 0) return -v;
    return v;
  }
  
  /**
   * Skips the head and every continuation byte, since both are stored negative; the first
   * non-negative byte is the last one.
   */
  public final void skipSignedNumber() {
    while (bytes[position++] < 0);
  }
  
  public static int signedIntSize(int v) {
    return signedLongSize(v);
  }
  
  /**
   * One byte for the six head bits, then one per further seven bits, for example 100 shifts to 1
   * and then 0, giving 2.
   */
  public static int signedLongSize(long v) {
    int n = 1;
    if (v < 0L) v = -v;
    for (v >>= 6; v != 0L; v >>= 7) ++n;
    return n;
  }
  
  /**
   * Writes an int in 1..5 bytes. Values 0..127 take a single byte. Otherwise
   * the head byte holds 0x80, the sign bit 0x40, the three low bits and the
   * total byte count, and the remaining bits follow, least significant first.
   */
  public final void writeCompactInt(int v) {
    ensureCapacity(5);
    // Any value with no bits above the low seven, 0 to 127, is stored as is; negatives always fall
    // through because the sign bit is high.
    if (v >>> 7 == 0) { bytes[position++] = (byte) v; return; } // zero included
    
    // Sign and two-bit continuation flag
    int sign;
    if (v < 0) {
      // Negatives are stored as their ones' complement, so -1 becomes 0 and needs only the head
      // byte (0xC1).
      v ^=-1;
      sign = 0xC0; // sets the 0x40 sign bit
    } else sign = 0x80;

    int tag = sign | ((v & 0x07) << 3);
    int t = position; // point to the tag byte position
    v >>=3;
    // Remaining bits go out least significant first after the head slot; `position` ends on the
    // last body byte.
    while (v != 0) { bytes[++position] = (byte)(v & 0xFF); v >>= 8; }
    // Fills the head last because only now is the total byte count known, for example 200 gives
    // head 0x82 then body 25, since (25 << 3) + 0 = 200.
    bytes[t] = (byte) (tag | (++position - t));    
  }
  
  /**
   * Writes a long in 1..10 bytes. Values 0..127 take a single byte. Otherwise
   * the head byte holds 0x80, the sign bit 0x40, the two low bits and the
   * total byte count, and the remaining bits follow, least significant first.
   */
  public final void writeCompactLong(long v) {
    ensureCapacity(10);
    if (v >>>7 == 0) { bytes[position++] = (byte) v; return; } // zero included
    
    // Sign and two-bit continuation flag
    int sign;
    if (v < 0) {
      v ^=-1;
      sign = 0xC0; // sets the 0x40 sign bit
    }  else sign = 0x80;
    
    // Only two low bits go in the head here because its low four bits must hold counts up to 10.
    int tag = sign | ((int)(v & 0x03) << 4);
    int t = position; // point to the tag byte position
    v >>=2;
    while (v != 0) { bytes[++position] = (byte)(v & 0xFF); v >>= 8; }
    bytes[t] = (byte) (tag | (++position - t));    
  }
  
  /**
   * Values 0 to 127 take one byte; larger ones go to `writePackedBody`.
   */
  public final void writePackedInt(int v) {
    ensureCapacity(5);
    if (v <= 127) bytes[position++] = (byte)v;
    else writePackedBody(v);
  }
  
  /** 
   * Writes the low 15 bits as a short; larger values store the inverted
   * short followed by the packed remaining bits.
   * @param v
   */  
  public final void writePackedShort(int v) {
    // For example 40000 keeps its low 15 bits 7232, writes ~7232 as a negative short, then packed
    // byte 1; the reader adds 1 << 15 back.
    int n = v & 0x7FFF;
    if (n == v) writeShort(n);
    else {
      // More than 15 bits: inverted short marks the continuation
      writeShort(~n); 
      ensureCapacity(3); // worst case
      writePackedBody(v >>> 15);
    }
  }
  
  // Seven bits per byte; continuation bytes are stored inverted (negative)
  private final void writePackedBody(int v) {
    // Seven bits per byte, low first; each non-final byte is written as its complement, which is
    // negative, so readers stop at the first non-negative byte.
    for (;;) {
      int x = v & 0x7F; v >>= 7;
      if (v == 0) { bytes[position++] = (byte)x; return; }
      bytes[position++] = (byte)~x;
    }
  }  
  
  public final void writePackedLong(long v) {
    int n = (int) v & 0x7FFF;
    if (n == v) writeShort(n);
    else {
      // More than 15 bits: inverted short marks the continuation
      writeShort(~n); 
      ensureCapacity(7); // worst case
      writePackedLongBody(v >>> 15);
    }
  }

  private final void writePackedLongBody(long v) {
    for (;;) {
      int x = (int)v & 0x7F; v >>= 7;
      if (v == 0) { bytes[position++] = (byte)x; return; }
      bytes[position++] = (byte)~x;
    }
  }

  /**
   * Reads an int written by writeCompactInt.
   */
  public final int readCompactInt() {
    // A non-negative head is the whole value; otherwise its low three bits give the total length
    // including the head.
    byte head = bytes[position++];
    if (head >= 0) return head; // 0...
    
    // Head byte holds the total byte count: 2..5 bytes
    int t = position; 
    // Moves `position` past the value first, then walks the body backwards so the last, most
    // significant byte is shifted in first.
    int p = position = t + (head & 0x07) - 1;
    int i = 0;
    while (p > t) i = (i << 8) + (0xFF & bytes[--p]);
    i = (i << 3) + ((head >> 3) & 0x07);
    
    return (head & 0x40) != 0 ? ~i /* flip sign */ : i; 
  }
  
  /** Skip optimized version of readCompactInt() */
  public final void skipCompactInt() {
    // The length in the head includes the head byte itself, so adding it lands exactly after the
    // value.
    byte head = bytes[position];
    if (head >= 0) position++;
    else position += head & 0x07;
  }
  
  /**
   * Reads a long written by writeCompactLong.
   *
   * @return The long value
   */  
  public final long readCompactLong() {
    byte head = bytes[position++];
    if (head >= 0) return head; // 0...
    
    // Head byte holds the total byte count: 2..10 bytes
    int t = position; 
    // Same layout as `readCompactInt`, but the count has four bits and the head carries only two
    // value bits.
    int p = position = t + (head & 0x0F) - 1;
    long i = 0;
    while (p > t) i = (i << 8) + (0xFF & bytes[--p]);
    i = (i << 2) + ((head >> 4) & 0x03);
    
    return (head & 0x40) != 0 ? ~i /* flip sign */ : i; 
  }

  /** Skip optimized version of readCompactLong() */
  public final void skipCompactLong() {
    byte head = bytes[position];
    if (head >= 0) position++;
    else position += head & 0x0F;
  }
  
  /**
   * A negative first byte holds the complement of the low seven bits, so decoding resumes at shift
   * 7.
   */
  public final int readPackedInt() {
    byte n=bytes[position++];
    if (n>=0) return n;
    return readPackedRest(~n, 7);
  }
  
  public final int readPackedShort() {
    // A negative short means the continuation form written by `writePackedShort`; its complement
    // holds the low 15 bits.
    int i = readShort();
    if (i >= 0) return i;
    return readPackedRest(~i, 15);
  }
  
  /**
   * Adds each byte's seven bits at the running shift, complementing the negative continuation
   * bytes, until a non-negative final byte arrives.
   */
  private int readPackedRest(int x,int shift) {
    for (;;) {
      byte b = readByte();
      if (b>=0) return x + (b << shift);
      x += (~(int) b << shift);
      shift += 7;
    }
  }
  
  public final long readPackedLong() {
    // Reads the leading short without the relative reader, then advances past it by hand.
    long n = getShort(bytes,position); position+=2;
    if (n >= 0) return n;
    return readPackedLongRest(~n, 15);
  }

  private long readPackedLongRest(long x,int shift) {
    for (;;) {
      byte b = readByte();
      if (b>=0) return x + ((long) b << shift);
      x += (~(long) b << shift);
      shift += 7;
    }
  }
  public final int readUnsignedByte() {
    return bytes[position++] & 0xFF;
  }

  /**
   * Skips one value written by `writePackedInt`, stopping after its first non-negative byte.
   */
  public final void skipVarintBytesAlt() {
    while (bytes[position++] < 0);
  }

  // Skips a packed short value
  public final void skipTwoFieldBytes() {
    // A non-negative high byte means the short alone held the value; otherwise packed continuation
    // bytes follow it.
    byte head = bytes[position];
    if (head >= 0) { position+=2; return; }
    position+=2; // skip the short and then the continuation bytes
    while (bytes[position++] < 0);
  }
  
  /*****  Packed-buffer STRINGS */

  public final void writeString(String s) { writeStringMode(s, 0); } 

  // mode 0: choose by content, 1: single byte characters, other: UTF-8
  public final void writeStringMode(String s, int mode) {
    // The first packed int is the null mark 0, the empty mark 1, or the length shifted left with
    // its low bit telling single-byte (0) from UTF-8 (1).
    if (s==null)
      writeByte(0);
    else 
    if (mode==1 || (mode==0 && isAsciiString(s))) {
      int len = s.length();
      if (len == 0) writeByte(1); 
      else {
        // Even prefix: length times two marks one byte per character.
        writePackedInt(len << 1);
        ensureCapacity(len);
        try { 
          // This `String.getBytes` overload copies the low eight bits of each char straight into
          // the buffer.
          s.getBytes(0,len,bytes,position); 
        } catch(Throwable e) {
          byte[] bb;
          try { bb=s.getBytes("ISO8859_1"); }
          catch(UnsupportedEncodingException e2) { bb=s.getBytes(); } // Default
          // The fallback must produce exactly one byte per char, or the written length prefix
          // would not match.
          if (bb.length != len) throw ErrorMgr.newInternalException();
          System.arraycopy(bb,0,bytes,position,len);
        }  
        position+=len;        
      }
    } else {
      int procSize = utf8Length(s);
      // Odd prefix marks UTF-8 and carries the encoded byte count, not the char count.
      writePackedInt((procSize << 1) + 1);
      ensureCapacity(procSize);
      int p = position;
      writeUtf8(bytes,p,s);
      position+=procSize; 
    }      
  }
  

  /**
   * Scratch array shared by all instances; every use holds its lock, and longer strings get a
   * private array instead.
   */
  static private char[] cb = new char[512];
  
  /**
   * True when every char has a zero high byte, that is, fits in eight bits; it copies the chars
   * under the lock on `cb`.
   */
  public static boolean isAsciiString(String s) {
    synchronized (cb) {
      int limit = s.length();
      char[] buf = cb;
      if (limit > buf.length) buf = new char[limit];
      s.getChars(0,limit,buf,0);
      while (limit-- > 0) if ((buf[limit] & 0xFF00) != 0) return false;
      return true;
    }
  }
  
  /**
   * Gives the byte count `writeString` uses in mode 0, for example "abc" gives 3 plus
   * `packedIntSize(6)` = 4.
   */
  public static int stringSize(String s) {
    if (isAsciiString(s)) {
      int chars = s.length();
      return chars + packedIntSize(chars << 1);
    }
    int procSize = utf8Length(s);
    return procSize + packedIntSize((procSize << 1) + 1);
  }
  
  /**
   * Each char is counted on its own: 1 byte up to 0x7F, 2 up to 0x7FF, else 3, so a surrogate pair
   * costs 6.
   */
  public static int utf8Length(String s) {
    int utflen = 0;
    int limit = s.length();
    for (int i = 0; i < limit; i++) {
      int ch = (int) s.charAt(i) & 0xFFFF;
      if (ch <= 0x7F) utflen++;
      else if (ch > 0x7FF) utflen += 3;
      else utflen += 2;
    }
    return utflen;
  }
  
  /**
   * Writes without checking capacity; callers size the target with `utf8Length` first.
   */
  public static void writeUtf8(byte[] b,int p,String s) {
    int limit = s.length();
    for (int i = 0; i < limit; i++) {
      int ch = (int) s.charAt(i) & 0xFFFF;
      if (ch <= 0x7F) b[p++] = (byte) (ch);
      else if (ch > 0x7FF) {
        b[p++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
        b[p++] = (byte) (0x80 | ((ch >>  6) & 0x3F));
        b[p++] = (byte) (0x80 | ((ch >>  0) & 0x3F));
      } else {
        b[p++] = (byte) (0xC0 | ((ch >>  6) & 0x1F));
        b[p++] = (byte) (0x80 | ((ch >>  0) & 0x3F));
      }
    }
  }
  
  /**
   * Reads the prefix written by `writeStringMode`; the low bit picks the decoder and the rest is
   * the byte count.
   */
  public final String readString() {
    int procSize = readPackedInt();
    if (procSize == 0) return null;
    if (procSize == 1) return "";
    boolean ascii = (procSize & 1) == 0; procSize >>>= 1;
    int pos = position; position+=procSize;
    // The deprecated high-byte constructor with high byte 0 turns each byte into a char from 0 to
    // 255.
    if (ascii)
      try { return new String(bytes,0,pos,procSize); } 
      catch(Throwable e) {
        try { return new String(bytes,pos,procSize,"ISO8859_1"); }
        catch (UnsupportedEncodingException e2) { return new String(bytes,pos,procSize); }
      }
    // `position` has already moved past the string, so decoding works only on the saved start
    // offset.
    char[] chars = decodeUtf8(bytes,pos,procSize);
    return new String(chars);
  }  
  
     
  /**
   * Decodes one-, two- and three-byte sequences; a stray continuation byte, a four-byte lead or a
   * bad follow byte raises a fatal data store exception.
   */
  public static char[] decodeUtf8(byte[] bytes,int p,int procSize) {
    char[] newbuf;
    synchronized (cb) {
      char[] buf = cb;
      if (procSize > buf.length) buf = new char[procSize];
      int len = 0;
      int limit = p + procSize;
      while (p < limit) {
        int b = (int) bytes[p++] & 0xFF;
        if (b >>> 7 == 0) { buf[len++] = (char) b; continue; }
        switch ((b & 0xFF) >> 4) {
          case 12:
          case 13: // 110x xxxx
            int y = (int) bytes[p++] & 0xFF;
            if ((y & 0xC0) != 0x80) throwUtfError(); // illegal 2nd byte of 2-byte char
            buf[len++] = (char) (((b & 0x1F) << 6) | ((y & 0x3F) << 0));
            break;
          case 14: // 1110 xxxx
            int y2 = (int) bytes[p++] & 0xFF, z = (int) bytes[p++] & 0xFF;
            if (((y2 & 0xC0) != 0x80) || ((z & 0xC0) != 0x80)) throwUtfError(); // malformed 3-byte char
            buf[len++] = (char) (((b & 0x0F) << 12) | ((y2 & 0x3F) << 6) | ((z & 0x3F) << 0));
            break;
          default: // 10xx xxxx,  1111 xxxx
            throwUtfError();
        }
      }
      // Copies the decoded chars out before the lock on the shared scratch array is released.
      newbuf = new char[len];
      System.arraycopy(buf,0,newbuf,0,len);  
    }
    return newbuf;
  }
  
  private static void throwUtfError() {
    throw ErrorMgr.newFatalDataStoreException("Inconsistent database file (error reading UTF string)");  
  }
  
  /**
   * Null and empty strings give a byte count of 0, so only their one-byte mark is skipped.
   */
  public void skipString() {
    int procSize = readPackedInt() >>> 1;
    position+=procSize;
  }

  /*****
   * 
   * Read/write objects
   * 
   *****/
  
  // Write/read references

  public final void writeReference(Locatable l) {
    // Position as a packed long, then size as a packed short; `readReference` reads them in that
    // order.
    writePackedLong(l.getPosition());
    writePackedShort(l.getSize());    
  }
  
  public final Location readReference() {
    return new Location(readPackedLong(),readPackedShort());
  }


  /**
   * Overwrites the given object's fields so the caller can reuse it without allocating.
   */
  public final void readReferenceInto(Locatable l) {
    if (l==null) l = new Location();
    l.setPosition(readPackedLong());
    l.setSize(readPackedShort());
  }
  
  /*****
   * 
   * Write/read serialized objects
   * 
   *****/
  
  public final void writeObject(Object o) {
    // Stores the serialized bytes with a packed length prefix, as `readObject` expects.
    writeBytes(serializeObject(o));
  }
  
  private static byte[] serializeObject(Object o) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ReplacingObjectOutputStream oos = new ReplacingObjectOutputStream(baos);
      try { oos.writeObject(o); return baos.toByteArray(); }
      finally { oos.close(); }
    } catch (Exception e) { throw ErrorMgr.newUserException("Error writing serialized object"); }
  }
  
  @SuppressWarnings("resource")
  public final Object readObject(PersistenceManager pm) {
    try {
      // `position` is moved past the object before deserializing, so the cursor is set even though
      // failures become a data store exception.
      int procSize = readPackedInt();
      int p = position; 
      position+=procSize;
      ReplacingObjectInputStream ois = new ReplacingObjectInputStream(new ByteArrayInputStream(bytes,p,procSize),pm);
      try { return ois.readObject(); }
      finally { ois.close(); }
    } catch (Exception e) { throw ErrorMgr.newDataStoreException("Error reading serialized object"); }
  }
  
  /**
   * Serializes the object just to measure it; the result excludes the length prefix that
   * `writeObject` adds.
   */
  public static int serializedSize(Object o) {
    return serializeObject(o).length;    
  }
  
  /*****
   * 
   * Write/read generic data structures
   * 
   *****/
  
  // *Arrays
  public final void writeBytes(byte[] bb) {
    // The count goes first as a packed int, then the raw bytes.
    int n = bb.length;
    writePackedInt(n);
    writeBytesRange(bb,0,n);
  }
  
  public final void writeBytesRange(byte[] bb,int offset,int n) {
    ensureCapacity(n);
    System.arraycopy(bb,offset,bytes,position,n);
    position+=n;
  }
  
  public final void writeInts(int[] ii) {
    int n = ii.length;
    writePackedInt(n);
    writeIntsRange(ii,n);
  }
  
  /**
   * Writes from the last element to the first; `readIntsBuffer` fills from the top index down, so
   * the order is restored.
   */
  public final void writeIntsRange(int[] ii,int n) {
    while (n-->0) writePackedInt(ii[n]);
  }

  // Writes the first n longs in reverse order
  public final void writeCompactLongs(long[] ii,int n) {
    while (n-->0) writeCompactLong(ii[n]);
  }

  // Writes the first n longs in reverse order
  public final void writePackedLongs(long[] ii,int n) {
    while (n-->0) writePackedLong(ii[n]);
  }
  
  public final void writeObjects(Object[] aa) {
    int n = aa.length;
    writePackedInt(n);
    writeObjectsRange(aa,n);
  }
  
  /**
   * Anything not a string is stored as its `toString` text, so reading it back yields only
   * strings.
   */
  public final void writeObjectsRange(Object[] aa,int n) {
    while (n-->0) {
      Object o = aa[n];
      if (o instanceof String) writeString((String)o);
      else if (o==null) writeString(null);
      else writeString(o.toString());      
    }
  }

  public final void writeReferences(Location[] aa) {
    int n = aa.length;
    writePackedInt(n);
    writeReferencesRange(aa,n);
  }
 
  public final void writeReferencesRange(Location[] aa,int n) {
    while (n-->0) writeReference(aa[n]);   
  }
   
  public final byte[] readBytes() {
    return readBytesBuffer(null,readPackedInt());
  }
  
  /**
   * Fails when `b` is too short, since `readBytesBuffer` would then return a fresh array instead
   * of `b`.
   */
  public final int readBytesInto(byte[] b) {
    int len=readPackedInt();
    if (readBytesBuffer(b,len)!= b) throw ErrorMgr.newInternalException();
    return len;
  } 
  
  /**
   * Reuses `b` when it holds at least `len` bytes; entries past `len` keep their old contents.
   */
  public final byte[] readBytesBuffer(byte[] b,int len) {
    if (b==null || len > b.length) b = new byte[len];
    System.arraycopy(bytes,position,b,0,len);
    position+=len;
    return b;    
    
  }

  public final int[] readInts() {
    return readIntsBuffer(null,readPackedInt());
  }
  
  /**
   * Fills index n-1 first, matching the reversed order of `writeIntsRange`.
   */
  public final int[] readIntsBuffer(int[] ii,int n) {
    if (ii==null || n > ii.length) ii = new int[n];
    while (n-->0) ii[n] = readPackedInt();      
    return ii;
  }

  public final long[] readCompactLongsBuffer(long[] ll,int n) {
    if (ll==null || n > ll.length) ll = new long[n];
    while (n-->0) ll[n] = readCompactLong();      
    return ll;
  }

  public final long[] readPackedLongsBuffer(long[] ll,int n) {
    if (ll==null || n > ll.length) ll = new long[n];
    while (n-->0) ll[n] = readPackedLong();      
    return ll;
  }

  public final String[] readStrings() {
    return readStringsBuffer(null,readPackedInt());
  }
  
  public final String[] readStringsBuffer(String[] aa,int n) {
    if (aa==null || n > aa.length) aa = new String[n];
    while (n-->0) aa[n] = readString();      
    return aa;
  }
  
  public final Location[] readReferences() {
    return readReferencesBuffer(null,readPackedInt());
  }
  
  /**
   * Reads into existing `Location` objects where the slot is filled and creates new ones only for
   * empty slots.
   */
  public final Location[] readReferencesBuffer(Location[] aa,int n) {
    if (aa==null || n > aa.length) aa = new Location[n];
    while (n-->0) 
      if (aa[n]==null) aa[n] = readReference();
      else readReferenceInto(aa[n]);
    return aa;    
  }
  
  /*****
   * 
   * Buffer positioning & filling
   * 
   *****/
  
  /**
   * Write zeros to the buffer.
   * 
   * @param n number of zero byes to fill with.
   */
  public final void writeZeros(int n) {
    // Clears the bytes as well as reserving them, since a reused array may hold old data.
    ensureCapacity(n);
    int pos=position, limit=pos+n;
    Arrays.fill(bytes,pos,limit,(byte)0);
    position = limit;
  }
   
  /**
   * Shifts the bytes from pos up to the current position n bytes forward
   * and moves the position to pos.
   * 
   * @param pos gap position
   * @param n number of gap bytes
   * @return end of the shifted region.
   */
  public final int insertGap(int pos,int n) {      
    ensureCapacity(n); 
    // For example position 10, pos 4, n 3 moves bytes 4..9 to 7..12, returns 13 and leaves
    // `position` at 4 for the gap to be written.
    System.arraycopy(bytes,pos,bytes,pos+n,position-pos); 
    int end = position+n;
    position = pos;
    return end;
  }
  
  /**
   * One byte per seven bits of the value, for example 300 needs 2.
   */
  public static int packedIntSize(int v) {
    int n = 1;
    while ((v >>= 7)!=0) ++n;
    return n;
  }

  /**
   * Two bytes for the short, plus one per further seven bits above bit 15, for example 40000 gives
   * 3.
   */
  public static int shortPackedSize(int v) {
    int n = 2; // the short
    v >>= 15;
    while (v != 0) { ++n; v >>= 7; }
    return n;
  }
    
  /**
   * Mirrors `writeCompactInt`: after complementing negatives, the head takes three bits and each
   * further eight bits add one byte, so 200 gives 2.
   */
  public static int compactIntSize(int v) {
    if ((v >>> 7) == 0) return 1; // zero included
    if (v<0) v = ~v;
    // 2..5 bytes
    int n = 1; // head byte
    for (v >>= 3; v != 0; v >>= 8) ++n;
    return n;
  }
  
  public static int compactLongSize(long v) {
    if ((v >>> 7) == 0L) return 1; // zero included
    if (v<0L) v = ~v;
    // 2..10 bytes
    int n = 1; // head byte
    for (v >>= 2; v != 0L; v >>= 8) ++n;
    return n;
  }
  
  /**
   * Same count as `shortPackedSize`, for the long form written by `writePackedLong`.
   */
  public static int packHintPackedLongSize(long v) {
    int n = 2; // the short
    v >>= 15;
    while (v != 0L) { ++n; v >>= 7; }
    return n;
  }

  // Skip targets
  
  public static final byte SKIP_INT=-1;
  /**
   * Negative codes for `skipField`; positive field types are fixed byte lengths.
   */
  public static final byte SKIP_LONG=-2;    
  public static final byte SKIP_STRING=-3;
  public static final byte SKIP_VARIABLE=-4;

  // Writes a tag with its scope in one or two bytes where possible; zipped inverts the head byte
  public final void writeTagged(int v,int scope,boolean zipped) {
    // Scope 0 values below 0x71 fit in one byte; the decoded form is the value shifted left four
    // bits with the scope in the low four bits.
    if (scope==0) {
      if (v<0x71) { writeByte((byte) (zipped ? ~v : v)); return; }
      if (v<0x800) {
        // Head bytes 0x71 to 0x78 carry bits 8 to 10 of a scope-0 value; 0x79 to 0x7C do the same
        // for scope 1 below 0x400.
        int base = 0x71 + (v >>8);
        writeByte(zipped ? ~base : base);
        writeByte(v & 0xFF);
        return;
      }
    } else if (scope==1 && v<0x400) {
      int base = 0x79 + (v >> 8);
      writeByte(zipped ? ~base : base);
      writeByte(v & 0xFF);
      return;
    }    
    // General form: 0x7D, or 0x82 when zipped, whose complement is 0x7D, followed by the packed
    // short (v << 4) + scope.
    writeByte(zipped ? 0x82 : 0x7D);
    writePackedShort((v << 4) + scope);
  }
  
  public final int readTagged() {
    byte t = readByte();
    if (t<0) return decodeTag(~t);
    return decodeTag(t);
  }
  
  /**
   * For example head 0x72 with next byte 0x23 gives ((1 << 8) + 0x23) << 4 = 0x1230, value 0x123
   * with scope 0.
   */
  public final int decodeTag(int t) {
    if (t<0x71) return t << 4;
    t-=0x71;
    if (t<8) return (((t<<8) + (readByte() & 0xFF)) << 4);
    t-=8;
    if (t<4) return (((t<<8) + (readByte() & 0xFF)) << 4) + 1;
    if (t==4) return readPackedShort();
    // Head byte 0x7F decodes to 0 without reading further bytes.
    if (t==6) return 0;
    throw ErrorMgr.newInternalException();
  }
  
  /**
   * A negative byte is its own complement size (0 to 127), bytes above 96 give negative sizes,
   * 0x10 to 0x60 take one more byte, and 1 means a packed int follows; for example 0x12 then 0x05
   * gives 517.
   */
  public final int readSkipSize() {
    byte b = readByte();
    if (b==0) return 0; // NULL
    if (b<0) return ~b;
    if (b>96) return 96-b; 
    if (b>=0x10) return (((b-0x10)<<8) + readUnsignedByte());
    if (b==1) return readPackedInt();
    throw ErrorMgr.newInternalException();
  }
  
  /**
   * Negative sizes from `readSkipSize` are skipped by their magnitude; a field type of 0 moves
   * nothing.
   */
  public void skipField(int fieldType) {
    if (fieldType>0) position+=fieldType;
    else if (fieldType==SKIP_VARIABLE) {
      int skipSize = readSkipSize();
      if (skipSize!=0) position+= (skipSize<0 ? -skipSize : skipSize);
    } else if (fieldType==SKIP_STRING) skipString(); 
    else if (fieldType==SKIP_INT) skipCompactInt(); 
    else if (fieldType==SKIP_LONG) skipCompactLong(); 
  }
  
  // One byte below 0x80, otherwise an inverted short
  public final void writeSignedTag(int t) {
    // A two-byte tag is stored complemented, so its first byte is negative and readers can tell
    // the widths apart.
    if (t<0x80) writeByte(t);
    else writeShort(~t);
  }
  
  /**
   * Overwrites in place without shifting later bytes; the width it writes is chosen by t alone.
   */
  public final void patchTag(int p,int t) {
    if (t<0x80) bytes[p] = (byte)t;
    else putShort(bytes,p,~t);
  }
  
  /**
   * For example 300 is stored as 0xFE 0xD3; reading gives (-2 << 8) + 211 = -301, and its
   * complement 300.
   */
  public int readSignedShort() {
    byte b = bytes[position++];
    if (b>=0) return b;
    return ~((b << 8) + (bytes[position++] & 0xFF));
  }

  public int peekSignedShort(int p) {
    byte b = bytes[p];
    if (b>=0) return b;
    return ~((b << 8) + (bytes[p+1] & 0xFF));
  }
  
  /**
   * Moves one byte for a non-negative head, two otherwise.
   */
  public void skipSignedShort() {
    byte b = bytes[position++];
    if (b>=0) return; else ++position;
  }
  

  /**
   * Adds one to t up to 126 and two above it.
   */
  public static int tagSize(int t) {
    if (t<=126) return t+1;
    return t+2;
  }

}
