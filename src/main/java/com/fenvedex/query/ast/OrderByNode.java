/*
 * Composite node of type 34 that groups the query's orderings and reports errors with the prefix
 * "ordering".
 */
package com.fenvedex.query.ast;

	public class OrderByNode extends CompositeExpression {
		
		public OrderByNode() {
			super(34,"ORDER BY",-1);
		}
		
		protected String getPrefix() { return "ordering"; }
	}
