/*
 * Builds a two-column Type and Name clause table whose type cells offer the form's type names as
 * choices. Row 0 is fixed, rows are joined with "; ", and each row becomes a VARARG MemberEntry
 * for completion.
 */
package com.fenvedex.ui.query.model;

import com.fenvedex.queryform.assist.QueryFormPanel;
import com.fenvedex.query.op.MemberEntry;
import com.fenvedex.jdo.ErrorMgr;

public class PairTable extends ClausePanel {
	public PairTable(QueryFormPanel queryForm) {
		super(queryForm);
	}

	protected int getColumnCount() {
		return 2;
	}

	protected String getColumnName(int col) {
		switch (col) {
		case 0:
			return "Type";
		case 1:
			return "Name";
		default:
			throw ErrorMgr.newInternalException();
		}
	}

	protected boolean isFixedRow(int row) {
		return row == 0;
	}

	protected Object[] getChoices(int col) {
		switch (col) {
		case 0:
			return queryForm.getTypeNames();
		default:
			return super.getChoices(col);
		}
	}

	protected String getSeparator() {
		return "; ";
	}

	protected MemberEntry createEntry(Object[] row) {
		// Both cells must be non-null here, since toString is called on each.
		String type = row[0].toString();
		String name = row[1].toString();
		return new MemberEntry(type, name, true);
	}
}
