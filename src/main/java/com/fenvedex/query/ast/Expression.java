/*
 * Root of the query syntax tree. Each node carries its token data, a resolved ObjectType and
 * Value, a parent link, and an integer state that updateState combines from the children. By
 * default a node is a leaf: it reports no children and throws an internal exception on child
 * access, which subclasses override. Walks such as bind, countReferences and propagateValueType
 * recurse through getChild. The compiler context must be set with setContext before setStringValue
 * or setIntValue, which resolve types through it.
 */
package com.fenvedex.query.ast;

import com.fenvedex.index2.IndexNode;
import com.fenvedex.index2.IndexNodeKinds;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.accessor.TypeCodes;
import com.fenvedex.field.value.Value;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.QueryVariable;
import com.fenvedex.query.Token;

public abstract class Expression implements TypeCodes, com.fenvedex.io.TypeCodes, IndexNodeKinds {

	public int type;
	public String text;
	public int position;
	public ObjectType value;
	public boolean resolved;
	public int state;
	public QueryVariable resultType;
	public IndexNode typeInfo;
	public Value valueType;
	public Expression sibling;
	
	protected Expression parent;
	protected QueryCompiler context;

	public Expression(Token token) {
		this.type = token.type;
		this.text = token.text;
		this.position = token.position;
	}

	public Expression(int type, String text, int position) {
		this.type = type;
		this.text = text;
		this.position = position;
	}

	/**
	 * At the root this returns "", so any non-empty prefix comes from an ancestor that overrides
	 * this method.
	 */
	protected String getPrefix() {
		return parent == null ? "" : parent.getPrefix();
	}

	public void bind(QueryCompiler compiler) {
		for (int i = 0, n = getChildCount(); i < n; i++)
			getChild(i).bind(compiler);
	}
	
	public void setContext(QueryCompiler compiler) {
		context = compiler;
	}

	/**
	 * Each child's state must pass IndexNode.isIndexableKind, or the node is reset. Children in
	 * state 4 are skipped for typing, and all others must share one resultType and typeInfo.
	 * resultType is not cleared first, so a value already present takes part in the check. For
	 * example, children in states 4 and 6 with type T end with resultType T and state 6. With no
	 * typed child the state is 4.
	 */
	protected void updateState() {
		for (int i = getChildCount(); i-- > 0;) {
			Expression child = getChild(i);
			int childState = child.state;
			if (IndexNode.isIndexableKind(childState)) {
				if (childState != 4) {
					if (resultType == null) {
						resultType = child.resultType;
						typeInfo = child.typeInfo;
					} else if (typeInfo != child.typeInfo || resultType != child.resultType) {			
						resetState();
						return;
					}
				}
			} else {
				resetState();
				return;
			}
		}
		state = (resultType == null) ? 4 : 6;
	}

	protected void resetState() {
		resultType = null;
		typeInfo = null;
		state = 8;		
	}
	
	/**
	 * Uses context, so setContext must have been called, or this throws a NullPointerException.
	 */
	public void setStringValue(String string) {
		setValue(context.resolveType(string));		
	}
	
	public void setIntValue(int code) {
		setValue(context.typeFromCode(code));		
	}
	
	/**
	 * If a Value already exists, only the type is replaced and that Value is kept. Otherwise
	 * Value.createFrom builds one from the type.
	 */
	public void setValue(ObjectType typeInfo) {
		if (valueType != null) {
			value = typeInfo;
		} else {
			setValueAndType(typeInfo, Value.createFrom(typeInfo));
		}
	}
	
	public void setValueAndType(ObjectType typeInfo, Value value) {
		this.value = typeInfo;
		this.valueType = value; 
	}
	
	public final ObjectType getValue() {
		return value;
	}

	/**
	 * setChildAt runs first. On a leaf parent it throws before this node's parent link changes.
	 */
	public void attachTo(Expression parent, int index) {
		parent.setChildAt(index, this);
		this.parent = parent;
	}

	/**
	 * Appends at index getChildCount(), so the node goes right after the parent's last slot.
	 */
	public final void addTo(Expression parent) {
		parent.appendChild(this);
		this.parent = parent;
	}

	public final Expression getParent() {
		return parent;
	}

	public int getChildCount() {
		return 0;
	}

	public Expression getChild(int index) {
		throw ErrorMgr.newInternalException();
	}

	public void setChildAt(int index, Expression child) {
		throw ErrorMgr.newInternalException();
	}
	
	public boolean isBoolean(boolean zor) {
		return false;
	}

	public final void appendChild(Expression sibling) {
		setChildAt(getChildCount(), sibling);
	}

	/**
	 * The search runs from the last index by identity and stops at the first hit, so only the last
	 * matching slot is replaced. onChildChanged fires only when a match is found.
	 */
	public final void replaceChild(Expression oldChild, Expression newChild) {
		for (int i = getChildCount(); i-- > 0;) {
			if (getChild(i) == oldChild) {
				setChildAt(i, newChild);
				newChild.parent = this;
				onChildChanged();
				break;
			}
		}
	}

	public void onChildChanged() {
		// to override
	}
	
	/**
	 * Returns true when this node is the given node or one of its ancestors. It walks the given
	 * node's parent chain up to null: if C's parent is B and B's parent is A, then A.isWithin(C)
	 * is true.
	 */
	public boolean isWithin(Expression aggregator) {
		return (aggregator == this) ? true : ((aggregator == null) ? false : isWithin(aggregator.getParent()));
	}
	
	/**
	 * A leaf contributes 0. Subclasses that refer to variables override this to add their own
	 * count.
	 */
	public int countReferences(QueryCompiler compiler, QueryVariable variable) {
		int count = 0;
		for (int index = getChildCount(); index-- > 0;)
			count += getChild(index).countReferences(compiler, variable);
		return count;
	}

	/**
	 * The descent stops at nodes in state 1, which take the Value and notify their parent. Such a
	 * node must have a parent, or this throws a NullPointerException.
	 */
	public void propagateValueType(Value propagated) {
		if (state != 1) {
			for (int index = getChildCount(); index-- > 0;)
				getChild(index).propagateValueType(propagated);
		} else {
			this.valueType = propagated;
			parent.onChildChanged();
		}
	}
	
	public abstract boolean isValid();

	/**
	 * An invalid node sets its existing Value to FALSE, so valueType must already be set.
	 */
	public void validate() {
		if (!isValid())
			valueType.setValue(Boolean.FALSE);
	}
	
	/**
	 * Passes this node's position and its ancestors' prefix to QueryCompiler.throwParsingError.
	 */
	public void reportError(String message) {
		QueryCompiler.throwParsingError(position, getPrefix(), message);
	}

	/**
	 * The message names the class of the first child's value, and of the second child's when there
	 * are at least two. For example: "Operand cannot be applied to 'A' and 'B'".
	 */
	protected void checkOperandTypes() {
		String message = "Operand cannot be applied to '" + getChild(0).getValue().getClassName2() + "'";
		if (getChildCount() >= 2)
			message += " and '" + getChild(1).getValue().getClassName2() + "'";
		reportError(message);
	}
}
