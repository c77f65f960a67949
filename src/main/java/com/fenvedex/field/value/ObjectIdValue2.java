/*
 * Keeps a record number and class index together with their packed encoding in a private buffer,
 * so write can copy the bytes verbatim and getSortOrder can report their length without encoding
 * them again. loadFrom and readNullable both fill the two forms and reset the buffer first.
 * compareSerialized orders stored identifiers by record number alone.
 */
package com.fenvedex.field.value;

import com.fenvedex.io.Locatable;
import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;

/**
 * Represents an object identifier value, kept also in serialized form.
 */
public final class ObjectIdValue2 extends Value {

    private long recordNumber;
    private int classIndex;
    private transient PackedBuffer buffer = new PackedBuffer(16);
    
    public void loadFrom(Locatable locatable) {
        PackedBuffer b = buffer;
        b.position = 0;
        b.writePackedLong(recordNumber = locatable.getPosition());
        b.writePackedShort(classIndex = locatable.getSize());
    }
    
    public Object getValue() {
        return new Location(recordNumber, classIndex);
    }
    
    public int getType() {
        return 15;
    }
    
    public void readNullable(PackedBuffer b) {
        int pos = b.position;
        recordNumber = b.readPackedLong();
        classIndex = b.readPackedShort();
        PackedBuffer b2 = buffer;
        b2.position = 0;
        // Copies exactly the bytes just consumed from b, so the cached encoding matches the source
        // byte for byte.
        b2.writeBytesRange(b.bytes, pos, b.position - pos);
    }

    public void write(PackedBuffer b) {
        PackedBuffer b2 = buffer;
        b.writeBytesRange(b2.bytes, 0, b2.position);
    }

    public void skip(PackedBuffer b) {
        b.skipTwoFieldBytes();
        b.skipTwoFieldBytes();
    }
    
    public int getSortOrder() {   
        return buffer.position; 
    }

    public int compareSerialized(PackedBuffer b) {
        long oid2 = b.readPackedLong(); 
        b.skipTwoFieldBytes();
        if (recordNumber < oid2) {
            return -1;
        }
        return (recordNumber == oid2) ? 0 : 1;
    }
    
}
