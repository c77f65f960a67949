/*
 * Compiles and runs a whole select query made of a boolean filter, optional ordering and the
 * candidate variables. setContext checks the filter and then tries to move the filter, or the
 * conjuncts of an AND filter, into the value sources of the query variables. Whatever a source now
 * handles is removed from child slot 0. It then binds the order-by keys, keeps their value holders
 * and direction flags, and builds the candidate cursor tree. isValid walks that cursor, evaluates
 * any remaining filter for each candidate, buffers matching object ids in plain or ordered form,
 * and publishes the buffer as a result collection.
 */
package com.fenvedex.query.ast;

import com.fenvedex.result.CursorIterator;
import com.fenvedex.result.ResultCollection;
import com.fenvedex.result.ResultIterator;
import com.fenvedex.index2.IndexNode;
import com.fenvedex.io.merge.MergeBuffer;
import com.fenvedex.io.merge.OrderedBuffer;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.field.value.ObjectIdValue;
import com.fenvedex.field.value.Value;
import com.fenvedex.value.primitive.BooleanValue;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.QueryVariable;
import com.fenvedex.query.cursor.Cursor2;
import com.fenvedex.query.source.ChainedSource;
import com.fenvedex.query.source.FilterSource;
import com.fenvedex.query.source.IntersectionSource;
import com.fenvedex.query.source.ResultSource;

/**
 *  A root query expression representing a SELECT query
 */
public class SelectNode extends UnaryNode
{
    private Cursor2 sourceQuery;
    private Expression filter;
    private OrderByNode orderBy;
    private Value[] orderHandles;
    private boolean[] orderDescending;
    
    public SelectNode(Expression cond, OrderByNode orderBy)
    {
        super(29, "SELECT", -1);
        if (cond != null) {
            cond.addTo(this);
        }
        this.orderBy = orderBy;
    }

    public void setContext(QueryCompiler compiler)
    {
        super.setContext(compiler);
        // Child 0 is the condition passed to the constructor, or null when there was none.
        filter = getChild(0);
        if (filter != null) {
            ObjectType type = filter.getValue();
            if (type == null || type.getKindCode() != 12) {
                reportError("Query filter is not a boolean expression");
            }
        }
        // Index plans replace the extent of a variable. Candidates given as a collection are
        // iterated as they are, so their filter stays in place.
        if (filter != null && !(context.getQuery().getCandidates() instanceof java.util.Collection)) {
            setupFilter();
        }
        if (orderBy != null) {
            orderBy.bind(compiler);
            orderBy.setContext(compiler);
            int k1 = orderBy.getChildCount();
            orderHandles = new Value[k1];
            orderDescending = new boolean[k1];
            // Keys are visited from last to first; each key's value holder and resolved flag share
            // an index, and the flag serves as the descending flag of the ordered buffer.
            while (k1-- > 0) {
                Expression e1 = orderBy.getChild(k1);
                // Kind codes of 12 and above are refused, and that range includes the code the
                // filter check requires.
                if (e1.getValue().getKindCode() >= 12) {
                    reportError("Unsupported order type");
                }
                orderHandles[k1] = e1.valueType;
                orderDescending[k1] = e1.resolved;
            }
        }
        // Built after setupFilter so the cursor tree picks up any source installed on the
        // variables.
        sourceQuery = context.buildCandidateTree();
        setStringValue("java.util.Collection");
    }
    
    private void setupFilter()
    {
        Expression node1 = this.filter;
        // Cast wrappers are skipped so planning sees the underlying condition.
        while (node1.type == 28) {
            node1 = ((CastNode) node1).operand;
        }
        int type = node1.type;
        // State 4 is what ConstantNode sets: such a filter becomes a mode-1 chained source without
        // fallback, which yields the primary variable's whole extent when true and an empty buffer
        // when false.
        if (node1.state == 4) {
            QueryVariable primary = context.getThisVariable();
            ChainedSource source = new ChainedSource(primary, null, node1, 1);
            primary.setValueExpr(source);
            this.filter = null;
            setChildAt(0, null);
        } else if (type == 2) {
            AndNode and1 = (AndNode) node1;
            applyFilterSource(and1, context.getThisVariable());
            for (QueryVariable v1 = context.getVariables(); v1 != null; v1 = v1.next) {
                applyFilterSource(and1, v1);
            }
            this.filter = getChild(0);
        } else if (IndexNode.isIndexableKind(node1.state)) {
             QueryVariable primary = node1.resultType;
             ResultSource source;
             if (type == 1) {
                 source = ((AndNode) node1).buildPlanFor(primary);
             } else if (type == 17) {
                 // Counts nested type-17 wrappers: an odd count, such as 1 or 3, intersects the
                 // plan with the variable's full reference using operation 3, while an even count
                 // uses the plan as is.
                 int k1 = 0; // Parity of the nested negations.
                 Expression not1 = node1;
                 while (not1.type == 17) {
                     not1 = ((UnaryNode) not1).operand;
                     k1 = k1 == 0 ? 1 : 0;
                 }
                 source = ((AndNode) not1).buildPlanFor(primary);
                 if (k1 != 0) {
                     source = new IntersectionSource(primary.createRef(), source, 3);
                 }
             } else {
                 source = new FilterSource(primary, node1, 1, context.storage);
             }
             // The variable's source now carries the whole condition, so the filter is cleared and
             // isValid does not evaluate it again.
             primary.setValueExpr(source);
             this.filter = null;
             setChildAt(0, null);
        }
    }
    
    private void applyFilterSource(AndNode and1, QueryVariable primary)
    {
        // Returns the sibling-linked conjuncts that apply to this variable, or null when none do.
        Expression first = and1.collectConditions(null, primary);
        if (first == null) {
            return;
        }
        // Each taken conjunct is detached: when it is the filter itself, slot 0 is cleared;
        // otherwise its AND parent replaces it with the other operand.
        for (Expression e2 = first; e2 != null; e2 = e2.sibling) {
            if (e2.parent == this) {
                this.filter = null;
                setChildAt(0, null);
            } else {
                ((AndNode) e2.parent).replaceWithOther(e2);
            }
        }
        primary.setValueExpr(and1.buildPlan(first, primary));
    }
    
    protected String getPrefix()
    {
        return "filter";
    }

    public boolean isValid()
    {
        Cursor2 c1 = this.sourceQuery;
        // The cursor handle holds the current candidate's object id, and it is buffered only after
        // the filter and order keys have been evaluated for that candidate.
        ObjectIdValue handle = (ObjectIdValue) c1.getHandle();
        Expression c2 = this.filter;
        BooleanValue condition = c2 != null ? (BooleanValue) c2.valueType : null;
        OrderByNode order = this.orderBy;
        Value[] vals = this.orderHandles;
        MergeBuffer result;
        if (this.orderHandles == null) {
            result = new MergeBuffer(false, false);
        } else {
            result = new OrderedBuffer(this.orderHandles, this.orderDescending, false);
        }
        c1.open();
        while (c1.next()) {
            if (c2 != null) {
                // Validating the filter refreshes its boolean holder, read next; candidates that
                // evaluate to false are skipped.
                c2.validate();
                if (!condition.getValue2()) {
                    continue;
                }            
            }
            if (order != null) {
                // Refreshes the holders in orderHandles, which the ordered buffer reads when the
                // row is added.
                this.orderBy.isValid();
            }
            result.addRow(handle);
            c1.reset();
        }
        c1.close();
        ResultIterator ri = new CursorIterator(result);
        ri.setSession(context.storage);
        valueType.setValue(new ResultCollection(ri));
        return true;
    }
}
