/*
 * Compiles and evaluates a boolean AND or OR node. setContext checks that both operands are
 * boolean, makes this node's value a boolean holder, and merges the children's state, result type
 * and index into its own. buildPlanFor flattens nested nodes of the same type into a
 * sibling-linked list through collectConditions, and buildPlan turns that list into a tree of
 * ResultSource objects. applyFilter and replaceWithOther detach the conditions that refer to a
 * given query variable. onChildChanged must run after any child replacement so that isValid reads
 * the current children's holders.
 */
package com.fenvedex.query.ast;

import com.fenvedex.index2.IndexNode;
import com.fenvedex.index2.LeafIndex;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.QueryVariable;
import com.fenvedex.query.Token;
import com.fenvedex.query.source.ChainedSource;
import com.fenvedex.query.source.FilterSource;
import com.fenvedex.query.source.IntersectionSource;
import com.fenvedex.query.source.ResultSource;
import com.fenvedex.value.primitive.BooleanValue;

// A binary AND (type 2) or OR (type 1). Nested nodes of the same type are collected as one list of factors/summands.

public class AndNode extends BinaryNode {
	
	/**
	 * Cached value holders of the two children, which isValid reads after validating each child
	 * and onChildChanged refreshes.
	 */
	private BooleanValue leftValue,rightValue;
	/**
	 * This node's own holder, taken from valueType after setIntValue(12), into which isValid
	 * writes the outcome.
	 */
	private BooleanValue resultHolder;
	
	public AndNode(Token token) {
		super(token);
	}
	/**
	 * Builds an AND (type 2) with no source position, which applyFilterTo uses to join the
	 * conditions it extracts.
	 */
	public AndNode() {
		super(2,"AND",-1);
	}

	public void setContext(QueryCompiler c) {
		super.setContext(c);
		
		Expression lc = left;	// left child
		Expression rc = right;	// right child
		
		// both operands must be of the boolean kind (12)
		boolean leftBool  = lc.getValue().getKindCode() == 12;
		boolean rightBool = rc.getValue().getKindCode() == 12;
		// A non-boolean operand is handed to checkOperandTypes.
		if ( !leftBool || !rightBool )
			checkOperandTypes();
		
		setIntValue(12);
		// setIntValue(12) must come first so that valueType is a boolean holder before the cast.
		resultHolder = (BooleanValue)valueType;
		computeCombinedType();
		// Runs only after super.setContext has compiled both children, so the cached holders are
		// the final ones.
		onChildChanged();
	}
	
	/**
	 * Both child states must pass IndexNode.isIndexableKind, else the state is 8. Two state-4
	 * sides stay 4, and one state-4 side takes the other side's result type and index with state
	 * 6. Otherwise different result types give 8, while a state-7 side or different indexes give 7
	 * with only the result type kept. Full agreement gives 6. E.g. left is 6 on index A and right
	 * is 4, so the node gets state 6 on index A.
	 */
	private void computeCombinedType() {
		int leftState = left.state;
		int rightState = right.state;
		
		if ( IndexNode.isIndexableKind(leftState) && IndexNode.isIndexableKind(rightState)) {
			if ( leftState == 4 ) {
				if ( rightState == 4 ) state = 4;
				else {
					resultType = right.resultType;
					typeInfo = right.typeInfo;
					state = 6;
				}
			}
			else if ( rightState == 4 ) {
				resultType = left.resultType;
				typeInfo = left.typeInfo;
				state = 6;
			}
			else {
				if ( left.resultType != right.resultType )
					state = 8;
				else if ( leftState == 7 ||
						rightState == 7 ||
						left.typeInfo != right.typeInfo ) {
					resultType = left.resultType;
					state = 7;
				}
				else {
					resultType = left.resultType;
					typeInfo = left.typeInfo;
					state = 6;
				}
			}
		}
		else state = 8;
	}

	public void onChildChanged() {
		leftValue = (BooleanValue)left.valueType;
		rightValue = (BooleanValue)right.valueType;
	}
	
	/**
	 * Walks both children, descending through nested AND nodes, and moves every condition that
	 * references variable out of the tree, except typeCheck. node accumulates what has been moved
	 * so far and is null at the start; the result is the accumulated expression, or null if
	 * nothing was moved.
	 */
	public Expression applyFilter(QueryVariable variable,Expression typeCheck, Expression node) {
		node = applyFilterTo(left,variable,typeCheck,node);
		return applyFilterTo(right,variable,typeCheck,node);
	}
	
	private Expression applyFilterTo(Expression node,QueryVariable variable,Expression typeCheck,Expression res) {
		// The node asking for the rewrite stays in place.
		if ( node == typeCheck ) return res;
		if ( node.type == 2 )
			return ((AndNode)node).applyFilter(variable,typeCheck,res);
		// A referencing condition is detached by having its parent AND replace itself with the
		// other child. The first such condition becomes the accumulator and later ones are paired
		// with it under a new AND; e.g. conditions a then b give a, then AND(a, b).
		if ( node.countReferences(context,variable) > 0 ) {
			((AndNode)node.getParent()).replaceWithOther(node);
			if (res == null) return node;
			AndNode newParent = new AndNode();
			res.addTo(newParent);
			node.addTo(newParent);
			return newParent;
		}
		return res;
	}
	
	/**
	 * conditions is a sibling-linked list as built by collectConditions, and its links are
	 * rewritten in place.
	 */
	public ResultSource buildPlan(Expression conditions,QueryVariable obj) {
		ResultSource r0 = null, r1 = null;
		int type0 = type;
		// type1 is the opposite operator; it joins the sources of negated conditions, which are
		// kept apart in r1.
		int type1 = type0 == 1 ? 2 : 1;
		Expression c,c0 = null,n0 = null,n1 = null;
		Expression factors = conditions;
		// move the computed (state 4) conditions to a separate list
		while (factors != null) {
			if (	factors.state == 4 ) {
				c = factors;
				factors = factors.sibling;
				// Unlinking at the head moves the list start; otherwise the previous kept node is
				// relinked past it. n1 gathers the moved conditions in reverse order.
				if (c0 == null) conditions = factors;
				else c0.sibling = factors;
				c.sibling = n1;
				n1 = c;
			}
			else {
				c0 = factors;
				factors = factors.sibling;
			}
		}
		while (conditions != null) {
			ResultSource r;
			int neg = 0;
			LeafIndex ind = (LeafIndex)conditions.typeInfo;
			// A condition without a LeafIndex is planned as a subtree: NOT (17) and type 28
			// wrappers are stripped, each NOT toggling neg, and the inner node is planned
			// recursively.
			if ( ind == null ) {
				n0 = conditions.sibling;
				conditions.sibling = null;
				Expression t = conditions;
				while ( t.type == 17 || t.type == 28) {
					if ( t.type == 17 ) neg = neg == 0 ? 1 : 0;
					t = ((UnaryNode)t).operand;
				}
				r = ((AndNode)t).buildPlanFor(obj);
			}
			else {
				// Conditions sharing this LeafIndex stay chained behind the head, and the rest
				// move to n0 for later rounds, so one FilterSource covers every condition on the
				// same index. E.g. [a(A), b(B), c(A)] gives a FilterSource on a and c, and b is
				// planned in the next round.
				c0 = conditions;
				n0 = null;
				while ( (c = c0.sibling) != null ) {
					if ( c.typeInfo == ind ) c0 = c;
					else {
						c0.sibling = c.sibling;
						c.sibling = n0;
						n0 = c;
					}
				}
				Expression t = conditions;
				// Only NOT wrappers are stripped here, and two NOTs cancel out.
				while ( t.type == 17 ) {
					t = ((UnaryNode)t).operand;
					neg = neg == 0 ? 1 : 0;
				}
				r = new FilterSource(obj,t,type,context.storage);
			}
			// Negated sources go to r1 joined with type1, and the others go to r0 joined with this
			// node's operator.
			if ( neg != 0 )
				r1 = r1 == null ? r : new IntersectionSource(r1,r,type1);
			else
				r0 = r0 == null ? r : new IntersectionSource(r0,r,type0);
			conditions = n0;
		}
		ResultSource result;
		// Negated and plain sources are combined by an IntersectionSource of type 3; when there
		// are no plain sources, obj.createRef() becomes the left side.
		if ( r1 == null ) result = r0;
		else if ( r0 != null ) result = new IntersectionSource(r0,r1,3);
		else result = new IntersectionSource(obj.createRef(),r1,3);
		// Computed conditions are applied last, through a ChainedSource over the planned result.
		if ( n1 != null ) result = new ChainedSource(obj,result,n1,type);
		return result;
	}
	
	public ResultSource buildPlanFor(QueryVariable obj) {
		// With no variable filter, every leaf of the flattened tree is planned.
		return buildPlan(collectConditions(null,null),obj);
	}
	
	public Expression collectConditions(Expression conditions,QueryVariable variable) {
		conditions = collectFrom(conditions,left,variable);
		conditions = collectFrom(conditions,right,variable);
		return conditions;
	}
	
	/**
	 * A child with this node's operator type is flattened recursively. Leaves are pushed at the
	 * head, so the list is in reverse visiting order, and with a variable given only leaves whose
	 * resultType is that variable are kept.
	 */
	private Expression collectFrom(Expression conditions,Expression c,QueryVariable variable) {
		if ( c.type == type )
			conditions = ((AndNode)c).collectConditions(conditions,variable);
		else if ( variable == null || c.resultType == variable ) {
			c.sibling = conditions;
			conditions = c;
		}
		return conditions;
	}
	
	/**
	 * Removes this node from its parent by putting the other child in its place. node must be one
	 * of the two children, otherwise an internal exception is thrown.
	 */
	public void replaceWithOther(Expression node) {
		if ( node == left )
			parent.replaceChild(this,right);
		else if ( node == right )
			parent.replaceChild(this,left);
		else
			throw ErrorMgr.newInternalException();
	}
	
	/**
	 * Short-circuits: right is validated only when left doesn't decide the outcome, e.g. AND with
	 * a false left yields false without touching right. Returns true on every path; the outcome is
	 * held in resultHolder.
	 */
	public boolean isValid() {
		left.validate();
		boolean res = leftValue.getValue2();
		// OR (1) continues on false, AND (2) continues on true
		if ( (type == 1 && !res) || (type == 2 && res) ) {
			right.validate();
			res = rightValue.getValue2();
		}
		resultHolder.setValue(res);
		return true;
	}
}
