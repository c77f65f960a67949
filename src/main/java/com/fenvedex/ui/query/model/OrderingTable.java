/*
 * Builds a one-column clause table of ordering expressions. Each cell editor it creates has its
 * text field registered with the query form under the key "ordering".
 */
package com.fenvedex.ui.query.model;

import com.fenvedex.queryform.assist.QueryFormPanel;
import com.fenvedex.editor.ObjectCellEditor;
import com.fenvedex.jdo.ErrorMgr;

import javax.swing.JTextField;

public class OrderingTable extends ClausePanel {
	public OrderingTable(QueryFormPanel queryForm) {
		super(queryForm);
	}

	protected ObjectCellEditor createCellEditor(int row, int col) {
		ObjectCellEditor ed = super.createCellEditor(row, col);
		// The base editor's component must be a JTextField for this cast to succeed.
		JTextField text = (JTextField) ed.getComponent();
		queryForm.bindFilterField(text, "ordering");
		return ed;
	}

	protected int getColumnCount() {
		return 1;
	}

	protected String getColumnName(int col) {
		switch (col) {
		case 0:
			return "Ordering Expressions";
		default:
			throw ErrorMgr.newInternalException();
		}
	}
}
