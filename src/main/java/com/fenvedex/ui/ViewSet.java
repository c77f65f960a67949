/*
 * Holds the table, tree and summary views, each built from the configuration's "views" node and
 * written back under a new "views" node. getViews fixes that order for both saving and listing,
 * and each call returns a new array.
 */
package com.fenvedex.ui;

/**
 * The views loaded from the configuration.
 */
public final class ViewSet {

	private TypeView tableView;
	private TypeView treeView;
	private TypeView summaryView;
	
	ViewSet(XmlNode root) {
		XmlNode vs = root.getChild("views");
		tableView = new TypeView(vs, "table", "Table View", true);
		treeView = new TypeView(vs, "tree", "Tree View", true);
		summaryView = new TypeView(vs, "summary", "Summary View", false);
	}
	
	/**
	 * Each view writes its own XML, in the order getViews gives.
	 */
	public XmlNode toXml() {
		XmlNode node = new XmlNode("views");
		for (TypeView view: getViews()) {
			node.addChild(view.toXml());
		}
		return node;
	}
	
	public TypeView[] getViews() {
		return new TypeView[]{tableView, treeView, summaryView};
	}

	public TypeView getTableView() {
		return tableView;
	}

	public TypeView getTreeView() {
		return treeView;
	}

	public TypeView getSummaryView() {
		return summaryView;
	}

}
