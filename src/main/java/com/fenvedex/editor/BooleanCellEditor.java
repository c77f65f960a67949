/*
 * Restricts a one-column text cell to the words "true" and "false". Its document turns any insert
 * starting with t, T, f or F into the full word, drops every other insert and ignores removals, so
 * the text is only ever empty, "true" or "false". setValue feeds "t" or "f" through that document,
 * and getCellEditorValue maps "true" to Boolean.TRUE and anything else to Boolean.FALSE.
 */
package com.fenvedex.editor;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;

// ----------------------------------------------------------------------------
// Boolean values:
//
// Typing 't' or 'f' replaces the whole text with "true" or "false".
// Removal of text is ignored.
// ----------------------------------------------------------------------------
//
public final class BooleanCellEditor extends ObjectCellEditor {

	public BooleanCellEditor() {
		super(new JTextField(new BooleanDocument(), "", 1));
		// The document is built before the field exists, so the field is handed to it afterwards
		// for the selectAll in replaceText.
		JTextField textField = (JTextField)editorComponent;
		((BooleanDocument)textField.getDocument()).textField = textField;
	}

	public void setValue(Object value) {
		((JTextField)editorComponent).setText(value.toString().equals("true") ? "t" : "f");
	}

	public Object getCellEditorValue() {
		return ((JTextField)editorComponent).getText().equals("true") ? Boolean.TRUE : Boolean.FALSE;
	}

	private static final class BooleanDocument extends PlainDocument {

		JTextField textField;

		public void remove(int offset, int length) {}

		public void insertString(int offset, String s, AttributeSet a) {
			// Only the first character counts: pasting "false" yields "false", and pasting "xyz"
			// is dropped.
			if (s != null && s.length() >= 1) {
				char c = s.charAt(0);
				if (c == 'T' || c == 't') {
					replaceText("true");
				}
				else if (c == 'F' || c == 'f') {
					replaceText("false");
				}
			}
		}

		private void replaceText(String s) {
			try {
				// The super calls bypass the overridden remove and insertString, which would
				// otherwise ignore the clear and call replaceText again.
				super.remove(0, getLength());
				super.insertString(0, s, null);
				if (textField != null) {
					textField.selectAll();
				}
			} catch (javax.swing.text.BadLocationException e) {}
		}
	}

}
