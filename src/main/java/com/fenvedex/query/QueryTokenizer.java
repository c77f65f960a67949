package com.fenvedex.query;

import java.math.BigInteger;

import com.fenvedex.io.TypeCodes;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.QueryParsingException;

/**
 * Splits the query text into tokens.
 * Token types: 1-25 operators and separators, 26 identifier, 27 literal, 28 type cast.
 */
public final class QueryTokenizer implements TypeCodes {
    
    /** The array of tokens, reused (and lazily resized) for multiple tokenizations. */
    private Token[] tokens = new Token[16];
    
    /** The index of the next token to read. */
    private int readIndex; 
    
    /** The number of tokens in the array. */
    private int tokenCount;
    
    /** The next available token (may be yet to be read). */
    private Token lookahead;
    
    /** The tokenized text. */
    private String source;
    
    /** The original query text. */
    private String queryString;
    
    //-------------------------------------------------------------------------
    
    /** Default constructor. */
    public QueryTokenizer() {}
    
    
    /**
     * Tokenizes the specified source text.
     * 
     * @param source The source text.
     * @param queryString The original query text.
     */
    public void tokenize(final String source, final String queryString) {
        
        // Both texts are kept: token text is cut from source, while parse errors are raised with
        // queryString.
        this.source = source;
        this.queryString = queryString;
        
        final char[] chars = source.toCharArray();
        final int length = chars.length;
        
        int pos = 0;
        
        // Resetting these lets the tokenizer and its token array be reused. Tokens from an earlier
        // call are overwritten in place, so Token objects handed out before must not be held
        // across calls.
        readIndex = 0;
        tokenCount = 0;
        lookahead = null;
        
        // Read tokens from the source
        // ---------------------------
        while (pos < length) {
            
            final char c = chars[pos];
            
            if (Character.isWhitespace(c)) { // whitespace chars => skip
                pos++;
            }
            else if (Character.isJavaIdentifierStart(c)) { // a letter or '_' => keyword or identifier
                pos = readWord(chars, pos);
            }
            else if (Character.isDigit(c) || (c == '.' && (pos+1 < length && Character.isDigit(chars[pos+1])))) { // a digit or a '.' followed by a digit (e.g. .123)
                // A '.' starts a number only when a digit follows, so "a.b" keeps '.' as an
                // operator while ".5" is read as a double.
                pos = readNumber(chars, pos);
            }
            else if (c == '\"') { // a '"' => string literal
                // The opening quote is skipped, so literal tokens record the position of the first
                // char inside the quotes.
                pos = readStringLiteral(chars, pos+1);
            }
            else if (c == '\'') { // a ''' => char literal
                pos = readCharLiteral(chars, pos+1);
            }
            else { // others => operator
                pos = readOperator(chars, pos);
            }
        }
    }
    
    /**
     * Add a token to the current token list. 
     * This method may resize or reuse the token list (depending on whether it reached its current capacity). 
     * Reusing means that no objects are created or discarded (until it reaches the current capacity).
     * 
     * @param type The token type (the token has a special meaning to the parser according to this type).
     * @param position The position of the token (in the source text).
     * @param text The source text of the token.
     * @param value The parsed value of the token (meaningful for literals).
     */
    private void addToken(final int type, final int position, final String text, final Object value) {
        
        // Capacity doubles, e.g. 16 -> 32. The new slots are pre-filled so later tokenizations
        // reuse objects instead of allocating.
        if (tokenCount >= tokens.length) { // need to resize?
            
            final int newLength = tokenCount << 1;
            final Token[] list = new Token[newLength];
            
            System.arraycopy(tokens, 0, list, 0, tokenCount);
            
            for (int i=tokenCount; i < newLength; i++) {
                list[i] = new Token();
            }
            
            tokens = list;
        }
        
        Token token = tokens[tokenCount];
        
        // Slots of the initial array start empty and are filled on first use.
        if (token == null) {
            token = (tokens[tokenCount] = new Token());
        }
        
        tokenCount++;
        
        token.type = type;
        token.position = position;
        token.text = text;
        token.value = value; 
    }
    
    /**
     * Read a word from the source, starting from the specified position.
     * 
     * @param chars The source chars.
     * @param start The start position.
     * @return The position of the next char just after the word.
     */
    private int readWord(final char[] chars, final int start) {
        
        int pos = start + 1;
        final int length = chars.length;
            
        while (pos < length && Character.isJavaIdentifierPart(chars[pos])) { pos++; }
        
        final String word = source.substring(start, pos);
        
        // Only true, false and null become literals (type 27, with a null value for null). Every
        // other word is an identifier (26), keywords included, for the parser to interpret.
        if (word.equals("true")) {
            addToken(27, start, word, Boolean.TRUE);
        }
        else if (word.equals("false")) {
            addToken(27, start, word, Boolean.FALSE);
        }
        else if (word.equals("null")) {
            addToken(27, start, word, null);
        }
        else {
            addToken(26, start, word, null);
        }
        
        return pos;
    }
    
    /**
     * Reads an operator from the source, starting from the specified position.
     * 
     * @param chars The source chars.
     * @param start The start position.
     * @return The position of the next char just after the operator.
     */
    private int readOperator(final char[] chars, final int start) {
        
        int pos = start;
        int kind = -1;
        
        pos++;
        
        final char c0 = chars[start];
        // 0 stands for end of input, so the two-char checks below fail past the last char.
        final char c1 = (pos < chars.length ? chars[pos] : 0);
        
        switch (c0) {
        case '(' : kind = 19; break;
        case ')' : kind = 20; break;
        case '[' : kind = 21; break;
        case ']' : kind = 22; break;
        case ',' : kind = 23; break;
        case '.' : kind = 24; break;
        case ';' : kind = 25; break;
        
        case '+' :
            
            if (c1 == '+') { // ++ is not supported
                throw new QueryParsingException("Unsupported operator", start, queryString);
            }
            
            kind = 15;
            break;
            
        case '-' :
            
            if (c1 == '-') { // -- is not supported
                throw new QueryParsingException("Unsupported operator", start, queryString);
            }
            
            kind = 16;
            break;
            
        case '*' : kind = 12; break;
        case '/' : kind = 13; break;
        case '%' : kind = 14; break;
        
        // A lone '=' sets no kind and is rejected below as an unexpected character; only "==" is
        // accepted.
        case '=' : 
            
            if (c1 == '=') {
                kind = 6;
                pos++;
            }
            
            break;
            
        case '!' : 
            
            if (c1 == '=') {
                kind = 7;
                pos++;
            }
            else {
                kind = 17;
            }

            break;
            
        case '>': 
            
            if (c1 == '=') {
                kind = 11;
                pos++;
            }
            else {
                kind = 10;
            }

            break;
            
        case '<': 
            
            if (c1 == '=') {
                kind = 9;
                pos++;
            }
            else {
                kind = 8;
            }

            break;
            
        // A single '&' or '|' gets its own kind (5, 4), distinct from "&&" and "||" (2, 1).
        case '&': 
            
            if (c1 == '&') {
                kind = 2;
                pos++;
            }
            else {
                kind = 5;
            }

            break;
            
        case '|': 
            
            if (c1 == '|') {
                kind = 1;
                pos++;
            }
            else {
                kind = 4;
            }

            break;
            
        case '~': kind = 18; break;
        }

        // '(' followed by a complete type name and ')' becomes one cast token (28). Its text is
        // everything between the parens, spaces included, e.g. "( java.util.Date[] )" gives "
        // java.util.Date[] ". Any parenthesized single name such as "(a)" is taken this way too.
        // Otherwise '(' stays an ordinary token.
        if (kind == 19) { // '(' may start a type cast
            int endpos = matchTypeCast(chars, pos);
            if (endpos != -1) {
                addToken(28, start, source.substring(start+1, endpos-1), null);
                return endpos;
            }
        }
        
        // Reached for a lone '=' and for any char not listed above.
        if (kind < 0) {
            throw new QueryParsingException("Unexpected character", start, queryString);
        }
        
        addToken(kind, start, source.substring(start, pos), null);
        return pos;
    }
    
    /**
     * Checks whether a type cast expression is parsed from the source, starting from the specified position.
     * A type cast expression has the form: <code>(TypeName)</code> 
     * where the <code>TypeName</code> is a valid, possibly qualified, type name with optional array
     * dimensions (whitespace chars are allowed only around the type name).
     * 
     * @param chars The source chars.
     * @param pos The start position.
     * @return The position just after the ')' (closing paren) or -1.
     */
    private int matchTypeCast(final char[] chars, int pos) {
        
        final int length = chars.length;
        
        // pos is just after '('; input ending there cannot hold a cast.
        if (pos >= length) {
            return -1;
        }
            
        while (pos < length && Character.isWhitespace(chars[pos])) {
            pos++;
        }
        
        if (pos >= length || !Character.isJavaIdentifierStart(chars[pos++])) {
            return -1;
        }
        
        while (pos < length) { 
        
            final char c = chars[pos];
            
            if (Character.isJavaIdentifierPart(c)) {
                pos++;
            }
            else if (c == '.') { // may include qualified type names
                // A dot must be followed by an identifier start, so "(a.)" and "(a.1)" are not
                // casts.
                if (++pos >= length || !Character.isJavaIdentifierStart(chars[pos])) {
                    return -1;
                }
                pos++;
            }
            else {
                break;
            }
        }
        
        // Only empty "[]" pairs are accepted, with no whitespace inside or between them.
        while (pos < length && chars[pos] == '[') { // array dimension
            
            pos++;
            
            if (pos < length && chars[pos] == ']') {
                pos++;
            }
            else {
                return -1;
            }
        }
        
        while (pos < length && Character.isWhitespace(chars[pos])) {
            pos++;
        }
        
        if (pos < length && chars[pos] == ')') {
            return pos+1;
        }
        
        return -1;
    }
    
    /**
     * Read a number from the source, starting from the specified position,
     * and add it as a literal token with its parsed value.
     * 
     * @param chars The source chars.
     * @param start The start position.
     * @return The position of the next char just after the number.
     */
    private int readNumber(final char[] chars, final int start) {
        
        int pos = start + 1;
        final int length = chars.length;
        
        final boolean hex = chars[start] == '0' && pos < length && (chars[pos] == 'x' || chars[pos] == 'X');
        
        // Letters, digits, dots and (outside hex) an exponent sign all stay in one token, so
        // suffixes, hex digits and exponents are kept together. Validity is left to the parse
        // call below.
        while (pos < length && (Character.isJavaIdentifierPart(chars[pos]) || chars[pos] == '.'
                || ((chars[pos] == '+' || chars[pos] == '-') && (chars[pos-1] == 'e' || chars[pos-1] == 'E') && !hex))) { // letters, digits and dots
            pos++;
        }
        
        String text = new String(chars, start, pos - start);
        
        // Upper-casing lets 'x', 'l', 'f', 'd' and 'e' be handled by a single case each.
        text = text.toUpperCase();

        // type codes: 'I' (int), 'J' (long), 'F' (float), 'D' (double)
        int type;
        
        // Hex is checked first because its digits D and F would otherwise be taken as type
        // suffixes, e.g. "0x1F" gives int 31.
        if (text.startsWith("0X")) {
            
            type = 'I'; // 0x...
            
            if (text.endsWith("L")) {
                type = 'J';
                text = text.substring(0, text.length()-1);
            }
        }
        else {
        
            switch (text.charAt(text.length()-1)) {
            case 'D' : type = 'D'; break;
            case 'F' : type = 'F'; break;
            case 'L' : type = 'J'; break;
            default  : type = 'I';
            }
            
            // A suffix is stripped before parsing, e.g. "10L" parses "10" as a long. Without a
            // suffix, a '.' or an exponent makes a double, e.g. "1E3" gives 1000.0.
            if (type != 'I') {
                text = text.substring(0, text.length()-1);
            }
            else if (text.indexOf('.') >= 0 || text.indexOf('E') >= 0) {
                type = 'D';
            }
        }
        
        int radix = 10;
        
        // A leading zero with more digits means octal, e.g. "017" gives 15. "0" alone and "0L"
        // (stripped to "0") stay decimal. The token text is this processed text, not the source
        // spelling.
        if ((type == 'I' || type == 'J') && text.charAt(0) == '0' && text.length() >= 2) {
            
            if (text.charAt(1) == 'X') {
                text = text.substring(2);
                radix = 16;
            }
            else {
                text = text.substring(1);
                radix = 8;
            }
        }
        
        try {
            Object value = parseNumber((char) type, text, radix);
            addToken(27, start, text, value);
        }
        catch (final RuntimeException e) {
            throw ErrorMgr.newInternalException("Invalid Query: bad numeric literal at position "+start);
        }
        
        return pos;
    }
    
    /**
     * Parse a constant number from the specified source.
     * 
     * @param type The type code ('I', 'J', 'F' or 'D').
     * @param text The numeric literal to parse.
     * @param radix The number base.
     * @return The parsed number.
     */
    private Number parseNumber(final char type, final String text, final int radix) {
        
        // Float and double parsing ignore radix; only int and long use it.
        switch (type) {
        case 'I' : return (radix == 16 ? Integer.valueOf(parseHex(text, 32).intValue()) : Integer.valueOf(text, radix));
        case 'J' : return (radix == 16 ? Long.valueOf(parseHex(text, 64).longValue()) : Long.valueOf(text, radix));
        case 'F' : return Float.valueOf(text);
        case 'D' : return Double.valueOf(text);
        }
        
        throw ErrorMgr.newInternalException();
    }
    
    /**
     * Parses hex digits that must fit in the specified number of bits.
     * 
     * @param text The hex digits.
     * @param bits The maximum number of bits.
     * @return The parsed value.
     */
    private static BigInteger parseHex(final String text, final int bits) {
        final BigInteger value = new BigInteger(text, 16);
        if (value.signum() < 0 || value.bitLength() > bits) {
            throw new NumberFormatException(text);
        }
        return value;
    }
    
    /**
     * Reads a char literal from the source, starting from the specified position.
     * 
     * @param chars The source chars.
     * @param start The start position (after the ' char).
     * @return The position of the next char just after the closing '.
     */
    private int readCharLiteral(final char[] chars, final int start) {
        
        final StringLiteralReader reader = new StringLiteralReader(chars, start, '\'', queryString);
        
        // Exactly one char must be read between the quotes; an empty literal or a second char
        // fails.
        if (reader.hasMore()) {

            final Character value = new Character(reader.readChar());

            if (!reader.hasMore()) {
                addToken(27, start, value.toString(), value);

                return reader.getPosition() + 1;
            }
        }

        throw ErrorMgr.newInternalException("Invalid Query: bad character literal at position "+start);
    }

    /**
     * Reads a string literal from the source, starting from the specified position.
     * 
     * @param chars The source chars.
     * @param start The start position (after the " char).
     * @return The position of the next char just after the closing ".
     */
    private int readStringLiteral(final char[] chars, final int start) {
        
        final StringLiteralReader reader = new StringLiteralReader(chars, start, '"', queryString);
        final StringBuffer buffer = new StringBuffer(64);
        
        while (reader.hasMore()) {
            buffer.append(reader.readChar());
        }
        
        int pos = reader.getPosition();
        
        // A reader stopping at end of input means no closing quote was found.
        if (pos < chars.length) {
            
            final String value = buffer.toString();
            
            // Text and value hold the same characters read, without the quotes.
            addToken(27, start, value, value);
            
            return pos+1;
        }
        
        throw ErrorMgr.newInternalException("unexpected end (missing closing \")");
    }
    
    //-------------------------------------------------------------------------
    
    public Token nextToken(final boolean skip) {
        
        // nextToken(false) peeks: the token stays as lookahead and the next call returns it again.
        // nextToken(true) consumes it. Both return null after the last token.
        Token t = lookahead; if (t == null) {
            t = fetchToken();
        }
        
        if (skip) {
            lookahead = null;
        }
        
        return t;
    }
    
    private Token fetchToken() {
        
        // readIndex advances on fetch, so an unconsumed token lives only in lookahead. Clearing
        // lookahead without returning it would drop a token.
        if (readIndex < tokenCount) {
            return (lookahead = tokens[readIndex++]);
        }
        
        lookahead = null; return null; 
    }
    
    public Token nextIf(final int tokenType) {
        
        Token t = lookahead; if (t == null) {
            t = fetchToken();
        }
        
        // A non-matching token stays as lookahead, so a failed check consumes nothing.
        if (t != null && t.type == tokenType) {
            lookahead = null; return t;
        }
        
        return null;
    }
    
    public Token nextIfAny(final int[] tokenTypes) {
        
        Token t = lookahead; if (t == null) {
            t = (lookahead = fetchToken());
        }
        
        if (t != null) {
        
            final int type = t.type;
            
            // The order of tokenTypes does not matter; an empty array matches nothing.
            for (int i=tokenTypes.length; i-- > 0; /* None */) {
                if (type == tokenTypes[i]) {
                    lookahead = null; return t;
                }
            }
        }
        
        return null;
    }
}
