/*
 * Compiles and evaluates a comparison of two operands. setContext checks the operand kinds, makes
 * the node's value a boolean, swaps the operands with a mirrored operator when the left kind is
 * lower or the left type is null, and then derives the index state from the children. isValid
 * evaluates both sides and stores leftValue.compare(type, rightValue).
 */
package com.fenvedex.query.ast;

import com.fenvedex.field.value.Value;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.Token;
import com.fenvedex.value.primitive.BooleanValue;

	public class ComparisonNode extends BinaryNode {
		private Value rightValue;
		private Value leftValue;
		private BooleanValue resultHolder;
		
		public ComparisonNode(Token symbol) {
			super(symbol);
		}

		public void setContext(QueryCompiler c) {
			super.setContext(c);
			Expression lc = left;
			Expression rc = right;
			
			ObjectType leftType = lc.getValue();
			ObjectType rightType = rc.getValue();
			checkOperandKinds(type,leftType,rightType);
			
			setIntValue(12);
			resultHolder = (BooleanValue)valueType;
			// After the swap the left side has the higher kind code, and a null left type always
			// swaps. E.g. kinds 4 and 9 swap so that kind 9 is on the left, and operator 8 becomes
			// 10.
			if ( leftType == null || rightType != null && leftType.getKindCode() < rightType.getKindCode() )
				swapOperands();
			deriveResultKind();
			onChildChanged();
		}
		
		public void swapOperands() {
			Expression temp = left; left = right; right = temp;
			type = flipOperator(type,false);
		}
		
		// Types 6 and 7 are exchanged only when complementing; 8/10 and 9/11 are always exchanged
		public static int flipOperator(int op,boolean complement) {
			switch (op) {
			case 6: return complement ? 7 : 6;
			case 7: return complement ? 6 : 7;
			case 8: return 10;
			case 9: return 11;
			case 10: return 8;
			case 11: return 9;
			default: return op;
			}
		}
		
		/**
		 * A state-4 side pairs with a side in state 1 or 6: state 1 gives 5 unless the operator is
		 * 7, otherwise 6, and the result type and index come from that side. Two non-4 sides in
		 * state 1 or 6 with the same index and result type give 6, and anything else gives 8.
		 */
		private void deriveResultKind() {
			int leftState = left.state;
			int rightState = right.state;
			if ( leftState == 4 ) {
				if ( rightState == 4 ) state = 4;
				else if (rightState == 1 || rightState == 6) {
					if ( rightState == 1 && type != 7 ) state = 5;
					else state = 6;
					resultType = right.resultType;
					typeInfo = right.typeInfo;
				}
				else state = 8;
			}
			else if ( rightState == 4 ) {
				if ( leftState == 1 || leftState == 6 ) {
					if ( leftState == 1 && type != 7 ) state = 5;
					else state = 6;
					resultType = left.resultType;
					typeInfo = left.typeInfo;
				}
				else state = 8;
			}
			else if ( (leftState == 1 || leftState == 6) && (rightState == 1 || rightState == 6) ) {
				if ( left.typeInfo == right.typeInfo &&
					left.resultType == right.resultType ) {
					resultType = left.resultType;
					typeInfo = left.typeInfo;
					state = 6;
				}
				else state = 8;
			}
			else state = 8;
		}

		public void onChildChanged() {
			leftValue = left.valueType;
			rightValue = right.valueType;
		}
		
		/**
		 * Null types count as kind 14. For operators 6 and 7, a null side accepts any other kind
		 * above 7, equal kinds of 13 need assignability in either direction, and differing kinds
		 * must combine. Other operators need equal kinds below 12 or combinable kinds. Passing
		 * cases return early and the rest reach checkOperandTypes.
		 */
		private void checkOperandKinds(int type,ObjectType leftType,ObjectType rightType) {
			int c1 = leftType == null ? 14 : leftType.getKindCode();
			int c2 = rightType == null ? 14 : rightType.getKindCode();
			
			if (type == 6 || type == 7) {
				if ( c1 == 14 ) {
					if ( c2 > 7 ) return;
				}
				else if ( c2 == 14 ) {
					if ( c1 > 7 ) return;
				}
				else {
					if ( c1 == c2 ) {
						if ( c1 != 13 || leftType.isAssignableFrom2(rightType) || rightType.isAssignableFrom2(leftType) )
							return;
					}
					else {
						if ( combineTypeCodes(c1,c2) >= 0 )
							return;
					}
				}
			}
			else {
				if ( c1 == c2 ) {
					if ( c1 < 12 ) return;
				}
				else {
					if ( combineTypeCodes(c1,c2) >= 0 ) return;
				}
			}
			checkOperandTypes();
		}
		
		public boolean isValid() {
			// If either side fails, the node fails without comparing.
			if ( !left.isValid() ) return false;
			if ( !right.isValid() ) return false;
			resultHolder.setValue(leftValue.compare(type,rightValue));
			return true;
		}
	}
