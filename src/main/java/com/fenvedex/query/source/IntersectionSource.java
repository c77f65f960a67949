/*
 * Combines two result sources by collecting both, merging their buffers with a MergeCombiner under
 * the given operation code, and copying each combined position into a new buffer; both input
 * buffers are closed afterwards. The class name is kept only when both sides report the same
 * non-null name, and is null otherwise.
 */
package com.fenvedex.query.source;

import com.fenvedex.io.TypeCodes;
import com.fenvedex.io.merge.MergeBuffer;
import com.fenvedex.merge.MergeCombiner;
import com.fenvedex.query.ast.Expression;

/**
 *  Combine the results of two cursors used for accessing sub-expressions
 *  in a composite boolean expression.
 */
public class IntersectionSource implements ResultSource, TypeCodes
{
    private ResultSource left;
    private ResultSource right;
    private int operation;
    private String className;
    private Expression pendingNode;
    
    public IntersectionSource(ResultSource left, ResultSource right, int operation)
    {
        this.left = left;
        this.right = right;
        this.operation = operation;
        if ((this.className = left.getClassName()) != null) {
            // A class name is kept only when both sides agree on it
            if (!className.equals(right.getClassName())) {
                className = null;
            }
        }
    }
    
    public String getClassName()
    {
        return className;
    }
    
    public MergeBuffer collect()
    {
        // Both sides are collected in full before combining, so every call reruns both sources.
        MergeBuffer leftBuffer = left.collect();
        MergeBuffer rightBuffer = right.collect();
        MergeCombiner combiner = new MergeCombiner(leftBuffer, rightBuffer, operation);
        MergeBuffer result = new MergeBuffer(false, false);
        while (combiner.hasNext()) {
            result.add(combiner.next());
        }
        combiner.advance();
        leftBuffer.close();
        rightBuffer.close();
        return result;
    }
}
