/*
 * Compiles and evaluates unary operators. setContext checks the operand kind and then either
 * removes this node or takes on the operand's type and index state. The node is removed for type
 * 15, or for NOT over a comparison, which becomes the comparison's complementary operator. isValid
 * applies the operator through computeUnary.
 */
package com.fenvedex.query.ast;

import com.fenvedex.field.value.Value;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.Token;

	// Unary operator node: type 17 is the logical NOT of a boolean operand,
	// other types take a numeric operand; type 15 is replaced by its operand.
	
	public class NotNode extends UnaryNode {
		private Value operandValue;
		
		public NotNode(Token symbol) {
			super(symbol);
		}

		public void setContext(QueryCompiler c) {
			super.setContext(c);
			int operandKind = operand.getValue().getKindCode();
			switch ( operandKind ) {
			case 12:
				if ( type == 17 ) break;
				checkOperandTypes();
				break;
			// Kinds 4 to 7 are accepted only for operators other than NOT; for NOT they fall
			// through to checkOperandTypes, as every unlisted kind does.
			case 4:
			case 5:
			case 6:
			case 7:
				if ( type != 17 ) break;
			default:
				checkOperandTypes();
			}
			if ( type == 15 ) {
				parent.replaceChild(this,operand);
				return;
			}
			if ( type == 17 && operand instanceof ComparisonNode ) {
				// A comparison flipped to operator 7 moves from state 5 to 6, matching
				// deriveResultKind, which gives 5 only for operators other than 7.
				operand.type = ComparisonNode.flipOperator(operand.type,true);
				if ( operand.type == 7 && operand.state == 5 )
					operand.state = 6;
				parent.replaceChild(this,operand);
				return;
			}
			setValue(operand.getValue());
			inheritOperandValue();
			onChildChanged();
		}
		
		public void onChildChanged() {
			operandValue = operand.valueType;
		}
		
		public boolean isValid() {
			if ( !operand.isValid() ) return false;
			valueType.computeUnary(type,operandValue);
			return true;
		}
	}
