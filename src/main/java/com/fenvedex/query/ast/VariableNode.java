/*
 * Node for a named identifier, bound to a QueryVariable by bind. setContext then derives its
 * state: 4 for a parameter, the extent's kind for a variable with an extent, and 8 otherwise. An
 * unbound node keeps its state.
 */
package com.fenvedex.query.ast;

import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.QueryVariable;
import com.fenvedex.query.Token;

	public class VariableNode extends Expression {
		public QueryVariable variable;
		
		public VariableNode(Token symbol) {
			super(symbol);
		}
		
		public VariableNode() {
			super(26,"this",-1);
		}

		public VariableNode(String name,int pos) {
			super(26,name,pos);
		}
		
		public void bind(QueryCompiler c) {
			variable = c.resolveIdentifier(this);
		}

		public void setContext(QueryCompiler c) {
			super.setContext(c);
			resolveValueType();
		}

		private void resolveValueType() {
			if ( variable != null ) {
				if ( variable.isParameter )
					state = 4;
				else {
					typeInfo = variable.getExtent();
					if ( typeInfo != null ) {
						state = typeInfo.getKind();
						resultType = variable;
					} else
						state = 8;
				}
			}
		}
		
		/**
		 * Rewrites the identifier as a field access on an implicit 'this' node, keeping the
		 * resolved flag.
		 */
		public FieldNode toFieldNode() {
			FieldNode field = new FieldNode(text,position);
			field.resolved = resolved;
			VariableNode base = new VariableNode();	// 'this' pointer
			base.addTo(field);
			return field;
		}
		
		/**
		 * Rewrites the identifier as a call with an implicit 'this' receiver as child 0.
		 */
		public MethodCallNode toMethodNode() {
			MethodCallNode method = new MethodCallNode(text,position);
			VariableNode base = new VariableNode();	// 'this' pointer
			base.addTo(method);
			return method;
		}

		public int countReferences(QueryCompiler c,QueryVariable variable) {
			// Counts 1 only when the node is bound to the given variable.
			return variable == this.variable ? 1 : 0;
		}
		
		public boolean isValid() {
			return true;
		}

		public void reportError(String msg) {
			QueryCompiler.throwUnresolved(position,getPrefix(),msg,text,null);
		}
	}
