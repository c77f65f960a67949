/*
 * Compiles and evaluates an exists or for-all quantifier over three children: the bound variable,
 * the collection and the condition. setContext compiles them in that order and gives the variable
 * the collection index's element index before compiling the condition. It passes the condition's
 * state upward only for an indexed collection. isValid binds each element to the variable,
 * evaluates the condition, and stops at the first element whose outcome equals expectedResult.
 */
package com.fenvedex.query.ast;

import com.fenvedex.index2.CollectionIndex;
import com.fenvedex.index2.IndexNode;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.QueryVariable;
import com.fenvedex.field.value.Value;
import com.fenvedex.value.primitive.BooleanValue;

import java.util.Collection;

	public final class QuantifierNode extends CompositeExpression {
		private QueryVariable variable;
		private Expression collectionNode;
		private Value collectionValue;
		private com.fenvedex.query.ast.Expression conditionNode;
		private BooleanValue conditionValue;
		/**
		 * TRUE for exists and FALSE for for-all: the condition outcome that decides the quantifier
		 * early.
		 */
		private Boolean expectedResult;
		
		/**
		 * Any quantifier other than exists or for-all, matched without regard to case, is an
		 * internal error.
		 */
		public QuantifierNode(String quantifier) {
			super(37,quantifier,-1);
			if ( quantifier.equalsIgnoreCase("exists") ) {
				expectedResult = Boolean.TRUE;
			}
			else if ( quantifier.equalsIgnoreCase("for-all") )
				expectedResult = Boolean.FALSE;
			else throw ErrorMgr.newInternalException();
		}

		public void setContext(QueryCompiler c) {
			context = c;
			if ( getChildCount() != 3 )
				throw ErrorMgr.newInternalException();
			VariableNode node = (VariableNode)getChild(0);
			node.setContext(c);
			if ( !(node instanceof VariableNode) )
				throw ErrorMgr.newInternalException();
			variable = node.variable;
			
			collectionNode = getChild(1);
			collectionNode.setContext(c);
			boolean collection = SupportUtils.collectionClass.isAssignableFrom(collectionNode.getValue().getJavaClass());
			if ( !collection ) checkOperandTypes();
			collectionValue = collectionNode.valueType;
			
			conditionNode = getChild(2);
			IndexNode typeInfo = collectionNode.typeInfo;
			if ( typeInfo instanceof CollectionIndex )
				variable.setExtent(((CollectionIndex)typeInfo).getChild());
			conditionNode.setContext(context);
			boolean bool  = conditionNode.getValue().getKindCode() == 12;	
			if ( !bool ) checkOperandTypes();
			
			// Only an indexed collection gives the condition's index to the quantifier.
			state = typeInfo instanceof CollectionIndex ? conditionNode.state : 8;
			if ( state != 8 ) {
				resultType = collectionNode.resultType;
				this.typeInfo = conditionNode.typeInfo;
			}
			
			setIntValue(12);
			conditionValue = (BooleanValue)conditionNode.valueType;
		}

		public boolean isValid() {
			if ( !collectionNode.isValid() ) return false;
			
			Collection collection = (Collection)collectionValue.getValue();
			QueryVariable variable = this.variable;
			Class collectedClass = this.variable.type.getJavaClass();
			Expression conditionNode = this.conditionNode;
			BooleanValue conditionValue = this.conditionValue;
			Boolean expectedResult = this.expectedResult;
			// A null collection counts as empty. Each element is bound before its class is
			// checked, and elements of another class are skipped.
			if ( collection != null )
				for (Object collected : collection) {
					variable.binder.setValue(collected);
					if ( !collectedClass.isInstance(collected) ) continue;
					conditionNode.validate();
					if ( conditionValue.getValue() == expectedResult ) {
						valueType.setValue(expectedResult);
						return true;
					}
				}
			// With no deciding element, exists is false and for-all is true, including for an
			// empty or null collection.
			if ( expectedResult == Boolean.TRUE )
				valueType.setValue(Boolean.FALSE);	// exists
			else valueType.setValue(Boolean.TRUE);	// for-all
			return true;
		}
	}
