/*
 * Builds a three-column table of typed, named values. The type cell picks from the form's type
 * names and decides both whether the value cell can be edited and which editor parses it; changing
 * a type re-runs that editor on the old value. convertValue turns each row into a runtime value,
 * resolving a Long as a persistent object when the type is not long. createEntry exposes each row
 * as a PARAM entry for completion.
 */
package com.fenvedex.ui.query.model;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.queryform.assist.QueryFormPanel;
import com.fenvedex.query.op.MemberEntry;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.editor.ObjectCellEditor;
import com.fenvedex.editor.ParsingCellEditor;
import com.fenvedex.jdo.ErrorMgr;

import javax.jdo.PersistenceManager;
import javax.swing.table.TableCellEditor;

public class ValueTable extends ClausePanel {
	public ValueTable(QueryFormPanel queryForm) {
		super(queryForm);
	}

	protected int getColumnCount() {
		return 3;
	}

	protected String getColumnName(int col) {
		switch (col) {
		case 0:
			return "Type";
		case 1:
			return "Name";
		case 2:
			return "Value / OID";
		default:
			throw ErrorMgr.newInternalException();
		}
	}

	protected boolean isCellEditable(int row, int col) {
		// The value cell stays locked until the row has a non-blank type, because the value's
		// editor depends on that type.
		if (col == 2) {
			Object[] data = (Object[]) rows.get(row);
			Object type = data[0];
			return type != null && type.toString().trim().length() > 0;
		} else
			return super.isCellEditable(row, col);
	}

	protected ObjectCellEditor createCellEditor(int row, int col) {
		if (col == 2) {
			Object[] data = (Object[]) rows.get(row);
			Object type = data[0];
			// A null type gives no editor; a blank type string is still passed to
			// createEditorForType.
			return type != null ? ObjectCellEditor.createEditorForType(type.toString()) : null;
		} else
			return super.createCellEditor(row, col);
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

	// A type change re-parses the current value with the editor of the new type
	protected void rowEdited(int row, int col) {
		switch (col) {
		case 0:
			Object[] data = (Object[]) rows.get(row);
			// Builds the editor for the new type; an existing value is set into it if it is a
			// ParsingCellEditor and read back, so the stored value becomes whatever that editor
			// yields.
			TableCellEditor editor = createCellEditor(row, 2);
			if (data[2] != null) {
				if (editor instanceof ParsingCellEditor)
					((ParsingCellEditor) editor).setValue(data[2]);
				data[2] = editor.getCellEditorValue();
			}
			// The value cell is repainted even when it was empty, since its editability may have
			// changed with the type.
			model.fireTableCellUpdated(row, 2);
			break;
		}
	}

	// A Long value of a non-long type is taken as an object id
	protected Object convertValue(Object[] row) {
		Object value = row[2];
		if (value instanceof Long) {
			String type = row[0].toString();
			// For example, type "long" keeps 42L as a number, while type "int" with 42L loads the
			// object whose id text is "42".
			if ("long".equals(type) || "Long".equals(type) || "java.lang.Long".equals(type)) {

			} else {
				PersistenceManager pm = ExplorerWindow.instance.getDatabaseSession().getPersistenceManager();
				// Builds an object id from the value's text and fetches that object with
				// validation turned on.
				Object id = pm.newObjectIdInstance(Object.class, row[2].toString());
				value = pm.getObjectById(id, true);
			}
		}
		// String values go through the display settings' encode before they are returned.
		if (value instanceof String)
			return DisplaySettings.getInstance().encode((String) value);
		else
			return value;
	}

	protected MemberEntry createEntry(Object[] row) {
		String type = row[0].toString();
		String name = row[1].toString();
		return new MemberEntry(type, name, false);
	}

	public String[] getTypes() {
		return getColumnValues(0);
	}

	public String[] getNames() {
		return getColumnValues(1);
	}

	// Values of a column, without the last row
	private String[] getColumnValues(int col) {
		String[] values = new String[rows.size() - 1];
		int i = values.length;
		while (--i >= 0) {
			Object value = ((Object[]) rows.get(i))[col];
			values[i] = value != null ? value.toString() : null;
		}
		return values;
	}

}
