/*
 * Produces candidate positions for a query variable by scanning one B-tree index, narrowed by
 * key-range branches and checked by residual conditions. The constructor unwraps each
 * sibling-linked condition from casts and quantifiers and sorts it by state: 5 becomes a pair
 * branch, 9 a self branch, and anything else a condition check bound to a shared root handle. That
 * root handle receives each scanned key. collect either scans the whole tree with this source as
 * the per-key filter or lets the branches scan their own ranges. In mode 2 the branches hand
 * accepted keys to the residual conditions through evaluate.
 */
package com.fenvedex.query.source;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.index2.IndexNodeKinds;
import com.fenvedex.index2.LeafIndex;
import com.fenvedex.scan.BTreeIndex;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.TypeCodes;
import com.fenvedex.io.merge.MergeBuffer;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.field.value.ObjectIdValue;
import com.fenvedex.field.value.Value;
import com.fenvedex.value.primitive.BooleanValue;
import com.fenvedex.query.QueryVariable;
import com.fenvedex.query.ast.CastNode;
import com.fenvedex.query.ast.ComparisonNode;
import com.fenvedex.query.ast.Expression;
import com.fenvedex.query.ast.QuantifierNode;
import com.fenvedex.query.ast.UnaryNode;

/**
 *  Reading a sub-set of the elements in a specified extent. 
 */
public class FilterSource implements ResultSource, IndexNodeKinds, BTreeIndex.Condition, TypeCodes
{
    private QueryVariable context;
    private BTreeIndex extentAccess;
    /**
     * Key holder shared with the scan: conditions read it through propagateValueType and branches
     * compare their bounds against it.
     */
    private Value rootHandle;
    private String className;
    /**
     * Mode 1 sets TRUE and FALSE, mode 2 sets FALSE and TRUE: evaluate returns firstResult as soon
     * as a condition yields it and secondResult otherwise, so mode 1 is any-true and mode 2
     * all-true.
     */
    private Boolean firstResult;
    private Boolean secondResult;
    private int mode;
    private Branch branches;
    private ConditionCheck conditions;
    
    public FilterSource(QueryVariable context, Expression root, int mode, ObjectSession session)
    {
        this.context = context;
        extentAccess = ((LeafIndex) root.typeInfo).getTree();
        rootHandle = extentAccess.newKey().copy();
        // Object id keys need the session to reach the objects they refer to.
        if (rootHandle instanceof ObjectIdValue) {
            ((ObjectIdValue) rootHandle).setSession(session);
        }
        className = root.typeInfo.getClassName();;
        Expression exp1;
        for (Expression e1 = root; e1 != null; e1 = e1.sibling) {
            exp1 = unwrapNode(e1);
            if (exp1.state == 5) {
                addPairBranch((ComparisonNode) exp1);
            } else if (exp1.state == 9) {
                addSelfBranch(exp1);
            } else {
                addCondition(exp1);
            }
        }
        this.mode = mode;
        this.firstResult = mode == 1 ? Boolean.TRUE : Boolean.FALSE;
        this.secondResult = mode == 2 ? Boolean.TRUE : Boolean.FALSE;
    }
    
    private void addPairBranch(ComparisonNode node)
    {
        // After the swap the right side holds the state-4 expression that serves as the bound;
        // anything else there is an internal error.
        if (node.left.state == 4) {
            node.swapOperands();
        }
        Expression exp1 = unwrapNode(node.right);
        if (exp1.state != 4) {
            throw ErrorMgr.newInternalException();
        }
        int type = node.type;
        Expression leftExp = null, rightExp = null;
        Object leftMark = null, rightMark = null;
        boolean leftStrict = false, rightStrict = false;
        // Type 8 gives only an upper bound with rightStrict false, type 9 only an upper bound that
        // is strict, type 10 only a lower bound with leftStrict false, and type 11 only a strict
        // lower bound. Any other type sets both bounds to the same expression, both strict.
        if (type != 8 && type != 9) {
            leftExp = exp1;
            leftStrict = type != 10;
        }
        if (type != 10 && type != 11) {
            rightExp = exp1;
            rightStrict = type != 8;
        }
        Branch branch = new Branch(leftExp, leftStrict, rightExp, rightStrict);
        // Branches are pushed to the front, so the list runs in reverse order of the conditions;
        // conditions are kept the same way.
        branch.next = branches;
        branches = branch;
    }

    private void addSelfBranch(Expression node)
    {
        // Child 1, unwrapped, becomes both bounds, both strict.
        Expression exp1 = unwrapNode(node.getChild(1));
        Branch branch = new Branch(exp1, true, exp1, true);
        branch.next = branches;
        branches = branch;
    }

    private void addCondition(Expression node)
    {
        // Binding to the root handle lets the condition read the current index key when a scan
        // evaluates it.
        node.propagateValueType(rootHandle);
        ConditionCheck check = new ConditionCheck(node);
        check.next = conditions;
        conditions = check;
    }
    
    private static Expression unwrapNode(Expression node)
    {
        // Casts and quantifiers may be nested, so unwrapping repeats; a quantifier gives way to
        // its child 2.
        while (true) {
            if (node instanceof CastNode) {
                node = ((CastNode) node).operand;
            } else if (node instanceof QuantifierNode) {
                node = node.getChild(2);
            } else {
                return node;
            }
        }
    }

    public String getClassName()
    {
        return className;
    }

    public MergeBuffer collect()
    {
        MergeBuffer result = new MergeBuffer(true, false);
        // Runs when there are no branches, or in mode 1 with residual conditions, because an
        // any-true candidate may match only a condition and lie outside every branch range.
        if (branches == null || (mode == 1 && conditions != null)) {
            extentAccess.scan(null, this, rootHandle, result);
        }
        if (branches != null) {
            // With several branches in mode 2 the ranges are merged into a copy of the first
            // branch and scanned once; otherwise each branch is refreshed and scanned into the
            // same buffer.
            if (mode == 2 && branches.next != null) {
                branches.refreshNodes();
                Branch branch = new Branch(branches);
                for (Branch b1 = branches.next; b1 != null; b1 = b1.next) {
                    branch.mergeFrom(b1);
                }
                branch.emit(result);
            } else {
                for (Branch b1 = branches; b1 != null; b1 = b1.next) {
                    b1.refreshNodes();
                    b1.emit(result);
                }
            }
        }
        return result;
    }

    /**
     * Called per key by the full scan and by branches in mode 2; with no conditions every key
     * passes.
     */
    public Boolean evaluate()
    {
        if (conditions == null) {
            return Boolean.TRUE;
        }
        for (ConditionCheck c1 = conditions; c1 != null; c1 = c1.next) {
            if (c1.evaluate() == firstResult) {
                return firstResult;
            }
        }
        return secondResult;
    }
    
    /**
     * One key range over the index: the scan starts at the left handle, and the right handle is
     * tested against each key.
     */
    private final class Branch implements BTreeIndex.Condition
    {
        private Expression leftNode;
        private Value leftHandle;
        private boolean leftStrict;
        private Expression rightNode;
        private Value rightHandle;
        private boolean rightStrict;
        /**
         * Code handed to rightHandle.compare, 8 for a strict upper bound and 9 otherwise; a true
         * result marks a key past the bound.
         */
        private int operatorMask;
        /**
         * True from emit until the first non-null key that passes the lower-bound check; until
         * then null keys are rejected unless the lower bound is itself null.
         */
        private boolean pending;
        Branch next;
        
        Branch(Branch other)
        {
            leftHandle = other.leftHandle;
            leftStrict = other.leftStrict;
            rightHandle = other.rightHandle;
            rightStrict = other.rightStrict;
            updateMask();
        }
        
        Branch(Expression leftNode, boolean leftStrict, Expression rightNode, boolean rightStrict)
        {
            this.leftNode = leftNode;
            if (leftNode != null) {
                leftHandle = leftNode.valueType;
                // Handles of a higher type are compared in the type of the root handle
                if (leftHandle.getType() > rootHandle.getType()) { 
                    leftHandle = new OrderedHandle(leftHandle, rootHandle);
                }
            }
            this.leftStrict = leftStrict;
            this.rightNode = rightNode;
            if (rightNode != null) {
                rightHandle = rightNode.valueType;
                if (rightHandle.getType() > rootHandle.getType()) { 
                    rightHandle = new OrderedHandle(rightHandle, rootHandle);
                }
            }
            this.rightStrict = rightStrict;
            updateMask();
        }
        
        private void updateMask()
        {
            operatorMask = rightStrict ? 8 : 9;
        }
        
        /**
         * Used on the merged copy only; the other branch's nodes are evaluated first so its
         * handles hold current values.
         */
        void mergeFrom(Branch other)
        {
            other.refreshNodes();
            if (other.leftHandle != null) mergeLeft(other.leftHandle, other.leftStrict);
            if (other.rightHandle != null)mergeRight(other.rightHandle, other.rightStrict); 
        }
        
        private void mergeLeft(Value handle, boolean strict)
        {
            // A bound replaces the current one when none is set or compare code 8 holds; otherwise
            // a strict bound for which code 6 holds only makes the current one strict.
            if (this.leftHandle == null || this.leftHandle.compare(8, handle)) {
                this.leftHandle = handle;
                this.leftStrict = strict;
            } else {
                if (strict && !leftStrict && this.leftHandle.compare(6, handle)) {
                    leftStrict = true;
                }
            }
        }
        
        private void mergeRight(Value handle, boolean strict)
        {
            if (this.rightHandle == null || this.rightHandle.compare(10, handle)) {
                this.rightHandle = handle;
                this.rightStrict = strict;
            } else {
                if (strict && ! rightStrict && this.rightHandle.compare(6, handle)) {
                    rightStrict = true;
                }
            }
            // Only the upper strictness feeds operatorMask, so the mask is recomputed after each
            // right-side merge.
            updateMask();
        }
        
        void refreshNodes()
        {
            if (leftNode != null) leftNode.isValid();
            if (rightNode != null) rightNode.isValid();
        }

        void emit(MergeBuffer result)
        {
            pending = true;
            // Null left handle means no lower bound.
            extentAccess.scan(leftHandle, this, rootHandle, result);
        }

        public Boolean evaluate()
        {
            if (pending) {
                if (rootHandle.isNull()) {
                    if (leftHandle == null || !leftHandle.isNull()) {
                        return Boolean.FALSE;
                    }
                } else {
                    if (!leftStrict && leftHandle != null && leftHandle.compare(6, rootHandle)) {
                        return Boolean.FALSE;
                    }
                    pending = false;
                }
            }
            // Keys within the upper bound are accepted in mode 1 and passed to the residual
            // conditions in mode 2; null marks a key past the bound.
            if (rightHandle == null || !rightHandle.compare(operatorMask, rootHandle)) {
                if (mode == 2) { 
                    return FilterSource.this.evaluate();
                } else {
                    return Boolean.TRUE;
                }
            } else {
                // Past the upper bound.
                return null;
            }
        }
    }

    private static final class ConditionCheck implements BTreeIndex.Condition
    {
        private Expression node;
        private BooleanValue expression;
        ConditionCheck next;
        
        ConditionCheck(Expression node)
        {
            this.node = node;
            this.expression = (BooleanValue) node.valueType;
            Expression node2 = node;
            // After type-17 wrappers are skipped, a type-37 node is replaced in its parent by its
            // child 2, so evaluation reaches that child directly.
            while (node2.type == 17) {
                node2 = ((UnaryNode) node2).operand;
            }
            if (node2.type == 37) {
                node2.getParent().replaceChild(node2, node2.getChild(2));
            }
        }

        public Boolean evaluate()
        {
            try {
                // The return value is ignored; the result comes from the boolean holder captured
                // in the constructor.
                node.isValid();
                return (Boolean) expression.getValue();
            } catch (NullPointerException err) {
                // Evaluates to false on a null pointer
                return Boolean.FALSE;
            } catch (ClassCastException err) {
                // Evaluates to false on a class cast failure
                return Boolean.FALSE;
            }
        }
    }

    /**
     * Lets a bound with a higher type code report the root handle's type. In-memory compares still
     * use the wrapped value. compareSerialized decodes a stored key into the shared root handle,
     * overwriting it, and returns -1, 1 or 0 depending on compare codes 8 and 10.
     */
    private final class OrderedHandle extends Value
    {
        private Value inner;
        private Value reference;
        
        OrderedHandle(Value inner, Value reference)
        {
            this.inner = inner;
            this.reference = reference;
        }
        
        public int getType()
        {
            return reference.getType();
        }
        
        public boolean compare(int op, Value handle)
        {
            return inner.compare(op, handle);
        }
        
        public int compareSerialized(PackedBuffer buffer)
        {
            reference.readNullable(buffer);
            if (inner.compare(8, reference)) {
                return -1;
            }
            if (inner.compare(10, reference)) {
                return 1;
            }
            return 0;
        }
    }
}
