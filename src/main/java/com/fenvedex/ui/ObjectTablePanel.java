/*
 * Shows a root node's data as a table of cells. A NodeTableModel is built from the root and the
 * given tuple elements and handed to a CellTable inside a scroll pane. A popup or right-button
 * press on an unselected cell first narrows the selection to that cell, then focuses the table and
 * opens the context menu. Data reloads replace the whole model rather than updating it.
 * refreshData sets a flag so the update it broadcasts does not also rebuild this panel's model.
 */
package com.fenvedex.ui;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.Set;

import javax.persistence.TupleElement;
import javax.persistence.metamodel.ManagedType;
import javax.swing.JScrollPane;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

@SuppressWarnings("serial")
public final class ObjectTablePanel extends ItemPanel {

	// Attributes
	private final CellTable table;
	/**
	 * Kept so that every model rebuild in setVisibleTabs reuses the tuple elements passed to the
	 * constructor.
	 */
	private final TupleElement<?>[] elements;
	private NodeTableModel model;
	/**
	 * True only while refreshData runs; setVisibleTabs checks it so that refreshData's own
	 * broadcast does not rebuild the model.
	 */
	private boolean refreshing;

	// Constructor
	public ObjectTablePanel(Explorer explorer, DataTreeNode root, TupleElement<?>[] elements, String label) {
		super(explorer, root, label);

		// Create table and store selections
		this.elements = elements;
		model = new NodeTableModel(this, root, elements);
		table = new CellTable(this, model);
		
		// Set layout
		setLayout(new GridLayout(1, 1));
		add(new JScrollPane(table));

		// Add mouse listener
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger() || e.isMetaDown()) {
					final Point point = e.getPoint();
					int row = table.rowAtPoint(point);
					int col = table.columnAtPoint(point);
					// An existing selection is kept when the press lands inside it; otherwise the
					// menu acts on the clicked cell alone.
					if (!table.isRowSelected(row) || !table.isColumnSelected(col)) {
						table.getSelectionModel().clearSelection();
						table.setRowSelectionInterval(row, row);
						table.setColumnSelectionInterval(col, col);
					}
					requestFocus();
					showContextMenu(e.getLocationOnScreen());
				}
			}
		});
	}

	// Implementation of ItemPanel
	@Override
	public boolean isMonospaced() {
		return true;
	}

	@Override
	public int[] computeColumnWidths(ManagedType<?> type, boolean style) {
		// Returns null until a model with column data exists, because the widths come from the
		// model's column index map.
		if (model == null || model.columns == null)
			return null;
		else
			return model.columns.getIndexes(type, style);
	}

	@Override
	public String getTitle() {
		return "Object Table - "+label;
	}

	@Override
	public String getSubtitle() {
		return "Table - "+label;
	}

	@Override
	public String getStatus(boolean selected) {
		return "table_f.gif";
	}

	@Override
	public void reload() {
		StyleSet styles = ExplorerConfig.getSessionSettings();
		styles.getGeneralStyle().applyToComponent(table);
		ViewStyle style = styles.getHeaderStyle();
		style.applyToComponent(table.getTableHeader());
		TableColumnModel colModel = table.getColumnModel();
		if (colModel.getColumnCount() > 0) {
			// Only the first column's renderer gets the header style; the other columns keep the
			// general style applied above.
			TableCellRenderer renderer2 = colModel.getColumn(0).getCellRenderer();
			style.applyToComponent(renderer2);
		}
		// Row height is the tallest height from the session styles plus 3 pixels of padding.
		table.setRowHeight(styles.getMaxHeight(true)+3);
		setVisibleTabs(EnumSet.of(Code.DATA)); // reload contents
	}

	@Override
	public void setVisibleTabs(Set<Code> tabs) {
		if (!refreshing && tabs.contains(Code.DATA)) {
			// Builds a fresh model from the current model's root, so the table re-reads every row;
			// the previous model is dropped.
			model = new NodeTableModel(this, model.getRoot(), elements);
			table.setModel(model);
			table.repaint();
		}
	}

	public void refreshData() {
		refreshing = true; // suppress model reload during the update
		Explorer.instance.updateViews(EnumSet.of(Code.DATA));
		refreshing = false;
	}

	@Override
	public void requestFocus() {
		table.requestFocus();
	}

	@Override
	public DataTreeNode[] getItems() {
		return table.getSelectedNodes();
	}

	@Override
	protected void onLostFocus() {
		table.getSelectionModel().clearSelection();
	}

	@Override
	protected void setItem(DataTreeNode item) {
		super.setItem(item);
		// Passes null in place of tuple elements; a later DATA reload in setVisibleTabs rebuilds
		// the model with the stored elements again.
		model = new NodeTableModel(this, item, null);
		table.setModel(model);
	}

	@Override
	public TypeView[] getAllowedTypes() {
		return new TypeView[]{ExplorerConfig.getViewSettings().getTableView()};
	}

	@Override
	protected void openMultiLineEditor() {
		final int row = table.getSelectedRow();
		final int col = table.getSelectedColumn();
		if (row >= 0 && col >= 0) {
			// The flag is set before editCellAt starts the edit, and nothing happens unless a cell
			// is selected.
			useMultiLineEditor = true;
			table.editCellAt(row, col);
		}
	}
}
