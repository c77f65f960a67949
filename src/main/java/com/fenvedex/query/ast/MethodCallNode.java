/*
 * Compiles and evaluates a reflective method call, with child 0 as the receiver and the remaining
 * children as arguments. setContext picks a default result for a null receiver, resolves a
 * java.lang.reflect.Method from the argument types, and may rewrite contains on a java.util type
 * into an exists quantifier. Without the rewrite it sets the index state. It then caches the child
 * value holders, which isValid reads before invoking the method.
 */
package com.fenvedex.query.ast;

import com.fenvedex.field.value.Value;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.PMF;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.QueryVariable;
import com.fenvedex.index2.CollectionIndex;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

	public class MethodCallNode extends CompositeExpression {
		private transient Method method;
		private Value receiverValue;
		private Value[] argumentValues;
		/**
		 * Result for a null receiver: false for contains, true for isEmpty, 0 for size, and null
		 * for anything else.
		 */
		private Object defaultResult;
		
		public MethodCallNode(String name,int pos) {
			super(26,name,pos);
		}

		public void setContext(QueryCompiler c) {
			super.setContext(c);
			String name = text;
			
			// Check that method is supported by JDO
			if ( PMF.ms_isInJDOTCK &&
				!("contains".equals(name) ||
					"isEmpty".equals(name) ||
					"startsWith".equals(name) ||
					"endsWith".equals(name)) ) {
				reportError("Unsupported method '" + name + "'");
			}
			if ( name.equals("contains") ) defaultResult = Boolean.FALSE;
			else if ( name.equals("isEmpty") ) defaultResult = Boolean.TRUE;
			else if ( name.equals("size") ) defaultResult = new Integer(0);
			
			resolveMethod();
			
			// Without the rewrite, a contains whose collection child is in state 2 and whose
			// element is in state 4 gets state 9 and the collection index's child index; every
			// other call is handled by updateState.
			if ( !rewriteAsExists() ) {
				if ( "contains".equals(name) && childCount == 2 &&
					children[0].state == 2 && children[1].state == 4 ) {
					Expression collection = children[0];
					state = 9;
					typeInfo = ((CollectionIndex)collection.typeInfo).getChild();
					resultType = collection.resultType;
				}
				else updateState();
			}
			onChildChanged();
			// Uses the declared return type's name, so resolveMethod must have run.
			setStringValue(method.getReturnType().getName());
		}
		
		/**
		 * The receiver class comes from the receiver's type, or from loading the receiver text as
		 * a class name when it has no type. An argument with no known class is matched as
		 * SupportUtils.objectClass.
		 */
		private void resolveMethod() {
			Expression receiver = getChild(0);
			Class receiverClass;
			String typeName = null;
			ObjectType receiverType = receiver.getValue();
			if (receiverType != null) {
				receiverClass = receiverType.getJavaClass();
				if (receiverClass == null)
					reportError("Unknown class '" + receiverType.getClassName2() + "'");
			} else {
				receiverClass = context.getTypeResolver().loadClassByName(receiver.text);
				if (receiverClass == null)
					reportError("Unknown class '" + text + "'");
			}
			int count = getChildCount() - 1;
				Class[] types = new Class[count];
				while ( --count >= 0 ) {
					ObjectType argType = getChild(count+1).getValue();
					Class t = argType == null ? null : argType.getJavaClass();
					if ( t == null ) t = SupportUtils.objectClass;
					types[count] = t;
				}
			method = findMethod(receiverClass,text,types);
			// Lets non-public methods be invoked.
			method.setAccessible(true);
		}
		
		/**
		 * An exact declared match on the receiver class wins. Otherwise applicable methods are
		 * collected up the superclass chain, and a count of zero or more than one is reported as
		 * an error.
		 */
		private Method findMethod(Class receiverClass,String name,Class[]types) {
			try {
				return receiverClass.getDeclaredMethod(name,types);
			}
			catch ( NoSuchMethodException ex ) {
				ArrayList methods = new ArrayList();
				collectMatchingMethods(methods,receiverClass,name,types);
				int count = methods.size();
				if ( count == 0 )
					reportError("'" + name + "' cannot be found in class '" + receiverClass.getName() + "'");
				if ( count > 1 )
					reportError("Ambiguity between '" + shortSignature((Method)methods.get(0)) + "' and '" + shortSignature((Method)methods.get(1)) + "'");
				return (Method)methods.get(0);
			}
		}
		
		/**
		 * Keeps the methods with the given name and arity whose every parameter accepts the
		 * argument class. A signature already collected from a subclass, which is visited first,
		 * is skipped so that overrides count once. Recurses until the superclass is null.
		 */
		private static void collectMatchingMethods(List methods,Class receiverClass,String name,Class[]types) {
			Method[] candidates = receiverClass.getDeclaredMethods();
			int count = candidates.length;
			this_method:
			while (--count >= 0) {
				Method m = candidates[count];
				if ( !name.equals(m.getName()) ) continue;
				Class[] t2 = m.getParameterTypes();
				if ( t2.length != types.length ) continue;
				for (int i = t2.length; --i >= 0; ) {
					if ( !t2[i].isAssignableFrom(types[i]) ) continue this_method;
				}
				for (Iterator m2 = methods.iterator(); m2.hasNext();) {
					if ( parameterTypesEqual(t2,((Method)m2.next()).getParameterTypes()) ) continue this_method;
				}
				methods.add(m);
			}
			Class parent = receiverClass.getSuperclass();
			if ( parent != null )
				collectMatchingMethods(methods,parent,name,types);
		}
		
		/**
		 * Compares element by element, by identity; both arrays have the same arity here.
		 */
		private static boolean parameterTypesEqual(Class[] t1,Class[] t2) {
			int count = t1.length;
			while (--count >= 0) {
				if ( t1[count] != t2[count] ) return false;
			}
			return true;
		}
		
		/**
		 * Drops modifiers and return type from Method.toString, e.g. 'public boolean
		 * java.util.List.contains(java.lang.Object)' becomes
		 * 'java.util.List.contains(java.lang.Object)'.
		 */
		private static String shortSignature(Method m) {
			String signature = m.toString();
			int pos = signature.indexOf('(');
			if ( pos >= 0 ) {
				pos = signature.lastIndexOf(' ',pos);
				if ( pos >= 0 )
					signature = signature.substring(pos+1);
			}
			return signature;
		}
		
		public void onChildChanged() {
			receiverValue = getChild(0).valueType;
			int count = getChildCount() - 1;
			Value[] values = argumentValues = new Value[count];
			while (--count >= 0 )
				values[count] = getChild(count+1).valueType;
		}
		
		public boolean rewriteAsExists() {
			// The rewrite applies only to contains(x) on a method declared in a java.util class,
			// where x is a VariableNode bound to a declared variable and the call sits directly
			// under an AND.
			if ( !("contains".equals(text) && getChildCount() == 2 && method.getDeclaringClass().getName().startsWith("java.util.")) )
				return false;
			Expression elementNode = getChild(1);
			if ( !(elementNode instanceof VariableNode) )
				return false;
			QueryVariable variable = ((VariableNode)elementNode).variable;
			if ( !variable.isVariable ) return false;

			if ( parent.type != 2 ) return false;
			AndNode top = (AndNode)parent;
			// Climbs to the outermost AND of the chain; the rewrite goes ahead only if every use
			// of the variable lies inside it, checked as countReferences equal to useCount.
			while ( top.getParent().type == 2 )
				top = (AndNode)top.getParent();
			if ( top.countReferences(context,variable) != variable.useCount )
				return false;
			
			QuantifierNode replacement = new QuantifierNode("exists");
			// Moves the other conditions on the variable out of the AND tree. The children are
			// added as variable, collection, condition, the order that QuantifierNode.setContext
			// reads.
			Expression otherConditions = top.applyFilter(variable,this,null);
			elementNode.addTo(replacement);
			getChild(0).addTo(replacement);
			if ( otherConditions != null )
				otherConditions.addTo(replacement);
			// Once the quantifier is in place, it is compiled, the parent refreshes its cached
			// holders, and the variable is removed from the compiler.
			parent.replaceChild(this,replacement);
			replacement.setContext(context);
			parent.onChildChanged();
			
			context.removeVariable(variable);
			return true;
		}
		
		/**
		 * A null receiver with a default result returns early. A NullPointerException, such as a
		 * null receiver for an instance method, makes the node fail, and any other exception
		 * becomes a user exception carrying its message.
		 */
		public boolean isValid() {
			if ( !super.isValid() ) return false;
			try {
				Object receiver = null;
				if ( receiverValue != null ) {
					receiver = receiverValue.getValue();
					if ( receiver == null && defaultResult != null ) {
						valueType.setValue(defaultResult);
						return true;
					}
				}
				Value[] argValues = argumentValues;
				Object[] args = new Object[argValues.length];
				int count = args.length;
				while (--count >= 0) {
					args[count] = argValues[count].getValue();
				}
				valueType.setValue(method.invoke(receiver,args));
				return true;
			}
			catch ( NullPointerException npe ) { return false; }
			catch ( Exception ex ) {
				throw ErrorMgr.newUserException(ex.getMessage());
			}
		}
	}
