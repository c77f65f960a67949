/*
 * Hosts an ObjectTree in a scroll pane and shows the nodes below the given root. The tree shares
 * one renderer with a cell editor built from this panel. A popup or right-button press selects the
 * row under the pointer if it is not already selected, then opens the context menu. DATA reloads
 * recompute the row height from the session fonts and call restoreTreeState, so expansion and
 * selection survive the rebuild.
 */
package com.fenvedex.ui;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.Set;

import javax.persistence.metamodel.ManagedType;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public final class ObjectTreePanel extends ItemPanel {

	// Attributes
	private final ObjectTree tree;
	/**
	 * Created at field initialization, because the constructor hands it to both the tree and the
	 * editor.
	 */
	private final ObjectTreeCellRenderer renderer = new ObjectTreeCellRenderer(this);
	private final ObjectTreeCellEditor editor;

	// Constructor
	public ObjectTreePanel(Explorer explorer, DataTreeNode root, String label) {
		super(explorer, root, label);

		// Create tree and editor
		tree = new ObjectTree(renderer, computeRowHeight());
		editor = new ObjectTreeCellEditor(this, tree, renderer);
		tree.setCellEditor(editor);

		// Set layout
		setLayout(new GridLayout(1, 1));
		add(new JScrollPane(tree));

		// Set model
		tree.setModel(new DefaultTreeModel(root));

		// Add mouse listener
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger() || e.isMetaDown()) {
					final Point point = e.getPoint();
					int row = tree.getRowForLocation(point.x, point.y);
					if (!tree.isRowSelected(row))
						tree.setSelectionRow(row);
					showContextMenu(e.getLocationOnScreen());
				}
			}
		});
	}

	// Implementation of ItemPanel
	@Override
	public boolean isMonospaced() {
		return false;
	}

	@Override
	public int[] computeColumnWidths(ManagedType<?> type, boolean style) {
		return IndexMapCache.instance.getIndexes(type, style);
	}

	@Override
	public String getTitle() {
		return "Object Tree - "+label;
	}

	@Override
	public String getSubtitle() {
		return "Tree - "+label;
	}

	@Override
	public String getStatus(boolean selected) {
		return "browser_f.gif";
	}

	@Override
	public void reload() {
		ExplorerConfig.getSessionSettings().getGeneralStyle().applyToComponent(tree);
		setVisibleTabs(EnumSet.of(Code.DATA)); // reload contents and row height
	}

	@Override
	public void setVisibleTabs(Set<Code> tabs) {
		if (tabs.contains(Code.DATA)) {
			tree.setRowHeight(computeRowHeight());
			tree.restoreTreeState();
		}
	}

	private int computeRowHeight() {
		// Row height is the tallest height in the session settings plus 3 pixels.
		return ExplorerConfig.getSessionSettings().getMaxHeight(false)+3;
	}

	@Override
	public void requestFocus() {
		tree.requestFocus();
	}

	@Override
	public DataTreeNode[] getItems() {
		final TreePath[] paths = tree.getSelectionPaths();
		if (paths == null)
			return new DataTreeNode[]{};
		final int length = paths.length;
		final DataTreeNode[] items = new DataTreeNode[length];
		// Takes the last component of each selected path, keeping the selection order; no
		// selection gives an empty array.
		for (int i = length; i-- > 0;)
			items[i] = (DataTreeNode) paths[i].getLastPathComponent();
		return items;
	}

	@Override
	protected void onLostFocus() {
		tree.getSelectionModel().clearSelection();
	}

	@Override
	protected void setItem(DataTreeNode item) {
		super.setItem(item);
		// A new model on the item drops the old expansion and selection.
		tree.setModel(new DefaultTreeModel(item));
	}

	@Override
	public TypeView[] getAllowedTypes() {
		ViewSet viewSet = ExplorerConfig.getViewSettings();
		return new TypeView[]{viewSet.getTreeView(), viewSet.getSummaryView()};
	}

	@Override
	protected void openMultiLineEditor() {
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			useMultiLineEditor = true;
			// Starts editing the selected row with the multi-line flag set; nothing happens
			// without a selection.
			tree.startEditingAtPath(path);
		}
	}
}
