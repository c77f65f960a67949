/*
 * Base for expression nodes that hold children in a growable array. childCount marks how many
 * slots are in use. setChildAt may write past the end, which grows both the count and the array.
 * setContext passes the compiler down the tree, and isValid requires every child to be valid.
 */
package com.fenvedex.query.ast;

import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.Token;

public abstract class CompositeExpression extends Expression {

	/**
	 * Starts with room for 4 children. Slots below childCount stay null if children are set out of
	 * order.
	 */
	protected Expression[] children = new Expression[4];
	protected int childCount;

	public CompositeExpression(Token token) {
		super(token);
	}

	public CompositeExpression(int type, String text, int position) {
		super(type, text, position);
	}

	public void setContext(QueryCompiler compiler) {
		super.setContext(compiler);
		// Null checks are needed because setChildAt can leave gaps below childCount.
		for (int i = childCount; i-- > 0;) {
			Expression child = children[i];
			if (child != null)
				child.setContext(compiler);
		}
	}

	public int getChildCount() {
		return childCount;
	}

	public Expression getChild(int index) {
		return children[index];
	}

	/**
	 * The array grows to exactly index + 1 and only childCount entries are copied. For example,
	 * length 4, count 2 and index 6 give a new length of 7 and a count of 7, with slots 2 to 5
	 * null.
	 */
	public void setChildAt(int index, Expression sibling) {
		if (index >= childCount) {
			if (index >= children.length) {
				Expression[] expanded = new Expression[index + 1];
				System.arraycopy(children, 0, expanded, 0, childCount);
				children = expanded;				
			}
			childCount = index + 1;
		}
		children[index] = sibling;
	}

	public boolean isValid() {
		Expression[] currentChildren = children;
		int currentCount = childCount;
		// Stops at the first invalid child. With no children it returns true.
		for (int count = 0; count < currentCount; count++) {
			if (!currentChildren[count].isValid())
				return false;
		}
		return true;
	}
}
