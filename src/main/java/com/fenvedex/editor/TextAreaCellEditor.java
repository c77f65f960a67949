/*
 * Edits multi-line strings in a wrapping text area inside DialogCellEditor's dialog. The cell
 * field shows the first line followed by "..." when the value has more lines.
 */
package com.fenvedex.editor;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// =============================================================================
// Implements a TextArea with automatic line wrap using a dialog components.
// =============================================================================
//
public final class TextAreaCellEditor extends DialogCellEditor {

	private JTextArea textArea;

	public TextAreaCellEditor() {
		super("String Editing");
		textArea = new JTextArea(10, 40);
		textArea.setLineWrap(true); // auto line wrap
		textArea.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
	}

	JComponent createEditorComponent() {
		// Matches the cell field's font and wraps the shared text area in a new scroll pane for
		// each dialog.
		textArea.setFont(editorComponent.getFont());
		return new JScrollPane(textArea);
	}

	public void setValue(Object value) {
		// textArea is null until this constructor's body runs, so any earlier call is skipped.
		if (textArea != null) {
			String s = (value == null) ? "" : (String)value;
			textArea.setText(s);
			int index = s.indexOf('\n');
			if (index >= 0) {
				// Example: "ab\ncd" shows "ab..." in the cell; single-line text leaves the cell
				// field unchanged.
				textField.setText(s.substring(0, index) + "...");
			}
		}
	}

	public Object getCellEditorValue() {
		return new String(textArea.getText());
	}

}
