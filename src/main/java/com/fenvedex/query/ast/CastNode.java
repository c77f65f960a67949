/*
 * Compiles and evaluates a cast to the type named by the token text. setContext reports an error
 * when neither type is assignable from the other and then copies the operand's index state.
 * isValid passes the operand's value through when it is null or an instance of the target class,
 * and fails otherwise.
 */
package com.fenvedex.query.ast;

import com.fenvedex.field.value.Value;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.Token;

	public class CastNode extends UnaryNode {
		private Value operandValue;
		
		public CastNode(Token symbol) {
			super(symbol);
		}

		public void setContext(QueryCompiler c) {
			super.setContext(c);
			setStringValue(text);
			if ( 	operand.value != null &&
					!value.isAssignableFrom2(operand.value) &&
					!operand.value.isAssignableFrom2(value) ) {
				reportError("Invalid casting '" + operand.value.getClassName2() + "' to '" + text + "'");
			}
			inheritOperandValue();
			onChildChanged();
		}
		
		public void onChildChanged() {
			operandValue = operand.valueType;
		}
		
		public boolean isValid() {
			if ( !operand.isValid() ) return false;
			Object operandValue = this.operandValue.getValue();
			if ( operandValue == null || value.getJavaClass().isInstance(operandValue) ) {
				valueType.setValue(operandValue);
			}
			else
				return false;
			return true;
		}
	}
