package com.fenvedex.query;

import com.fenvedex.io.TypeCodes;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.QueryParsingException;

/*
 * Reads the characters of a quoted literal in query text,
 * resolving escape sequences (including octal and unicode escapes).
 */
final class StringLiteralReader implements TypeCodes {
  
  private String source;
  
  private char chars[];

  private int position;
  
  private char quote;
  
  /**
   * Initialize a reader over the given chars, starting at offset
   * and ending at the given quote char.
   */
  StringLiteralReader(char chars[], int offset, char quote, String source){
    this.source = source;
    this.chars = chars;
    this.position = offset;
    this.quote = quote;
  }
  
  /*
   * Check if there are more chars available before the closing quote.
   */
  boolean hasMore(){
    // An escaped quote is consumed by readChar together with its backslash, so only an unescaped
    // quote stops the literal here.
    return position < chars.length && chars[position] != quote;
  }

  /*
   * Return the actual char that the current pointer focuses on.
   * Should the character be escaped, the method returns the replacement.
   */
  char readChar(){
    char ch = chars[position++];
    if (ch != '\\'){
      return ch;
    }
    // A backslash as the last char is an internal error, not a QueryParsingException.
    if (position >= chars.length){
      throw ErrorMgr.newInternalException("Unexpected end");
    }
    switch (ch = chars[position++]){
      case 'b':
        return '\b';
      case 't':
        return '\t';
      case 'n':
        return '\n';
      case 'f':
        return '\f';
      case 'r':
        return '\r';
      case '\\':
        return '\\';
      case '\"':
        return '\"';
      case '\'':
        return '\'';
      case 'u':
        return readUnicodeEscape();
      default:
        // Octal character escape.
        if (ch >= '0' && ch <= '7'){
          // Step back so readOctalEscape reads this digit as its first one.
          --position;
          return readOctalEscape();
        // Invalid character escape.
        } else {
          failBadEscape();
          // Not reached after a failure call.
          return 0;
        }
    }
  }
  
  /*
   * Parse a unicode escape consuming the buffer.
   * Recognize multiple 'u' chars followed by four hexadecimal digits.
   */
  private char readUnicodeEscape(){
    char chars[] = this.chars;
    final int bytes = chars.length;
    int position = this.position;
    // Multiple 'u' chars are valid: skip them.
    while (position < bytes && chars[position] == 'u'){
      ++position;
    }
    // Check for beyond-bounds positioning.
    int max = position + 4;
    // Fails unless at least one char follows the four hex digits.
    if (max >= bytes){
      failBadEscape();
    }
    final int code;
    try {
      // "0041" gives 0x41, 'A'; input that parseInt rejects is reported as a bad escape.
      code = Integer.parseInt(new String(chars, position, 4), 16);
    }
    catch (RuntimeException ex){
      failBadEscape();
      // Never reached but required...
      return 0;
    }
    this.position = max;
    return (char) code;
  }
  
  /*
   * Read an octal char escape (from the literal string).
   * Returns the character denoted by the escape.
   */
  private char readOctalEscape(){
    char chars[] = this.chars;
    int bytes = chars.length;
    int position = this.position;
    // At least one (a single) digit must be found.
    int code = chars[position++] - '0';
    // Read up to two more digits; a third digit is only taken
    // while the value stays within 0377.
    if (position < bytes){
      final char extra = chars[position];
      if (extra >= '0' && extra <= '7'){
        code = (code << 3) + (extra - '0');
        // A third digit is taken only if the first two give at most 037, keeping the value within
        // 0377 (255): "\101" gives 65, while in "\477" only "47" is read (39) and '7' stays a
        // literal char.
        if (++position < bytes && code <= 0x001F){
          final char third = chars[position];
          if (third >= '0' && third <= '7'){
            code = (code << 3) + (third - '0');
            ++position;
          }
        }
      }
    }
    // Only the digits actually used are consumed.
    this.position = position;
    return (char) code;
  }
  
  /**
   * Returns the current position in the text.
   */
  int getPosition(){
    return position;
  }

  /*
   * Throws a consistent exception throughout the class.
   */
  private void failBadEscape(){
    throw new QueryParsingException("Invalid Query: bad escape character", position, source);
  }

}
