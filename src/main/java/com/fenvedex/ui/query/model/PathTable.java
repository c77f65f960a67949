/*
 * Builds a one-column table of paths and renders its rows as import declarations.
 */
package com.fenvedex.ui.query.model;

import com.fenvedex.queryform.assist.QueryFormPanel;
import com.fenvedex.jdo.ErrorMgr;

public class PathTable extends ClausePanel {
	public PathTable(QueryFormPanel queryForm) {
		super(queryForm);
	}

	protected int getColumnCount() {
		return 1;
	}

	protected String getColumnName(int col) {
		switch (col) {
		case 0:
			return "Paths";
		default:
			throw ErrorMgr.newInternalException();
		}
	}

	/** The paths as import declarations: "import a.b.C; import d.e.*". */
	public String getClauseText() {
		// An empty result stays empty, so no bare "import" appears; otherwise only the first path
		// needs the keyword prefixed, because getSeparator supplies it for each of the others.
		String paths = super.getClauseText();
		return paths.length() == 0 ? paths : "import " + paths;
	}

	protected String getSeparator() {
		return "; import ";
	}
}
