/*
 * Type 16 value whose serialized form is empty: reading and skipping consume no bytes, and it
 * compares equal to whatever follows.
 */
package com.fenvedex.field.value;

import com.fenvedex.io.PackedBuffer;

public class NullValue extends Value {

    public static NullValue instance = new NullValue();
    
    public int getType() {
        return 16;
    }
    
    public void readNullable(PackedBuffer b) {
    }

    public void skip(PackedBuffer b) {
    }

    public int compareSerialized(PackedBuffer b) {
        return 0;
    }
	
}
