/*
 * Tracks null with a separate flag so subclasses can keep non-null payloads in their own fields;
 * setValue passes only non-null objects to setNonNullValue, and getValue never asks the subclass
 * while the flag is set.
 */
package com.fenvedex.field.value;

/**
 * Base class of nullable values.
 */
public abstract class NullableValue extends Value {

    protected boolean nullFlag;

    public void setValue(Object value) {
        if (value == null) {
            nullFlag = true;
        } else {
            setNonNullValue(value);
            nullFlag = false;
        }
    }

    protected abstract void setNonNullValue(Object value);

    public Object getValue() {
        return nullFlag ? null : getNonNullValue();
    }

    protected abstract Object getNonNullValue();

    public boolean isNull() {
        return nullFlag;
    }
    
	protected void checkNotNull() {
        if (nullFlag) {
            throw new NullPointerException();
        }
    }
	
}
