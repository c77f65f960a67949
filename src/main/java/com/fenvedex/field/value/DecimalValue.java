/*
 * Holds one BigDecimal as an expression value with type code 9, and handles its arithmetic, its
 * comparisons against any numeric type, and a packed serialized form of unscaled-value bytes
 * followed by a packed scale. read, readNullable, skip and compareSerialized all consume the
 * layout that write produces, where a leading zero byte marks null, so they must stay in step with
 * write. sortOrder is shared state: read records the encoded length there, and getSortOrder
 * refuses to answer until a read or a null assignment has set it.
 */
package com.fenvedex.field.value;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Represents values of type BigDecimal.
 */
public class DecimalValue extends Value {

    public static DecimalValue instance = new DecimalValue();
    
    private transient BigDecimal value;
    private int sortOrder;

    public void setValue(Object value) {
        this.value = (BigDecimal) value;
        // A non-null assignment stores -1 because the encoded length is unknown until read
        // measures it, and getSortOrder rejects that marker; null gets 1, the size of the single
        // zero byte that write emits.
        sortOrder = (this.value == null) ? 1 : -1;
    }

    public Object getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    public int getType() {
        return 9;
    }

    public int asInt() {
        return value.intValue();
    }

    public long asLong() {
        return value.longValue();
    }

    public float asFloat() {
        return value.floatValue();
    }

    public double asDouble() {
        return value.doubleValue();
    }

    public BigInteger asBigInteger() {
        return value.toBigInteger();
    }

    public BigDecimal asBigDecimal() {
        return value;
    }

    public void compute(int op, Value v1, Value v2) {
        BigDecimal d1 = v1.asBigDecimal();
        BigDecimal d2 = v2.asBigDecimal();
        switch (op) {
            case 12:
                value = d1.multiply(d2);
                break;
            case 13:
                // Without a scale argument the quotient keeps d1's scale and rounds half up: 1 / 3
                // gives 0, while 1.00 / 3 gives 0.33.
                value = d1.divide(d2, BigDecimal.ROUND_HALF_UP);
                break;
            case 14:
                // The remainder goes through double, and new BigDecimal(double) keeps the double's
                // exact binary expansion, so 5.5 % 2 gives exactly 1.5 but fractional results such
                // as 0.1 carry many digits.
                value = new BigDecimal(d1.doubleValue() % d2.doubleValue());
                break;
            case 15:
                value = d1.add(d2);
                break;
            case 16:
                value = d1.subtract(d2);            
                break;
            default:
                throw ErrorMgr.newInternalException();
        }
    }
    
    public void computeUnary(int op, Value v) {
        switch (op) {
            case 15:
                break;
            case 16:
                value = v.asBigDecimal().negate();
                break;
            default:
                throw ErrorMgr.newInternalException();
        }
    }
    
    public boolean compare(int op, Value v) {
        BigDecimal num;
        // If either side is null, numeric conversion is skipped and testReference decides, which
        // orders null before any non-null value.
        if (value != null && !v.isNull()) {
            switch (v.getType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    num = BigDecimal.valueOf(v.asLong());
                    break;
                case 6:
                    // Going through the float's string form makes 0.1f compare as 0.1 rather than
                    // as its longer binary expansion.
                    num = new BigDecimal(String.valueOf(v.asFloat()));
                    break;
                case 7:
                    num = new BigDecimal(String.valueOf(v.asDouble()));
                    break;
                case 8:
                    num = new BigDecimal((BigInteger) v.getValue());
                    break;
                case 9:
                    num = (BigDecimal) v.getValue();
                    break;
                default:
                    return super.compare(op, v);
            }
        } else {
        	return testReference(op, value, v.getValue());
        }
        // compareTo ignores scale, so 2.0 and 2.00 compare equal.
        return testCompareResult(op, value.compareTo(num));
    }

    public void read(PackedBuffer b) {
    	int pos = b.position;
    	value = new BigDecimal(new BigInteger(b.readBytes()), b.readPackedInt());
        // The number of bytes just consumed becomes the sort order that getSortOrder reports.
        sortOrder = b.position - pos;
    }

    public void readNullable(PackedBuffer b) {
    	// A zero first byte is the null marker that write emits; it takes one byte, which matches
    	// sortOrder 1.
    	if (b.bytes[b.position] == 0) {
    		b.position++;
            value = null;
            sortOrder = 1;
        } else {
            read(b);
        }
    }

    public void write(PackedBuffer b) {
        if (value == null) {
        	b.writeByte(0);
        } else {
        	b.writeBytes(value.unscaledValue().toByteArray());
        	b.writePackedInt(value.scale());
        }
    }

    public void skip(PackedBuffer b) {
        if (b.bytes[b.position] == 0) {
            b.position++;
        } else {
            // the length is read first, then added to the position after it
            b.position = b.readPackedInt() + b.position;
            b.skipVarintBytesAlt();
        }
    }

    public int getSortOrder() {
        if (sortOrder < 0) {
            throw ErrorMgr.newInternalException();
        }
        return sortOrder;
    }

    public int compareSerialized(PackedBuffer b) {
        BigDecimal other;
        if (b.bytes[b.position] == 0) {
        	b.position++;
            // A stored null equals a null value and sorts before any non-null one, so a non-null
            // value reports greater.
            return (value == null) ? 0 : 1;
        } else {
            other = new BigDecimal(new BigInteger(b.readBytes()), b.readPackedInt());
        }
        if (value == null) {
            return -1;
        }
        return value.compareTo(other);
    }

    public Class getValueClass() {
        // The Class is looked up by name once and then cached in the static field.
        return bigDecimalClass != null 
            ? bigDecimalClass 
            : (bigDecimalClass = classForName("java.math.BigDecimal"));
    }
    
    public void storeInArray(Object array, int i) {
        ((BigDecimal[]) array)[i] = value;
    }

    public void loadFromArray(Object array, int i) {
        value = ((BigDecimal[]) array)[i];
    }

    
    public void writeStream(DataOutputStream s) throws IOException {
        s.writeUTF(value.toString());
    }

    public void readStream(DataInputStream s) throws IOException {
        value = new BigDecimal(s.readUTF());        
    }

    public int compareTo2(Value v2) {
        BigDecimal v1 = value;
        BigDecimal i2 = ((DecimalValue) v2).value; 
        if (v1 == null) {
            return (i2 == null) ? 0 : -1; 
        }
        return (i2 == null) ? 1 : v1.compareTo(i2);
    }
    
    static Class bigDecimalClass;
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
