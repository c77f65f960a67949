/*
 * Produces candidate positions for a query variable from sibling-linked conditions that are
 * evaluated without a candidate. collect evaluates the conditions in order. In mode 1 the first
 * true one yields the variable's whole extent, and in mode 2 the first false one yields an empty
 * buffer. When no condition decides, the fallback source is collected, or an empty buffer is
 * returned if there is no fallback.
 */
package com.fenvedex.query.source;

import com.fenvedex.io.TypeCodes;
import com.fenvedex.io.merge.MergeBuffer;
import com.fenvedex.value.primitive.BooleanValue;
import com.fenvedex.query.QueryVariable;
import com.fenvedex.query.ast.Expression;

/**
 *  Following QueryVariable collection with a filter condition
 */
public class ChainedSource implements ResultSource, TypeCodes
{
    private QueryVariable context;
    private ResultSource fallback; // Fall-back source, if any.
    private Expression nodes;
    private int mode;
    
    public ChainedSource(QueryVariable context, ResultSource fallback, Expression nodes, int mode)
    {
        this.context = context;
        this.fallback = fallback;
        this.nodes = nodes;
        this.mode = mode;
    }

    public String getClassName()
    {
        return context.type.getClassName2();
    }
    
    public MergeBuffer collect()
    {
        for (Expression e1 = nodes; e1 != null; e1 = e1.sibling) {
            e1.isValid();
            if (((BooleanValue) e1.valueType).getValue2()) {
                if (mode == 1) {
                    return context.createRef().collect();
                }
            } else if (mode == 2) {
                return new MergeBuffer(false, false);
            }
        }
        return fallback != null ? fallback.collect() : new MergeBuffer(false, false);
    }
}
