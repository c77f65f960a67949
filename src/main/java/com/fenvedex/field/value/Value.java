/*
 * Base type for typed expression values: createByType maps a kind code from 1 to 16 to its
 * subclass, and each subclass returns that same code from getType. Every operation here throws an
 * internal exception by default, so a subclass overrides only the arithmetic, comparison and
 * serialization calls its type supports. The packed-buffer methods share one cursor,
 * PackedBuffer.position, which read, skip and compareSerialized advance past one encoded value;
 * searchIndex relies on that cursor to walk a run of sorted keys.
 */
package com.fenvedex.field.value;

import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.value.primitive.BooleanValue;
import com.fenvedex.value.primitive.ByteValue;
import com.fenvedex.value.primitive.CharValue;
import com.fenvedex.value.primitive.DoubleValue;
import com.fenvedex.value.primitive.FloatValue;
import com.fenvedex.value.primitive.IntValue;
import com.fenvedex.value.primitive.LongValue;
import com.fenvedex.value.primitive.ShortValue;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.io.TypeCodes;
import com.fenvedex.jdo.ErrorMgr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Base class for all expression values.
 */
public abstract class Value 
	implements Serializable, Cloneable, 
			   com.fenvedex.meta.accessor.TypeCodes, 
			   TypeCodes
	{ 

    /**
     * For user classes and plain Object, the kind code must yield an ObjectIdValue or the cast
     * fails; the value is then flagged pending.
     */
    public static Value createFrom(ObjectType type) {
    	Value value = createByType(type.getKindCode());
    	if (type instanceof UserClassMeta 
    	|| SupportUtils.objectClass == type.getJavaClass()) {
        	((ObjectIdValue)value).pending = true;
        }
        return value;
    }
    
    public static Value createByType(int kind) {
        switch (kind) {
            case 1:
                return new ByteValue();
            case 2:
                return new CharValue();
            case 3:
                return new ShortValue();
            case 4:
            	return new IntValue();
            case 5: 
            	return new LongValue();
            case 6:
                return new FloatValue();
            case 7:
                return new DoubleValue();
            case 8: 
            	return new BigIntegerValue();
            case 9: 
            	return new DecimalValue();            	
            case 10:
            	return new StringValue();
            case 11:
            	return new DateValue();
            case 12:
            	return new BooleanValue();
            // Kinds 13 and 14 share one ObjectIdValue class, while kind 15 builds the variant that
            // also keeps its serialized bytes.
            case 13:
            case 14:
            	return new ObjectIdValue();
            case 15:
            	return new ObjectIdValue2();
            case 16:
            	return new NullValue();
            default:
                throw ErrorMgr.newInternalException();
        }
    }
    
    public Value copy() {
        try {
            // Object.clone is shallow, so reference fields such as a BigDecimal or a PackedBuffer
            // are shared between the copy and the original.
            return (Value) clone();
        } catch (CloneNotSupportedException ex) {
            throw ErrorMgr.newInternalException();
        }
    }
    
    // Common interface:
    
    public void setValue(Object value) {
        throw ErrorMgr.newInternalException();
    }

    public Object getValue() {
        throw ErrorMgr.newInternalException();
    }

    public boolean isNull() {
        return false;
    }

    // Expressions API:

    public abstract int getType();
    
    public int asInt() {
        throw ErrorMgr.newInternalException();
    }
    
    public long asLong() {
        throw ErrorMgr.newInternalException();
    }
    
    public float asFloat() {
        throw ErrorMgr.newInternalException();    
    }
    
    public double asDouble() {
        throw ErrorMgr.newInternalException();    
    }
    
    public BigInteger asBigInteger() {
        return new BigInteger(Long.toString(asLong()));
    }
    
    public BigDecimal asBigDecimal() {
        // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
        // 0.1000000000000000055511151231257827021181583404541015625; DecimalValue overrides this
        // to return its stored value.
        return new BigDecimal(asDouble());
    }
    
    public void compute(int op, Value v1, Value v2) {
        throw ErrorMgr.newInternalException();    
    }
    
    public void computeUnary(int op, Value v) {
        throw ErrorMgr.newInternalException();    
    }
    
    public boolean compare(int op, Value v2) {
        throw ErrorMgr.newInternalException();    
    }
    
    // Persistence support:
    
    public void setFromField(Object object, Field field) throws IllegalAccessException {
        // Field.get boxes primitive fields, and the subclass's setValue converts the boxed object.
        setValue(field.get(object));
    }
    
    protected static boolean testCompareResult(int op, int result) {
        // Operator codes 6 to 11 mean equal, not equal, less, less or equal, greater, and greater
        // or equal, applied to a compareTo result; for example, op 9 with result -1 is true.
        switch (op) {
            case 6:
                return result == 0;
            case 7:
                return result != 0;
            case 8:
                return result < 0;
            case 9:
                return result <= 0;
            case 10:
                return result > 0;
            case 11:
                return result >= 0;
            default:
                throw ErrorMgr.newInternalException();
        }
    }
    
	protected static boolean testReference(int op, Object ref1, Object ref2) {
        // Uses the same codes, with null ordered below every non-null reference and non-null
        // references compared only by identity: ref1 null and ref2 set make op 8 true and op 10
        // false, while two distinct non-null references make op 9 and op 11 true.
        switch (op) {
            case 6:
                return ref1 == ref2;
            case 7:
                return ref1 != ref2;
            case 8:
                return ref1 == null && ref2 != null;
            case 9:
                return ref1 == null || ref2 != null;
            case 10:
                return ref1 != null && ref2 == null;
            case 11:
                return ref1 != null || ref2 == null;
            default:
                throw ErrorMgr.newInternalException();
        }
      
    }

	// Entity serialization API:

	public void read(PackedBuffer b) {
	    throw ErrorMgr.newInternalException();
	}

	public void writeWith(Value prev, PackedBuffer b) {
		throw ErrorMgr.newInternalException();
	}

	public void readNullable(PackedBuffer b) {
	    throw ErrorMgr.newInternalException();
	}

	public void write(PackedBuffer b) {
	    throw ErrorMgr.newInternalException();
	}

	public void skip(PackedBuffer b) {
	    throw ErrorMgr.newInternalException();
	}
	
	public int getSortOrder() {
	    throw ErrorMgr.newInternalException();
	}
	
	public int compareSerialized(PackedBuffer b) {
	    throw ErrorMgr.newInternalException();
	}

	/**
	 * Scans the serialized keys up to the limit position and returns the
	 * position of a matching key, or the complement of the insertion position.
	 */
	public final int searchIndex(PackedBuffer keys, int limit) {
		int pos;
		// Each compareSerialized call advances keys.position past one key, so keys must be sorted
		// ascending; with keys 3, 5, 8, a search for 5 returns the start of 5, a search for 4
		// returns the complement of that start, and a search for 9 returns the complement of the
		// position reached at or past limit.
		while ((pos = keys.position) < limit) {
			int diff;
			if ((diff = compareSerialized(keys)) <= 0) {
				if (diff == 0) { // match
					return pos;
				}
				// ~pos is negative for any position from zero up, so callers tell a miss from a
				// match by sign and recover the insertion point by applying ~ again.
				return ~pos;
			}
		}
		return ~pos;
	}
	
    public Class getValueClass() {
        throw ErrorMgr.newInternalException();
    }

    public void storeInArray(Object array, int index) {
        throw ErrorMgr.newInternalException();
    }
    
    public void loadFromArray(Object array, int index) {
        throw ErrorMgr.newInternalException();
    }

    // Stream serialization API:
    
    public void writeStream(DataOutputStream s) throws IOException {
        throw ErrorMgr.newInternalException();
    }

    public void readStream(DataInputStream s) throws IOException {
        throw ErrorMgr.newInternalException();
    }

    public int compareTo2(Value v2) {
        throw ErrorMgr.newInternalException();
    }

    public String toString() {
        return String.valueOf(getValue());
    }
    
}
