/*
 * Gives a two-operand comparison its result type and then evaluates it from its children.
 * setContext combines the operands' kind codes into a result type and keeps the left operand's
 * type in one special case; any other pair without a common code goes to checkOperandTypes. It
 * then caches both children's value holders through onChildChanged. isValid evaluates the left
 * child, then the right, and only when both succeed computes this node's value from the cached
 * holders, with the node type as the operator.
 */
package com.fenvedex.query.ast;

import com.fenvedex.field.value.Value;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.Token;

/**
 *  An expression node representing a comparison of two operands.
 */
public final class BinaryComparison extends BinaryNode
{
    private Value leftHandle;
    private Value rightHandle;
    
    public BinaryComparison(Token token)
    {
        super(token);
    }
    
    public void setContext(QueryCompiler compiler)
    {
        super.setContext(compiler);
        int ct1 = left.getValue().getKindCode();
        int ct2 = right.getValue().getKindCode();
        // A negative code means the operands have no combined type; only node type 15 with kind
        // code 10 on both sides is accepted as is.
        int kind = combineTypeCodes(ct1, ct2);
        if (kind < 0) {
            if (type == 15 && ct1 == 10 && ct2 == 10) {
                // Use the type of the left operand
                setValue(left.getValue());
            } else {
                this.checkOperandTypes();
            }
        } else {
            setIntValue(kind);
        }
        updateState();
        this.onChildChanged();
    }
    
    public void onChildChanged()
    {
        leftHandle = left.valueType;
        rightHandle = right.valueType;
    }
    
    public boolean isValid()
    {
        if (!left.isValid()) {
            return false;
        }
        if (!right.isValid()) {
            return false;
        }
        valueType.compute(type, leftHandle, rightHandle);
        return true;
    }
    
}
