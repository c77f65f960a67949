/*
 * Base class for single-operand nodes, exposing operand as the only child for any index. Its
 * setContext compiles the operand when one is present.
 */
package com.fenvedex.query.ast;

import com.fenvedex.index2.IndexNode;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.Token;

	public abstract class UnaryNode extends Expression {
		public Expression operand;
		
		public UnaryNode(Token symbol) {
			super(symbol);
		}
		
		public UnaryNode(int type,String text,int pos) {
			super(type,text,pos);
		}

		public void setContext(QueryCompiler c) {
			context = c;
			if ( operand != null ) operand.setContext(c);
		}
		
		/**
		 * Copies the operand's result type, index and state when that state is indexable, turning
		 * state 1 or 5 into 6; otherwise calls resetState.
		 */
		protected void inheritOperandValue() {
			if ( IndexNode.isIndexableKind(operand.state) ) {
				resultType = operand.resultType;
				typeInfo = operand.typeInfo;
				state = operand.state;
				if ( state == 1 || state == 5 ) state = 6;
			}
			else resetState();
		}

		public int getChildCount() {
			return 1;
		}
		
		public Expression getChild(int n) {
			return operand;
		}

		public void setChildAt(int n,Expression child) {
			operand = child;
		}

		public boolean isBoolean(boolean tentative) {
			return tentative;
		}
	}
