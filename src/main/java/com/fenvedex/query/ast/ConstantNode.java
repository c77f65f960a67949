/*
 * Turns a literal or null token into a constant expression. The token's value is kept from
 * construction, and setContext resolves a type handle for it, or a NullField when the value is
 * null. It then builds a value holder of that kind holding the value and sets state 4, so
 * evaluation does no work and always succeeds.
 */
package com.fenvedex.query.ast;

import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.meta.NullField;
import com.fenvedex.field.value.Value;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.Token;

/**
 *  Embedding a null or a literal constant value in a binding expression
 */
public class ConstantNode extends Expression
{
    private Object value2;
    
    public ConstantNode(Token token)
    {
        super(token);
        this.value2 = token.value;
    }
    
    public void setContext(QueryCompiler compiler)
    {
        super.setContext(compiler);
        HandleRegistry types = compiler.getTypeResolver();
        this.value = value2 != null ? types.getHandleForValue(value2) : new NullField(types);
        this.valueType = Value.createByType(value.getKindCode());
        this.valueType.setValue(value2);
        state = 4;
    }
    
    public boolean isValid()
    {
        // A constant is always valid
        return true;
    }
}
