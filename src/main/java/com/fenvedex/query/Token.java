/*
 * Holds one token's type code, source offset, text and parsed literal value; the tokenizer
 * overwrites these public fields to reuse instances.
 */
package com.fenvedex.query;

public final class Token {
    
    public int type;
    
    public int position;
    
    public String text;
    
    /**
     * Parsed literal value; null for identifiers, operators, casts and the null literal.
     */
    public Object value;
    
    public Token() {}
    
    public Token(final int type, final int position, final String text, final Object value) {
        this.type = type;
        this.position = position;
        this.text = text;
        this.value = value;
    }

}
