package com.fenvedex.ui.query.model;

import com.fenvedex.queryform.assist.QueryFormPanel;
import com.fenvedex.query.op.MemberEntry;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.settings.ViewStyle;
import com.fenvedex.editor.ComboCellEditor;
import com.fenvedex.editor.ObjectCellEditor;
import com.fenvedex.editor.TextEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * A clause of the query form as an editable table. Each row is an Object[] of the subclass's
 * columns, and the last row is always an empty entry row that is not part of the clause. Editing
 * the entry row adds a new one; a row whose cells are all cleared is removed.
 */
public abstract class ClausePanel extends JComponent {

	/**
	 * The table that starts the editors (see EditorFocusTask).
	 */
	interface Owner {
	}

	protected final QueryFormPanel queryForm;

	protected final List rows = new ArrayList();

	protected final AbstractTableModel model = new ClauseModel();

	private final ClauseTable table = new ClauseTable();

	private final JScrollPane scrollPane = new JScrollPane(table);

	public ClausePanel(QueryFormPanel queryForm) {
		this.queryForm = queryForm;
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
		clear();
		updateStyle();
	}

	// Overridables:

	protected abstract int getColumnCount();

	protected abstract String getColumnName(int col);

	protected boolean isCellEditable(int row, int col) {
		return true;
	}

	/**
	 * A combo box editor for a column with choices, a text editor otherwise.
	 */
	protected ObjectCellEditor createCellEditor(int row, int col) {
		Object[] choices = getChoices(col);
		if (choices != null)
			return new ComboCellEditor(choices, true);
		return new TextEditor();
	}

	/**
	 * A fixed column keeps its width when the table is resized.
	 */
	protected boolean isFixedRow(int col) {
		return false;
	}

	protected Object[] getChoices(int col) {
		return null;
	}

	protected String getSeparator() {
		return ", ";
	}

	/**
	 * The suggestion entry of a row, or null when the clause offers no suggestions.
	 */
	protected MemberEntry createEntry(Object[] row) {
		return null;
	}

	protected void rowEdited(int row, int col) {
	}

	protected Object convertValue(Object[] row) {
		return row[getColumnCount() - 1];
	}

	// Clause:

	/**
	 * Rows joined by the separator. A row gives its first two cells (type and name) joined by a
	 * space; a third column holds a value and is passed by getValues.
	 */
	public String getClauseText() {
		StringBuffer buffer = new StringBuffer();
		int n = Math.min(getColumnCount(), 2);
		for (int i = 0; i < rows.size() - 1; i++) {
			Object[] row = (Object[]) rows.get(i);
			if (i > 0)
				buffer.append(getSeparator());
			for (int j = 0; j < n; j++) {
				if (j > 0)
					buffer.append(' ');
				if (row[j] != null)
					buffer.append(row[j]);
			}
		}
		return buffer.toString();
	}

	public Object[] getValues() {
		Object[] values = new Object[rows.size() - 1];
		for (int i = 0; i < values.length; i++)
			values[i] = convertValue((Object[]) rows.get(i));
		return values;
	}

	/**
	 * Adds the entries of the complete rows whose names start with the prefix.
	 */
	public void addSuggestions(String prefix, ArrayList suggestions) {
		int n = Math.min(getColumnCount(), 2);
		for (int i = 0; i < rows.size() - 1; i++) {
			Object[] row = (Object[]) rows.get(i);
			boolean complete = true;
			for (int j = 0; j < n; j++)
				complete &= row[j] != null;
			MemberEntry entry = complete ? createEntry(row) : null;
			if (entry != null && entry.getName().startsWith(prefix))
				suggestions.add(entry);
		}
	}

	// Component:

	public void refresh() {
		table.clearSelection();
		repaint();
	}

	public void clear() {
		if (table.isEditing())
			table.getCellEditor().cancelCellEditing();
		rows.clear();
		rows.add(new Object[getColumnCount()]);
		model.fireTableDataChanged();
	}

	public void updateStyle() {
		ViewStyle style = DisplaySettings.getInstance().getLeftTabbedWindowsStyle();
		style.applyTo(table);
		style.applyTo(scrollPane.getViewport());
		int height = table.getFontMetrics(style.getFont()).getHeight() + 2;
		table.setRowHeight(height);
		// Room for four rows
		table.setPreferredScrollableViewportSize(new Dimension(0, 4 * height));
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
	}

	private class ClauseModel extends AbstractTableModel {

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return ClausePanel.this.getColumnCount();
		}

		public String getColumnName(int col) {
			return ClausePanel.this.getColumnName(col);
		}

		public Object getValueAt(int row, int col) {
			return ((Object[]) rows.get(row))[col];
		}

		public boolean isCellEditable(int row, int col) {
			return ClausePanel.this.isCellEditable(row, col);
		}

		public void setValueAt(Object value, int row, int col) {
			if (value instanceof String && ((String) value).trim().length() == 0)
				value = null;
			Object[] data = (Object[]) rows.get(row);
			data[col] = value;
			rowEdited(row, col);
			boolean empty = true;
			for (int j = 0; j < data.length; j++)
				empty &= data[j] == null;
			if (empty && row < rows.size() - 1)
				rows.remove(row);
			else if (!empty && row == rows.size() - 1)
				rows.add(new Object[data.length]);
			fireTableDataChanged();
		}
	}

	private class ClauseTable extends JTable implements Owner {

		ClauseTable() {
			super(model);
			putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
			getTableHeader().setReorderingAllowed(false);
			for (int col = 0; col < getColumnCount(); col++) {
				if (isFixedRow(col))
					getColumnModel().getColumn(col).setMaxWidth(150);
			}
		}

		public TableCellEditor getCellEditor(int row, int col) {
			return createCellEditor(row, col);
		}

		public boolean editCellAt(int row, int col, EventObject e) {
			if (!super.editCellAt(row, col, e))
				return false;
			// A text editor takes the focus, so that the form's suggestions follow it
			if (getEditorComponent() instanceof JTextField)
				SwingUtilities.invokeLater(new EditorFocusTask(this, (DefaultCellEditor) getCellEditor()));
			return true;
		}
	}
}
