/*
 * Base class for two-operand expression nodes, exposing left and right to generic tree code as
 * children 0 and 1. Its setContext binds the compiler and compiles both children before subclasses
 * inspect them.
 */
package com.fenvedex.query.ast;

import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.Token;

	public abstract class BinaryNode extends Expression {
		public Expression left;
		public Expression right;
		
		public BinaryNode(Token symbol) {
			super(symbol);
		}
		
		public BinaryNode(int type,String text,int pos) {
			super(type,text,pos);
		}

		public void setContext(QueryCompiler c) {
			context = c;
			left.setContext(c);
			right.setContext(c);
		}

		public int getChildCount() {
			// The count depends on which children are null: a null right with a non-null left
			// gives 1.
			if ( right != null ) return 2;
			if ( left != null ) return 1;
			return 0;
		}
		
		public Expression getChild(int n) {
			return n == 0 ? left : right;
		}

		public void setChildAt(int n,Expression child) {
			if ( n == 0 ) left = child;
			else right = child;
		}

		public boolean isBoolean(boolean computed) {
			return true;
		}

		// Returns the common kind of two numeric kinds, or -1 if none
		public static int combineTypeCodes(int c1,int c2) {
			int m = Math.max(c1,c2);
			// Kinds 10 and above don't combine, and 8 combined with 6 or 7 widens to 9. E.g. (7,
			// 8) gives 9 and (3, 5) gives 5.
			if ( m >= 10 ) return -1;
			if ( m == 8 &&
				(c1 == 6 || c1 == 7 ||
					c2 == 6 || c2 == 7))
				m = 9;
			return m;
		}
	}
